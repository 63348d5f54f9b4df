/*
 * Builds and draws a looping race road with M3G and answers geometry questions about it.
 * loadTrack, loadBackdrops and loadObjects parse little-endian data through the shared readPos
 * cursor, and each call continues where the previous one stopped. loadTrack turns the edge
 * vertices into the road mesh, the coloured edge strips and the per-segment walls. Each frame,
 * setPosition records the car's strip and setTilt an angle; updateTurn then derives turnDirection
 * and the index window offset from them, and renderBackdrop and renderRoad draw the sky layers,
 * road, walls and nearby objects. The distance, strip-search, height and get/blend helpers read
 * the same vertices and cumulative distances for other code, and releaseResources drops what the
 * loaders built.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class RoadScene {
    /**
     * Per road strip, the index window used when computeTurnDirection returns 1. It starts two
     * windows before the strip's own window, so it reaches well ahead of the car. Built in
     * buildStrips.
     */
    static short[] trailStrip;
    /**
     * Per road strip, the index window used when computeTurnDirection returns -1. It ends only a
     * few strips past the car's strip, so it mostly covers strips behind it.
     */
    static short[] leadStrip;
    /**
     * Appearance that roadBuffer is drawn with in renderRoad. loadSkyTexture sets it up, so that
     * call must come before the first renderRoad.
     */
    static Appearance skyAppearance;
    static TextureCache skyImage;
    /**
     * Heading of each strip, built in loadTrack and compared with tilt in computeTurnDirection.
     */
    static short[] stripAngle;
    /**
     * Segment that contains position, found by setPosition. renderRoad draws the walls of this
     * segment and of its two neighbours.
     */
    static int currentSegment;
    /**
     * Scale of the value lateralOffsetAt returns. It starts from segment 0 and setPosition changes
     * it only to positive per-segment values.
     */
    static int roadWidth;
    static int edgeMargin;
    /**
     * Current strip, kept in 0..stripCount-1 by setPosition. It indexes trailStrip, leadStrip,
     * stripAngle and the object lists, and it centres the findCrossingAhead search.
     */
    static int position;
    static int tilt;
    /**
     * Index window drawn this frame. It selects the stripIndexArrays and stripIndexBuffers entries
     * used by renderRoad.
     */
    static int offset;
    /**
     * renderObjects puts this back to -1, with tintValue 512, at the end of every call that
     * receives a non-null list.
     */
    static int tintState;
    static int tintValue;
    static int skyColor;
    static int groundColor;
    /**
     * Number of edge-strip samples. buildSideStrips sets it to maxStrips.
     */
    static int drawCount;
    /**
     * Read from the backdrop header. buildSideStrips uses it as the base width of the edge strips,
     * so the value present when loadTrack runs is the one built into the mesh.
     */
    static int speedScale;
    static int objectCount;
    static Entity[] objects;
    static short[] objectIds;
    /**
     * Strip each object stands at. loadObjects uses it to sort objects into leftObjects and
     * rightObjects.
     */
    static short[] objectPositions;
    /**
     * Per strip, indices into objects that renderRoad draws when turnDirection is 0 or 1. The
     * entry is null where no object is in range.
     */
    static short[][] leftObjects;
    /**
     * Per strip, indices into objects that renderRoad draws when turnDirection is 0 or -1. The
     * entry is null where no object is in range.
     */
    static short[][] rightObjects;
    /**
     * Drawn at each slot-1 attach point of a model. It is created only when GameScreen.itemValue
     * is 1, which is the same check renderObjects makes before using it.
     */
    static AnimatedSprite overlaySprite;
    static AnimatedSprite baseSprite;
    static SpriteRenderer farBackdrop;
    static int backdropWidth;
    static int backdropHeight;
    /**
     * Vertical parallax factor: renderBackdrop moves the far layer by cameraY times this value
     * divided by 3500. scrollSpeedB does the same for the near layer.
     */
    static int scrollSpeedA;
    static SpriteRenderer nearBackdrop;
    static int nearBackdropWidth;
    static int nearBackdropHeight;
    static int scrollSpeedB;
    /**
     * Screen y of the bottom of both backdrop layers when cameraY is 0.
     */
    static int horizonY;
    /**
     * -1, 0 or 1, taken from computeTurnDirection. It chooses the index window, the object lists
     * and the order in which walls are drawn.
     */
    static int turnDirection;
    public static Sprite3D backdropSpriteA;
    public static Sprite3D backdropSpriteB;
    public static Sprite3D backdropSpriteC;
    /**
     * Shared scratch transform. renderBackdrop resets and translates it before each sprite render.
     */
    public static Transform backdropTransform;
    static short segmentCount;
    /**
     * First strip of each segment, in ascending order. A segment ends where the next one starts,
     * and the last segment runs to stripCount.
     */
    static short[] segmentStart;
    static short[] segmentRoadWidth;
    static short[] segmentEdgeMargin;
    /**
     * U column of the road texture. A negative value keeps the previous column.
     */
    static short[] segmentTexU;
    static byte[] segmentDrift;
    static byte[] segmentDriftDirection;
    static short[] segmentDriftAccel;
    static int[] segmentTexture;
    static byte[] segmentVisible;
    /**
     * Colour filled below the near backdrop. It is also used for the alternate bands of the edge
     * strips.
     */
    static int[] segmentGroundColor;
    static int[] segmentColorA;
    static int[] segmentColorB;
    static byte[] segmentSideA;
    static byte[] segmentSideB;
    /**
     * Number of road strips. Each strip has two edge vertices, so vertices holds 2*stripCount
     * points.
     */
    static int stripCount;
    /**
     * For each strip s, holds x, y, z of vertex 2*s (the edge read by getX) followed by vertex
     * 2*s+1 (the edge read by getNextX). findStripCrossing, lateralOffsetAt and roadHeightAt index
     * it by vertex number, not by strip number.
     */
    static short[] vertices;
    /**
     * Cumulative distance per vertex along that vertex's own edge. Entry 2*s belongs to the first
     * edge and entry 2*s+1 to the second. stripDistance uses the first edge only.
     */
    static int[] segmentDistance;
    /**
     * Holds the vertex list twice in a row. An index window that starts near the last strip can
     * therefore run on into the copy of strip 0 and onward.
     */
    static VertexBuffer roadBuffer;
    /**
     * Number of index windows: one for every four strips, which is stripCount / 4 with the
     * remainder dropped.
     */
    static int maxStrips;
    /**
     * First road strip of each window, which is 4*i for window i.
     */
    static short[] stripIndex;
    static String[] textureNames;
    /**
     * Per side and segment. A positive value turns on that segment's wall and is also the texture
     * id passed to TextureCache.create.
     */
    static short[][] laneWidths;
    /**
     * Per side and segment, the wall height added to the edge z.
     */
    static short[][] laneOffsets;
    static short[][] laneBumps;
    /**
     * Road index windows, one per slot below maxStrips. They are built once and are not cleared by
     * releaseResources.
     */
    static IndexBuffer[] stripIndexBuffers;
    static PolygonMode roadPolygonMode;
    /**
     * Wall meshes indexed by side and then segment. An entry is null where the segment has no
     * wall.
     */
    static VertexBuffer[][] sideBuffers;
    static PolygonMode[][] sidePolygonModes;
    static Appearance[][] sideAppearances;
    static VertexBuffer[] stripBuffers;
    /**
     * Edge-strip index windows, parallel to stripIndexBuffers. They are also kept across tracks.
     */
    static IndexBuffer[] stripIndexArrays;
    static PolygonMode[] stripPolygonModes;
    static CompositingMode[] stripCompositing;
    static Appearance[] stripAppearances;
    /**
     * Shared read cursor into the track data. Every loader advances it, and none of them resets
     * it.
     */
    static int readPos;
    static byte[] rawData;

    /**
     * Distance travelled along the first edge going forward from strip1 to strip2, after both are
     * wrapped into 0..stripCount-1. It is 0 when both wrap to the same strip. When strip2 lies
     * before strip1, the path runs through the end of the list. For example, with stripCount 100,
     * strip1 90 and strip2 5, the result is d[10] + d[198] - d[180].
     */
    public static int stripDistance(int strip1, int strip2) {
        for (; strip1 >= stripCount; strip1 -= stripCount)
            ;
        for (; strip1 < 0; strip1 += stripCount)
            ;
        for (; strip2 >= stripCount; strip2 -= stripCount)
            ;
        for (; strip2 < 0; strip2 += stripCount)
            ;
        if (strip1 == strip2) {
            return 0;
        }
        if (strip2 > strip1) {
            return segmentDistance[strip2 * 2] - segmentDistance[strip1 * 2];
        }
        return (segmentDistance[strip2 * 2] + segmentDistance[segmentDistance.length - 2]) - segmentDistance[strip1 * 2];
    }

    /**
     * Projects (posX, posY) onto the segment from an even vertex to the vertex after it, which is
     * the line across the road at that strip. The result is scaled by roadWidth. An odd strip is
     * moved up to the next even vertex. A zero-length edge returns 0 rather than dividing by zero.
     */
    public static int lateralOffsetAt(int strip, int posX, int posY) {
        int shift = 0;
        if (!((strip & 1) == 0)) {
            shift = 1;
        }
        int ax = vertices[(strip + shift) * 3 + 0];
        int ay = vertices[(strip + shift) * 3 + 1];
        int dx = vertices[(strip + shift + 1) * 3 + 0] - ax;
        int dy = vertices[(strip + shift + 1) * 3 + 1] - ay;
        // Both the squared length and the dot product are divided by 256, and the division cancels
        // in their ratio. For example, an edge of (256, 0) and a point 128 along it give dot 128
        // and lenSq 256, so the result is roadWidth / 2.
        int lenSq = (dx * dx + dy * dy) >> 8;
        if (lenSq == 0) {
            return 0;
        }
        return (roadWidth * (((posX - ax) * dx + (posY - ay) * dy) >> 8)) / lenSq;
    }

    /**
     * Walks the vertex list from fromIdx as a triangle strip and tests triangle (i-2, i-1, i) for
     * each i below toIdx. It returns the first vertex index, i-2, of the first triangle that
     * contains (posX, posY), or -999999 if none does. Consecutive triangles alternate between the
     * two edges, so the result may be odd.
     */
    private static int findStripCrossing(int posX, int posY, int fromIdx, int toIdx) {
        int ax = vertices[fromIdx * 3 + 0];
        int ay = vertices[fromIdx * 3 + 1];
        int bx = vertices[fromIdx * 3 + 3];
        int by = vertices[fromIdx * 3 + 4];
        int i = fromIdx + 2;
        while (i < toIdx) {
            int cx = vertices[i * 3 + 0];
            int cy = vertices[i * 3 + 1];
            // The three values are cross products of each triangle edge with the point. The point
            // is strictly inside when all three have the same sign, whichever way the triangle
            // winds, which is what the crossA*crossB and crossB*crossC test below checks.
            long crossA = (long) (posY - ay) * (bx - ax) - (long) (posX - ax) * (by - ay);
            long crossB = (long) (posY - by) * (cx - bx) - (long) (posX - bx) * (cy - by);
            long crossC = (long) (posY - cy) * (ax - cx) - (long) (posX - cx) * (ay - cy);
            // close to an edge: fall back to an exact point-in-triangle test
            if ((crossB < 5000 && crossB > -5000) || (crossA < 5000 && crossA > -5000) || (crossC < 5000 && crossC > -5000)) {
                int inside = 0;
                // Each edge that straddles posY in a half-open range toggles inside when its
                // crossing lies to the right of the point. The half-open range also guarantees the
                // edge's two y values differ, so the division is never by zero. An odd number of
                // toggles means the point is inside.
                if ((ay <= posY && posY < cy) || (cy <= posY && posY < ay)) {
                    if (posX < ax + (((long) (posY - ay) * (cx - ax)) / (cy - ay))) {
                        inside = 1;
                    }
                }
                if ((by <= posY && posY < ay) || (ay <= posY && posY < by)) {
                    if (posX < bx + (((long) (posY - by) * (ax - bx)) / (ay - by))) {
                        inside = inside == 0 ? 1 : 0;
                    }
                }
                if ((cy <= posY && posY < by) || (by <= posY && posY < cy)) {
                    if (posX < cx + (((long) (posY - cy) * (bx - cx)) / (by - cy))) {
                        inside = inside == 0 ? 1 : 0;
                    }
                }
                if (inside != 0) {
                    return i - 2;
                }
            } else if ((crossA * crossB > 0) && (crossB * crossC > 0)) {
                return i - 2;
            }
            // Slides the triangle one vertex along the strip.
            i++;
            ax = bx;
            ay = by;
            bx = cx;
            by = cy;
        }
        return -999999;
    }

    /**
     * Scans from startStrip, forward or backward, for the first strip whose distance from
     * startStrip in the scan direction reaches distance. It returns that strip wrapped into
     * 0..stripCount-1, or -999999 if two laps find none. A distance of 0 or less returns
     * startStrip itself, because the first check measures 0.
     */
    public static int searchForStrip(int startStrip, int distance, boolean forward) {
        int foundStrip = -999999;
        for (; startStrip >= stripCount; startStrip -= stripCount)
            ;
        for (; startStrip < 0; startStrip += stripCount)
            ;
        int searchIdx = startStrip;
        if (forward) {
            while (searchIdx < stripCount * 2) {
                if (stripDistance(startStrip, searchIdx) >= distance) {
                    foundStrip = searchIdx;
                    break;
                }
                searchIdx++;
            }
        } else {
            while (searchIdx > -stripCount * 2) {
                if (stripDistance(searchIdx, startStrip) >= distance) {
                    foundStrip = searchIdx;
                    break;
                }
                searchIdx--;
            }
        }
        if (foundStrip != -999999) {
            while (foundStrip >= stripCount) {
                foundStrip -= stripCount;
            }
            while (foundStrip < 0) {
                foundStrip += stripCount;
            }
        }
        return foundStrip;
    }

    /**
     * Chooses the index window for this frame. A tilt close to the strip heading uses trailStrip,
     * a tilt close to the opposite heading uses leadStrip, and anything in between combines the
     * two through FixedMath.lerpWrap with maxStrips as the wrap length. position and tilt must be
     * set first.
     */
    public static void updateTurn() {
        turnDirection = computeTurnDirection();
        if (turnDirection > 0) {
            offset = trailStrip[position];
        } else if (turnDirection < 0) {
            offset = leadStrip[position];
        } else {
            offset = FixedMath.lerpWrap(leadStrip[position], trailStrip[position], maxStrips);
        }
    }

    /**
     * Creates the texture and the appearance that renderRoad uses for roadBuffer. roadPolygonMode
     * is one shared static instance, so the settings made here stay in force.
     */
    static void loadSkyTexture(int skyTexId) {
        skyImage = TextureCache.create(1, skyTexId, false, false, 241, 241, false, false);
        // 160 is PolygonMode.CULL_BACK.
        roadPolygonMode.setCulling(160);
        roadPolygonMode.setPerspectiveCorrectionEnable(true);
        skyAppearance = new Appearance();
        skyAppearance.setPolygonMode(roadPolygonMode);
        skyAppearance.setTexture(0, skyImage.texture);
    }

    /**
     * Draws the far and near backdrop layers: the horizontal scroll comes from cameraAngle and the
     * vertical parallax from cameraY. With orthoMode false it paints with 2D Graphics, using a
     * sky-colour fill, the two layers tiled side by side and a ground-colour fill below. With
     * orthoMode true it places the Sprite3D layers through FixedMath.computePosition, which needs
     * loadBackdrops to have run with Config.useSprites. It also writes GameScreen.pointerY and
     * GameScreen.boostLevel, and it returns before drawing while GameScreen.bonusActive is set.
     */
    public static void renderBackdrop(Graphics g2d, Graphics3D g3d, int cameraAngle, int cameraY, boolean orthoMode) {
        int bgColor = segmentGroundColor[GameScreen.playerCar.segmentIndex];
        if (GameScreen.bonusActive) {
            return;
        }
        int farBaseY = horizonY - backdropHeight;
        int nearBaseY = horizonY - nearBackdropHeight;
        // Vertical parallax. For example, cameraY 700 with scrollSpeedA 1000 lowers the far layer
        // by 700*1000/3500 = 200 pixels.
        int farBgY = farBaseY + cameraY * scrollSpeedA / 3500;
        int nearBgY = nearBaseY + cameraY * scrollSpeedB / 3500;
        GameScreen.pointerY = farBgY + GameScreen.hintHeight;
        int farBgBottom = farBgY + backdropHeight;
        int screenOffset;
        if (orthoMode) {
            // camLook is the distance in pixels from the far layer's top to the middle of the
            // view. The point (0, camLook - 10) is turned into a world position from the camera
            // vectors, and the sky-fill sprite is drawn there.
            int camLook = GameScreen.headerHeight + (GameScreen.viewHeight >> 1) - farBgY;
            FixedMath.computePosition(GameScreen.nearDistance, GameScreen.nearHalfWidth, GameScreen.nearHalfHeight, GameScreen.halfViewWidth, GameScreen.halfViewHeight, GameScreen.forwardX, GameScreen.forwardY, GameScreen.forwardZ, GameScreen.upX, GameScreen.upY, GameScreen.upZ, GameScreen.rightX, GameScreen.rightY, GameScreen.rightZ,
                    GameScreen.cameraX, GameScreen.cameraY, GameScreen.cameraZ, 0, camLook - 10);
            backdropTransform.setIdentity();
            backdropTransform.postTranslate(FixedMath.outX / Config.unitScale, FixedMath.outY / Config.unitScale, FixedMath.outZ / Config.unitScale);
            g3d.render(backdropSpriteC, backdropTransform);
        } else {
            g2d.setColor(skyColor);
            g2d.fillRect(0, 0, GameScreen.screenWidth, farBgBottom);
        }
        // By operator precedence this is ((1048576 - cameraAngle) & 4095). 1048576 is 256 whole
        // turns of 4096, so adding it leaves the low twelve bits unchanged. Dividing by 11.37 maps
        // 0..4095 onto about 0..360. For example, cameraAngle 1024 gives 3072 and then 270.
        int camAngle = (int) ((-cameraAngle + 1048576 & 4095) / 11.37f);
        // Pixel offset into the far layer for that angle; one full turn scrolls exactly one
        // backdropWidth.
        int bgScroll = (camAngle * backdropWidth * 1) / 360;
        // screenOffset becomes the screen x at which backdrop column hintWidth appears, measured
        // against the screen centre, or -1 when that column is more than half a screen away. For
        // example, screen width 240, hintWidth 100 and bgScroll 150 give 120 - 50 = 70. Only the
        // branch with bgScroll above hintWidth also checks the copy one backdropWidth to the
        // right.
        if (bgScroll > GameScreen.hintWidth) {
            screenOffset = bgScroll - GameScreen.hintWidth;
            if (screenOffset <= (GameScreen.screenWidth >> 1)) {
                screenOffset = (GameScreen.screenWidth >> 1) - screenOffset;
            } else {
                screenOffset = backdropWidth * 1 - bgScroll + GameScreen.hintWidth;
                if (screenOffset <= (GameScreen.screenWidth >> 1)) {
                    screenOffset = (GameScreen.screenWidth >> 1) + screenOffset;
                } else {
                    screenOffset = -1;
                }
            }
        } else if (bgScroll < GameScreen.hintWidth) {
            screenOffset = GameScreen.hintWidth - bgScroll;
            if (screenOffset <= (GameScreen.screenWidth >> 1)) {
                screenOffset = (GameScreen.screenWidth >> 1) + screenOffset;
            } else {
                screenOffset = -1;
            }
        } else {
            screenOffset = GameScreen.screenWidth >> 1;
        }
        GameScreen.boostLevel = screenOffset;
        // Column bgScroll belongs at the screen centre, so subtracting half the screen turns it
        // into the column at the left edge. A negative value means the left edge falls inside the
        // previous copy.
        bgScroll %= backdropWidth;
        bgScroll -= GameScreen.screenWidth >> 1;
        if (!orthoMode) {
            // Two copies side by side cover the wrap. For a negative left column the image starts
            // at -bgScroll and the copy to its left fills the gap. For a positive one, the second
            // copy starts one width after the first.
            if (bgScroll < 0) {
                farBackdrop.drawFrame(g2d, 0, -bgScroll, farBgY, 0);
                farBackdrop.drawFrame(g2d, 0, (-bgScroll) - backdropWidth, farBgY, 0);
            } else if (bgScroll > 0) {
                farBackdrop.drawFrame(g2d, 0, (-bgScroll) + backdropWidth, farBgY, 0);
                farBackdrop.drawFrame(g2d, 0, -bgScroll, farBgY, 0);
            } else {
                farBackdrop.drawFrame(g2d, 0, 0, farBgY, 0);
            }
        } else {
            // screenOffset is reused here as the vertical screen offset of the far layer's centre,
            // and is passed to the projection.
            screenOffset = ((GameScreen.headerHeight + (GameScreen.viewHeight >> 1)) - farBgY) - (backdropHeight >> 1);
            FixedMath.computePosition(GameScreen.nearDistance, GameScreen.nearHalfWidth, GameScreen.nearHalfHeight, GameScreen.halfViewWidth, GameScreen.halfViewHeight, GameScreen.forwardX, GameScreen.forwardY, GameScreen.forwardZ, GameScreen.upX, GameScreen.upY, GameScreen.upZ, GameScreen.rightX, GameScreen.rightY, GameScreen.rightZ,
                    GameScreen.cameraX, GameScreen.cameraY, GameScreen.cameraZ, 0, screenOffset);
            backdropTransform.setIdentity();
            backdropTransform.postTranslate(FixedMath.outX / Config.unitScale, FixedMath.outY / Config.unitScale, FixedMath.outZ / Config.unitScale);
            // Both crop offsets start with the layer centred on the screen and then shift by the
            // scroll. crop2X is the wrapped second copy, which differs from crop1X by one width
            // whenever bgScroll is not zero, so it is rendered only then.
            int crop1X = -((backdropWidth - GameScreen.screenWidth) >> 1);
            int crop2X = -((backdropWidth - GameScreen.screenWidth) >> 1);
            if (bgScroll < 0) {
                crop1X = crop1X - (-bgScroll);
                crop2X = crop2X - ((-bgScroll) - backdropWidth);
            } else if (bgScroll > 0) {
                crop1X = crop1X + bgScroll;
                crop2X = (crop2X + bgScroll) - backdropWidth;
            }
            backdropSpriteA.setCrop(crop1X, 0, backdropWidth, backdropHeight);
            g3d.render(backdropSpriteA, backdropTransform);
            if (crop2X != crop1X) {
                backdropSpriteA.setCrop(crop2X, 0, backdropWidth, backdropHeight);
                g3d.render(backdropSpriteA, backdropTransform);
            }
        }
        // The near layer scrolls three of its own widths per full turn. For example, camAngle 120
        // moves it exactly one width, which the modulo folds back to 0, and the same wrap steps
        // then follow.
        bgScroll = (((camAngle * nearBackdropWidth * 3) / 360) % nearBackdropWidth) - (GameScreen.screenWidth >> 1);
        if (!orthoMode) {
            if (bgScroll < 0) {
                nearBackdrop.drawFrame(g2d, 0, -bgScroll, nearBgY, 0);
                nearBackdrop.drawFrame(g2d, 0, (-bgScroll) - nearBackdropWidth, nearBgY, 0);
            } else if (bgScroll > 0) {
                nearBackdrop.drawFrame(g2d, 0, (-bgScroll) + nearBackdropWidth, nearBgY, 0);
                nearBackdrop.drawFrame(g2d, 0, -bgScroll, nearBgY, 0);
            } else {
                nearBackdrop.drawFrame(g2d, 0, 0, nearBgY, 0);
            }
        } else {
            screenOffset = ((GameScreen.headerHeight + (GameScreen.viewHeight >> 1)) - nearBgY) - (nearBackdropHeight >> 1);
            FixedMath.computePosition(GameScreen.nearDistance, GameScreen.nearHalfWidth, GameScreen.nearHalfHeight, GameScreen.halfViewWidth, GameScreen.halfViewHeight, GameScreen.forwardX, GameScreen.forwardY, GameScreen.forwardZ, GameScreen.upX, GameScreen.upY, GameScreen.upZ, GameScreen.rightX, GameScreen.rightY, GameScreen.rightZ,
                    GameScreen.cameraX, GameScreen.cameraY, GameScreen.cameraZ, 0, screenOffset);
            backdropTransform.setIdentity();
            backdropTransform.postTranslate(FixedMath.outX / Config.unitScale, FixedMath.outY / Config.unitScale, FixedMath.outZ / Config.unitScale);
            int crop1X = -((nearBackdropWidth - GameScreen.screenWidth) >> 1);
            int crop2X = -((nearBackdropWidth - GameScreen.screenWidth) >> 1);
            if (bgScroll < 0) {
                crop1X = crop1X - (-bgScroll);
                crop2X = crop2X - ((-bgScroll) - nearBackdropWidth);
            } else if (bgScroll > 0) {
                crop1X = crop1X + bgScroll;
                crop2X = (crop2X + bgScroll) - nearBackdropWidth;
            }
            backdropSpriteB.setCrop(crop1X, 0, nearBackdropWidth, nearBackdropHeight);
            g3d.render(backdropSpriteB, backdropTransform);
            if (crop2X != crop1X) {
                backdropSpriteB.setCrop(crop2X, 0, nearBackdropWidth, nearBackdropHeight);
                g3d.render(backdropSpriteB, backdropTransform);
            }
        }
        // The ground fill starts at the near layer's bottom edge and runs to the bottom of the
        // screen, in the segment colour read at the start of this method.
        screenOffset = nearBgY + nearBackdropHeight;
        if (!orthoMode) {
            g2d.setColor(bgColor);
            g2d.fillRect(0, screenOffset, GameScreen.screenWidth, GameScreen.screenHeight - screenOffset);
        }
    }

    /**
     * Layer 0 draws the two edge strips, then the road, and after the objects the walls. Both
     * layers draw the objects listed for the current strip, and renderObjects splits them between
     * the layers. turnDirection picks the lists: 1 uses leftObjects, -1 uses rightObjects and 0
     * uses both.
     */
    public static void renderRoad(Graphics3D g3d, int layer) {
        if (layer == 0) {
            g3d.render(stripBuffers[0], stripIndexArrays[offset], stripAppearances[0], null);
            g3d.render(stripBuffers[1], stripIndexArrays[offset], stripAppearances[1], null);
            // stripIndexBuffers[offset] covers N consecutive strips starting at strip 4*offset,
            // where N is 45 with Config.highDetail and 35 otherwise. The second copy of the
            // vertices in roadBuffer lets a window that starts near the end continue past the last
            // strip.
            g3d.render(roadBuffer, stripIndexBuffers[offset], skyAppearance, null);
        }
        if (turnDirection >= 0) {
            renderObjects(g3d, turnDirection, leftObjects[position], layer);
        }
        if (turnDirection <= 0) {
            renderObjects(g3d, turnDirection, rightObjects[position], layer);
        }
        if (layer == 0) {
            // Draws the walls of the previous, current and next segment, with segIdx wrapped. A
            // negative turnDirection reverses the order to next, current, previous. Every wall
            // mesh is padded to N vertex pairs, which is exactly the range stripIndexBuffers[0]
            // indexes.
            int lookAhead = 0;
            while (lookAhead < 3) {
                int segIdx = currentSegment + lookAhead - 1;
                if (turnDirection < 0) {
                    segIdx = (currentSegment - lookAhead) + 1;
                }
                while (segIdx >= segmentCount) {
                    segIdx -= segmentCount;
                }
                while (segIdx < 0) {
                    segIdx += segmentCount;
                }
                if (sideBuffers[0] != null && sideBuffers[0][segIdx] != null) {
                    g3d.render(sideBuffers[0][segIdx], stripIndexBuffers[0], sideAppearances[0][segIdx], null);
                }
                if (sideBuffers[1] != null && sideBuffers[1][segIdx] != null) {
                    g3d.render(sideBuffers[1][segIdx], stripIndexBuffers[0], sideAppearances[1][segIdx], null);
                }
                lookAhead++;
            }
        }
    }

    /**
     * Draws the listed objects. Kind-0 entities are UnitModels split by height: layer 0 takes
     * those whose extentY is above 1200 and layer 1 takes the rest. Every other kind is drawn only
     * in layer 1. A null list returns at once, which also skips the tint reset at the end.
     */
    private static void renderObjects(Graphics3D g3d, int turnDir, short[] indices, int layer) {
        if (indices == null) {
            return;
        }
        for (int i = 0; i < indices.length; i++) {
            Entity entity = objects[indices[i]];
            // Objects reporting isDead are turned to 0 or 2048, half of the 4096-unit turn,
            // according to turnDir. With turnDir 0 they keep their current turn.
            if (entity.isDead() && turnDir != 0) {
                int turnAngle = turnDir == 1 ? 0 : 2048;
                entity.setTurn(turnAngle);
            }
            if (entity.getKind() == 0) {
                UnitModel worldObj = (UnitModel) entity;
                if ((layer != 0 || UnitModel.extentY[worldObj.typeIndex] > 1200) &&
                        (layer != 1 || UnitModel.extentY[worldObj.typeIndex] <= 1200) &&
                        (!(worldObj.typeIndex == 85 && GameScreen.gameMode3 == 3))) {
                    if (worldObj.typeIndex == 49) {
                        int facing;
                        // Type 49 faces 0 while lapCount is negative, or while it is zero and
                        // lastSegment is at most stripCount/2; in every other case it faces 2048.
                        if (GameScreen.playerCar.lapCount <= 0 && (GameScreen.playerCar.lastSegment <= stripCount >> 1 || GameScreen.playerCar.lapCount < 0)) {
                            facing = 0;
                        } else {
                            facing = 2048;
                        }
                        worldObj.setTurn(facing);
                    }
                    short origZ = worldObj.posZ;
                    int priority = worldObj.getPriority();
                    // In game mode 22, models of priority 2 to 6 move by up to 100 units in Z and
                    // turn, both driven by raceFrames*130. The pose is rebuilt from posX, posY and
                    // posZ, so origZ is saved in order to put Z back after drawing.
                    if (priority >= 2 && priority <= 6 && GameScreen.gameMode == 22) {
                        int rotAngle = (int) GameScreen.raceFrames * 130;
                        int yOffset = 100 * FixedMath.cos(rotAngle) >> 12;
                        worldObj.setEulerPose(worldObj.posX, worldObj.posY, worldObj.posZ + yOffset, 0, 0, 0);
                        worldObj.setTurn(rotAngle);
                    }
                    if (Config.shadowsEnabled && worldObj.hasAttribute(64)) {
                        worldObj.renderShadow(g3d, 0, 0, -1727855869);
                    }
                    worldObj.draw(g3d);
                    // This restore, which also sets the setEulerPose rotation to zero, runs for
                    // priority 2 to 6 whatever the game mode.
                    if (priority >= 2 && priority <= 6) {
                        worldObj.setEulerPose(worldObj.posX, worldObj.posY, origZ, 0, 0, 0);
                    }
                    // Number of attach points in slot 1 for this model type. A null table at
                    // either level counts as none.
                    int childCount = UnitModel.positionX[worldObj.typeIndex] == null ? 0 : UnitModel.positionX[worldObj.typeIndex][1] == null ? 0 : UnitModel.positionX[worldObj.typeIndex][1].length;
                    if (childCount != 0 && GameScreen.itemValue == 1) {
                        // One overlay sprite is reused for every attach point. getAttachTransform
                        // fills its transform, and UnitModel.lastX, lastY and lastZ, read right
                        // after that call, give its position before each draw.
                        Transform spritePose = overlaySprite.transform;
                        for (int j = 0; j < childCount; j++) {
                            worldObj.getAttachTransform(spritePose, 1, j, true, false);
                            overlaySprite.posX = UnitModel.lastX;
                            overlaySprite.posY = UnitModel.lastY;
                            overlaySprite.posZ = UnitModel.lastZ;
                            overlaySprite.draw(g3d);
                        }
                    }
                    int baseCount = UnitModel.positionX[worldObj.typeIndex] == null ? 0 : UnitModel.positionX[worldObj.typeIndex][0] == null ? 0 : UnitModel.positionX[worldObj.typeIndex][0].length;
                    if (baseCount != 0) {
                        int j = 0;
                        Transform spritePose = baseSprite.transform;
                        while (j < baseCount) {
                            worldObj.getAttachTransform(spritePose, 0, j, true, false);
                            baseSprite.posX = UnitModel.lastX;
                            baseSprite.posY = UnitModel.lastY;
                            baseSprite.posZ = UnitModel.lastZ;
                            baseSprite.draw(g3d);
                            j++;
                        }
                    }
                }
            } else if (layer == 1) {
                entity.draw(g3d);
            }
        }
        // Once a list has been drawn, any tint set during the frame goes back to -1 with value
        // 512.
        if (-1 != tintState) {
            tintState = -1;
            tintValue = 512;
        }
    }

    /**
     * Fills img with a single colour, using buf as scratch. The front of buf receives as many
     * full-height columns of that colour as fit, and that block is then copied across the image
     * band by band. Every pixel has the same colour, so the row layout Image2D.set expects makes
     * no difference. With isRgba the alpha byte is 0.
     */
    private static void fillImageColor(Image2D img, byte[] buf, boolean isRgba, int colour) {
        int imgWidth = img.getWidth();
        int imgHeight = img.getHeight();
        int bpp = isRgba ? 4 : 3;
        // width of the column block that fits into the buffer
        int blockWidth = buf.length / (imgHeight * bpp);
        byte vr = (byte) ((colour >> 16) & 255);
        byte vg = (byte) ((colour >> 8) & 255);
        byte vb = (byte) (colour & 255);
        int i = 0;
        while (i < blockWidth * imgHeight * bpp) {
            buf[i] = vr;
            buf[i + 1] = vg;
            buf[i + 2] = vb;
            if (isRgba) {
                buf[i + 3] = 0;
            }
            i += bpp;
        }
        i = 0;
        // For example, a 30000-byte buf, height 100 and RGB give blockWidth 100, so a 250-wide
        // image is set in bands of 100, 100 and 50 columns.
        while (i < imgWidth) {
            img.set(i, 0, i + blockWidth > imgWidth ? imgWidth - i : blockWidth, imgHeight, buf);
            i += blockWidth;
        }
    }

    /**
     * Reads the backdrop header at readPos: six skipped bytes, then a 16-bit speedScale, then
     * 32-bit skyColor, groundColor and horizonY. All values are little-endian. Java evaluates
     * operands left to right, so the readPos++ sequence reads the bytes in order.
     */
    public static void loadBackdrops(byte[] data, int farIdx, int nearIdx) {
        // skip six header bytes
        readPos += 6;
        speedScale = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
        skyColor = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
        groundColor = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
        horizonY = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
        // farIdx and nearIdx index textureNames to build the resource name /res/bg_<name>.tex.
        // GameScreen.loadFile leaves the loaded bytes in GameScreen.imageBytes, and loadData reads
        // them from there.
        farBackdrop = null;
        farBackdrop = new SpriteRenderer();
        if (Config.useMipmaps) {
            farBackdrop.init(1, false, 7);
        }
        GameScreen.loadFile(new StringBuffer().append("/res/bg_").append(textureNames[farIdx]).append(".tex").toString());
        farBackdrop.loadData(GameScreen.imageBytes, 0);
        if (Config.useMipmaps) {
            farBackdrop.prepare();
            if (GameScreen.carTable[GameScreen.trackIndex][GameScreen.trackVariant][2] == 8) {
                farBackdrop.shiftX(0, 0, 6);
                farBackdrop.shiftX(0, 6, -1);
            } else {
                farBackdrop.shiftX(0, 0, -1);
            }
        }
        // Frame 0's advance gives each layer's width and height, which renderBackdrop uses for
        // tiling and cropping.
        backdropWidth = farBackdrop.getFrameAdvance(0);
        backdropHeight = farBackdrop.getFrameAdvanceY(0);
        nearBackdrop = null;
        nearBackdrop = new SpriteRenderer();
        GameScreen.loadFile(new StringBuffer().append("/res/bg_").append(textureNames[nearIdx]).append(".tex").toString());
        nearBackdrop.loadData(GameScreen.imageBytes, 0);
        nearBackdropWidth = nearBackdrop.getFrameAdvance(0);
        nearBackdropHeight = nearBackdrop.getFrameAdvanceY(0);
        // Without sprites only the 2D path is prepared: palettes are loaded for drawFrame and the
        // Image2D and Sprite3D objects below are never made, so renderBackdrop must then be called
        // with orthoMode false.
        if (!Config.useSprites) {
            farBackdrop.loadPalette(0, 0, -1, -1);
            farBackdrop.clearPalettes();
            nearBackdrop.loadPalette(0, 0, -1, -1);
            nearBackdrop.clearPalettes();
            return;
        }
        // GameScreen.imageBytes is reused as the pixel scratch buffer. The sheet data has already been
        // read by this point.
        byte[] imageData = GameScreen.imageBytes;
        // Format 99 is Image2D.RGB, which matches the 3-byte fill. The far layer starts as solid
        // sky colour, so any part a frame does not cover shows that colour.
        Image2D farBgImg = new Image2D(99, backdropWidth, backdropHeight);
        fillImageColor(farBgImg, imageData, false, skyColor);
        // Each part of frame 0 is decoded into the scratch buffer with its own palette, taken from
        // the first byte of its four-byte frameData record, and then copied in at its x, y, width
        // and height.
        for (int frame = 0; frame < farBackdrop.getPartCount(0); frame++) {
            int paletteIdx = farBackdrop.frameData[((farBackdrop.frameStart[0] + frame) << 2)] & 255;
            farBackdrop.decodePixels(imageData, paletteIdx, false, false);
            farBgImg.set(farBackdrop.getFrameX(0, frame), farBackdrop.getFrameY(0, frame), farBackdrop.getFrameWidth(0, frame), farBackdrop.getFrameHeight(0, frame), imageData);
        }
        // Format 100 is Image2D.RGBA. Pixels outside the copied parts keep the alpha 0 from the
        // fill.
        Image2D nearBgImg = new Image2D(100, nearBackdropWidth, nearBackdropHeight);
        fillImageColor(nearBgImg, imageData, true, 0);
        for (int frame = 0; frame < nearBackdrop.getPartCount(0); frame++) {
            int paletteIdx = nearBackdrop.frameData[((nearBackdrop.frameStart[0] + frame) << 2)] & 255;
            nearBackdrop.decodePixels(imageData, paletteIdx, true, false);
            nearBgImg.set(nearBackdrop.getFrameX(0, frame), nearBackdrop.getFrameY(0, frame), nearBackdrop.getFrameWidth(0, frame), nearBackdrop.getFrameHeight(0, frame), imageData);
        }
        // Sky-fill sprite: 10 pixels wider than the screen and 140 high, in the sky colour only.
        Image2D skyImg = new Image2D(99, GameScreen.screenWidth + 10, 140);
        fillImageColor(skyImg, imageData, false, skyColor);
        Appearance blendAppearance = new Appearance();
        CompositingMode farBlend = new CompositingMode();
        // 68 is CompositingMode.REPLACE, so the far layer and the sky sprite that shares this
        // appearance overwrite what is below them. Depth test and depth write are both off, so
        // depth neither hides them nor lets them hide anything.
        farBlend.setBlending(68);
        farBlend.setDepthTestEnable(false);
        farBlend.setDepthWriteEnable(false);
        blendAppearance.setCompositingMode(farBlend);
        backdropSpriteA = new Sprite3D(false, farBgImg, blendAppearance);
        Appearance nearAppearance = new Appearance();
        CompositingMode nearBlend = new CompositingMode();
        // 64 is CompositingMode.ALPHA, so the near layer blends by its alpha over the far layer.
        nearBlend.setBlending(64);
        nearBlend.setDepthTestEnable(false);
        nearBlend.setDepthWriteEnable(false);
        nearAppearance.setCompositingMode(nearBlend);
        backdropSpriteB = new Sprite3D(false, nearBgImg, nearAppearance);
        backdropSpriteC = new Sprite3D(false, skyImg, blendAppearance);
        backdropTransform = new Transform();
    }

    /**
     * Parses the segment table and the edge vertices from data at readPos, then builds every road
     * mesh. Each segment is ten 16-bit fields, two bytes, a 16-bit value, a 16-bit texture id, a
     * byte, three 32-bit colours and two side bytes, 41 bytes in all. Next come a 16-bit strip
     * count and, for each vertex, a 16-bit distance step and 16-bit x, y and z. True is returned
     * on both the normal and the exception path.
     */
    static boolean loadTrack(byte[] data) {
        try {
            segmentCount = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            segmentStart = new short[segmentCount];
            segmentRoadWidth = new short[segmentCount];
            segmentEdgeMargin = new short[segmentCount];
            segmentTexU = new short[segmentCount];
            segmentDrift = new byte[segmentCount];
            segmentDriftDirection = new byte[segmentCount];
            segmentDriftAccel = new short[segmentCount];
            laneWidths[0] = new short[segmentCount];
            laneWidths[1] = new short[segmentCount];
            laneOffsets[0] = new short[segmentCount];
            laneOffsets[1] = new short[segmentCount];
            laneBumps[0] = new short[segmentCount];
            laneBumps[1] = new short[segmentCount];
            segmentTexture = new int[segmentCount];
            segmentVisible = new byte[segmentCount];
            segmentGroundColor = new int[segmentCount];
            segmentColorA = new int[segmentCount];
            segmentColorB = new int[segmentCount];
            segmentSideA = new byte[segmentCount];
            segmentSideB = new byte[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentStart[seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                segmentRoadWidth[seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                segmentEdgeMargin[seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                segmentTexU[seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                laneWidths[0][seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                laneWidths[1][seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                laneOffsets[0][seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                laneOffsets[1][seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                laneBumps[0][seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                laneBumps[1][seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                segmentDrift[seg] = (byte) (data[readPos++] & 255);
                segmentDriftDirection[seg] = (byte) (data[readPos++] & 255);
                segmentDriftAccel[seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                // The texture id passes through a short cast, so values from 32768 upward are
                // stored as negatives.
                segmentTexture[seg] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                segmentVisible[seg] = (byte) (data[readPos++] & 255);
                segmentGroundColor[seg] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                segmentColorA[seg] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                segmentColorB[seg] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8) + ((data[readPos++] & 255) << 16) + ((data[readPos++] & 255) << 24);
                segmentSideA[seg] = (byte) (data[readPos++] & 255);
                segmentSideB[seg] = (byte) (data[readPos++] & 255);
            }
            // Segment 0 supplies the initial widths. setPosition overrides them only with values
            // above zero.
            roadWidth = segmentRoadWidth[0];
            edgeMargin = segmentEdgeMargin[0];
            // Each strip contributes two vertices, so the loop below runs 2*stripCount times and
            // vertices holds six shorts per strip.
            stripCount = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
            vertices = new short[3 * stripCount * 2];
            segmentDistance = new int[stripCount * 2];
            for (int vi = 0; vi < stripCount * 2; vi++) {
                // Each step is read as a signed short, so a negative step lowers the running
                // total.
                segmentDistance[vi] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                // distances are stored per edge vertex and accumulated
                if (vi >= 2) {
                    segmentDistance[vi] += segmentDistance[vi - 2];
                }
                vertices[vi * 3 + 0] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                vertices[vi * 3 + 1] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
                vertices[vi * 3 + 2] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            }
            stripAngle = new short[stripCount];
            // stripAngle is the mean heading of the two edges from the previous strip to this one.
            // A strip of zero length copies the previous heading instead of taking the angle of a
            // zero vector.
            for (int si = 0; si < stripCount; si++) {
                // Strip 0 looks back at stripCount-2, but its result is replaced by strip 1's
                // heading after the loop.
                int prev = si == 0 ? stripCount - 2 : si - 1;
                short ax = vertices[prev * 2 * 3 + 0];
                short ay = vertices[prev * 2 * 3 + 1];
                short bx = vertices[prev * 2 * 3 + 3];
                short by = vertices[prev * 2 * 3 + 4];
                short cx = vertices[si * 2 * 3 + 0];
                short cy = vertices[si * 2 * 3 + 1];
                short dx = vertices[si * 2 * 3 + 3];
                short dy = vertices[si * 2 * 3 + 4];
                if (si > 0 && segmentDistance[si * 2] - segmentDistance[(si - 1) * 2] <= 0) {
                    stripAngle[si] = stripAngle[si - 1];
                } else {
                    int ang1 = FixedMath.positiveAngle(FixedMath.angle(cx - ax, cy - ay));
                    int ang2 = FixedMath.positiveAngle(FixedMath.angle(dx - bx, dy - by));
                    stripAngle[si] = (short) FixedMath.interpolateAngle(ang1, ang2, 50);
                }
            }
            stripAngle[0] = stripAngle[1];
            // mirrorCount equals the number of vertices, so the second set() call appends a full
            // copy of the vertex list after the first.
            int mirrorCount = stripCount * 2;
            VertexArray posArray = new VertexArray(vertices.length / 3 + mirrorCount, 3, 2);
            posArray.set(0, vertices.length / 3, vertices);
            posArray.set(vertices.length / 3, mirrorCount, vertices);
            roadBuffer = new VertexBuffer();
            roadBuffer.setPositions(posArray, 1.0f / Config.unitScale, null);
            short[] texCoords = new short[stripCount * 2 * 2];
            int texV = 0;
            int seg = 0;
            short texU = 0;
            for (int si = 0; si < stripCount; si++) {
                // The second clause covers the first, so the test is simply whether si has reached
                // the next segment's start. seg therefore advances by at most one per strip.
                if ((seg < segmentStart.length - 2 && si >= segmentStart[seg + 1] && si < segmentStart[seg + 2]) ||
                        (seg < segmentStart.length - 1 && si >= segmentStart[seg + 1])) {
                    seg++;
                }
                // A negative segmentTexU keeps the previous U column. The two edges get U and U+1
                // after the 1/128 scale.
                if (segmentTexU[seg] >= 0) {
                    texU = segmentTexU[seg];
                }
                int u = texU * 256 / 2;
                for (int ci = 0; ci < 2; ci++) {
                    texCoords[((si * 2) + ci) * 2 + 0] = (short) u;
                    texCoords[((si * 2) + ci) * 2 + 1] = (short) texV;
                    u += 128;
                }
                // From strip stripCount-2 on, texV stops growing and is rounded down to a multiple
                // of 128, one whole repeat at the 1/128 scale; for example, 1000 becomes 896.
                // Earlier strips add the first edge's step to the next strip divided by 12, so a
                // step of 1536 adds 128.
                if (si >= stripCount - 2) {
                    texV = (texV >> 7) << 7;
                } else {
                    texV += (segmentDistance[(si * 2) + 2] - segmentDistance[si * 2]) / 12;
                }
            }
            VertexArray texArray = new VertexArray(texCoords.length / 2 + mirrorCount, 2, 2);
            texArray.set(0, texCoords.length / 2, texCoords);
            texArray.set(texCoords.length / 2, mirrorCount, texCoords);
            roadBuffer.setTexCoords(0, texArray, 0.0078125f, null);
            // Order matters here: buildStrips sets maxStrips and stripIndex, which
            // buildStripMeshes reads. buildSideMeshes needs only the segment tables, vertices and
            // distances.
            buildStrips();
            buildSideMeshes();
            buildStripMeshes();
            System.gc();
        } catch (Exception e) {
            // a malformed track leaves the remaining data unset
        }
        return true;
    }

    /**
     * The shorter of the forward and backward distances. For example, with a 1000-unit lap and
     * strip2 100 units ahead of strip1, the result is 100 rather than 900.
     */
    public static int minStripDistance(int strip1, int strip2) {
        int dist1 = stripDistance(strip1, strip2);
        int dist2 = stripDistance(strip2, strip1);
        return dist1 < dist2 ? dist1 : dist2;
    }

    /**
     * strip is a vertex index as returned by findStripCrossing. The height is interpolated along
     * the edge from that vertex to the one two places on, which is the same edge at the next
     * strip. For example, bz 100, dz 40 and a point halfway along give ratio 512 and height 120.
     */
    private static int roadHeightAt(int strip, int posX, int posY) {
        int bx = vertices[((strip + 0) * 3) + 0];
        int by = vertices[((strip + 0) * 3) + 1];
        int bz = vertices[((strip + 0) * 3) + 2];
        int dx = vertices[((strip + 2) * 3) + 0] - bx;
        int dy = vertices[((strip + 2) * 3) + 1] - by;
        int dz = vertices[((strip + 2) * 3) + 2] - bz;
        int lenSq = (int) ((long) dx * dx + dy * dy >> 8);
        // projection of the point onto the strip, 0..1024
        int ratio = lenSq == 0 ? 0 : 1024 * (int) ((long) (posX - bx) * dx + (posY - by) * dy >> 8) / lenSq;
        // A point before the start or past the end takes the height of the nearer endpoint.
        if (1024 < ratio) {
            ratio = 1024;
        }
        if (0 > ratio) {
            ratio = 0;
        }
        return bz + ((ratio * dz) >> 10);
    }

    /**
     * Drops everything the loaders built so that another track can be loaded. sideBuffers[0] and
     * [1] are read without a null check, so loadTrack must have reached buildSideMeshes, and with
     * Config.useSprites the three backdrop sprites must exist. stripIndexBuffers and
     * stripIndexArrays are kept: their contents depend only on the slot number and
     * Config.highDetail, and the builders reuse non-null entries.
     */
    static void releaseResources() {
        if (overlaySprite != null) {
            overlaySprite.release();
            overlaySprite = null;
        }
        if (baseSprite != null) {
            baseSprite.release();
            baseSprite = null;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                objects[i].release();
                objects[i] = null;
            }
        }

        objects = null;
        objectIds = null;
        objectPositions = null;
        if (leftObjects != null) {
            for (int i = 0; i < leftObjects.length; i++) {
                leftObjects[i] = null;
            }
            leftObjects = null;
        }
        if (rightObjects != null) {
            for (int i = 0; i < rightObjects.length; i++) {
                rightObjects[i] = null;
            }
            rightObjects = null;
        }
        // Each Appearance is stripped of its parts before it is dropped. Every Appearance and
        // VertexBuffer below follows the same pattern.
        if (skyAppearance != null) {
            skyAppearance.setCompositingMode(null);
            skyAppearance.setPolygonMode(null);
            skyAppearance.setMaterial(null);
            skyAppearance.setTexture(0, null);
            skyAppearance = null;
        }
        stripCompositing[0] = null;
        stripCompositing[1] = null;
        stripPolygonModes[0] = null;
        stripPolygonModes[1] = null;
        if (stripAppearances[0] != null) {
            stripAppearances[0].setCompositingMode(null);
            stripAppearances[0].setPolygonMode(null);
            stripAppearances[0].setMaterial(null);
            stripAppearances[0].setTexture(0, null);
            stripAppearances[0] = null;
        }
        if (stripAppearances[1] != null) {
            stripAppearances[1].setCompositingMode(null);
            stripAppearances[1].setPolygonMode(null);
            stripAppearances[1].setMaterial(null);
            stripAppearances[1].setTexture(0, null);
            stripAppearances[1] = null;
        }
        if (stripBuffers[0] != null) {
            stripBuffers[0].setNormals(null);
            stripBuffers[0].setColors(null);
            stripBuffers[0].setPositions(null, 0.0f, null);
            stripBuffers[0].setTexCoords(0, null, 0.0f, null);
            stripBuffers[0] = null;
        }
        if (stripBuffers[1] != null) {
            stripBuffers[1].setNormals(null);
            stripBuffers[1].setColors(null);
            stripBuffers[1].setPositions(null, 0.0f, null);
            stripBuffers[1].setTexCoords(0, null, 0.0f, null);
            stripBuffers[1] = null;
        }
        for (int i = 0; i < sideBuffers[0].length; i++) {
            if (sideBuffers[0][i] != null) {
                sideBuffers[0][i].setNormals(null);
                sideBuffers[0][i].setColors(null);
                sideBuffers[0][i].setPositions(null, 0.0f, null);
                sideBuffers[0][i].setTexCoords(0, null, 0.0f, null);
                sideBuffers[0][i] = null;
            }
        }
        for (int i = 0; i < sideBuffers[1].length; i++) {
            if (sideBuffers[1][i] != null) {
                sideBuffers[1][i].setNormals(null);
                sideBuffers[1][i].setColors(null);
                sideBuffers[1][i].setPositions(null, 0.0f, null);
                sideBuffers[1][i].setTexCoords(0, null, 0.0f, null);
                sideBuffers[1][i] = null;
            }
        }
        if (sidePolygonModes[0] != null) {
            for (int i = 0; i < sidePolygonModes[0].length; i++) {
                sidePolygonModes[0][i] = null;
            }
            sidePolygonModes[0] = null;
        }
        if (sidePolygonModes[1] != null) {
            for (int i = 0; i < sidePolygonModes[1].length; i++) {
                sidePolygonModes[1][i] = null;
            }
            sidePolygonModes[1] = null;
        }
        if (sideAppearances[0] != null) {
            for (int i = 0; i < sideAppearances[0].length; i++) {
                if (sideAppearances[0][i] != null) {
                    sideAppearances[0][i].setCompositingMode(null);
                    sideAppearances[0][i].setPolygonMode(null);
                    sideAppearances[0][i].setMaterial(null);
                    sideAppearances[0][i].setTexture(0, null);
                    sideAppearances[0][i] = null;
                }
            }
        }
        if (sideAppearances[1] != null) {
            for (int i = 0; i < sideAppearances[1].length; i++) {
                if (sideAppearances[1][i] != null) {
                    sideAppearances[1][i].setCompositingMode(null);
                    sideAppearances[1][i].setPolygonMode(null);
                    sideAppearances[1][i].setMaterial(null);
                    sideAppearances[1][i].setTexture(0, null);
                    sideAppearances[1][i] = null;
                }
            }
        }
        stripIndex = null;
        trailStrip = null;
        leadStrip = null;
        if (skyImage != null) {
            skyImage.release();
            skyImage = null;
        }
        if (roadBuffer != null) {
            roadBuffer.setNormals(null);
            roadBuffer.setColors(null);
            roadBuffer.setPositions(null, 0.0f, null);
            roadBuffer.setTexCoords(0, null, 0.0f, null);
            roadBuffer = null;
        }
        stripAngle = null;
        vertices = null;
        segmentDistance = null;
        segmentTexture = null;
        segmentDrift = null;
        segmentTexU = null;
        laneOffsets[0] = null;
        laneOffsets[1] = null;
        laneWidths[0] = null;
        laneWidths[1] = null;
        segmentVisible = null;
        segmentEdgeMargin = null;
        segmentRoadWidth = null;
        segmentStart = null;
        segmentGroundColor = null;
        segmentColorA = null;
        segmentColorB = null;
        segmentSideA = null;
        segmentSideB = null;
        segmentDriftDirection = null;
        segmentDriftAccel = null;
        // Which backdrop objects are released depends on Config.useSprites.
        if (!Config.useSprites) {
            if (farBackdrop != null) {
                farBackdrop.release();
                farBackdrop = null;
            }
            if (nearBackdrop != null) {
                nearBackdrop.release();
                nearBackdrop = null;
            }
        } else {
            backdropSpriteA.setAppearance(null);
            backdropSpriteA = null;
            backdropSpriteB.setAppearance(null);
            backdropSpriteB = null;
            backdropSpriteC.setAppearance(null);
            backdropSpriteC = null;
            backdropTransform = null;
        }
        System.gc();
    }

    /**
     * Wraps stripIdx into 0..stripCount-1, finds the segment it belongs to and stores the strip as
     * position. The last segment is taken as soon as its start is at or before the strip; any
     * other segment needs start <= strip < next start. For example, with starts 0, 30 and 80,
     * strip 85 picks segment 2 and strip 40 picks segment 1.
     */
    public static void setPosition(int stripIdx) {
        for (; stripIdx >= stripCount; stripIdx -= stripCount)
            ;
        for (; stripIdx < 0; stripIdx += stripCount)
            ;
        int segIdx = 0;
        while (true) {
            if (segIdx >= segmentCount) {
                break;
            }
            if (segIdx != segmentCount - 1 || segmentStart[segIdx] > stripIdx) {
                if (segmentStart[segIdx] <= stripIdx && stripIdx < segmentStart[segIdx + 1]) {
                    currentSegment = segIdx;
                    break;
                }
                segIdx++;
            } else {
                currentSegment = segIdx;
                break;
            }
        }
        // Width, margin and ground colour change only for positive table values, so a zero entry
        // keeps the setting of an earlier segment.
        if (segmentRoadWidth[currentSegment] > 0) {
            roadWidth = segmentRoadWidth[currentSegment];
        }
        if (segmentEdgeMargin[currentSegment] > 0) {
            edgeMargin = segmentEdgeMargin[currentSegment];
        }
        if (segmentGroundColor[currentSegment] > 0) {
            groundColor = segmentGroundColor[currentSegment];
        }
        position = stripIdx;
    }

    /**
     * Reads the object table at readPos. Each record is a type byte, a kind byte, a 16-bit id, a
     * 16-bit colour for kinds other than 0, then x, y, z, height, angle and the strip the object
     * stands at, all 16-bit little-endian. It then loads meshes and properties for the models and
     * builds the per-strip draw lists, which need stripCount and segmentDistance from loadTrack.
     */
    public static void loadObjects(byte[] data) {
        objectCount = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
        objects = new Entity[objectCount];
        objectIds = new short[objectCount];
        objectPositions = new short[objectCount];
        int i = 0;
        while (i < objectCount) {
            int objType = data[readPos++] & 0xff;
            int objKind = data[readPos++] & 0xff;
            objectIds[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            if (objKind == 0) {
                // Objects whose type is above Config.detailLimit stay null, but their bytes are
                // still consumed so that later records stay aligned.
                if (objType <= Config.detailLimit) {
                    objects[i] = new UnitModel();
                }
            } else {
                int colorValue = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
                if (objType <= Config.detailLimit) {
                    objects[i] = new AnimatedSprite(objectIds[i], colorValue);
                }
            }
            short placeX = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            short placeY = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            short placeZ = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            short placeHeight = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            short placeAngle = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            if (objects[i] != null) {
                objects[i].setAxisPose(placeX, placeY, placeZ, placeAngle, 0, 0, placeHeight);
            }
            objectPositions[i] = (short) ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
            i++;
        }

        // lastMeshPath is compared by reference, so loadResource is skipped only when meshPathFor
        // returns the same String object as it did for the previous model.
        String lastMeshPath = null;
        for (i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                if (objects[i].getKind() == 0) {
                    int meshIdx = objectIds[i] - 1;
                    String meshPath = UnitModel.meshPathFor(meshIdx);
                    if (meshPath != lastMeshPath) {
                        GameScreen.loadResource(meshPath, true);
                        lastMeshPath = meshPath;
                    }
                    byte[] meshData = GameScreen.readResourceEntry(meshIdx, false);
                    objects[i].loadMesh(objectIds[i] - 1, meshData);
                } else {
                    objects[i].setType(objectIds[i]);
                }
            }
        }

        // Mesh data has already been read from the loaded resource at this point. Property data
        // comes from /meshprop in the second pass.
        GameScreen.clearBuffer();
        GameScreen.clearDataCache();

        GameScreen.loadResource("/meshprop", true);
        for (i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].getKind() == 0) {
                int meshIdx = objectIds[i] - 1;
                byte[] propData = GameScreen.readResourceEntry(meshIdx, false);
                ((UnitModel) objects[i]).loadIfAbsent(meshIdx, propData);
            }
        }
        GameScreen.clearDataCache();
        leftObjects = new short[stripCount][];
        rightObjects = new short[stripCount][];
        short[] leftTemp = new short[objectCount];
        short[] rightTemp = new short[objectCount];

        // For every strip, records which objects are near enough to draw. dist is the signed
        // shortest track distance from the strip to the object: positive means ahead. The left
        // list covers -size up to drawRange, and the right list covers -drawRange up to size. A
        // strip with no objects keeps a null list.
        for (i = 0; i < stripCount; i++) {
            int leftCount = 0;
            int rightCount = 0;
            for (int j = 0; j < objectCount; j++) {
                if (objects[j] != null) {
                    int ahead = stripDistance(i, objectPositions[j]);
                    int behind = stripDistance(objectPositions[j], i);
                    int size = objects[j].getSize();
                    int drawRange = objects[j].getDrawRange();
                    // Ties go to the ahead distance. For example, with size 50 and drawRange 400,
                    // dist -30 lands in both lists, dist 200 only in the left list and dist -200
                    // only in the right list.
                    int dist = behind < ahead ? -behind : ahead;
                    if (dist >= (-size) && dist < drawRange) {
                        leftTemp[leftCount++] = (short) j;
                    }
                    if (dist < size && dist > (-drawRange)) {
                        rightTemp[rightCount++] = (short) j;
                    }
                }
            }

            if (leftCount > 0) {
                leftObjects[i] = new short[leftCount];
                System.arraycopy(leftTemp, 0, leftObjects[i], 0, leftCount);
            }
            if (rightCount > 0) {
                rightObjects[i] = new short[rightCount];
                System.arraycopy(rightTemp, 0, rightObjects[i], 0, rightCount);
            }
        }

        // baseSprite is created every time. overlaySprite is created only when itemValue is 1, the
        // same condition renderObjects checks before using it.
        baseSprite = new AnimatedSprite(0, 0);
        if (GameScreen.itemValue == 1) {
            overlaySprite = new AnimatedSprite(0, 1);
        }
    }

    /**
     * Picks a point across strip index between its two edges, in eighths. Mode 0 is the getNextX
     * edge, mode 4 the midpoint and mode 8 the getX edge, and any other mode gives 0. For example,
     * getX 0 and getNextX 400 give 400, 350, 300, 250, 200, 150, 100, 50 and 0 for modes 0 to 8.
     */
    public static int blendX(int blendMode, int index) {
        switch (blendMode) {
            case 0:
                return getNextX(index);
            case 1:
                return (getNextX(index) * 3 + getMidX(index)) >> 2;
            case 2:
                return (getNextX(index) + getMidX(index)) >> 1;
            case 3:
                return (getNextX(index) + getMidX(index) * 3) >> 2;
            case 4:
                return getMidX(index);
            case 5:
                return (getX(index) + getMidX(index) * 3) >> 2;
            case 6:
                return (getX(index) + getMidX(index)) >> 1;
            case 7:
                return (getX(index) * 3 + getMidX(index)) >> 2;
            case 8:
                return getX(index);
            default:
                return 0;
        }
    }

    /**
     * Builds one road index window for every four strips, plus the per-strip window choices in
     * trailStrip and leadStrip. Each window covers N consecutive strips, so neighbouring windows
     * overlap heavily.
     */
    private static void buildStrips() {
        maxStrips = stripCount / 4;
        if (maxStrips >= 150) {
            // stripIndexBuffers and stripIndexArrays have 150 slots from the static initialiser,
            // and this message reports a track that needs more.
            System.out.println(new StringBuffer().append("!!!TRACK TOO BIG - increase ROAD_MAX_STRIPS from 150 to ").append(maxStrips + 1).toString());
        }
        stripIndex = new short[maxStrips];
        int indexOffset = 0;
        // A strip of 2N vertices gives 2N-2 triangles, and each triangle is stored as its own
        // three-index strip.
        int triangleCount = (Config.highDetail ? 45 : 35) * 2 - 2;
        int[] indices = new int[triangleCount * 3];
        int[] stripLengths = new int[triangleCount];
        int strip = 0;
        while (strip < maxStrips) {
            stripIndex[strip] = (short) (strip * 4);
            if (stripIndexBuffers[strip] == null) {
                int idx = 0;
                int t = 2;
                while (t < (Config.highDetail ? 45 : 35) * 2) {
                    int i0;
                    int i1;
                    int i2;
                    // Odd triangles swap their last two indices so that every triangle keeps the
                    // same winding, as in an ordinary triangle strip.
                    if ((t & 1) == 0) {
                        i0 = t - 2;
                        i1 = t - 1;
                        i2 = t;
                    } else {
                        i0 = t - 2;
                        i1 = t;
                        i2 = t - 1;
                    }
                    // indexOffset*2 is the first vertex of road strip 4*strip, because each strip
                    // has two vertices.
                    indices[idx++] = indexOffset * 2 + i0;
                    indices[idx++] = indexOffset * 2 + i1;
                    indices[idx++] = indexOffset * 2 + i2;
                    stripLengths[t - 2] = 3;
                    t++;
                }
                stripIndexBuffers[strip] = new TriangleStripArray(indices, stripLengths);
            }
            indexOffset += 4;
            strip++;
        }
        trailStrip = new short[stripCount];
        leadStrip = new short[stripCount];
        int s = 0;
        while (s < stripCount) {
            // Worked example with N 45: strip 40 lies in window 10, so trailStrip is 8, covering
            // strips 32 to 76, and leadStrip is 10 - 11 + 2 = 1, covering strips 4 to 48. A
            // negative result is wrapped by a single addition of maxStrips.
            int behindIdx = s / 4 - 2;
            if (behindIdx < 0) {
                behindIdx += maxStrips;
            }
            trailStrip[s] = (short) behindIdx;
            int ahead = s / 4 - (Config.highDetail ? 45 : 35) / 4 + 2;
            if (ahead < 0) {
                ahead += maxStrips;
            }
            leadStrip[s] = (short) ahead;
            s++;
        }
    }

    /**
     * The angle is normalised so computeTurnDirection can compare it with stripAngle.
     */
    public static void setTilt(int angle) {
        // The angle is normalised by FixedMath.positiveAngle before it is stored.
        tilt = FixedMath.positiveAngle(angle);
    }

    /**
     * First-edge x of a strip, after the index is wrapped into 0..stripCount-1.
     */
    public static int getX(int stripIdx) {
        while (stripIdx >= stripCount) {
            stripIdx -= stripCount;
        }
        while (stripIdx < 0) {
            stripIdx += stripCount;
        }
        return vertices[(stripIdx * 3 * 2) + 0];
    }

    /**
     * Same eighths as blendX, for the y coordinate.
     */
    public static int blendY(int blendMode, int index) {
        switch (blendMode) {
            case 0:
                return getNextY(index);
            case 1:
                return (getNextY(index) * 3 + getMidY(index)) >> 2;
            case 2:
                return (getNextY(index) + getMidY(index)) >> 1;
            case 3:
                return (getNextY(index) + getMidY(index) * 3) >> 2;
            case 4:
                return getMidY(index);
            case 5:
                return (getY(index) + getMidY(index) * 3) >> 2;
            case 6:
                return (getY(index) + getMidY(index)) >> 1;
            case 7:
                return (getY(index) * 3 + getMidY(index)) >> 2;
            case 8:
                return getY(index);
            default:
                return 0;
        }
    }

    /**
     * Builds the coloured edge strip on each side. maxStrips, stripIndex and speedScale must
     * already be set.
     */
    private static void buildStripMeshes() {
        buildSideStrips(0);
        buildSideStrips(1);
    }

    /**
     * First-edge y of a strip, after the index is wrapped into 0..stripCount-1.
     */
    public static int getY(int stripIdx) {
        while (stripIdx >= stripCount) {
            stripIdx -= stripCount;
        }
        while (stripIdx < 0) {
            stripIdx += stripCount;
        }
        return vertices[(stripIdx * 3 * 2) + 1];
    }

    /**
     * Same eighths as blendX, for the z coordinate.
     */
    public static int blendZ(int blendMode, int index) {
        switch (blendMode) {
            case 0:
                return getNextZ(index);
            case 1:
                return (getNextZ(index) * 3 + getMidZ(index)) >> 2;
            case 2:
                return (getNextZ(index) + getMidZ(index)) >> 1;
            case 3:
                return (getNextZ(index) + getMidZ(index) * 3) >> 2;
            case 4:
                return getMidZ(index);
            case 5:
                return (getZ(index) + getMidZ(index) * 3) >> 2;
            case 6:
                return (getZ(index) + getMidZ(index)) >> 1;
            case 7:
                return (getZ(index) * 3 + getMidZ(index)) >> 2;
            case 8:
                return getZ(index);
            default:
                return 0;
        }
    }

    /**
     * Builds the wall meshes of each side, one for every segment whose laneWidths entry is
     * positive.
     */
    private static void buildSideMeshes() {
        buildSideBuffers(0);
        buildSideBuffers(1);
    }

    /**
     * Compares the current strip's heading with tilt. FixedMath.cos is scaled so that 4096 means
     * 1, as the >>12 shifts in this class assume. A magnitude above 1024, a quarter, means the two
     * angles are within about 75 degrees of each other or of opposite, giving 1 or -1; anything
     * nearer sideways gives 0.
     */
    private static int computeTurnDirection() {
        int facing = FixedMath.cos(stripAngle[position] - tilt);
        if ((facing < 0 ? -facing : facing) > 1024) {
            return facing < 0 ? -1 : 1;
        }
        return 0;
    }

    /**
     * Second-edge x of a strip, after the index is wrapped into 0..stripCount-1.
     */
    public static int getNextX(int stripIdx) {
        while (stripIdx >= stripCount) {
            stripIdx -= stripCount;
        }
        while (stripIdx < 0) {
            stripIdx += stripCount;
        }
        return vertices[(stripIdx * 3 * 2) + 3 + 0];
    }

    /**
     * Looks for the triangle under (xPos, yPos) from 4 strips behind position to 8 strips ahead of
     * it, working in vertex numbers. When the window crosses the end of the list, it first
     * searches to the end and then from vertex 0 up to the wrapped end. For example, with
     * stripCount 100 and position 96, the window 184..208 becomes 184..200 followed by 0..8.
     */
    public static int findCrossingAhead(int xPos, int yPos) {
        int startVertex = (position - 4) * 2;
        int endVertex = (position + 8) * 2;
        while (startVertex >= stripCount * 2) {
            startVertex -= stripCount * 2;
        }
        while (startVertex < 0) {
            startVertex += stripCount * 2;
        }
        while (endVertex >= stripCount * 2) {
            endVertex -= stripCount * 2;
        }
        while (endVertex < 0) {
            endVertex += stripCount * 2;
        }
        if (endVertex < startVertex) {
            int result = findStripCrossing(xPos, yPos, startVertex, stripCount * 2);
            if (result >= 0) {
                return result;
            }
            startVertex = 0;
        }
        int result = findStripCrossing(xPos, yPos, startVertex, endVertex);
        return result >= 0 ? result : -999999;
    }

    public static int getNextY(int stripIdx) {
        while (stripIdx >= stripCount) {
            stripIdx -= stripCount;
        }
        while (stripIdx < 0) {
            stripIdx += stripCount;
        }
        return vertices[(stripIdx * 3 * 2) + 3 + 1];
    }

    /**
     * Road height under (x, y) near the current position, or -999999 when no triangle in the
     * search window contains the point.
     */
    public static int heightAt(int x, int y) {
        int strip = findCrossingAhead(x, y);
        if (strip < 0) {
            return -999999;
        }
        return roadHeightAt(strip, x, y);
    }

    /**
     * Midpoint between the two edges of a strip; blendX uses it for its middle modes.
     */
    public static int getMidX(int stripIdx) {
        return (getX(stripIdx) + getNextX(stripIdx)) >> 1;
    }

    public static int getMidY(int stripIdx) {
        return (getY(stripIdx) + getNextY(stripIdx)) >> 1;
    }

    public static int getMidZ(int stripIdx) {
        return (getZ(stripIdx) + getNextZ(stripIdx)) >> 1;
    }

    /**
     * Builds the coloured strip along one edge of the road, sampled once per index window, which
     * is every fourth strip. Each sample gives two vertices: the edge point itself, and a point
     * curScale units away at right angles to the direction of the next sample. The position and
     * colour lists are stored twice in a row, as in roadBuffer, so that windows can run past the
     * end.
     */
    private static void buildSideStrips(int side) {
        int posCount = 0;
        int colorCount = 0;
        int bumpStart = -1;
        int curScale = speedScale;
        drawCount = maxStrips;
        short[] posData = new short[(drawCount * 4) * 3];
        byte[] colorData = new byte[(drawCount * 4) * 3];
        short[] bumpCounts = new short[drawCount];
        int segIdx = 0;
        int curColor = segmentColorA[0];
        int altColor = segmentGroundColor[0];
        int prevValid = 0;

        // Edge-strip index windows are made once per slot. Window i starts at vertex 2i, which is
        // sample i, and spans N/4 samples of two vertices each, about as many strips as a road
        // window.
        for (int i = 0; i < maxStrips; i++) {
            if (stripIndexArrays[i] == null) {
                FixedMath.scratch[0] = (Config.highDetail ? 45 : 35) / 4 * 2;
                stripIndexArrays[i] = new TriangleStripArray(i * 2, FixedMath.scratch);
            }
        }
        int i = 0;
        int outIdx = 0;
        while (i < drawCount) {
            short stripIdx = stripIndex[i];
            // segIdx advances by at most one per sample, once the sample's strip is past the next
            // segment's start.
            if (segIdx < segmentCount - 1) {
                if (stripIdx > segmentStart[segIdx + 1]) {
                    segIdx++;
                }
            }
            if (segIdx >= 0) {
                curColor = (side == 0 ? segmentColorA : segmentColorB)[segIdx];
                altColor = segmentGroundColor[segIdx];
            }

            bumpCounts[outIdx] = (short) (posCount / 3);
            short ux = vertices[(stripIdx * 2 * 3) + 0 + (side * 3)];
            short uy = vertices[(stripIdx * 2 * 3) + 1 + (side * 3)];
            short uz = vertices[(stripIdx * 2 * 3) + 2 + (side * 3)];
            // The last sample takes its direction towards sample 0, which closes the loop.
            short nextIdx = i >= drawCount - 1 ? stripIndex[0] : stripIndex[i + 1];
            short nx = vertices[(nextIdx * 2 * 3) + 0 + (side * 3)];
            short ny = vertices[(nextIdx * 2 * 3) + 1 + (side * 3)];
            short nz = vertices[(nextIdx * 2 * 3) + 2 + (side * 3)];
            // raised edges widen the strip towards speedScale
            if (uz >= 100 || prevValid != 0) {
                if (bumpStart < 0) {
                    bumpStart = posCount;
                }
                // For example, with speedScale 100 and curScale 100, successive raised samples
                // give 175, 231, 273 and so on, tending towards 400.
                curScale = ((curScale * 3) + (speedScale * 4)) >> 2;
            }
            // The side flag is read after the widening test. A segment's flag therefore widens the
            // following sample, but it already affects the colour of this one.
            if (side == 0) {
                prevValid = segmentSideA[segIdx] != 0 ? 1 : 0;
            } else {
                prevValid = segmentSideB[segIdx] != 0 ? 1 : 0;
            }
            // The direction is turned a quarter of the 4096-unit circle, in opposite senses for
            // the two sides.
            int angle = FixedMath.angle(nx - ux, ny - uy) - 1024 * (side * 2 - 1);
            int px = ux + ((curScale * FixedMath.cos(angle)) >> 12);
            int py = uy + ((curScale * FixedMath.sin(angle)) >> 12);
            int color = curColor;
            // Odd samples use the segment ground colour unless the side flag is set, which gives
            // alternating bands.
            if ((i & 1) == 1 && prevValid == 0) {
                color = altColor;
            }
            // Positions are stored divided by 16, losing the low four bits, and the scale passed
            // to setPositions multiplies them back. The outer vertex takes its z from the next
            // sample.
            posData[posCount++] = (short) (ux >> 4);
            posData[posCount++] = (short) (uy >> 4);
            posData[posCount++] = (short) (uz >> 4);
            colorData[colorCount++] = (byte) ((color >> 16) & 255);
            colorData[colorCount++] = (byte) ((color >> 8) & 255);
            colorData[colorCount++] = (byte) (color & 255);
            posData[posCount++] = (short) (px >> 4);
            posData[posCount++] = (short) (py >> 4);
            posData[posCount++] = (short) (nz >> 4);
            colorData[colorCount++] = (byte) ((color >> 16) & 255);
            colorData[colorCount++] = (byte) ((color >> 8) & 255);
            colorData[colorCount++] = (byte) (color & 255);
            // While a raised run is open, the shrink step is skipped. The run closes on the first
            // sample with z below 100, and from the next sample curScale shrinks again, for
            // example from 400 to 325 and then 268 with speedScale 100.
            if (bumpStart >= 0) {
                if (uz < 100) {
                    bumpStart = -1;
                }
            } else {
                curScale = ((curScale * 3) + speedScale) >> 2;
            }

            i++;
            outIdx++;
        }
        drawCount = outIdx;
        stripPolygonModes[side] = new PolygonMode();
        // 162 is PolygonMode.CULL_NONE, so both faces show. Depth writes are off, so geometry
        // drawn later is not rejected by depth where the strips lie.
        stripPolygonModes[side].setCulling(162);
        stripPolygonModes[side].setPerspectiveCorrectionEnable(true);
        stripCompositing[side] = new CompositingMode();
        stripCompositing[side].setDepthWriteEnable(false);
        stripAppearances[side] = new Appearance();
        stripAppearances[side].setCompositingMode(stripCompositing[side]);
        stripAppearances[side].setPolygonMode(stripPolygonModes[side]);
        VertexArray posVA = new VertexArray((posCount / 3) * 2, 3, 2);
        posVA.set(0, posCount / 3, posData);
        posVA.set(posCount / 3, posCount / 3, posData);
        stripBuffers[side] = new VertexBuffer();
        stripBuffers[side].setPositions(posVA, 1.0f / Config.unitScale * 16.0f, null);
        VertexArray colVA = new VertexArray((colorCount / 3) * 2, 3, 1);
        colVA.set(0, colorCount / 3, colorData);
        colVA.set(colorCount / 3, colorCount / 3, colorData);
        stripBuffers[side].setColors(colVA);
        stripAppearances[side].setTexture(0, null);
    }

    /**
     * Builds one wall mesh per segment and side where laneWidths is positive. The mesh runs from
     * the segment's first strip to the next segment's start, or to stripCount for the last
     * segment. Each strip gives a bottom vertex on the road edge and a top vertex laneOffsets
     * higher.
     */
    private static void buildSideBuffers(int side) {
        sideBuffers[side] = new VertexBuffer[segmentCount];
        sideAppearances[side] = new Appearance[segmentCount];
        sidePolygonModes[side] = new PolygonMode[segmentCount];
        int i = 0;
        while (i < segmentCount) {
            if (laneWidths[side][i] > 0) {
                short[] posData = new short[(stripCount * 3) * 2];
                short[] texData = new short[(stripCount * 2) * 2];
                int vertexIdx = 0;
                short firstStrip = segmentStart[i];
                int endStrip = i < segmentCount - 1 ? segmentStart[i + 1] : stripCount;
                short texV = 0;
                short edgeX = 0;
                short edgeY = 0;
                short topZ = 0;
                for (int s = firstStrip; s < endStrip; s++) {
                    edgeX = vertices[(s * 2 * 3) + 0 + (side * 3)];
                    edgeY = vertices[(s * 2 * 3) + 1 + (side * 3)];
                    short baseZ = vertices[(s * 2 * 3) + 2 + (side * 3)];
                    posData[(vertexIdx * 2 * 3) + 0] = edgeX;
                    posData[(vertexIdx * 2 * 3) + 1] = edgeY;
                    posData[(vertexIdx * 2 * 3) + 2] = baseZ;
                    topZ = (short) (baseZ + laneOffsets[side][i]);
                    posData[(vertexIdx * 2 * 3) + 3] = edgeX;
                    posData[(vertexIdx * 2 * 3) + 4] = edgeY;
                    posData[(vertexIdx * 2 * 3) + 5] = topZ;
                    // U runs from 0 to 256, which the 1/256 scale turns into 0 to 1 between the
                    // bottom and top of the wall.
                    texData[(vertexIdx * 2 * 2) + 0] = 0;
                    texData[(vertexIdx * 2 * 2) + 1] = texV;
                    texData[(vertexIdx * 2 * 2) + 2] = 256;
                    texData[(vertexIdx * 2 * 2) + 3] = texV;
                    int nextDist;
                    int prevIndex;
                    // V grows by this edge's step to the next strip divided by 4, so a step of
                    // 1024 adds one full repeat at the 1/256 scale. The last strip of the track
                    // reuses the step that led into it.
                    if (s == stripCount - 1) {
                        nextDist = segmentDistance[(s * 2) + side];
                        prevIndex = s * 2 - 2;
                    } else {
                        nextDist = segmentDistance[(s * 2) + 2 + side];
                        prevIndex = s * 2;
                    }
                    texV += (short) (nextDist - segmentDistance[prevIndex + side]) / 4;
                    vertexIdx++;
                }
                // pad the remaining vertices with the last edge point
                for (; vertexIdx < (Config.highDetail ? 45 : 35); vertexIdx++) {
                    posData[(vertexIdx * 2 * 3) + 0] = edgeX;
                    posData[(vertexIdx * 2 * 3) + 1] = edgeY;
                    posData[(vertexIdx * 2 * 3) + 2] = topZ;
                    posData[(vertexIdx * 2 * 3) + 3] = edgeX;
                    posData[(vertexIdx * 2 * 3) + 4] = edgeY;
                    posData[(vertexIdx * 2 * 3) + 5] = topZ;
                    texData[(vertexIdx * 2 * 2) + 0] = 0;
                    texData[(vertexIdx * 2 * 2) + 1] = 0;
                    texData[(vertexIdx * 2 * 2) + 2] = 0;
                    texData[(vertexIdx * 2 * 2) + 3] = 0;
                }
                VertexArray posVA = new VertexArray(vertexIdx * 2, 3, 2);
                posVA.set(0, vertexIdx * 2, posData);
                VertexArray texVA = new VertexArray(vertexIdx * 2, 2, 2);
                texVA.set(0, vertexIdx * 2, texData);
                sideBuffers[side][i] = new VertexBuffer();
                sideBuffers[side][i].setPositions(posVA, 1.0f / Config.unitScale, null);
                sideBuffers[side][i].setTexCoords(0, texVA, 0.00390625f, null);
                TextureCache wallTexture = TextureCache.create(2, laneWidths[side][i], false, true, 241, 241, false, false);
                sideAppearances[side][i] = new Appearance();
                sidePolygonModes[side][i] = new PolygonMode();
                // 161 is CULL_FRONT and 160 is CULL_BACK. Both sides are wound the same way, so
                // the opposite culling modes show opposite faces of the two walls.
                sidePolygonModes[side][i].setCulling(side == 0 ? 161 : 160);
                sidePolygonModes[side][i].setPerspectiveCorrectionEnable(true);
                sideAppearances[side][i].setPolygonMode(sidePolygonModes[side][i]);
                sideAppearances[side][i].setTexture(0, wallTexture.texture);
            }
            i++;
        }
    }

    /**
     * First-edge z of a strip, after the index is wrapped into 0..stripCount-1.
     */
    static int getZ(int stripIdx) {
        while (stripIdx >= stripCount) {
            stripIdx -= stripCount;
        }
        while (stripIdx < 0) {
            stripIdx += stripCount;
        }
        return vertices[(stripIdx * 3 * 2) + 2];
    }

    /**
     * Second-edge z of a strip, after the index is wrapped into 0..stripCount-1.
     */
    private static int getNextZ(int stripIdx) {
        while (stripIdx >= stripCount) {
            stripIdx -= stripCount;
        }
        while (stripIdx < 0) {
            stripIdx += stripCount;
        }
        return vertices[(stripIdx * 3 * 2) + 3 + 2];
    }

    static {
        // Resource names for the backdrop files, looked up by the farIdx and nearIdx passed to
        // loadBackdrops.
        String[] strArr = new String[28];
        strArr[0] = "hawaii_sky";
        strArr[1] = "hawaii";
        strArr[2] = "";
        strArr[3] = "";
        strArr[4] = "san_francisco_sky";
        strArr[5] = "san_francisco";
        strArr[6] = "";
        strArr[7] = "";
        strArr[8] = "vegas_sky";
        strArr[9] = "vegas";
        strArr[10] = "";
        strArr[11] = "";
        strArr[12] = "roma_sky";
        strArr[13] = "roma";
        strArr[14] = "";
        strArr[15] = "";
        strArr[16] = "petersburg_sky";
        strArr[17] = "petersburg";
        strArr[18] = "";
        strArr[19] = "";
        strArr[20] = "bombay_sky";
        strArr[21] = "bombay";
        strArr[22] = "";
        strArr[23] = "";
        strArr[24] = "tokyo_sky";
        strArr[25] = "tokyo";
        strArr[26] = "";
        strArr[27] = "";
        textureNames = strArr;
        laneWidths = new short[2][];
        laneOffsets = new short[2][];
        laneBumps = new short[2][];
        // 150 slots each for road and edge-strip windows. They are filled on demand by the
        // builders and never cleared.
        stripIndexBuffers = new IndexBuffer[150];
        roadPolygonMode = new PolygonMode();
        sideBuffers = new VertexBuffer[2][];
        sidePolygonModes = new PolygonMode[2][];
        sideAppearances = new Appearance[2][];
        stripBuffers = new VertexBuffer[2];
        stripIndexArrays = new IndexBuffer[150];
        stripPolygonModes = new PolygonMode[2];
        stripCompositing = new CompositingMode[2];
        stripAppearances = new Appearance[2];
        readPos = 0;
        rawData = null;
    }
}
