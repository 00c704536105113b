/*
 * Builds every resource the game loads and writes it under a numbered file name: solid-colour PNG
 * pictures, silent MIDI and iMelody sounds, a packed strings-and-tables file, and four sprite
 * sheets. Menus and scripts are kept as int rows, then flattened into tables with id markers and
 * -1 terminators. Before writing, checkIds and checkMenus confirm that every id, script, menu and
 * string reference resolves, and a bad one stops the run with an exception. Each Sheet gathers
 * glyph entries, animation words and pixel bands as it is built, and bytes() joins them with a
 * generated PNG. Fixed-size data files are padded with zeros, and one that is too large stops the
 * run.
 */
import java.io.*;
import java.util.*;
import java.util.zip.*;

// Writes the placeholder resources of src/main/resources: plain-colour pictures,
// silent sounds, and the data files whose layout RaceCanvas reads.
// Run: javac -d /tmp/mr tools/MakeResources.java && java -cp /tmp/mr MakeResources src/main/resources
public class MakeResources {

    // ---- Strings of "/17" (stored as ISO-8859-1) ----
    static final String[] STR = {
        /*  0 */ "Elegir", "Salir", "Volver", "Pausa",
        /*  4 */ "Un jugador", "Contra la CPU", "Torneo", "Opciones", "Ayuda",
        /*  9 */ "Efectos", "M\u00fasica", "C\u00f3mo jugar", "Controles", "Cr\u00e9ditos", "Ronda",
        /* 15 */ "No", "S\u00ed",
        /* 17 */ "Puntos", "\u00a1Campe\u00f3n!", "Torneo ganado",
        /* 20 */ "\u00a1Has ganado!", "Has perdido",
        /* 22 */ "Demostraci\u00f3n", "Flechas: mover", "5: tirar", "Saltar: 5",
        /* 26 */ "Versi\u00f3n 1.0. Gr\u00e1ficos provisionales.",
        /* 27 */ "Partido", "Men\u00fa: pausa",
        /* 29 */ "\u00a1Canasta!", "\u00a1Sin sacar!", "Pausa", "Continuar", "Salir", "abandonado",
        /* 35 */ "Pulsa una tecla",
        /* 36 */ "CPU", "Rayo", "Muro", "Zurdo", "Flaco", "Tigre", "Mago", "Toro", "Halc\u00f3n",
        /* 45 */ "Flechas: correr. Con bola, mant\u00e9n 5 y su\u00e9ltalo arriba para tirar; junto al aro,"
                + " mate. Sin bola, 5 salta: tap\u00f3n o rebote; flecha dos veces: robo. Tras rebote rival,"
                + " sal de la l\u00ednea. Desde fuera, canasta doble. Gana quien llega a los puntos con dos"
                + " de ventaja.",
    };

    // ---- Menu layout (table 0) ----
    // Item word: kind << 29 | setting << 23 | text << 16 | script id (0 = none).
    // Kinds: 0 text, 1 text + number, 2 text + "No"/"Si", 4 opponent of a round, 5 opponent.
    static int item(int kind, int setting, int text, int script) {
        // Worked case: item(0, 0, 4, 1) = 4 << 16 | 1 = 0x40001. Kinds 4 and 5 set bit 31, so
        // those words are negative ints. The text field is read back through the mask 0x7F.
        return kind << 29 | setting << 23 | text << 16 | script;
    }
    static int txt(int text) { return item(0, 0, text, 0); }
    // Header: screen state (0 list, 1 race start, 2 key wait, 3 scrolling, 4 other background)
    // | selection << 4 (15 = the saved one) | 1 << 8 to shuffle the opponents.
    static final int LIST = 0xF0, START = 1, KEY = 2, SCROLL = 3, ALT = 4, SHUFFLE = 0x100;

    /**
     * Row 0 is the main menu, and its third item runs script 3, which opens menu 2. flatten ORs
     * 0x80000000 into each id so menu ids can be told apart from item words, and checkMenus
     * requires the ids to be unique and below 12.
     */
    static final int[][] MENUS = {
        // id, header, items...
        {0, LIST, item(0, 0, 4, 1), item(0, 0, 5, 2), item(0, 0, 6, 3), item(0, 0, 7, 4), item(0, 0, 8, 5)},
        {1, START, item(0, 0, 4, 11), item(1, 3, 17, 0)},
        {5, START, item(0, 0, 5, 12), item(1, 5, 17, 0), item(5, 20, 0, 0)},
        {2, START | SHUFFLE, item(0, 0, 6, 13), item(1, 2, 14, 0), item(4, 2, 0, 0)},
        {4, START, item(0, 0, 6, 13), item(1, 2, 14, 0), item(4, 2, 0, 0)},
        {3, START, item(0, 0, 22, 14)},
        {6, LIST, item(2, 0, 9, 21), item(2, 1, 10, 22)},
        {7, LIST, item(0, 0, 11, 31), item(0, 0, 12, 32), item(0, 0, 13, 33)},
        {8, SCROLL, txt(45)},
        {9, KEY, txt(18), txt(19), txt(35)},
        {10, KEY, txt(12), txt(23), txt(24), txt(28), txt(35)},
        {11, ALT, txt(26)},
    };

    // ---- Menu scripts (table 1) ----
    // Instruction: opcode << 28 | setting << 8 | value.
    static final int IF = 1, ELSE = 2, END = 3, COPY = 5, OPEN = 7, SET = 8, ITEM = 0xA,
            SOUND = 0xC, STOP = 0xD, MUSIC = 0xE;
    /**
     * Only the value is masked to 8 bits, so a setting above 255 would spill into the opcode. For
     * example, op(SET, 15, 0) = 0x80000F00. The top bit is set, which is why checkMenus extracts
     * the opcode with >>> 28.
     */
    static int op(int code, int setting, int value) { return code << 28 | setting << 8 | (value & 0xFF); }
    static int op(int code) { return code << 28; }
    // Rebuild the selected item: the 16-bit word kind << 13 | setting << 7 | text.
    static int rebuild(int kind, int setting, int text) { return ITEM << 28 | kind << 13 | setting << 7 | text; }

    /**
     * Ids stay unflattened (idBits 0), so checkIds limits them to 1..0x7FFF. Scripts 21 and 22
     * branch on setting 0 or 1 being 1 and store the other value. Each then ends with rebuild so
     * the selected item is redrawn with its new No/Sí text. Row 14 has no instructions.
     */
    static final int[][] SCRIPTS = {
        // id, instructions...
        {1, op(OPEN, 1, 0)},
        {2, op(OPEN, 5, 0)},
        {3, op(SET, 2, 1), op(OPEN, 2, 0)},
        {4, op(OPEN, 6, 0)},
        {5, op(OPEN, 7, 0)},
        {11, op(SET, 15, 0), op(COPY, 18, 3), op(SET, 17, 0)},
        {12, op(SET, 15, 1), op(COPY, 18, 5), op(SET, 17, 0)},
        {13, op(SET, 15, 2), op(COPY, 18, 5), op(SET, 17, 0)},
        {14},
        {21, op(IF, 0, 1), op(SET, 0, 0), op(STOP), op(MUSIC),
             op(ELSE), op(SET, 0, 1), op(SOUND), op(END), rebuild(2, 0, 9)},
        {22, op(IF, 1, 1), op(SET, 1, 0), op(STOP),
             op(ELSE), op(SET, 1, 1), op(MUSIC), op(END), rebuild(2, 1, 10)},
        {31, op(OPEN, 8, 0)},
        {32, op(OPEN, 10, 0)},
        {33, op(OPEN, 11, 0)},
    };

    // ---- Sprite sheets ----
    static int[] P(int x, int y, int glyph) { return new int[]{x, y, glyph}; }
    /**
     * The trailing 0 gives events four words, and anim tells them from three-word pieces by array
     * length alone.
     */
    static int[] E(int id, int a1, int a2) { return new int[]{id, a1, a2, 0}; }
    /**
     * Element 0 holds only the delay, and the parts follow unchanged, so F(2) with no parts is an
     * empty frame of 2 ticks.
     */
    static int[][] F(int delay, int[]... parts) {
        int[][] f = new int[parts.length + 1][];
        f[0] = new int[]{delay};
        System.arraycopy(parts, 0, f, 1, parts.length);
        return f;
    }
    static final boolean LOOP = true, ONCE = false;

    static final int[] BODY = P(0, 0, 0);
    static int[] body(int x, int y) { return P(x, y, 0); }
    static int[] ball(int x, int y) { return P(x, y, 1); }

    static Sheet players() {
        Sheet s = new Sheet();
        // Glyph 0 is the body, offset so its anchor sits at the bottom centre, and glyph 1 is the
        // ball, centred on its anchor.
        s.box(10, 24, -5, -24, 0xFF3060C0);
        s.box(5, 5, -2, -2, 0xFFFF8000);
        // There are 61 slots, the same as the 61 pairs in trackTable. Only the slots set below get
        // their own frames.
        Object[][] a = new Object[61][];
        a[0] = new Object[]{LOOP, F(1, BODY)};
        a[1] = new Object[]{LOOP, F(3, BODY, ball(7, -10)), F(3, BODY, ball(7, -4))};
        a[2] = new Object[]{LOOP, F(2, BODY), F(2, body(0, -1))};
        a[3] = new Object[]{LOOP, F(2, BODY, ball(7, -10)), F(2, body(0, -1), ball(7, -4))};
        a[10] = new Object[]{ONCE, F(1, body(0, 2), E(1, 0, 0))};
        a[11] = new Object[]{LOOP, F(4, BODY), F(4, body(0, -1))};
        a[12] = new Object[]{ONCE, F(2, body(0, 2))};
        a[14] = new Object[]{LOOP, F(4, BODY, ball(0, -27)), F(4, body(0, -1), ball(0, -28))};
        a[15] = new Object[]{ONCE, F(2, body(0, 2), ball(7, -8))};
        a[20] = new Object[]{ONCE, F(1, BODY, E(1, 0, 0)), F(15, BODY, P(0, -28, 1)), F(15, BODY)};
        a[24] = new Object[]{ONCE, F(1, body(0, 2), ball(7, -8)), F(1, BODY, ball(0, -28), E(1, 0, 0)),
            F(6, BODY, ball(0, -28)), F(2, BODY, ball(-6, -26), E(4, 0, 0)), F(15, BODY)};
        a[36] = new Object[]{ONCE, F(1, BODY), F(2, BODY, P(0, 4, 1), E(0, 0, 0)), F(2, BODY)};
        a[37] = new Object[]{ONCE, F(1, BODY), F(2, BODY, P(0, -30, 1), E(0, 0, 0)), F(2, BODY)};
        a[60] = new Object[]{ONCE, F(1, body(0, 2), ball(7, -8)), F(1, BODY, ball(0, -28), E(1, 0, 0)),
            F(1, BODY, ball(0, -28), E(2, 0, -50), E(3, 0, 0)), F(15, BODY)};
        // Empty slots repeat animation 0, so each index keeps its position in the written sheet.
        for (Object[] an : a) s.anim(an == null ? a[0] : an);
        return s;
    }

    static Sheet raceItems() {
        Sheet s = new Sheet();
        // The glyph and animation order is the index the game uses, so an entry cannot be moved
        // without shifting every later one.
        s.box(8, 3, -4, -1, 0xFF202020);     // 0 ball shadow
        s.box(6, 6, -3, -3, 0xFFFF8000);     // 1 ball
        s.box(13, 5, 0, 0, 0xFF3060C0);      // 2 marker of the user's player
        s.box(17, 5, 0, 0, 0xFFC03030);      // 3 marker of the other player
        s.box(40, 8, 0, 0, 0xFFFFFF00);      // 4 take-back sign
        s.box(60, 20, 59, 20, 0xFFFFFFFF);   // 5 court flash
        s.box(8, 7, -4, 0, 0xFFE0E0E0);      // 6 net
        s.box(10, 2, -5, -1, 0xFFFF4000);    // 7 rim
        int[] rim = P(0, 0, 7), net = P(0, 0, 6);
        // One array feeds all three net animations, so 5, 6 and 7 come out byte-for-byte equal.
        Object[] score = {ONCE, F(1, rim, P(0, 3, 6)), F(1, rim, P(0, -1, 6)), F(2, rim, net)};
        s.anim(LOOP, F(1, P(0, 0, 0)));                                         // 0 shadow
        // The partless 2-tick frame alternates with the 4-tick sign, which makes it blink.
        s.anim(LOOP, F(4, P(0, 0, 4)), F(2));                                   // 1 take-back sign
        s.anim(LOOP, F(1));                                                     // 2 unused
        s.anim(ONCE, F(2, P(0, 0, 5)), F(1), F(2, P(0, 0, 5)), F(1));            // 3 court flash
        s.anim(LOOP, F(1));                                                     // 4 unused
        s.anim(score); s.anim(score); s.anim(score);                           // 5, 6, 7 net after a score
        s.anim(ONCE, F(1, P(-1, 0, 7), net), F(1, P(1, 0, 7), net), F(1, rim, net)); // 8 rim shaking
        s.anim(LOOP, F(1, rim, net));                                           // 9 net at rest
        s.anim(LOOP, F(1, P(0, 0, 1)));                                         // 10 ball
        return s;
    }

    static Sheet hud() {
        Sheet s = new Sheet();
        // Multiplying by 0x10100 copies one level into red and green. d = 0 gives 100 = 0x64, so
        // 0xFF646400, and d = 9 gives 235. The score digits below use 0x10101 for a grey of the
        // same level.
        for (int d = 0; d < 10; d++) s.box(5, 7, 0, 0, 0xFF000000 | (100 + 15 * d) * 0x10100);   // 0-9 clock
        for (int d = 0; d < 10; d++) s.box(5, 7, 0, 0, 0xFF000000 | (100 + 15 * d) * 0x10101);   // 10-19 score
        int[] badge = {0xFFE04040, 0xFF40E040, 0xFF4040E0, 0xFFE0E040, 0xFFE040E0, 0xFF40E0E0, 0xFFE09040, 0xFF9040E0};
        s.box(16, 8, 0, 0, 0xFF808080);                                              // 20 (no opponent)
        for (int c : badge) s.box(16, 8, 0, 0, c);                                   // 21-28 badges
        // band fills the first 2 + 2k pixels with the colour and the rest with dark grey, so k = 0
        // fills 2 of 30 and k = 13 fills 28. glyph then uses the band's top y as its source.
        for (int k = 0; k < 14; k++) s.glyph(s.band(30, 4, 0xFFE03030, 2 + 2 * k, 0xFF404040), 30, 4, 0, 0); // 29-42
        for (int k = 0; k < 14; k++) s.glyph(s.band(30, 4, 0xFF3060E0, 2 + 2 * k, 0xFF404040), 30, 4, 0, 0); // 43-56
        s.box(128, 25, 0, 0, 0xFF283848);                                            // 57 panel
        return s;
    }

    static Sheet menuFont() {
        Sheet s = new Sheet();
        s.box(128, 22, 0, 0, 0xFF802020);                   // 0 title bar
        // The first box becomes glyph 1, and copies repeat until there are 225 glyphs, so
        // character codes 32..255 map to glyphs 1..224.
        int ch = s.box(4, 7, 2, 4, 0xFFFFFFFF);             // 1.. characters 32..255
        while (s.glyphs < 1 + 224) s.copy(ch);
        while (s.glyphs < 244) s.copy(ch);                   // unused
        s.box(12, 5, 0, 0, 0xFFFFFF00);                     // 244 arrow up
        // This copies glyph 244 itself, the arrow just written, not a character.
        s.copy(244);                                         // 245 arrow down
        return s;
    }

    /**
     * Glyph entries and animation words are buffered separately as 16-bit values, and the pixels
     * are kept as bands stacked from top to bottom. The three are combined only in bytes().
     */
    static class Sheet {
        int glyphs, anims, frames, pieces, events, imgW, imgH;
        List<int[]> bands = new ArrayList<>();
        ByteArrayOutputStream entries = new ByteArrayOutputStream(), animBytes = new ByteArrayOutputStream();
        DataOutputStream g = new DataOutputStream(entries), a = new DataOutputStream(animBytes);

        /**
         * The image grows downward by h and widens to the widest band, and the return value is the
         * band's top row.
         */
        int band(int w, int h, int argb, int fill, int bg) {
            bands.add(new int[]{w, h, argb, fill, bg});
            imgW = Math.max(imgW, w);
            imgH += h;
            return imgH - h;
        }
        int glyph(int srcY, int w, int h, int ox, int oy) {
            // Five shorts make one entry. Width and height share one short, so each must stay
            // under 256.
            w(g, 0); w(g, srcY); w(g, w << 8 | h); w(g, ox); w(g, oy);
            return glyphs++;
        }
        int box(int w, int h, int ox, int oy, int argb) { return glyph(band(w, h, argb, w, 0), w, h, ox, oy); }
        /**
         * A copy takes one short with 0x4000 set and points at an earlier glyph instead of
         * repeating its five fields.
         */
        int copy(int of) { w(g, 0x4000 | of); return glyphs++; }
        void anim(Object... an) {
            // The header short holds the frame count above bit 8 and the loop flag in bit 0.
            w(a, (an.length - 1) << 8 | ((Boolean) an[0] ? 1 : 0));
            for (int i = 1; i < an.length; i++) {
                int[][] f = (int[][]) an[i];
                int np = 0, ne = 0;
                for (int j = 1; j < f.length; j++) if (f[j].length == 3) np++; else ne++;
                // These limits match the frame word: pieces take bits 12-15, events bits 4-5 and
                // the delay bits 0-3, so 16 pieces or a delay of 0 would corrupt neighbouring
                // fields.
                if (np > 15 || ne > 3 || f[0][0] < 1 || f[0][0] > 15) throw new IllegalStateException("frame");
                w(a, np << 12 | ne << 4 | f[0][0]);
                // All pieces are written before any event, whatever order F received them in.
                for (int j = 1; j < f.length; j++) if (f[j].length == 3) for (int v : f[j]) w(a, v);
                for (int j = 1; j < f.length; j++) if (f[j].length == 4) for (int v : f[j]) w(a, v);
                frames++; pieces += np; events += ne;
            }
            anims++;
        }
        byte[] bytes() throws IOException {
            int[] px = new int[imgW * imgH];
            int y0 = 0;
            for (int[] b : bands) {
                for (int y = y0; y < y0 + b[1]; y++)
                    for (int x = 0; x < b[0]; x++) px[y * imgW + x] = x < b[3] ? b[2] : b[4];
                y0 += b[1];
            }
            byte[] img = png(imgW, imgH, px);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            // The header is 11 shorts (22 bytes). Its first value is the offset of the
            // image-length short that follows the entries and animations.
            int[] head = {22 + entries.size() + animBytes.size(), 0, 0, glyphs, anims, frames, pieces, 0, 0, events, 1};
            for (int v : head) w(o, v);
            o.write(entries.toByteArray());
            o.write(animBytes.toByteArray());
            w(o, img.length);
            o.write(img);
            return bo.toByteArray();
        }
    }

    /**
     * writeShort keeps only the low 16 bits, so negative offsets such as -5 are stored as 0xFFFB.
     */
    static void w(DataOutputStream o, int v) {
        try { o.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ---- PNG (8-bit RGBA) ----
    static byte[] png(int w, int h, int[] argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            // Each scanline starts with filter type 0 (none), as PNG requires.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                // write keeps only the low byte, so the shifts alone pick R, G, B, then alpha from
                // the top byte.
                raw.write(p >> 16); raw.write(p >> 8); raw.write(p); raw.write(p >>> 24);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z, new Deflater(9));
        d.write(raw.toByteArray());
        d.close();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ih = new ByteArrayOutputStream();
        DataOutputStream ihd = new DataOutputStream(ih);
        // Bit depth 8 and colour type 6 mean RGBA, and the three zeros select default compression,
        // filtering and no interlace.
        ihd.writeInt(w); ihd.writeInt(h); ihd.write(new byte[]{8, 6, 0, 0, 0});
        chunk(o, "IHDR", ih.toByteArray());
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return bo.toByteArray();
    }
    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("ISO-8859-1");
        CRC32 c = new CRC32();
        c.update(t); c.update(data);
        // The CRC covers the chunk type and data but not the length, following the PNG chunk
        // layout.
        o.writeInt(data.length); o.write(t); o.write(data); o.writeInt((int) c.getValue());
    }
    static byte[] picture(int w, int h, int rgb) throws IOException {
        int[] px = new int[w * h];
        Arrays.fill(px, 0xFF000000 | rgb);
        return png(w, h, px);
    }

    // ---- "/17": strings, table directory at 768, tables ----
    static byte[] strings() throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // The count comes first. Each string is then stored as its length including the zero
        // terminator, the Latin-1 bytes, and the 0.
        o.writeShort(STR.length);
        for (String s : STR) {
            byte[] b = s.getBytes("ISO-8859-1");
            // getBytes replaces unmappable characters, so a failed round trip catches any
            // character outside Latin-1.
            if (!new String(b, "ISO-8859-1").equals(s)) throw new IllegalStateException("not Latin-1: " + s);
            o.writeShort(b.length + 1); o.write(b); o.write(0);
        }
        // Strings must end before offset 768, where the table directory starts.
        if (bo.size() > 768) throw new IllegalStateException("strings take " + bo.size() + " bytes");
        int[][] tables = {flatten(MENUS, 0x80000000), flatten(SCRIPTS, 0), trackTable()};
        checkIds(MENUS, tables[0], 0x80000000);
        checkIds(SCRIPTS, tables[1], 0);
        checkMenus();
        byte[] out = new byte[2392];
        System.arraycopy(bo.toByteArray(), 0, out, 0, bo.size());
        ByteArrayOutputStream tb = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tb);
        int pos = 768 + 2 * tables.length;
        for (int i = 0; i < tables.length; i++) {
            // Each entry is relative to its own position. Table 0 starts at 774, so entry 0 = 774
            // - 768 = 6, and table 1 starts 2 + 4 × length later, measured from 770.
            t.writeShort(pos - (768 + 2 * i));   // readIntArray lands at 768 + 2 * i + entry
            pos += 2 + 4 * tables[i].length;
        }
        for (int[] tab : tables) {
            // Each table is a short word count followed by that many 4-byte ints.
            t.writeShort(tab.length);
            for (int v : tab) t.writeInt(v);
        }
        System.arraycopy(tb.toByteArray(), 0, out, 768, tb.size());
        return out;
    }
    // Players' animation table: pair a = (a, a), except pair 10 = (14, 11) and pair 11 = (15, 12).
    static int[] trackTable() {
        // There are 122 words for 61 pairs, and pair a sits at indices 2a and 2a + 1, so pair 10
        // is at 20 and 21.
        int[] t = new int[122];
        for (int a = 0; a < 61; a++) { t[2 * a] = a; t[2 * a + 1] = a; }
        t[20] = 14; t[21] = 11; t[22] = 15; t[23] = 12;
        return t;
    }
    static int[] flatten(int[][] rows, int idBits) {
        List<Integer> l = new ArrayList<>();
        for (int[] r : rows) {
            // The row id goes first, and -1 closes each row.
            l.add(r[0] | idBits);
            for (int i = 1; i < r.length; i++) l.add(r[i]);
            l.add(-1);
        }
        int[] t = new int[l.size()];
        for (int i = 0; i < t.length; i++) t[i] = l.get(i);
        return t;
    }
    // Each id must be the first word of its table equal to it, where its row starts.
    static void checkIds(int[][] rows, int[] table, int idBits) {
        // pos tracks where each row starts, and any earlier word equal to the id fails. This keeps
        // the row start as the first match in the table.
        int pos = 0;
        for (int[] r : rows) {
            int id = r[0] | idBits;
            for (int i = 0; i < pos; i++) if (table[i] == id) throw new IllegalStateException("id clash " + r[0]);
            if (idBits == 0 && (r[0] <= 0 || r[0] >= 0x8000)) throw new IllegalStateException("script id " + r[0]);
            pos += r.length + 1;
        }
    }
    static void checkMenus() {
        Set<Integer> menus = new HashSet<>(), scripts = new HashSet<>();
        // Menu ids must be unique and below 12. Script ids must be unique.
        for (int[] m : MENUS) if (m[0] >= 12 || !menus.add(m[0])) throw new IllegalStateException("menu " + m[0]);
        for (int[] s : SCRIPTS) if (!scripts.add(s[0])) throw new IllegalStateException("script " + s[0]);
        for (int[] m : MENUS)
            for (int i = 2; i < m.length; i++) {
                // The low 16 bits give the script and bits 16-22 the string index, the same fields
                // item() packs.
                int s = m[i] & 0xFFFF, text = m[i] >> 16 & 0x7F;
                if (s != 0 && !scripts.contains(s)) throw new IllegalStateException("no script " + s);
                if (text >= STR.length) throw new IllegalStateException("no string " + text);
            }
        for (int[] s : SCRIPTS)
            for (int i = 1; i < s.length; i++)
                if (s[i] >>> 28 == OPEN && !menus.contains(s[i] >> 8 & 0xFF)) throw new IllegalStateException("no menu");
    }

    // ---- Sounds ----
    static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    /**
     * The melody holds a single rest, matching the silent MIDI track above.
     */
    static final String MELODY = "BEGIN:IMELODY\r\nVERSION:1.2\r\nFORMAT:CLASS1.0\r\nMELODY:r1\r\nEND:IMELODY\r\n";

    /**
     * main sets this before any write call uses it.
     */
    static File dir;
    static void write(String name, byte[] b) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) { f.write(b); }
        System.out.println(name + "\t" + b.length);
    }
    /**
     * Output is padded with zeros to exactly size bytes, and anything larger stops the run.
     */
    static void data(String name, byte[] b, int size) throws IOException {
        if (b.length > size) throw new IllegalStateException(name + " is " + b.length + " > " + size);
        write(name, Arrays.copyOf(b, size));
    }

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        write("0", picture(178, 128, 0xB06030));    // court
        write("10", picture(128, 127, 0x203070));   // menu background
        write("7", picture(128, 127, 0x206030));    // other menu background
        write("14", picture(40, 9, 0xE0C020));      // HUD banner
        write("19", picture(128, 127, 0x702020));   // first loading screen
        write("16", picture(128, 127, 0x502070));   // second loading screen
        // All eight sound names get the same silent MIDI bytes.
        for (String s : new String[]{"18", "9", "3", "4", "5", "1", "2", "6"}) write(s, MIDI);
        write("21", MELODY.getBytes("ISO-8859-1"));
        data("17", strings(), 2392);
        // This writes 1648 zero bytes.
        data("13", new byte[0], 1648);
        data("11", menuFont().bytes(), 6192);
        data("12", raceItems().bytes(), 1776);
        data("8", hud().bytes(), 2976);
        data("15", players().bytes(), 24528);
    }
}
