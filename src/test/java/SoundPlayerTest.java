/*
 * Plays the win tune (2) and waits for its player to close on its own, then plays the background
 * (1) and counts it as looping once its media time drops back while still STARTED. stop must leave
 * it not started.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

/** The music, played through the stand-in sound device. */
public class SoundPlayerTest extends Handset {

    @Test
    public void theWinTunePlaysOnceAndTheBackgroundLoops() throws Exception {
        newStore();
        SoundPlayer sound = new SoundPlayer();
        sound.playSound(2);
        assertNotNull("no MIDI device", sound.player);
        await("the win tune to end", () -> sound.player.getState() == Player.CLOSED);

        sound.playSound(1);
        // Starting at -1 keeps the first poll from being taken as a restart.
        long[] last = {-1};
        await("the background to loop", () -> {
            long now = sound.player.getMediaTime();
            boolean restarted = now < last[0] && sound.player.getState() == Player.STARTED;
            last[0] = now;
            return restarted;
        });
        sound.stop();
        assertNotEquals(Player.STARTED, sound.player.getState());
    }
}
