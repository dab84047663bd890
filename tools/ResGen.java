/*
 * Reads blocks.txt and sprites.txt into one id-sorted block map, groups the blocks into packs by
 * the id's upper 16 bits and writes one offset-indexed file per pack, then writes one such file
 * per language. readSprites fills the static part and region lists as it parses, assigns every
 * part a region, encodes the tables and only then calls writeAtlas, which puts the atlas and its
 * region table into the same map as 0x30000 and 0x30001. main groups packs only after both readers
 * have finished, so those two blocks are included. Bad input ends in an IllegalArgumentException
 * through fail, with the reader prefixing the offending line.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/*
 * Builds the game's resource files from the plain text sources in src/main/res (run by Maven:
 * java tools/ResGen.java src/main/res target/classes).
 *
 * Output, big-endian: a file r<pack> (or l<language>_0 for texts) holds int total length,
 * int block count, one int offset per block (from the file's start), then the blocks; the id
 * of a block is pack << 16 | index. Unused indexes below a pack's highest one get empty blocks.
 *
 * Inputs (each documented at its top):
 *   blocks.txt   every block that is not a sprite table: PNG placeholders, font metrics, the
 *                indexed vehicle/tree sprites and their palette, MIDI files, level data, UTF
 *   level.txt    the level data (29 rows of 16 ints), named by blocks.txt
 *   sprites.txt  the sprite tables; their image parts (one-colour rectangles) become the atlas
 *                0x30000 (a PNG) and its region table 0x30001 (count, then sx, sy per region); a
 *                part's id is 256 + the region, which may serve several parts of its colour
 *   l<L>.txt     texts of language L (L = 0, 1, ...): "<id><TAB><text>" per line, '#' comments;
 *                every id 0..167 must be present; written as l<L>_0, one writeUTF block per id
 */
public class ResGen {
    /**
     * Number of text ids per language: writeTexts rejects any id at or above it and writes exactly
     * this many blocks per language file.
     */
    static final int TEXT_COUNT = 168;
    /**
     * Being a TreeMap, it hands main the ids in ascending order, which the gap-filling loop relies
     * on to put each block at its own index.
     */
    static final Map<Integer, byte[]> blocks = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // args[0] is the source directory, args[1] the output directory.
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        Files.createDirectories(out);
        try (var old = Files.list(out)) { // drop files of a previous run (e.g. a removed language)
            // Only names of the form r<digits> or l<digits>_<digits> are deleted; any other file
            // in the output directory stays.
            for (Path p : old.toList()) if (p.getFileName().toString().matches("r\\d+|l\\d+_\\d+")) Files.delete(p);
        }
        // Both readers go through put, so an id given twice, including one in blocks.txt that
        // clashes with the atlas ids 0x30000 or 0x30001, fails as a duplicate.
        readBlocks(src.resolve("blocks.txt"), src);
        readSprites(src.resolve("sprites.txt"));
        Map<Integer, List<byte[]>> packs = new TreeMap<>();
        for (var e : blocks.entrySet()) {
            // The unsigned shift takes the upper 16 bits as the pack number, e.g. 0x20003 belongs
            // to pack 2.
            List<byte[]> pack = packs.computeIfAbsent(e.getKey() >>> 16, k -> new ArrayList<>());
            while (pack.size() < (e.getKey() & 0xFFFF)) pack.add(new byte[0]);
            // Because keys arrive ascending, padding up to the index puts each block at list
            // position index; ids 0x20000 and 0x20003 give the list [block, empty, empty, block].
            pack.add(e.getValue());
        }
        // Pack 2 becomes the file "r2", pack 3 "r3", and so on.
        for (var e : packs.entrySet()) writeFile(out.resolve("r" + e.getKey()), e.getValue());
        writeTexts(src, out);
    }

    /**
     * Always throws, so callers inside switch expressions still need a yield after it to satisfy
     * the compiler.
     */
    static void fail(String message) {
        throw new IllegalArgumentException("ResGen: " + message);
    }

    static void put(int id, byte[] data) {
        // Map.put returns the earlier value, so a non-null result means the id was already
        // defined.
        if (blocks.put(id, data) != null) fail("block 0x" + Integer.toHexString(id) + " defined twice");
    }

    static void writeFile(Path file, List<byte[]> list) throws IOException {
        // The header is 8 bytes (total and count) plus 4 per offset, so the first block starts
        // right after it: with 3 blocks the first offset is 20, and total ends up as the whole
        // file size.
        int pos = 8 + 4 * list.size(), total = pos;
        for (byte[] b : list) total += b.length;
        var bytes = new ByteArrayOutputStream();
        var d = new DataOutputStream(bytes);
        d.writeInt(total);
        d.writeInt(list.size());
        // Offsets count from the file's start; an empty block gets the same offset as the block
        // after it.
        for (byte[] b : list) { d.writeInt(pos); pos += b.length; }
        for (byte[] b : list) d.write(b);
        Files.write(file, bytes.toByteArray());
    }

    /** the lines of a file without comments ('#' to the end of the line) and blank lines */
    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            // Any '#' starts a comment, even mid-word, so a utf block read through these lines
            // cannot contain one.
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            if (!line.isBlank()) result.add(line.trim());
        }
        return result;
    }

    /**
     * Integer.decode takes decimal, 0x or # hex and a leading 0 as octal, so "010" reads as 8.
     */
    static int num(String s) { return Integer.decode(s); }

    /** "0x20000" or a range "0x20000-0x20003" */
    static int[] ids(String s) {
        // The search starts at index 1 so that a minus sign leading a single number is not taken
        // as a range dash; "0x20000-0x20003" yields the four ids 0x20000 to 0x20003.
        int dash = s.indexOf('-', 1);
        if (dash < 0) return new int[] { num(s) };
        int from = num(s.substring(0, dash)), to = num(s.substring(dash + 1));
        int[] result = new int[to - from + 1];
        for (int i = 0; i < result.length; i++) result[i] = from + i;
        return result;
    }

    /**
     * Runs the writer against a fresh in-memory stream and returns its bytes; DataOutputStream
     * writes shorts and ints big-endian.
     */
    static byte[] bytes(IOConsumer<DataOutputStream> writer) throws IOException {
        var bytes = new ByteArrayOutputStream();
        writer.accept(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Lets the lambdas throw IOException, which java.util.function.Consumer does not allow.
     */
    interface IOConsumer<T> { void accept(T t) throws IOException; }

    // ---- blocks.txt ----

    static void readBlocks(Path file, Path dir) throws IOException {
        for (String line : lines(file)) {
            // Each line is a kind, an id or id range, then the kind's own words; every id of a
            // range gets the same block data.
            String[] w = line.split("\\s+");
            try {
                for (int id : ids(w[1])) {
                    switch (w[0]) {
                        case "png" -> put(id, png(num(w[2]), num(w[3]), w[4], Integer.parseInt(w[5], 16)));
                        // Matches TextRenderer's metrics header: the glyph height, then a cell
                        // count of 0, so such a renderer finds no cells and draws every character
                        // with the phone font.
                        case "metrics" -> put(id, bytes(d -> { d.writeShort(num(w[2])); d.writeShort(0); }));
                        case "indexed" -> put(id, indexed(num(w[2]), w[3], num(w[4]), num(w[5]), num(w[6])));
                        case "palette" -> put(id, bytes(d -> {
                            for (int i = 2; i < w.length; i++) {
                                int rgb = Integer.parseInt(w[i], 16);
                                // DataOutputStream.write keeps only the low 8 bits, so an RRGGBB
                                // value FF8000 is written as the bytes 00 80 FF.
                                d.write(rgb); d.write(rgb >> 8); d.write(rgb >> 16); // B, G, R
                            }
                        }));
                        // A minimal Standard MIDI File: header chunk of length 6, format 0, one
                        // track, 96 ticks per quarter note, then a 4-byte track holding only the
                        // end-of-track meta event.
                        case "midi" -> put(id, new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0 });
                        case "level" -> put(id, level(dir.resolve(w[2])));
                        // Splitting into at most three words keeps the text's inner spaces;
                        // writeUTF prefixes it with a 2-byte length.
                        case "utf" -> put(id, bytes(d -> d.writeUTF(line.split("\\s+", 3)[2])));
                        default -> fail("unknown kind");
                    }
                }
            } catch (RuntimeException e) {
                // Wraps errors from fail, number parsing and missing words alike, so the message
                // names the bad line.
                throw new IllegalArgumentException("ResGen: blocks.txt: " + line + ": " + e.getMessage(), e);
            }
        }
    }

    /** a one-colour shape filling a w x h PNG: rect, oval, left/right (triangles), none (transparent) */
    static byte[] png(int w, int h, String shape, int rgb) throws IOException {
        // An ARGB image starts fully transparent, so "none" and the pixels outside an oval or
        // triangle stay transparent; new Color(rgb) ignores the top byte and paints opaque.
        var image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        switch (shape) {
            case "rect" -> g.fillRect(0, 0, w, h);
            case "oval" -> g.fillOval(0, 0, w, h);
            // Points left: apex at mid-height of the left edge, base along the right edge; "right"
            // mirrors it.
            case "left" -> g.fillPolygon(new int[] { 0, w, w }, new int[] { h / 2, 0, h }, 3);
            case "right" -> g.fillPolygon(new int[] { 0, w, 0 }, new int[] { 0, h / 2, h }, 3);
            case "none" -> { }
            default -> fail("unknown shape " + shape);
        }
        g.dispose();
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        var bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    /** GameView's indexed sprite: size x size palette indices (0 transparent) with a centred
     *  w x h rect, oval or tri(angle pointing up) in palette colour index, then size, size as shorts */
    static byte[] indexed(int size, String shape, int w, int h, int index) {
        // size x size palette indices followed by 4 bytes holding the size twice.
        byte[] data = new byte[size * size + 4];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Pixel-centre distance from the image centre in units of half the shape's width
                // or height, so the shape's edge lies at 1; with size 8 and w 4, x = 5 gives (5.5
                // - 4) / 2 = 0.75, inside a rect.
                double dx = (x + 0.5 - size / 2.0) / (w / 2.0), dy = (y + 0.5 - size / 2.0) / (h / 2.0);
                boolean inside = switch (shape) {
                    case "rect" -> Math.abs(dx) <= 1 && Math.abs(dy) <= 1;
                    case "oval" -> dx * dx + dy * dy <= 1;
                    // The allowed half-width grows from 0 at the top (dy = -1) to 1 at the bottom
                    // (dy = 1), so the apex points up.
                    case "tri" -> Math.abs(dy) <= 1 && Math.abs(dx) <= (dy + 1) / 2;
                    default -> { fail("unknown shape " + shape); yield false; }
                };
                // Pixels outside the shape keep index 0, the transparent one.
                if (inside) data[y * size + x] = (byte) index;
            }
        }
        // The size follows the pixels as two big-endian shorts.
        data[data.length - 4] = (byte) (size >> 8);
        data[data.length - 3] = (byte) size;
        data[data.length - 2] = (byte) (size >> 8);
        data[data.length - 1] = (byte) size;
        return data;
    }

    /** 29 rows x 16 ints as the game uses them; column 15 (the background) is stored + 1 */
    static byte[] level(Path file) throws IOException {
        List<Integer> values = new ArrayList<>();
        for (String line : lines(file)) for (String s : line.split("\\s+")) values.add(num(s));
        // Exactly 29 x 16 numbers are needed; line breaks in the file do not matter.
        if (values.size() != 29 * 16) fail(file + ": " + values.size() + " numbers, 29 x 16 needed");
        for (int row = 0; row < 29; row++) {
            // Ranges are checked on the values as written, before the stored background gets its +
            // 1.
            int tiles = values.get(row * 16 + 14), background = values.get(row * 16 + 15);
            if (tiles < 0 || tiles > 4) fail(file + ": row " + row + " column 14 must be 0..4");
            if (background < 0 || background > 3) fail(file + ": row " + row + " column 15 must be 0..3");
        }
        return bytes(d -> {
            // i % 16 == 15 picks column 15 of each row, so a background of 2 is stored as 3.
            for (int i = 0; i < values.size(); i++) d.writeInt(values.get(i) + (i % 16 == 15 ? 1 : 0));
        });
    }

    // ---- sprites.txt ----

    record Table(int[] ids, int[] header, List<List<int[]>> sequences) { }

    static final Map<String, Integer> partIndex = new HashMap<>(); // "w h rgb" -> part
    static final List<int[]> parts = new ArrayList<>();            // w, h, rgb of each distinct part
    static final List<int[]> regions = new ArrayList<>();          // w, h, rgb of each atlas region

    static void readSprites(Path file) throws IOException {
        // A colour name must be defined before a frame uses it; otherwise the name is parsed as
        // hex and fails.
        Map<String, Integer> colours = new HashMap<>();
        List<Table> tables = new ArrayList<>();
        // Macros are expanded first, so no define, end or macro call reaches the switch.
        for (String line : expand(lines(file), new HashMap<>())) {
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "colour" -> colours.put(w[1], Integer.parseInt(w[2], 16));
                    case "sprite" -> {
                        // Box width and height, then the anchor; table adds the sequence count
                        // after these four.
                        int[] header = { num(w[2]), num(w[3]), num(w[4]), num(w[5]) };
                        if (header[0] <= 0 || header[1] <= 0) fail("empty box");
                        // The first word is a comma-separated id list, and the same encoded table
                        // is put under each id.
                        tables.add(new Table(Arrays.stream(w[1].split(",")).mapToInt(ResGen::num).toArray(), header, new ArrayList<>()));
                    }
                    // A "seq" or "frame" line before any "sprite" throws an index error, reported
                    // with the line by the catch below.
                    case "seq" -> tables.get(tables.size() - 1).sequences().add(new ArrayList<>());
                    case "frame" -> {
                        String[] d = w[1].split("x");
                        // "80x3" means a duration of 80 ms repeated as 3 frames; identical frames
                        // share one stored copy, so each repeat costs only its offset and
                        // duration.
                        int duration = num(d[0]), repeat = d.length > 1 ? num(d[1]) : 1;
                        if (duration <= 0) fail("duration must be > 0");
                        List<Integer> frame = new ArrayList<>(List.of(duration)); // then 5 values per element
                        String[] rest = line.split("\\s+", 3);
                        // Elements follow the second word, separated by ';', each as id or colour,
                        // x, y, width, height; a frame may have none.
                        for (String element : rest.length < 3 ? new String[0] : rest[2].split(";")) {
                            String[] e = element.trim().split("\\s+");
                            int x = num(e[1]), y = num(e[2]), ew = num(e[3]), eh = num(e[4]);
                            // An '@' id is written unchanged; Sprite draws only ids from 256 on,
                            // so a smaller one is a marker.
                            if (e[0].startsWith("@")) {
                                frame.addAll(List.of(num(e[0].substring(1)), x, y, ew, eh));
                            } else { // a part: id -1 - part until the atlas is laid out
                                int rgb = colours.containsKey(e[0]) ? colours.get(e[0]) : Integer.parseInt(e[0], 16);
                                if (ew <= 0 || eh <= 0) fail("an image part needs a size");
                                // Parts of equal width, height and colour share one part index.
                                int part = partIndex.computeIfAbsent(ew + " " + eh + " " + rgb, k -> {
                                    parts.add(new int[] { ew, eh, rgb });
                                    return parts.size() - 1;
                                });
                                // Stored as a negative id until regions exist; table then turns it
                                // into 256 + the part's region.
                                frame.addAll(List.of(-1 - part, x, y, ew, eh));
                            }
                        }
                        List<List<int[]>> sequences = tables.get(tables.size() - 1).sequences();
                        for (int i = 0; i < repeat; i++)
                            sequences.get(sequences.size() - 1).add(frame.stream().mapToInt(Integer::intValue).toArray());
                    }
                    default -> fail("unknown line");
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("ResGen: sprites.txt: " + line + ": " + e.getMessage(), e);
            }
        }
        // a region of the atlas serves every part of its colour that fits in it, biggest parts first
        Integer[] order = new Integer[parts.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Largest area first, so bigger parts open regions and smaller same-colour parts can reuse
        // them: an 8x8 red part then a 4x4 red part share one region, the smaller drawn from its
        // top-left corner.
        Arrays.sort(order, (a, b) -> parts.get(b)[0] * parts.get(b)[1] - parts.get(a)[0] * parts.get(a)[1]);
        int[] partRegion = new int[parts.size()];
        for (int i : order) {
            int[] p = parts.get(i);
            int r = 0;
            while (r < regions.size() && !(regions.get(r)[2] == p[2] && regions.get(r)[0] >= p[0] && regions.get(r)[1] >= p[1])) r++;
            // No region fits, so the part becomes a new region of its own size.
            if (r == regions.size()) regions.add(p);
            partRegion[i] = r;
        }
        // Tables are encoded only now because table needs every part's region.
        for (Table t : tables) for (int id : t.ids()) put(id, table(t, partRegion));
        writeAtlas();
    }

    /** replaces macro calls by the macro's lines with $1, $2, ... replaced by the call's words;
     *  "define NAME" ... "end" defines a macro */
    static List<String> expand(List<String> lines, Map<String, List<String>> macros) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] w = lines.get(i).split("\\s+");
            // A define collects lines up to "end"; a define without "end" runs past the list and
            // throws.
            if (w[0].equals("define")) {
                List<String> body = new ArrayList<>();
                while (!lines.get(++i).equals("end")) body.add(lines.get(i));
                // The map is shared with recursive calls, so a later define of the same name
                // replaces the body.
                macros.put(w[1], body);
            } else if (macros.containsKey(w[0])) {
                List<String> body = new ArrayList<>();
                for (String s : macros.get(w[0])) {
                    // Replacing from the highest number down keeps "$1" from taking the start of
                    // "$10"; with 11 words, $10 is replaced before $1.
                    for (int k = w.length - 1; k >= 1; k--) s = s.replace("$" + k, w[k]);
                    // Any '$' left over, from too few words or written literally, fails.
                    if (s.contains("$")) fail("macro " + w[0] + " called with too few words: " + lines.get(i));
                    body.add(s);
                }
                // The substituted body is expanded again, so a macro body may call other macros.
                out.addAll(expand(body, macros));
            } else {
                out.add(lines.get(i));
            }
        }
        return out;
    }

    /** Sprite's table: box, anchor, sequence count, the sequence records, then the frames
     *  (identical frames are stored once) */
    static byte[] table(Table table, int[] partRegion) throws IOException {
        // The first id names the sprite in error messages.
        String name = "sprite 0x" + Integer.toHexString(table.ids()[0]);
        if (table.sequences().isEmpty()) fail(name + " has no sequence");
        List<Integer> t = new ArrayList<>();
        for (int v : table.header()) t.add(v);
        t.add(table.sequences().size());
        // Frames start after the 5-value header and each sequence's count plus its offset and
        // duration per frame: one sequence of 3 frames gives 5 + 1 + 6 = 12.
        int frameBase = t.size();
        for (List<int[]> seq : table.sequences()) {
            if (seq.isEmpty()) fail(name + " has a sequence without frames");
            frameBase += 1 + 2 * seq.size();
        }
        Map<String, Integer> offsets = new HashMap<>();
        List<Integer> frames = new ArrayList<>();
        for (List<int[]> seq : table.sequences()) {
            t.add(seq.size());
            for (int[] frame : seq) {
                // Drops the duration, leaving 5 values per element.
                int[] elements = Arrays.copyOfRange(frame, 1, frame.length);
                for (int i = 0; i < elements.length; i += 5)
                    if (elements[i] < 0) elements[i] = 256 + partRegion[-1 - elements[i]];
                // Copies frameBase into an effectively final local for the lambda.
                int base = frameBase;
                // Frames with equal resolved elements share one offset, even when their durations
                // differ; offsets count from the table's start, as Sprite.getFrameIndex expects.
                t.add(offsets.computeIfAbsent(Arrays.toString(elements), k -> {
                    int offset = base + frames.size();
                    frames.add(elements.length / 5);
                    for (int v : elements) frames.add(v);
                    return offset;
                }));
                // The duration follows the offset, giving the (offset, duration) pair Sprite reads
                // per frame.
                t.add(frame[0]);
            }
        }
        t.addAll(frames);
        return bytes(d -> {
            for (int v : t) {
                // Values outside -32768..32767 are rejected, e.g. 40000, since a short cast would
                // change them.
                if (v != (short) v) fail(name + ": " + v + " does not fit in 16 bits");
                d.writeShort(v);
            }
        });
    }

    /** the atlas: every region a filled rectangle, packed in rows (tallest first) of the width
     *  that gives the smallest atlas */
    static void writeAtlas() throws IOException {
        Integer[] order = new Integer[regions.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Tallest regions first, so each row's height is set by its first region.
        Arrays.sort(order, (a, b) -> regions.get(b)[1] - regions.get(a)[1]);
        int minWidth = 1;
        // The atlas can be no narrower than its widest region, and at least 1 pixel.
        for (int[] r : regions) minWidth = Math.max(minWidth, r[0]);
        int[][] at = null;
        int width = 0, height = 0;
        // Lays out the regions at each candidate width and keeps the layout with the smallest
        // area.
        for (int w = minWidth; w <= 2 * minWidth + 256; w++) {
            int[][] tryAt = new int[regions.size()][];
            int x = 0, y = 0, rowHeight = 0;
            for (int i : order) {
                int[] r = regions.get(i);
                // A region that does not fit the rest of the row starts a new row below the
                // tallest so far.
                if (x + r[0] > w) { x = 0; y += rowHeight; rowHeight = 0; }
                tryAt[i] = new int[] { x, y };
                x += r[0];
                rowHeight = Math.max(rowHeight, r[1]);
            }
            // Strict < keeps the narrowest width among layouts of equal area.
            if (at == null || w * (y + rowHeight) < width * height) { at = tryAt; width = w; height = y + rowHeight; }
        }
        // The lambda below needs an effectively final copy, as at was reassigned in the loop.
        int[][] atFinal = at;
        // With no regions the height is 0, and the max gives a 1 x 1 transparent image that
        // BufferedImage accepts.
        var atlas = new BufferedImage(width, Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = atlas.createGraphics();
        // Positions are indexed by region, not by packing order, so region r's entry matches the
        // id 256 + r.
        for (int i = 0; i < at.length; i++) {
            g.setColor(new Color(regions.get(i)[2]));
            g.fillRect(at[i][0], at[i][1], regions.get(i)[0], regions.get(i)[1]);
        }
        g.dispose();
        put(0x30000, encode(atlas));
        put(0x30001, bytes(d -> {
            // Count, then x, y per region, as Sprite reads it: region r sits at regions[1 + 2r]
            // and regions[2 + 2r].
            d.writeShort(atFinal.length);
            for (int[] p : atFinal) { d.writeShort(p[0]); d.writeShort(p[1]); }
        }));
    }

    // ---- texts ----

    static void writeTexts(Path src, Path out) throws IOException {
        // Only names l<digits>.txt count as language files; other files are ignored.
        Pattern name = Pattern.compile("l(\\d+)\\.txt");
        Map<Integer, Path> files = new TreeMap<>();
        try (var list = Files.list(src)) {
            for (Path p : list.toList()) {
                Matcher m = name.matcher(p.getFileName().toString());
                if (m.matches()) files.put(Integer.parseInt(m.group(1)), p);
            }
        }
        if (files.isEmpty()) fail("no texts " + src.resolve("l0.txt"));
        int expected = 0;
        for (var e : files.entrySet()) {
            // The TreeMap yields ascending numbers, so a running counter finds gaps: l0 and l2
            // fail at 2.
            if (e.getKey() != expected++) fail("languages must be numbered 0, 1, ... without gaps: " + files.keySet());
            String[] texts = new String[TEXT_COUNT];
            // Read without lines(), so a '#' inside a text is kept; only lines starting with '#'
            // are comments.
            List<String> lines = Files.readAllLines(e.getValue(), StandardCharsets.UTF_8);
            for (int n = 0; n < lines.size(); n++) {
                String line = lines.get(n).replace("\r", "");
                // A byte-order mark on the first line would otherwise be taken as part of the id.
                if (n == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
                if (line.startsWith("#") || line.isBlank()) continue;
                int tab = line.indexOf('\t');
                String where = e.getValue() + ":" + (n + 1) + ": ";
                // The id is the digits before the first tab; everything after it, further tabs
                // included, is the text.
                if (tab < 0 || !line.substring(0, tab).matches("\\d+")) fail(where + "not \"<id><TAB><text>\"");
                int id = Integer.parseInt(line.substring(0, tab));
                if (id >= TEXT_COUNT) fail(where + "id " + id + " is not in 0.." + (TEXT_COUNT - 1));
                if (texts[id] != null) fail(where + "id " + id + " given twice");
                texts[id] = line.substring(tab + 1);
            }
            List<Integer> missing = new ArrayList<>();
            List<byte[]> list = new ArrayList<>();
            for (int id = 0; id < TEXT_COUNT; id++) {
                // Every missing id is collected, so the failure lists them all at once.
                if (texts[id] == null) missing.add(id);
                String text = texts[id];
                // writeUTF writes a 2-byte length and modified UTF-8, and throws if a text encodes
                // to more than 65535 bytes.
                list.add(bytes(d -> d.writeUTF(text == null ? "" : text)));
            }
            if (!missing.isEmpty()) fail(e.getValue() + ": missing text ids " + missing);
            // Written as l<L>_0 with the same header and offsets as the pack files.
            writeFile(out.resolve("l" + e.getKey() + "_0"), list);
        }
    }
}
