/*
 * Each test launches the MIDlet through Handset, drives it with taps, form commands or reflective
 * field writes, and then checks the static state code, the board array or the record store. The
 * state codes asserted here are 2 logo, 1 disclaimer, 3 choose screen, 4 menu, 5 help, 6 about, 7
 * high scores, 8 game, 10 game over and 0 after exit or when the record form is up. Static fields
 * are read through type(), which resolves class names through the running MIDlet's class loader,
 * so each read sees the current launch's values. launch(true), toMenu and startGame delete the
 * store first; launch(false) keeps it, which is how settings are checked across launches.
 */
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

import static org.junit.Assert.*;

/** One test a job of the game (../shared/NOTES.md), driven as the emulator drives the MIDlet. */
public class JobsTest extends Handset {

    /**
     * True once the emulator's current MIDlet is no longer this instance, so a destroyed MIDlet
     * and an empty emulator both count as ended.
     */
    private static boolean ended(Object shown) {
        return MIDletBridge.getCurrentMIDlet() != shown;
    }

    /**
     * Looked up on each call so that it follows whatever MIDlet the midlet field holds after a
     * relaunch.
     */
    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** What the MIDlet and the emulator print while the work runs. */
    private static String printedDuring(Callable<?> work) throws Exception {
        StringBuilder printed = new StringBuilder();
        // Every logged message is appended with its own newline; the finally below removes the
        // appender even if the work throws, so later tests do not collect output into a stale
        // builder.
        LoggerAppender appender = event -> printed.append(event.getMessage()).append('\n');
        Logger.addAppender(appender);
        try {
            work.call();
        } finally {
            Logger.removeAppender(appender);
        }
        return printed.toString();
    }

    private static void awaitShown(Object shown) throws Exception {
        // Polls with await's one-minute limit until the current displayable is this exact object,
        // not just one of the same type.
        await("the displayable shown", () -> display().getCurrent() == shown);
    }

    private static Player music() throws Exception {
        // The sound object is static on the canvas class and may be absent, so a null here means
        // there is no player to check rather than an error.
        Object sound = get("MahjongCanvas", "sound");
        return sound == null ? null : (Player) get(sound, "player");
    }

    private static boolean musicPlaying() throws Exception {
        // Only a player in the STARTED state counts; a player that is null, prefetched or closed
        // reads as not playing.
        return music() != null && music().getState() == Player.STARTED;
    }

    /** Enters a name in the new-record form and presses its OK as the emulator does. */
    private static void enterName(String name) throws Exception {
        // The text is set directly and the OK command is fired as the emulator fires it; settle
        // then waits for the event thread to handle it, so the caller's asserts see its effect.
        Form form = (Form) get(midlet, "recordForm");
        ((TextField) get(midlet, "nameField")).setString(name);
        display().commandAction((Command) get(midlet, "okCommand"), form);
        settle(display());
    }

    /**
     * A first launch must pass through logo, disclaimer, choose screen and menu in that order. A
     * relaunch reporting another platform string must print the handset error and must not leave
     * the game running.
     */
    @Test
    public void job1StartsOnTheHandsetOnly() throws Exception {
        launch(true);
        assertEquals("logo", 2, state());
        await("disclaimer", () -> state() == 1);
        tap(40, 330);
        await("choose screen", () -> state() == 3);
        await("menu", () -> state() == 4);

        String printed = printedDuring(() -> {
            // The platform property is changed only for this relaunch; the finally restores the
            // device profile's value even if launch throws, because later tests launch on the same
            // emulator.
            MIDletSystemProperties.setProperty("microedition.platform", "SonyEricssonK800i");
            try {
                launch(false);
            } finally {
                MIDletSystemProperties.setProperty("microedition.platform", "Nokia5800d-1");
            }
            return null;
        });
        assertTrue(printed.contains("Error Handset"));
        Object running = MIDletBridge.getCurrentMIDlet();
        // Passes when nothing is running or when the running MIDlet is not the game class.
        assertFalse(running != null && running.getClass().getName().equals("ShanghaiMJ"));
    }

    /**
     * Accepting is stored, so a relaunch on the same store goes straight to the menu with no
     * disclaimer flag. A new store shows the disclaimer again, and a tap on its right side
     * declines and must end the MIDlet.
     */
    @Test
    public void job2DisclaimerAcceptIsRememberedDeclineEnds() throws Exception {
        toMenu();
        launch(false);
        await("menu", () -> state() == 4);
        assertFalse((Boolean) get("MahjongCanvas", "hasDisclaimer"));

        launch(true);
        await("disclaimer", () -> state() == 1);
        // The instance is kept before the tap because settle also returns when the MIDlet changes,
        // and ended() needs the old instance to compare against.
        Object shown = midlet;
        tap(600, 330);
        assertTrue(ended(shown));
    }

    /**
     * An empty board and a clock at 3:07 before Start show that Start deals a fresh board and
     * resets the clock; seconds up to 1 allows one tick before the read.
     */
    @Test
    public void job3StartFillsTheBoardAtZero() throws Exception {
        toMenu();
        setBoard();
        set("MahjongCanvas", "minutes", 3);
        set("MahjongCanvas", "seconds", 7);
        tapMenu(1);
        await("game", () -> state() == 8);
        assertEquals(0, get("MahjongCanvas", "minutes"));
        assertTrue((Integer) get("MahjongCanvas", "seconds") <= 1);
        // start[z] is {first column, first row} and size[z] is {columns, rows}; for example, layer
        // 3 must lie in columns 4 to 9 and rows 3 to 5, and layer 4 only in columns 5 to 8 of row
        // 4.
        int[][] start = {{0, 0}, {1, 1}, {2, 2}, {4, 3}, {5, 4}};
        int[][] size = {{13, 8}, {10, 6}, {8, 4}, {6, 3}, {4, 1}};
        int[] perLayer = new int[5];
        for (int z = 0; z < 5; z++) {
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 13; x++) {
                    int face = board()[z][y][x];
                    if (face == 0) continue;
                    perLayer[z]++;
                    assertTrue(face <= 34);
                    assertTrue("inside layer " + z, x >= start[z][0] && x < start[z][0] + size[z][0]
                            && y >= start[z][1] && y < start[z][1] + size[z][1]);
                }
            }
        }
        // Only layers 0 and 1 are required to hold tiles; the higher layers may come out empty.
        assertTrue(perLayer[0] > 0 && perLayer[1] > 0);
    }

    /**
     * setBoard takes {layer, row, column, face}, while tapTile takes layer, row, column.
     */
    @Test
    public void job4MatchesTwoFreeTilesOfOneFace() throws Exception {
        Object canvas = startGame();
        // Row 3: 5 5 7 5 _ 7. Columns 0, 3 and 5 are free; 1 and 2 sit between tiles.
        setBoard(new int[] {0, 3, 0, 5}, new int[] {0, 3, 1, 5}, new int[] {0, 3, 2, 7}, new int[] {0, 3, 3, 5},
                new int[] {0, 3, 5, 7});
        // Tapping column 1 with column 3 removes nothing, and neither does tapping 0 with 5, whose
        // faces differ. After that, a single tap on 0 leaves exactly one pick.
        tapTile(0, 3, 1);
        tapTile(0, 3, 3);
        assertEquals("not free", 5, tiles());
        tapTile(0, 3, 0);
        tapTile(0, 3, 5);
        assertEquals("other face", 5, tiles());
        tapTile(0, 3, 0);
        assertEquals(1, get(canvas, "pickState"));
        tapTile(0, 3, 0);
        assertEquals("cancelled", 0, get(canvas, "pickState"));
        // Columns 0 and 3 are both face 5 and both free, since 3 borders the empty column 4, so
        // this pair goes and leaves 7, 7 and 5 at columns 1, 2 and 5.
        tapTile(0, 3, 0);
        tapTile(0, 3, 3);
        assertEquals(3, tiles());
        assertEquals(0, board()[0][3][0] + board()[0][3][3]);
    }

    @Test
    public void job5ClockCountsAndAddsATileAtTheMark() throws Exception {
        startGame();
        // Waiting for one second first shows the clock is running, so the 59 written below rolls
        // over on the next tick.
        await("a second", () -> (Integer) get("MahjongCanvas", "seconds") >= 1);
        int before = tiles();
        int[][][] old = new int[5][8][];
        // Rows are cloned because board() returns the live array that the game changes when it
        // adds a tile.
        for (int z = 0; z < 5; z++) for (int y = 0; y < 8; y++) old[z][y] = board()[z][y].clone();
        set("MahjongCanvas", "seconds", 59);
        await("1:00", () -> (Integer) get("MahjongCanvas", "minutes") == 1);
        await("an added tile", () -> tiles() == before + 1);
        // hintPosition is indexed here as {column, row, layer}, the reverse of the board's
        // [layer][row][column] order.
        int[] hint = (int[]) get("MahjongCanvas", "hintPosition");
        assertTrue(board()[hint[2]][hint[1]][hint[0]] > 0);
        assertEquals(0, old[hint[2]][hint[1]][hint[0]]);
    }

    /**
     * The top-right tap at (609, 26) goes back to the menu at once. Continue, row 0, must bring
     * back the same layout with the clock not earlier than 33 seconds.
     */
    @Test
    public void job6BackKeepsTheGameForContinue() throws Exception {
        Object canvas = startGame();
        set("MahjongCanvas", "seconds", 33);
        String layout = java.util.Arrays.deepToString(board());
        tap(609, 26);
        assertEquals(4, state());
        tapMenu(0);
        await("game", () -> state() == 8);
        assertEquals(layout, java.util.Arrays.deepToString(board()));
        assertTrue((Integer) get("MahjongCanvas", "seconds") >= 33);
        // hasSavedGame being true is also what makes tapMenu use the lower menu top of 139, since
        // the Continue row is present.
        assertEquals(true, get(canvas, "hasSavedGame"));
    }

    /**
     * In a game the bottom-right tap at (609, 334) is reset. The state stays 8, the single
     * hand-set tile gives way to a full deal, and the clock goes back to at most 1 second.
     */
    @Test
    public void job7ResetDealsANewBoardAtZero() throws Exception {
        startGame();
        set("MahjongCanvas", "seconds", 33);
        setBoard(new int[] {0, 0, 0, 1});
        tap(609, 334);
        assertEquals(8, state());
        assertTrue(tiles() > 1);
        assertTrue((Integer) get("MahjongCanvas", "seconds") <= 1);
    }

    /**
     * Two free face-5 tiles at the ends of row 3 make a one-move win at 0:41, which beats every
     * seeded 99:99 row, so the record form appears.
     */
    @Test
    public void job8WinStoresARecordOrShowsGameOver() throws Exception {
        Object canvas = startGame();
        setBoard(new int[] {0, 3, 0, 5}, new int[] {0, 3, 5, 5});
        set("MahjongCanvas", "seconds", 41);
        tapTile(0, 3, 0);
        tapTile(0, 3, 5);
        Form form = (Form) get(midlet, "recordForm");
        awaitShown(form);
        // A name of only spaces must leave the form showing; the real name after it stores the
        // record and returns to the menu.
        enterName("   ");
        assertSame("a blank name does nothing", form, display().getCurrent());
        enterName("Ann");
        assertEquals(4, state());
        awaitShown(canvas);
        String[] rows = (String[]) call(get(canvas, "store"), "getRecords");
        assertEquals("Ann", rows[0]);
        // The prefix 00:4 allows ticks between setting 41 seconds and the winning tap, as long as
        // the time stays within the forties.
        assertTrue(rows[1].startsWith("00:4"));

        tapMenu(1);
        await("game", () -> state() == 8);
        setBoard(new int[] {0, 3, 0, 5}, new int[] {0, 3, 5, 5});
        set("MahjongCanvas", "seconds", 41);
        set("MahjongCanvas", "minutes", 100);
        tapTile(0, 3, 0);
        // The time is taken before the winning tap because tap only returns after the event thread
        // has handled it; timing from here makes the 1900 ms lower bound cover the whole game-over
        // display.
        long shown = System.currentTimeMillis();
        tapTile(0, 3, 5);
        assertEquals("game over", 10, state());
        await("menu", () -> state() == 4);
        assertTrue(System.currentTimeMillis() - shown >= 1900);
        // Reaching game over clears the saved game, so the menu no longer offers Continue.
        assertEquals(false, get(canvas, "hasSavedGame"));
    }

    @Test
    public void job9CornerPatternClearsTheBoard() throws Exception {
        startGame();
        // Top-left twice, bottom-left twice, then top, bottom, top: this sequence must clear the
        // board and lead to the record form as a real win does.
        tapCorners(1, 1, 2, 2, 1, 2, 1);
        assertEquals(0, tiles());
        awaitShown(get(midlet, "recordForm"));
    }

    /**
     * A score stored as 1 minute 5 seconds must show as 01:05 in rank one, with the two unused
     * ranks keeping the seeded player and 99:99 rows. The tap at (620, 28) goes back to the menu.
     */
    @Test
    public void job10HighScoresShowsTheStoredTable() throws Exception {
        Object canvas = toMenu();
        call(get(canvas, "store"), "addScore", "Bo", 1, 5);
        tapMenu(5);
        assertEquals(7, state());
        assertArrayEquals(new String[] {"Bo", "01:05", "player", "99:99", "player", "99:99"},
                (String[]) get(canvas, "resultLines"));
        tap(620, 28);
        assertEquals(4, state());
    }

    /**
     * Help (state 5) must wrap to more lines than a 160-pixel page holds, so scrolling has room.
     * Each tap low on the screen (y 300) moves down one line, and a tap high on it (y 50) moves
     * back up one.
     */
    @Test
    public void job11HelpScrollsItsWrappedText() throws Exception {
        Object canvas = toMenu();
        tapMenu(3);
        assertEquals(5, state());
        Object text = get(canvas, "textPanel");
        assertTrue(((String[]) get(text, "lines"))[0].startsWith("Game description:"));
        assertTrue((Integer) call(text, "getLineCount") > (Integer) call("TextWrapper", "getLinesPerPage", 160));
        tap(320, 300);
        tap(320, 300);
        assertEquals(2, get(canvas, "scrollOffset"));
        tap(320, 50);
        assertEquals(1, get(canvas, "scrollOffset"));
        tap(620, 28);
        assertEquals(4, state());
    }

    /**
     * About is state 6. Its fifth wrapped line is compared exactly, including the two trailing
     * spaces that the wrapper keeps.
     */
    @Test
    public void job12AboutNamesTheVendor() throws Exception {
        Object canvas = toMenu();
        tapMenu(4);
        assertEquals(6, state());
        // The index is 4 because lines holds wrapped lines, not paragraphs, so this also fixes
        // where wrapping falls in the text above.
        assertEquals("Sample Games Co.  ", ((String[]) get(get(canvas, "textPanel"), "lines"))[4]);
        tap(620, 28);
        assertEquals(4, state());
    }

    /**
     * Music starts on its own at the menu of a first launch. Menu row 2 toggles it: off stops the
     * player, and the flag survives a relaunch on the same store. On again restarts it, and the
     * next relaunch starts music unprompted.
     */
    @Test
    public void job13SoundSettingStopsStartsAndPersists() throws Exception {
        toMenu();
        await("music", JobsTest::musicPlaying);
        tapMenu(2);
        assertEquals(false, get("MahjongCanvas", "soundOn"));
        assertFalse(musicPlaying());

        launch(false);
        await("menu", () -> state() == 4);
        assertEquals(false, get("MahjongCanvas", "soundOn"));
        assertFalse(musicPlaying());
        tapMenu(2);
        assertEquals(true, get("MahjongCanvas", "soundOn"));
        await("music", JobsTest::musicPlaying);

        launch(false);
        await("menu", () -> state() == 4);
        await("music", JobsTest::musicPlaying);
    }

    /**
     * A RepaintLoop must stop when its flag is set while it sleeps between repaints, and not only
     * when it is paused. After that, Exit must end the MIDlet, cancel the timer task, stop the
     * canvas's own loop and let its thread finish.
     */
    @Test
    public void job14ExitStopsEverythingAndEnds() throws Exception {
        Object canvas = toMenu();
        RepaintLoop running = new RepaintLoop((Canvas) canvas);
        Thread thread = new Thread(running);
        thread.start();
        // TIMED_WAITING shows the loop is sleeping between repaints, so the stop flag is set
        // during a normal run.
        await("the loop repainting", () -> thread.getState() == Thread.State.TIMED_WAITING);
        running.stopped = true;
        thread.join(60000);
        assertFalse("stopped while not paused", thread.isAlive());

        Object shown = midlet;
        // These objects are taken before the exit tap so that they can still be checked once the
        // MIDlet has been destroyed.
        Object timer = get(canvas, "timer");
        Object tick = get(canvas, "timerTask");
        Thread loop = (Thread) get(canvas, "loopThread");
        String printed = printedDuring(() -> {
            // In the menu the bottom-right tap is Exit, while in a game the same spot is reset.
            tap(609, 334);
            return null;
        });
        assertEquals(0, state());
        assertTrue(ended(shown));
        // The emulator's still-running message must not appear, which shows the MIDlet cancelled
        // its timer itself before ending.
        assertFalse("timer left to the host", printed.contains("still running"));
        assertFalse(((java.util.List<?>) get(timer, "tasks")).contains(tick));
        assertEquals(true, get(get(canvas, "loop"), "stopped"));
        loop.join(60000);
        assertFalse(loop.isAlive());
    }

    /**
     * hideNotify stands in for the host pausing the MIDlet and must clear active. showNotify must
     * then return to the menu rather than straight into the game, and Continue resumes with the
     * clock kept.
     */
    @Test
    public void job15HostPauseReturnsToTheMenuWithContinue() throws Exception {
        Object canvas = startGame();
        set("MahjongCanvas", "seconds", 33);
        call(canvas, "hideNotify");
        assertEquals(false, get("MahjongCanvas", "active"));
        call(canvas, "showNotify");
        assertEquals(4, state());
        tapMenu(0);
        await("game", () -> state() == 8);
        assertTrue((Integer) get("MahjongCanvas", "seconds") >= 33);
    }

    /**
     * The default locale is Taiwan only while the first launch runs, and the finally restores it.
     * The asserts after that show the game fixed its language at launch.
     */
    @Test
    public void job16ChineseLocale() throws Exception {
        Locale english = Locale.getDefault();
        Locale.setDefault(Locale.TAIWAN);
        Object canvas;
        try {
            canvas = toMenu();
        } finally {
            Locale.setDefault(english);
        }
        assertEquals(3, get(canvas, "locale"));
        int[] pixel = new int[1];
        ((Image) get("MahjongCanvas", "chooseImage")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // One pixel of the choose image is compared with a fixed colour to tell which image set
        // was loaded; only the low 24 bits count, so alpha is ignored.
        assertEquals("the /image/chi/ set", 0xa08030, pixel[0] & 0xffffff);
        tapMenu(3);
        assertTrue(((String[]) get(get(canvas, "textPanel"), "lines"))[0].startsWith("遊戲描述"));
        tap(620, 28);
        tapMenu(1);
        await("game", () -> state() == 8);
        // The corner pattern wins without setting up a board, which is enough to reach the
        // localised record form.
        tapCorners(1, 1, 2, 2, 1, 2, 1);
        Form form = (Form) get(midlet, "recordForm");
        assertEquals("新紀錄", form.getTitle());
        assertEquals("請輸入名稱:", ((TextField) get(midlet, "nameField")).getLabel());
        assertEquals("確認", ((Command) get(midlet, "okCommand")).getLabel());
    }
}
