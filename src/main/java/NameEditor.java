import javax.microedition.lcdui.Graphics;

/**
 * Edits the player's name with the keypad letters: a key pressed again within a second takes its next letter
 */
public final class NameEditor {

    /**
     * letters of the keys 1..9 and 0, in the order of their key bits
     */
    private static final String[] LETTERS = {"1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0"};
    public String text;
    private int lastKey = -1;
    private int letter;
    private long lastTime;

    public NameEditor(String name) {
        text = name;
    }

    /**
     * Left soft key deletes the last letter
     */
    public void update(int keys, long time) {
        // Clearing lastKey makes the next key start a new letter instead of cycling the last one.
        if ((keys & 0x8000) != 0 && text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            lastKey = -1;
            return;
        }
        for (int key = 0; key < LETTERS.length; key++) {
            if ((keys & (1 << key)) == 0) {
                continue;
            }
            // Within 1000 ms the same key replaces the last letter with its next one, cycling. For
            // example, "ABC2" gives A, B, C, 2, then A again.
            if (key == lastKey && time - lastTime < 1000L && text.length() > 0) {
                letter = (letter + 1) % LETTERS[key].length();
                text = text.substring(0, text.length() - 1) + LETTERS[key].charAt(letter);
            } else if (text.length() < 8) {
                letter = 0;
                text += LETTERS[key].charAt(0);
            } else {
                // Resets lastKey, so a later press of the same key on a full name does not cycle.
                key = -1;
            }
            lastKey = key;
            lastTime = time;
            // Only the lowest set key bit is handled in each call.
            return;
        }
    }

    public void draw(Graphics g, int x, int y, BitmapFont font, int anchor) {
        font.drawString(g, text + "_", x, y, anchor);
    }
}
