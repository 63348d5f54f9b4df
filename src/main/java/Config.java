/**
 * Device configuration of this host: a generic MIDP 2.0 phone (176x220 or 240x320) with a
 * JSR-184 renderer stand-in and without the Nokia UI API. Every value is a constant.
 */
public final class Config
{

    /** No com.nokia.mid.ui here: SpriteRenderer draws through lcdui Images and drawRGB. */
    public static final boolean directGraphicsSupported = false;

    /** Sprite textures are decoded to RGB bytes and uploaded with Image2D.set. */
    public static final boolean directPixelUpload = true;

    /** The 3D renderer is a stand-in that draws nothing, so the backdrops are drawn in 2D. */
    public static final boolean useSprites = false;

    /** The far backdrop is used at its own size (no rescale to the screen). */
    public static final boolean useMipmaps = false;

    /** Road index buffers span 35 strip pairs (45 when true). */
    public static final boolean highDetail = false;

    /** When false, car body and wheel textures are rasterized at half size. */
    public static final boolean lowDetail = false;

    /** View range 8500 (12000 when true): object draw lists and the spawn gap of the rivals. */
    public static final boolean highSpeed = false;

    /** Sprite objects are drawn up to 2000 away (3000 when true). */
    public static final boolean longSpriteRange = false;

    /** Dust trails behind the player car (Effect kind 2, drawn in 2D). */
    public static final boolean extraEffects = true;

    /** Flattened shadow copies under road objects that have attribute 64. */
    public static final boolean shadowsEnabled = true;

    /** Texture filtering: nearest (linear when true). */
    public static final boolean linearFiltering = false;

    /** When true, UnitModel.renderAt skips its scale. */
    public static final boolean skipModelScale = false;

    /** Objects whose detail byte (0..255) is above this are skipped; 255 keeps them all. */
    public static final int detailLimit = 255;

    /** World units per renderer unit: vertex arrays use 1 / unitScale, translations pos / unitScale. */
    public static final float unitScale = 256f;
}
