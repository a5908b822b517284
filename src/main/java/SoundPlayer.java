/*
 * Plays MIDI resources through one Player at a time: playSound maps id 1 to the looping background
 * track and id 2 to the win tune, and play closes the old Player before building a new one unless
 * the same track is asked for again. The static enabled flag, when false, silences every request.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Shanghai Mahjong sound player.
 */
final class SoundPlayer {
    public Player player;
    private int currentTrack;

    static boolean enabled = true;
    /**
     * Set by every playSound call, even for an id that plays nothing.
     */
    static boolean played = false;

    public SoundPlayer() {
        currentTrack = -1;
    }

    private void play(String resource, String mimeType, int track) {
        try {
            if (!enabled) {
                return;
            }
            // Replaying the current track restarts the existing Player in place.
            if (track == currentTrack && player.getState() != Player.CLOSED) {
                player.stop();
                player.start();
                return;
            }
            try {
                if (player != null) {
                    player.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                player = Manager.createPlayer(getClass().getResourceAsStream(resource), mimeType);
                player.realize();
                player.prefetch();
                // Track 1 repeats without end (loop count -1); every other track plays once.
                if (track == 1) {
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(1);
                }
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    // Volume is set to 50 on the 0 to 100 scale of VolumeControl, where the device
                    // offers one.
                    vc.setLevel(50);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            player.start();
            // Recorded only after start returns, so a failed start lets the next request for this
            // track build a new Player.
            currentTrack = track;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void playSound(int id) {
        played = true;
        switch (id) {
            case 1:
                play("/sound/bg.mid", "audio/midi", 1);
                break;
            case 2:
                play("/sound/win.mid", "audio/midi", 2);
                break;
        }
    }
}
