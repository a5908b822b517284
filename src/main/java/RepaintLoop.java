/*
 * Repaints a canvas on its own thread about once per frameDelay milliseconds; other threads set
 * the volatile paused and stopped flags, where paused idles the loop in 100 ms naps and stopped
 * ends run.
 */
import javax.microedition.lcdui.Canvas;

public final class RepaintLoop implements Runnable {
    private Canvas canvas;
    volatile boolean stopped = false;
    volatile boolean paused = false;
    int frameDelay = 60;

    public RepaintLoop(Canvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (!stopped) {
            while (!paused && !stopped) {
                long startTime = System.currentTimeMillis();
                canvas.repaint();
                long elapsed = System.currentTimeMillis() - startTime;
                // Only the time left in the frame is slept: with frameDelay 60 and a repaint call
                // taking 15 ms, it sleeps 45 ms.
                if (frameDelay - elapsed > 0) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return;
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
