/*
 * Caches M3G textures for three resource groups of 200 slots each, and keeps a list of per-use
 * entries that point into those slots. create registers an entry and makes the shared Texture2D or
 * SpriteRenderer for its slot, with a blank placeholder image. loadResourceBatch fills group 0
 * from /res/ files, and loadBatch fills groups 1 and 2 from packed group folders. processEntries
 * then draws each sprite entry into its own texture and copies loaded sizes into texture entries.
 * The batch functions share cursorGroup, cursorItem and openGroup, so a load can be spread over
 * many calls, each capped by maxItems.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TextureCache {
    // Global texture storage, indexed by resource group and slot
    public static Image2D blankImage;
    public static Image2D[][] images = new Image2D[3][200];
    public static Texture2D[][] textures = new Texture2D[3][200];
    /**
     * Picks RGBA over RGB when a slot's loaded image is turned into an Image2D.
     */
    public static boolean[][] hasAlpha = new boolean[3][200];
    /**
     * Pixel sizes of loaded images; processEntries copies them into texture entries.
     */
    public static short[][] widths = new short[3][200];
    public static short[][] heights = new short[3][200];
    /**
     * Set once a slot's data has been read, so later batch calls skip it; cleared by init,
     * clearAll, releaseSprites and release.
     */
    public static boolean[][] loaded = new boolean[3][200];
    /**
     * One SpriteRenderer per slot, shared by every sprite entry that create registers for that
     * slot.
     */
    public static SpriteRenderer[][] sprites = new SpriteRenderer[3][200];
    /**
     * create appends at index count; processEntries empties each place it visits and then resets
     * count to 0.
     */
    public static TextureCache[] entries = new TextureCache[1000];
    public static int count;

    static final String[] groupFolders = {"/meshtex", "/tracktex", "/commontex"};
    /**
     * Indexed by group 0 slot number to build the /res/ file paths in loadResourceBatch.
     */
    static final String[] resourceNames = {
        "aston_martin", "ruf_rt", "corvette_z06", "galardo_spider", "lp_640",
        "minicooper_s", "mustang", "pagani_zonda", "skyline", "kawazaki_z1000",
        "biker", "aston_martin_wheels", "corvette_z06_wheels",
        "galardo_spider_wheels", "lp640_wheels", "minicooper_wheels",
        "mustang_wheels", "ruf_rt_wheels", "pagani_zonda_wheels",
        "skyline_wheels", "ducati_desmodedici", "ducati_desmodedici_wheel",
        "kawazaki_z1000_wheel", "kawazaki_z10r", "kawazaki_z10r_wheel",
        "copter_body", "copter_pales",
        "vegas_trafficlight", "vegas_building0", "vegas_building1",
        "vegas_building2", "vegas_HOTEL", "vegas_bridge", "vegas_pole",
        "vegas_tunel", "vegas_CASINO", "vegas_CASINO2", "vegas_signs",
        "vegas_tower", "vegas_billboard7", "vegas_billboard8", "vegas_billboard9",
        "vegas_bush", "vegas_cactus",
        "frisco_tree", "frisco_goldengate", "frisco_building1", "frisco_building2",
        "frisco_building3", "frisco_building4", "frisco_building5",
        "frisco_building6", "frisco_building7", "frisco_building8",
        "frisco_building9", "frisco_building10", "frisco_pole",
        "frisco_billboard", "frisco_buildings_far", "frisco_bigsign",
        "frisco_farhouses", "frisco_fence", "start", "frisco_res1",
        "vegas_billboard1", "vegas_billboard2", "vegas_pyramid",
        "vegas_airplane", "vegas_airtower", "frisco_ground",
        "sankt_bridge", "sankt_building0", "sankt_building1", "sankt_building2",
        "sankt_building3", "sankt_firtree", "sankt_museum", "sankt_polewater",
        "sankt_rustic1", "sankt_rustic2", "sankt_ship", "sankt_signs",
        "sankt_trafficlight", "sankt_tree", "sankt_tunel", "sankt_water",
        "sankt_arcadebuilding", "sankt_church",
        "hawaii_bigboat", "hawaii_bigsign", "hawaii_billboard", "hawaii_boat",
        "hawaii_building0", "hawaii_building1", "hawaii_building2",
        "hawaii_building4", "hawaii_building5", "hawaii_building6",
        "hawaii_lifeguard", "hawaii_palm", "hawaii_trafficlight",
        "hawaii_tunel", "hawaii_building7", "hawaii_building8",
        "hawaii_fence", "hawaii_building9", "hawaii_trees",
        "tourist1", "tourist2", "tourist3",
        "police", "bonus_nitro", "bonus_flico",
        "shadow", "siren",
        "menu_garage", "menu_garage_neons",
        "rome_trafficlight", "rome_building0", "rome_ruin1", "rome_tree1",
        "rome_building1", "rome_tree2", "rome_fence", "rome_buildblock",
        "rome_building2", "rome_building3", "rome_viaduct", "rome_building4",
        "rome_ruin2", "rome_building5", "rome_building67", "rome_building8",
        "rome_building9",
        "mumbay_building1", "mumbay_building2", "mumbay_building3",
        "mumbay_house1", "mumbay_palace", "mumbay_tower1", "mumbay_tower2",
        "mumbay_tower3", "mumbay_palm", "mumbay_building4", "mumbay_building5",
        "mumbay_buildblock", "mumbay_building6",
        "tokyo_bridge", "tokyo_buildblock", "tokyo_building1", "tokyo_building2",
        "tokyo_building3", "tokyo_building4", "tokyo_building5", "tokyo_billboards",
        "tokyo_building6", "tokyo_building7", "tokyo_arcade", "tokyo_tree",
        "tokyo_arcade2", "tokyo_building9", "tokyo_tower", "driver", "engine"
    };

    /**
     * Number of slots each batch loop walks in each group.
     */
    static final int[] groupSizes = {164, 7, 27};

    /**
     * Where the last capped batch call stopped; read by all three batch functions, so each new
     * phase should start with a negative maxItems or resetCursor.
     */
    public static int cursorGroup = 0;
    public static int cursorItem = 0;

    /**
     * Returns -1 when the cap stopped it early and 0 once groups 1 and 2 are done; the caller
     * calls again until it gets 0.
     */
    public static int loadBatch(int maxItems) {
        // A negative maxItems restarts at the first slot and also lifts the cap, since the check
        // below needs maxItems > 0; zero continues from the cursor with no cap.
        if (maxItems < 0) resetCursor();
        int loadedCount = 0;
        int group = cursorGroup;
        int idx = cursorItem;
        for (; group < 3; group++) {
            for (; idx < groupSizes[group]; idx++) {
                // The cursor is saved before the cap check, so a -1 return resumes at this same
                // slot, which is not loaded yet.
                cursorGroup = group;
                cursorItem = idx;
                if (maxItems > 0 && loadedCount >= maxItems) return -1;

                // Group 0 is skipped here and left to loadResourceBatch. Slots that create never
                // touched, or that are already loaded, fall to continue and do not count toward
                // maxItems.
                if (textures[group][idx] != null && !loaded[group][idx] && group != 0) {
                    // The folder is opened on the first slot in a group that needs data; because
                    // openGroup is static, a call that stops early leaves it open and the next
                    // call reads on without reopening.
                    if (openGroup < 0) {
                        GameScreen.loadResource(groupFolders[group], false);
                        openGroup = group;
                    }
                    // idx is used as the entry number inside the folder, so slot numbers must
                    // match entry order.
                    byte[] data = GameScreen.readResourceEntry(idx, false);
                    int len = data.length;
                    Image img = Image.createImage(data, 0, len);
                    widths[group][idx] = (short)img.getWidth();
                    heights[group][idx] = (short)img.getHeight();
                    images[group][idx] = new Image2D(
                        hasAlpha[group][idx] ? Image2D.RGBA : Image2D.RGB, img);
                    // The Texture2D that create made keeps its settings and only has its
                    // placeholder replaced.
                    textures[group][idx].setImage(images[group][idx]);
                } else if (sprites[group][idx] != null && !loaded[group][idx] && group != 0) {
                    if (openGroup < 0) {
                        GameScreen.loadResource(groupFolders[group], false);
                        openGroup = group;
                    }
                    byte[] data = GameScreen.readResourceEntry(idx, false);
                    sprites[group][idx].loadData(data, 0);
                } else continue;

                loaded[group][idx] = true;
                loadedCount++;
            }
            // Only the group the cursor resumed in starts mid-way; every later group starts at
            // slot 0.
            idx = 0;
            // The group's cached data is dropped once its last slot is done.
            if (openGroup >= 0) {
                GameScreen.clearDataCache();
                openGroup = -1;
            }
        }
        // Marks everything done, so further calls skip the loops and return 0.
        cursorGroup = 3;
        return 0;
    }

    /**
     * Returns null without registering anything for a group outside 0 to 2 or an index outside 0
     * to 199.
     */
    public static TextureCache create(int group, int index, boolean alpha,
                                      boolean filtered, int wrapS, int wrapT,
                                      boolean useSprite, boolean halfScale) {
        if (group < 0 || group >= 3 || index < 0 || index >= 200) return null;
        TextureCache entry = new TextureCache();
        entry.group = (byte)group;
        entry.slot = (short)index;
        entry.flags = 0;
        if (useSprite) entry.flags |= 1;
        if (halfScale) entry.flags |= 4;
        entry.blend = 0;
        entry.frame = 0;
        entries[count++] = entry;

        // Sprite entries share the slot's SpriteRenderer but each gets its own Texture2D, because
        // rasterize draws this entry's frame and palette into it. hasAlpha is overwritten by each
        // such call.
        if (useSprite) {
            SpriteRenderer spr = sprites[group][index];
            hasAlpha[group][index] = alpha;
            if (spr == null) {
                spr = new SpriteRenderer();
                sprites[group][index] = spr;
            }
            entry.sprite = spr;
            entry.texture = new Texture2D(blankImage);
            // M3G filter constants: the level filter is FILTER_BASE_LEVEL (208) when unfiltered,
            // and otherwise, like the image filter, FILTER_LINEAR (209) or FILTER_NEAREST (210)
            // per Config.linearFiltering. 228 is FUNC_REPLACE.
            entry.texture.setFiltering(
                filtered ? (Config.linearFiltering ? 209 : 210) : 208,
                Config.linearFiltering ? 209 : 210);
            entry.texture.setWrapping(wrapS, wrapT);
            entry.texture.setBlending(228);
        } else {
            Texture2D tex = textures[group][index];
            // Texture entries share one Texture2D per slot, so the alpha, filtering and wrapping
            // given by the first create for a slot are kept and later calls' values are ignored.
            if (tex == null) {
                tex = new Texture2D(blankImage);
                textures[group][index] = tex;
                hasAlpha[group][index] = alpha;
                tex.setFiltering(
                    filtered ? (Config.linearFiltering ? 209 : 210) : 208,
                    Config.linearFiltering ? 209 : 210);
                tex.setWrapping(wrapS, wrapT);
                tex.setBlending(228);
            }
            entry.texture = tex;
        }
        return entry;
    }

    public static void init() {
        Image img = Image.createImage(8, 8);
        blankImage = new Image2D(Image2D.RGB, img);
        // Clears every loaded flag so that all slots created afterwards get loaded by the batch
        // functions.
        for (int group = 0; group < 3; group++)
            for (int i = 0; i < 200; i++)
                loaded[group][i] = false;
    }

    /**
     * Draws into this entry's own image with its own blend palette, unlike render, which takes a
     * target and palette from the caller.
     */
    private void renderSprite(SpriteRenderer spr, int frameIdx, boolean filtered) {
        renderAllParts(image, spr, frameIdx, filtered);
    }

    private void renderAllParts(Image2D target, SpriteRenderer spr, int frameIdx, boolean filtered) {
        int parts = spr.getPartCount(frameIdx);
        for (int p = 0; p < parts; p++)
            renderPart(target, spr, frameIdx, p, this.blend, filtered);
    }

    /**
     * frameData holds four values per part and the first byte is the cache index. For example,
     * frameStart[2] = 5 and partIdx 1 give partEntry 6 and read frameData[24]. The part is decoded
     * into GameScreen.imageBytes and copied into its rectangle of target.
     */
    private void renderPart(Image2D target, SpriteRenderer spr, int frameIdx,
                            int partIdx, int palette, boolean filtered) {
        // A part number past the frame's count draws nothing.
        if (partIdx >= spr.getPartCount(frameIdx)) return;
        int partEntry = spr.frameStart[frameIdx] + partIdx;
        int cacheIdx = spr.frameData[partEntry << 2] & 255;
        spr.setPalette(palette);
        spr.decodePixels(GameScreen.imageBytes, cacheIdx, filtered, (flags & 4) != 0);
        int x = spr.getFrameX(frameIdx, partIdx);
        int y = spr.getFrameY(frameIdx, partIdx);
        int w = spr.getFrameWidth(frameIdx, partIdx);
        int h = spr.getFrameHeight(frameIdx, partIdx);
        if ((flags & 4) != 0) { x >>= 1; y >>= 1; w >>= 1; h >>= 1; }
        // Image2D.set needs a mutable Image2D, such as the one rasterize makes from a width and
        // height.
        target.set(x, y, w, h, GameScreen.imageBytes);
    }

    // Loads group 0 textures and sprites from /res/
    public static int loadResourceBatch(int maxItems) {
        // Loads group 0 slots from /res/, with the same cap and -1 or 0 results as loadBatch. It
        // reads only cursorItem, so a cursor left by another batch function sets its start.
        if (maxItems < 0) resetCursor();
        int processed = 0;
        for (int i = cursorItem; i < groupSizes[0]; i++) {
            cursorItem = i;
            if (maxItems > 0 && processed >= maxItems) return -1;
            if (textures[0][i] != null && !loaded[0][i]) {
                Image img = null;
                try {
                    img = GameScreen.loadImage("/res/" + resourceNames[i] + ".png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                widths[0][i] = (short)img.getWidth();
                heights[0][i] = (short)img.getHeight();
                images[0][i] = new Image2D(
                    hasAlpha[0][i] ? Image2D.RGBA : Image2D.RGB, img);
                textures[0][i].setImage(images[0][i]);
            } else if (sprites[0][i] != null && !loaded[0][i]) {
                // The .tex file lands in GameScreen.imageBytes, which loadData then parses from
                // offset 0.
                GameScreen.loadFile("/res/" + resourceNames[i] + ".tex");
                sprites[0][i].loadData(GameScreen.imageBytes, 0);
            } else continue;
            loaded[0][i] = true;
            processed++;
        }
        // Leaves the cursor at the end, so later calls do nothing until it is reset.
        cursorItem = groupSizes[0];
        return 0;
    }

    /**
     * Must run after loading, since texture entries copy sizes from the slot arrays and sprite
     * entries draw from loaded sprite data. Only sprite entries count toward maxItems. Each
     * visited entry is removed from the list.
     */
    public static int processEntries(int maxItems) {
        if (maxItems < 0) resetCursor();
        int processed = 0;
        for (int i = cursorItem; i < 1000; i++) {
            cursorItem = i;
            if (maxItems > 0 && processed >= maxItems) return -1;
            if (entries[i] == null) continue;
            TextureCache e = entries[i];
            if ((e.flags & 1) != 0) {
                // With bit 1 set, the entry is not drawn but still counts toward the cap.
                if ((e.flags & 2) == 0) e.rasterize();
                processed++;
            } else {
                e.width = widths[e.group][e.slot];
                e.height = heights[e.group][e.slot];
            }
            entries[i] = null;
        }
        // After a full pass the list is empty, so create fills it again from index 0.
        count = 0;
        cursorItem = 1000;
        return 0;
    }

    /**
     * Drops every slot's image, texture, sprite and loaded flag; the entries list and cursors are
     * left as they are.
     */
    public static void clearAll() {
        for (int g = 0; g < 3; g++)
            for (int i = 0; i < 200; i++) {
                images[g][i] = null;
                textures[g][i] = null;
                if (sprites[g][i] != null) {
                    sprites[g][i].release();
                    sprites[g][i] = null;
                }
                loaded[g][i] = false;
            }
        System.gc();
    }

    /**
     * Clears only sprite slots; texture slots and their loaded flags stay, and a cleared sprite
     * slot stays empty until create registers it again.
     */
    public static void releaseSprites() {
        for (int g = 0; g < 3; g++)
            for (int i = 0; i < 200; i++)
                if (sprites[g][i] != null) {
                    sprites[g][i].release();
                    sprites[g][i] = null;
                    loaded[g][i] = false;
                }
        System.gc();
    }

    public static void resetCursor() {
        cursorGroup = 0;
        cursorItem = 0;
        // Forgets the open group, so the next read in loadBatch opens its folder again.
        openGroup = -1;
    }

    // --- Instance fields ---
    SpriteRenderer sprite;
    Texture2D texture;
    Image2D image;
    /**
     * Set by rasterize for sprite entries and copied from the slot arrays by processEntries for
     * texture entries.
     */
    short width, height;
    byte flags;    // bit0=sprite, bit1=skip rasterize, bit2=half-scale
    short slot;
    /**
     * group and slot locate the shared slot; blend is the palette index; frame is the sprite frame
     * that rasterize draws, set to 0 by create.
     */
    byte group, blend, frame;

    public static int openGroup = -1;  // currently open resource group (-1 = none open)

    final void render(Image2D target, int palette, int frame, boolean filtered) {
        for (int p = 0; p < sprite.getPartCount(frame); p++)
            renderPart(target, sprite, frame, p, palette, filtered);
    }

    /**
     * Also clears the shared slot, so other entries on the same group and slot lose their texture
     * and sprite as well. The texture gets the placeholder first, so anything still holding that
     * Texture2D shows it.
     */
    public final void release() {
        if (texture != null) texture.setImage(blankImage);
        sprite = null;
        image = null;
        texture = null;
        images[group][slot] = null;
        textures[group][slot] = null;
        if (sprites[group][slot] != null) {
            sprites[group][slot].release();
            sprites[group][slot] = null;
        }
        loaded[group][slot] = false;
    }

    final void setBlend(int val) { blend = (byte)val; }

    TextureCache() {}

    // Sprite frame composited over the next rasterized entry
    static SpriteRenderer pendingSprite = null;
    /**
     * Frame and palette for pendingSprite; it is cleared after one rasterize, in both upload
     * paths.
     */
    static int pendingFrame = -1;
    static int pendingIndex = -1;

    /**
     * Draws this entry's sprite frame into an image and attaches it to its texture, either by
     * writing RGB bytes straight into a mutable Image2D or by drawing through a Graphics.
     */
    final void rasterize() {
        width = (short)sprite.getFrameAdvance(frame);
        height = (short)sprite.getFrameAdvanceY(frame);
        // Half scale shifts right, so a width of 65 becomes 32.
        if ((flags & 4) != 0) { width >>= 1; height >>= 1; }

        if (Config.directPixelUpload) {
            // The image is made only once per entry and reused, keeping the size of the first
            // call.
            if (image == null) {
                System.gc();
                image = new Image2D(Image2D.RGB, width, height);
            }

            if (pendingSprite != null) {
                // Alpha-blend the pending frame over the parts of this frame it overlaps
                try {
                    pendingSprite.setPalette(pendingIndex);

                    // Region covered by the pending frame
                    int pendX = pendingSprite.getFrameX(pendingFrame, 0);
                    int pendY = pendingSprite.getFrameY(pendingFrame, 0);
                    // Width runs from part 0's x to the frame advance: advance 40 with x 8 gives
                    // 32 columns starting at 8.
                    int pendW = pendingSprite.getFrameAdvance(pendingFrame) - pendX;
                    int pendH = pendingSprite.getFrameAdvanceY(pendingFrame) - pendY;
                    // Halving here follows GameScreen.hasHighlight, not this entry's bit 2.
                    if (GameScreen.hasHighlight) {
                        pendX >>= 1; pendY >>= 1; pendW >>= 1; pendH >>= 1;
                    }

                    // Decode the pending frame's first part into rowBuffer
                    int pendDataIdx = pendingSprite.frameStart[pendingFrame] << 2;
                    int pendCacheIdx = pendingSprite.frameData[pendDataIdx] & 255;
                    // decodeFrame yields ARGB ints, with alpha in the top byte as read below.
                    int[] pendPixels = pendingSprite.decodeFrame(pendCacheIdx, 0);
                    SpriteRenderer.rowBuffer = pendPixels;

                    // Render new frame parts and blend the pending frame into them
                    sprite.setPalette(blend);
                    // The part count and decode index come from frame 0 of this sprite, while
                    // positions come from frame.
                    int parts = sprite.getPartCount(0);
                    // Counts pending columns already used by earlier overlapping parts, so parts
                    // side by side take consecutive column ranges of the pending frame.
                    int matchCol = 0;
                    for (int p = 0; p < parts; p++) {
                        int fi = sprite.frameStart[0] + p;
                        int ci = sprite.frameData[fi << 2] & 255;
                        sprite.decodePixels(GameScreen.imageBytes, ci, false, (flags & 4) != 0);

                        int px = sprite.getFrameX(frame, p);
                        int py = sprite.getFrameY(frame, p);
                        int pw = sprite.getFrameWidth(frame, p);
                        int ph = sprite.getFrameHeight(frame, p);
                        if ((flags & 4) != 0) { px >>= 1; py >>= 1; pw >>= 1; ph >>= 1; }

                        // Check if part overlaps with the pending region
                        if (pendX < px + pw && pendX + pendW > px) {
                            // Example: part px 0, pw 32 and pending pendX 20, pendW 24 give
                            // ovStart 20 and ovW 12; the next part at px 32 gives ovStart 0 and
                            // ovW 44 - 32 = 12, reading pending columns 12 to 23.
                            int left = (px + pw < pendX ? px + pw : pendX) - px;
                            int ovStart = 0 > left ? 0 : left;
                            int ovEnd = px + pw < pendX + pendW ? px + pw : pendX + pendW;
                            int ovW = ovEnd - (px > pendX ? px : pendX);
                            int ovH = pendH;

                            for (int my = 0; my < ovH; my++) {
                                for (int mx = 0; mx < ovW; mx++) {
                                    // Source pixel in the pending frame
                                    int sx;
                                    int sy;
                                    int stride;
                                    if (GameScreen.hasHighlight) {
                                        // With hasHighlight set, the pending frame is read at
                                        // every second column. The row offset uses pendW directly,
                                        // because stride is set to 2.
                                        sx = (matchCol + mx) * 2;
                                        // With pendW halved to 10 from a 20-wide source, column 3
                                        // and my 1 give srcIdx 6 + 10 * 2 = 26, which is row 1,
                                        // column 6 of the full frame.
                                        sy = my * pendW;
                                        stride = 2;
                                    } else {
                                        sx = matchCol + mx;
                                        sy = my;
                                        stride = pendW;
                                    }
                                    int srcIdx = sx + sy * stride;

                                    // Target pixel in imageBytes
                                    int ti = (mx + ovStart + (my + pendY) * pw) * 3;

                                    // Blend pending pixel over new pixel
                                    int pixel = SpriteRenderer.rowBuffer[srcIdx];
                                    int a = pixel >> 24 & 255;
                                    // Pixels with zero alpha leave the part as it was. bg 0,
                                    // source 200 and a 128 give 0 + 200 * 128 >> 8 = 100; a 255
                                    // gives 199.
                                    if (a > 0) {
                                        int bg = GameScreen.imageBytes[ti + 0] & 255;
                                        GameScreen.imageBytes[ti + 0] = (byte)(bg + (((pixel >> 16 & 255) - bg) * a >> 8));
                                        bg = GameScreen.imageBytes[ti + 1] & 255;
                                        GameScreen.imageBytes[ti + 1] = (byte)(bg + (((pixel >> 8 & 255) - bg) * a >> 8));
                                        bg = GameScreen.imageBytes[ti + 2] & 255;
                                        GameScreen.imageBytes[ti + 2] = (byte)(bg + (((pixel & 255) - bg) * a >> 8));
                                    }
                                }
                            }
                            matchCol += ovW;
                        }
                        // Every part is uploaded, whether or not the pending frame overlapped it.
                        image.set(px, py, pw, ph, GameScreen.imageBytes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Cleared after the try, so a failed blend is not retried on the next entry.
                pendingSprite = null;
            } else {
                renderSprite(sprite, frame, false);
            }
        } else {
            // The texture and field let go of the old image before gc, so its memory can be
            // reclaimed before the new one is made.
            texture.setImage(blankImage);
            image = null;
            System.gc();
            Image img = Image.createImage(width, height);
            Graphics g = img.getGraphics();
            sprite.setPalette(blend);
            sprite.setPaletteAlpha(blend, 255);
            sprite.drawFrame(g, frame, 0, 0, 0);
            if (pendingSprite != null) {
                pendingSprite.setPalette(pendingIndex);
                // The pending frame is drawn over this entry's frame with its own palette.
                pendingSprite.drawFrame(g, pendingFrame, 0, 0, 0);
                pendingSprite = null;
            }
            image = new Image2D(Image2D.RGB, img);
        }
        // Both paths end here, attaching the finished image to this entry's texture.
        texture.setImage(image);
    }
}
