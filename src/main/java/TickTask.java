/*
 * Each timer run adds a second while state is 8 and active.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask {
    public final void run() {
        if (MahjongCanvas.state == 8 && MahjongCanvas.active) {
            MahjongCanvas.seconds++;
        }
    }
}
