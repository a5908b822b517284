/*
 * Checks TextWrapper's breaks at '#', its width limits in plain and bold mode, drawing past the
 * last line, and the lines per page. The fonts come from the emulator, which handsetFonts starts
 * through newStore if none is running. WORDS repeats a phrase 12 times and adds a space, so it
 * ends in two spaces; the joined plain lines must still equal it, which means the wrapper drops no
 * characters.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Line breaking of the help and about texts. */
public class TextWrapperTest extends Handset {
    private static final String WORDS;

    static {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 12; i++) text.append("lorem ipsum dolor sit amet consectetur ");
        WORDS = text.append(' ').toString();
    }

    @BeforeClass
    public static void handsetFonts() throws Exception {
        newStore();
    }

    private static String[] lines(TextWrapper text) throws Exception {
        // The lines array is cut to getLineCount, because entries past that count are not part of
        // the text.
        return java.util.Arrays.copyOf((String[]) get(text, "lines"), text.getLineCount());
    }

    @Test
    public void aHashBreaksTheLineInBothModes() throws Exception {
        // As in the game's texts, each # follows a space.
        for (boolean bold : new boolean[] {false, true}) {
            // Each '#' is dropped while the space before it stays, and the last line keeps both of
            // its trailing spaces.
            assertArrayEquals(new String[] {"ab ", "cd ", "ef  "}, lines(new TextWrapper("ab #cd #ef  ", 480, bold)));
        }
    }

    @Test
    public void linesWrapAtTheWidth() throws Exception {
        Font font = Font.getFont(0, 0, 0);
        String[] plain = lines(new TextWrapper(WORDS, 480, false));
        assertTrue(plain.length > 1);
        assertEquals(WORDS, String.join("", plain));
        for (String line : plain) assertTrue(line, font.stringWidth(line) <= 480);

        String[] bold = lines(new TextWrapper(WORDS, 480, true));
        assertTrue(bold.length > 1);
        for (String line : bold) {
            // In bold mode the check is tighter: each line is under 470 pixels wide and breaks
            // only after a space, so no word is split.
            assertTrue(line, font.stringWidth(line) < 470);
            assertTrue("whole words: " + line, line.endsWith(" "));
        }
    }

    @Test
    public void drawingPastTheLastLineDrawsNothing() throws Exception {
        TextWrapper one = new TextWrapper("a", 480, false);
        assertArrayEquals(new String[] {"a"}, lines(one));
        // Starting at line index getLinesPerPage(160) is past the only line, and the draw must
        // return without throwing.
        one.draw(Image.createImage(10, 10).getGraphics(), 0, TextWrapper.getLinesPerPage(160), 0, 0);
    }

    @Test
    public void aPageIsAsManyLinesAsFit160Pixels() {
        int height = Font.getFont(0, 0, 0).getHeight();
        int perPage = TextWrapper.getLinesPerPage(160);
        // perPage is the largest number of font heights that fits in 160 pixels: one more line
        // would overflow it.
        assertTrue(perPage * height <= 160 && (perPage + 1) * height > 160);
    }
}
