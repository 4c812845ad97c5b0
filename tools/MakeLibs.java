/*
 * Builds placeholder art, font tables, silent WAVs and circuit data in memory, then writes them as
 * three packed library files. main appends entries to three lists, and an entry's position in its
 * list is its index in the library. The circuits are built before the menu is finished because
 * each circuit call also appends its mini map to one shared stream, which becomes the last menu
 * entry while the circuit bytes go to the level library. Every multi-byte number is written
 * little-endian by short16 and int32.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's packed resource libraries (/menu.lib, /game.lib, /levels.lib) into src/main/resources.
 * Art is a plain placeholder, sounds are silent; the circuits and their mini maps are built from the shapes below.
 * Run from the repository root: java tools/MakeLibs.java
 */
public class MakeLibs {

    /**
     * Relative to the working directory; FileOutputStream fails if this folder does not exist.
     */
    static final String OUT = "src/main/resources/";

    /**
     * half of each circuit, {segments, degrees per segment}: the turns add up to 180, the half is driven twice
     */
    static final int[][][] HALVES = {
        {{40, 0}, {15, 6}, {25, 0}, {15, 6}},
        {{35, 0}, {10, 6}, {15, 0}, {10, -3}, {15, 0}, {15, 6}, {20, 0}, {10, 6}},
        {{45, 0}, {9, 10}, {10, 0}, {6, -5}, {6, 5}, {30, 0}, {15, 6}},
        {{30, 0}, {9, 10}, {15, 0}, {9, 10}, {20, 0}, {6, -5}, {6, 5}},
        {{50, 0}, {12, 5}, {20, 0}, {10, -3}, {10, 3}, {20, 0}, {12, 10}},
        {{55, 0}, {6, 10}, {15, 0}, {10, -6}, {10, 6}, {25, 0}, {12, 10}},
        {{37, 0}, {20, 3}, {12, 0}, {10, 6}, {15, 0}, {10, 6}},
        {{45, 0}, {12, 5}, {25, 0}, {8, 5}, {15, 0}, {10, 4}, {10, 4}},
        {{60, 0}, {9, 10}, {40, 0}, {9, 10}},
        {{35, 0}, {6, 5}, {6, -5}, {10, 6}, {12, 0}, {10, 6}, {15, 0}, {6, 10}},
        {{50, 0}, {15, 4}, {6, -5}, {6, 5}, {30, 0}, {12, 10}},
        {{65, 0}, {10, 9}, {50, 0}, {10, 9}},
        {{40, 0}, {8, 10}, {15, 0}, {8, -5}, {8, 5}, {15, 0}, {10, 10}},
        {{35, 0}, {10, 6}, {6, -5}, {10, 6}, {15, 0}, {10, 6}, {20, 0}, {6, -5}, {12, 5}},
        {{45, 0}, {18, 5}, {25, 0}, {18, 5}},
        {{70, 0}, {10, 9}, {15, 0}, {10, 9}},
        {{40, 0}, {10, 6}, {15, 0}, {10, 6}, {4, -5}, {4, 5}, {10, 6}}};

    /**
     * One hill amplitude per circuit, indexed like HALVES (17 each); 0 gives a flat circuit.
     */
    static final int[] HILLS = {0, 12, 20, 0, 8, 0, 16, 10, 0, 24, 30, 0, 18, 12, 0, 0, 10};

    public static void main(String[] args) throws Exception {
        List<byte[]> menu = new ArrayList<>();
        List<byte[]> game = new ArrayList<>();
        List<byte[]> levels = new ArrayList<>();

        menu.add(png(176, 220, 0x102040));
        menu.add(strings());
        menu.add(fontData(5));
        menu.add(fontImage(5, 0x000000, -1));
        menu.add(fontImage(5, 0xC04000, 0xFF9000));
        menu.add(fontData(5));
        menu.add(png(176, 40, 0x003B6E));
        menu.add(png(64, 40, 0xC00000));
        // ARGB pixels start fully transparent, so only the outline is opaque; drawRect with 103 by
        // 10 covers exactly the 104 by 11 image.
        BufferedImage cursor = new BufferedImage(104, 11, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = cursor.createGraphics();
        g.setColor(new Color(0xFF9000));
        g.drawRect(0, 0, 103, 10);
        menu.add(encode(cursor));
        menu.add(silence());
        menu.add(silence());

        // Shared by all circuit calls; after the loop it holds the 17 mini maps in circuit order.
        ByteArrayOutputStream maps = new ByteArrayOutputStream();
        List<byte[]> circuits = new ArrayList<>();
        for (int t = 0; t < HALVES.length; t++) {
            circuits.add(circuit(t, maps));
        }
        menu.add(maps.toByteArray());

        game.add(fontImage(6, 0xFFFFFF, 0xFFE000));
        game.add(fontData(6));
        BufferedImage hud = new BufferedImage(176, 53, BufferedImage.TYPE_INT_ARGB);
        g = hud.createGraphics();
        g.setColor(new Color(0x303030));
        g.fillRect(0, 0, 176, 53);
        g.setColor(new Color(0x00C000));
        g.fillRect(56, 1, 43, 7);
        g.setColor(new Color(0xE0C000));
        g.fillRect(0, 43, 101, 9);
        // Clear makes this rectangle of the HUD fully transparent.
        g.setComposite(java.awt.AlphaComposite.Clear);
        g.fillRect(0, 20, 49, 22);
        game.add(encode(hud));
        game.add(png(176, 22, 0x303030));
        game.add(trackObjects());
        game.add(roadFills());
        game.add(frames(48, 16, new int[]{0x400000, 0x600000, 0x800000, 0xA00000, 0xC00000, 0xFF0000, 0x00FF00}));
        // One state that steps through all seven frames; anchor 24,0 is the top centre of a
        // 48-wide frame.
        game.add(animation(48, 16, 24, 0, new int[][]{{0, 1, 2, 3, 4, 5, 6}}));
        game.add(frames(60, 12, new int[]{0xA0A0A0, 0xA0A0A0, 0xA0A0A0, 0xA0A0A0, 0xA0A0A0, 0xA0A0A0, 0xE0E0E0}));
        game.add(animation(60, 12, 30, 6, new int[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}}));
        // Empty entries still get a slot and a zero length in the table, so the entries after them
        // keep their indices.
        game.add(new byte[0]);
        game.add(new byte[0]);
        game.add(frames(40, 24, new int[]{0xC00000, 0xC80000, 0xD00000, 0xE00000, 0xD00000, 0xC80000, 0xC00000,
            0xC00000, 0x800000, 0xC00000, 0x800000, 0xC00000, 0xFF4040}));
        // States 0 to 6 hold one frame each, state 7 cycles frames 7 to 10 and state 8 frames 11
        // and 12; anchor 20,24 is the bottom centre of a 40 by 24 frame.
        game.add(animation(40, 24, 20, 24, new int[][]{{0}, {1}, {2}, {3}, {4}, {5}, {6}, {7, 8, 9, 10}, {11, 12}}));
        game.add(frames(8, 8, new int[]{0xFFFF00}));
        game.add(animation(8, 8, 4, 4, new int[][]{{0}}));
        game.add(png(69, 46, 0xFFD000));
        game.add(png(16, 40, 0xF0F0F0));
        game.add(png(48, 28, 0x2040E0));

        int[] skylines = {0x808080, 0x606878, 0x705848, 0x506050};
        for (int s : skylines) {
            levels.add(png(352, 30, s));
        }
        int[] roads = {0x606060, 0x6C6C6C, 0x585858, 0x646464};
        for (int r : roads) {
            levels.add(png(64, 16, r));
        }
        // After four skylines and four road textures, circuit t lands at level entry 8 + t.
        levels.addAll(circuits);
        levels.add(png(80, 53, 0xE0B000));
        levels.add(png(32, 53, 0xC0C0C0));
        levels.add(png(32, 53, 0xB06020));

        write("menu.lib", menu);
        write("game.lib", game);
        write("levels.lib", levels);
    }

    /**
     * Layout is a 16-bit entry count, a 32-bit length per entry, then the bodies in the same
     * order, so an entry starts after the header plus all earlier lengths; the 12 menu entries
     * give a 2 + 48 = 50 byte header.
     */
    static void write(String name, List<byte[]> entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, entries.size());
        for (byte[] e : entries) {
            int32(out, e.length);
        }
        for (byte[] e : entries) {
            out.write(e);
        }
        try (FileOutputStream file = new FileOutputStream(OUT + name)) {
            file.write(out.toByteArray());
        }
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so negative values come out as two's
     * complement: -420 is written as 0x5C, 0xFE.
     */
    static void short16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    /**
     * Low 16 bits first, then the high 16 bits.
     */
    static void int32(ByteArrayOutputStream out, int v) {
        short16(out, v);
        short16(out, v >> 16);
    }

    static byte[] encode(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        return frames(w, h, new int[]{rgb});
    }

    /**
     * frames side by side, each of one colour
     */
    static byte[] frames(int w, int h, int[] colours) throws Exception {
        BufferedImage image = new BufferedImage(w * colours.length, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(i * w, 0, w, h);
        }
        return encode(image);
    }

    /**
     * Sprite animation data: frame size, anchor, states and their frames
     */
    static byte[] animation(int w, int h, int ax, int ay, int[][] states) {
        // Each value takes one byte, so only values 0 to 255 survive unchanged.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(w);
        out.write(h);
        out.write(ax);
        out.write(ay);
        out.write(states.length);
        for (int[] s : states) {
            out.write(s.length);
            for (int f : s) {
                out.write(f);
            }
        }
        return out.toByteArray();
    }

    static byte[] strings() throws Exception {
        // One string per line; the 16-bit length counts UTF-8 bytes, not characters.
        List<String> lines = Files.readAllLines(Paths.get("tools/strings.txt"), StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, lines.size());
        for (String s : lines) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            short16(out, b.length);
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Glyphs of the printable ASCII characters, each cell width wide and 8 high, in one or two rows
     */
    static byte[] fontImage(int width, int colour, int secondColour) throws Exception {
        // A second colour of -1 selects a single row.
        int rows = secondColour == -1 ? 1 : 2;
        BufferedImage image = new BufferedImage(95 * width, 8 * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 8));
        for (int row = 0; row < rows; row++) {
            g.setColor(new Color(row == 0 ? colour : secondColour));
            for (int c = 32; c < 127; c++) {
                // Baseline 7 keeps each glyph inside its 8-pixel row; 'A' (65) with width 5 starts
                // at x = 33 * 5 = 165.
                g.drawString(String.valueOf((char) c), (c - 32) * width, row * 8 + 7);
            }
        }
        return encode(image);
    }

    /**
     * Must be called with the same width as the matching fontImage: per glyph it stores the
     * character code, the x offset where fontImage drew it, and the cell width.
     */
    static byte[] fontData(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(8);
        out.write(95);
        for (int c = 32; c < 127; c++) {
            out.write(c);
            short16(out, (c - 32) * width);
            out.write(width);
        }
        return out.toByteArray();
    }

    /**
     * Track objects: a count, then per object its length, command count and commands
     * (type, colour or sprite, then 16-bit coordinates: 9 for a triangle, 5 a rectangle, 6 a line, 3 an image)
     */
    static byte[] trackObjects() {
        int[][][] objects = {
            {{1, 0xFFFFFF, -330, -420, 0, 660, 60}, {1, 0xC0C0C0, -330, -420, 0, 30, 420}, {1, 0xC0C0C0, 300, -420, 0, 30, 420}},
            {{3, 1, -420, 0, 0}},
            {{3, 1, 420, 0, 0}},
            {{1, 0x909090, 330, -260, 0, 500, 260}, {0, 0x4060A0, 330, -260, 0, 830, -260, 0, 580, -330, 0}}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(objects.length);
        for (int[][] object : objects) {
            // Counts one plus every value of every command, not bytes: three commands of seven
            // values give 22.
            int length = 1;
            for (int[] cmd : object) {
                length += cmd.length;
            }
            out.write(length);
            out.write(object.length);
            for (int[] cmd : object) {
                out.write(cmd[0]);
                // Colour or sprite as 32 bits, coordinates as signed 16 bits.
                int32(out, cmd[1]);
                for (int i = 2; i < cmd.length; i++) {
                    short16(out, cmd[i]);
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Road-side fills: a count, then per fill its type and colour
     */
    static byte[] roadFills() {
        int[][] fills = {{0, 0x3A8A3A}, {0, 0x329032}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(fills.length);
        for (int[] f : fills) {
            out.write(f[0]);
            int32(out, f[1]);
        }
        return out.toByteArray();
    }

    /**
     * Builds circuit t (its half driven twice) and appends its mini map to maps.
     * Per segment: curve, height change (2 bytes), road narrowing, object, fill, then type and offset of the
     * left and the right barrier. Start/finish at segment 0, the pit lane right of segments 5-10.
     */
    static byte[] circuit(int t, ByteArrayOutputStream maps) {
        List<int[]> pieces = new ArrayList<>();
        int turn = 0;
        // Each piece is repeated once per segment, and the half twice; circuit 0 gives 2 * (40 +
        // 15 + 25 + 15) = 190 segments turning 2 * (90 + 90) = 360 degrees.
        for (int half = 0; half < 2; half++) {
            for (int[] piece : HALVES[t]) {
                for (int i = 0; i < piece[0]; i++) {
                    pieces.add(piece);
                    turn += piece[1];
                }
            }
        }
        // Anything other than a full turn would leave the end heading different from the start
        // heading.
        if (turn != 360) {
            throw new IllegalStateException("circuit " + t + " turns " + turn);
        }
        int n = pieces.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, n);
        // Plot of the centre line with one unit step per segment, starting at the origin; n + 1
        // points close the loop.
        double[] xs = new double[n + 1];
        double[] ys = new double[n + 1];
        int heading = 0;
        for (int i = 0; i < n; i++) {
            int deg = pieces.get(i)[1];
            int z = 0;
            // Searches for the curve byte z whose z * 170 >> 8 equals the turn in degrees; each
            // step changes that value by 0 or 1, so the loop always meets deg. Example: 6 gives z
            // = 10 (1700 >> 8 = 6), 10 gives z = 16, and -5 gives z = -7 because the shift rounds
            // down (-1190 >> 8 = -5), written as the byte 249.
            while ((z * 170 >> 8) != deg) {
                z += deg > 0 ? 1 : -1;
            }
            heading += z * 170 >> 8;
            // Heading 0 points up the map, since y decreases.
            xs[i + 1] = xs[i] + Math.sin(Math.toRadians(heading));
            ys[i + 1] = ys[i] - Math.cos(Math.toRadians(heading));
            boolean curve = deg != 0;
            boolean pit = i >= 5 && i <= 10;
            // Segment 0 gets object 0, odd pit segments 5, 7 and 9 get object 3, and other
            // multiples of 4 alternate 2 and 1 (4 gives 2, 12 gives 2, 16 gives 1). Values 0 to 3
            // match the four objects trackObjects writes; 255 lies outside them.
            int object = i == 0 ? 0 : pit ? (i % 2 == 1 ? 3 : 255) : i % 4 == 0 ? 1 + (i / 4) % 2 : 255;
            out.write(z);
            // Two full sine waves per lap, scaled by the circuit's hill amplitude.
            short16(out, (int) Math.round(HILLS[t] * Math.sin(2 * Math.PI * 2 * i / n)));
            out.write(0);
            out.write(object);
            // Alternates between the two fills that roadFills writes.
            out.write(i % 2);
            // Left barrier type 3 on turns with positive degrees, 2 on negative ones and 1 on
            // straights; the right side swaps 2 and 3, and on pit segments it is 0 with offset 0.
            out.write(curve ? (deg > 0 ? 3 : 2) : 1);
            out.write(curve ? 180 : 170);
            out.write(pit ? 0 : curve ? (deg > 0 ? 2 : 3) : 1);
            out.write(pit ? 0 : curve ? 180 : 170);
        }
        double minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9;
        for (int i = 0; i <= n; i++) {
            minX = Math.min(minX, xs[i]);
            maxX = Math.max(maxX, xs[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        // One scale for both axes keeps the shape's proportions inside 72 by 39; the +1 below
        // shifts every point one pixel in. Each map is a 32-bit point count, then all x bytes,
        // then all y bytes: 191 points take 4 + 382 bytes.
        double scale = Math.min(72 / (maxX - minX), 39 / (maxY - minY));
        int32(maps, n + 1);
        for (int i = 0; i <= n; i++) {
            maps.write((int) Math.round((xs[i] - minX) * scale) + 1);
        }
        for (int i = 0; i <= n; i++) {
            maps.write((int) Math.round((ys[i] - minY) * scale) + 1);
        }
        return out.toByteArray();
    }

    /**
     * A short silent WAV: 8 kHz, 8 bits, mono
     */
    static byte[] silence() {
        // At 8000 samples per second, 1600 samples last 0.2 s.
        int samples = 1600;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // The RIFF size counts everything after this field: 36 header bytes plus the data.
        int32(out, 36 + samples);
        out.writeBytes("WAVEfmt ".getBytes());
        // Format chunk: 16 bytes long, PCM (1), one channel, 8000 Hz, 8000 bytes per second,
        // 1-byte blocks, 8 bits.
        int32(out, 16);
        short16(out, 1);
        short16(out, 1);
        int32(out, 8000);
        int32(out, 8000);
        short16(out, 1);
        short16(out, 8);
        out.writeBytes("data".getBytes());
        int32(out, samples);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit PCM is centred on 0x80, so every sample is silent.
            out.write(0x80);
        }
        return out.toByteArray();
    }
}
