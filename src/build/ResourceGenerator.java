/*
 * Reads line-based text sources from the directory given as the first argument and writes binary
 * game resources into the directory given as the second. main sets the shared static paths src and
 * out, then runs the generators in a fixed order: strings, media, sprites, layouts, maps. Each
 * generator reads one source file and writes one or more output files named by ids or names taken
 * from that source. The resources' own numbers are little-endian through Le, while the embedded
 * PNG and MIDI structures are written big-endian as those formats require.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's binary resources from the readable sources in src/main/assets.
 * Usage: java src/build/ResourceGenerator.java src/main/assets target/classes
 */
public class ResourceGenerator {
    /**
     * Every generator resolves its files against these, so main must set both before any generator
     * runs.
     */
    static Path src, out;

    public static void main(String[] args) throws Exception {
        src = Paths.get(args[0]);
        out = Paths.get(args[1]);
        // Files.write does not create parent directories, so out must exist before the first
        // write.
        Files.createDirectories(out);
        strings();
        media();
        sprites();
        layouts();
        maps();
    }

    /** Lines without comments and blanks, split on whitespace. */
    static List<String[]> lines(String name) throws Exception {
        List<String[]> result = new ArrayList<>();
        // A '#' anywhere starts a comment, so no field can contain '#'; for example "image a.png
        // 8x6 ff0000 # red" yields the fields image, a.png, 8x6 and ff0000.
        for (String line : Files.readAllLines(src.resolve(name), StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            if (!line.isBlank()) result.add(line.trim().split("\\s+"));
        }
        return result;
    }

    static void write(String name, byte[] data) throws Exception {
        // Creates the file or truncates an existing one, so rerunning the generator overwrites
        // earlier output.
        Files.write(out.resolve(name), data);
    }

    static int num(String s) {
        // A "0x" prefix parses unsigned hex, so "0x1F" gives 31 and "0xFFFFFFFF" gives -1 rather
        // than failing; anything else must be a signed decimal.
        return s.startsWith("0x") ? Integer.parseUnsignedInt(s.substring(2), 16) : Integer.parseInt(s);
    }

    // ---- little-endian writer ----
    static class Le extends ByteArrayOutputStream {
        /**
         * write(int) keeps only the low 8 bits, and i32 writes its low half first, so
         * i32(0x12345678) emits 78 56 34 12; every method returns this for chaining.
         */
        Le i8(int v) { write(v); return this; }
        Le i16(int v) { write(v); write(v >> 8); return this; }
        Le i32(int v) { i16(v); i16(v >> 16); return this; }
        Le zero(int n) { for (int i = 0; i < n; i++) write(0); return this; }
        Le bytes(byte[] b) { write(b, 0, b.length); return this; }
    }

    /** strings.txt: "id text"; missing ids are empty. lang2.data: u16 count, per string u16 length + UTF-8. */
    static void strings() throws Exception {
        // The array grows to the highest id plus one; gaps stay null and are written as empty
        // strings, and a repeated id keeps its last text.
        String[] texts = new String[0];
        for (String line : Files.readAllLines(src.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            // Unlike lines(), only a leading '#' marks a comment, so text may contain '#' and runs
            // of spaces verbatim.
            if (line.isBlank() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            // A line without a space is a bare id with empty text; a line starting with a space
            // fails to parse.
            int id = Integer.parseInt(sp < 0 ? line : line.substring(0, sp));
            if (id >= texts.length) texts = java.util.Arrays.copyOf(texts, id + 1);
            texts[id] = sp < 0 ? "" : line.substring(sp + 1);
        }
        // The count and each length are written as 16 bits, so both must stay below 65536. For
        // example "0 Hi" and "2 Ok" give 03 00, 02 00 'H' 'i', 00 00, 02 00 'O' 'k'.
        Le le = new Le().i16(texts.length);
        for (String t : texts) {
            byte[] b = (t == null ? "" : t).getBytes(StandardCharsets.UTF_8);
            le.i16(b.length).bytes(b);
        }
        write("lang2.data", le.toByteArray());
    }

    /** media.txt: image, palette, amr and midi lines. */
    static void media() throws Exception {
        for (String[] f : lines("media.txt")) {
            switch (f[0]) {
                case "image": {   // image <name> <w>x<h> <rrggbb>
                    // "16x8" gives width 16 and height 8; one palette entry is enough because
                    // every pixel uses index 0.
                    String[] wh = f[2].split("x");
                    write(f[1], png(num(wh[0]), num(wh[1]), rgb(f[3]), 1));
                    break;
                }
                case "palette": { // palette <id> <rrggbb>: 256 x (r, g, b, 0), then CRC32 of "PLTE" + 768 RGB bytes
                    byte[] plte = plte(rgb(f[2]), 256);
                    Le le = new Le();
                    // Each of the 256 RGB entries becomes four bytes, with zero as the fourth,
                    // giving 1024 bytes plus the 4-byte big-endian CRC, 1028 in all.
                    for (int i = 0; i < 256; i++) le.i8(plte[i * 3]).i8(plte[i * 3 + 1]).i8(plte[i * 3 + 2]).i8(0);
                    // The CRC is computed the same way as a PNG chunk CRC, over the type and then
                    // the 768 RGB bytes.
                    long crc = crc("PLTE", plte);
                    le.i8((int) (crc >> 24)).i8((int) (crc >> 16)).i8((int) (crc >> 8)).i8((int) crc);
                    write(f[1], le.toByteArray());
                    break;
                }
                case "amr": {     // amr <id> <frames>: "#!AMR\n" and silent 4.75 kbit/s frames
                    Le le = new Le().bytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
                    // Each frame is a 0x04 header byte and 12 zero bytes, so 50 frames give 6 +
                    // 650 = 656 bytes.
                    for (int i = 0; i < num(f[2]); i++) le.i8(0x04).zero(12);
                    write(f[1], le.toByteArray());
                    break;
                }
                case "midi": {    // midi <id> <ms per note> <note>...: format 0, one track, 480 ticks per quarter
                    // No tempo event is written, so the MIDI default of 500 ms per quarter applies
                    // and 480 ticks last 500 ms; 250 ms gives 240 ticks, and integer division
                    // truncates.
                    int ticks = num(f[2]) * 480 / 500;
                    ByteArrayOutputStream track = new ByteArrayOutputStream();
                    // Delta 0, then a program change on channel 0 to program 0.
                    track.write(new byte[] {0, (byte) 0xC0, 0});   // piano
                    for (int i = 3; i < f.length; i++) {
                        // Each note-on has delta 0 and velocity 100, and its note-off follows
                        // after ticks, so the notes play back to back.
                        track.write(new byte[] {0, (byte) 0x90, (byte) num(f[i]), 100});
                        track.write(varLen(ticks));
                        track.write(new byte[] {(byte) 0x80, (byte) num(f[i]), 0});
                    }
                    // The end-of-track meta event must close the track.
                    track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
                    byte[] t = track.toByteArray();
                    ByteArrayOutputStream m = new ByteArrayOutputStream();
                    m.write("MThd".getBytes(StandardCharsets.US_ASCII));
                    // Header length 6, format 0, one track, and a division of 0x01E0 = 480 ticks
                    // per quarter.
                    m.write(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0x01, (byte) 0xE0});
                    m.write("MTrk".getBytes(StandardCharsets.US_ASCII));
                    m.write(new byte[] {(byte) (t.length >> 24), (byte) (t.length >> 16), (byte) (t.length >> 8), (byte) t.length});
                    m.write(t);
                    write(f[1], m.toByteArray());
                    break;
                }
                default:
                    throw new IllegalArgumentException("media.txt: " + f[0]);
            }
        }
    }

    /**
     * Writes at most two 7-bit groups, so only values below 16384 are encoded; 240 gives 0x81
     * 0x70.
     */
    static byte[] varLen(int v) {
        return v < 128 ? new byte[] {(byte) v} : new byte[] {(byte) (0x80 | v >> 7), (byte) (v & 127)};
    }

    static int rgb(String s) {
        // Takes hex without a prefix, so "ff8000" gives 0xFF8000.
        return Integer.parseInt(s, 16);
    }

    /**
     * Every entry is the same colour, split into R, G, B from bits 23–16, 15–8 and 7–0.
     */
    static byte[] plte(int colour, int entries) {
        byte[] p = new byte[entries * 3];
        for (int i = 0; i < entries; i++) {
            p[i * 3] = (byte) (colour >> 16);
            p[i * 3 + 1] = (byte) (colour >> 8);
            p[i * 3 + 2] = (byte) colour;
        }
        return p;
    }

    /**
     * Covers the type bytes and then the data, as PNG chunk CRCs do; getValue returns the 32-bit
     * result in a long.
     */
    static long crc(String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes(StandardCharsets.US_ASCII));
        c.update(data);
        return c.getValue();
    }

    /** A flat-colour 8-bit indexed PNG; every pixel is index 0 of a PLTE of the given size. */
    static byte[] png(int w, int h, int colour, int entries) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Width and height are big-endian, followed by bit depth 8, colour type 3 (indexed) and
        // zero compression, filter and interlace.
        chunk(o, "IHDR", new byte[] {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0});
        chunk(o, "PLTE", plte(colour, entries));
        Deflater d = new Deflater(9);
        // Each row is a filter byte 0 followed by w index bytes, all zero, so the raw data is
        // (w+1)*h zero bytes.
        d.setInput(new byte[(w + 1) * h]);   // filter byte 0 and index 0 on every row
        d.finish();
        // The single deflate call must fit in the buffer; the 64 spare bytes cover tiny images,
        // where the zlib header and trailer make the output longer than the input. Only the n
        // bytes produced are kept.
        byte[] buf = new byte[(w + 1) * h + 64];
        int n = d.deflate(buf);
        chunk(o, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    /**
     * Writes the big-endian length, the type, the data, and a CRC over the type and data.
     */
    static void chunk(ByteArrayOutputStream o, String type, byte[] data) throws Exception {
        long c = crc(type, data);
        int n = data.length;
        o.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        o.write(type.getBytes(StandardCharsets.US_ASCII));
        o.write(data);
        o.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    /**
     * sprites.txt: "id seqs WxH px,py frames rrggbb [pal] [x,y ...]": one line is a group of
     * sequences (a range a-b or a list a,b) sharing one image; pal makes a 256-colour PLTE that a
     * palette resource can replace; the x,y pairs are the points of every frame.
     */
    static void sprites() throws Exception {
        List<String[]> all = lines("sprites.txt");
        java.util.TreeMap<Integer, List<String[]>> byId = new java.util.TreeMap<>();
        // The TreeMap writes files in ascending id order; lines with the same id keep their file
        // order, and g is their index within that id.
        for (String[] f : all) byId.computeIfAbsent(num(f[0]), k -> new ArrayList<>()).add(f);
        for (int id : byId.keySet()) {
            List<int[]> seqs = new ArrayList<>();   // {seq, group}
            List<byte[]> pngs = new ArrayList<>();
            List<String[]> groups = byId.get(id);
            for (int g = 0; g < groups.size(); g++) {
                String[] f = groups.get(g);
                for (String part : f[1].split(",")) {
                    String[] r = part.split("-");
                    // "0-3" adds 0 through 3, "5" adds 5 alone, and "1,4-5" adds 1, 4 and 5; a
                    // reversed range such as "3-1" adds nothing, and duplicates are kept.
                    for (int s = num(r[0]); s <= num(r[r.length - 1]); s++) seqs.add(new int[] {s, g});
                }
                String[] wh = f[2].split("x");
                // "pal" is recognised only as the seventh field; pointsOf skips it because it has
                // no comma.
                boolean pal = f.length > 6 && f[6].equals("pal");
                // One PNG is made per line and shared by all of that line's sequences.
                pngs.add(png(num(wh[0]), num(wh[1]), rgb(f[5]), pal ? 256 : 1));
            }
            Le frames = new Le();
            int frameBytes = 0;
            for (int[] s : seqs) {
                String[] f = groups.get(s[1]);
                List<String> pts = pointsOf(f);
                int count = num(f[4]);
                // Each frame takes 12 bytes plus 4 per point, counted per sequence; a line with
                // sequences 0-1, 2 frames and 1 point adds 2*2*16 = 64.
                frameBytes += count * (12 + 4 * pts.size());
            }
            // The layout is a 16-byte header, 52 bytes per sequence, the frames, three 4-byte
            // tables per sequence, then the PNGs. Sequences 0-1 with one frame each and no points
            // give rectStart 16+104+24 = 144 and pngStart 168.
            int rectStart = 16 + 52 * seqs.size() + frameBytes;
            int pngStart = rectStart + 12 * seqs.size();
            int[] offsets = new int[pngs.size()];
            // Offsets are absolute file positions: each PNG starts at pngStart plus the lengths of
            // the PNGs before it.
            for (int g = 0, at = pngStart; g < pngs.size(); at += pngs.get(g).length, g++) offsets[g] = at;
            Le le = new Le().zero(12).i32(seqs.size());
            for (int[] s : seqs) {
                String[] f = groups.get(s[1]);
                String[] wh = f[2].split("x"), pv = f[3].split(",");
                // These fields sum to exactly 52 bytes: PNG length, size, pivot, sequence id,
                // point count, PNG offset, frame count and a constant 1, with padding. Any change
                // must keep 52 or rectStart goes wrong.
                le.i32(pngs.get(s[1]).length).i16(num(wh[0])).i16(num(wh[1])).i16(num(pv[0])).i16(num(pv[1]))
                  .i16(s[0]).i16(0).zero(2).i16(pointsOf(f).size()).zero(4).i32(offsets[s[1]]).zero(4)
                  .i32(num(f[4])).i32(1).zero(12);
            }
            for (int[] s : seqs) {
                String[] f = groups.get(s[1]);
                for (int k = 0; k < num(f[4]); k++) {
                    // Every frame of a line gets the same fixed 12 bytes and the same points; the
                    // points are read from f on each pass.
                    le.i32(0).i32(150).i16(0).i16(0);
                    for (String p : pointsOf(f)) le.i16(num(p.split(",")[0])).i16(num(p.split(",")[1]));
                }
            }
            for (int[] s : seqs) le.i16(0).i16(0);                        // srcPositions
            // Each sequence's source size is the whole frame, so every sequence uses the full
            // image.
            for (int[] s : seqs) {                                        // srcSizes: frame size
                String[] wh = groups.get(s[1])[2].split("x");
                le.i16(num(wh[0])).i16(num(wh[1]));
            }
            for (int[] s : seqs) le.i16(0).i16(0);                        // drawOffsets
            // PNGs are appended in line order, which is the order the offsets assumed.
            for (byte[] p : pngs) le.bytes(p);
            write(String.valueOf(id), le.toByteArray());
        }
    }

    static List<String> pointsOf(String[] f) {
        List<String> pts = new ArrayList<>();
        for (int i = 6; i < f.length; i++) if (f[i].contains(",")) pts.add(f[i]);
        return pts;
    }

    /**
     * layouts.txt: "scene id bgImage bgColour x y w h", then one line per entity:
     * "type tag param visible x y depth w h [extra]" with type e (Entity), tf (TextField: text
     * format [back]) or gb (GaugeBar); "as tag param visible x y depth sprite seq" for an
     * AnimSprite, whose size comes from its sprite.
     */
    static void layouts() throws Exception {
        // The file must begin with a scene line; otherwise body is still null when the first
        // entity is appended.
        Le le = null, body = null;
        int count = 0;
        String id = null;
        List<String[]> all = lines("layouts.txt");
        // This one-field sentinel makes the loop flush the last scene and then stop.
        all.add(new String[] {"scene"});
        for (String[] f : all) {
            if (f[0].equals("scene")) {
                if (id != null) {
                    // Four zero bytes, the entity count as one byte (so at most 255 entities fit),
                    // then the scene header and the entities.
                    le.zero(4).i8(count).bytes(body.toByteArray());
                    write(id, le.toByteArray());
                }
                if (f.length == 1) break;
                id = f[1];
                count = 0;
                le = new Le();
                // The scene header is 18 bytes: image and colour as i32, x and y, two zero bytes,
                // w and h.
                body = new Le().i32(num(f[2])).i32(rgb(f[3])).i16(num(f[4])).i16(num(f[5])).zero(2).i16(num(f[6])).i16(num(f[7]));
                continue;
            }
            // Gives e=1, as=2, tf=3, gb=4; an unknown type maps from -1 to 0.
            int type = List.of("e", "as", "tf", "gb").indexOf(f[0]) + 1;
            if (type == 0) throw new IllegalArgumentException("layouts.txt: " + f[0]);
            count++;
            boolean sprite = type == 2;
            // The common record is 20 bytes; an AnimSprite writes size 0 and puts its sprite id
            // (i32) and sequence (u8) after the record.
            body.i8(type).i32(num(f[1])).i32(num(f[2])).i8(num(f[3])).i16(num(f[4])).i16(num(f[5]))
                .i16(num(f[6])).i16(sprite ? 0 : num(f[7])).i16(sprite ? 0 : num(f[8]));
            if (sprite) body.i32(num(f[7])).i8(num(f[8]));
            // TextField extra: text id, four zero bytes, format byte, back colour (0 when
            // omitted), then an i32 0.
            if (type == 3) body.i32(num(f[9])).zero(4).i8(num(f[10])).i32(f.length > 11 ? rgb(f[11]) : 0).i32(0);
        }
    }

    /**
     * maps.txt: "map dataId name cols rows", then rows of object codes ('.' for none). The base
     * layer is tile 1 everywhere and the overlay layer is empty.
     */
    static void maps() throws Exception {
        List<String[]> all = lines("maps.txt");
        for (int i = 0; i < all.size(); ) {
            String[] h = all.get(i++);
            // + binds tighter than &, so pad rounds n up to a multiple of 4; n=10 gives 12-10 = 2.
            int cols = num(h[3]), rows = num(h[4]), n = cols * rows, pad = (n + 3 & ~3) - n;
            byte[] name = h[2].getBytes(StandardCharsets.US_ASCII);
            // Name padding is (len+4 & ~3) - len, never zero, so the name always ends in a zero
            // byte: length 4 pads 4 and length 5 pads 3.
            Le le = new Le().zero(24).bytes(name).zero((name.length + 4 & ~3) - name.length).zero(4)
                .i16(cols).i16(rows).zero(12);
            for (int k = 0; k < n; k++) le.i8(1);
            // The base layer's padding, then the overlay layer: n zero bytes plus its own padding.
            le.zero(pad).zero(n + pad);
            for (int r = 0; r < rows; r++) {
                String[] row = all.get(i++);
                // Every row must have exactly cols codes; i moves past the header and all rows to
                // the next map, and too few rows throw.
                if (row.length != cols) throw new IllegalArgumentException("maps.txt row " + r + " of " + h[1]);
                // Codes go through num, so hex works; '.' becomes 0, and only the low 8 bits are
                // written.
                for (String c : row) le.i8(c.equals(".") ? 0 : num(c));
            }
            // The object layer gets the same padding; the file is named by dataId.
            write(h[1], le.zero(pad).toByteArray());
        }
    }
}
