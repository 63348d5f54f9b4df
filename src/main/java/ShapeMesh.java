/*
 * Builds and draws a small M3G mesh whose vertices lie mostly in the x = 0 plane, shaped as a
 * plain quad, a quad with an extra fin triangle, or a quad with one bent corner. Callers set the
 * texture layout with setLayout, plus setAnchor or setShapeParams. buildMesh then fills the shared
 * static scratch arrays through one builder, packs them into a VertexBuffer and takes a shared
 * TriangleStripArray. initAppearance then sets blending, culling and depth state. renderAt and
 * renderSegment place the mesh with a transform rebuilt on each call, while render uses the
 * caller's transform. release detaches buffers and appearance components and drops the transform.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ShapeMesh {
	/**
	 * Scratch arrays shared by all instances: a builder fills them and buildMesh copies them out,
	 * so the two must run back to back for one mesh at a time.
	 */
	private static short[] positionData;
	private static short[] texCoordData;
	/**
	 * One strip per shape slot (0 quad, 1 frame, 2 wedge), shared by every mesh; each slot holds
	 * the vertex count its builder returns: 4, 9 or 6.
	 */
	public static TriangleStripArray[] stripCache = null;
	static float[] matrixCache = new float[16];
	private short anchorY;
	private int baseSize;
	private short texX;
	private short texY;
	private short texSpanX;
	private short texSpanY;
	private short imageWidth;
	private short imageHeight;
	private short edgeInset;
	private short tipX;
	private short tipY;
	private short cornerX;
	private short cornerY;
	private short tailX;
	private short tailY;
	private short anchorX;
	private short centerOffsetX = 0;
	private short centerOffsetY = 0;
	/**
	 * Integer texel multipliers set by the builders as baseSize / image side, so texel times scale
	 * over baseSize equals texel over that side. Example: a 64x32 image gives baseSize 64, scaleX
	 * 1, scaleY 2, and texY 8 maps to 8*2/64 = 0.25 = 8/32.
	 */
	private int scaleX = 1;
	private int scaleY = 1;
	private Transform transform = new Transform();
	public VertexBuffer vertices = null;
	public IndexBuffer indices = null;
	public Appearance appearance = null;
	public int color = 0xffffff00;
	public TextureCache texture = null;
	private byte shape;
	private short width;
	private short height;

	static {
		new Transform();
	}

	public ShapeMesh() {
	}

	/**
	 * Bit 0x2 shifts the quad's y range by half the width and bit 0x1 shifts its z range by half
	 * the height; with width 20 and bit 0x2, y runs 0..20 instead of -10..10. Only buildQuad uses
	 * these offsets.
	 */
	public ShapeMesh(int shapeType, int w, int h, int flags) {
		shape = (byte) shapeType;
		width = (short) w;
		height = (short) h;
		if ((flags & 0x2) != 0)
			centerOffsetX = (short)(width >> 1);
		if ((flags & 0x1) != 0)
			centerOffsetY = (short)(height >> 1);
	}

	/**
	 * Rebuilds the transform on every call: translate, spin about z by heading, then tilt about y
	 * and roll about x, each applied only if nonzero. postRotate takes degrees, so every angle is
	 * divided by 11.37 first.
	 */
	private void renderAt(Graphics3D graphics, int x, int y, int z, int tilt, int heading, int roll) {
		transform.setIdentity();
		transform.postTranslate(x / Config.unitScale, y / Config.unitScale, z / Config.unitScale);
		transform.postRotate(heading / 11.37F, 0, 0, 1);
		if (tilt != 0)
			transform.postRotate(-tilt / 11.37F, 0, 1, 0);
		if (roll != 0)
			transform.postRotate(roll / 11.37F, 1, 0, 0);
		graphics.render(vertices, indices, appearance, transform);
	}

	private int buildQuad() {
		if (imageWidth > 0 && imageHeight > 0) {
			scaleX = baseSize / imageWidth;
			scaleY = baseSize / imageHeight;
		} else {
			// A missing image size zeroes both scales, so every texcoord becomes 0.
			scaleX = (scaleY = 0);
		}

		positionData = null;
		texCoordData = null;

		positionData = new short[30];
		texCoordData = new short[20];

		// Vertex order is top-right, bottom-right, top-left, bottom-left in the y-z plane, which
		// makes a 4-vertex strip of two triangles; u grows with y, and the higher z edge takes the
		// smaller v.
		positionData[0] = 0;
		positionData[1] = (short)((width >> 1) + centerOffsetX);
		positionData[2] = (short)((height >> 1) + centerOffsetY);
		texCoordData[0] = (short)((texX + texSpanX) * scaleX);
		texCoordData[1] = (short)(texY * scaleY);
		positionData[3] = 0;
		positionData[4] = (short)((width >> 1) + centerOffsetX);
		positionData[5] = (short)(-(height >> 1) + centerOffsetY);
		texCoordData[2] = (short)((texX + texSpanX) * scaleX);
		texCoordData[3] = (short)((texY + texSpanY) * scaleY);
		positionData[6] = 0;
		positionData[7] = (short)(-(width >> 1) + centerOffsetX);
		positionData[8] = (short)((height >> 1) + centerOffsetY);
		texCoordData[4] = (short)(texX * scaleX);
		texCoordData[5] = (short)(texY * scaleY);
		positionData[9] = 0;
		positionData[10] = (short)(-(width >> 1) + centerOffsetX);
		positionData[11] = (short)(-(height >> 1) + centerOffsetY);
		texCoordData[6] = (short)(texX * scaleX);
		texCoordData[7] = (short)((texY + texSpanY) * scaleY);
		return 4;
	}

	private int buildFrame() {
		if (imageWidth > 0 && imageHeight > 0) {
			scaleX = baseSize / imageWidth;
			scaleY = baseSize / imageHeight;
		} else {
			scaleX = (scaleY = 0);
		}

		short inset = edgeInset;

		positionData = null;
		texCoordData = null;

		positionData = new short[30];
		texCoordData = new short[20];

		positionData[0] = 0;
		positionData[1] = (short)(width >> 1);
		positionData[2] = (short)(height >> 1);
		texCoordData[0] = (short)((texX + texSpanX) * scaleX);
		texCoordData[1] = (short)(texY * scaleY);
		positionData[3] = 0;
		positionData[4] = (short)(width >> 1);
		positionData[5] = (short)(-(height >> 1));
		texCoordData[2] = (short)((texX + texSpanX) * scaleX);
		texCoordData[3] = (short)((texY + texSpanY) * scaleY);
		positionData[6] = 0;
		positionData[7] = (short)(-(width >> 1));
		positionData[8] = (short)(height >> 1);
		texCoordData[4] = (short)(texX * scaleX);
		texCoordData[5] = (short)(texY * scaleY);
		positionData[9] = 0;
		positionData[10] = (short)(-(width >> 1));
		positionData[11] = (short)(-(height >> 1));
		texCoordData[6] = (short)(texX * scaleX);
		texCoordData[7] = (short)((texY + texSpanY) * scaleY);

		// Vertex 4 repeats vertex 3, and vertex 6 repeats vertex 5's position, so the strip
		// triangles between them have zero area and draw nothing; they only carry the strip from
		// the quad to the fin.
		positionData[12] = 0;
		positionData[13] = (short)(-(width >> 1));
		positionData[14] = (short)(-(height >> 1));
		texCoordData[8] = (short)(texX * scaleX);
		texCoordData[9] = (short)((texY + texSpanY) * scaleY);
		positionData[15] = 0;
		positionData[16] = 0;
		positionData[17] = (short)(-(height >> 1) + inset);
		texCoordData[10] = (short)((texX + (texSpanX >> 1)) * scaleX);
		texCoordData[11] = (short)((texY + texSpanY) * scaleY);
		positionData[18] = 0;
		positionData[19] = 0;
		positionData[20] = (short)(-(height >> 1) + inset);
		texCoordData[12] = (short)(cornerX * scaleX);
		texCoordData[13] = (short)(cornerY * scaleY);

		// The last strip triangle (vertices 6, 7, 8) runs from just above the bottom edge to just
		// below the top edge, both inset by edgeInset, and out to x = -10. It forms a fin
		// perpendicular to the quad, textured from the corner, tip and tail texels.
		positionData[21] = 0;
		positionData[22] = 0;
		positionData[23] = (short)((height >> 1) - inset);
		texCoordData[14] = (short)(tipX * scaleX);
		texCoordData[15] = (short)(tipY * scaleY);
		positionData[24] = -10;
		positionData[25] = 0;
		positionData[26] = 0;
		texCoordData[16] = (short)(tailX * scaleX);
		texCoordData[17] = (short)(tailY * scaleY);
		return 9;
	}

	private int buildWedge() {
		// Maps the anchor texel within the sub-rectangle to a point on the quad. Example: width
		// 40, texSpanX 20 and anchorX 5 give -20 + 10 = -10; height 40, texSpanY 20 and anchorY 5
		// give 20 - 10 = 10, since z falls as v rises.
		int wedgeX = -(width >> 1) + (int)((float)(anchorX * width) / texSpanX);
		int wedgeY = (height >> 1) - (int)((float)(anchorY * height) / texSpanY);

		if (imageWidth > 0 && imageHeight > 0) {
			scaleX = baseSize / imageWidth;
			scaleY = baseSize / imageHeight;
		} else {
			scaleX = (scaleY = 0);
		}

		positionData = null;
		texCoordData = null;

		positionData = new short[30];
		texCoordData = new short[20];

		positionData[0] = 0;
		positionData[1] = (short)(width >> 1);
		positionData[2] = (short)(height >> 1);
		texCoordData[0] = (short)((texX + texSpanX) * scaleX);
		texCoordData[1] = (short)(texY * scaleY);
		positionData[3] = 0;
		positionData[4] = (short)(width >> 1);
		positionData[5] = (short)(-(height >> 1));
		texCoordData[2] = (short)((texX + texSpanX) * scaleX);
		texCoordData[3] = (short)((texY + texSpanY) * scaleY);
		positionData[6] = 0;
		positionData[7] = (short)(-(width >> 1));
		positionData[8] = (short)(height >> 1);
		texCoordData[4] = (short)(texX * scaleX);
		texCoordData[5] = (short)(texY * scaleY);

		// The anchor vertex replaces the bottom-left corner, and the next vertex restores that
		// corner pushed back to x = -10. The strip triangles 0-1-2, 1-2-3, 2-3-4 and 3-4-5
		// therefore cover the quad, folded at the anchor.
		positionData[9] = 0;
		positionData[10] = (short)wedgeX;
		positionData[11] = (short)wedgeY;
		texCoordData[6] = (short)((texX + anchorX) * scaleX);
		texCoordData[7] = (short)((texY + anchorY) * scaleY);


		positionData[12] = -10;
		positionData[13] = (short)(-(width >> 1));
		positionData[14] = (short)(-(height >> 1));
		texCoordData[8] = (short)(texX * scaleX);
		texCoordData[9] = (short)((texY + texSpanY) * scaleY);
		positionData[15] = 0;
		positionData[16] = (short)(width >> 1);
		positionData[17] = (short)(-(height >> 1));
		texCoordData[10] = (short)((texX + texSpanX) * scaleX);
		texCoordData[11] = (short)((texY + texSpanY) * scaleY);

		return 6;
	}

	/**
	 * Releases the texture cache entry, then unhooks each component from the appearance and vertex
	 * buffer before dropping them; the transform, which renderAt and buildMesh both use, is
	 * dropped too.
	 */
	public final void release() {
		if (texture != null) {
			texture.release();
			texture = null;
		}
		if (appearance != null) {
			appearance.setCompositingMode(null);
			appearance.setPolygonMode(null);
			appearance.setMaterial(null);
			appearance.setTexture(0, null);
			appearance = null;
		}
		if (vertices != null) {
			vertices.setNormals(null);
			vertices.setColors(null);
			vertices.setPositions(null, 0.0F, null);
			vertices.setTexCoords(0, null, 0.0F, null);
			vertices = null;
		}
		transform = null;
	}

	/**
	 * buildMesh leaves no per-vertex colors, so the buffer's default color applies; before
	 * buildMesh the value is only stored, and initAppearance applies it later for an untextured
	 * mesh.
	 */
	public final void setColor(int color) {
		this.color = color;
		if (vertices != null)
			vertices.setDefaultColor(this.color);
	}

	public final void setAnchor(int x, int y) {
		anchorX = (short) x;
		anchorY = (short) y;
	}

	public final void setLayout(int tx, int ty, int spanX, int spanY, int imgW, int imgH) {
		texX = (short) tx;
		texY = (short) ty;
		texSpanX = (short) spanX;
		texSpanY = (short) spanY;
		imageWidth = (short) imgW;
		imageHeight = (short) imgH;
		// baseSize becomes the larger image side, e.g. 64 for a 64x32 image; it is the common
		// denominator for texcoords and texture offsets.
		baseSize = imageWidth;
		if (imgW > imgH)
			baseSize = imgW;
		else if (imgW < imgH)
			baseSize = imgH;
	}

	/**
	 * These texels and the inset are read only by buildFrame for its fin triangle.
	 */
	public final void setShapeParams(int edge, int tipXIn, int tipYIn, int cornerXIn, int cornerYIn, int tailXIn, int tailYIn) {
		edgeInset = (short) edge;
		tipX = (short) tipXIn;
		tipY = (short) tipYIn;
		cornerX = (short) cornerXIn;
		cornerY = (short) cornerYIn;
		tailX = (short) tailXIn;
		tailY = (short) tailYIn;
	}

	public final void initAppearance(int blend, int cull, boolean perspective, boolean depthTest, boolean depthWrite) {
		appearance = new Appearance();
		PolygonMode polygonMode = new PolygonMode();
		CompositingMode blendMode = new CompositingMode();
		blendMode.setBlending(blend);
		// CompositingMode starts with depth test and depth write enabled, so each is only switched
		// off when requested; depth write is left alone when the test is off.
		if (!depthTest)
			blendMode.setDepthTestEnable(depthTest);
		if (depthTest && !depthWrite)
			blendMode.setDepthWriteEnable(depthWrite);
		polygonMode.setPerspectiveCorrectionEnable(perspective);
		polygonMode.setCulling(cull);
		appearance.setCompositingMode(blendMode);
		appearance.setPolygonMode(polygonMode);
		appearance.setMaterial(null);
		appearance.setFog(null);
		// Without a texture, the mesh takes the vertex buffer's default color, which needs
		// buildMesh to have run first.
		if (texture != null && texture.texture != null) {
			appearance.setTexture(0, texture.texture);
		} else {
			vertices.setDefaultColor(color);
		}
	}

	public final void renderSegment(Graphics3D graphics, int x1, int y1, int z1, int x2, int y2, int z2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		int dz = z2 - z1;
		// The mesh is placed at the start point and turned by the heading of the horizontal delta,
		// with roll 0; the squares are summed as doubles so large deltas cannot overflow int.
		int heading = FixedMath.angle(dx, dy);
		// The tilt is the angle of the height difference over the horizontal length.
		renderAt(graphics, x1, y1, z1, FixedMath.angle((int) Math.sqrt((double) dx * dx + (double) dy * dy), dz), heading, 0);
	}

	/**
	 * Uses the caller's transform and ignores the one renderAt builds.
	 */
	public final void render(Graphics3D graphics, Transform transform) {
		graphics.render(vertices, indices, appearance, transform);
	}

	public final int getShape() {
		return shape;
	}

	public final void setTextureOffset(int x, int y) {
		// Translates the texture by a texel offset: x * scaleX / baseSize equals x / imageWidth,
		// so with a 64-wide image x = 16 moves it by 0.25. The texture is then set on unit 0
		// again, which needs initAppearance to have run.
		if (texture != null && texture.texture != null) {
			((Transformable) texture.texture).setTranslation((float)(x * scaleX) / baseSize, (float)(y * scaleY) / baseSize, 0.0F);
			appearance.setTexture(0, texture.texture);
		}
	}

	public final void buildMesh() {
		int vertexCount;
		// Shape 1 builds the frame, shape 2 the wedge, and any other value the quad.
		switch (shape) {
		case 1:
			vertexCount = buildFrame();
			break;
		case 2:
			vertexCount = buildWedge();
			break;
		default:
			vertexCount = buildQuad();
		}
		vertices = new VertexBuffer();
		// Three short components per vertex; the 1 / Config.unitScale scale turns the stored
		// integer positions into the same units renderAt translates by.
		VertexArray positions = new VertexArray(vertexCount, 3, 2);
		positions.set(0, vertexCount, positionData);
		vertices.setPositions(positions, 1.0F / Config.unitScale, null);
		positionData = null;
		// Texcoords are attached only when baseSize is nonzero; scale 1 / baseSize turns texel
		// times scale into texel over image side.
		if (baseSize > 0) {
			VertexArray texCoords = new VertexArray(vertexCount, 2, 2);
			texCoords.set(0, vertexCount, texCoordData);
			vertices.setTexCoords(0, texCoords, 1.0F / baseSize, null);
			texCoordData = null;
		}
		vertices.setColors(null);
		if (stripCache == null)
			stripCache = new TriangleStripArray[3];
		// Shapes outside 0..2 share slot 0, which fits because they also get the 4-vertex quad.
		byte index = shape;
		if (index < 0 || index > 2)
			index = 0;
		if (stripCache[index] == null) {
			// A single strip starting at index 0 and covering all vertices.
			int[] counts = new int[1];
			counts[0] = vertexCount;
			stripCache[index] = new TriangleStripArray(0, counts);
		}
		indices = stripCache[index];
		transform.setIdentity();
	}

	/**
	 * Sets the texture's general matrix from FixedMath.scratchTransform; does nothing while no
	 * texture is loaded.
	 */
	public final void updateTransform() {
		if (texture != null && texture.texture != null)
			((Transformable) texture.texture).setTransform(FixedMath.scratchTransform);
	}
}
