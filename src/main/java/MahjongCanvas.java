/*
 * Runs a full-screen 640x360 Shanghai-style tile game as one state machine held in the static
 * field state. A RepaintLoop thread drives paint, which first advances the logic for the current
 * state and then draws it, while pointerPressed applies taps to the same state. The board is a
 * static 5x8x13 array of tile faces, with 0 for an empty cell. fillBoard builds it, drawBoard
 * renders it into backBuffer after each change, and each frame copies that buffer under the hint,
 * hit marks, selection box and clock. Matching two free tiles of equal face removes them, and
 * during play a tile is copied onto the board at each 10-second mark. A cleared board goes to
 * checkWin, which compares the time with ScoreStore, while showNotify, hideNotify and destroy
 * pause, resume or end the loop and sound.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class MahjongCanvas extends Canvas{

    /**
     * Picks the locale, sets up the random source and score store, and creates the off-screen
     * board buffer. It leaves state at 2, so the first paints show the logo and load the remaining
     * art.
     */
    public MahjongCanvas(ShanghaiMJ app){
        this.app = app;
        setFullScreenMode(true);
        String zh_cn = "ZH-CN";
        String zh_tw = "ZH-TW";
        // toUpperCase makes the match case-insensitive, so "zh-cn" and "ZH-CN" are treated alike.
        String localeName = System.getProperty("microedition.locale").toUpperCase();

        // Any locale starting with ZH is folded to ZH-TW, so both Chinese variants end with locale
        // 3 and every other locale ends with 1. gameOverText follows the same choice.
        if (localeName.startsWith("ZH")) {
            localeName = zh_tw;
        }

        if (localeName.equals(zh_cn)) {
            locale = 3;
            //zh-cn
        } else if (localeName.equals(zh_tw)) {
            //zh-tw
            locale = 3;
        } else {
            //en and others
            locale = 1;
        }

        switch (locale) {
            case 1:
                gameOverText = "Game Over";
                break;
            case 3:
                gameOverText = "遊戲結束";
                break;
        }
        random = new Random();
        if(store==null){
            store = new ScoreStore();
        }    
        // hasDisclaimer decides whether the disclaimer image is loaded and whether the splash goes
        // next to state 1 or straight to state 3.
        hasDisclaimer = store.isFirstLaunch();
        // The buffer is 578 px wide, the screen width minus boardOffsetX, because paint copies it
        // at x = boardOffsetX and tiles are drawn into it in buffer coordinates.
        backBuffer = Image.createImage(640-boardOffsetX, 360); 
        backGraphics = backBuffer.getGraphics();
        active = true;
        state = 2;
    }

    /**
     * Creates the loop and its thread only when absent and then starts the thread. A Java Thread
     * can be started only once, so this is meant to run once; later pausing and resuming go
     * through the paused flag in pauseLoop and resumeLoop.
     */
    public final void startLoop() {
        if (loop == null) {
            loop = new RepaintLoop(this);
        }
        if (loopThread == null) {
            loopThread = new Thread(loop);
        }
        loop.paused = false;
        loop.stopped = false;
        loopThread.start();
    }

    private void pauseLoop() {
        if (loop != null) loop.paused = true;
    }

    public final void resumeLoop() {
        if (loop != null) loop.paused = false;
    }

    /**
     * Loads the logo and the locale's choose and warning images. The disclaimer is loaded only
     * when the store reported a first launch, and any exception is printed and leaves the
     * remaining images of the switch unloaded.
     */
    final void loadImages() {
        try {
            logoImage = loadImage("/image/mbouncelogo.png");
            switch (locale) {
                case 1:
                    chooseImage = loadImage("/image/eng/chsel.png");
                    warningImage = loadImage("/image/eng/warning_eng.png");
                    if (hasDisclaimer) {
                        disclaimerImage = loadImage("/image/eng/disclaimer_eng.png");
                    }
                    break;
                    
                case 2:
                    break;
                case 3:
                    chooseImage = loadImage("/image/chi/chsel.png");//chi
                    warningImage = loadImage("/image/chi/warning.png");//chi
                    if (hasDisclaimer) {
                        disclaimerImage = loadImage("/image/chi/disclaimer_chi.png");//chi
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the file name and returns null when the resource can't be read, so callers receive
     * null instead of an exception.
     */
    private static Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (IOException io) {
            System.out.println("Image error==" + fileName);
            io.printStackTrace();
        }
        return null;
    }

    /**
     * Gives every cell inside each layer's rectangle a random face from 1 to 34, then cuts eight
     * random spans off the row ends. Resetting the add-tile flags first lets the next 10-second
     * mark add a tile again.
     */
    private void fillBoard(){
        addTileReady = false;
        addTileDone = false;
        for(int z=0; z<5; z++){
            // layerStart gives each layer's first column and row, and layerSize gives its width
            // and height. For example, layer 1 covers columns 1 to 10 on rows 1 to 6, and layer 4
            // covers columns 5 to 8 on row 4 only.
            for(int y=layerStart[z][1]; y<layerSize[z][1]+layerStart[z][1]; y++){
                for(int x=layerStart[z][0]; x<layerSize[z][0]+layerStart[z][0]; x++){
                    board[z][y][x] = randomInt(34)+1;
                }
            }
        }
        //slice
        clearRandomSpan();
        // Each call makes an independent cut on its own random row and side, so up to eight row
        // ends are trimmed.
        clearRandomSpan();
        clearRandomSpan();
        clearRandomSpan();
        clearRandomSpan();
        clearRandomSpan();
        clearRandomSpan();
        clearRandomSpan();
    }
    
    /**
     * Clears a run of cells at one end of a random row on the upper layers, one cell wider per
     * layer, so the row end is stepped. height is 2 to 6, row is 0 to 7 and the side is a coin
     * toss, and columns are clamped to 0..12 so a cut never leaves the array.
     */
    private void clearRandomSpan() {
        int height = randomInt(5)+2;
        int row = randomInt(8);
        switch(randomInt(2)){
            case 0:
                //clear from the left edge

                for(int z=(5-(randomInt(4)+2)); z<5; z++){
                    // Left cut: the starting layer is 0 to 3. For example, height 3 from layer 2
                    // clears x 0..4 on layer 2, x 0..5 on layer 3 and x 0..6 on layer 4.
                    for(int x=0; x<height+z; x++){
                        if(x<13)
                                board[z][row][x] = 0;
                    }
                }
                break;
            case 1:
                //clear from the right edge
                for(int z=(5-(randomInt(5)+1)); z<5; z++){
                    // Right cut: the starting layer is 0 to 4, and the run covers x from 12 down
                    // to 12-height-z, which is height+z+1 cells. For example, height 3 on layer 4
                    // clears x 5..12.
                    for(int x=12; x>=12-height-z; x--){
                        if(x>=0)
                                board[z][row][x] = 0;
                    }
                }
                break;
        }
    }

    /**
     * Covers 640x360 with background tile 0 on a 30-px grid of 22 columns by 12 rows. It draws
     * both the screen background and the board buffer's background.
     */
    private static void drawBackground(Graphics g) {
        for (int y = 0; y < 360; y += 30) {
            for (int x = 0; x < 640; x += 30) {
                g.drawImage(backgroundTiles[0], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Redraws the whole board into backBuffer, and must follow any change to board because the
     * play state only copies the buffer. Layers go bottom to top, rows top to bottom and columns
     * right to left. Each 46x54 tile is larger than the 36x44 step, so it overlaps its right and
     * upper neighbours, and upper layers cover lower ones.
     */
    private void drawBoard() {
        drawBackground(backGraphics);
        backGraphics.setClip(0, 0, 640, 360);
        for (int z = 0; z < 5; z++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 12; x >= 0; x--) {
                    int idx = board[z][y][x] - 1;
                    // Each layer is shifted 9 px right and 9 px up. For example, column 2, row 3,
                    // layer 1 is drawn at (72+9, 132-9) = (81, 123) in the buffer.
                    drawTile(backGraphics, idx, x * 36 + z * layerShift, y * 44 - z*layerShift);
                }
            }
        }
    }

    /**
     * Stores column, row and layer for drawHint and sets the glow to last for the next five
     * paints.
     */
    private static void setHint(int x, int y, int z) {
        hintTicks = 5;
        hintPosition[0] = x;
        hintPosition[1] = y;
        hintPosition[2] = z;
    }

    /**
     * Picks one 46x54 cell from tileImage, a sheet nine cells wide, by clipping to the target and
     * offsetting the sheet. For example, face 12 gives idx 11, sheet column 2 and row 1, so the
     * sheet is drawn at (x-92, y-54). The full-screen clip is restored afterwards.
     */
    private static void drawTile(Graphics g, int idx, int x, int y) {
        // empty cells have index -1 and are not drawn
        if (idx < 0) {
            return;
        }
        int sheetCol = idx % 9;//col
        int sheetRow = idx / 9;//row
        g.setClip(x, y, 46, 54);
        g.drawImage(tileImage, (x-sheetCol*46), (y-sheetRow*54), Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 640, 360);
    }

    /**
     * Draws one frame of hitImage, a strip of 44x58 frames, using the same clip-and-offset method
     * as drawTile.
     */
    private static void drawHitMark(Graphics g, int x, int y, int frame) {
        g.setClip(x, y, 44, 58);
        g.drawImage(hitImage, (x-frame*44), y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 640, 360);
    }

    /**
     * Shown for hintTicks paints. The glow is centred, and +18/+22 is half of a 36x44 cell. shine
     * is drawn three times with offsets -1, 0 and +1.
     */
    private static void drawHint(Graphics g) {
        if (hintTicks > 0) {
            hintTicks--;
            // For example, column 2, row 3, layer 1 is centred at (62+72+9+9+18, 132-1-9+22) =
            // (170, 144). The boardMarginX and -1 terms match the tap hit box.
            g.drawImage(glowImage, ((hintPosition[0] * 36) + boardOffsetX + (hintPosition[2] * layerShift) + boardMarginX)+18, (hintPosition[1] * 44 - 1 - (hintPosition[2] * layerShift))+22, Graphics.HCENTER | Graphics.VCENTER);
            for(int i=0;i<3;i++){
                g.drawImage(shineImage, (((hintPosition[0] * 36) + boardOffsetX + (hintPosition[2] * layerShift) + boardMarginX)+18)-1+i, ((hintPosition[1] * 44 - 1 - (hintPosition[2] * layerShift))+22)-1+i, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }    

    /**
     * Applies a tap according to state, and ignores all taps while the app is hidden. Every box is
     * tested with isInside, so a tap exactly on a box edge misses.
     */
    public final void pointerPressed(int px, int py) {
        if (ShanghaiMJ.hidden) return;
        switch (state) {
            case 1:
                // Disclaimer: the bottom-left box records that the first launch is over, reads the
                // sound setting, starts the music if enabled and moves to state 3. The
                // bottom-right box quits.
                if (isInside(px, py, 0, 310, 90, 50)) {
                    store.markFirstLaunch();
                    if (store != null) soundOn = store.isSoundEnabled();
                    if (sound == null) sound = new SoundPlayer();
                    if (soundOn) sound.playSound(1);
                    state = 3;
                } else if (isInside(px, py, 545, 310, 95, 50)) {
                    destroy();
                }
                break;
            case 5:
                // Help: the top-right bar returns to the menu. A tap above the text area scrolls
                // up one line, and a tap below it scrolls down one line, stopping once the last
                // page is in view.
                if (isInside(px, py, 640 - menuBarImage.getWidth(), 8, menuBarImage.getWidth(), menuBarImage.getHeight())) {
                    state = 4;
                } else if (isInside(px, py, listX, 0, 480, listY)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else {
                    // The lower scroll zone spans from y = listY+160 (260) to the bottom, and
                    // scrollOffset may not pass lineCount minus the lines per page.
                    if (isInside(px, py, listX, listY + 160, 480, 360 - (listY + 160)) && scrollOffset < textPanel.getLineCount() - TextWrapper.getLinesPerPage(160)) {
                        scrollOffset++;
                    }
                }
                break;
            case 6:
                // The about screen takes taps exactly like help.
                if (isInside(px, py, 640 - menuBarImage.getWidth(), 8, menuBarImage.getWidth(), menuBarImage.getHeight())) {
                    state = 4;
                } else if (isInside(px, py, listX, 0, 480, listY)) {
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } else {
                    if (isInside(px, py, listX, listY + 160, 480, 360 - (listY + 160)) && scrollOffset < textPanel.getLineCount() - TextWrapper.getLinesPerPage(160)) {
                        scrollOffset++;
                    }
                }
                break;
            case 4:
                // Menu: the bottom-right bar quits. Otherwise the tap is tested against six slots
                // centred at x = 320, spaced selectFrame height + 5 from menuTop, which drawMenu
                // sets on each paint. With no saved game slot 0 is not drawn, so a tap in its box
                // only clears the selection.
                if (isInside(px, py, 639 - menuBarImage.getWidth(), 354 - menuBarImage.getHeight(), menuBarImage.getWidth(), menuBarImage.getHeight())) {
                    destroy();
                } else {
                    menuSelection = -1;
                    for (int i = 0; i < 6; i++) {
                        if (isInside(px, py, 320 - (selectFrame.getWidth() >> 1), menuTop + i * (selectFrame.getHeight() + 5) - (selectFrame.getHeight() >> 1), selectFrame.getWidth(), selectFrame.getHeight())) {
                            menuSelection = i;
                            break;
                        }
                    }
                    if (menuSelection != -1) {
                        switch (menuSelection) {
                            case 0://continue
                                if (hasSavedGame) {
                                    // Restarting inputIndex makes the corner-tap sequence begin
                                    // afresh after continuing.
                                    inputIndex = 0;
                                    // A game continued at 0:00 re-arms the add-tile flags.
                                    if(minutes ==0 && seconds ==0){
                                        addTileReady = false;
                                        addTileDone = false;
                                    }
                                    state = 8;
                                    drawBoard();
                                } else {
                                    menuSelection = -1;
                                }
                                break;
                            case 1://start
                                // Start zeroes the clock, deals a new board, resets the tap
                                // sequence and enters play with a freshly drawn buffer.
                                minutes = 0;
                                seconds = 0;
                                fillBoard();
                                inputIndex = 0;
                                state = 8;
                                drawBoard();
                                break;
                            case 2://sound
                                // Flips sound and SoundPlayer.enabled together and saves the
                                // choice; switching on plays sound 1 at once.
                                soundOn = !soundOn;
                                if (soundOn) {
                                    SoundPlayer.enabled = true;
                                    if (sound == null) sound = new SoundPlayer();
                                    sound.playSound(1);
                                } else {
                                    sound.stop();
                                    SoundPlayer.enabled = false;
                                }
                                if (store != null) {
                                    store.setSoundEnabled(soundOn);
                                }
                                break;
                            case 3://help
                                menuSelection = -1;
                                if (locale == 3) {
                                // Help and about texts are built per locale, and the boolean
                                // passed to TextWrapper is false for the Chinese text and true for
                                // the English one. Both screens open scrolled to the top.
                                textPanel = new TextWrapper("遊戲描述："
                                        + "     #“上海麻將”是現今流行的智力遊戲，"
                                        + "挑戰你的邏輯思維！"
                                        + "    #   #遊戲規則："
                                        + "     #遊戲開始會自動隨機列出8行13列5層的牌型，"
                                        + "遊戲過程中，每10秒會隨機添加一張牌進入牌型中。"
                                        + "被消的牌必需要同一行中最左/最右的牌，"
                                        + "置於牌與牌之間的卻不可以被消去，"
                                        + "唯有清光桌上的牌才算贏。"
                                        + "你需要在最短的時間內把所有牌清光，"
                                        + "不斷打破紀錄，超越自我。"
                                        + "  #   #操作說明："
                                        + "      #開始時，用筆點擊畫面中的功能按鍵，"
                                        + "選擇“新遊戲”可進入新一局遊戲。"
                                        + "   #遊戲進行時，用筆點擊兩個相同的牌進行對消，"
                                        + "直到清光桌上的牌才算贏。  ",480, false);
                                } else {
                                textPanel = new TextWrapper("Game description:"
                                    + "   #Shanghai Mahjong is a very popular puzzle game which could challenge your logical mind."
                                    + "   #  #Game Rules:"
                                    + "   #The mahjong pattern - 8 rows, 13 columns and 5 layers will be formed automatically after started the game play. 1 piece of mahjong would be added into the pattern in every 10 second. Only the mahjong which stated in the left and right sides would be deleted but those pieces of mahjong which stated in between mahjong and mahjong cannot. You need to delete all pieces of mahjong in the shortest time in order to win the game.  #   #Instructions:  "
                                    + "  #You could click the function key and select “New game” for entering a new game play. "
                                    + "  #Click 2 pieces of mahjong which are the same for deletion. "
                                    + " Delete all pieces of mahjong in order to win the game.  ", 480, true);}
                                scrollOffset = 0;
                                state = 5;
                                break;
                            case 4://about
                                menuSelection = -1;
                                if (locale == 3) {
                                    textPanel = new TextWrapper("名稱："
                                            + "  #上海麻將"
                                            + "   #   #發展商："
                                            + "  #Sample Games Co."
                                            + "  #   #版本："
                                            + "  #1.0.0 ", 480, false);
                                } else {
                                    textPanel = new TextWrapper("Name: "
                                            + " #Shanghai Mahjong "
                                            + " #   #Vendor: "
                                            + " #Sample Games Co. "
                                            + " #   #Version: "
                                            + " #1.0.0  ", 480, true);
                                }
                                scrollOffset = 0;
                                state = 6;
                                break;
                            case 5://hiscore
                                if (store != null) {
                                    // Copies the stored records into the six resultLines that the
                                    // records screen draws. Without a store, the previous lines
                                    // are kept.
                                    System.arraycopy(store.getRecords(), 0, resultLines, 0, resultLines.length);
                                }
                                menuSelection = -1;
                                state = 7;
                                break;
                        }
                    }
                }
                break;
            case 7:
                if (isInside(px, py, 640 - menuBarImage.getWidth(), 8, menuBarImage.getWidth(), menuBarImage.getHeight())) {
                    state = 4;
                }
                break;
            case 8:
                // Play: pattern is a fixed sequence of corner taps, where 1 means the top-left
                // 40x40 box and 2 the bottom-left one. A tap matching the next entry is recorded,
                // and any other tap, including a board tap, restarts the sequence at 0.
                if (pattern[inputIndex] == 1) {
                    if (isInside(px, py, 0, 0, 40, 40)) {
                        inputSequence[inputIndex] = pattern[inputIndex];
                        // inputIndex stops at the last entry. After six correct taps the last slot
                        // is still 0 and the check fails, and the seventh correct tap fills it so
                        // the check passes.
                        if (inputIndex < pattern.length - 1) {
                            inputIndex++;
                        }
                    } else {
                        inputIndex = 0;
                    }
                } else if (pattern[inputIndex] == 2) {
                    if (isInside(px, py, 0, 320, 40, 40)) {
                        inputSequence[inputIndex] = pattern[inputIndex];
                        if (inputIndex < pattern.length - 1) {
                            inputIndex++;
                        }
                    } else {
                        inputIndex = 0;
                    }
                }
                if (inputIndex == pattern.length - 1) {
                    boolean isEqual = true;
                    for (int i = 0; i < pattern.length; i++) {
                        if (pattern[i] != inputSequence[i]) {
                            isEqual = false;
                            break;
                        }
                    }
                    // A full match empties every cell and calls checkWin as if the board had been
                    // cleared, then clears the recorded sequence.
                    if (isEqual) {
                        for (int z = 0; z < 5; z++) {
                            for (int y = 0; y < 8; y++) {
                                for (int x = 0; x < 13; x++) {
                                    board[z][y][x] = 0;
                                }
                            }
                        }
                        checkWin();
                        for (int i = 0; i < inputSequence.length; i++) {
                            inputSequence[i] = 0;
                        }
                        inputIndex = 0;
                    }
                }

                // Board taps are those with x strictly between 62 and 543 and y strictly between 0
                // and 352.
                if (px > boardOffsetX && px < boardOffsetX + 481 && py > 0 && py < 352) {
                    int[] touched = {-1, -1, -1};
                    // Searches from the top layer down, rows bottom-up and columns left to right,
                    // the reverse of drawBoard's overlap order, so the first hit is the tile drawn
                    // on top at that point. Empty cells, and cells with a tile directly above in
                    // the next layer, are skipped.
                    search:
                    for (int z = 4; z >= 0; z--) {
                        for (int y = 7; y >= 0; y--) {
                            for (int x = 0; x < 13; x++) {
                                if (z < 4) {
                                    if (board[z + 1][y][x] > 0) continue;
                                }
                                if (board[z][y][x] <= 0) continue;
                                // The hit box for column x, row y, layer z is 37x44 at (71 + x*36
                                // + z*9, y*44 - 1 - z*9), the same origin the hint and selection
                                // box use.
                                if (isInside(px, py, boardOffsetX + boardMarginX + x * 36 + z * layerShift, 0 - 1 + y * 44 - z * layerShift, 37, 44)) {
                                    touched[0] = z;
                                    touched[1] = y;
                                    touched[2] = x;
                                    break search;
                                }
                            }
                        }
                    }
                    if (touched[0] == -1) {
                        pickState = 0;
                        // a miss inside the board skips the menu bar checks
                        break;
                    } else {
                        int z = touched[0];
                        int y = touched[1];
                        int x = touched[2];

                        // pickState 0 means no tile is held, and 1 means firstPick holds one. set
                        // receives layer, column, row in that order.
                        switch (pickState) {
                            case 0:
                                firstPick.set(z, x, y);
                                
                                pickState = 1;
                                break;
                            case 1:
                                // Tapping the same column and row again, on any layer, drops the
                                // held tile.
                                if (x == firstPick.col && y == firstPick.row) {
                                    pickState = 0;
                                    break;
                                }
                                secondPick.set(z, x, y);
                                
                                // A pair is removed only when both tiles are free by isFree, sit
                                // in different column-row cells and show the same face. matchFlag
                                // 2 makes the next paint mark both, the buffer is redrawn, and
                                // checkWin runs if no cell still holds a face. pickState returns
                                // to 0 either way, so a failed pair needs two fresh taps.
                                if (isFree(firstPick) && isFree(secondPick) && !(firstPick.col == secondPick.col && firstPick.row == secondPick.row) && tileAt(firstPick.layer, firstPick.col, firstPick.row) == tileAt(secondPick.layer, secondPick.col, secondPick.row)) {
                                    removeTile(firstPick);
                                    removeTile(secondPick);
                                    matchFlag = 2;
                                    drawBoard();
                                    boolean isWin = true;
                                    for (z = 0; z < 5; z++) {
                                        for (y = 0; y < 8; y++) {
                                            for (x = 0; x < 13; x++) {
                                                if (board[z][y][x] > 0) {
                                                    isWin = false;
                                                    break;
                                                }
                                            }
                                            if (!isWin) {
                                                break;
                                            }
                                        }
                                        if (!isWin) {
                                            break;
                                        }
                                    }
                                    if (isWin) checkWin();
                                }
                                pickState = 0;
                                break;
                        }
                    }
                }
                
                // Top-right bar: back to the menu with the game kept for Continue.
                if (isInside(px, py, 639 - menuBarImage.getWidth(), 6, menuBarImage.getWidth(), menuBarImage.getHeight())) {
                    pickState = 0;
                    menuSelection = -1;
                    hasSavedGame = true;
                    state = 4;
                }
                /* reset */
                else if(isInside(px, py, 639 - menuBarImage.getWidth(), 360-6-menuBarImage.getHeight(), menuBarImage.getWidth(), menuBarImage.getHeight())){
                    pickState = 0;
                    minutes = 0;
                    seconds = 0;
                    elapsedTicks = 0;
                    fillBoard();
                    drawBoard();
                }
                break;
            case 9:
                // In name-entry state any tap hands control to the app's name entry again.
                app.showNameEntry();
                break;
        }
    }

    /**
     * Releasing on the menu clears the highlight shown for the pressed slot.
     */
    public final void pointerReleased(int px, int py) {
        if (ShanghaiMJ.hidden) return;
        switch (state) {
            case 4:
                menuSelection = -1;
                break;
        }
    }

    /**
     * Setting state 0 first makes paint return early and leaves pointerPressed no case to act on.
     * The method then cancels the timer, closes and drops the store, stops the loop, drops the
     * images and asks the app to destroy itself.
     */
    private void destroy() {
        state = 0;
        if (timerTask != null) timerTask.cancel();
        if (timer != null) timer.cancel();
        if (store != null) {store.closeStore(); store = null;}
        if (loop != null) {
            loop.paused = true;
            loop.stopped = true;
        }
        logoImage = null;
        backgroundImage = null;
        tileImage = null;
        hitImage = null;
        glowImage = null;
        shineImage = null;
        backgroundTiles = null;
        selectImage = null;
        selectFrame = null;
        timeBarImage = null;
        menuBarImage = null;
        numberImage = null;
        arrowImage = null;
        menuTextImage = null;
        barLabelImage = null;
        chooseImage = null;
        warningImage = null;
        app.destroyApp(false);    
    }

    /**
     * Strict comparisons: a box (x, y, w, h) accepts px from x+1 to x+w-1 and py from y+1 to
     * y+h-1.
     */
    private static boolean isInside(int px, int py, int x, int y, int width, int height) {
        return (px > x) && (px < (x + width)) && (py > y) && (py < y + height);
    }

    /**
     * Returns the end tile of one row: side 0 scans left to right and side 1 right to left for the
     * first non-zero cell on the given layer. The result is then lifted to the highest layer
     * holding a tile in that cell. With xplus set and the row empty on layer 0, it returns layer
     * 0's middle column, 0 + 13/2 = 6. Otherwise a miss leaves the result as constructed, and
     * callers test its layer against -1.
     */
    private BoardPosition findTile(int layer, int row, int side, boolean xplus) {
        BoardPosition result = new BoardPosition();
        switch (side) {
            case 0://left to right
                boolean leftRowEmpty = true;
                for (int x = 0; x < 13; x++) {
                    if (board[layer][row][x] != 0) {
                        leftRowEmpty = false;
                        if (layer < 4) {
                            for (int z = layer + 1; z < 5; z++) {
                                if (board[z][row][x] > 0) {
                                    layer = z;
                                }
                            }
                        }
                        result.set(layer, x, row);
                        // x = 100 ends the scan after the first hit; x = -1 does the same in the
                        // right-to-left scan.
                        x=100;
                    }
                }
                if (xplus && leftRowEmpty && layer == 0) {
                    result.set(layer, layerStart[layer][0] + (layerSize[layer][0] / 2), row);
                }
                break;
            case 1://right to left
                boolean rightRowEmpty = true;
                for (int x = 12; x >= 0; x--) {
                    if (board[layer][row][x] != 0) {
                        rightRowEmpty = false;
                        if (layer < 4) {
                            for (int z = layer + 1; z < 5; z++) {
                                if (board[z][row][x] > 0) {
                                    layer = z;
                                }
                            }
                        }
                        result.set(layer, x, row);
                        x = -1;
                    }
                }
                if (xplus && rightRowEmpty && layer == 0) {
                    result.set(layer, layerStart[layer][0] + (layerSize[layer][0] / 2), row);
                }
                break;
        }
        return result;
    }

    /**
     * 0 marks the cell empty; drawBoard must run afterwards for the screen to change.
     */
    private static void removeTile(BoardPosition p) {
        board[p.layer][p.row][p.col] = 0;
    }

    /**
     * Called when the board is empty. getBestTime gives {minutes, seconds}; without a store {99,
     * 99} is used, so any time under 100 minutes counts as a best. Clearing the add-tile flags
     * stops a pending tile from landing on the finished board.
     */
    private void checkWin() {
        addTileReady = false;
        addTileDone = false;
        int[] score = {99, 99};
        if(store!=null){
            score = store.getBestTime();
        }
        //new best time
        if((score[0]>minutes)||(score[0]==minutes&&score[1]>seconds)){
            if (soundOn) sound.playSound(2);
            pauseLoop();
            matchFlag = 0;
            hintTicks = 0;
            state = 0;
            app.showNameEntry();    
        }else{
            matchFlag = 0;
            hintTicks = 0;
            minutes = 0;
            seconds = 0;
            elapsedTicks = 0;
            state = 10;        
        }
    }
    
    /**
     * Takes layer, column, row, while board is indexed [layer][row][column].
     */
    private static int tileAt(int layer, int x, int y) {
        return board[layer][y][x];
    }

    /**
     * A tile is free when it sits in the first or last column of its layer's rectangle, or when
     * the cell to its left or right on the same layer is empty. For example, on layer 1 (columns 1
     * to 10) columns 1 and 10 are always free. Tiles above are not checked here, because the tap
     * search already skips covered cells.
     */
    private boolean isFree(BoardPosition ptr) {
        boolean full = false;

        if (ptr.col == layerStart[ptr.layer][0] || ptr.col == (layerStart[ptr.layer][0] + layerSize[ptr.layer][0] - 1)) {
            full = true;
        } else if (ptr.col - 1 < 0 || ptr.col + 1 > 13) {
            return false;
        } else {
            if (board[ptr.layer][ptr.row][ptr.col - 1] == 0 || board[ptr.layer][ptr.row][ptr.col + 1] == 0) {
                full = true;
            }
        }
        return full;
    }

    /**
     * Each paint does the music upkeep and a black clear. The first switch then advances the
     * state's logic (splash timing, asset loading, tile adding, game-over delay), and the second
     * draws the state that logic left. Any exception is printed and ends only that paint.
     */
    public final void paint(Graphics g) {
        if (ShanghaiMJ.hidden) return;
        if (state == 0) return;
        try {
            // Every 10th paint, background music is restarted if sound is on, SoundPlayer has
            // played a sound and its player is not in the STARTED state.
            if(++paintCounter%10==0){
                paintCounter=0;
                if(soundOn&&SoundPlayer.played){
                    try{
                        if (sound == null) sound = new SoundPlayer();
                        if(sound.player.getState()!=Player.STARTED){
                            sound.playSound(1);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.setColor(0x000000);
            g.fillRect(0, 0, 640, 360);
            g.setColor(0xffffff);
            switch (state) {
                case 2:
                    // Counts paints until their total delay reaches a second. For example, with a
                    // frameDelay of 50 the 20th paint reaches 1000 and advances stageTicks, and
                    // two such seconds end the splash.
                    if (((++elapsedTicks) * loop.frameDelay) >= 1000) {
                        elapsedTicks = 0;
                        stageTicks++;
                    }
                    if (stageTicks >= 2) {
                        stageTicks = 0;
                        try {
                            // Each image is loaded only if still null, except the locale's
                            // menu-text and bar-label images, which are loaded every time.
                            if (backgroundImage == null) backgroundImage = loadImage("/image/fpbg.png");
                            if (tileImage == null) tileImage = loadImage("/image/mj02.png");
                            if (hitImage == null) hitImage = loadImage("/image/hit.png");
                            if (glowImage == null) glowImage = loadImage("/image/addmj/glow.png");
                            if (shineImage == null) shineImage = loadImage("/image/addmj/shine.png");
                            if (selectImage == null) selectImage = loadImage("/image/select.png");
                            if (selectFrame == null) selectFrame = loadImage("/image/select2.png");
                            if (timeBarImage == null) timeBarImage = loadImage("/image/timebar.png");
                            if (menuBarImage == null) menuBarImage = loadImage("/image/menubar.png");
                            if (numberImage == null) numberImage = loadImage("/image/numb.png");
                            if (backgroundTiles[0] == null) backgroundTiles[0] = loadImage("/image/bg01.png");

                            if (backgroundTiles[1] == null) backgroundTiles[1] = loadImage("/image/bg02.png");
                            if (arrowImage == null) arrowImage = loadImage("/image/arrow.png");
                            
                            switch (locale) {
                                case 1:
                                    menuTextImage = loadImage("/image/eng/menutxt.png");
                                    barLabelImage = loadImage("/image/eng/tst.png");
                                    break;
                                case 3:
                                    menuTextImage = loadImage("/image/chi/menutxt.png");
                                    barLabelImage = loadImage("/image/chi/tst.png");
                                    break;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After loading, a first launch shows the disclaimer. Otherwise the saved
                        // sound setting is read, music starts if enabled and the choose screen
                        // follows.
                        if (hasDisclaimer) {
                            state = 1;
                        } else {
                            if (store != null) soundOn = store.isSoundEnabled();
                            if (sound == null) sound = new SoundPlayer();
                            if (soundOn) sound.playSound(1);
                            state = 3;
                        }
                        // The logo is drawn only in state 2, so its reference is dropped once that
                        // state ends.
                        logoImage = null;
                    }
                    break;
                case 3:
                    if (((++elapsedTicks) * loop.frameDelay) >= 1000) {
                        elapsedTicks = 0;
                        stageTicks++;
                    }
                    // After two seconds on the choose screen the board is dealt, the one-second
                    // timer starts with its first run after a second, and the menu opens.
                    if (stageTicks >= 2) {
                        stageTicks = 0;

                        disclaimerImage = null;

                         fillBoard();
                        if (timerTask == null) timerTask = new TickTask();
                        if (timer == null) timer = new Timer();
                        timer.schedule(timerTask, 1000, 1000L);
                        state = 4;
                    }
                    break;
                case 8:
                    // Carries 60 seconds into a minute; the game clock is read from seconds and
                    // minutes.
                    if (seconds >= 60) {
                        seconds = 0;
                        minutes++;
                    }
                    // Fires once at each 10-second mark (0:10 … 0:50) and at each whole minute
                    // (1:00, 2:00, …), but never at 0:00. addTileDone blocks a repeat within the
                    // same mark and is re-armed once seconds%10 reaches 2. For example, it fires
                    // at 1:20 and re-arms at 1:22.
                    if(minutes>0 && seconds ==0){
                        if(!addTileDone){
                            addTileReady = true;
                            addTileDone = true;
                        }
                    }else if(seconds >0 && (seconds%10==0)){
                        if(!addTileDone){
                            addTileReady = true;
                            addTileDone = true;
                        }
                    }else if(seconds%10>=2){
                        addTileDone = false;
                    }

                    // Adding a tile copies the face of a random row-end tile (pos) into an empty cell
                    // beside another random row end (fpos), so the board gains one tile. If that
                    // fails, the scan fallback below is used. If nothing is placed, addTileReady
                    // stays true and the attempt repeats on the next paint.
                    if(addTileReady){
                        // The first loop keeps one random layer and tries up to five random rows
                        // and sides for a source end tile. Here x holds a row index within the
                        // layer's rows and y a side, passed as findTile's row and side.
                        boolean foundSomething = false;
                        int z = 0;
                        int x = 0;
                        int y = 0;
                        BoardPosition pos = new BoardPosition();
                        BoardPosition fpos = new BoardPosition();
                        z = randomInt(5);
                        for (int i = 0; i < 5; i++) {
                            x = layerStart[z][1] + randomInt(layerSize[z][1]);
                            y = randomInt(2);
                            pos = findTile(z, x, y, false);
                            
                            if(pos.layer!=-1){
                                break;
                            }
                        }
                        if(pos.layer!=-1){
                            place:
                            for (int i = 0; i < 10; i++) {
                                z = randomInt(5);
                                x = layerStart[z][1] + randomInt(layerSize[z][1]);
                                y = randomInt(2);
                                fpos = findTile(z, x, y, true);
                                if(fpos.layer!=-1){

                                        // Places to the right of the target when that column is
                                        // inside the target layer's rectangle and empty. On an
                                        // upper layer the tile goes to the lowest layer below
                                        // whose cell there is empty, and stays put if none is. If
                                        // a lower layer's rectangle ends before that column, the
                                        // attempt ends with nothing placed.
                                        if(fpos.col+1<layerStart[fpos.layer][0]+layerSize[fpos.layer][0] && board[fpos.layer][fpos.row][fpos.col+1]==0){

                                            if(fpos.layer>0){
                                                for(int m=0; m<fpos.layer; m++){
                                                    if(fpos.col+1<layerStart[m][0]+layerSize[m][0]){
                                                        if(board[m][fpos.row][fpos.col+1]==0){
                                                            fpos.layer = m;
                                                            break;
                                                        }
                                                    }else{
                                                        foundSomething = false;
                                                        break place;
                                                    }
                                                }
                                            }

                                            // Copies the source tile's face, marks the new cell
                                            // for the glow and redraws the buffer.
                                            board[fpos.layer][fpos.row][fpos.col+1] = board[pos.layer][pos.row][pos.col];
                                            setHint(fpos.col+1, fpos.row, fpos.layer);
                                            foundSomething = true;
                                            drawBoard();
                                        }else if(fpos.col-1>=layerStart[fpos.layer][0] && board[fpos.layer][fpos.row][fpos.col-1]==0){
                                            
                                            if(fpos.layer>0){
                                                for(int m=0; m<fpos.layer; m++){
                                                    // The left-hand case mirrors the right, but the
                                                    // lower-layer bound test is strict, so a lower
                                                    // layer's first column also ends the attempt.
                                                    if(fpos.col-1>layerStart[m][0]){
                                                        if(board[m][fpos.row][fpos.col-1]==0){
                                                            fpos.layer = m;
                                                            break;
                                                        }
                                                    }else{
                                                        foundSomething = false;
                                                        break place;
                                                    }
                                                }
                                            }
                                            
                                            board[fpos.layer][fpos.row][fpos.col-1] = board[pos.layer][pos.row][pos.col];
                                            setHint(fpos.col-1, fpos.row, fpos.layer);
                                            foundSomething = true;
                                            drawBoard();
                                        }
                                    }

                                if(foundSomething){
                                    break;
                                }
                            }
                        }
                        if(foundSomething){
                                addTileReady = false;
                        }else{
                                // Fallback: first checks for any empty cell inside the layer
                                // rectangles. If none exists, the request is dropped by setting
                                // emptyFound true, since there is nowhere to put a tile.
                                boolean emptyFound = false;
                                scan:
                                for(int m=0; m<5; m++){
                                    for(int n=layerStart[m][1]; n<layerSize[m][1]+layerStart[m][1]; n++){
                                        for(int l=layerStart[m][0]; l<layerSize[m][0]+layerStart[m][0]; l++){
                                            if(board[m][n][l]<=0){
                                                emptyFound = true;
                                                break scan;
                                            }
                                        }
                                    }
                                }
                                if(emptyFound){
                                    BoardPosition emptyPosition = new BoardPosition();

                                    // Repeats random picks until findTile returns a source tile; m
                                    // is drawn afresh on each pass.
                                    for(int m=0;;m++){
                                        m = randomInt(5);
                                        x = layerStart[m][1] + randomInt(layerSize[m][1]);
                                        y = randomInt(2);
                                        pos = findTile(m, x, y, false);
                                        if(pos.layer!=-1){
                                            break;
                                        }
                                    }
                                    // Finds the first row, layer by layer from 0, that offers a
                                    // spot. It takes the empty cell just left of the row's first
                                    // tile, else just right of its last tile, else a random column
                                    // for a row with no tiles. q = 100 and q = -2 stop the left
                                    // and right scans once their end tile fails the check.
                                    find:
                                    for(int h=0; h<5; h++){
                                        for(int n=layerStart[h][1]; n<layerSize[h][1]+layerStart[h][1]; n++){
                                            boolean rowHasTile = false;
                                            for(int q=layerStart[h][0]; q<layerSize[h][0]+layerStart[h][0]; q++){
                                                if(board[h][n][q]>0){
                                                    rowHasTile = true;
                                                    //check left
                                                    if(q-1>=layerStart[h][0] && board[h][n][q-1]<=0){
                                                        emptyPosition.layer = h;
                                                        emptyPosition.row = n;
                                                        emptyPosition.col = q-1;
                                                        break find;
                                                    }else{
                                                        q=100;
                                                    }
                                                }
                                            }
                                            int maxQ = layerSize[h][0]+layerStart[h][0]-1;
                                            for(int q=maxQ; q>=layerStart[h][0]; q--){
                                                if(board[h][n][q]>0){
                                                    rowHasTile = true;
                                                    //check right
                                                    if(q+1<=(layerSize[h][0]+layerStart[h][0]-1) && board[h][n][q+1]<=0){
                                                        emptyPosition.layer = h;
                                                        emptyPosition.row = n;
                                                        emptyPosition.col = q+1;
                                                        break find;
                                                    }else{
                                                        q=-2;
                                                    }
                                                }
                                            }
                                            if(!rowHasTile){
                                                emptyPosition.layer = h;
                                                emptyPosition.row = n;
                                                emptyPosition.col = layerStart[h][0]+randomInt(layerSize[h][0]);
                                                break find;
                                            }

                                        }
                                    }
                                    // If no spot was set, emptyFound false keeps addTileReady, and
                                    // the next paint tries again.
                                    if(emptyPosition.layer != -1){
                                        board[emptyPosition.layer][emptyPosition.row][emptyPosition.col] = board[pos.layer][pos.row][pos.col];
                                        setHint(emptyPosition.col, emptyPosition.row, emptyPosition.layer);
                                        drawBoard();
                                        System.out.println("挨着找，终于找到位置了");
                                        emptyFound = true;
                                    }else{
                                        emptyFound = false;
                                    }
                                }else{
                                        System.out.println("没空位了");
                                        emptyFound = true;
                                }
                                if(emptyFound){
                                        addTileReady = false;
                                }
                        }
                    }
                    break;
                    case 10:
                        // Game over: counts one second of paints into seconds. After two seconds
                        // the clock is cleared and the menu opens with no game to continue.
                        if (((++elapsedTicks) * loop.frameDelay) >= 1000) {
                            elapsedTicks = 0;
                            seconds++;
                        }
                        if (seconds >= 2) {
                            seconds = 0;
                            elapsedTicks = 0;
                            minutes = 0;
                            menuSelection = -1;
                            hasSavedGame = false;
                            state = 4;  
                        }
                    break;
            }

            switch (state) {
                case 1:
                    g.drawImage(disclaimerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 640, 360);
                    g.drawImage(logoImage, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 3:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(chooseImage, 320, 180, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 4:
                    drawMenu(g);
                    break;
                case 5:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    // Shows linesPerPage(160) lines starting at scrollOffset, with the text origin
                    // at (80, 100).
                    textPanel.draw(g, scrollOffset, TextWrapper.getLinesPerPage(160), listX, listY);
                    StringBuffer counterBuf = new StringBuffer();
                    
                    // The counter reads position/positions, where positions = lineCount - perPage
                    // + 1. For example, 12 lines at 5 per page give 8 positions, shown 1/8 to 8/8.
                    counterBuf.append(scrollOffset + 1).append('/')
                                .append((textPanel.getLineCount() - TextWrapper.getLinesPerPage(160)) + 1);
                    g.drawString(counterBuf.toString(), listX+480 , listY+160, Graphics.TOP | Graphics.RIGHT);
                    if (scrollOffset > 0) {
                        // arrowImage holds four frames side by side. The up arrow uses the fourth
                        // (from 3w/4) and the down arrow the third (from w/2), each centred on x =
                        // 320 by subtracting half a frame width, w/8.
                        drawImageClip(g, arrowImage, (arrowImage.getWidth() * 3) >> 2, 0, arrowImage.getWidth()>>2, arrowImage.getHeight(), 320 - (arrowImage.getWidth() >>3), listY - arrowImage.getHeight());
                    }
                    if (scrollOffset < textPanel.getLineCount() - TextWrapper.getLinesPerPage(160)) {
                        drawImageClip(g, arrowImage, arrowImage.getWidth() >> 1, 0, arrowImage.getWidth()>>2, arrowImage.getHeight(), 320 - (arrowImage.getWidth() >>3), listY + 160);
                    }                    
                    // barLabelImage holds three stacked labels: the middle third goes on the top bar,
                    // the top third on the reset bar and the bottom third on the menu's exit bar.
                    g.drawImage(menuBarImage, 640-1, 6, Graphics.TOP | Graphics.RIGHT);
                    // Centres the label in the bar: x = 639 - barWidth/2 - labelWidth/2, and y =
                    // bar centre minus half of one label third (labelHeight/6).
                    drawImageClip(g, barLabelImage, 0, (barLabelImage.getHeight()) / 3, barLabelImage.getWidth(), barLabelImage.getHeight() / 3, (640 - 1 - (menuBarImage.getWidth() >> 1) - (barLabelImage.getWidth() >> 1)), 6 + (menuBarImage.getHeight() >> 1) - (barLabelImage.getHeight() / 6));
                    break;
                case 6:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    // The about text sits 180 px further right, and its counter appears only when
                    // there is more than one scroll position.
                    textPanel.draw(g, scrollOffset, TextWrapper.getLinesPerPage(160), listX+180, listY);
                    
                    if((textPanel.getLineCount() - TextWrapper.getLinesPerPage(160)) + 1 > 1){
                        counterBuf = new StringBuffer();
                        counterBuf.append(scrollOffset + 1).append('/')
                                    .append((textPanel.getLineCount() - TextWrapper.getLinesPerPage(160)) + 1);
                        g.drawString(counterBuf.toString(), listX+480 , listY+160, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (scrollOffset > 0) {
                        drawImageClip(g, arrowImage, (arrowImage.getWidth() * 3) >> 2, 0, arrowImage.getWidth()>>2, arrowImage.getHeight(), 320 - (arrowImage.getWidth() >>3), listY - arrowImage.getHeight());
                    }
                    if (scrollOffset < textPanel.getLineCount() - TextWrapper.getLinesPerPage(160)) {
                        drawImageClip(g, arrowImage, arrowImage.getWidth() >> 1, 0, arrowImage.getWidth()>>2, arrowImage.getHeight(), 320 - (arrowImage.getWidth() >>3), listY + 160);
                    }
                    g.drawImage(menuBarImage, 640-1 , 6, Graphics.TOP | Graphics.RIGHT);
                    drawImageClip(g, barLabelImage, 0, (barLabelImage.getHeight()) / 3, barLabelImage.getWidth(), barLabelImage.getHeight() / 3, (640 - 1 - (menuBarImage.getWidth() >> 1) - (barLabelImage.getWidth() >> 1)), 6 + (menuBarImage.getHeight() >> 1) - (barLabelImage.getHeight() / 6));
                    break;
                case 7:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(0xffffff);
                    // Each record pair straddles y = 90, 180 or 270: the first line sits above it
                    // (BOTTOM anchor) and the second below it (TOP anchor).
                    g.drawString(resultLines[0], 320, 90, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(resultLines[1], 320, 90, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(resultLines[2], 320, 180, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(resultLines[3], 320, 180, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(resultLines[4], 320, 270, Graphics.BOTTOM | Graphics.HCENTER);
                    g.drawString(resultLines[5], 320, 270, Graphics.TOP | Graphics.HCENTER);
                    g.drawImage(menuBarImage, 640-1, 6, Graphics.TOP | Graphics.RIGHT);
                    drawImageClip(g, barLabelImage, 0, (barLabelImage.getHeight()) / 3, barLabelImage.getWidth(), barLabelImage.getHeight() / 3, (640 - 1 - (menuBarImage.getWidth() >> 1) - (barLabelImage.getWidth() >> 1)), 6 + (menuBarImage.getHeight() >> 1) - (barLabelImage.getHeight() / 6));

                    break;
                case 8:
                    drawBackground(g);
                    // Copies the board buffer to (62, 0); the glow, hit marks and selection box
                    // are drawn over it.
                    g.drawImage(backBuffer, boardOffsetX, boardOffsetY, Graphics.TOP | Graphics.LEFT);
                    drawHint(g);
                    
                    if (matchFlag > 0) {
                        if (matchFlag == 2) {
                            // Hit marks use the tile image's screen origin (62 + col*36 + layer*9)
                            // without boardMarginX, so they align with drawTile. matchFlag is
                            // cleared after one paint, so the marks show for a single frame.
                            drawHitMark(g, boardOffsetX + firstPick.col * 36 + firstPick.layer * layerShift, boardOffsetY + firstPick.row * 44 - firstPick.layer * layerShift, 0);
                            drawHitMark(g, boardOffsetX + secondPick.col * 36 + secondPick.layer * layerShift, boardOffsetY + secondPick.row * 44 - secondPick.layer * layerShift, 0);
                        } else{
                            drawHitMark(g, boardOffsetX + firstPick.col * 36 + firstPick.layer * layerShift, boardOffsetY + firstPick.row * 44 - firstPick.layer * layerShift, 1);
                            drawHitMark(g, boardOffsetX + secondPick.col * 36 + secondPick.layer * layerShift, boardOffsetY + secondPick.row * 44 - secondPick.layer * layerShift, 1);
                        }
                        matchFlag = 0;
                    }
                    // The held tile gets a red 38x45 box drawn three times along the diagonal at
                    // offsets -1, 0 and +1, at the tap hit-box origin.
                    if (pickState == 1) {
                        g.setColor(0xff0000);
                        g.drawRect(firstPick.col*36+boardOffsetX+firstPick.layer*layerShift+boardMarginX, firstPick.row*44-1-firstPick.layer*layerShift, 38, 45);
                        g.drawRect(firstPick.col*36+boardOffsetX+firstPick.layer*layerShift+boardMarginX-1, firstPick.row*44-1-firstPick.layer*layerShift-1, 38, 45);
                        g.drawRect(firstPick.col*36+boardOffsetX+firstPick.layer*layerShift+boardMarginX+1, firstPick.row*44-1-firstPick.layer*layerShift+1, 38, 45);
                        g.setColor(0x000000);
                    }

                    g.drawImage(timeBarImage, 1, 2, Graphics.TOP | Graphics.LEFT);
                    // Clock digits are 12 px apart from x = 3, or from x = 0 when a hundreds digit
                    // leads. A digit d from 1 to 9 uses frame d-1, 0 uses frame 9 and the
                    // separator frame 10. For example, 12:05 uses frames 0, 1, 10, 9, 4 at x 3,
                    // 15, 27, 39, 51.
                    int ofx = 3;
                    if(minutes>=100){
                        ofx = 0;
                        // For 100 to 199 minutes (minutes/100)-1 is 0, the frame used for digit 1.
                        drawDigit(g, (minutes/100)-1, ofx, 11);
                        ofx += 12;
                    }

                    int minuteTens,minuteOnes,secondTens,secondOnes;

                    minuteTens = (minutes%100)/10;
                    if(minuteTens==0) {
                        drawDigit(g, 9, ofx, 11);
                    }else{
                    drawDigit(g, minuteTens-1, ofx, 11);
                    }
                    ofx += 12;
                    minuteOnes = minutes%10;
                    if (minuteOnes == 0) {
                         drawDigit(g, 9, ofx, 11);
                     }else{
                         drawDigit(g, minuteOnes-1, ofx, 11);
                     }
                    ofx += 12;
                    drawDigit(g, 10, ofx, 11);
                    ofx += 12;
                    secondTens = seconds/10;
                     if(secondTens==0) {
                         drawDigit(g, 9, ofx, 11);
                     }else{
                     drawDigit(g, secondTens-1, ofx, 11);
                     }
                    ofx += 12;
                    secondOnes = seconds%10;
                     if(secondOnes==0) {
                         drawDigit(g, 9, ofx, 11);
                     }else{
                     drawDigit(g, secondOnes-1, ofx, 11);
                     }
                    /* Back */
                    g.drawImage(menuBarImage, 640-1, 6, Graphics.TOP | Graphics.RIGHT);
                    drawImageClip(g, barLabelImage, 0, (barLabelImage.getHeight()) / 3, barLabelImage.getWidth(), barLabelImage.getHeight() / 3, (640 - 1 - (menuBarImage.getWidth() >> 1) - (barLabelImage.getWidth() >> 1)), 6 + (menuBarImage.getHeight() >> 1) - (barLabelImage.getHeight() / 6));
                    /* Reset */
                    g.drawImage(menuBarImage, 640-1, (360-6), Graphics.BOTTOM | Graphics.RIGHT);
                    // The reset bar at bottom right carries the top third of barLabelImage.
                    drawImageClip(g, barLabelImage, 0, 0, barLabelImage.getWidth(), (barLabelImage.getHeight()) / 3, (640 - 1 - (menuBarImage.getWidth() >> 1) - (barLabelImage.getWidth() >> 1)), (360 - 6 - (menuBarImage.getHeight() >> 1) - (barLabelImage.getHeight() / 6)));

                    break;
                case 9:
                    app.showNameEntry();
                    break;
                case 10:
                    g.setColor(0x000000);
                    g.fillRect(0, 0, 640, 360);
                    g.setColor(0xffffff);
                    g.drawString(gameOverText, 320, 180, Graphics.BASELINE | Graphics.HCENTER);
                    break;
            }

            // Widens the clip to 660 rows so warningImage can be drawn from y = 360, below the
            // 640x360 area, then restores it.
            g.setClip(0, 0, 640, 360+300);
            g.drawImage(warningImage, 0, 360, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 640, 360);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays out six slots from menuTop, spaced selectFrame height + 5. Without a saved game menuTop
     * moves up one slot and slot 0 is skipped, so Start takes the first visible position at y =
     * 139.
     */
    private void drawMenu(Graphics g) {
        if (hasSavedGame) {
            menuTop = 139;
        } else {
            menuTop = 139 - (selectFrame.getHeight() + 5);
        }
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(chooseImage, 320, 65, Graphics.HCENTER | Graphics.VCENTER);
        int fx = -1;
        if (locale == 1) {
            fx = 2;
        }

        // menuTextImage holds eight label rows. Slot 2 shows row 2 with sound on and row 3 with it
        // off, and slots 3 to 5 use rows 4 to 6. fx shifts English labels 2 px down and other
        // labels 1 px up.
        for (int c = 0; c < 6; c++) {
            int index;
            if (c == 2 && !soundOn) {
                index = c + 1;
            } else if (c > 2) {
                index = c + 1;
            } else {
                index = c;
            }

            if (hasSavedGame || c != 0) {
                g.drawImage(selectFrame, 320, menuTop + c * (selectFrame.getHeight() + 5), Graphics.HCENTER | Graphics.VCENTER);
                drawImageClip(g, menuTextImage, 0, index * (menuTextImage.getHeight() / 8), menuTextImage.getWidth(), (menuTextImage.getHeight()) / 8, 320 - (menuTextImage.getWidth() / 2), menuTop + c * (selectFrame.getHeight() + 5) - (menuTextImage.getHeight() / 14) + fx);
            }
        }
        // selectImage highlights the pressed slot until pointerReleased clears menuSelection.
        if (menuSelection >= 0 && menuSelection < 6) {
            if (hasSavedGame || menuSelection != 0) {
                g.drawImage(selectImage, 320, menuTop + menuSelection * (selectFrame.getHeight() + 5), Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // The exit bar carries the bottom third of barLabelImage.
        g.drawImage(menuBarImage, 640-1, 360-6, Graphics.BOTTOM | Graphics.RIGHT);
        drawImageClip(g, barLabelImage, 0, (barLabelImage.getHeight() << 1) / 3, barLabelImage.getWidth(), barLabelImage.getHeight() / 3, (640 - 1 - (menuBarImage.getWidth() >> 1) - (barLabelImage.getWidth() >> 1)), (360 - 6 - (menuBarImage.getHeight() >> 1) - (barLabelImage.getHeight() / 6)));

    }

    private static void drawDigit(Graphics g, int idx, int x, int y) {
        // Frames are 12x20 and side by side in numberImage, so idx selects the frame at x =
        // idx*12.
        g.drawRegion(numberImage, idx * 12, 0, 12, 20, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the (clipX, clipY, width, height) part of img at (destX, destY) by clipping and
     * offsetting the whole image. It then restores the full clip, which later draws rely on.
     */
    private static void drawImageClip(Graphics g, Image img, int clipX, int clipY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(img, destX - clipX, destY - clipY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 640, 360);
    }

    private int randomInt(int max) {
        // Returns 0 to max-1, and max must be above 0. nextInt % max lies between -(max-1) and
        // max-1, and abs folds the negatives; for example, -7 with max 5 gives -2 and then 2.
        return Math.abs(random.nextInt() % max);
    }

    /**
     * Returning during play always lands on the menu with the game kept for Continue. The
     * name-entry state does not resume the loop. hidden is cleared last, after the state change.
     */
    public final void showNotify() {
        // In state 0 (stopped, or handed to name entry) only the hidden flag is cleared.
        if (state <= 0) {
            ShanghaiMJ.hidden = false;
            return;
        }
        active = true;
        if (soundOn) {
            if (sound == null) sound = new SoundPlayer();
            sound.playSound(1);
        }
        switch (state) {
            case 8:
                pickState = 0;
                menuSelection = -1;
                hasSavedGame = true;
                state = 4;
                break;
        }
        if (state != 9) resumeLoop();
        ShanghaiMJ.hidden = false;
    }

    /**
     * hidden is set first, so pointer input and paint are ignored while hidden, even in state 0.
     */
    public final void hideNotify() {
        ShanghaiMJ.hidden = true;
        // In state 0 nothing further is stopped.
        if (state <= 0) return;
        if (soundOn) {
            if (sound == null) sound = new SoundPlayer();
            sound.stop();
        }
        active = false;
        if (state != 9) pauseLoop();
    }
    
    
    private ShanghaiMJ app;
    ScoreStore store;
    private Random random;
    private RepaintLoop loop;
    private Thread loopThread;

    /**
     * State codes: 0 stopped or handed off, 1 disclaimer, 2 logo and loading, 3 choose screen, 4
     * menu, 5 help, 6 about, 7 records, 8 play, 9 name entry, 10 game over. The field is static,
     * so every instance shares it.
     */
    static boolean active = true;
    static int state = 0;
    
    private static Image logoImage;
    private static Image backgroundImage;
    private static Image tileImage;
    private static Image hitImage;
    private static Image glowImage;
    private static Image shineImage;
    private static Image backBuffer;
    
    private static Image[] backgroundTiles = new Image[2];
    
    private static Image chooseImage;
    private static Image selectImage;
    private static Image selectFrame;
    private static Image menuTextImage;
    private static Image barLabelImage;
    
    static SoundPlayer sound;
    
    private static Image timeBarImage;
    private static Image menuBarImage;
    private static Image numberImage;
    private static Image arrowImage;
    private static Image warningImage;
    private static Image disclaimerImage;
    
    private Graphics backGraphics;

    /**
     * Screen x of the board buffer. The tap hit box, glow and selection box add boardMarginX to
     * it, while hit marks do not.
     */
    private static int boardOffsetX = 62;
    private static int boardOffsetY = 0;
    /**
     * Pixels each layer is shifted right and up.
     */
    private static int layerShift = 9;
    private static int boardMarginX = 9;
    /**
     * Tile faces indexed [layer][row][column], where 0 is empty and 1 to 34 a face; shared by all
     * instances.
     */
    private static int[][][] board = new int[5] [8] [13];
    /**
     * Per layer {first column, first row}; each layer is inset from the one below.
     */
    private int layerStart[][] = {{0,0}, {1,1}, {2,2}, {4,3}, {5,4}};
    /**
     * Per layer {columns, rows}. For example, layer 0 is the full 13x8 grid.
     */
    private int layerSize[][] = {{13,8}, {10,6}, {8,4}, {6,3}, {4,1}};
    private BoardPosition firstPick = new BoardPosition();
    private BoardPosition secondPick = new BoardPosition();
    /**
     * 0 when no tile is held, 1 while firstPick holds one.
     */
    private static int pickState = 0;
    /**
     * Paints left to show the glow on the last added tile.
     */
    private static int hintTicks = 0;
    /**
     * Column, row and layer of the last added tile.
     */
    private static int[] hintPosition = new int[3];
    /**
     * Set to 2 after a match so the next paint marks both tiles, then cleared.
     */
    private static int matchFlag = 0;
    
    int locale;
    //language int = 3   for zh-TW and zh-CN
    //language int = 1   default for other such as en
    
    int menuSelection = -1;
    private int menuTop = 139;
    static boolean soundOn;
    
    /**
     * Paint count used to time one second in states 2, 3 and 10; also cleared with the clock.
     */
    static int elapsedTicks = 0;
    static int seconds = 0;
    static int minutes = 0;
    /**
     * Seconds counted on the logo and choose screens.
     */
    private static int stageTicks = 0;
    
    /**
     * Six record lines drawn as three pairs on the records screen.
     */
    private String[] resultLines = {"", "", "", "", "", ""};
    
    /**
     * First text line shown on the help or about screen.
     */
    private int scrollOffset;
    private int listX = 80;
    private int listY = 100;
    private Timer timer;
    private TickTask timerTask;
    private static boolean hasDisclaimer;
    
	
    /**
     * Corner tap sequence: 1 is the top-left box, 2 the bottom-left one.
     */
    private static int[] pattern = {1, 1, 2, 2, 1, 2, 1};
    private int[] inputSequence = new int[pattern.length];
    private int inputIndex;
    
    private String gameOverText = "遊戲結束";
    private TextWrapper textPanel;
    
    /**
     * Set when play is left for the menu; it enables Continue and shifts the menu layout.
     */
    boolean hasSavedGame;

    /**
     * addTileReady asks paint to add a tile. addTileDone limits this to once per 10-second mark.
     */
    private boolean addTileReady = false;
    private boolean addTileDone = false;

    /**
     * Counts paints up to 10 between music checks.
     */
    private int paintCounter = 0;
    
}
