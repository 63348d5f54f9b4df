import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes every data file the game reads, as placeholder data (plain colours, plain boxes), in the
 * layouts of the loaders in src/main/java and of GameScreen's reader:
 * pack = u16 N (entries + 1), N u32 offsets relative to the payload, payload (entry i =
 * payload[off[i]..off[i+1]), index = the global id asked for); stream = little-endian int32,
 * float32 bits, arrays as u16 count + elements.
 * Run: javac -d /tmp/md tools/MakeData.java && java -cp /tmp/md MakeData src/main/resources
 */
public class MakeData {

    /**
     * Set once in main; every path given to file() is resolved against it.
     */
    static File root;

    /** Little-endian byte buffer with the pack, stream and sprite primitives. */
    static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) { write(v); return this; }
        /**
         * Low byte first; write() keeps only the low 8 bits, so -1 goes out as FF FF.
         */
        Buf u16(int v) { write(v); write(v >> 8); return this; }
        /**
         * Each int as two little-endian halves: 0x01000410 is written 10 04 00 01.
         */
        Buf i32(int... vs) { for (int v : vs) { u16(v); u16(v >> 16); } return this; }
        Buf f32(float v) { return i32(Float.floatToIntBits(v)); }
        /**
         * The array forms prefix a u16 count, so an array must hold fewer than 65536 elements.
         */
        Buf ints(int... vs) { u16(vs.length); return i32(vs); }          // getPixelBuffer
        Buf rows(int[]... rs) { u16(rs.length); for (int[] r : rs) ints(r); return this; } // readIntMatrix
        Buf shorts(int... vs) { u16(vs.length); for (int v : vs) u16(v); return this; } // readShortArray
        Buf bytes(byte[] vs) { u16(vs.length); write(vs, 0, vs.length); return this; }  // readByteArray
        Buf add(byte[] b) { write(b, 0, b.length); return this; }
    }

    interface Pix { int at(int x, int y); }

    public static void main(String[] args) throws Exception {
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        // file() creates no folders, so res must exist before textures() writes into it.
        new File(root, "res").mkdirs();
        math();
        text();
        font();
        track();
        cars();
        meshes();
        textures();
        igp();
    }

    // ---------------------------------------------------------------- writers

    static void file(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(root, name));
        out.write(data);
        out.close();
    }

    /** A pack whose entry i is entries[i] (null = empty entry). */
    static void pack(String name, byte[]... entries) throws Exception {
        // Offset i is the payload size before entry i, and the last offset is the total size, so
        // entry i spans off[i]..off[i+1]. A null entry gives two equal offsets. Entries of 3 and 5
        // bytes give N = 3 and offsets 0, 3, 8.
        Buf head = new Buf().u16(entries.length + 1), body = new Buf();
        for (int i = 0; i <= entries.length; i++) {
            head.i32(body.size());
            if (i < entries.length && entries[i] != null) body.add(entries[i]);
        }
        file(name, head.add(body.toByteArray()).toByteArray());
    }

    static byte[] png(int w, int h, boolean alpha, Pix f) throws Exception {
        BufferedImage img = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.setRGB(x, y, f.at(x, y));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Palette indices of a w x h module. */
    static byte[] pix(int w, int h, Pix f) {
        byte[] p = new byte[w * h];
        // Row-major, i = y * w + x; only the low 8 bits of each value are kept.
        for (int i = 0; i < p.length; i++) p[i] = (byte) f.at(i % w, i / w);
        return p;
    }

    static boolean border(int x, int y, int w, int h, int t) {
        return x < t || y < t || x >= w - t || y >= h - t;
    }

    /**
     * A SpriteRenderer.loadData sprite: modules {w, h} with index pixels (0x27f1 runs), fmodules
     * {module, ox, oy, flags}, frames {fmodule count, first fmodule}, no aframes or animations,
     * ARGB8888 palettes.
     */
    static byte[] sprite(int[][] mods, byte[][] pix, int[][] fms, int[][] frames, int[][] pals) {
        boolean big = false, wide = false;
        // u8 sizes cannot hold a side above 255, so one large module switches every module to u16
        // sizes (flag 0x10).
        for (int[] m : mods) big |= m[0] > 255 || m[1] > 255;
        // An offset that changes when cast to a signed byte, such as 128, switches all fmodules to
        // u16 offsets (flag 0x400).
        for (int[] f : fms) wide |= f[1] != (byte) f[1] || f[2] != (byte) f[2];
        Buf b = new Buf().u16(1).i32(0x01000000 | (big ? 0x10 : 0) | (wide ? 0x400 : 0)).u16(mods.length);
        for (int[] m : mods) {
            if (big) b.u16(m[0]).u16(m[1]); else b.u8(m[0]).u8(m[1]);
        }
        b.u16(fms.length);
        for (int[] f : fms) {
            if (wide) b.u8(f[0]).u16(f[1]).u16(f[2]).u8(f[3]); else b.u8(f[0]).u8(f[1]).u8(f[2]).u8(f[3]);
        }
        b.u16(frames.length);
        for (int[] f : frames) b.u8(f[0]).u8(0).u16(f[1]);
        for (int[] f : frames) b.i32(0);                     // frame rectangles, skipped by the loader
        b.u16(0).u16(0);                                     // no aframes, no animations
        // Only the first palette's length is written, so every palette must have that many
        // colours; a length of 256 would be written as 0.
        b.u16(0x8888).u8(pals.length).u8(pals[0].length & 0xff);
        for (int[] p : pals) b.i32(p);
        b.u16(0x27f1);
        for (byte[] p : pix) {
            Buf r = new Buf();
            // Runs are capped at 127 so the count byte 0x80 + n stays within 0xFF. Five 0s then a
            // 1 give 85 00 81 01.
            for (int i = 0; i < p.length; ) {
                int n = 1;
                while (i + n < p.length && p[i + n] == p[i] && n < 127) n++;
                r.u8(0x80 + n).u8(p[i]);
                i += n;
            }
            b.u16(r.size()).add(r.toByteArray());
        }
        return b.toByteArray();
    }

    /** One module drawn as frame 0 (and copies of it as further frames). */
    static byte[] simpleSprite(int w, int h, byte[] pix, int frames, int[][] pals) {
        int[][] fr = new int[frames][];
        // Every frame is one fmodule starting at fmodule 0, so all frames show the same module.
        for (int i = 0; i < frames; i++) fr[i] = new int[] {1, 0};
        return sprite(new int[][] {{w, h}}, new byte[][] {pix}, new int[][] {{0, 0, 0, 0}}, fr, pals);
    }

    // ---------------------------------------------------------------- /math

    static void math() throws Exception {
        int[] cos = new int[1025];
        // A quarter circle in 1024 steps, scaled by 4096: cos[1024] is angle pi/2, cos[512] =
        // round(4096 * cos(pi/4)) = 2896.
        for (int i = 0; i <= 1024; i++) cos[i] = (int) Math.round(4096 * Math.cos(i * Math.PI / 2048));
        byte[] atan = new byte[513];
        // atan(i/512) in units of pi/1024; atan(1) would give 256, so it is clamped to 255 to fit
        // a byte.
        for (int i = 0; i <= 512; i++) atan[i] = (byte) Math.min(255, Math.round(Math.atan(i / 512.0) * 1024 / Math.PI));
        pack("math", new Buf().shorts(cos).toByteArray(), new Buf().bytes(atan).toByteArray());
    }

    // ---------------------------------------------------------------- /text, /font

    static final Object[] TEXTS = {
        322, "BACK", 323, "OK",
        327, "HIGH SPEED", 328, "TOP SPEED", 330, "AIRBORNE", 331, "DRIFT",
        334, "TRAFFIC HIT", 335, "RIVAL HIT", 336, "NITRO RAM", 337, "SIDE SWIPE", 338, "POLICE HIT",
        339, "CIVILIAN HIT", 340, "SUSPECT HIT", 341, "LEADER HIT",
        344, "TAKEDOWN", 347, "SUSPECT BUSTED", 348, "LEADER BUSTED",
        469, "NEW GAMES", "TOP GAMES", "FREE DEMO", "GAME PACK", "MORE PACKS", "ACTION GAMES", "SPECIAL OFFER",
        "MORE GAMES ONLINE", "NO OFFER RIGHT NOW", "VISIT SITE", "GET IT NOW",
        "GAME 1", "GAME 2", "GAME 3", "GAME 4", "MORE GAMES", "GAME 5", "GAME 6", "GAME 7", "MORE GAMES",
        "RESUME", "MORE GAMES", "EXIT", "PAUSED", "LAP", "KM/H", "MPH", "POS", "NITRO", "RACE OVER",
        "POSITION", "TIME", "PRESS A KEY", "GO!", "LOADING", "DRIFT NOW",
        "NITRO +", "BONUS", "FINISH",
    };

    static void text() throws Exception {
        // An Integer in TEXTS sets the next id and each string takes the next one. The run from
        // 469 holds 39 strings and ends at 507, the last slot; one more string would overflow the
        // array.
        String[] s = new String[508];
        int id = 0;
        for (Object o : TEXTS) {
            if (o instanceof Integer) id = (Integer) o; else s[id++] = (String) o;
        }
        // ends[i] is the offset just past string i's terminator; an id with no text holds only the
        // terminator.
        int[] ends = new int[508];
        Buf data = new Buf();
        for (int i = 0; i < 508; i++) {
            if (s[i] != null) data.add(s[i].getBytes("US-ASCII"));
            ends[i] = data.u8(0).size();                 // every string ends with a 0 terminator
        }
        // Offsets are u16, so all text together must stay under 65536 bytes.
        pack("text", new Buf().shorts(ends).bytes(data.toByteArray()).toByteArray());
    }

    /**
     * One glyph a printable ASCII character, drawn from a plain Java font: module and fmodule
     * c - 32 hold character c, so module 0 is the space (its width the space's, its height the
     * line's) and charMap[c] = c - 32. Frame 0 lists all of them.
     */
    static void font() throws Exception {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
        int n = 127 - 32, h = fm.getAscent() + fm.getDescent();
        int[][] mods = new int[n][], fms = new int[n][];
        byte[][] pix = new byte[n][];
        // Characters without a glyph keep 0, which maps them to the space.
        byte[] map = new byte[256];
        for (int i = 0; i < n; i++) {
            int w = fm.charWidth((char) (32 + i));
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // With antialiasing off every pixel is background or text colour, so the low bit alone
            // yields index 0 or 1.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.drawString(String.valueOf((char) (32 + i)), 0, fm.getAscent());
            mods[i] = new int[] {w, h};
            pix[i] = pix(w, h, (x, y) -> img.getRGB(x, y) & 1);
            fms[i] = new int[] {i, 0, 0, 0};
            map[32 + i] = (byte) i;
        }
        // One frame of all 95 fmodules; palette index 0 is fully transparent, index 1 white in
        // palette 0 and yellow in palette 1.
        byte[] spr = sprite(mods, pix, fms, new int[][] {{n, 0}}, new int[][] {{0, 0xFFFFFFFF}, {0, 0xFFFFFF00}});
        pack("font", spr, new Buf().bytes(map).toByteArray());
    }

    // ---------------------------------------------------------------- /track

    /**
     * Stadium loop, counter-clockwise: straight 0-23, corner 24-47, straight 48-71, corner 72-95,
     * and strip 96 = strip 0 again (zero-length closing strip, as RoadScene's seam code expects:
     * findCrossingAhead never tests the strip from the last strip back to strip 0).
     * Lanes are 1/8 of the road apart: 450, more than the rival may wander off its lane (its
     * steering dead zone, up to 333 at its target 1200 ahead) plus a car's width (90).
     */
    static final int SIDE = 24, LOOP = 4 * SIDE, STRIPS = LOOP + 1, STEP = 500, HALF_WIDTH = 1800;
    /**
     * About 3819.7, so each half-circle corner (pi * RADIUS = 12000) is as long as a straight (24
     * * 500).
     */
    static final double RADIUS = SIDE * STEP / Math.PI;

    /** {x, y, heading in radians} of the centre line at strip k. */
    static double[] centre(int k) {
        // Wraps strip 96 onto strip 0, which gives the closing strip its zero length.
        k %= LOOP;
        int q = k / SIDE, j = k % SIDE;
        double half = SIDE * STEP / 2.0, sign = q < 2 ? 1 : -1;
        // Even q is a straight, odd q a corner whose heading sweeps pi over its 24 strips; q / 2
        // adds pi on the far side.
        double phi = q / 2 * Math.PI + (q % 2 == 1 ? j * Math.PI / SIDE : 0);
        if (q % 2 == 0) return new double[] {sign * (-half + STEP * j), -sign * RADIUS, phi};
        return new double[] {sign * half + RADIUS * Math.sin(phi), -RADIUS * Math.cos(phi), phi};
    }

    /** Edge point (edge 0 = left, 1 = right when driving towards higher strips), shifted sideways. */
    static int[] edge(int k, int side, int extra) {
        double[] c = centre(k);
        // The left edge lies +1800 along the heading's left normal (-sin, cos).
        double d = (side == 0 ? 1 : -1) * (HALF_WIDTH + extra);
        return new int[] {(int) Math.round(c[0] - d * Math.sin(c[2])), (int) Math.round(c[1] + d * Math.cos(c[2]))};
    }

    /** Point at lane position (0 = left edge, 1 = right edge) half way into strip k. */
    static int[] lanePoint(int k, double across) {
        int[] r = new int[2];
        for (int s = 0; s < 2; s++)
            for (int e = 0; e < 2; e++) {
                int[] p = edge(k + s, e, 0);
                // Averages strips k and k + 1 and blends the two edges by across; the four terms
                // are rounded apart, so the result can be off by a unit or two.
                for (int a = 0; a < 2; a++) r[a] += (int) Math.round(p[a] * (e == 0 ? 1 - across : across) / 2);
            }
        return r;
    }

    static void track() throws Exception {
        Buf b = new Buf();
        // backdrop header: far index, near index, road texture (skipped by the loader), speedScale,
        // skyColor, groundColor, horizonY (screen y of the backdrops' bottom)
        b.u16(0).u16(1).u16(0).u16(2000).i32(0x80B0F0, 0x4A8A3A, 90);
        b.u16(4);
        for (int seg = 0; seg < 4; seg++) {
            boolean corner = seg % 2 == 1, wall = seg == 2;
            // Segments start at strips 0, 24, 48 and 72, the quarters of centre().
            b.u16(seg * SIDE).u16(2 * HALF_WIDTH).u16(50).u16(0);   // start, curve (road width), depth (edge margin), U column
            // Only segment 2, the second straight, has a wall, on its right side.
            b.u16(0).u16(wall ? 1 : 0).u16(0).u16(wall ? 150 : 0);  // wall textures left/right, wall heights
            b.u16(0).u16(0);                                        // bumps
            b.u8(corner ? 1 : 0).u8(corner ? 1 : 0).u16(600);       // drift zone, drift direction (left), drift accel
            b.u16(0).u8(1).i32(0x4A8A3A, 0x3A7A2A, 0x3A7A2A).u8(0).u8(0);
        }
        b.u16(STRIPS);
        long lap = 0;
        for (int k = 0; k < STRIPS; k++)
            for (int e = 0; e < 2; e++) {
                // q is the same edge one strip back (k + LOOP - 1 wraps through centre's modulo);
                // the step is the distance between them.
                int[] p = edge(k, e, 0), q = edge(k + LOOP - 1, e, 0);  // strip 0 starts at distance 0
                int step = k == 0 ? 0 : (int) Math.round(Math.hypot(p[0] - q[0], p[1] - q[1]));
                if (e == 0) lap += step;
                // Coordinates go out as 16 bits; the track spans about 6000 + 3820 + 1800 = 11620
                // either way, inside a signed short.
                b.u16(step).u16(p[0]).u16(p[1]).u16(0);
            }
        // objects: {type id, x, y, strip}; the lane-3 spot (5/8 across) is where the player spawns
        List<int[]> objs = new ArrayList<>();
        double[] start = centre(0);
        objs.add(new int[] {49, (int) start[0], (int) Math.round(start[1]), 0});
        // Pairs {type id, strip}; the bonus items sit in the spawn lane.
        int[] items = {83, 8, 84, 11, 86, 14, 87, 17, 85, 60};
        for (int i = 0; i < items.length; i += 2) {
            int[] p = lanePoint(items[i + 1], 0.625);
            objs.add(new int[] {items[i], p[0], p[1], items[i + 1]});
        }
        // Pairs {strip, edge}; palms stand 400 beyond that road edge.
        int[] palms = {6, 0, 12, 1, 18, 0, 54, 1, 66, 1};
        for (int i = 0; i < palms.length; i += 2) {
            int[] p = edge(palms[i], palms[i + 1], 400);
            objs.add(new int[] {203, p[0], p[1], palms[i]});
        }
        b.u16(objs.size());
        for (int[] o : objs)                                 // detail 0, kind 0 (mesh), id+1, x, y, z, axisZ, angle, strip
            b.u8(0).u8(0).u16(o[0] + 1).u16(o[1]).u16(o[2]).u16(0).u16(1).u16(0).u16(o[3]);
        pack("track", b.toByteArray());
        System.out.println("track: " + STRIPS + " strips, lap length (edge 0) " + lap + ", " + objs.size() + " objects");
    }

    // ---------------------------------------------------------------- /cars

    /** Car.loadSettings stream for carType 1..4 (3 stops after the footprint, 4 has no rows 3-9). */
    static byte[] settings(int type, int top) {
        Buf b = new Buf().i32(90, type == 3 ? 200 : 180);   // width, length
        if (type == 3) return b.toByteArray();
        if (type != 4) b.i32(0, 0, 0, 0, 100, 0, 0);        // camera distance min, paramB..D, max, unused, paramF
        b.i32(5, 5, 5, 5, 1000, top, 100, 30, 50);          // 4 stats, engineScale, top speed, brake, reverse limit/accel
        b.f32(5).f32(5).f32(5);                              // roll, pitch, yaw damping
        b.i32(5);                                            // speed zones
        b.ints(500, 750, 1000, 1250, 1500);                  // zone times (ms), last zone > 1/5 of the curve
        b.ints(0, 50, 100, 150, 200);                        // zone start speeds
        b.ints(60, 50, 40, 35, 30);                          // steering rate per zone
        b.rows(new int[] {1000, 200, 120, 100, 100}, new int[] {2000, 400, 240, 200, 200}); // slide thresholds
        b.ints(1010, 1010, 1010, 1010, 1010);                // speed kept per frame while sliding (/1024)
        b.rows(new int[] {50, 50, 50, 50, 50}, new int[] {70, 70, 70, 70, 70}); // steering while sliding
        b.ints(320, 320, 320, 320, 320);                     // heading lead while sliding (/256)
        b.ints(40, 40, 40, 40, 40);                          // max slide angle
        b.i32(120, 20, 20, 1000, 1000);                      // drift min speed, drift in/out, steer ramps
        b.ints(30, 60).ints(2, 2).ints(1, 1).ints(200000, 300000); // nitro boost %, hold s, fade s, cost
        return b.i32(0).toByteArray();
    }

    static void cars() throws Exception {
        pack("cars", settings(1, 250), settings(2, 250), settings(3, 0), settings(4, 270));
    }

    // ---------------------------------------------------------------- meshes

    /**
     * Boxes {x0, x1, y0, y1, z0, z1} (file axes: y up; cars: z forward) as one mesh, one 4-vertex
     * strip per face, counter-clockwise seen from outside, the whole texture on every face.
     */
    static byte[] mesh(int[]... boxes) {
        boolean wide = false;
        // One coordinate beyond ±127 makes every vertex of the mesh use 16-bit coordinates.
        for (int[] bx : boxes) for (int v : bx) wide |= v < -127 || v > 127;
        // 24 vertices per box. Indices go out as u8 below, so a mesh may hold at most 10 boxes
        // (240 vertices).
        int n = boxes.length * 24;
        Buf b = new Buf().u16(n).u8(wide ? 7 : 0);
        // per face: corner (0/1 per axis) and the two edge axes, u x v pointing outwards
        int[][] faces = {{1, 0, 0, 1, 2}, {0, 0, 0, 2, 1}, {0, 1, 0, 2, 0}, {0, 0, 0, 0, 2}, {0, 0, 1, 0, 1}, {0, 0, 0, 1, 0}};
        for (int[] bx : boxes)
            for (int[] f : faces)
                for (int c = 0; c < 4; c++) {
                    int[] at = {f[0], f[1], f[2]};
                    // Bit 0 of c steps along u, bit 1 along v, so a strip runs (0,0), (1,0),
                    // (0,1), (1,1).
                    if ((c & 1) != 0) at[f[3]] = 1;
                    if ((c & 2) != 0) at[f[4]] = 1;
                    for (int a = 0; a < 3; a++) {
                        // at[a] picks the low or high bound of the box on axis a.
                        int v = bx[a * 2 + at[a]];
                        if (wide) b.u16(v); else b.u8(v);
                    }
                    // Texture corner from the same bits, so every face shows the whole texture.
                    b.u8((c & 1) * 255).u8((c >> 1) * 255);
                }
        b.u16(n / 4);
        for (int i = 0; i < n / 4; i++) b.u8(4);
        b.u16(n);
        for (int i = 0; i < n; i++) b.u8(i);
        return b.toByteArray();
    }

    static byte[] body(int y0) {
        return mesh(new int[] {-42, 42, y0, 45, -90, 90}, new int[] {-36, 36, 45, 72, -40, 30});
    }

    /** Attachment groups 0..5, each a list of {x, y, z} (cars: -y forward, x across, z up). */
    static byte[] props(int[]... groups) {
        Buf b = new Buf();
        for (int g = 0; g < 6; g++) {
            int[] p = g < groups.length ? groups[g] : new int[0];
            b.u16(p.length / 3);
            for (int i = 0; i < p.length; i += 3) b.u16(p[i]).u16(p[i + 1]).u16(p[i + 2]).i32(0, 0);
        }
        return b.toByteArray();
    }

    static void meshes() throws Exception {
        // Each array is sized one past its highest id; an entry's index is the object type id it
        // serves.
        byte[][] m3 = new byte[88][], m5 = new byte[180][], m6 = new byte[204][], prop = new byte[204][];
        int gate = HALF_WIDTH + 70;
        // Posts stand 70 beyond each road edge and are 40 thick; the crossbar spans 350 to 420
        // high.
        m3[49] = mesh(new int[] {-20, 20, 0, 420, gate - 40, gate}, new int[] {-20, 20, 0, 420, -gate, 40 - gate},
                      new int[] {-20, 20, 350, 420, -gate, gate});            // start gate across the road
        for (int t = 83; t <= 87; t++) m3[t] = mesh(new int[] {-30, 30, 100, 160, -30, 30}); // bonus items
        m6[203] = mesh(new int[] {-20, 20, 0, 400, -20, 20}, new int[] {-120, 120, 400, 460, -120, 120}); // palm
        m5[150] = m5[155] = body(8);                         // traffic and police: body without wheels
        m5[164] = m5[166] = body(12);                        // player and rival bodies
        int[][] wheels = new int[4][];
        for (int i = 0; i < 4; i++) {
            // Wheels stick 8 out past the body's ±42 sides; front pair z 37..73, rear -73..-37.
            int x = i % 2 == 0 ? -50 : 38, z = i < 2 ? 37 : -73;
            wheels[i] = new int[] {x, x + 12, 0, 36, z, z + 36};
        }
        m5[178] = m5[179] = mesh(wheels);
        for (int t : new int[] {49, 83, 84, 85, 86, 87, 203}) prop[t] = props();
        int[] scrape = {-40, 90, 5, 40, 90, 5}, wheel = {-44, -55, 0, 44, -55, 0, -44, 55, 0, 44, 55, 0};
        int[] exhaust = {-20, 92, 15, 20, 92, 15};
        prop[164] = prop[166] = props(scrape, new int[0], new int[0], wheel, exhaust);
        prop[150] = props(new int[0], new int[] {-30, -92, 25, 30, -92, 25});      // headlights (night)
        prop[155] = props(new int[0], new int[0], new int[] {-20, 0, 76, 20, 0, 76}); // siren lights
        pack("mesh3", m3);
        pack("mesh5", m5);
        pack("mesh6", m6);
        pack("meshprop", prop);
    }

    // ---------------------------------------------------------------- textures

    /** 255 at the centre of an ellipse with radii rx, ry, fading to 0 at its rim. */
    static int blob(double dx, double dy, double rx, double ry) {
        // Half way to the rim along one axis gives 255 * (1 - 0.25) = 191.
        return (int) Math.max(0, 255 * (1 - (dx * dx) / (rx * rx) - (dy * dy) / (ry * ry)));
    }

    /** rgb scaled by a/255 (additive sprites: black is transparent). */
    static int shade(int a, int rgb) {
        // shade(128, 0xFF9020) = 0x804810.
        return (rgb >> 16 & 255) * a / 255 << 16 | (rgb >> 8 & 255) * a / 255 << 8 | (rgb & 255) * a / 255;
    }

    static int half(int rgb) {
        // The mask drops the bit each channel takes from the one above: 0xD02020 gives 0x681010.
        return rgb >> 1 & 0x7F7F7F;
    }

    static void textures() throws Exception {
        // road: asphalt, white edge lines, dashed centre line (U across the road, V along it)
        pack("tracktex", png(64, 64, false, (x, y) -> x < 3 || x > 60 || (Math.abs(x - 32) < 2 && y < 32) ? 0xE0E0E0 : 0x505050));
        byte[][] common = new byte[11][];
        common[1] = png(16, 16, false, (x, y) -> y % 8 == 0 || (x + y / 8 * 4) % 8 == 0 ? 0x606060 : 0xA0A0A0); // wall
        // slot 6: four 32x32 cells in the top row; slots 8 and 10: 9x16 flame cells
        common[6] = png(128, 128, false, (x, y) -> y < 32 ? shade(blob(x % 32 - 15.5, y - 15.5, 16 - x / 32 * 2, 16 - x / 32 * 2), 0xFFFFFF) : 0);
        // 32 pixels hold three full 9-wide cells and a cut fourth.
        common[8] = png(32, 32, false, (x, y) -> shade(blob(x % 9 - 4, y % 16 - 7.5, 4.5, 8), 0xFF9020));
        common[10] = png(32, 32, false, (x, y) -> shade(blob(x % 9 - 4, y % 16 - 7.5, 4.5, 8), 0x4080FF));
        pack("commontex", common);

        file("res/dust.png", png(64, 64, true, (x, y) -> {
            // Radii 15, 13, 11, 9 for the four 32x32 cells; alpha peaks at 255 * 6 / 10 = 153.
            int r = 15 - (x / 32 + 2 * (y / 32)) * 2;
            return blob(x % 32 - 15.5, y % 32 - 15.5, r, r) * 6 / 10 << 24 | 0xC8C8C8;
        }));
        Object[] plain = {
            "tourist1", 0x60A0E0, "police", 0xF0F0F0, "bonus_nitro", 0x2060FF, "bonus_flico", 0xFF3030,
            "hawaii_palm", 0x40A040, "start", 0xFFFFFF,
        };
        for (int i = 0; i < plain.length; i += 2) {
            int c = (Integer) plain[i + 1];
            boolean checks = plain[i].equals("start");
            file("res/" + plain[i] + ".png", png(32, 32, false, (x, y) ->
                checks ? ((x / 8 + y / 8) % 2 == 0 ? 0xFFFFFF : 0x202020) : border(x, y, 32, 32, 3) ? 0x303030 : c));
        }
        // car sprites: 16 palettes in day/night pairs (palette 2k = colour k, 2k+1 = darker)
        int[] colours = {0xD02020, 0x2040D0, 0xE0C020, 0x20A040, 0xE0E0E0, 0x303030, 0xE07020, 0x8030A0};
        int[][] bodyPals = new int[16][], wheelPals = new int[16][];
        for (int i = 0; i < 16; i++) {
            int c = i % 2 == 0 ? colours[i / 2] : half(colours[i / 2]), rim = i % 2 == 0 ? 0xC0C0C0 : 0x606060;
            // Index 0 is the body colour, index 1 (the 4-pixel border) half of it.
            bodyPals[i] = new int[] {0xFF000000 | c, 0xFF000000 | half(c)};
            wheelPals[i] = new int[] {0xFF202020, 0xFF000000 | rim};
        }
        byte[] bodyTex = simpleSprite(64, 64, pix(64, 64, (x, y) -> border(x, y, 64, 64, 4) ? 1 : 0), 1, bodyPals);
        byte[] wheelTex = simpleSprite(16, 16, pix(16, 16, (x, y) -> Math.abs(x - 8) < 4 && Math.abs(y - 8) < 4 ? 1 : 0), 1, wheelPals);
        file("res/minicooper_s.tex", bodyTex);
        file("res/mustang.tex", bodyTex);
        file("res/minicooper_wheels.tex", wheelTex);
        file("res/mustang_wheels.tex", wheelTex);

        // backdrops, frame 0 = one 128-wide module placed twice (256-wide panorama)
        int[][] twice = {{0, 0, 0, 0}, {0, 128, 0, 0}}, frame = {{2, 0}};
        file("res/bg_hawaii_sky.tex", sprite(new int[][] {{128, 64}}, new byte[][] {pix(128, 64, (x, y) -> y < 40 ? 0 : 1)},
            twice, frame, new int[][] {{0xFF80B0F0, 0xFFB0D0F0}}));
        // Hill tops step every 16 columns among heights 8, 16 and 24; palette index 0 is
        // transparent.
        file("res/bg_hawaii.tex", sprite(new int[][] {{128, 32}}, new byte[][] {pix(128, 32, (x, y) -> y >= 8 + (x / 16 * 5 % 3) * 8 ? 1 : 0)},
            twice, frame, new int[][] {{0x00000000, 0xFF306830}}));
    }

    // ---------------------------------------------------------------- /dataIGP

    static void igp() throws Exception {
        byte[] s = simpleSprite(16, 16, pix(16, 16, (x, y) -> border(x, y, 16, 16, 2) ? 1 : 0), 2,
            new int[][] {{0xFF404040, 0xFFFFFFFF}, {0xFF808080, 0xFFFFFF00}});
        Buf one = new Buf().u16(s.length).add(s);
        byte[] b1 = one.toByteArray();
        Buf three = new Buf().add(b1).add(b1).add(b1), four = new Buf().add(three.toByteArray()).add(b1);
        // Entries 0 to 7 hold 3, 1, 1, 1, 4, 3, 1, 1 length-prefixed sprites.
        pack("dataIGP", three.toByteArray(), b1, b1, b1, four.toByteArray(), three.toByteArray(), b1, b1);
    }
}
