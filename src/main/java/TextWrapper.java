/*
 * Breaks a string into screen lines for a medium system font and draws a window of them. The
 * constructor lays the text out once, for a width of 480 pixels, into lines; draw then paints
 * lines from any start index, each one font height lower, and getLinesPerPage gives a page size in
 * lines.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextWrapper {
    private String[] chars;
    private String[] lines;
    private int lineCount = 0;
    private int lineWidthUsed = 0;
    /**
     * Static, so it holds the font height from the latest layout and stays 15 until one runs.
     */
    private static int lineHeight = 15;
    /**
     * Cached on the first getLinesPerPage call and shared by every instance.
     */
    private static int linesPerPage = 0;
    private int maxWidth = 0;
    private boolean firstPass = true;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    public TextWrapper(String text, int width, boolean bold) {
        layout(text, 480, bold);
    }

    private void layout(String text, int width, boolean bold) {
        lineHeight = font.getHeight();
        // chars holds each character of text as a one-character string so it can be compared with
        // equals and measured.
        chars = new String[text.length()];
        lines = new String[text.length()];
        maxWidth = width;
        int i = 0;
        try {
            while (i < text.length()) {
                chars[i] = "";
                lines[i] = "";
                i++;
            }
            for (int j = 0; j < chars.length; j++) {
                chars[j] = chars[j] + text.charAt(j);
            }

            int breakPos = 0;
            int startIdx = 0;
            if (firstPass) {
                lineCount = 0;
                outer:
                for (int idx = 0; idx < chars.length; idx++) {
                    // A # ends the current line and is not copied; the extra idx++ steps over the
                    // next character too, so for ab#cd the lines are ab and cd and the width of c
                    // is never added.
                    if (chars[idx].equals("#")) {
                        int end = idx;
                        lines[lineCount] = text.substring(startIdx, end);
                        lineCount++;
                        startIdx = end + 1;
                        lineWidthUsed = 0;
                        idx++;
                    } else if (idx == chars.length - 1) {
                        int end = idx + 1;
                        lines[lineCount] = text.substring(startIdx, end);
                        lineCount++;
                        startIdx = end + 1;
                        lineWidthUsed = 0;
                        idx++;
                    } else if (bold) {
                        boolean hasBreak = false;
                        int charWidth = font.stringWidth(chars[idx]);
                        int offset = 1;
                        // look ahead for a break character that still fits on the line
                        while (true) {
                            if (lineWidthUsed + charWidth < width - 10) {
                                if (chars[idx].equals(" ")) {
                                    hasBreak = true;
                                } else {
                                    if (idx + offset < chars.length) {
                                        charWidth += font.stringWidth(chars[idx + offset]);
                                        if ((chars[idx + offset].equals(" ")
                                                || chars[idx + offset].equals("@")
                                                || chars[idx + offset].equals("."))
                                                && lineWidthUsed + charWidth < width - 10) {
                                            hasBreak = true;
                                            offset++;
                                            break;
                                        }
                                    }
                                    if (idx + offset + 1 < chars.length) {
                                        offset++;
                                        continue;
                                    }
                                }
                            }
                            break;
                        }
                        breakPos = idx + offset - 1;
                        lineWidthUsed += font.stringWidth(chars[idx]);
                        if (hasBreak) {
                            while (idx < breakPos) {
                                idx++;
                                lineWidthUsed += font.stringWidth(chars[idx]);
                            }
                        } else {
                            // No break fits, so the width is forced to the limit and the line is
                            // cut before idx.
                            lineWidthUsed = width;
                        }

                        if (lineWidthUsed >= width - 10) {
                            int end = idx;
                            // Leading spaces are dropped from the line being cut, but never past
                            // its end.
                            while (chars[startIdx].equals(" ") && startIdx < end) {
                                startIdx++;
                            }
                            lines[lineCount] = text.substring(startIdx, end);
                            lineCount++;
                            startIdx = end;
                            lineWidthUsed = 0;
                        } else {
                            continue;
                        }
                    } else {
                        lineWidthUsed += font.stringWidth(chars[idx]);
                        // The character that pushes the width past the limit is not cut into this
                        // line; it begins the next one, and its width counts there.
                        if (lineWidthUsed <= maxWidth - 1) {
                            continue;
                        }
                        int end = idx;
                        lines[lineCount] = text.substring(startIdx, end);
                        lineCount++;
                        startIdx = end;
                        lineWidthUsed = font.stringWidth(chars[idx]);
                    }
                }
                firstPass = false;
            }
        } catch (Exception ex) {
            // Any exception stops the layout, keeping the lines completed so far.
            System.out.println("message err" + ex);
        }
    }

    /**
     * Draws up to count lines from startLine, skipping indexes at or past lineCount, so rows of a
     * window past the end stay blank.
     */
    public final void draw(Graphics g, int startLine, int count, int x, int y) {
        g.setFont(font);
        for (int i = 0; i < count; i++) {
            if (startLine + i < lineCount) {
                // Each line is drawn lineHeight pixels below the one before.
                g.drawString(lines[startLine + i], x, y + lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final int getLineCount() {
        return lineCount;
    }

    /**
     * pageHeight is not read: the first call fixes 160 / lineHeight for all later calls, for
     * example 8 lines at a height of 20.
     */
    public static int getLinesPerPage(int pageHeight) {
        if (linesPerPage == 0) {
            linesPerPage = 160 / lineHeight;
        }
        return linesPerPage;
    }
}
