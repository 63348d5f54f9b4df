/*
 * Loads a packed sprite resource and draws its images, composed frames and bitmap text on MIDP
 * Graphics, through DirectGraphics when Config.directGraphicsSupported is set. loadData fills
 * per-image sizes, the frame and sequence tables, ARGB palettes and compressed pixel data. init
 * fixes the design and canvas sizes, and prepare then rescales sizes and offsets. loadPalette
 * decodes each image once per palette into the images or rgbCache caches that drawPart reads.
 * Drawing descends from drawPartFrame to drawFrame to drawPartFrameAt to drawPart, combining flip
 * bits with XOR at each level. Text routines share static state: the lineStart/lineEnd range,
 * maxLineWidth, lineWidths, textHeight and rowBuffer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance holds one resource's tables, while rowBuffer, charMap, boundsScratch and the text
 * measuring fields are static, so every instance shares them.
 */
final class SpriteRenderer implements GameConstants
{

    /**
     * Returns the index where a line starting at cur should end so that its words fit within width
     * pixels. That index is the last space, newline or text end for which the measured words plus
     * one base width per extra space stay below width. Words are measured with measureText over a
     * temporary lineStart/lineEnd range. If even the first word does not fit, or width is 0 or
     * less, cur itself comes back. measureText overwrites maxLineWidth, lineWidths and textHeight
     * as a side effect.
     */
    private int findLineBreak(byte text[], int cur, int width)
    {
        int totalLen = text.length;
        boolean inWord = true;
        int accumulated = 0;
        int breakPos = cur;
        int wordStart = cur;
        int ch = 0;
        // The loop stops as soon as the running width reaches width; the last breakPos recorded
        // before that is the answer.
        while(accumulated < width)
        {
            if(cur < totalLen)
                ch = text[cur] & 0xff;
            // End of text or a newline closes the line: the pending word is measured, and the line
            // ends here only if the total still fits.
            if(cur == totalLen || ch == 10)
            {
                if(inWord)
                {
                    setLineRange(wordStart, cur);
                    measureText(text);
                    // The range is reset so that later measureText and drawTextBytes calls cover
                    // whole arrays again.
                    setLineRange(-1, -1);
                    accumulated += maxLineWidth;
                }
                if(accumulated < width)
                    breakPos = cur;
                break;
            }
            // Between words each further space costs getBaseWidth; the first other character
            // starts a new word without advancing cur.
            if(!inWord)
            {
                if(ch == 32)
                {
                    accumulated += getBaseWidth();
                    cur++;
                } else
                {
                    wordStart = cur;
                    inWord = true;
                }
                continue;
            }
            // a space followed by '-', '!' or '?' does not end the word
            if(ch != 32 || cur < totalLen - 1 && (text[cur + 1] == 45 || text[cur + 1] == 33 || text[cur + 1] == 63))
            {
                cur++;
                continue;
            }
            // A space ends the word: wordStart..cur is measured. If the total reaches width, the
            // previous breakPos stands; otherwise this space becomes the new candidate break.
            setLineRange(wordStart, cur);
            measureText(text);
            setLineRange(-1, -1);
            accumulated += maxLineWidth;
            if(accumulated >= width)
                break;
            breakPos = cur;
            inWord = false;
        }
        return breakPos;
    }

    /**
     * Filled by initCrcTable; crc32 indexes it by the low byte, so it must hold 256 entries before
     * loadPalette rebuilds a sheet image.
     */
    public static int crcTable[];

    /**
     * Draws str[start..end) line by line, splitting at '\n'. With anchor bit 0x20 the block is lifted so
     * that its last line sits at y; with bit 2 it is centred vertically. Three lines of 10 px
     * pitch are lifted by 20 or 10 respectively.
     */
    private void drawWrappedText(Graphics g, byte str[], int x, int y, int anchor, int start, int end)
    {
        // Room for at most 99 lines, because splitLines writes lineCount+1 entries here.
        int lbreaks[] = new int[100];
        int lineCount = splitLines(str, start, end, '\n', lbreaks);
        // The line pitch is the base glyph height (low byte of heights[0]) plus lineSpacing.
        int lineHeight = lineSpacing + (heights[0] & 0xff);
        if((anchor & 0x20) != 0)
            y -= lineHeight * (lineCount - 1);
        else
        if((anchor & 2) != 0)
            y -= (lineHeight * (lineCount - 1)) >> 1;
        for(int p = 0; p < lineCount;)
        {
            // Line p runs from one past the previous break to the next break, so the newline bytes
            // themselves are never drawn.
            setLineRange(lbreaks[p] + 1, lbreaks[p + 1]);
            drawTextBytes(g, str, x, y + lineHeight * p, anchor);
            p++;
        }

        // textHeight ends as the height of the whole block, replacing whatever single-line value
        // drawTextBytes left.
        textHeight = lineHeight * lineCount;
        setLineRange(-1, -1);
    }

    /**
     * Stores in out[0] the index before the range, then each splitter position, then j, and
     * returns the number of pieces; piece k runs from out[k]+1 to out[k+1]. For "ab\ncd" with i=0
     * and j=5 it fills out = {-1, 2, 5} and returns 2. A range without a splitter returns 1, and
     * so does an empty range.
     */
    private static int splitLines(byte str[], int i, int j, char splitter, int out[])
    {
        int cnt = 0;
        for(out[cnt] = i - 1; i < j; i++)
            if(str[i] == splitter)
                out[++cnt] = i;

        out[++cnt] = j;
        return cnt;
    }

    /**
     * Standard reflected CRC-32 over data[offset..offset+length) chained from crc; requires initCrcTable to have
     * run first. An input crc of 0 starts a fresh checksum.
     */
    private static int crc32(byte data[], int offset, int length, int crc)
    {
        int c = ~crc;
        while(length-- != 0)
            c = crcTable[(c ^ data[offset++]) & 0xff] ^ (c >>> 8);
        return ~c;
    }

    /**
     * Writes the box of part `part` of frame idx as {left, top, right, bottom}, sized by the
     * referenced image for the current renderMode; callers reuse out as scratch.
     */
    private void setBounds(int out[], int idx, int part)
    {
        out[0] = getFrameX(idx, part);
        out[1] = getFrameY(idx, part);
        out[2] = out[0] + getFrameWidth(idx, part);
        out[3] = out[1] + getFrameHeight(idx, part);
    }

    /**
     * Resamples a width x height block of palette indices to scaledWidth x scaledHeight ARGB
     * pixels in rowBuffer, stepping with 16.16 fixed-point ratios: bilinear when scaleEnabled,
     * nearest-neighbour otherwise. In renderMode 2 rows are flushed to g in batches and null is
     * returned; in other modes rowBuffer must hold the whole scaled image and is returned. For
     * width 2 to scaledWidth 3, xRatio = 131072/3 = 43690, so output x 1 samples source x 0 with
     * fracX 43690, about two thirds of the way to x 1.
     */
    private int[] scaleImage(byte src[], int palette[], int width, int height, int scaledWidth, int scaledHeight, Graphics g)
    {
        // Rows per batch: the whole image, or in mode 2 as many rows as rowBuffer holds, e.g. 4096
        // / 64 = 64 rows for a frame 64 pixels wide.
        int lockHeight = scaledHeight;
        if(renderMode == 2)
            lockHeight = rowBuffer.length / scaledWidth;
        int si = 0;
        int yi = 0;
        int xRatio = (width << 16) / scaledWidth;
        int yRatio = (height << 16) / scaledHeight;
        if(SpriteRenderer.scaleEnabled)
        {
            for(int y = 0; y < scaledHeight; y++)
            {
                int y1 = (y * yRatio) >> 16;
                int y2 = y1 + 1;
                // Neighbours past the last row or column are clamped to the edge pixel.
                if(y2 >= height)
                    y2 = y1;
                int fracY = (y * yRatio) - (y1 << 16);
                int row1 = y1 * width;
                int row2 = y2 * width;
                for(int x = 0; x < scaledWidth; x++)
                {
                    int x1 = (x * xRatio) >> 16;
                    int x2 = x1 + 1;
                    if(x2 >= width)
                        x2 = x1;
                    int fracX = (x * xRatio) - (x1 << 16);
                    int clr1 = palette[src[x1 + row1] & 0xff];
                    int clr2 = palette[src[x2 + row1] & 0xff];
                    int clr3 = palette[src[x1 + row2] & 0xff];
                    int clr4 = palette[src[x2 + row2] & 0xff];
                    int alpha1 = (clr1 >> 24) & 0xff;
                    int alpha2 = (clr2 >> 24) & 0xff;
                    int alpha3 = (clr3 >> 24) & 0xff;
                    int alpha4 = (clr4 >> 24) & 0xff;
                    // The colour of any neighbour that is not fully opaque is treated as opaque
                    // black before blending, while its own alpha still enters the alpha blend, so
                    // edges fade toward black.
                    if(alpha1 < 255)
                        clr1 = 0xff000000;
                    if(alpha2 < 255)
                        clr2 = 0xff000000;
                    if(alpha3 < 255)
                        clr3 = 0xff000000;
                    if(alpha4 < 255)
                        clr4 = 0xff000000;
                    int r1 = clr1 & 0xff;
                    int g1 = (clr1 >> 8) & 0xff;
                    int b1 = (clr1 >> 16) & 0xff;
                    int r2 = clr3 & 0xff;
                    int g2 = (clr3 >> 8) & 0xff;
                    int b2 = (clr3 >> 16) & 0xff;
                    // Alpha is blended horizontally on both rows, then vertically, and cut to 0 or
                    // 255: halfway between an opaque and a transparent pixel gives 255 +
                    // (-255*32768 >> 16) = 127, which becomes 0.
                    int alpha = (alpha1 + (((alpha2 - alpha1) * fracX) >> 16) + ((((alpha3 + (((alpha4 - alpha3) * fracX) >> 16)) - (alpha1 + (((alpha2 - alpha1) * fracX) >> 16))) * fracY) >> 16)) & 0xff;
                    alpha = alpha <= 127 ? 0 : 255;
                    // Each byte lane is blended the same way and written back to the same bit
                    // position, so the channel names do not change the byte order.
                    int red = r1 + (((clr2 & 0xff) - r1) * fracX >> 16);
                    red = red + ((((r2 + (((clr4 & 0xff) - r2) * fracX >> 16)) - red) * fracY) >> 16);
                    red &= 0xff;
                    int green = g1 + (((((clr2 >> 8) & 0xff) - g1) * fracX) >> 16);
                    green = green + ((((g2 + (((((clr4 >> 8) & 0xff) - g2) * fracX) >> 16)) - green) * fracY) >> 16);
                    green &= 0xff;
                    int blue = b1 + (((((clr2 >> 16) & 0xff) - b1) * fracX) >> 16);
                    blue = blue + ((((b2 + (((((clr4 >> 16) & 0xff) - b2) * fracX) >> 16)) - blue) * fracY) >> 16);
                    blue &= 0xff;
                    rowBuffer[x + si] = (alpha << 24) | (blue << 16) | (green << 8) | red;
                }

                si += scaledWidth;
                // A batch is flushed when it is full or the last row is done; in mode 2 it lands
                // at y = yi * lockHeight in the target image.
                if(si >= lockHeight * scaledWidth || y == scaledHeight - 1)
                {
                    if(renderMode == 2)
                    {
                        if(Config.directGraphicsSupported)
                            DirectUtils.getDirectGraphics(g).drawPixels(rowBuffer, true, 0, scaledWidth, 0, yi * lockHeight, scaledWidth, lockHeight, 0, 8888);
                        else
                            g.drawRGB(rowBuffer, 0, scaledWidth, 0, yi * lockHeight, scaledWidth, lockHeight, true);
                    }
                    yi++;
                    si = 0;
                }
            }

        } else
        {
            for(int y = 0; y < scaledHeight; y++)
            {
                // Nearest neighbour: the source row and column are the integer parts of y*yRatio
                // and x*xRatio, and colours, alpha included, come straight from the palette.
                int rowStart = ((y * yRatio) >> 16) * width;
                for(int x = 0; x < scaledWidth; x++)
                {
                    int x2 = (x * xRatio) >> 16;
                    int color = src[x2 + rowStart] & 0xff;
                    rowBuffer[x + si] = palette[color];
                }

                si += scaledWidth;
                if(si >= lockHeight * scaledWidth || y == scaledHeight - 1)
                {
                    if(renderMode == 2)
                    {
                        if(Config.directGraphicsSupported)
                            DirectUtils.getDirectGraphics(g).drawPixels(rowBuffer, true, 0, scaledWidth, 0, yi * lockHeight, scaledWidth, lockHeight, 0, 8888);
                        else
                            g.drawRGB(rowBuffer, 0, scaledWidth, 0, yi * lockHeight, scaledWidth, lockHeight, true);
                    }
                    yi++;
                    si = 0;
                }
            }

        }
        // Mode 2 returns null because the pixels are already drawn into the target image;
        // loadPalette relies on this to keep that mutable image.
        return renderMode != 2 ? rowBuffer : null;
    }

    /**
     * Stacks parts vertically: each part's y is set to the previous part's y plus the scaled
     * height of the previous part's frame. endPart of -1 means all parts.
     */
    private void accumulateY(int idx, int first, int endPart)
    {
        int end = endPart != -1 ? endPart : partCounts[idx] & 0xff;
        for(int part = first + 1; part < end; part++)
        {
            int from = ((frameStart[idx] + part - 1) << 2) + 2;
            int to = ((frameStart[idx] + part) << 2) + 2;
            // Needs scaledHeights, so computeScaledSizes must have run; the image index of the
            // previous part sits at from - 2.
            frameData[to] = (short)(frameData[from]  + scaledHeights[frameData[from - 2] & 0xff]);
        }
    }

    /**
     * Draws image idx with its top-left corner at x,y. The size comes from widths/heights in
     * renderMode 0 and from the scaled arrays otherwise, and a zero size or a box wholly outside
     * the clip draws nothing. Pixels come from the single sheet image when feature bit 0x20000000
     * is set. Otherwise they come from the current palette's per-image cache, decoding on the spot
     * if that slot is empty. With neither bit set nothing is drawn.
     */
    private void drawPart(Graphics g, int idx, int x, int y, int transform)
    {
        int pw, ph;
        if(renderMode == 0)
        {
            pw = widths[idx] & 0xffff;
            ph = heights[idx] & 0xffff;
        } else
        {
            pw = scaledWidths[idx] & 0xffff;
            ph = scaledHeights[idx] & 0xffff;
        }
        if(pw <= 0 || ph <= 0)
            return;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Trivial reject against the clip rectangle before any cache lookup or decoding.
        if(x + pw < clipX || y + ph < clipY || x >= clipX + clipW || y >= clipY + clipH)
            return;
        if(Config.directGraphicsSupported)
        {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            int pixels[];
            int poffset = 0;
            if((featureFlags & 0x20000000) != 0)
            {
                // Sheet caches are built lazily for the current palette on first use.
                if(rgbCache == null || rgbCache[currentPalette] == null)
                    loadPalette(currentPalette, 0, 0, 0);
                pixels = rgbCache[currentPalette][0];
                // Start of this image inside the sheet array: its x and y offsets from loadData,
                // with rows sheetWidth ints apart.
                poffset = (offsetX[idx] & 0xffff) + (offsetY[idx] & 0xffff) * sheetWidth;
            } else
            if((featureFlags & 0x1000000) != 0)
            {
                if(renderMode == 0)
                {
                    pw = widths[idx] & 0xffff;
                    ph = heights[idx] & 0xffff;
                } else
                {
                    pw = scaledWidths[idx] & 0xffff;
                    ph = scaledHeights[idx] & 0xffff;
                }
                if(rgbCache != null && rgbCache[currentPalette] != null && rgbCache[currentPalette][idx] != null)
                    pixels = rgbCache[currentPalette][idx];
                else
                {
                    // decodeFrame hands back the shared rowBuffer, so it is drawn at once, before
                    // another decode overwrites it; a null result (no pixel data or palette) draws
                    // nothing.
                    pixels = decodeFrame(idx, 0);
                    if(pixels == null)
                        return;
                }
            } else
            {
                return;
            }
            // Sheet drawing steps rows by sheetWidth, while a per-image array steps by its own
            // width; the low three transform bits pick the manipulation value from transformTable.
            dg.drawPixels(pixels, true, poffset, (featureFlags & 0x20000000) != 0 ? sheetWidth : pw, x, y, pw, ph, transformTable[transform & 7], 8888);
        } else
        {
            Image img = null;
            int sx = 0;
            int sy = 0;
            if((featureFlags & 0x20000000) != 0)
            {
                if(images == null || images[currentPalette] == null)
                    loadPalette(currentPalette, 0, 0, 0);
                img = images[currentPalette][0];
                sx = offsetX[idx] & 0xffff;
                sy = offsetY[idx] & 0xffff;
            } else
            if((featureFlags & 0x1000000) != 0)
            {
                if(images != null && images[currentPalette] != null)
                    img = images[currentPalette][idx];
                if(img == null)
                {
                    int pixels[] = decodeFrame(idx, transform);
                    if(pixels == null)
                        return;
                    if(renderMode == 0)
                    {
                        pw = widths[idx] & 0xffff;
                        ph = heights[idx] & 0xffff;
                    } else
                    {
                        pw = scaledWidths[idx] & 0xffff;
                        ph = scaledHeights[idx] & 0xffff;
                    }
                    int w = pw;
                    int h = ph;
                    int dx = 0;
                    int dy = 0;
                    // Off-screen left and top edges are handled by shifting the start offset: for
                    // x = -3 the first 3 columns of each row are skipped and the width shrinks by
                    // 3, while right and bottom overflow is left to the clip.
                    if(x < 0)
                    {
                        w += x;
                        dx = -x;
                        x = 0;
                    }
                    if(y < 0)
                    {
                        h += y;
                        dy = -y;
                        y = 0;
                    }
                    if(w > 0 && h > 0)
                        g.drawRGB(pixels, dx + dy * pw, pw, x, y, w, h, true);
                    return;
                } else
                {
                    pw = img.getWidth();
                    ph = img.getHeight();
                }
            } else
            {
                return;
            }
            // flipTable turns the low three transform bits into drawRegion's transform argument;
            // for a per-image Image the region is the whole image.
            g.drawRegion(img, sx, sy, pw, ph, flipTable[transform & 7], x, y, 0);
        }
    }

    /**
     * Returns the frame index stored in byte 0 of record i of sequence idx; sequence records are 5
     * bytes each, starting at partIndex[idx].
     */
    private int getPartFrame(int idx, int i)
    {
        int from = (partIndex[idx] + i) * 5;
        return partData[from] & 0xff;
    }

    /**
     * Sets the static byte range that measureText and drawTextBytes use, where -1 for either end
     * means the array's start or end. Callers reset it to -1, -1 afterwards because the range
     * outlives the call.
     */
    private static void setLineRange(int start, int end)
    {
        lineStart = start;
        lineEnd = end;
    }

    /**
     * Builds the 256-entry table for crc32 by running each byte value through eight shift-and-xor
     * rounds with the reflected polynomial 0xedb88320; it must run before loadPalette handles a
     * sheet image.
     */
    public static void initCrcTable()
    {
        crcTable = new int[256];
        for(int i = 0; i < 256; i++)
        {
            int v = i;
            for(int j = 8; j > 0; j--)
                v = (v & 1) != 1 ? v >>> 1 : 0xedb88320 ^ (v >>> 1);

            crcTable[i] = v;
        }

    }

    /**
     * Fills scaledWidths and scaledHeights from the unscaled sizes through scaleX and scaleY, so
     * it needs init's factors; results are cut to short.
     */
    private void computeScaledSizes()
    {
        scaledWidths = new short[widths.length];
        scaledHeights = new short[heights.length];
        for(int i = 0; i < widths.length; i++)
        {
            int w = widths[i] & 0xffff;
            int h = heights[i] & 0xffff;
            scaledWidths[i] = (short)scaleX(w);
            scaledHeights[i] = (short)scaleY(h);
        }

    }

    /**
     * Scales the x and y of every frame's part entries in frameData in place, so a second call
     * would scale them again; prepare runs it once after loadData.
     */
    private void scaleFrameCoords()
    {
        for(int i = 0; i < partCounts.length; i++)
        {
            int pcount = partCounts[i] & 0xff;
            for(int j = 0; j < pcount; j++)
            {
                int to = ((frameStart[i] + j) << 2) + 1;
                frameData[to] = (short) scaleX(frameData[to]);
                to++;
                frameData[to] = (short) scaleY(frameData[to]);
            }

        }

    }

    /**
     * Unpacks the palette indices into GameScreen.scratchBuffer, then resamples them to the scaled
     * size through scaleImage. Raw format 0x5602 copies the frame's indices as they are.
     */
    private int[] decodeScaledFrame(int idx)
    {
        int pixels[];
        // No pixel data (after clearPalettes, or a sheet-only resource) or no palette in the
        // current slot yields null.
        if(pixelData == null || pixelOffsets == null)
        {
            pixels = null;
        } else
        {
            int pw = widths[idx] & 0xffff;
            int ph = heights[idx] & 0xffff;
            byte src[] = pixelData;
            int offset = pixelOffsets[idx];
            int pi = 0;
            int tot = pw * ph;
            // palette indices are unpacked first, then scaled to colours
            byte indices[] = GameScreen.scratchBuffer;
            int palette[] = palettes[currentPalette];
            if(palette == null)
            {
                pixels = null;
            } else
            {
                // Same run formats as decodeFrame, but indices go into GameScreen.scratchBuffer,
                // which must hold pw*ph bytes plus any run overshoot.
                if(paletteFormat == 0x64f0)
                {
                    while(pi < tot) 
                    {
                        int b = src[offset++] & 0xff;
                        int index = b & paletteMask;
                        for(int len = b >> paletteShift; len-- >= 0;)
                            indices[pi++] = (byte)index;

                    }
                } else
                if(paletteFormat == 0x27f1)
                {
                    while(pi < tot) 
                    {
                        int len = src[offset++] & 0xff;
                        if(len > 127)
                        {
                            int rep = src[offset++] & 0xff;
                            len -= 128;
                            while(len-- > 0)
                                indices[pi++] = (byte)rep;
                        } else
                        {
                            indices[pi++] = (byte)len;
                        }
                    }
                } else
                if(paletteFormat == 0x56f2)
                {
                    while(pi < tot) 
                    {
                        int len = src[offset++] & 0xff;
                        if(len > 127)
                        {
                            len -= 128;
                            while(len-- > 0)
                                indices[pi++] = src[offset++];
                        } else
                        {
                            offset++;
                            while(len-- > 0)
                                indices[pi++] = src[offset - 1];
                        }
                    }
                } else
                if(paletteFormat == 0x5602)
                    System.arraycopy(src, offset, indices, 0, tot);
                else
                    return null;
                // In mode 2 scaleImage draws straight into the mutable image that loadPalette
                // created for this palette and image.
                Graphics gr = renderMode == 2 ? images[currentPalette][idx].getGraphics() : null;
                pixels = scaleImage(indices, palette, pw, ph, scaledWidths[idx], scaledHeights[idx], gr);
            }
        }
        return pixels;
    }

    /**
     * Returns the low byte of frameFlags, which getTextWidth and getTextHeight treat as the number
     * of records in sequence idx.
     */
    final int getFlags(int idx)
    {
        return frameFlags[idx] & 0xff;
    }

    /**
     * Returns the X offset of part i of frame idx, the second of its four frameData shorts, as
     * scaled in place by prepare.
     */
    final int getFrameX(int idx, int i)
    {
        int from = ((frameStart[idx] + i) << 2) + 1;
        return frameData[from];
    }

    /**
     * Drops the loaded tables so they can be collected. Palette, cache and image arrays are
     * emptied slot by slot but kept, and rgbCache is dropped only on the DirectGraphics path.
     * loadData must run again before any drawing.
     */
    final void release()
    {
        offsetX = null;
        offsetY = null;
        widths = null;
        heights = null;
        partCounts = null;
        frameStart = null;
        frameData = null;
        frameFlags = null;
        partIndex = null;
        partData = null;
        int i = 0;
        if(unusedCache != null)
        {
            for(i = 0; i < unusedCache.length; i++)
                unusedCache[i] = null;

        }
        if(palettes != null)
        {
            for(i = 0; i < palettes.length; i++)
                palettes[i] = null;

        }
        if(unusedBytes != null)
        {
            for(i = 0; i < unusedBytes.length; i++)
                unusedBytes[i] = null;

        }
        packedImages = null;
        pixelData = null;
        pixelOffsets = null;
        if(images != null)
        {
            for(i = 0; i < images.length; i++)
                images[i] = null;

        }
        if(Config.directGraphicsSupported)
            rgbCache = null;
    }

    /**
     * Lays parts side by side: each part after first gets x = previous part's x + scaled width of
     * the previous part's image, up to endPart (-1 means all). With the first x at 0 and image
     * widths 8 and 10, parts 1 and 2 get x 8 and 18. It reads scaledWidths in every render mode.
     */
    public final void shiftX(int idx, int first, int endPart)
    {
        int end = endPart != -1 ? endPart : partCounts[idx] & 0xff;
        for(int part = first + 1; part < end; part++)
        {
            int from = ((frameStart[idx] + part - 1) << 2) + 1;
            int to = ((frameStart[idx] + part) << 2) + 1;
            frameData[to] = (short)(frameData[from] + scaledWidths[frameData[from - 1] & 0xff]);
        }

    }

    /**
     * Fills palette slot toPal for frames first..last, where last -1 means the last frame. A
     * fromPal of 0 or more shares the references already cached in that slot; a negative fromPal
     * decodes the frames again with toPal active.
     */
    final void loadPalette(int toPal, int first, int last, int fromPal)
    {
        // A resource without images has nothing to decode.
        if(frameCount == 0)
            return;
        if(last == -1)
            last = frameCount - 1;
        // Outer caches hold one slot per palette and are created on the first call.
        if(Config.directGraphicsSupported)
        {
            if(rgbCache == null)
                rgbCache = new int[paletteCount][][];
        } else
        if(images == null)
            images = new Image[paletteCount][];
        if((featureFlags & 0x1000000) != 0)
        {
            if(Config.directGraphicsSupported)
            {
                if(rgbCache[toPal] == null)
                    rgbCache[toPal] = new int[frameCount][];
            } else
            if(images[toPal] == null)
                images[toPal] = new Image[frameCount];
            // Sharing copies references only, so both palette slots then point at the same decoded
            // objects.
            if(fromPal >= 0)
                if(Config.directGraphicsSupported)
                {
                    for(; first <= last; first++)
                        rgbCache[toPal][first] = rgbCache[fromPal][first];

                } else
                {
                    for(; first <= last; first++)
                        images[toPal][first] = images[fromPal][first];

                }
            else
            {
                // decodeFrame and decodeScaledFrame read currentPalette, so it is switched to
                // toPal for decoding and restored afterwards.
                int oldPalette = currentPalette;
                currentPalette = toPal;
                System.gc();
                for(; first <= last; first++)
                {
                    // In mode 2 without DirectGraphics a blank mutable image is created first; for
                    // a resized frame decodeScaledFrame draws into it and returns null, so that
                    // image is kept.
                    if(!Config.directGraphicsSupported && renderMode == 2)
                        images[toPal][first] = Image.createImage(scaledWidths[first], scaledHeights[first]);
                    int pixels[] = decodeFrame(first, 0);
                    int w = 0;
                    int h = 0;
                    if(renderMode == 0)
                    {
                        w = widths[first] & 0xffff;
                        h = heights[first] & 0xffff;
                    } else
                    {
                        w = scaledWidths[first] & 0xffff;
                        h = scaledHeights[first] & 0xffff;
                    }
                    // A null decode leaves the cache slot empty, and drawPart then tries to decode
                    // again each time it draws.
                    if(pixels != null)
                        if(!Config.directGraphicsSupported)
                        {
                            // Alpha processing is requested only when some pixel is not fully
                            // opaque; a frame whose pixels all have alpha 0xff is created without
                            // it.
                            boolean transparent = false;
                            for(int i = 0; i < w * h; i++)
                            {
                                if((pixels[i] & 0xff000000) == 0xff000000)
                                    continue;
                                transparent = true;
                                break;
                            }

                            images[toPal][first] = Image.createRGBImage(pixels, w, h, transparent);
                        } else
                        {
                            // decodeFrame returns the shared rowBuffer, so the DirectGraphics
                            // cache takes a private copy of w*h ints.
                            rgbCache[toPal][first] = new int[w * h];
                            System.arraycopy(pixels, 0, rgbCache[toPal][first], 0, w * h);
                        }
                }

                System.gc();
                currentPalette = oldPalette;
            }
        }
        if((featureFlags & 0x20000000) != 0)
        {
            try
            {
                if(Config.directGraphicsSupported)
                {
                    if(rgbCache[toPal] == null)
                        rgbCache[toPal] = new int[1][];
                } else
                if(images[toPal] == null)
                    images[toPal] = new Image[1];
                // copy this palette's colour and alpha blocks into the stored image data and recompute their CRCs
                int sizeOfColors = 3 * paletteSize + 4;
                // Each palette's record in packedImages is sizeOfColors + sizeOfAlpha bytes: 3 per
                // colour plus 4, then 1 per entry plus 4.
                int sizeOfAlpha = paletteSize + 4;
                System.arraycopy(packedImages, toPal * (sizeOfColors + sizeOfAlpha), pixelData, 41, sizeOfColors);
                // The CRC covers the 4 bytes before the colours plus the 3*paletteSize colour
                // bytes, and is stored big-endian in the 4 bytes after them; with paletteSize 16
                // the colours fill 41..88 and the CRC lands at 89..92.
                int crc = crc32(pixelData, 37, 4 + paletteSize * 3, 0);
                int co = 41 + paletteSize * 3;
                pixelData[co++] = (byte)((crc >> 24) & 0xff);
                pixelData[co++] = (byte)((crc >> 16) & 0xff);
                pixelData[co++] = (byte)((crc >> 8) & 0xff);
                pixelData[co++] = (byte)(crc & 0xff);
                // Alpha bytes go 8 bytes past the end of the colour block. With paletteSize 16
                // they start at 101, the CRC covers 97..116, and it is written at 117..120 over
                // the last 4 copied bytes.
                System.arraycopy(packedImages, toPal * (sizeOfColors + sizeOfAlpha) + sizeOfColors, pixelData, 41 + sizeOfColors + 8, sizeOfAlpha);
                int ofs = 41 + paletteSize * 3 + 4 + 4;
                crc = crc32(pixelData, ofs, 4 + paletteSize, 0);
                ofs += 4 + paletteSize;
                pixelData[ofs++] = (byte)((crc >> 24) & 0xff);
                pixelData[ofs++] = (byte)((crc >> 16) & 0xff);
                pixelData[ofs++] = (byte)((crc >> 8) & 0xff);
                pixelData[ofs++] = (byte)(crc & 0xff);
                // The patched bytes go through the platform image decoder; the DirectGraphics path
                // keeps only the ARGB ints and the sheet width for drawPart's offset arithmetic.
                Image img = Image.createImage(pixelData, 0, pixelData.length);
                if(Config.directGraphicsSupported)
                {
                    sheetWidth = img.getWidth();
                    rgbCache[toPal][0] = new int[sheetWidth * img.getHeight()];
                    img.getRGB(rgbCache[toPal][0], 0, sheetWidth, 0, 0, sheetWidth, img.getHeight());
                } else
                    images[toPal][0] = img;
            }
            catch(Exception e)
            {
                // Checked exceptions from image creation leave unchecked through sneakyThrow.
                throw sneakyThrow(e);
            }
        }
        System.gc();
    }

    /**
     * Calls init with the static defaultOrientation.
     */
    public final void setDevice(int mode, boolean useText)
    {
        init(mode, useText, defaultOrientation);
    }

    /**
     * Picks the design screen size from the orientation code, with unknown codes falling back to
     * 176 x 220, and records the canvas size. It stores canvas/design ratios in 4.12 fixed point.
     * With a 360 x 640 canvas and orientation 0 (240 x 320), scaleWidth = 360*4096/240 = 6144
     * (1.5) and scaleHeight = 8192 (2.0). It also turns on bilinear scaling; prepare must follow
     * loadData to apply the factors.
     */
    public final void init(int mode, boolean useText, int orientation)
    {
        SpriteRenderer.scaleEnabled = true;
        screenScaling = true;
        wrapText = useText;
        if(orientation == 0)
        {
            screenWidth = 240;
            screenHeight = 320;
        } else
        if(orientation == 1)
        {
            screenWidth = 176;
            screenHeight = 220;
        } else
        if(orientation == 3)
        {
            screenWidth = 280;
            screenHeight = 320;
        } else
        if(orientation == 4)
        {
            screenWidth = 320;
            screenHeight = 240;
        } else
        if(orientation == 9)
        {
            screenWidth = 240;
            screenHeight = 320;
        } else
        if(orientation == 5)
        {
            screenWidth = 400;
            screenHeight = 300;
        } else
        if(orientation == 6)
        {
            screenWidth = 370;
            screenHeight = 300;
        } else
        if(orientation == 7)
        {
            screenWidth = 352;
            screenHeight = 316;
        } else
        if(orientation == 8)
        {
            screenWidth = 291;
            screenHeight = 291;
        } else
        {
            screenWidth = 176;
            screenHeight = 220;
        }
        refWidth = GameScreen.canvasWidth;
        refHeight = GameScreen.canvasHeight;
        renderMode = mode;
        if(screenScaling)
        {
            scaleWidth = (GameScreen.canvasWidth << 12) / screenWidth;
            scaleHeight = (GameScreen.canvasHeight << 12) / screenHeight;
        }
    }

    /**
     * Draws every part of frame idx in order, each relative to xpos, ypos, so later parts paint
     * over earlier ones.
     */
    final void drawFrame(Graphics g, int idx, int xpos, int ypos, int transform)
    {
        int pcount = partCounts[idx] & 0xff;
        for(int p = 0; p < pcount; p++)
            drawPartFrameAt(g, idx, p, xpos, ypos, transform);

    }

    /**
     * Draws record `part` of sequence idx. Byte 0 of the 5-byte record is the frame, bytes 2 and 3
     * are signed x and y offsets mirrored when transform bits 0 and 1 are set, and the low four
     * bits of byte 4 are XORed into transform. A flip set on both levels therefore cancels.
     */
    final void drawPartFrame(Graphics g, int idx, int part, int xpos, int ypos, int transform)
    {
        int from = (partIndex[idx] + part) * 5;
        int pidx = partData[from] & 0xff;
        xpos = (transform & 1) != 0 ? xpos - partData[from + 2] : xpos + partData[from + 2];
        ypos = (transform & 2) != 0 ? ypos - partData[from + 3] : ypos + partData[from + 3];
        transform ^= partData[from + 4] & 0xf;
        drawFrame(g, pidx, xpos, ypos, transform);
    }

    /**
     * Encodes str with the platform encoding named by the microedition.encoding property and draws
     * the bytes with drawTextBytes; any failure is rethrown unchecked.
     */
    final void drawText(Graphics g, String str, int xpos, int ypos, int transform)
    {
        try
        {
            byte data[] = str.getBytes(System.getProperty("microedition.encoding"));
            drawTextBytes(g, data, xpos, ypos, transform);
        }
        catch(Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Draws the bytes in the current lineStart/lineEnd range as glyphs, which are parts of frame 0
     * chosen through charMap. transform takes the Graphics anchor bits BOTTOM (0x20) and VCENTER
     * (2), which lift the text by its full or half height. RIGHT (8) and HCENTER (1) shift each
     * line left by its full or half width from lineWidths, which measureText fills first.
     * maxLineWidth ends as the widest pen advance.
     */
    final void drawTextBytes(Graphics g, byte text[], int xpos, int ypos, int transform)
    {
        int wi = 0;
        maxLineWidth = 0;
        // The y of frameData entry 0 is subtracted, so glyph y offsets are taken relative to it.
        ypos -= frameData[2];
        // 0x2b is the four alignment bits; measuring is needed only when one of them is set.
        if((transform & 0x2b) != 0)
        {
            measureText(text);
            if((transform & 0x20) != 0)
                ypos -= textHeight;
            else
            if((transform & 2) != 0)
                ypos -= textHeight >> 1;
        }
        int origX = xpos;
        if((transform & 8) != 0)
            xpos -= lineWidths[wi++];
        else
        if((transform & 1) != 0)
            xpos -= lineWidths[wi++] >> 1;
        // Palette switches inside the text are undone at the end by restoring savedPalette.
        savedPalette = currentPalette;
        int bi = lineStart >= 0 ? lineStart : 0;
        int bj = lineEnd >= 0 ? lineEnd : text.length;
        for(; bi < bj; bi++)
        {
            int chi = text[bi] & 0xff;
            int i;
            if(chi > 32)
            {
                i = charMap[chi] & 0xff;
            } else
            if(chi == 32)
            {
                // A space only advances by the base width (low byte of widths[0]) plus the
                // spacing, the x of frameData entry 0; nothing is drawn.
                xpos += (widths[0] & 0xff) + frameData[1];
                continue;
            } else
            if(chi == 10)
            {
                // A newline returns to origX, applies the next line's alignment from lineWidths
                // and moves down one line pitch.
                xpos = origX;
                if((transform & 8) != 0)
                    xpos -= lineWidths[wi++];
                else
                if((transform & 1) != 0)
                    xpos -= lineWidths[wi++] >> 1;
                ypos += lineSpacing + (heights[0] & 0xff);
                continue;
            } else
            if(chi == 1)
            {
                // palette switch; 0xff restores the palette in use before the text
                bi++;
                if(text[bi] < paletteCount)
                    currentPalette = text[bi];
                if(text[bi] == -1)
                    currentPalette = savedPalette;
                continue;
            } else
            if(chi == 2)
                i = text[++bi];
            else
                continue;
            // The advance is the glyph image's width (low byte), plus the glyph part's x, plus the
            // spacing; frame 0 is read at absolute frameData index i*4.
            int idx = frameData[i << 2] & 0xff;
            drawPartFrameAt(g, 0, i, xpos, ypos, 0);
            xpos += (widths[idx] & 0xff) + frameData[(i << 2) + 1] + frameData[1];
            if(maxLineWidth < xpos - origX)
                maxLineWidth = xpos - origX;
        }
        if(maxLineWidth < xpos - origX)
            maxLineWidth = xpos - origX;
        currentPalette = savedPalette;
    }

    /**
     * Measures the current lineStart/lineEnd range without drawing. lineWidths gets each line's
     * advance (room for 20 lines), maxLineWidth the widest line minus one trailing spacing, and
     * textHeight one base height per line plus lineSpacing between lines. With glyphs 5 wide, part
     * x 0 and spacing 1, "AB\nC" gives lineWidths {12, 6}, maxLineWidth 11 and textHeight 2*h +
     * lineSpacing. Control bytes 1 and 2 consume one following byte, as in drawTextBytes.
     */
    final void measureText(byte text[])
    {
        maxLineWidth = 0;
        textHeight = heights[0] & 0xff;
        int width = 0;
        int wi = 0;
        int bi = lineStart >= 0 ? lineStart : 0;
        int bj = lineEnd >= 0 ? lineEnd : text.length;
        lineWidths[0] = 0;
        for(; bi < bj; bi++)
        {
            int chi = text[bi] & 0xff;
            int i = 0;
            int idx = 0;
            if(chi > 32)
            {
                i = charMap[chi] & 0xff;
                idx = frameData[i << 2] & 0xff;
                width += (widths[idx] & 0xff) + frameData[(i << 2) + 1] + frameData[1];
            } else
            if(chi == 32)
            {
                width += (widths[0] & 0xff) + frameData[1];
            } else
            if(chi == 10)
            {
                if(width > maxLineWidth)
                    maxLineWidth = width;
                lineWidths[wi++] = width;
                width = 0;
                lineWidths[wi] = 0;
                textHeight += lineSpacing + (heights[0] & 0xff);
            } else
            if(chi == 1)
                bi++;
            else
            if(chi == 2)
            {
                i = text[++bi];
                idx = frameData[i << 2] & 0xff;
                width += (widths[idx] & 0xff) + frameData[(i << 2) + 1] + frameData[1];
            }
        }

        if(width > maxLineWidth)
            maxLineWidth = width;
        lineWidths[wi] = width;
        if(maxLineWidth > 0)
            maxLineWidth -= frameData[1];
    }

    /**
     * Parses the resource at src[ofs..] after two skipped bytes. It reads a little-endian 32-bit
     * featureFlags, a 16-bit image count with per-image offsets and sizes, then the frameData
     * entries, the frame table, the sequence records and the sequence table, each preceded by a
     * 16-bit count. Palettes and per-image pixel data follow when bit 0x1000000 is set, and a
     * whole image blob with packed palettes when bit 0x20000000 is set. Any exception, such as
     * reading past src, is printed, and the fields keep what was parsed so far.
     */
    final void loadData(byte src[], int ofs)
    {
        try
        {
            System.gc();
            ofs += 2;
            featureFlags = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8) | ((src[ofs++] & 0xff) << 16) | ((src[ofs++] & 0xff) << 24);
            frameCount = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
            if(frameCount > 0)
            {
                // Bit 2 stores offsets as signed bytes and bit 0x20 as 16-bit little-endian
                // values; if both are set the 16-bit pair is read second and wins.
                if((featureFlags & 2) != 0 || (featureFlags & 0x20) != 0)
                {
                    offsetX = new short[frameCount];
                    offsetY = new short[frameCount];
                }
                widths = new short[frameCount];
                heights = new short[frameCount];
                for(int i = 0; i < frameCount; i++)
                {
                    if((featureFlags & 2) != 0)
                    {
                        offsetX[i] = (short)src[ofs++];
                        offsetY[i] = (short)src[ofs++];
                    }
                    if((featureFlags & 0x20) != 0)
                    {
                        offsetX[i] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                        offsetY[i] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                    }
                    // Bit 0x10 selects 16-bit sizes; otherwise each size is one unsigned byte.
                    if((featureFlags & 0x10) != 0)
                    {
                        widths[i] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                        heights[i] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                    } else
                    {
                        widths[i] = (short)(src[ofs++] & 0xff);
                        heights[i] = (short)(src[ofs++] & 0xff);
                    }
                }

            }
            int len = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
            if(len > 0)
            {
                // Four shorts per entry: image or frame index, x, y, flags.
                frameData = new short[len << 2];
                // The wide layout is a signed byte index, 16-bit x and y, and a signed byte of
                // flags (6 bytes); the other layout reads all four as signed bytes.
                if((featureFlags & 0x400) != 0)
                {
                    for(int i = 0; i < len; i++)
                    {
                        frameData[i << 2] = (short)src[ofs++];
                        frameData[(i << 2) + 1] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                        frameData[(i << 2) + 2] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                        frameData[(i << 2) + 3] = (short)src[ofs++];
                    }

                } else
                {
                    for(int i = 0; i < frameData.length; i++)
                        frameData[i] = (short)src[ofs++];

                }
            }
            len = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
            if(len > 0)
            {
                partCounts = new byte[len];
                frameStart = new short[len];
                for(int i = 0; i < len; i++)
                {
                    // Each frame record is 4 bytes: part count, one skipped byte, then the 16-bit
                    // first entry in frameData.
                    partCounts[i] = src[ofs++];
                    ofs++;
                    frameStart[i] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                }

                // Another 4 bytes per frame follow and are skipped.
                ofs += len << 2;
            }
            len = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
            if(len > 0)
            {
                // Sequence records are copied raw, 5 bytes each, for drawPartFrame and
                // getPartFrame.
                partData = new byte[len * 5];
                System.arraycopy(src, ofs, partData, 0, partData.length);
                ofs += partData.length;
            }
            len = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
            if(len > 0)
            {
                frameFlags = new byte[len];
                partIndex = new short[len];
                for(int i = 0; i < len; i++)
                {
                    // Per sequence: the record count byte, one skipped byte, then the 16-bit first
                    // record index.
                    frameFlags[i] = src[ofs++];
                    ofs++;
                    partIndex[i] = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                }

            }
            // Without images there is no pixel data to read.
            if(frameCount <= 0)
            {
                System.gc();
                return;
            }
            if((featureFlags & 0x1000000) != 0)
            {
                short colorFormat = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                paletteCount = src[ofs++] & 0xff;
                paletteSize = src[ofs++] & 0xff;
                // A stored size of 0 means 256 entries, since one byte cannot hold 256.
                if(paletteSize == 0)
                    paletteSize = 256;
                // Sixteen palette slots are allocated, and only the first paletteCount are filled.
                palettes = new int[16][];
                for(int i = 0; i < paletteCount; i++)
                {
                    palettes[i] = new int[paletteSize];
                    // Format 0x8888 is four little-endian bytes kept as they are, with alpha in
                    // the top byte.
                    if(colorFormat == (short)0x8888)
                    {
                        for(int b = 0; b < paletteSize; b++)
                            palettes[i][b] = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8) | ((src[ofs++] & 0xff) << 16) | ((src[ofs++] & 0xff) << 24);

                    } else
                    if(colorFormat == 0x4444)
                    {
                        for(int b = 0; b < paletteSize; b++)
                        {
                            int c = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
                            // Each 4-bit field is doubled into a byte, e.g. 0xF80C becomes
                            // 0xFF8800CC.
                            palettes[i][b] = (c & 0xf000) << 16 | (c & 0xf000) << 12 | (c & 0xf00) << 12 | (c & 0xf00) << 8 | (c & 0xf0) << 8 | (c & 0xf0) << 4 | (c & 0xf) << 4 | c & 0xf;
                        }

                    } else
                    if(colorFormat == 0x5515)
                    {
                        for(int b = 0; b < paletteSize; b++)
                        {
                            int c = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
                            // The top bit makes the entry opaque or transparent, and each 5-bit
                            // field is shifted left 3, so 0xFFFF becomes 0xFFF8F8F8.
                            palettes[i][b] = ((c & 0x8000) == 32768 ? 0xff000000 : 0) | (c & 0x7c00) << 9 | (c & 0x3e0) << 6 | (c & 0x1f) << 3;
                        }

                    } else
                    if(colorFormat == 0x6505)
                    {
                        for(int b = 0; b < paletteSize; b++)
                        {
                            int c = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
                            // 5-6-5 fields are shifted into place; the single value 0xf81f becomes
                            // fully transparent and every other value opaque.
                            palettes[i][b] = (c == 0xf81f ? 0 : 0xff000000) | (c & 0xf800) << 8 | (c & 0x7e0) << 5 | (c & 0x1f) << 3;
                        }

                    }
                }

                paletteFormat = (short)((src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8));
                // For format 0x64f0, paletteShift becomes the number of bits needed for
                // paletteSize-1 and paletteMask that many low bits; size 16 gives shift 4 and mask
                // 15, so byte 0x35 is index 5 repeated 4 times.
                if(paletteFormat == 0x64f0)
                {
                    int num = paletteSize - 1;
                    paletteMask = 1;
                    for(paletteShift = 0; num != 0; paletteShift++)
                    {
                        num >>= 1;
                        paletteMask <<= 1;
                    }

                    paletteMask--;
                }
                if(frameCount > 0)
                {
                    pixelOffsets = new int[frameCount];
                    int totalLen = 0;
                    // The first pass walks the 2-byte length prefixes with a separate cursor to
                    // learn each block's offset and the total size. The second pass copies the
                    // blocks back to back into pixelData without their prefixes.
                    int pos = ofs;
                    for(int i = 0; i < frameCount; i++)
                    {
                        int len2 = (src[pos++] & 0xff) + ((src[pos] & 0xff) << 8);
                        pixelOffsets[i] = totalLen;
                        pos += len2 + 1;
                        totalLen += len2;
                    }

                    pixelData = new byte[totalLen];
                    for(int i = 0; i < frameCount; i++)
                    {
                        int len2 = src[ofs++] & 0xff;
                        len2 += (src[ofs++] & 0xff) << 8;
                        System.arraycopy(src, ofs, pixelData, pixelOffsets[i], len2);
                        ofs += len2;
                    }

                }
            }
            if((featureFlags & 0x20000000) != 0)
            {
                len = (src[ofs++] & 0xff) | ((src[ofs++] & 0xff) << 8);
                // Bit 0x20000000 keeps an encoded image blob in pixelData, replacing any per-image
                // data read above, and one packed colour-and-alpha record per palette in
                // packedImages for loadPalette.
                pixelData = new byte[len];
                System.arraycopy(src, ofs, pixelData, 0, len);
                ofs += len;
                paletteCount = src[ofs++] & 0xff;
                paletteSize = src[ofs++] & 0xff;
                if(paletteSize == 0)
                    paletteSize = 256;
                int sizeOfColors = 3 * paletteSize + 4;
                int sizeOfAlpha = paletteSize + 4;
                packedImages = new byte[paletteCount * (sizeOfColors + sizeOfAlpha)];
                System.arraycopy(src, ofs, packedImages, 0, packedImages.length);
            }
            System.gc();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Decodes image idx with the current palette into dst as 3-byte pixels (hasAlpha false) or
     * 4-byte pixels, ordered (c>>16), (c>>8), c, then alpha, for the run formats decodeFrame
     * knows. It does nothing without pixel data, a palette or dst. With scale set the result is
     * then halved in place by averaging 2x2 blocks.
     */
    final void decodePixels(byte dst[], int idx, boolean hasAlpha, boolean scale)
    {
        if(pixelData == null || pixelOffsets == null)
            return;
        int pw = widths[idx] & 0xffff;
        int ph = heights[idx] & 0xffff;
        if(dst == null)
            return;
        byte src[] = pixelData;
        int offset = pixelOffsets[idx];
        int pi = 0;
        int tot = pw * ph;
        int byteCount = !hasAlpha ? 3 : 4;
        // Output is capped at 32768 bytes: 96x96 RGB (27648) passes, while 96x96 RGBA (36864) is
        // refused.
        if(tot * byteCount > 32768)
            return;
        int palette[] = palettes[currentPalette];
        if(palette == null)
            return;
        if(paletteFormat == 0x64f0)
        {
            while(pi < tot) 
            {
                int b = src[offset++] & 0xff;
                int c = palette[b & paletteMask];
                int len;
                for(len = b >> paletteShift; len-- >= 0;)
                {
                    dst[pi * byteCount + 0] = (byte)((c >> 16) & 0xff);
                    dst[pi * byteCount + 1] = (byte)((c >> 8) & 0xff);
                    dst[pi * byteCount + 2] = (byte)(c & 0xff);
                    if(byteCount == 4)
                        dst[pi * byteCount + 3] = (byte)((c >> 24) & 0xff);
                    pi++;
                }

            }
        } else
        if(paletteFormat == 0x27f1)
        {
            while(pi < tot) 
            {
                int len = src[offset++] & 0xff;
                if(len > 127)
                {
                    int rep = palette[src[offset++] & 0xff];
                    len -= 128;
                    while(len-- > 0) 
                    {
                        dst[pi * byteCount + 0] = (byte)((rep >> 16) & 0xff);
                        dst[pi * byteCount + 1] = (byte)((rep >> 8) & 0xff);
                        dst[pi * byteCount + 2] = (byte)(rep & 0xff);
                        if(byteCount == 4)
                            dst[pi * byteCount + 3] = (byte)((rep >> 24) & 0xff);
                        pi++;
                    }
                } else
                {
                    dst[pi * byteCount + 0] = (byte)((palette[len] >> 16) & 0xff);
                    dst[pi * byteCount + 1] = (byte)((palette[len] >> 8) & 0xff);
                    dst[pi * byteCount + 2] = (byte)(palette[len] & 0xff);
                    if(byteCount == 4)
                        dst[pi * byteCount + 3] = (byte)((palette[len] >> 24) & 0xff);
                    pi++;
                }
            }

        } else
        if(paletteFormat == 0x56f2)
        {
            while(pi < tot) 
            {
                int len = src[offset++] & 0xff;
                if(len > 127)
                {
                    len -= 128;
                    while(len-- > 0) 
                    {
                        int rep = src[offset++] & 0xff;
                        rep = palette[rep];
                        dst[pi * byteCount + 0] = (byte)((rep >> 16) & 0xff);
                        dst[pi * byteCount + 1] = (byte)((rep >> 8) & 0xff);
                        dst[pi * byteCount + 2] = (byte)(rep & 0xff);
                        if(byteCount == 4)
                            dst[pi * byteCount + 3] = (byte)((rep >> 24) & 0xff);
                        pi++;
                    }
                } else
                {
                    int rep = src[offset++] & 0xff;
                    rep = palette[rep];
                    do
                    {
                        if(len-- <= 0)
                            break;
                        dst[pi * byteCount + 0] = (byte)((rep >> 16) & 0xff);
                        dst[pi * byteCount + 1] = (byte)((rep >> 8) & 0xff);
                        dst[pi * byteCount + 2] = (byte)(rep & 0xff);
                        if(byteCount == 4)
                            dst[pi * byteCount + 3] = (byte)((rep >> 24) & 0xff);
                        pi++;
                    } while(true);
                }
            }
        } else
        if(paletteFormat == 0x1600)
        {
            while(pi < tot) 
            {
                for(int p = 0; p < 2; p++)
                {
                    // Two 4-bit indices per byte, high nibble first.
                    int rep = palette[(src[offset] >> (4 - p * 4)) & 0xf];
                    dst[pi * byteCount + 0] = (byte)((rep >> 16) & 0xff);
                    dst[pi * byteCount + 1] = (byte)((rep >> 8) & 0xff);
                    dst[pi * byteCount + 2] = (byte)(rep & 0xff);
                    if(byteCount == 4)
                        dst[pi * byteCount + 3] = (byte)((rep >> 24) & 0xff);
                    pi++;
                }

                offset++;
            }
        } else
        if(paletteFormat == 0x400)
        {
            while(pi < tot) 
            {
                for(int p = 0; p < 4; p++)
                {
                    // Four 2-bit indices per byte, from the high bits down.
                    int rep = palette[(src[offset] >> (6 - p * 2)) & 3];
                    dst[pi * byteCount + 0] = (byte)((rep >> 16) & 0xff);
                    dst[pi * byteCount + 1] = (byte)((rep >> 8) & 0xff);
                    dst[pi * byteCount + 2] = (byte)(rep & 0xff);
                    if(byteCount == 4)
                        dst[pi * byteCount + 3] = (byte)((rep >> 24) & 0xff);
                    pi++;
                }

                offset++;
            }
        } else
        if(paletteFormat == 0x5602)
        {
            do
            {
                if(pi >= tot)
                    break;
                int c = palette[src[offset++] & 0xff];
                dst[pi * byteCount + 0] = (byte)((c >> 16) & 0xff);
                dst[pi * byteCount + 1] = (byte)((c >> 8) & 0xff);
                dst[pi * byteCount + 2] = (byte)(c & 0xff);
                if(byteCount == 4)
                    dst[pi * byteCount + 3] = (byte)((c >> 24) & 0xff);
                pi++;
            } while(true);
        }
        int newWidth = pw >> 1;
        int newHeight = ph >> 1;
        pi = 0;
        if(scale)
        {
            // halve the image by averaging each 2x2 block
            for(int y = 0; y < newHeight; y++)
            {
                for(int x = 0; x < newWidth; x++)
                {
                    // Output is packed from the start of dst while sources lie at or after it, so
                    // writing in place never overwrites a block before it is read; an odd width or
                    // height drops the last column or row.
                    int offset0 = y * 2 * byteCount * pw + x * 2 * byteCount;
                    int c0_r = dst[offset0 + 0] & 0xff;
                    int c0_g = dst[offset0 + 1] & 0xff;
                    int c0_b = dst[offset0 + 2] & 0xff;
                    int c0_a = dst[offset0 + 3] & 0xff;
                    int offset1 = offset0 + byteCount;
                    int c1_r = dst[offset1 + 0] & 0xff;
                    int c1_g = dst[offset1 + 1] & 0xff;
                    int c1_b = dst[offset1 + 2] & 0xff;
                    int c1_a = dst[offset1 + 3] & 0xff;
                    int offset2 = (y * 2 + 1) * byteCount * pw + x * 2 * byteCount;
                    int c2_r = dst[offset2 + 0] & 0xff;
                    int c2_g = dst[offset2 + 1] & 0xff;
                    int c2_b = dst[offset2 + 2] & 0xff;
                    int c2_a = dst[offset2 + 3] & 0xff;
                    int offset3 = offset2 + byteCount;
                    int c3_r = dst[offset3 + 0] & 0xff;
                    int c3_g = dst[offset3 + 1] & 0xff;
                    int c3_b = dst[offset3 + 2] & 0xff;
                    int c3_a = dst[offset3 + 3] & 0xff;
                    // Averaging pairs and then pairs truncates: 10, 11, 12 and 13 give ((21>>1) +
                    // (25>>1)) >> 1 = (10 + 12) >> 1 = 11.
                    dst[pi++] = (byte)((((c0_r + c1_r) >> 1) + ((c2_r + c3_r) >> 1)) >> 1 & 0xff);
                    dst[pi++] = (byte)((((c0_g + c1_g) >> 1) + ((c2_g + c3_g) >> 1)) >> 1 & 0xff);
                    dst[pi++] = (byte)((((c0_b + c1_b) >> 1) + ((c2_b + c3_b) >> 1)) >> 1 & 0xff);
                    if(byteCount == 4)
                        dst[pi++] = (byte)(((((c0_a + c1_a) >> 1) + ((c2_a + c3_a) >> 1)) >> 1) & 0xff);
                }

            }

        }
    }

    /**
     * Writes into bounds the box of frame idx placed at xpos, ypos: the union of its part boxes
     * and the origin, mirrored when anchor bit 0 or 1 is set and shifted by ox, oy. Parts spanning
     * x -3 to 7 give x = -3 and w = 10, so at xpos 100 the box is 97..107, or 93..103 with bit 0
     * set. bounds doubles as setBounds scratch inside the loop.
     */
    final void computeFrameBounds(int bounds[], int idx, int xpos, int ypos, int anchor, int ox, int oy)
    {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        int p = 0;
        for(int pcount = partCounts[idx] & 0xff; p < pcount; p++)
        {
            setBounds(bounds, idx, p);
            if(bounds[0] < x)
            {
                w += x - bounds[0];
                x = bounds[0];
            }
            if(bounds[1] < y)
            {
                h += y - bounds[1];
                y = bounds[1];
            }
            if(bounds[2] > x + w)
                w = bounds[2] - x;
            if(bounds[3] > y + h)
                h = bounds[3] - y;
        }

        int px;
        if((anchor & 1) != 0)
            px = ox + (x + w);
        else
            px = ox - x;
        int py;
        if((anchor & 2) != 0)
            py = oy + (y + h);
        else
            py = oy - y;
        bounds[0] = xpos - px;
        bounds[1] = ypos - py;
        bounds[2] = bounds[0] + w;
        bounds[3] = bounds[1] + h;
    }

    /**
     * Returns the number of parts in frame idx.
     */
    final int getPartCount(int idx)
    {
        return partCounts[idx] & 0xff;
    }

    /**
     * Returns the Y offset of part i of frame idx, the third of its four frameData shorts.
     */
    final int getFrameY(int idx, int i)
    {
        int from = ((frameStart[idx] + i) << 2) + 2;
        return frameData[from];
    }

    /**
     * Drops decoded source data and palettes once the caches are built; afterwards decodeFrame
     * returns null, so an image missing from the cache draws nothing.
     */
    final void clearPalettes()
    {
        pixelData = null;
        pixelOffsets = null;
        palettes = null;
        System.gc();
    }

    /**
     * Draws text entry idx of GameScreen.textData, which ends at textOffsets[idx] and starts at
     * the previous entry's end. The entry's last byte is left out, so an entry of exactly one byte
     * draws nothing.
     */
    final void drawTextEntry(Graphics g, int idx, int xpos, int ypos, int anchor)
    {
        int start = idx != 0 ? GameScreen.textOffsets[idx - 1] & 0xffff : 0;
        int end = GameScreen.textOffsets[idx] & 0xffff;
        int len = end - start - 1;
        if(len != 0)
        {
            setLineRange(start, start + len);
            drawTextBytes(g, GameScreen.textData, xpos, ypos, anchor);
            setLineRange(-1, -1);
        }
    }

    /**
     * Draws part `part` of frame idx. Flag 0x10 in the part's flags means its index names another
     * frame, drawn recursively at the offset, which is mirrored when transform bits 0 or 1 are
     * set. Otherwise the index names an image, and drawPart gets its top-left corner. The flags'
     * low four bits are XORed into transform in both cases.
     */
    final void drawPartFrameAt(Graphics g, int idx, int part, int xpos, int ypos, int transform)
    {
        int from = ((frameStart[idx] + part) << 2);
        short flags = frameData[from + 3];
        int index = frameData[from] & 0xff;
        short partX = frameData[from + 1];
        short partY = frameData[from + 2];
        int dx;
        int dy;
        if((flags & 0x10) != 0)
        {
            dx = (transform & 1) != 0 ? xpos - partX : xpos + partX;
            dy = (transform & 2) != 0 ? ypos - partY : ypos + partY;
            drawFrame(g, index, dx, dy, transform ^ (flags & 0xf));
        } else
        {
            // Mirroring an image part moves its far edge to -partX: with partX 4, width 10 and bit
            // 0 set, dx = xpos - 14, so the image covers xpos-14..xpos-4.
            if((transform & 1) != 0)
                if(renderMode == 0)
                    dx = xpos - (partX + (widths[index] & 0xffff));
                else
                    dx = xpos - (partX + (scaledWidths[index] & 0xffff));
            else
                dx = xpos + partX;
            if((transform & 2) != 0)
                if(renderMode == 0)
                    dy = ypos - (partY + (heights[index] & 0xffff));
                else
                    dy = ypos - (partY + (scaledHeights[index] & 0xffff));
            else
                dy = ypos + partY;
            drawPart(g, index, dx, dy, transform ^ (flags & 0xf));
        }
    }

    /**
     * Draws the whole array as newline-separated lines through drawWrappedText.
     */
    final void drawTextBytesAt(Graphics g, byte text[], int x, int y, int anchor)
    {
        drawWrappedText(g, text, x, y, anchor, 0, text.length);
    }

    /**
     * Returns the number of image entries (widths.length), not the number of composed frames,
     * which getPartTotal gives.
     */
    final int getFrameCount()
    {
        return widths.length;
    }

    /**
     * Returns a copy of text in which spaces are turned into newlines so that each line fits
     * width, using findLineBreak from each line start, and sets textHeight. With a glyph advance
     * of 6, spacing 1, base width 5 and width 30, "aa bb cc" measures "aa" as 11 and reaches 27
     * after "bb". The next space makes 32, so byte 5 becomes a newline: "aa bb\ncc".
     */
    final byte[] wrapText(byte text[], int width)
    {
        int offset = 0;
        int len = text.length;
        byte out[] = new byte[len];
        System.arraycopy(text, 0, out, 0, len);
        int lineCount = 0;
        while(offset < len) 
        {
            int breakPos = findLineBreak(text, offset, width);
            // A word wider than the line stays whole, and the break moves to the space after it.
            while(breakPos < len && text[breakPos] != 32 && text[breakPos] != 10)
                breakPos++;
            if(breakPos < len)
            {
                out[breakPos] = 10;
                lineCount++;
            }
            // Stepping past the break always moves forward, so the loop always ends.
            offset = breakPos + 1;
        }
        // The height counts lineCount+1 lines, each one base height plus lineSpacing.
        textHeight = (lineCount + 1) * (lineSpacing + (heights[0] & 0xff));
        return out;
    }

    /**
     * Width of image idx in the current render mode.
     */
    final int getWidth(int idx)
    {
        if(renderMode == 0)
            return widths[idx] & 0xffff;
        else
            return scaledWidths[idx] & 0xffff;
    }

    /**
     * Width of the image used by part i of frame idx, looked up through the part's index short;
     * the idx parameter is reused to hold it.
     */
    final int getFrameWidth(int idx, int i)
    {
        int from = ((frameStart[idx] + i) << 2) + 1;
        idx = frameData[from - 1] & 0xff;
        if(renderMode == 0)
            return widths[idx] & 0xffff;
        else
            return scaledWidths[idx] & 0xffff;
    }

    /**
     * Returns the number of composed frames.
     */
    final int getPartTotal()
    {
        return partCounts.length;
    }

    /**
     * Height of image idx in the current render mode.
     */
    final int getHeight(int idx)
    {
        if(renderMode == 0)
            return heights[idx] & 0xffff;
        else
            return scaledHeights[idx] & 0xffff;
    }

    /**
     * Height of the image used by part i of frame idx.
     */
    final int getFrameHeight(int idx, int i)
    {
        int from = ((frameStart[idx] + i) << 2) + 2;
        idx = frameData[from - 2] & 0xff;
        if(renderMode == 0)
            return heights[idx] & 0xffff;
        else
            return scaledHeights[idx] & 0xffff;
    }

    final int getLineSpacing()
    {
        return lineSpacing;
    }

    /**
     * Width of frame idx's box from computeFrameBounds at the origin, unflipped. The origin always
     * lies inside that box, so a frame wholly right of it still measures from 0. Uses the shared
     * boundsScratch.
     */
    final int getFrameAdvance(int idx)
    {
        computeFrameBounds(boundsScratch, idx, 0, 0, 0, 0, 0);
        int result = boundsScratch[2] - boundsScratch[0];
        return result >= 0 ? result : -result;
    }

    /**
     * Expands image idx with the current palette into ARGB ints in the shared static rowBuffer and
     * returns it, so the result is valid only until the next decode. In a scaled render mode with
     * a resized image it goes through decodeScaledFrame instead. It returns null when pixel data
     * or the palette is missing.
     */
    final int[] decodeFrame(int idx, int transform)
    {
        int pixels[];
        if(pixelData == null || pixelOffsets == null)
        {
            pixels = null;
        } else
        {
            int pw = widths[idx] & 0xffff;
            int ph = heights[idx] & 0xffff;
            if(renderMode != 0 && (scaledWidths[idx] != pw || scaledHeights[idx] != ph))
            {
                return decodeScaledFrame(idx);
            }
            byte src[] = pixelData;
            int offset = pixelOffsets[idx];
            int pi = 0;
            int tot = pw * ph;
            pixels = rowBuffer;
            int data[] = palettes[currentPalette];
            if(data == null)
            {
                pixels = null;
            } else
            {
                // Each byte's low paletteShift bits pick the colour, and the rest give the repeat
                // count minus one, since the loop runs len+1 times.
                if(paletteFormat == 0x64f0)
                {
                    while(pi < tot) 
                    {
                        int b = src[offset++] & 0xff;
                        int c = data[b & paletteMask];
                        int len;
                        for(len = b >> paletteShift; len-- >= 0;)
                            pixels[pi++] = c;

                    }
                } else
                if(paletteFormat == 0x27f1)
                {
                    // A byte over 127 repeats the next byte's colour (byte - 128) times; otherwise
                    // the byte itself is a palette index for one pixel.
                    while(pi < tot) 
                    {
                        int len = src[offset++] & 0xff;
                        if(len > 127)
                        {
                            int rep = data[src[offset++] & 0xff];
                            len -= 128;
                            while(len-- > 0)
                                pixels[pi++] = rep;
                        } else
                        {
                            pixels[pi++] = data[len];
                        }
                    }

                } else
                if(paletteFormat == 0x56f2)
                {
                    // A byte over 127 is followed by (byte - 128) literal indices; otherwise the
                    // next byte's colour repeats byte times, and a count of 0 writes nothing but
                    // still consumes the index byte.
                    while(pi < tot) 
                    {
                        int len = src[offset++] & 0xff;
                        if(len > 127)
                        {
                            len -= 128;
                            while(len-- > 0) 
                            {
                                int rep = src[offset++] & 0xff;
                                pixels[pi++] = data[rep];
                            }
                        } else
                        {
                            int rep = data[src[offset++] & 0xff];
                            do
                            {
                                if(len-- <= 0)
                                    break;
                                pixels[pi++] = rep;
                            } while(true);
                        }
                    }
                } else
                if(paletteFormat == 0x1600)
                {
                    // Bit-packed formats write whole bytes, so rowBuffer needs room for pw*ph
                    // rounded up to 2, 4 or 8 pixels.
                    while(pi < tot) 
                    {
                        pixels[pi++] = data[(src[offset] >> 4) & 0xf];
                        pixels[pi++] = data[src[offset] & 0xf];
                        offset++;
                    }
                } else
                if(paletteFormat == 0x400)
                {
                    while(pi < tot) 
                    {
                        pixels[pi++] = data[(src[offset] >> 6) & 3];
                        pixels[pi++] = data[(src[offset] >> 4) & 3];
                        pixels[pi++] = data[(src[offset] >> 2) & 3];
                        pixels[pi++] = data[src[offset] & 3];
                        offset++;
                    }
                } else
                if(paletteFormat == 0x200)
                {
                    while(pi < tot) 
                    {
                        pixels[pi++] = data[(src[offset] >> 7) & 1];
                        pixels[pi++] = data[(src[offset] >> 6) & 1];
                        pixels[pi++] = data[(src[offset] >> 5) & 1];
                        pixels[pi++] = data[(src[offset] >> 4) & 1];
                        pixels[pi++] = data[(src[offset] >> 3) & 1];
                        pixels[pi++] = data[(src[offset] >> 2) & 1];
                        pixels[pi++] = data[(src[offset] >> 1) & 1];
                        pixels[pi++] = data[src[offset] & 1];
                        offset++;
                    }
                } else
                if(paletteFormat == 0x5602)
                {
                    // One index byte per pixel.
                    while(pi < tot) 
                        pixels[pi++] = data[src[offset++] & 0xff];
                }
            }
        }
        return pixels;
    }

    /**
     * Height counterpart of getFrameAdvance, with the same origin rule and shared scratch.
     */
    final int getFrameAdvanceY(int idx)
    {
        computeFrameBounds(boundsScratch, idx, 0, 0, 0, 0, 0);
        int result = boundsScratch[3] - boundsScratch[1];
        return result >= 0 ? result : -result;
    }

    /**
     * The default spacing is half the base glyph height, e.g. 11 px glyphs give 5.
     */
    final void updateLineSpacing()
    {
        lineSpacing = (heights[0] & 0xff) >> 1;
    }

    /**
     * Sets the alpha of every entry of palette idx that is not fully transparent to value, while
     * entries with alpha 0 stay invisible. Only later decodes see the change, not images
     * loadPalette has already cached.
     */
    final void setPaletteAlpha(int idx, int value)
    {
        value &= 0xff;
        int i = 0;
        for(int len = palettes[idx].length; i < len; i++)
            if((palettes[idx][i] & 0xff000000) != 0)
                palettes[idx][i] = (value << 24) | (palettes[idx][i] & 0xffffff);

    }

    final int getBaseHeight()
    {
        return heights[0] & 0xff;
    }

    /**
     * Horizontal extent, from min(0, left) to max(0, right), of the parts of the frames named by
     * sequence idx. It reads records 1 up to the count from getFlags. Part positions count, but
     * the records' own offsets do not. A count of 0 or 1 gives 0.
     */
    final int getTextWidth(int idx)
    {
        int part_count = getFlags(idx);
        if(part_count == 0)
            return 0;
        int min_x = 0;
        int max_x = 0;
        int part = 1;
        do
        {
            if(part >= part_count)
                break;
            int frame = getPartFrame(idx, part);
            int pcount = partCounts[frame] & 0xff;
            for(int j = 0; j < pcount; j++)
            {
                setBounds(boundsScratch, frame, j);
                if(boundsScratch[0] < min_x)
                    min_x = boundsScratch[0];
                if(boundsScratch[2] > max_x)
                    max_x = boundsScratch[2];
            }

            part++;
        } while(true);
        int result = max_x - min_x;
        return result >= 0 ? result : -result;
    }

    final int getBaseWidth()
    {
        return widths[0] & 0xff;
    }

    /**
     * Vertical counterpart of getTextWidth over the same records.
     */
    final int getTextHeight(int idx)
    {
        int part_count = getFlags(idx);
        if(part_count == 0)
            return 0;
        int min_y = 0;
        int max_y = 0;
        int part = 1;
        do
        {
            if(part >= part_count)
                break;
            int frame = getPartFrame(idx, part);
            int pcount = partCounts[frame] & 0xff;
            for(int j = 0; j < pcount; j++)
            {
                setBounds(boundsScratch, frame, j);
                if(boundsScratch[1] < min_y)
                    min_y = boundsScratch[1];
                if(boundsScratch[3] > max_y)
                    max_y = boundsScratch[3];
            }

            part++;
        } while(true);
        int result = max_y - min_y;
        return result >= 0 ? result : -result;
    }

    /**
     * Pen advance of a space: the base width plus the spacing stored as frameData entry 0's x.
     */
    final int getAdvance()
    {
        return (widths[0] & 0xff) + frameData[1];
    }

    /**
     * Scales a design-space x by the larger of the two canvas/design factors, so both axes grow
     * alike; with factors 6144 and 8192 (1.5 and 2.0), x 10 becomes 10*8192 >> 12 = 20. A non-zero
     * input never drops to 0.
     */
    public final int scaleX(int x)
    {
        int rx = screenScaling && scaleHeight > scaleWidth ? x * scaleHeight >> 12 : x * refWidth / screenWidth;
        if(rx == 0)
        {
            // never scale a non-zero value down to zero
            if(x < 0)
                return -1;
            if(x > 0)
                return 1;
        }
        return rx;
    }

    final void setLineSpacing(int spacing)
    {
        lineSpacing = spacing;
    }

    /**
     * Applies init's scale factors to image sizes and part offsets, and must run once, after init
     * and loadData, since offsets are scaled in place. When init's useText was true, each frame's
     * parts are then restacked vertically by accumulateY.
     */
    public final void prepare()
    {
        computeScaledSizes();
        scaleFrameCoords();
        if(wrapText)
            for(int i = 0; i < partCounts.length; i++)
                accumulateY(i, 0, -1);

    }

    /**
     * Measures text entry i from GameScreen.textData, which spans from the end of entry i-1 to
     * textOffsets[i].
     */
    final void measureTextEntry(int i)
    {
        int start = i != 0 ? GameScreen.textOffsets[i - 1] & 0xffff : 0;
        int end = GameScreen.textOffsets[i] & 0xffff;
        setLineRange(start, end);
        measureText(GameScreen.textData);
        setLineRange(-1, -1);
    }

    /**
     * Indices at or above paletteCount leave the current palette unchanged.
     */
    final void setPalette(int idx)
    {
        if(idx < paletteCount)
            currentPalette = idx;
    }

    /**
     * Same rule as scaleX: scaleWidth is used when it is larger, otherwise refHeight/screenHeight,
     * so in that example y 10 gives 10*640/320 = 20 as well.
     */
    private int scaleY(int y)
    {
        int ry = screenScaling && scaleWidth > scaleHeight ? y * scaleWidth >> 12 : y * refHeight / screenHeight;
        if(ry == 0)
        {
            // never scale a non-zero value down to zero
            if(y < 0)
                return -1;
            if(y > 0)
                return 1;
        }
        return ry;
    }

    /**
     * Rethrows any Throwable, checked ones included, without a throws clause, since the cast to
     * the type parameter T is unchecked. It never returns; the return type only lets callers write
     * throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Per frame: index of its first entry in frameData, counted in 4-short entries.
     */
    short frameStart[];
    /**
     * Four shorts per part entry: index, x, y, flags. Flag 0x10 makes the index a frame, otherwise
     * an image, and the low four flag bits are XORed into transform.
     */
    short frameData[];
    /**
     * Per sequence: its record count, read through getFlags.
     */
    byte frameFlags[];
    /**
     * Per sequence: its first 5-byte record in partData.
     */
    short partIndex[];
    /**
     * 5-byte sequence records: frame index, an unread byte, signed x and y offsets, flags.
     */
    byte partData[];
    int unusedCache[][];
    /**
     * Resource layout bits from loadData: 2 and 0x20 for offsets, 0x10 for wide sizes, 0x400 for
     * wide frameData entries, 0x1000000 for per-image palette data, 0x20000000 for a single sheet
     * image.
     */
    int featureFlags;
    /**
     * Static scratch shared by computeFrameBounds callers and the text extent methods; each call
     * overwrites it.
     */
    static int boundsScratch[] = new int[4];
    /**
     * Indexed by the low three transform bits to give Graphics.drawRegion's transform argument.
     */
    static final int flipTable[] = {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    /**
     * ARGB colours per palette slot: 16 slots, of which paletteCount are used.
     */
    int palettes[][];
    byte unusedBytes[][];
    /**
     * Selects bilinear over nearest-neighbour resampling in scaleImage; init sets it.
     */
    static boolean scaleEnabled;
    /**
     * Per palette, a colour block (3*paletteSize+4 bytes) followed by an alpha block
     * (paletteSize+4 bytes), patched into the sheet blob by loadPalette.
     */
    byte packedImages[];
    int paletteCount;
    int paletteSize;
    short paletteFormat;
    /**
     * Low-bit mask for the colour index in format 0x64f0; paletteShift below is its width.
     */
    int paletteMask;
    int paletteShift;
    /**
     * Per-image compressed data back to back, or the sheet image bytes when bit 0x20000000 is set.
     */
    byte pixelData[];
    /**
     * Start of each image's block in pixelData.
     */
    int pixelOffsets[];
    /**
     * Image cache indexed [palette][image] on the Graphics path; slot 0 holds the sheet image.
     */
    Image images[][];
    /**
     * ARGB cache indexed [palette][image] on the DirectGraphics path; [palette][0] holds the whole
     * sheet.
     */
    int rgbCache[][][];
    /**
     * Row length in ints of the sheet array, set when loadPalette decodes it.
     */
    int sheetWidth;
    /**
     * Palette used for decoding; drawTextBytes and loadPalette change it temporarily.
     */
    private int currentPalette;
    /**
     * Indexed by the low three transform bits to give DirectGraphics.drawPixels its manipulation
     * argument.
     */
    static int transformTable[] = { 0, 8192, 16384, 180, 270, 8462, 16654, 90 };
    /**
     * Byte range shared by measureText and drawTextBytes, where -1 means the array's start or end.
     */
    static int lineStart = -1;
    static int lineEnd = -1;
    static int maxLineWidth;
    /**
     * Per-line advances from measureText, with room for 20 lines.
     */
    static int lineWidths[] = new int[20];
    /**
     * Maps byte values above 32 to glyph part indices in frame 0; it must be set before any text
     * is drawn.
     */
    static byte charMap[];
    /**
     * Design size chosen by init from the orientation code.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Canvas size read by init from GameScreen.
     */
    int refWidth;
    int refHeight;
    /**
     * Canvas/design ratios in 4.12 fixed point, where 4096 means 1.
     */
    int scaleWidth;
    int scaleHeight;
    boolean screenScaling;
    /**
     * Shared ARGB output of decodeFrame and scaleImage; it starts null and must be allocated to
     * hold a whole frame before any decoding.
     */
    static int rowBuffer[] = null;
    int savedPalette;
    int frameCount;
    short offsetX[];
    short offsetY[];
    short widths[];
    short heights[];
    byte partCounts[];
    /**
     * 0 draws at loaded sizes; any other value uses scaled sizes, and 2 also renders scaled frames
     * into mutable images.
     */
    int renderMode = 0;
    /**
     * Height of the text most recently measured, drawn in blocks or wrapped.
     */
    static int textHeight;
    private int lineSpacing = 0;
    /**
     * Set from init's useText; it makes prepare restack frame parts vertically.
     */
    boolean wrapText = false;
    short scaledWidths[] = null;
    short scaledHeights[] = null;
    /**
     * Orientation code that setDevice passes to init.
     */
    static int defaultOrientation = 0;

}
