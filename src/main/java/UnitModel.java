import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Renderable unit model with mesh data, vertex buffers and attachment transforms.
 *
 * <p>Two construction modes:</p>
 * <ul>
 *   <li><b>Root</b> — creates own {@link Transform}</li>
 *   <li><b>Child</b> — shares parent's Transform reference</li>
 * </ul>
 */
public final class UnitModel extends Entity {

    // ===== Static mesh data =====
    static short lastX;
    static short lastY;
    static short lastZ;

    // ===== Static unit lookup table =====
    // Index = unit type id, row = {texture index (or default color if > 1000), flags, priority, size, speed}.
    // Flags: 1, 2 = texture options, 4 = alpha blending, 8 = perspective correction,
    // 16 = back-face culling, 32 = dead flag.
    // A negative speed selects the default speed.
    static final short[][] unitTable = {
        /* 000 */ null,
        /* 001 */ null,
        /* 002 */ {27, 82, 0, 0, 30},
        /* 003 */ {28, 26, 0, 500, 70},
        /* 004 */ {29, 26, 0, 200, 70},
        /* 005 */ {30, 26, 0, 400, 70},
        /* 006 */ {31, 26, 0, 2000, 100},
        /* 007 */ {32, 74, 0, 500, 50},
        /* 008 */ {33, 66, 0, 0, 25},
        /* 009 */ {35, 26, 0, 5000, 100},
        /* 010 */ {66, 26, 0, 7000, 100},
        /* 011 */ {34, 90, 0, 8000, 150},
        /* 012 */ {36, 26, 0, 7000, 100},
        /* 013 */ {65, 90, 0, 0, 60},
        /* 014 */ {64, 90, 0, 0, 60},
        /* 015 */ {37, 88, 0, 0, 40},
        /* 016 */ {37, 88, 0, 0, 40},
        /* 017 */ {37, 88, 0, 0, 40},
        /* 018 */ {37, 88, 0, 0, 40},
        /* 019 */ {37, 88, 0, 0, 40},
        /* 020 */ {67, 90, 0, 5000, 100},
        /* 021 */ {68, 26, 0, 1200, 80},
        /* 022 */ null,
        /* 023 */ {39, 112, 0, 0, 40},
        /* 024 */ {40, 112, 0, 0, 40},
        /* 025 */ {41, 112, 0, 0, 40},
        /* 026 */ {43, 82, 0, 0, 25},
        /* 027 */ {42, 18, 0, 0, 25},
        /* 028 */ null,
        /* 029 */ {63, 18, 0, 24000, 160},
        /* 030 */ {45, 2, 0, 16000, 260},
        /* 031 */ {44, 114, 0, 0, 40},
        /* 032 */ {47, 26, 0, 2500, 80},
        /* 033 */ {48, 26, 0, 1200, 50},
        /* 034 */ {49, 26, 0, 2500, 50},
        /* 035 */ {50, 26, 0, 5000, 120},
        /* 036 */ {51, 26, 0, 2500, 80},
        /* 037 */ {52, 26, 0, 4500, 60},
        /* 038 */ {53, 26, 0, 2500, 120},
        /* 039 */ {54, 26, 0, 2500, 120},
        /* 040 */ {55, 26, 0, 2500, 60},
        /* 041 */ {56, 66, 0, 0, 40},
        /* 042 */ {57, 66, 0, 0, 40},
        /* 043 */ {57, 66, 0, 0, 40},
        /* 044 */ {58, 18, 0, 12000, 160},
        /* 045 */ {69, 18, 0, 12000, 120},
        /* 046 */ {59, 80, 0, 0, 50},
        /* 047 */ {60, 18, 0, 0, 50},
        /* 048 */ {61, 82, 0, 0, 50},
        /* 049 */ {62, 72, 0, 2000, 50},

        /* 050 */ null, /* 051 */ null, /* 052 */ null, /* 053 */ null, /* 054 */ null,
        /* 055 */ null, /* 056 */ null, /* 057 */ null, /* 058 */ null, /* 059 */ null,
        /* 060 */ null, /* 061 */ null, /* 062 */ null, /* 063 */ null, /* 064 */ null,
        /* 065 */ null, /* 066 */ null, /* 067 */ null, /* 068 */ null, /* 069 */ null,
        /* 070 */ null, /* 071 */ null, /* 072 */ null, /* 073 */ null, /* 074 */ null,
        /* 075 */ null, /* 076 */ null, /* 077 */ null, /* 078 */ null, /* 079 */ null,
        /* 080 */ null, /* 081 */ null, /* 082 */ null,

        /* 083 */ {111, 64, 2, 200, -1},
        /* 084 */ {111, 64, 3, 200, -1},
        /* 085 */ {112, 64, 4, 200, -1},
        /* 086 */ {111, 64, 6, 200, -1},
        /* 087 */ {111, 64, 5, 200, -1},

        /* 088 */ null, /* 089 */ null, /* 090 */ null, /* 091 */ null, /* 092 */ null,
        /* 093 */ null, /* 094 */ null, /* 095 */ null, /* 096 */ null, /* 097 */ null,
        /* 098 */ null,

        /* 099 */ {82, 80, 0, 0, 30},
        /* 100 */ {71, 24, 0, 4000, 100},
        /* 101 */ {73, 24, 0, 4000, 100},
        /* 102 */ {74, 24, 0, 4000, 100},
        /* 103 */ {72, 24, 0, 4000, 100},
        /* 104 */ null,
        /* 105 */ {75, 16, 0, 0, 40},
        /* 106 */ {71, 16, 0, 4000, 100},
        /* 107 */ {78, 24, 0, 0, 100},
        /* 108 */ {84, 88, 0, 8000, 150},
        /* 109 */ {85, 24, 0, 16000, 120},
        /* 110 */ {81, 64, 0, 0, 35},
        /* 111 */ {87, 24, 0, 4000, 100},
        /* 112 */ {83, 64, 0, 0, 35},
        /* 113 */ {79, 24, 0, 0, 100},
        /* 114 */ {77, 64, 0, 0, 40},
        /* 115 */ {76, 24, 0, 4000, 100},
        /* 116 */ {70, 72, 0, 8000, 120},
        /* 117 */ {70, 64, 0, 10000, 120},
        /* 118 */ {80, 8, 0, 8000, 120},
        /* 119 */ {86, 8, 0, 5000, 120},
        /* 120 */ {86, 8, 0, 5000, 120},

        /* 121 */ null, /* 122 */ null, /* 123 */ null, /* 124 */ null, /* 125 */ null,
        /* 126 */ null, /* 127 */ null, /* 128 */ null, /* 129 */ null, /* 130 */ null,
        /* 131 */ null, /* 132 */ null, /* 133 */ null, /* 134 */ null, /* 135 */ null,
        /* 136 */ null, /* 137 */ null, /* 138 */ null, /* 139 */ null, /* 140 */ null,
        /* 141 */ null, /* 142 */ null, /* 143 */ null, /* 144 */ null, /* 145 */ null,
        /* 146 */ null, /* 147 */ null, /* 148 */ null, /* 149 */ null,

        /* 150 */ {107, 16, 0, 0, 50},
        /* 151 */ {108, 16, 0, 0, 50},
        /* 152 */ {109, 16, 0, 0, 50},
        /* 153 */ {1, 25, 0, 0, -1},
        /* 154 */ {17, 25, 0, 0, -1},
        /* 155 */ {110, 16, 0, 0, -1},
        /* 156 */ null,
        /* 157 */ null,
        /* 158 */ {2, 17, 0, 0, -1},
        /* 159 */ null,
        /* 160 */ {3, 17, 0, 0, -1},
        /* 161 */ null,
        /* 162 */ {4, 17, 0, 0, -1},
        /* 163 */ null,
        /* 164 */ {5, 17, 0, 0, -1},
        /* 165 */ null,
        /* 166 */ {6, 17, 0, 0, -1},
        /* 167 */ null,
        /* 168 */ {7, 17, 0, 0, -1},
        /* 169 */ null,
        /* 170 */ {8, 17, 0, 0, -1},
        /* 171 */ null,
        /* 172 */ {9, 25, 0, 0, -1},
        /* 173 */ null,
        /* 174 */ {22, 25, 0, 0, -1},
        /* 175 */ {12, 25, 0, 0, -1},
        /* 176 */ {13, 25, 0, 0, -1},
        /* 177 */ {14, 25, 0, 0, -1},
        /* 178 */ {15, 25, 0, 0, -1},
        /* 179 */ {16, 25, 0, 0, -1},
        /* 180 */ {18, 25, 0, 0, -1},
        /* 181 */ {19, 25, 0, 0, -1},
        /* 182 */ {10, 17, 0, 0, -1},
        /* 183 */ {10, 1, 0, 0, -1},
        /* 184 */ {0, 17, 0, 0, -1},
        /* 185 */ {162, 16, 0, 0, -1},
        /* 186 */ {11, 25, 0, 0, -1},
        /* 187 */ {114, 0, 0, 0, -1},
        /* 188 */ {20, 25, 0, 0, -1},
        /* 189 */ {21, 25, 0, 0, -1},
        /* 190 */ {23, 25, 0, 0, -1},
        /* 191 */ {24, 25, 0, 0, -1},
        /* 192 */ null,
        /* 193 */ null,
        /* 194 */ null,
        /* 195 */ {25, 24, 0, 0, -1},
        /* 196 */ {26, 28, 0, 0, -1},
        /* 197 */ {25, 0, 0, 0, -1},
        /* 198 */ null,

        /* 199 */ {100, 80, 0, 0, 30},
        /* 200 */ {92, 24, 0, 4000, 100},
        /* 201 */ {93, 24, 0, 4000, 100},
        /* 202 */ {89, 88, 0, 0, 35},
        /* 203 */ {99, 64, 0, 0, 35},
        /* 204 */ {94, 24, 0, 4000, 200},
        /* 205 */ {101, 88, 0, 8000, 200},
        /* 206 */ {98, 80, 0, 0, 35},
        /* 207 */ {89, 80, 0, 0, 35},
        /* 208 */ {89, 80, 0, 0, 35},
        /* 209 */ {89, 80, 0, 0, 35},
        /* 210 */ {89, 80, 0, 0, 35},
        /* 211 */ {88, 24, 0, 4000, 180},
        /* 212 */ {90, 80, 0, 0, 35},
        /* 213 */ {56, 64, 0, 0, 30},
        /* 214 */ {98, 80, 0, 0, 30},
        /* 215 */ {95, 24, 0, 4000, 100},
        /* 216 */ {97, 24, 0, 4000, 100},
        /* 217 */ {91, 16, 0, 0, 80},
        /* 218 */ {96, 24, 0, 4000, 100},
        /* 219 */ {102, 24, 0, 4000, 100},
        /* 220 */ {103, 24, 0, 4000, 100},
        /* 221 */ {104, 80, 0, 0, 35},
        /* 222 */ {105, 24, 0, 4000, 100},
        /* 223 */ {106, 72, 0, 4000, 100},

        /* 224 */ null, /* 225 */ null, /* 226 */ null, /* 227 */ null, /* 228 */ null,
        /* 229 */ null, /* 230 */ null, /* 231 */ null, /* 232 */ null, /* 233 */ null,
        /* 234 */ null, /* 235 */ null, /* 236 */ null,

        /* 237 */ {163, 16, 0, 0, -1},
        /* 238 */ {163, 16, 0, 0, -1},
        /* 239 */ {163, 16, 0, 0, -1},
        /* 240 */ {163, 16, 0, 0, -1},
        /* 241 */ {163, 16, 0, 0, -1},
        /* 242 */ {163, 16, 0, 0, -1},
        /* 243 */ {163, 16, 0, 0, -1},
        /* 244 */ {163, 16, 0, 0, -1},
        /* 245 */ {163, 16, 0, 0, -1},
        /* 246 */ {163, 16, 0, 0, -1},
        /* 247 */ {163, 16, 0, 0, -1},
        /* 248 */ {163, 16, 0, 0, -1},
        /* 249 */ {113, 16, 0, 0, -1},
        /* 250 */ {113, 16, 0, 0, -1},
        /* 251 */ {113, 16, 0, 0, -1},
        /* 252 */ {115, 24, 0, 0, -1},
        /* 253 */ {116, 8, 0, 0, -1},
        /* 254 */ {17, 25, 0, 0, -1},
        /* 255 */ {163, 16, 0, 0, -1},
        /* 256 */ {163, 16, 0, 0, -1},
        /* 257 */ {1, 17, 0, 0, -1},
        /* 258 */ {163, 16, 0, 0, -1},
        /* 259 */ {2, 17, 0, 0, -1},
        /* 260 */ {163, 16, 0, 0, -1},
        /* 261 */ {3, 17, 0, 0, -1},
        /* 262 */ {163, 16, 0, 0, -1},
        /* 263 */ {4, 17, 0, 0, -1},
        /* 264 */ {163, 16, 0, 0, -1},
        /* 265 */ {5, 17, 0, 0, -1},
        /* 266 */ {163, 16, 0, 0, -1},
        /* 267 */ {6, 17, 0, 0, -1},
        /* 268 */ {163, 16, 0, 0, -1},
        /* 269 */ {7, 17, 0, 0, -1},
        /* 270 */ {163, 16, 0, 0, -1},
        /* 271 */ {8, 17, 0, 0, -1},
        /* 272 */ {163, 16, 0, 0, -1},
        /* 273 */ {9, 17, 0, 0, -1},
        /* 274 */ {22, 25, 0, 0, -1},
        /* 275 */ {12, 25, 0, 0, -1},
        /* 276 */ {13, 25, 0, 0, -1},
        /* 277 */ {14, 25, 0, 0, -1},
        /* 278 */ {15, 25, 0, 0, -1},
        /* 279 */ {16, 25, 0, 0, -1},
        /* 280 */ {18, 25, 0, 0, -1},
        /* 281 */ {19, 25, 0, 0, -1},
        /* 282 */ null, /* 283 */ null, /* 284 */ null,
        /* 285 */ {0, 17, 0, 0, -1},
        /* 286 */ {11, 25, 0, 0, -1},
        /* 287 */ null,
        /* 288 */ {20, 25, 0, 0, -1},
        /* 289 */ {21, 25, 0, 0, -1},
        /* 290 */ {23, 25, 0, 0, -1},
        /* 291 */ {24, 25, 0, 0, -1},

        /* 292 */ null, /* 293 */ null, /* 294 */ null, /* 295 */ null, /* 296 */ null,
        /* 297 */ null, /* 298 */ null,

        /* 299 */ {117, 64, 0, 0, 40},
        /* 300 */ {118, 24, 0, 6000, 100},
        /* 301 */ {119, 64, 0, 0, 50},
        /* 302 */ {120, 64, 0, 0, 43},
        /* 303 */ {121, 24, 0, 6000, 100},
        /* 304 */ {122, 64, 0, 0, 43},
        /* 305 */ {123, 64, 0, 3000, 50},
        /* 306 */ {124, 24, 0, 6000, 240},
        /* 307 */ {56, 64, 0, 0, 30},
        /* 308 */ {119, 64, 0, 0, 50},
        /* 309 */ {125, 24, 0, 6000, 100},
        /* 310 */ {126, 24, 0, 6000, 100},
        /* 311 */ {127, 72, 1, 2000, 100},
        /* 312 */ {128, 24, 0, 6000, 100},
        /* 313 */ {129, 64, 0, 0, 50},
        /* 314 */ {130, 24, 0, 6000, 120},
        /* 315 */ {131, 24, 0, 6000, 120},
        /* 316 */ {131, 24, 0, 6000, 120},
        /* 317 */ {132, 24, 0, 6000, 120},
        /* 318 */ {133, 24, 0, 6000, 120},

        /* 319 */ null, /* 320 */ null, /* 321 */ null, /* 322 */ null, /* 323 */ null,
        /* 324 */ null, /* 325 */ null, /* 326 */ null, /* 327 */ null, /* 328 */ null,
        /* 329 */ null, /* 330 */ null, /* 331 */ null, /* 332 */ null, /* 333 */ null,
        /* 334 */ null, /* 335 */ null, /* 336 */ null, /* 337 */ null, /* 338 */ null,
        /* 339 */ null, /* 340 */ null, /* 341 */ null, /* 342 */ null, /* 343 */ null,
        /* 344 */ null, /* 345 */ null, /* 346 */ null, /* 347 */ null, /* 348 */ null,

        /* 349 */ {139, 8, 0, 0, 100},
        /* 350 */ {140, 8, 0, 4000, 100},
        /* 351 */ {138, 8, 0, 6000, 120},
        /* 352 */ {141, 8, 0, 6000, 120},
        /* 353 */ {134, 8, 0, 4000, 100},
        /* 354 */ {135, 8, 0, 4000, 100},
        /* 355 */ {136, 8, 0, 4000, 100},
        /* 356 */ {142, 64, 0, 0, 45},
        /* 357 */ {143, 8, 0, 4000, 100},
        /* 358 */ {144, 8, 0, 4000, 100},
        /* 359 */ {145, 8, 0, 6000, 120},
        /* 360 */ {146, 8, 0, 4000, 100},
        /* 361 */ {139, 8, 0, 4000, 100},

        /* 362 */ null, /* 363 */ null, /* 364 */ null, /* 365 */ null, /* 366 */ null,
        /* 367 */ null, /* 368 */ null, /* 369 */ null, /* 370 */ null, /* 371 */ null,
        /* 372 */ null, /* 373 */ null, /* 374 */ null, /* 375 */ null, /* 376 */ null,
        /* 377 */ null, /* 378 */ null, /* 379 */ null, /* 380 */ null, /* 381 */ null,
        /* 382 */ null, /* 383 */ null, /* 384 */ null, /* 385 */ null, /* 386 */ null,
        /* 387 */ null, /* 388 */ null, /* 389 */ null, /* 390 */ null, /* 391 */ null,
        /* 392 */ null, /* 393 */ null, /* 394 */ null, /* 395 */ null, /* 396 */ null,
        /* 397 */ null, /* 398 */ null,

        /* 399 */ {149, 8, 0, 6000, 120},
        /* 400 */ {150, 8, 0, 6000, 120},
        /* 401 */ {151, 8, 0, 6000, 120},
        /* 402 */ {152, 8, 0, 6000, 120},
        /* 403 */ {153, 8, 0, 6000, 120},
        /* 404 */ {148, 8, 0, 6000, 120},
        /* 405 */ {147, 72, 0, 6000, 120},
        /* 406 */ {154, 8, 0, 0, 80},
        /* 407 */ {154, 8, 0, 0, 80},
        /* 408 */ {154, 8, 0, 0, 80},
        /* 409 */ {154, 8, 0, 0, 80},
        /* 410 */ {154, 8, 0, 0, 80},
        /* 411 */ {154, 8, 0, 0, 80},
        /* 412 */ {154, 8, 0, 0, 80},
        /* 413 */ {155, 8, 0, 6000, 120},
        /* 414 */ {156, 8, 0, 6000, 120},
        /* 415 */ {157, 8, 0, 4000, 80},
        /* 416 */ {158, 72, 0, 4000, 80},
        /* 417 */ {159, 8, 0, 4000, 120},
        /* 418 */ {156, 8, 0, 4000, 120},
        /* 419 */ {160, 8, 0, 4000, 120},
        /* 420 */ {161, 8, 0, 4000, 120},
    };

    /**
     * Mesh caches are indexed by type id, not by instance, so every unit of the same type shares
     * one vertex buffer and one strip array.
     */
    static VertexBuffer[]       vertexBuffers = new VertexBuffer[unitTable.length];
    static TriangleStripArray[] stripArrays   = new TriangleStripArray[unitTable.length];

    // Attachment point data per type, indexed [type][group][point], loaded from "/meshprop".
    static short[][][] positionX = new short[unitTable.length][][];
    static short[][][] positionY = new short[unitTable.length][][];
    static short[][][] positionZ = new short[unitTable.length][][];
    static short[][][] auxA      = new short[unitTable.length][][];
    static short[][][] auxB      = new short[unitTable.length][][];
    static short[][][] auxC      = new short[unitTable.length][][];
    static short[][][] auxD      = new short[unitTable.length][][];

    // Mesh extents per type (sum of absolute min and max per axis)
    static short[] extentX = new short[unitTable.length];
    static short[] extentZ = new short[unitTable.length];
    static short[] extentY = new short[unitTable.length];

    // Scratch transform reused for rotated and matrix-multiplied renders.
    static Transform scratchTransform = new Transform();
    static float[] matrixBuffer = new float[16];

    // Shared M3G state objects (static, reused across all units)
    private static PolygonMode      polygonMode     = new PolygonMode();
    private static CompositingMode  compositingMode = new CompositingMode();
    private static Appearance       appearance      = new Appearance();

    // Type id ranges; range i is stored in the resource meshPaths[i].
    static final int[] meshRanges = { 0, 28, 49, 99, 149, 199, 251, 299, 349, 399, 421, 9999999 };

    // ===== Instance state =====

    /** Axis components for the axis-angle rotation. */
    short axisX;
    short axisY;
    short axisZ;

    /** True if the pose was set from yaw/pitch/roll, false for axis-angle. */
    boolean useEulerAngles;

    short posX;
    short posY;
    short posZ;
    short yaw;
    short pitch;
    short roll;

    /** Axis-angle rotation angle. */
    short spin;

    short typeIndex = 0;                         // index into unitTable

    /** Extra rotation about the model's Y axis applied when drawing. */
    short turn = 0;

    /** Mirror along X when drawing. */
    boolean mirrored = false;

    /** Cull mode (default 160 = back-face culling). */
    int cullMode = 160;

    /** Blend mode (default 68 = replace). */
    int blendMode = 68;

    /** Depth write enable (default true). */
    boolean depthWrite = true;

    /** Depth test enable (default true). */
    boolean depthTest = true;

    /** Perspective correction enable (default true). */
    boolean perspectiveCorrect = true;

    /** Depth offset units (default 0). */
    int depthOffsetUnits = 0;

    /** Depth offset factor (default 0). */
    int depthOffsetFactor = 0;

    /** The M3G Transform for rendering this unit. */
    private Transform transform = null;

    /** Texture for this unit. */
    TextureCache sprite = null;

    /** Parent unit reference: non-null = child, shares parent's transform ref. */
    UnitModel parent = null;

    // ===== Constructors =====

    /** Create a root unit with its own transform and shared M3G state. */
    UnitModel() {
        super(0);
        transform = new Transform();
        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
    }

    /** Create a child unit that shares the parent's Transform reference. */
    UnitModel(UnitModel parent) {
        super(0);
        this.parent = parent;
        this.transform = parent.transform;
        appearance.setCompositingMode(compositingMode);
        appearance.setPolygonMode(polygonMode);
    }

    /**
     * Look up mesh resource name for a given type id.
     */
    static String meshPathFor(int id) {
        // Finds range [meshRanges[i], meshRanges[i+1]) containing id, returns meshPaths[i]
        for (int i = 0; i < meshRanges.length - 1; i++) {
            // Ranges are half-open: id 28 falls in the second range and is read from "/mesh2". The
            // final bound of 9999999 pairs with a tenth path that does not exist, so ids from 421
            // up fall in range 10, which is past the end of meshPaths.
            if (meshRanges[i] <= id && meshRanges[i + 1] > id)
                return meshPaths[i];
        }
        return null;
    }

    // Mesh resource names corresponding to meshRanges offsets.
    static final String[] meshPaths = { "/mesh1", "/mesh2", "/mesh3", "/mesh4", "/mesh5", "/mesh6", "/mesh7", "/mesh8", "/mesh9", "/mesh10" };

    /**
     * Set unit type, loading texture, mesh and attachment data as needed.
     * Configures culling, blend mode, and perspective correction from unit table flags.
     *
     * @param typeId  unit table row ID
     * @param tex     pre-loaded texture, or null to create one from the table
     */
    private void setType(int typeId, TextureCache tex) {
        this.typeIndex = (short) typeId;

        // Load sprite texture if not provided
        if (tex != null)
            sprite = tex;
        else {
            int textureIndex = unitTable[typeId][0];
            if (textureIndex < 1000 && textureIndex >= 0) {
                sprite = TextureCache.create(0, textureIndex,
                    hasAttribute(4), hasAttribute(2), 241, 241, hasAttribute(1), false);
            }
        }

        // Load mesh geometry if not already in static buffers
        if (!isLoaded(typeId)) {
            // The whole range resource is loaded, one entry is read by type id, and the cache is
            // cleared straight away, so each call reloads the resource file.
            GameScreen.loadResource(meshPathFor(typeId), true);
            decodeMesh(typeId, GameScreen.readResourceEntry(typeId, false));
            GameScreen.clearDataCache();
        }

        // Blend and cull values are only stored here; they reach the shared M3G objects when the
        // unit is drawn.
        setBlendMode(hasAttribute(4) ? 64 : 68);

        // Culling: flag 16 = back-face culling, else none
        setCullMode(hasAttribute(16) ? 160 : 162);

        perspectiveCorrect = hasAttribute(8);

        // Load attachment point data if not already loaded
        if (positionX[typeId] == null) {
            // Attachment data is loaded separately from geometry, so a type can have its mesh
            // loaded while positionX for it is still null.
            GameScreen.loadResource("/meshprop", true);
            decodeAttachPoints(typeId, GameScreen.readResourceEntry(typeId, false));
            GameScreen.clearDataCache();
        }
    }

    /** Apply depth offset to the shared compositing mode. */
    private void applyDepthOffset(int factor, int units) {
        // The compositing mode is shared by every unit, so this changes the state for whatever is
        // rendered next, not only for this unit.
        compositingMode.setDepthOffset(factor, units);
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    /**
     * Decode attachment point data from the {@code /meshprop} resource entry.
     * Does nothing if the data for this id is already loaded.
     *
     * <p>Data format: 6 groups. Each group: little-endian u16 count, then count
     * records of 14 bytes each (7 little-endian shorts).</p>
     */
    static void decodeAttachPoints(int id, byte[] data) {
        int pos = 0;
        boolean initialized = false;

        // Groups whose count is zero keep a null array, and if all six are empty positionX[id]
        // stays null, so the next load attempt decodes the entry again.
        if (positionX[id] == null) {
            for (int group = 0; group < 6; group++) {
                // Each record takes 14 bytes, so a group with count 3 uses 2 + 42 bytes of the
                // entry.
                int count = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                if (count <= 0) continue;

                if (!initialized) {
                    positionX[id] = new short[6][];
                    positionY[id] = new short[6][];
                    positionZ[id] = new short[6][];
                    auxA[id]      = new short[6][];
                    auxB[id]      = new short[6][];
                    auxC[id]      = new short[6][];
                    auxD[id]      = new short[6][];
                    initialized = true;
                }

                positionX[id][group] = new short[count];
                positionY[id][group] = new short[count];
                positionZ[id][group] = new short[count];
                auxA[id][group]      = new short[count];
                auxB[id][group]      = new short[count];
                auxC[id][group]      = new short[count];
                auxD[id][group]      = new short[count];

                for (int v = 0; v < count; v++) {
                    // Values are read unsigned and then cast to short, so bytes 0xFF 0xFF give -1.
                    positionX[id][group][v] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    positionY[id][group][v] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    positionZ[id][group][v] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    auxA[id][group][v]      = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    auxB[id][group][v]      = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    auxC[id][group][v]      = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    auxD[id][group][v]      = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }
        }
    }

    /**
     * Decode mesh geometry from packed little-endian byte data.
     *
     * <p>Reads vertex positions and texture coordinates, then strip lengths and
     * vertex indices (only if the strip array is not built yet).</p>
     *
     * <p>The flags byte controls which values are 8-bit vs 16-bit.
     * Texture coordinates are scaled by 1/128 (8-bit) or 1/256 (16-bit).</p>
     */
    private void decodeMesh(int typeId, byte[] data) {
        int pos = 0;
        // This first field is the vertex count and sizes every array below. A
        // count of 5 gives 15 position values and 10 UV values.
        int vertexCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);

        int flags = data[pos++] & 0xFF;

        int shortPositionX     = flags & 1;
        int shortPositionY     = flags & 2;
        int shortPositionZ     = flags & 4;
        int shortTextureU      = flags & 8;
        int shortTextureV      = flags & 16;

        byte[] byteVertices = null;
        short[] shortVertices = null;
        byte[] byteTexCoord = null;
        short[] shortTexCoord = null;
        int bboxMinX = 999999, bboxMaxX = -999999;
        int bboxMinY = 999999, bboxMaxY = -999999;
        int bboxMinZ = 999999, bboxMaxZ = -999999;

        // Allocate vertex arrays based on position coordinate mode
        if (shortPositionX == 1 || shortPositionY == 2 || shortPositionZ == 4) {
            shortVertices = new short[vertexCount * 3];
        } else {
            byteVertices = new byte[vertexCount * 3];
        }

        // Allocate UV arrays based on texture coordinate mode
        if (shortTextureU == 8 || shortTextureV == 16) {
            shortTexCoord = new short[vertexCount * 2];
        } else {
            byteTexCoord = new byte[vertexCount * 2];
        }

        // Read vertex + UV pairs
        for (int i = 0; i < vertexCount; i++) {
            // Read vertex position (X and Z negated)
            short px = (short) -(shortPositionX == 1
                ? (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) : (byte) (data[pos++] & 0xFF));
            short py = (short)  (shortPositionY == 2
                ? (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) : (byte) (data[pos++] & 0xFF));
            short pz = (short) -(shortPositionZ == 4
                ? (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) : (byte) (data[pos++] & 0xFF));

            // Update bounding box
            if (px < bboxMinX) bboxMinX = px;
            if (px > bboxMaxX) bboxMaxX = px;
            if (py < bboxMinY) bboxMinY = py;
            if (py > bboxMaxY) bboxMaxY = py;
            if (pz < bboxMinZ) bboxMinZ = pz;
            if (pz > bboxMaxZ) bboxMaxZ = pz;

            if (shortVertices != null) {
                shortVertices[i * 3 + 0] = px;
                shortVertices[i * 3 + 1] = py;
                shortVertices[i * 3 + 2] = pz;
            } else {
                byteVertices[i * 3 + 0] = (byte) px;
                byteVertices[i * 3 + 1] = (byte) py;
                byteVertices[i * 3 + 2] = (byte) pz;
            }

            // Read texture coordinates (unsigned byte or short).
            short tu = (short) (shortTextureU == 8
                ? (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) : ((data[pos++] & 0xFF) & 0xFF));
            short tv = (short) (shortTextureV == 16
                ? (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) : ((data[pos++] & 0xFF) & 0xFF));

            // A few types use half the standard texture scale.
            if (typeIndex == 273 || typeIndex == 288 || typeIndex == 290) {
                tu = (short) (tu >> 1);
                tv = (short) (tv >> 1);
            }

            if (shortTexCoord != null) {
                shortTexCoord[i * 2 + 0] = tu;
                shortTexCoord[i * 2 + 1] = tv;
            } else {
                // Byte UVs are halved to fit the signed byte range, and the 1/128 scale below
                // makes up for that. For example, 200 is stored as 100, and 100/128 equals
                // 200/256, the same as the 16-bit path.
                byteTexCoord[i * 2 + 0] = (byte) (tu >> 1);
                byteTexCoord[i * 2 + 1] = (byte) (tv >> 1);
            }
        }

        // Store extents (sum of absolute min/max per axis)
        int extX = bboxMaxX < 0 ? -bboxMaxX : bboxMaxX;
        extX    += bboxMinX < 0 ? -bboxMinX : bboxMinX;
        extentX[typeIndex] = (short) extX;

        int extY = bboxMaxY < 0 ? -bboxMaxY : bboxMaxY;
        extY    += bboxMinY < 0 ? -bboxMinY : bboxMinY;
        extentY[typeIndex] = (short) extY;

        int extZ = bboxMaxZ < 0 ? -bboxMaxZ : bboxMaxZ;
        extZ    += bboxMinZ < 0 ? -bboxMinZ : bboxMinZ;
        extentZ[typeIndex] = (short) extZ;

        // Build triangle strip array (only if not already built)
        if (stripArrays[typeId] == null) {
            // Strip lengths
            int stripCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            int[] stripLengths = new int[stripCount];
            for (int i = 0; i < stripCount; i++) {
                // The first list holds strip lengths and the second holds vertex indices, which
                // matches the TriangleStripArray(int[] indices, int[] stripLengths) argument order
                // at the call below.
                stripLengths[i] = (flags & 32) == 32
                    ? (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                    : ((data[pos++] & 0xFF) & 0xFF);
            }

            // Vertex indices
            int indexCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            int[] vertexIndices = new int[indexCount];
            for (int i = 0; i < indexCount; i++) {
                vertexIndices[i] = (flags & 64) == 64
                    ? (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                    : ((data[pos++] & 0xFF) & 0xFF);
            }

            stripArrays[typeId] = new TriangleStripArray(vertexIndices, stripLengths);
        }

        // Build VertexArrays
        VertexArray positions;
        if (shortVertices != null) {
            positions = new VertexArray(vertexCount, 3, 2);
            positions.set(0, vertexCount, shortVertices);
        } else {
            positions = new VertexArray(vertexCount, 3, 1);
            positions.set(0, vertexCount, byteVertices);
        }

        VertexArray texCoords;
        if (shortTexCoord != null) {
            texCoords = new VertexArray(vertexCount, 2, 2);
            texCoords.set(0, vertexCount, shortTexCoord);
        } else {
            texCoords = new VertexArray(vertexCount, 2, 1);
            texCoords.set(0, vertexCount, byteTexCoord);
        }

        // Build VertexBuffer
        vertexBuffers[typeId] = new VertexBuffer();
        // Positions are scaled by 1/Config.unitScale. setEulerPose and the other pose setters divide
        // translations by the same factor, so mesh and world units agree.
        vertexBuffers[typeId].setPositions(positions, 1.0f / Config.unitScale, null);
        vertexBuffers[typeId].setTexCoords(0, texCoords, 1.0f / (shortTexCoord != null ? 256.0f : 128.0f), null);
        vertexBuffers[typeId].setNormals(null);
        vertexBuffers[typeId].setColors(null);

        // Default color: table value above 1000 is a color, otherwise white
        if (unitTable[typeId][0] > 1000)
            vertexBuffers[typeId].setDefaultColor(unitTable[typeId][0]);
        else
            vertexBuffers[typeId].setDefaultColor(-1);
    }

    /** Apply depth test enable to the shared compositing mode. */
    private void applyDepthTest(boolean enable) {
        compositingMode.setDepthTestEnable(enable);
        depthTest = enable;
    }

    /** Apply depth write enable to the shared compositing mode. */
    private void applyDepthWrite(boolean enable) {
        compositingMode.setDepthWriteEnable(enable);
        depthWrite = enable;
    }

    /** Apply perspective correction enable to the shared polygon mode. */
    private void setPerspectiveCorrection(boolean enable) {
        polygonMode.setPerspectiveCorrectionEnable(enable);
        perspectiveCorrect = enable;
    }

    /** Check if unit mesh data is loaded. */
    public static boolean isLoaded(int id) {
        return vertexBuffers[id] != null;
    }

    /** Apply cull mode to the shared polygon mode. */
    private void applyCullMode(int mode) {
        polygonMode.setCulling(mode);
        cullMode = mode;
    }

    /** Apply blend mode to the shared compositing mode. */
    private void applyBlendMode(int mode) {
        compositingMode.setBlending(mode);
        blendMode = mode;
    }

    /** Release mesh data, texture and transform of this unit's type. */
    @Override
    public final void release() {
        // Clear attachment point data
        if (positionX[typeIndex] != null) {
            for (int group = 0; group < positionX[typeIndex].length; group++) {
                positionX[typeIndex][group] = null;
                positionY[typeIndex][group] = null;
                positionZ[typeIndex][group] = null;
                auxA[typeIndex][group]      = null;
                auxB[typeIndex][group]      = null;
                auxC[typeIndex][group]      = null;
                auxD[typeIndex][group]      = null;
            }
            positionX[typeIndex] = null;
            positionY[typeIndex] = null;
            positionZ[typeIndex] = null;
            auxA[typeIndex]      = null;
            auxB[typeIndex]      = null;
            auxC[typeIndex]      = null;
            auxD[typeIndex]      = null;
        }

        parent = null;

        // Release vertex buffer arrays
        if (vertexBuffers[typeIndex] != null) {
            vertexBuffers[typeIndex].setNormals(null);
            vertexBuffers[typeIndex].setColors(null);
            vertexBuffers[typeIndex].setPositions(null, 0, null);
            vertexBuffers[typeIndex].setTexCoords(0, null, 0, null);
            vertexBuffers[typeIndex] = null;
        }

        // Release sprite
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }

        stripArrays[typeIndex] = null;
        // For a child unit, only this reference is cleared. The parent keeps its transform.
        transform = null;
        // The shared Appearance texture is cleared so it no longer refers to the released sprite.
        appearance.setTexture(0, null);
    }

    /**
     * Set depth offset factor and units.
     *
     * @param factor depth offset factor
     * @param units  depth offset units
     */
    public final void setDepthOffset(int factor, int units) {
        depthOffsetFactor = factor;
        depthOffsetUnits = units;
    }

    /**
     * Set world position with yaw/pitch/roll rotation (angles in units of 1/11.37 degree).
     * Ignored for child units.
     */
    public final void setEulerPose(int x, int y, int z, int yaw, int pitch, int roll) {
        // A child shares its parent's Transform object, so setting a pose here would move the
        // parent. The call is ignored, and the child's posX and related fields are not updated.
        if (parent != null) return; // child unit, skip transform
        transform.setIdentity();
        // Angles are in units of 1/11.37 degree, so 4096 units make a full turn (4096 / 11.37 ≈
        // 360). The -90 on yaw and the final +90 about X convert the mesh's Y-up axes to this Z-up
        // world.
        transform.postTranslate(x / Config.unitScale, y / Config.unitScale, z / Config.unitScale);
        transform.postRotate(yaw / 11.37f - 90, 0, 0, 1);
        if (pitch != 0) transform.postRotate(pitch / 11.37f, 1, 0, 0);
        if (roll != 0)  transform.postRotate(roll / 11.37f,  0, 1, 0);
        transform.postRotate(90, 1, 0, 0);
        posX = (short) x; posY = (short) y; posZ = (short) z;
        this.yaw = (short) yaw;
        this.pitch = (short) pitch;
        this.roll = (short) roll;
        this.useEulerAngles = true;
    }

    /**
     * Set world position with an arbitrary axis rotation. Ignored for child units.
     */
    @Override
    public final void setAxisPose(int x, int y, int z, int rotAngle, int axX, int axY, int axZ) {
        if (parent != null) return; // child unit, skip transform
        this.transform.setIdentity();
        this.transform.postTranslate(x / Config.unitScale, y / Config.unitScale, z / Config.unitScale);
        if (rotAngle != 0) {
            this.transform.postRotate(rotAngle / 11.37f,
                (float) axX, (float) axY, (float) axZ);
        }
        // The axis-angle path uses a fixed 180 about Z instead of the -90 yaw offset.
        // getAttachTransform chooses its branch through useEulerAngles to match.
        this.transform.postRotate(180, 0, 0, 1);
        this.transform.postRotate(90, 1, 0, 0);
        this.posX = (short) x;
        this.posY = (short) y;
        this.posZ = (short) z;
        this.spin = (short) rotAngle;
        this.axisX = (short) axX;
        this.axisY = (short) axY;
        this.axisZ = (short) axZ;
        this.useEulerAngles = false;
    }

    /**
     * Set type from already loaded mesh data, creating the texture from the table.
     */
    @Override
    public final void loadMesh(int typeId, byte[] data) {
        loadMeshWithSprite(typeId, data, null);
    }

    /**
     * Set type with the given mesh data and texture.
     * Decodes the mesh if not already loaded, sets up cull/blend/perspective from table.
     */
    public final void loadMeshWithSprite(int row, byte[] data, TextureCache tex) {
        // typeIndex must be set before hasAttribute and decodeMesh run, because both read it.
        this.typeIndex = (short) row;

        // Load sprite texture
        if (tex != null) {
            this.sprite = tex;
        } else {
            int textureIndex = unitTable[row][0];
            if (textureIndex < 1000 && textureIndex >= 0) {
                this.sprite = TextureCache.create(0,
                    textureIndex, hasAttribute(4), hasAttribute(2),
                    241, 241, hasAttribute(1), false);
            }
        }

        // Load mesh if not already loaded
        if (!isLoaded(row))
            decodeMesh(row, data);

        // Blending per flag 4, back-face culling per flag 16
        setBlendMode(hasAttribute(4) ? 64 : 68);
        setCullMode(hasAttribute(16) ? 160 : 162);
        perspectiveCorrect = hasAttribute(8);
    }

    /**
     * Render unit.
     *
     * <p>Applies cull mode, perspective correction, blend mode, depth test/write
     * and depth offset, sets texture on the shared Appearance, optionally applies
     * the extra turn rotation and mirroring, and renders the mesh.</p>
     */
    @Override
    public final void draw(Graphics3D g3d) {
        // Every draw reapplies all per-unit state to the shared mode objects, because the previous
        // unit drawn may have left different settings there.
        if (!active) return;

        // Apply state to shared objects
        applyCullMode(cullMode);
        setPerspectiveCorrection(perspectiveCorrect);
        applyBlendMode(blendMode);
        applyDepthTest(depthTest);
        applyDepthWrite(depthWrite);
        applyDepthOffset(depthOffsetFactor, depthOffsetUnits);

        // Set texture if available
        appearance.setTexture(0, sprite != null ? sprite.texture : null);

        // Turn rotation is applied to a scratch copy
        Transform renderXform;
        // The turn and the mirror are applied to a copy so repeated draws do not build up on the
        // unit's own transform, or on its parent's.
        if (turn != 0 || mirrored) {
            renderXform = scratchTransform;
            renderXform.set(transform);
            renderXform.postRotate(turn / 11.37f, 0, 1, 0);
        } else {
            renderXform = transform;
        }
        if (mirrored) {
            renderXform.postScale(-1, 1, 1);
        }

        // Render mesh
        g3d.render(vertexBuffers[typeIndex], stripArrays[typeIndex], appearance, renderXform);
    }

    /**
     * Render an untextured, single-color copy of the mesh oriented towards a point.
     */
    public final void renderShadow(Graphics3D g3d, int targetX, int targetY, int color) {
        if (!active) return;

        // Angle towards the given point, used for the extra orientation matrix.
        int angle = FixedMath.angle(posX - targetX, posY - targetY) - 1024;
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);

        FixedMath.tempTransform.setIdentity();
        // Lifting Z by 20 world units keeps the shadow copy apart from the model in depth.
        FixedMath.tempTransform.postTranslate(posX / Config.unitScale, posY / Config.unitScale, (posZ + 20) / Config.unitScale);

        if (spin != 0)
            FixedMath.tempTransform.postRotate(spin / 11.37f, axisX, axisY, axisZ);

        FixedMath.fillShearMatrix(1, cosA, sinA, matrixBuffer);
        scratchTransform.set(matrixBuffer);
        FixedMath.tempTransform.postMultiply(scratchTransform);
        FixedMath.tempTransform.postRotate(180, 0, 0, 1);
        FixedMath.tempTransform.postRotate(90, 1, 0, 0);

        // Set shadow rendering state (stash old state to restore later)
        boolean oldDepthTest = appearance.getCompositingMode().isDepthTestEnabled();
        int oldBlend = appearance.getCompositingMode().getBlending();
        appearance.getCompositingMode().setBlending(64); // ALPHA
        int oldCull = appearance.getPolygonMode().getCulling();
        appearance.getPolygonMode().setCulling(162); // Culling off
        Texture2D oldTex = appearance.getTexture(0);
        appearance.setTexture(0, null);
        // The default color is set on the shared per-type vertex buffer, so it is restored too.
        int oldColor = vertexBuffers[typeIndex].getDefaultColor();
        vertexBuffers[typeIndex].setDefaultColor(color);

        // Render shadow
        g3d.render(vertexBuffers[typeIndex], stripArrays[typeIndex], appearance, FixedMath.tempTransform);

        // Restore previous render settings
        appearance.getPolygonMode().setCulling(oldCull);
        appearance.getCompositingMode().setBlending(oldBlend);
        appearance.getCompositingMode().setDepthTestEnable(oldDepthTest);
        appearance.setTexture(0, oldTex);
        vertexBuffers[typeIndex].setDefaultColor(oldColor);
    }

    /**
     * Render with full position/rotation/scale.
     *
     * <p>Constructs a transform from translate and rotate, post-multiplies
     * an orientation matrix towards the target point, optionally scales,
     * and renders with shared state.</p>
     */
    public final void renderAt(Graphics3D g3d, int x, int y, int z, int yaw, int pitch,
                                int targetX, int targetY,
                                float scaleX, float scaleY, float scaleZ, int color) {
        if (!active) return;

        // Compute orientation angle
        int angle = FixedMath.angle(x - targetX, y - targetY) - yaw + 1024;
        int cosA = FixedMath.cos(angle);
        int sinA = FixedMath.sin(angle);

        // This overwrites the unit's own transform, and for a child the parent's, with the pose
        // given here.
        transform.setIdentity();
        transform.postTranslate(x / Config.unitScale, y / Config.unitScale, z / Config.unitScale);
        transform.postRotate(yaw / 11.37f - 90, 0, 0, 1);
        if (pitch != 0) transform.postRotate(pitch / 11.37f, 1, 0, 0);

        FixedMath.fillShearMatrix(1, cosA, sinA, matrixBuffer);
        scratchTransform.set(matrixBuffer);
        transform.postMultiply(scratchTransform);

        // Scaling is skipped entirely when Config.skipModelScale is set.
        if (!Config.skipModelScale) {
            transform.postScale(scaleX, scaleY, scaleZ);
        }

        transform.postRotate(90, 1, 0, 0);

        // Set color and apply state
        vertexBuffers[typeIndex].setDefaultColor(color);
        applyCullMode(cullMode);
        setPerspectiveCorrection(perspectiveCorrect);
        applyBlendMode(blendMode);
        applyDepthTest(depthTest);
        applyDepthWrite(depthWrite);
        applyDepthOffset(depthOffsetFactor, depthOffsetUnits);

        appearance.setTexture(0, sprite != null ? sprite.texture : null);

        g3d.render(vertexBuffers[typeIndex], stripArrays[typeIndex], appearance, transform);
    }

    /**
     * Get attachment point transform.
     *
     * <p>Applies the unit's pose then translates by the attachment point position.</p>
     *
     * @param out    output transform
     * @param group  attachment group index
     * @param point  point index within the group
     * @param store  if true, store world position in lastX/lastY/lastZ
     * @param billboard if true, rebuild the transform at the point's position, rotated by the camera angle
     */
    public final void getAttachTransform(Transform out, int group, int point, boolean store, boolean billboard) {
        out.setIdentity();
        // Unlike setEulerPose, the translation here is not divided by Config.unitScale, so the result is
        // in the same units as posX and the attachment offsets.
        out.postTranslate(posX, posY, posZ);

        if (useEulerAngles) {
            out.postRotate(yaw / 11.37f - 90, 0, 0, 1);
            if (pitch != 0) out.postRotate(pitch / 11.37f, 1, 0, 0);
            if (roll != 0) out.postRotate(roll / 11.37f, 0, 1, 0);
            // In the Euler path the Y offset is negated, matching the Y-up to Z-up swap that the
            // pose rotations apply to the mesh.
            out.postTranslate(positionX[typeIndex][group][point], -positionY[typeIndex][group][point],
                positionZ[typeIndex][group][point]);
        } else {
            if (spin != 0) out.postRotate(spin / 11.37f, axisX, axisY, axisZ);
            out.postTranslate(positionX[typeIndex][group][point], positionY[typeIndex][group][point],
                positionZ[typeIndex][group][point]);
        }

        // Store world position
        if (store) {
            out.get(matrixBuffer);
            // Elements 3, 7 and 11 are the translation column of the row-major 4x4 matrix, which
            // is the point's position before any scaling by Config.unitScale.
            lastX = (short) matrixBuffer[3];
            lastY = (short) matrixBuffer[7];
            lastZ = (short) matrixBuffer[11];
        }

        if (billboard) {
            // Keep only the position, oriented by the camera angle
            out.get(matrixBuffer);
            out.setIdentity();
            // Here the stored position is divided by Config.unitScale to bring it into render units. Only
            // the billboard branch does this conversion.
            out.postTranslate(matrixBuffer[3] / Config.unitScale, matrixBuffer[7] / Config.unitScale,
                matrixBuffer[11] / Config.unitScale);
            out.postRotate(GameScreen.cameraAngle / 11.37f, 0, 0, 1);
            out.postRotate(90, 1, 0, 0);
        } else if (!store) {
            out.postRotate(90, 0, 0, 1);
            out.postRotate(90, 1, 0, 0);
        }
    }

    /**
     * Set depth test enable.
     */
    public final void setDepthTest(boolean enable) {
        this.depthTest = enable;
    }

    /**
     * Get unit size value.
     */
    @Override
    public final int getSize() {
        return unitTable[typeIndex][3];
    }

    /**
     * Decode attachment point data if not already loaded.
     */
    final void loadIfAbsent(int id, byte[] data) {
        if (positionX[id] == null)
            decodeAttachPoints(id, data);
    }

    /**
     * Set depth write enable.
     */
    public final void setDepthWrite(boolean enable) {
        this.depthWrite = enable;
    }

    /**
     * Test unit flag bits.
     * <pre>
     * return (unitTable[typeIndex][1] &amp; flag) &gt; 0;
     * </pre>
     */
    public final boolean hasAttribute(int flag) {
        // Flags come from column 1. Because the test is greater than zero, passing several bits
        // returns true if any one of them is set.
        return (unitTable[typeIndex][1] & flag) > 0;
    }

    /**
     * Get max speed from the table; negative table values select the default speed.
     */
    @Override
    public final int getDrawRange() {
        int speed = unitTable[this.typeIndex][4];
        if (speed < 0) {
            // A negative table speed selects a fixed default. Otherwise the table speed is
            // multiplied by 130 or 100, so a row speed of 70 gives 9100 or 7000.
            return Config.highSpeed ? 12000 : 8500;
        }
        return Config.highSpeed ? speed * 130 : speed * 100;
    }

    /**
     * Set cull mode.
     * @param mode cull mode (160 = back, 162 = none)
     */
    public final void setCullMode(int mode) {
        this.cullMode = mode;
    }

    /**
     * Set mirror flag.
     * @param mirror true = flip X axis during render
     */
    public final void setMirrored(boolean mirror) {
        this.mirrored = mirror;
    }

    /**
     * Set blend mode.
     * @param mode blend mode (64 = alpha, 68 = replace)
     */
    public final void setBlendMode(int mode) {
        this.blendMode = mode;
    }

    /** Dead flag check (flag 32). */
    @Override
    public final boolean isDead() {
        return hasAttribute(32);
    }

    /** Get priority value from the table. */
    @Override
    public final int getPriority() {
        return unitTable[typeIndex][2];
    }

    /** Set type, loading mesh and texture as needed. */
    @Override
    public final void setType(int typeId) {
        setType(typeId, null);
    }

    /** Set extra turn rotation applied when drawing. */
    @Override
    public final void setTurn(int angle) {
        // The value is stored in a short, so angles outside -32768..32767 wrap around.
        this.turn = (short) angle;
    }
}
