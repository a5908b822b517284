/*
 * Calls the canvas's own methods isFree, findTile, checkWin and paint by reflection on a started
 * game whose board and clock are set by hand. The tests check the rules the job tests rely on:
 * when a tile is free, which tile a tap or a row scan picks, when a time counts as a record, and
 * when the clock adds a tile. checkWin and paint run through serially, so they do not interleave
 * with the emulator's own paints and taps.
 */
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** The board rules that the jobs rest on, on a running game. */
public class MahjongCanvasRulesTest extends Handset {

    private static Object position(int layer, int col, int row) throws Exception {
        // BoardPosition is loaded through the MIDlet's class loader because reflection treats the
        // same class from the test's own loader as a different type, and the canvas would reject
        // it as an argument.
        Constructor<?> create = type("BoardPosition").getDeclaredConstructor();
        create.setAccessible(true);
        Object p = create.newInstance();
        call(p, "set", layer, col, row);
        return p;
    }

    private static boolean free(Object canvas, int layer, int col, int row) throws Exception {
        return (Boolean) call(canvas, "isFree", position(layer, col, row));
    }

    private static int[] found(Object canvas, int layer, int row, int side, boolean xplus) throws Exception {
        Object p = call(canvas, "findTile", layer, row, side, xplus);
        // The result is unpacked as {layer, column, row}, which is not the {layer, row, column}
        // order that setBoard uses.
        return new int[] {(Integer) get(p, "layer"), (Integer) get(p, "col"), (Integer) get(p, "row")};
    }

    @Test
    public void freeTilesAreRowEndsOrHaveAnEmptyNeighbour() throws Exception {
        Object canvas = startGame();
        setBoard();
        // Row 3 of layer 0 is filled across all 13 columns, so only its two ends are free at
        // first.
        for (int x = 0; x < 13; x++) board()[0][3][x] = 1;
        assertTrue(free(canvas, 0, 0, 3));
        assertTrue(free(canvas, 0, 12, 3));
        assertFalse(free(canvas, 0, 6, 3));
        // Emptying column 5 frees columns 4 and 6, which border the gap, while column 8 still has
        // tiles on both sides.
        board()[0][3][5] = 0;
        assertTrue(free(canvas, 0, 6, 3));
        assertTrue(free(canvas, 0, 4, 3));
        assertFalse(free(canvas, 0, 8, 3));
        // Layer 2's row spans columns 2 to 9, and its end tiles must count as free.
        for (int x = 2; x < 10; x++) board()[2][3][x] = 1;
        assertTrue("first column of layer 2", free(canvas, 2, 2, 3));
        assertTrue("last column of layer 2", free(canvas, 2, 9, 3));
    }

    @Test
    public void picksTheTopTileAndAMissDropsThePick() throws Exception {
        Object canvas = startGame();
        // A face-5 tile on layer 1 covers the one on layer 0 at row 3, column 4, and a face-9 tile
        // lies elsewhere.
        setBoard(new int[] {0, 3, 4, 5}, new int[] {1, 3, 4, 5}, new int[] {0, 5, 0, 9});
        tapTile(0, 3, 4);
        assertEquals(1, get(canvas, "pickState"));
        // The tap aims at the layer-0 tile, yet the pick must be the layer-1 tile on top of it.
        assertEquals("the covering tile", 1, get(get(canvas, "firstPick"), "layer"));
        // Row 6, column 6 holds no tile, so this tap is a miss and must clear the pick.
        tapTile(0, 6, 6);
        assertEquals("a miss", 0, get(canvas, "pickState"));
    }

    @Test
    public void findTileScansFromEitherSideAndLiftsToTheTop() throws Exception {
        Object canvas = startGame();
        // Column 2 of row 3 holds a stack three high, and column 9 holds one tile on layer 0.
        setBoard(new int[] {0, 3, 2, 5}, new int[] {1, 3, 2, 6}, new int[] {2, 3, 2, 7}, new int[] {0, 3, 9, 8});
        // Side 0 reaches the column-2 stack first and returns its top, layer 2. Side 1 reaches
        // column 9 first, so the two sides scan from opposite ends of the row.
        assertArrayEquals(new int[] {2, 2, 3}, found(canvas, 0, 3, 0, false));
        assertArrayEquals(new int[] {0, 9, 3}, found(canvas, 0, 3, 1, false));
        assertEquals("empty row", -1, found(canvas, 0, 4, 0, false)[0]);
        // With xplus on layer 0, the empty row 4 still yields column 6 rather than -1.
        assertArrayEquals("middle column", new int[] {0, 6, 4}, found(canvas, 0, 4, 1, true));
        assertEquals("xplus only on layer 0", -1, found(canvas, 1, 4, 0, true)[0]);
    }

    /**
     * Seeded times are 0:10, 0:20 and 1:30, and active is false so the clock holds the values set
     * by hand. A time of 1:30 ties third place and gives game over (10). A time of 1:29 beats it,
     * which sets state 0 and creates the record form.
     */
    @Test
    public void onlyATimeBetterThanThirdPlaceIsARecord() throws Exception {
        Object canvas = startGame();
        set("MahjongCanvas", "active", false);
        Object store = get(canvas, "store");
        call(store, "addScore", "a", 0, 10);
        call(store, "addScore", "b", 0, 20);
        call(store, "addScore", "c", 1, 30);
        set("MahjongCanvas", "minutes", 1);
        set("MahjongCanvas", "seconds", 30);
        serially(() -> call(canvas, "checkWin"));
        assertEquals("a tie is no record", 10, state());
        await("menu", () -> state() == 4);
        tapMenu(1);
        await("game", () -> state() == 8);
        set("MahjongCanvas", "minutes", 1);
        set("MahjongCanvas", "seconds", 29);
        serially(() -> call(canvas, "checkWin"));
        assertEquals(0, state());
        assertNotNull(get(midlet, "recordForm"));
    }

    @Test
    public void aTileIsAddedOnceAtEachTenSecondMark() throws Exception {
        Object canvas = startGame();
        set("MahjongCanvas", "active", false);
        Image screen = Image.createImage(640, 360);
        int tiles = tiles();
        // Each row is {minutes, seconds, tiles added in total so far}. Only 0:10, 0:20 and 1:00
        // add a tile, and a repeated paint at 0:10 or 1:00 adds no second one. The rows at 0:00,
        // 0:05, 0:12 and 0:25 add nothing.
        int[][] clockAndAdded = {{0, 5, 0}, {0, 0, 0}, {0, 10, 1}, {0, 10, 1}, {0, 12, 1}, {0, 20, 2}, {0, 25, 2},
            {1, 0, 3}, {1, 0, 3}};
        for (int[] at : clockAndAdded) {
            serially(() -> {
                set("MahjongCanvas", "minutes", at[0]);
                set("MahjongCanvas", "seconds", at[1]);
                return call(canvas, "paint", screen.getGraphics());
            });
            // The count is awaited rather than read at once, which allows the tile to be added
            // after paint returns.
            await(at[2] + " added by " + at[0] + ":" + at[1], () -> tiles() == tiles + at[2]);
        }
    }

    @Test
    public void aWrongCornerTapRestartsThePattern() throws Exception {
        Object canvas = startGame();
        int tiles = tiles();
        // The sequence 1, 1, 2 and then a wrong 1 must reset the pattern position to 0.
        tapCorners(1, 1, 2, 1);
        assertEquals(0, get(canvas, "inputIndex"));
        // Tapping only the tail of the pattern after the reset cannot complete it, so no tiles are
        // removed.
        tapCorners(2, 1, 2, 1);
        assertEquals(tiles, tiles());
    }
}
