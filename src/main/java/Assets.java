import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * The open resource library, its entries by index, and the byte readers
 */
public final class Assets {

    /**
     * Seeded from the clock, so opponent speeds and random times differ from run to run.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * entries of the open library, null once released
     */
    private static byte[][] entries = new byte[0][];

    /**
     * Opens a library: a count (2 bytes), the length of each entry (4 bytes each), then the entries.
     * Entries are read when the library is opened, whatever cached says.
     */
    public static void loadLibrary(String name, boolean cached) {
        try {
            DataInputStream in = new DataInputStream(Assets.class.getResourceAsStream(name));
            // The count is a signed 16-bit value. A count above 32767 reads as negative, the
            // allocation throws, and the library is left empty.
            int count = readSignedShort(in);
            // All entry lengths come before any entry data, so every array is sized before the
            // first readFully.
            entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                entries[i] = new byte[readValue(in)];
            }
            for (int i = 0; i < count; i++) {
                in.readFully(entries[i]);
            }
            in.close();
        } catch (Exception e) {
            RallyCanvas.log("library " + name + ": " + e);
            // Any failure, including a short read, drops every entry, so no half-read library is
            // kept.
            entries = new byte[0][];
        }
    }

    public static byte[] resourceBytes(int index) {
        return entries[index];
    }

    public static InputStream openStream(int index) {
        return new ByteArrayInputStream(entries[index]);
    }

    public static void releaseResource(int index) {
        // Releasing only clears the slot. resourceBytes then returns null for it, and the other
        // indices are unchanged.
        entries[index] = null;
    }

    public static void releaseAll() {
        // Every index becomes out of range until the next loadLibrary.
        entries = new byte[0][];
    }

    /**
     * Reads an image cut in two rows and returns the given row, from x on
     */
    public static Image sliceImage(InputStream in, int x, int row) {
        try {
            Image image = Image.createImage(in);
            // Each row is half the image height. With an odd height the last pixel line belongs to
            // neither row; for example, a height of 41 puts row 1 at y 20 with 20 lines.
            int height = image.getHeight() / 2;
            // The slice runs from x to the right edge, so x must lie in [0, width).
            return Image.createImage(image, x, row * height, image.getWidth() - x, height, 0);
        } catch (Exception e) {
            RallyCanvas.log("image: " + e);
            return null;
        }
    }

    /**
     * Reads the string table: a count, then each string as a length and its bytes (2 bytes each, low byte first)
     */
    public static String[] loadStrings(String name, InputStream in) {
        // Only a stream opened here is closed; a stream passed in stays open for the caller.
        boolean opened = in == null;
        if (opened) {
            in = Assets.class.getResourceAsStream(name);
        }
        // A count read as negative makes this allocation throw, and nothing in this method catches
        // it.
        String[] result = new String[readSignedShort(in)];
        for (int i = 0; i < result.length; i++) {
            byte[] text = new byte[readSignedShort(in)];
            for (int k = 0; k < text.length; k++) {
                text[k] = readByte(in);
            }
            try {
                result[i] = new String(text, "UTF-8");
            } catch (Exception e) {
                // Falls back to the platform's default encoding when UTF-8 is not supported.
                result[i] = new String(text);
            }
        }
        if (opened) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * @return a random number in [0, bound)
     */
    public static int nextInt(int bound) {
        // Clearing the sign bit keeps the value non-negative before the modulo. A bound of 0
        // throws ArithmeticException.
        return (random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * @return a random time in [low, high)
     */
    public static int timeOffset(int high, int low) {
        // The upper bound comes first and must exceed low; for example, timeOffset(50, 20) gives
        // 20..49.
        return low + nextInt(high - low);
    }

    /**
     * @return -1, 0 or 1 by the sign of a curve value
     */
    public static int typeOf(int value) {
        return value > 0 ? 1 : value < 0 ? -1 : 0;
    }

    /**
     * @return one unsigned byte
     */
    public static short readUnsignedByte(InputStream in) {
        try {
            // At the end of the stream read returns -1, which masks to 255 rather than failing.
            // Only an exception gives 0.
            return (short) (in.read() & 0xFF);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * @return one signed byte
     */
    public static byte readByte(InputStream in) {
        return (byte) readUnsignedByte(in);
    }

    /**
     * @return a signed 16 bit value, low byte first
     */
    public static short readSignedShort(InputStream in) {
        // The low byte is unsigned and the high byte signed, so the sign carries. For example,
        // 0x34 then 0xFF gives 0xFF34 = -204.
        return (short) (readUnsignedByte(in) | readByte(in) << 8);
    }

    /**
     * @return a 32 bit value, low byte first
     */
    public static int readValue(InputStream in) {
        // The fourth byte lands in the sign bit, so a value of 2^31 or more comes out negative.
        // For example, 10 27 00 00 gives 0x2710 = 10000.
        return readUnsignedByte(in) | readUnsignedByte(in) << 8 | readUnsignedByte(in) << 16 | readUnsignedByte(in) << 24;
    }
}
