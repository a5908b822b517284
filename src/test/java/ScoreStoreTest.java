/*
 * Each test deletes the store (newStore first ends any running MIDlet) and builds a ScoreStore
 * directly on the test classpath. getRecords gives three name and time pairs followed by two flag
 * strings.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The record store: its seeded rows, the top-3 table and the two flags. */
public class ScoreStoreTest extends Handset {
    private ScoreStore store;

    @Before
    public void emptyStore() throws Exception {
        newStore();
        store = new ScoreStore();
    }

    private void assertTable(String... rows) {
        // Only the first six entries, the three name and time pairs, are compared, so the two flag
        // strings are left out.
        assertArrayEquals(rows, java.util.Arrays.copyOf(store.getRecords(), 6));
    }

    @Test
    public void aNewStoreIsSeeded() {
        assertArrayEquals(new String[] {"player", "99:99", "player", "99:99", "player", "99:99", "1", "0"},
                store.getRecords());
        assertArrayEquals(new int[] {99, 99}, store.getBestTime());
        assertTrue(store.isFirstLaunch());
        assertTrue(store.isSoundEnabled());
    }

    /**
     * Rows are ranked by total time. D at 2:30 pushes A out; E at 4:05 is slower than all three; F
     * ties third place at 2:30 and does not replace D. getBestTime then gives the third-ranked
     * time, which is the time a new score must beat.
     */
    @Test
    public void aScoreTakesRankOneTwoOrThreeOrNone() {
        store.addScore("A", 3, 0);
        store.addScore("B", 1, 0);
        assertTable("B", "01:00", "A", "03:00", "player", "99:99");
        store.addScore("C", 2, 0);
        assertTable("B", "01:00", "C", "02:00", "A", "03:00");
        store.addScore("D", 2, 30);
        assertTable("B", "01:00", "C", "02:00", "D", "02:30");
        store.addScore("E", 4, 5);
        store.addScore("F", 2, 30);
        assertTable("B", "01:00", "C", "02:00", "D", "02:30");
        assertArrayEquals(new int[] {2, 30}, store.getBestTime());
    }

    @Test
    public void theFlagsAreKept() {
        store.setSoundEnabled(false);
        assertFalse(store.isSoundEnabled());
        store.setSoundEnabled(true);
        assertTrue(store.isSoundEnabled());
        store.markFirstLaunch();
        assertFalse(store.isFirstLaunch());
        assertEquals("1", store.getRecords()[6]);
        assertTable("player", "99:99", "player", "99:99", "player", "99:99");
    }
}
