/*
 * Loads a glyph strip and draws text by copying one region of it per character. Each glyph's x and
 * width are kept in tables indexed by the character's low byte, so lookups need no search.
 * wrapText splits text into lines by glyph widths. drawWrapped then draws those lines and records
 * in textHeight where the text ends, so load must run before any drawing.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a glyph image: one row of glyphs, placed by the font data
 */
public final class BitmapFont {

    /**
     * Height of every glyph region cut from the strip, and the amount a bottom anchor lifts the
     * text.
     */
    public int lineHeight;
    /**
     * y below the text of the last drawWrapped call
     */
    public int textHeight;
    private Image glyphs;
    /**
     * Indexed by the character's low byte. Characters the font data never lists keep width 0, so
     * they are neither drawn nor advance the pen.
     */
    private final int[] glyphX = new int[256];
    private final int[] glyphWidth = new int[256];

    /**
     * Reads the font data: line height, glyph count, then per glyph its character, x (2 bytes) and width
     */
    public void load(String dataName, String imageName, InputStream in, Image glyphImage) {
        // Only a stream opened here is closed afterwards; a stream passed in by the caller is left
        // open.
        boolean opened = in == null;
        try {
            if (opened) {
                in = getClass().getResourceAsStream(dataName);
            }
            // A passed image takes precedence, and imageName is then ignored.
            glyphs = glyphImage != null ? glyphImage : Image.createImage(imageName);
            lineHeight = Assets.readUnsignedByte(in);
            int count = Assets.readUnsignedByte(in);
            for (int i = 0; i < count; i++) {
                int c = Assets.readUnsignedByte(in);
                glyphX[c] = Assets.readSignedShort(in);
                glyphWidth[c] = Assets.readUnsignedByte(in);
            }
        } catch (Exception e) {
            // Glyphs read before the failure keep their entries; the rest stay as they were.
            RallyCanvas.log("font: " + e);
        }
        try {
            if (opened && in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
    }

    private int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // Only the low byte counts, so a character such as U+0141 uses the slot of 0x41.
            width += glyphWidth[s.charAt(i) & 0xFF];
        }
        return width;
    }

    /**
     * anchor: 0 left, 1 centre, 2 right, +4 bottom
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        // Centring moves the start left by half the width: for a 40 pixel string, x becomes x -
        // 20.
        if ((anchor & 3) == 1) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & 3) == 2) {
            x -= stringWidth(s);
        }
        if ((anchor & 4) != 0) {
            y -= lineHeight;
        }
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i) & 0xFF;
            // Zero-width glyphs are skipped rather than drawn as empty regions.
            if (glyphWidth[c] > 0) {
                g.drawRegion(glyphs, glyphX[c], 0, glyphWidth[c], lineHeight, 0, x, y, 0);
            }
            x += glyphWidth[c];
        }
    }

    public void drawDigit(Graphics g, int digit, int x, int y) {
        drawString(g, String.valueOf(digit), x, y, 0);
    }

    /**
     * Cuts the text into lines no wider than width, after one of the separators or at the newline character
     */
    public String[] wrapText(String s, int width, String separators, char newline) {
        Vector lines = new Vector();
        int start = 0;
        int lastBreak = -1;
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == newline) {
                lines.addElement(s.substring(start, i));
                start = i + 1;
                lastBreak = -1;
                lineWidth = 0;
                continue;
            }
            lineWidth += glyphWidth[c & 0xFF];
            // The i > start test lets a line keep at least one character even if that character
            // alone is wider than width, so the loop never emits empty lines forever.
            if (lineWidth > width && i > start) {
                // With separators " ", glyphs 10 wide and width 35, "AB CD" sets lastBreak to 3
                // after the space. C then reaches 40, so the line ends at 3 as "AB" and "CD"
                // follows.
                int end = lastBreak > start ? lastBreak : i;
                lines.addElement(s.substring(start, end).trim());
                start = end;
                lastBreak = -1;
                // The carried characters from the new start through i are measured again to become
                // the new line's width.
                lineWidth = stringWidth(s.substring(start, i + 1));
            }
            if (separators.indexOf(c) >= 0) {
                // The break falls after the separator, so it ends the current line and trim
                // removes it.
                lastBreak = i + 1;
            }
        }
        // The tail is always added, so an empty string gives one empty line.
        lines.addElement(s.substring(start).trim());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void drawLines(Graphics g, String[] lines, int x, int y, int spacing, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, y + i * spacing, anchor);
        }
    }

    public void drawWrapped(Graphics g, String s, int x, int y, int width, int spacing, String separators, char newline, int anchor) {
        String[] lines = wrapText(s, width, separators, newline);
        drawLines(g, lines, x, y, spacing, anchor);
        // For y 10, three lines and spacing 12, textHeight is 46.
        textHeight = y + lines.length * spacing;
    }
}
