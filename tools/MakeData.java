import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the game's data files into src/main/resources (the jar root) and checks that
 * src/main/java/unnamed/ResourceTable.java lists exactly the files written.
 * Run from the repository root: java tools/MakeData.java
 */
public class MakeData {
    static final Path OUT = Paths.get("src/main/resources");
    static final Path TABLE = Paths.get("src/main/java/unnamed/ResourceTable.java");

    // Resource types: 1 .png, 2 .mid, 5 .dat, 6 .plt, 7 .gtf; entry counts per type.
    static final String[] EXT = {null, ".png", ".mid", null, null, ".dat", ".plt", ".gtf", null, null, null, null, null};
    static final int[] SIZES = {0, 342, 15, 0, 0, 30, 56, 2, 0, 0, 0, 0, 0};
    static final byte[][] FLAGS = new byte[SIZES.length][];

    static final int STANDALONE = 0x02;
    static final int RAW_BYTES = 0x20;

    static final List<String> written = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        for (int t = 0; t < SIZES.length; t++) {
            FLAGS[t] = new byte[SIZES[t]];
        }
        writeStrings();
        writeFont();
        writeImages();
        writeFrames();
        writeActorsAndTables();
        writeScript();
        System.out.println("wrote " + written.size() + " files to " + OUT + ": " + String.join(" ", written));
        checkResourceTable();
    }

    // ---------------------------------------------------------------- strings (/lang.dat)

    static final String[] TEXT = new String[158];

    static void text(int id, String s) {
        TEXT[id] = s;
    }

    static void writeStrings() throws IOException {
        text(2, "Loading failed. Please restart the game.");
        text(5, "Something went wrong. Please restart the game.");
        text(6, "Installing");
        text(12, "Exit the game?");
        text(14, "Quit this fight?");
        // main menu
        text(17, "Career");
        text(19, "Challenges");
        text(20, "Survival");
        text(21, "Records");
        text(22, "Options");
        text(23, "Help");
        text(24, "About");
        text(124, "Exit");
        text(148, "Main menu");
        // saved game
        text(25, "New game");
        text(26, "Continue");
        text(28, "Start over");
        text(29, "Starting over deletes your saved progress. Go on?");
        text(30, "You have no continues left. Start over?");
        text(31, "Saved game");
        // challenge classes
        text(36, "Easy");
        text(37, "Medium");
        text(38, "Hard");
        // survival and unlocks
        text(39, "Survival over");
        text(40, "Opponents beaten: %U");
        text(41, "Well done!");
        text(42, "Unlocked");
        text(43, "You won your first circuit.");
        text(44, "Career complete! Survival is now open.");
        text(47, "Retry this fight?");
        text(49, "Retry this fight? It costs one continue.");
        // fight results
        text(52, "You win!");
        text(53, "You lose");
        text(54, "Circuit won!");
        text(55, "Won by %U");
        text(56, "Lost by %U");
        text(57, "Round %U, time %U:%U");
        text(58, "Fight points: %U");
        text(59, "Total points: %U");
        text(60, "%U: %U fights left, counting this one");
        text(61, "Go on to the next fight?");
        text(63, "Next is the last fight of %U. Go on?");
        text(64, "Go on to the next circuit, %U?");
        text(65, "Tip: %U");
        text(67, "Game over.");
        text(69, "Continues left: %U");
        text(71, "You won %U!");
        text(74, "Challenge passed");
        text(75, "Challenge failed");
        text(76, "%U cleared");
        text(77, "%U not cleared");
        text(78, "Failed: %U");
        text(80, "Try again?");
        // fight
        text(35, "POWER!");
        text(82, "VS");
        text(83, "Wins %U  Losses %U  KOs %U");
        text(84, "Win on points!");
        text(85, "%U wins on points");
        text(88, "knockout");
        text(89, "TKO");
        text(90, "decision");
        text(91, "Rule broken!");
        text(156, "Round");
        // challenge rules, bits 0 to 8
        text(92, "No power punches");
        text(93, "No guarding");
        text(94, "No dodging");
        text(95, "No knockdowns");
        text(96, "Start with low health");
        text(97, "Win by knockout");
        text(98, "Win in round 1");
        text(99, "Win in round 2");
        text(100, "Win in round 3");
        // help and about
        text(107, "Loading");
        text(108, "Punch with 2 or Up and with 5 or Fire. Dodge with 4 or Left and 6 or Right. "
                + "Hold 8 or Down to guard. When the power bar is full enough, * throws a power punch. "
                + "Knock your rival out or win on points. Good luck, %U!");
        text(113, "Boxing\nVersion %U\nBuild %U\n%U");
        text(121, "%U");
        text(129, "%U");
        text(130, "Best");
        // soft keys
        text(32, "Retry");
        text(115, "Back");
        text(116, "Next");
        text(117, "Change");
        text(118, "Pause");
        text(134, "No");
        text(136, "OK");
        text(138, "Quit");
        text(151, "Yes");
        // pause menu (140, 139, 126 must differ from each other and from 23 and 22)
        text(140, "Resume");
        text(139, "Retry fight");
        text(126, "Quit fight");
        text(141, "Not enough memory to save. Free some space and restart.");
        // options
        text(145, "Sound: off");
        text(146, "Sound: on");
        text(149, "Vibration: off");
        text(150, "Vibration: on");
        // shown when the demo time has run out
        text(157, "Your demo time is over. Thank you for playing!");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(TEXT.length);
        for (int id = 0; id < TEXT.length; id++) {
            String s = TEXT[id] != null ? TEXT[id] : "S" + id;
            for (char c : s.toCharArray()) {
                if ((c < 32 || c > 126) && c != '\n') {
                    throw new IllegalStateException("string " + id + " has a character the font lacks");
                }
            }
            out.writeUTF(s);
        }
        save("lang.dat", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- font (/1.gtf, image 341)

    static void writeFont() throws IOException {
        // Glyphs of ASCII 32..126, white with a black shadow one pixel right and down.
        Font font = new Font("DejaVu Sans", Font.PLAIN, 10);
        if (!font.getFamily().equals("DejaVu Sans")) {
            System.out.println("note: DejaVu Sans is missing, the glyphs come from " + font.getFamily());
        }
        BufferedImage scratch = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        FontMetrics fm = g.getFontMetrics();
        int[][] ink = new int[127][];           // per char: left, right (exclusive) of pen position 10
        boolean[][][] shapes = new boolean[127][][];
        int top = 99;
        int bottom = 0;
        for (char c = 32; c < 127; c++) {
            g.setComposite(java.awt.AlphaComposite.Clear);
            g.fillRect(0, 0, 40, 30);
            g.setComposite(java.awt.AlphaComposite.SrcOver);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), 10, 15);
            boolean[][] shape = new boolean[30][40];
            int left = 0;
            int right = fm.charWidth(c);
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 40; x++) {
                    if ((scratch.getRGB(x, y) >>> 24) != 0) {
                        shape[y][x] = true;
                        left = Math.min(left, x - 10);
                        right = Math.max(right, x - 10 + 1);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y + 1);
                    }
                }
            }
            ink[c] = new int[] {left, right};
            shapes[c] = shape;
        }
        int height = bottom - top + 1;          // plus the shadow row

        // Pack the glyphs in rows of at most 256 pixels; each cell is the glyph plus a shadow column.
        int atlasW = 0;
        int x = 0;
        int y = 0;
        int[][] cell = new int[127][];          // x, y, width
        for (char c = 32; c < 127; c++) {
            int w = ink[c][1] - ink[c][0] + 1;
            if (x + w > 256) {
                x = 0;
                y += height;
            }
            cell[c] = new int[] {x, y, w};
            x += w;
            atlasW = Math.max(atlasW, x);
        }
        int atlasH = y + height;
        byte[] pixels = new byte[atlasW * atlasH];  // 0 clear, 1 glyph, 2 shadow
        for (char c = 32; c < 127; c++) {
            for (int sy = 0; sy < height - 1; sy++) {
                for (int sx = ink[c][0]; sx < ink[c][1]; sx++) {
                    if (shapes[c][top + sy][10 + sx]) {
                        int px = cell[c][0] + sx - ink[c][0];
                        int py = cell[c][1] + sy;
                        pixels[py * atlasW + px] = 1;
                        if (pixels[(py + 1) * atlasW + px + 1] == 0) {
                            pixels[(py + 1) * atlasW + px + 1] = 2;
                        }
                    }
                }
            }
        }
        // Palette 0 white text, 54 yellow (selected item, message text), 55 grey (locked item).
        int[] white = {0x000000, 0xFFFFFF, 0x101010};
        int[] yellow = {0x000000, 0xFFE040, 0x101010};
        int[] grey = {0x000000, 0x9A9A9A, 0x101010};
        ship(1, 341, STANDALONE | RAW_BYTES, png(atlasW, atlasH, white, pixels, true, false));
        ship(6, 54, STANDALONE, palette(yellow));
        ship(6, 55, STANDALONE, palette(grey));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[8]);                 // header; bytes 4 and 5 (extra x, y) are 0
        out.writeInt(0);                        // first char
        out.writeInt(height);                   // line height
        out.writeInt(128);                      // glyph count: codes 0..127
        for (int c = 0; c < 128; c++) {
            int[] glyph = (c >= 32 && c < 127) ? cell[c] : new int[] {cell[' '][0], cell[' '][1], 1};
            out.writeByte(glyph[0]);            // x, y: read back as unsigned
            out.writeByte(glyph[1]);
            out.writeByte(glyph[2]);            // width; the advance is width - 1
            out.writeByte(height);
        }
        out.writeInt(0);                        // hidden glyphs
        ship(7, 1, STANDALONE, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- images

    static final int CLEAR = -1;

    static void image(int id, int w, int h, int rgb) throws IOException {
        ship(1, id, STANDALONE, png(w, h, new int[] {rgb}, new byte[w * h], rgb == CLEAR, false));
    }

    /** An actor's sprite sheet: kept as PNG bytes (flag 0x20), as PhysicsStep.paint prepares it. */
    static void sheet(int id, int w, int h, int rgb) throws IOException {
        ship(1, id, STANDALONE | RAW_BYTES, png(w, h, new int[] {rgb}, new byte[w * h], false, false));
    }

    /** Solid frames stacked top to bottom, one colour each (CLEAR: an empty frame). */
    static void strip(int id, int w, int h, int... colours) throws IOException {
        int[] palette = new int[colours.length + 1];
        byte[] pixels = new byte[w * h * colours.length];
        for (int f = 0; f < colours.length; f++) {
            palette[f + 1] = colours[f];
            java.util.Arrays.fill(pixels, f * w * h, (f + 1) * w * h, (byte) (colours[f] == CLEAR ? 0 : f + 1));
        }
        ship(1, id, STANDALONE, png(w, h * colours.length, palette, pixels, true, false));
    }

    /** 6 x 10 glyph frames stacked top to bottom, one per char, white on clear. */
    static void digits(int id, String chars) throws IOException {
        BufferedImage strip = new BufferedImage(6, 10 * chars.length(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 10));
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        for (int i = 0; i < chars.length(); i++) {
            g.drawString(chars.substring(i, i + 1), 0, 10 * i + 9);
        }
        byte[] pixels = new byte[6 * 10 * chars.length()];
        for (int p = 0; p < pixels.length; p++) {
            pixels[p] = (byte) ((strip.getRGB(p % 6, p / 6) >>> 24) != 0 ? 1 : 0);
        }
        ship(1, id, STANDALONE, png(6, 10 * chars.length(), new int[] {0x000000, 0xFFFFFF}, pixels, true, false));
    }

    static void writeImages() throws IOException {
        image(2, 64, 32, 0x2040A0);             // logo
        sheet(3, 64, 28, 0x3060E0);             // player's sheet: blue
        sheet(4, 40, 96, 0xD03030);             // rival's sheet: red
        image(302, 8, 4, 0xFFFFFF);             // scroll arrows
        image(303, 8, 4, 0xFFFFFF);
        image(304, 4, 4, 0xFFE040);             // menu cursor
        image(305, 4, 8, CLEAR);                // title caps
        image(306, 4, 8, CLEAR);
        image(307, 32, 16, CLEAR);              // splash, menu centre piece
        image(308, 16, 8, CLEAR);               // menu header
        for (int id = 309; id <= 314; id++) {
            image(id, 8, 8, CLEAR);             // ticker pieces
        }
        strip(315, 8, 8, CLEAR, 0xFFE040);      // round grid tile: cell off, on (the round number)
        strip(316, 8, 8, 0x606060, 0xFFE040);   // knockdown gauge: wait, press now
        image(317, 8, 48, CLEAR);               // speech panel, 6 frames
        strip(318, 8, 8, 0xFFFFFF, 0xFFE040);   // knockdown item, 2 frames
        digits(319, "0123456789");              // counter digits, 10 frames
        digits(320, "0123456789:");             // timer digits and separator, 11 frames
        image(321, 8, 24, CLEAR);               // power track cap, 3 frames
        image(322, 8, 32, CLEAR);               // power track body, 4 frames
        for (int id = 323; id <= 327; id++) {
            image(id, 8, 8, CLEAR);             // power track ends, power icons
        }
        image(328, 8, 64, CLEAR);               // sparks, 8 frames
        // 329: two knockdown digit panels, read as PNG bytes and edited in place
        ship(1, 329, STANDALONE | RAW_BYTES, png(6, 100, new int[] {0x000000, 0xFFFFFF}, filled(6 * 100, 1), true, true));
        image(330, 8, 64, CLEAR);               // item particles, 8 frames
        // The backdrop is all the fight screen repaints under the fighters, so it is opaque.
        image(331, 16, 32, 0x8A7A60);           // ground (tiled)
        image(332, 240, 240, 0x203048);         // sky (drawn once from x = 0)
        image(333, 16, 48, 0x404858);           // far layer, 2 frames (tiled)
        image(334, 16, 48, 0x404858);
        image(335, 16, 48, 0x6A5A48);           // near layer, 2 frames (tiled)
        image(336, 16, 48, 0x6A5A48);
        for (int id = 337; id <= 339; id++) {
            image(id, 8, 8, CLEAR);             // obstacles
        }
        image(340, 8, 32, CLEAR);               // tile row, 4 frames
    }

    static byte[] filled(int n, int value) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * 8-bit indexed PNG: IHDR, PLTE (second, as palette swaps need), tRNS making index 0 clear
     * when asked, IDAT, IEND. With stored set the IDAT holds one stored deflate block, the form
     * WorldState.loadImages edits in place (image 329).
     */
    static byte[] png(int w, int h, int[] colours, byte[] pixels, boolean firstClear, boolean stored) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);                       // filter: none
            raw.write(pixels, y * w, w);
        }
        byte[] rows = raw.toByteArray();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        if (stored) {
            if (rows.length > 65535) {
                throw new IllegalStateException("too big for one stored block");
            }
            Adler32 adler = new Adler32();
            adler.update(rows);
            DataOutputStream d = new DataOutputStream(z);
            d.writeByte(0x78);
            d.writeByte(0x01);
            d.writeByte(0x01);                  // final block, stored
            d.writeByte(rows.length & 255);
            d.writeByte(rows.length >> 8);
            d.writeByte(~rows.length & 255);
            d.writeByte((~rows.length >> 8) & 255);
            d.write(rows);
            d.writeInt((int) adler.getValue());
        } else {
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(rows);
            d.close();
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 3, 0, 0, 0});   // depth 8, indexed
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "PLTE", rgb(colours));
        if (firstClear) {
            chunk(out, "tRNS", new byte[] {0});
        }
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    static byte[] rgb(int[] colours) {
        byte[] b = new byte[colours.length * 3];
        for (int i = 0; i < colours.length; i++) {
            int c = colours[i] == CLEAR ? 0 : colours[i];
            b[i * 3] = (byte) (c >> 16);
            b[i * 3 + 1] = (byte) (c >> 8);
            b[i * 3 + 2] = (byte) c;
        }
        return b;
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A .plt file: the PLTE data it replaces (copied in at byte 41 of the PNG) and its CRC. */
    static byte[] palette(int[] colours) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        byte[] data = rgb(colours);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes("US-ASCII"));
        crc.update(data);
        out.write(data);
        out.writeInt((int) crc.getValue());
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- frames (5/1..5/12, 5/28)

    // Template ids in 28.dat.
    static final int P_IDLE = 0, P_PUNCH = 1, P_DODGE_LEFT = 2, P_DODGE_RIGHT = 3, P_GUARD = 4, P_HIT = 5;
    static final int R_IDLE = 6, R_PUNCH = 7, P_PORTRAIT = 8, R_PORTRAIT = 9, EMPTY = 10;
    static final int TEMPLATES = 198;           // ids 88-92 and 197 are fixed overlays

    static void writeFrames() throws IOException {
        for (int group = 1; group <= 12; group++) {
            ship(5, group, STANDALONE, new byte[] {0, 0, 0, 0});   // start 0, count 0
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // items: image - 3, palette - 1 (-1 none), orientation, clip x, y, width, height
        short[][] items = {
            {0, -1, 0, 0, 0, 64, 28},           // 0 player (image 3)
            {1, -1, 0, 0, 0, 40, 96},           // 1 rival (image 4)
            {0, -1, 0, 0, 0, 24, 24},           // 2 player portrait
            {1, -1, 0, 0, 0, 40, 40},           // 3 rival portrait: tall enough for the 3 intro lines beside it
        };
        out.writeShort(items.length);
        for (short[] it : items) {
            out.writeShort(it[0]);
            out.writeByte(it[1]);
            out.writeByte(it[2]);
            out.writeShort(it[3]);
            out.writeShort(it[4]);
            out.writeShort(it[5]);
            out.writeShort(it[6]);
        }
        // frames: items placed relative to the actor's anchor (view centre, bottom)
        short[][] frames = {
            {},                                 // 0 nothing
            {0, -32, -44},                      // 1 player idle
            {0, -32, -64},                      // 2 player punch
            {0, -56, -44},                      // 3 player dodge left
            {0, -8, -44},                       // 4 player dodge right
            {0, -32, -36},                      // 5 player guard
            {0, -26, -40},                      // 6 player hit
            {1, -20, -136},                     // 7 rival idle
            {1, -14, -124},                     // 8 rival punch
            {2, 0, 0},                          // 9 player portrait
            {3, 0, 0},                          // 10 rival portrait
        };
        out.writeShort(frames.length);
        for (short[] f : frames) {
            out.writeByte(f.length / 3);
            for (short v : f) {
                out.writeShort(v);
            }
        }
        // templates: one (frame, milliseconds) pair each
        int[][] templates = {
            {1, 500}, {2, 250}, {3, 400}, {4, 400}, {5, 400}, {6, 400},
            {7, 500}, {8, 300}, {9, 1000}, {10, 1000},
        };
        out.writeShort(TEMPLATES);
        for (int t = 0; t < TEMPLATES; t++) {
            int[] pair = t < templates.length ? templates[t] : new int[] {0, 100};
            out.writeShort(1);
            out.writeShort(pair[0]);
            out.writeShort(pair[1]);
        }
        ship(5, 28, STANDALONE, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- actors and tables (5/29)

    static void string(DataOutputStream out, String s) throws IOException {
        out.writeByte(s.length());              // one byte per char, ASCII
        out.writeBytes(s);
    }

    // Hit flags per part: 0x1 can be hit (parts 0-4 also pick the rival's reaction), 0x2 strikes.
    static void set(DataOutputStream out, int template, int damage, int part0, int part1) throws IOException {
        out.writeByte(0);                       // flip
        out.writeShort(template);
        out.writeByte(damage);
        byte[] parts = new byte[10];            // one pair per template
        parts[0] = (byte) part0;
        parts[1] = (byte) part1;
        out.write(parts);
    }

    static void actor(DataOutputStream out, String name, int image, int baseTemplate, int group) throws IOException {
        string(out, name);
        out.writeShort(image - 3);              // image range: this one image
        out.writeShort(image - 3);
        for (int i = 0; i < 4; i++) {
            out.writeShort(0);                  // empty ranges
            out.writeShort(-1);
        }
        out.writeShort(baseTemplate);
        out.writeByte(group);
    }

    static void row(DataOutputStream out, String hint, String line1, String line2, int flags) throws IOException {
        string(out, hint);
        string(out, line1);
        string(out, line2);
        out.writeByte(1);                       // opponent: actor 1
        out.writeByte(0);                       // script 5/(13 + 0)
        out.writeInt(flags);                    // challenge rules (bits of strings 92-100)
        out.writeByte(0);                       // sound (2, 2 + 0), not shipped
        out.write(new byte[] {-1, -1, -1, -1, -1});    // no palette overrides
    }

    static void writeActorsAndTables() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);                       // actors
        out.writeByte(0);

        // Actor 0, the player: 18 sets plus one final win per career table.
        actor(out, "Player", 3, P_PORTRAIT, 11);
        out.writeByte(19);
        set(out, P_IDLE, 0, 0, 0x1);            // 0 idle
        for (int s = 1; s <= 4; s++) {
            set(out, P_PUNCH, 25, 0x2, 0x1);    // 1-4 punches (Up/2, Fire/5)
        }
        set(out, P_PUNCH, 40, 0x2, 0);          // 5 power punch (*)
        set(out, P_DODGE_LEFT, 0, 0, 0);        // 6 dodge left, cannot be hit
        set(out, P_DODGE_RIGHT, 0, 0, 0);       // 7 dodge right, cannot be hit
        set(out, P_GUARD, 0, 0, 0);             // 8 guard while held, cannot be hit
        set(out, P_IDLE, 0, 0, 0);              // 9 automatic dodge
        for (int s = 10; s <= 12; s++) {
            set(out, P_HIT, 0, 0, 0x1);         // 10-12 hit reactions
        }
        set(out, P_IDLE, 0, 0, 0x1);            // 13 key 1
        for (int s = 14; s <= 16; s++) {
            set(out, P_HIT, 0, 0, 0x1);         // 14-16 knockdown
        }
        set(out, P_IDLE, 0, 0, 0x1);            // 17 win
        set(out, P_IDLE, 0, 0, 0x1);            // 18 final win of career table 0

        // Actor 1, the rival: its script plays sets 0 and 1.
        actor(out, "Rival", 4, R_PORTRAIT, 0);
        out.writeByte(8);
        set(out, R_IDLE, 0, 0x1, 0);            // 0 idle
        set(out, R_PUNCH, 10, 0x1, 0x2);        // 1 punch, strikes the player's part 1
        for (int s = 2; s < 8; s++) {
            set(out, R_IDLE, 0, 0x1, 0);
        }

        // Tables, sorted by type: 0 career, 1-3 challenge classes (strings 36-38).
        out.writeByte(4);
        out.writeByte(2);
        string(out, "Rookie Circuit");
        out.writeByte(0);                       // type
        out.writeByte(-1);                      // always open
        row(out, "Dodge his punch, then hit back.", "Age 24", "10 fights", 0);
        row(out, "Save power for a power punch.", "Age 29", "25 fights", 0);
        String[] names = {"Easy Trial", "Medium Trial", "Hard Trial"};
        int[] rules = {0x1, 0x4, 0x8};
        for (int t = 0; t < 3; t++) {
            out.writeByte(1);
            string(out, names[t]);
            out.writeByte(t + 1);
            out.writeByte(-1);
            row(out, "Keep to the rule and win.", "Age 27", "18 fights", rules[t]);
        }
        ship(5, 29, STANDALONE, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- rival script (5/13)

    static void writeScript() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);                       // target score (x 1000)
        out.writeByte(0);                       // mask
        out.writeByte(0);                       // defence bonus
        string(out, "Rival");                   // title
        out.writeByte(1);                       // pages
        out.writeByte(3);                       // page 0: 3 actions, 0 blocks
        out.writeByte(0);
        out.write(new byte[] {0, 0, 1});        // idle, idle, punch
        out.write(new byte[8]);                 // targets: page 0
        String[] lines = {"I can still win this.", "You are slowing down!", "That was just luck.", "Is that all you have?"};
        for (String line : lines) {
            out.writeByte(1);                   // four label lists of one line
            string(out, line);
        }
        out.writeByte(0);                       // fifth list, skipped
        for (int i = 0; i < 6; i++) {
            out.write(new byte[] {3, 3, 50});   // limit, rate, get-up chance
        }
        ship(5, 13, STANDALONE, bytes.toByteArray());
    }

    // ---------------------------------------------------------------- output and table check

    static void ship(int type, int index, int flag, byte[] data) throws IOException {
        FLAGS[type][index] = (byte) flag;
        save(index + EXT[type], data);
    }

    static void save(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        written.add(name);
    }

    /** Compares ResourceTable.java with the files written; on a difference prints the values it should hold. */
    static void checkResourceTable() throws IOException {
        String src = new String(Files.readAllBytes(TABLE), "UTF-8").replaceAll("//[^\n]*", "");
        Matcher sizes = Pattern.compile("sizes\\s*=\\s*new int\\[\\]\\s*\\{([^}]*)\\}").matcher(src);
        Matcher flags = Pattern.compile("flags\\s*=\\s*new byte\\[\\]\\s*\\{([^}]*)\\}").matcher(src);
        StringBuilder want = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        for (int t = 0; t < SIZES.length; t++) {
            want.append(t == 0 ? "" : ",").append(SIZES[t]);
            if (SIZES[t] > 0) {
                expected.append("        // type ").append(t).append(" (").append(EXT[t]).append("), ").append(SIZES[t]).append(" entries\n");
                for (int i = 0; i < SIZES[t]; i++) {
                    expected.append(i % 20 == 0 ? "        " : " ").append(FLAGS[t][i]).append(",");
                    if (i % 20 == 19 || i == SIZES[t] - 1) {
                        expected.append("\n");
                    }
                }
            }
        }
        StringBuilder wantFlags = new StringBuilder();
        for (int t = 0; t < SIZES.length; t++) {
            for (int i = 0; i < SIZES[t]; i++) {
                wantFlags.append(wantFlags.length() == 0 ? "" : ",").append(FLAGS[t][i]);
            }
        }
        boolean same = sizes.find() && flags.find()
                && sizes.group(1).replaceAll("\\s", "").equals(want.toString())
                && flags.group(1).replaceAll("\\s", "").replaceAll(",$", "").equals(wantFlags.toString());
        if (same) {
            System.out.println(TABLE + " matches the files.");
        } else {
            System.out.println(TABLE + " differs from the files. It should hold:");
            System.out.println("    sizes = {" + want.toString().replace(",", ", ") + "}");
            System.out.print(expected);
            System.exit(1);
        }
    }
}
