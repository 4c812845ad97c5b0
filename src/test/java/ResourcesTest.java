/*
 * Loads resource libraries through Assets and checks both the byte readers and the data they
 * return. The first test reads a string table, releases it, then feeds a hand-built byte array to
 * the readers to pin down byte order and sign handling. The second test walks every segment record
 * of 17 tracks, checking indexes, side types and that headings sum to a full turn, then checks
 * that each mini map ends where it starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void libraryEntriesAndByteLayoutsReadBack() {
        Assets.loadLibrary("/menu.lib", false);
        // Entry 1 comes from the library loaded just before, and releasing it must make
        // resourceBytes return null.
        String[] strings = Assets.loadStrings(null, Assets.openStream(1));
        assertEquals(194, strings.length);
        assertEquals("Press 5", strings[153]);
        Assets.releaseResource(1);
        assertNull(Assets.resourceBytes(1));

        // 0xFF unsigned gives 255. The pair 0x34, 0xFF gives 0xFF34 = 65332, and 65332 − 65536 =
        // −204, so the low byte comes first. The next four bytes give 0x2710 = 10000, so readValue
        // consumes four bytes. 0xC8 signed is −56.
        InputStream in = new ByteArrayInputStream(new byte[]{(byte) 0xFF, 0x34, (byte) 0xFF, 0x10, 0x27, 0, 0, (byte) 0xC8});
        assertEquals(255, Assets.readUnsignedByte(in));
        assertEquals(-204, Assets.readSignedShort(in));
        assertEquals(10000, Assets.readValue(in));
        assertEquals(-56, Assets.readByte(in));
    }

    @Test
    public void everyCircuitClosesWithAnOpenPitLaneAndObjectsTheLibrariesHold() {
        Assets.loadLibrary("/game.lib", false);
        // The first bytes of entries 4 and 5 serve as upper bounds for the object and fill
        // indexes.
        int objects = Assets.resourceBytes(4)[0];
        int fills = Assets.resourceBytes(5)[0];
        Assets.loadLibrary("/levels.lib", false);
        for (int track = 0; track < 17; track++) {
            // Track entries start at 8: a segment count, then ten bytes per segment (one signed
            // byte, one short, seven unsigned bytes).
            InputStream in = Assets.openStream(8 + track);
            int segments = Assets.readSignedShort(in);
            int heading = 0;
            for (int i = 0; i < segments; i++) {
                // The multiply runs before the shift, and >> rounds down: 77 gives 13090 >> 8 =
                // 51, while −77 gives −13090 >> 8 = −52.
                heading += Assets.readByte(in) * 170 >> 8;
                Assets.readSignedShort(in);
                Assets.readUnsignedByte(in);
                int object = Assets.readUnsignedByte(in);
                int fill = Assets.readUnsignedByte(in);
                int leftType = Assets.readUnsignedByte(in);
                Assets.readUnsignedByte(in);
                int rightType = Assets.readUnsignedByte(in);
                Assets.readUnsignedByte(in);
                // 255 is accepted as an object value even though it exceeds the count.
                assertTrue(object == 255 || object < objects);
                assertTrue(fill < fills);
                assertTrue(leftType > 0 && leftType <= 3 && rightType <= 3);
                // rightType must be 0 on segments 5 to 10 and nonzero on every other segment.
                assertEquals(i >= 5 && i <= 10, rightType == 0);
            }
            assertEquals(360, heading);
        }

        // the mini maps start and end at the same point
        Assets.loadLibrary("/menu.lib", false);
        // Entry 11 holds all 17 maps back to back: a readValue point count, then all first
        // coordinates, then all second ones, with ends allowed to differ by at most 1 per axis.
        InputStream maps = Assets.openStream(11);
        for (int track = 0; track < 17; track++) {
            int points = Assets.readValue(maps);
            int[] xy = new int[2 * points];
            for (int i = 0; i < xy.length; i++) {
                xy[i] = Assets.readUnsignedByte(maps);
            }
            assertTrue(Math.abs(xy[0] - xy[points - 1]) <= 1 && Math.abs(xy[points] - xy[2 * points - 1]) <= 1);
        }
    }
}
