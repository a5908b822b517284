/*
 * Runs the game as a MIDlet that shows either the game canvas or a name-entry form, with state
 * recording which one (0 canvas, 1 form) so startApp can restore it. showNameEntry builds the form
 * and switches to it; the OK command then saves the score through the canvas's store, resets the
 * shared clock fields on MahjongCanvas and returns to the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Shanghai Mahjong MIDlet entry point.
 */
public class ShanghaiMJ extends MIDlet implements CommandListener {
    private MahjongCanvas game;
    private Display display;
    private Form recordForm;
    private TextField nameField;
    private Command okCommand;
    /**
     * Tells the first startApp, which loads images and starts the loop, from later ones that only
     * resume it.
     */
    private boolean started = false;
    private int state = 0;

    public static boolean hidden = false;

    public ShanghaiMJ() {
        game = new MahjongCanvas(this);
    }

    public void startApp() {
        String platform = System.getProperty("microedition.platform");
        // On any platform string not containing nokia5800, ignoring case, the MIDlet ends here
        // without showing anything.
        if (platform.toLowerCase().indexOf("nokia5800") == -1) {
            System.out.println("Error Handset");
            destroyApp(true);
            return;
        }
        hidden = false;
        display = Display.getDisplay(this);
        if (state == 0) {
            if (!started) {
                game.loadImages();
                game.startLoop();
                started = true;
            } else {
                game.resumeLoop();
            }
            display.setCurrent(game);
        } else if (state == 1) {
            display.setCurrent(recordForm);
        }
    }

    /**
     * Locale 3 takes the escaped Unicode labels, any other locale the English ones. The field is
     * rebuilt whenever commandAction has cleared it, while okCommand is made once and reused.
     */
    public final void showNameEntry() {
        if (recordForm == null) {
            String title;
            if (game.locale == 3) {
                title = "\u65b0\u7d00\u9304";
            } else {
                title = "new record";
            }
            recordForm = new Form(title);
        }
        if (nameField == null) {
            String itemLabel = null;
            String okText = null;
            if (game.locale == 3) {
                itemLabel = "\u8acb\u8f38\u5165\u540d\u7a31:";
                okText = "\u78ba\u8a8d";
            } else {
                itemLabel = "Enter your name:";
                okText = "OK";
            }
            // Names are capped at 8 characters.
            nameField = new TextField(itemLabel, "", 8, TextField.ANY);
            if (okCommand == null) {
                // Command.OK is the only type commandAction responds to.
                okCommand = new Command(okText, Command.OK, 1);
            }
        }
        recordForm.append(nameField);
        recordForm.addCommand(okCommand);
        recordForm.setCommandListener(this);
        display = Display.getDisplay(this);
        // The canvas state is set to 0 before the form is shown, and state 1 makes a later
        // startApp come back to this form.
        MahjongCanvas.state = 0;
        state = 1;
        display.setCurrent(recordForm);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            String name = nameField.getString();
            name = name.trim();
            // An empty or all-space name does nothing, leaving the form on screen until a real
            // name is entered.
            if (name != null && !name.equals("")) {
                if (game.store != null) {
                    game.store.addScore(name, MahjongCanvas.minutes, MahjongCanvas.seconds);
                }
                game.hasSavedGame = false;
                MahjongCanvas.minutes = 0;
                MahjongCanvas.seconds = 0;
                MahjongCanvas.elapsedTicks = 0;
                game.menuSelection = -1;
                if (MahjongCanvas.soundOn && MahjongCanvas.sound != null) {
                    MahjongCanvas.sound.playSound(1);
                }
                game.resumeLoop();
                if (display == null) {
                    display = Display.getDisplay(this);
                }
                MahjongCanvas.state = 4;
                state = 0;
                display.setCurrent(game);
                // Clearing the form and field makes the next showNameEntry build fresh ones, so a
                // new entry starts empty.
                recordForm.deleteAll();
                nameField = null;
                recordForm = null;
            }
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (display != null) {
            display.setCurrent(null);
        }
        notifyDestroyed();
    }
}
