/*
 * Runs an optional full-screen menu of linked entries, built from the "/dataIGP" resource and from
 * application properties. init reads the properties into menuTypes, urls and itemUrls, and enter
 * resets the state. In state 0, each handleKey call runs one loading step. After the last step it
 * lays out the first entry and switches to state 1, where keys change the entry, move a list
 * cursor or store a URL in pendingUrl. paint draws either the loading bar or the menu from a
 * cached background that is rebuilt only when needsRedraw is set. All state is static, and the
 * font, off-screen buffer and resource cache are shared with GameScreen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen
    implements GameConstants
{

    public MenuScreen()
    {
    }

    // Little-endian 16-bit value at the current read position
    private static int readUnsignedShort(byte data[])
    {
        // Java evaluates the left operand first, so the first byte is the low one and readPos
        // advances by two; bytes 0x34 then 0x12 give 0x1234.
        return (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
    }

    /**
     * Reads one length-prefixed sprite block at readPos into chunk and returns the same object.
     * The 16-bit length is read first, the renderer is fed from the byte after it, and readPos is
     * then moved past the block so that another block packed behind it can follow. A non-zero
     * renderMode also configures and prepares the renderer, using a different setup call on
     * platform 2 version 3.
     */
    private static SpriteRenderer loadSprite(SpriteRenderer chunk, byte data[], int renderMode, int palettes)
    {
        int size = readUnsignedShort(data);
        if(renderMode != 0)
        {
            if(GameScreen.platformId == 2 && GameScreen.platformVersion == 3)
                chunk.init(renderMode, renderMode == 3, 8);
            else
                chunk.setDevice(renderMode, renderMode == 3);
            chunk.loadData(data, readPos);
            chunk.prepare();
        } else
        {
            chunk.loadData(data, readPos);
        }
        // Render mode 3 keeps its data without palette loading. Otherwise palettes are loaded from index
        // palettes-1 down to 0.
        if(renderMode != 3)
        {
            for(; palettes-- > 0;)
                chunk.loadPalette(palettes, 0, -1, -1);

            chunk.clearPalettes();
        }
        // The skip happens only after loading, because loadData was given the readPos that points
        // just after the length.
        readPos += size;
        return chunk;
    }

    public static void init()
    {
        // active starts true only if the resource call returns true; loadConfig can then clear it
        // again when no entry survives.
        active = GameScreen.loadResource("/dataIGP", false);
        if(active)
            loadConfig();
        loadTotal = 10;
    }

    public static void enter(String s, int i)
    {
        // Must run before the loading calls: -1 makes the first handleKey run step 0, and state 0
        // shows the loading bar.
        loadStep = -1;
        state = 0;
        menuIndex = 0;
        menuType = menuTypes[menuIndex];
        firstVisible = 0;
        cursor = 0;
        font = GameScreen.textFont;
        itemFont = GameScreen.textFont;
        // The background image and its Graphics are GameScreen's buffer; paint draws into
        // backGraphics and later blits backImage.
        backImage = GameScreen.backgroundImage;
        backGraphics = GameScreen.backBuffer;
    }

    public static void paint(Graphics g)
    {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if(active)
            switch(state)
            {
            case 0: // '\0'
                GameScreen.loadProgress = loadStep;
                GameScreen.drawLoading(loadTotal, false, false);
                break;

            case 1: // '\001'
                backGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // The background is rebuilt only after layoutMenu or a cursor move sets
                // needsRedraw; other frames just blit the cached image.
                if(needsRedraw)
                {
                    // The default gradient runs from 0 at the top to 250 at the screen middle;
                    // type 5 uses its own pair, and the promo variant of type 6 is flat 0.
                    int c1 = 0;
                    int c2 = 250;
                    if(menuType == 5)
                    {
                        c1 = 0x1f0000;
                        c2 = 0x8a0100;
                    }
                    if(menuType == 6 && promoEnabled)
                        c1 = c2 = 0;
                    fillGradient(backGraphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, c1, c2);
                    int iconY = 0;
                    int titleY = 0;
                    int titleAnchor = 17;
                    boolean hasIcon = sprites[menuType] != null;
                    // Types 0 to 2 put the icon 10 pixels down and push the title below the middle
                    // by half of 10 plus the icon's advance; height 200 and advance 40 give titleY
                    // 100 + 25 = 125.
                    if(menuType == 0 || menuType == 1 || menuType == 2)
                    {
                        iconY = 10;
                        titleY = (GameScreen.screenHeight >> 1) + ((10 + sprites[menuType].getFrameAdvanceY(0)) / 2);
                        titleAnchor = 3;
                    }
                    if(menuType == 5)
                    {
                        iconY = 10;
                        titleY = GameScreen.screenHeight >> 1;
                        titleAnchor = 3;
                    }
                    // With promo on, type 6 adds a corner sprite 15 pixels in from the bottom
                    // right and text 476 under the icon; otherwise it centres text 477 on the
                    // screen.
                    if(menuType == 6)
                        if(promoEnabled)
                        {
                            iconY = 10;
                            sprites[6].drawFrame(backGraphics, 1, GameScreen.screenWidth - 15, GameScreen.screenHeight - 15, 0);
                            font.drawTextEntry(backGraphics, 476, 30, 10 + sprites[6].getFrameAdvanceY(0) + font.getBaseHeight(), 20);
                        } else
                        {
                            iconY = 2;
                            titleY = 27;
                            font.drawTextEntry(backGraphics, 477, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 3);
                        }
                    // List types override the positions set above, so the icon sits at row 2 and
                    // the title at row 27, leaving room for the list.
                    if(isListMode)
                    {
                        iconY = 2;
                        titleY = 27;
                    }
                    if(hasIcon)
                        sprites[menuType].drawFrame(backGraphics, 0, GameScreen.screenWidth >> 1, iconY, 0);
                    // Every type draws text entry 469 plus its type number as its title, except
                    // the promo variant of type 6.
                    if(menuType != 6 || !promoEnabled)
                        GameScreen.textFont.drawTextEntry(backGraphics, 469 + menuType, GameScreen.screenWidth >> 1, titleY, titleAnchor);
                    if(isListMode)
                    {
                        // A row is tall enough for two text lines or for the group's first item
                        // sprite, whichever is taller, plus 6 pixels; at most 4 rows are shown at
                        // once.
                        int itemH = 4 + Math.max(2 * (itemFont.getBaseHeight() + itemFont.getLineSpacing()), itemSprites[currentGroup][itemIndices[currentGroup][0]].getHeight(0)) + 2;
                        visibleRows = Math.min(itemCount, 4);
                        // This is the vertically centred list top plus half the title's bottom
                        // edge; screen height 200, itemH 30, 4 rows, titleY 27 and line height 13
                        // give 40 + 20 = 60.
                        int listTop = ((GameScreen.screenHeight - visibleRows * itemH) / 2 + (titleY + (itemFont.getBaseHeight() + itemFont.getLineSpacing())) / 2) - 0;
                        // Scroll arrows appear only when the list is longer than the window: the
                        // up arrow while the cursor is past the first item, the down arrow until
                        // it reaches the last.
                        if(visibleRows < itemCount)
                        {
                            if(cursor > 0)
                                drawArrow(backGraphics, GameScreen.screenWidth >> 1, listTop - 8, 16, 0xffff, true, false);
                            if(cursor < itemCount - 1)
                                drawArrow(backGraphics, GameScreen.screenWidth >> 1, (listTop + visibleRows * itemH) + 8, 16, 0xffff, true, true);
                        }
                        int rowY = listTop;
                        // Each row steps down half a row, draws its sprite and text at that centre
                        // line, then steps the other half. itemIndices turns the list position
                        // into a property index, which selects both the sprite and the text entry
                        // textBase plus that index.
                        for(int i = firstVisible; i < firstVisible + visibleRows; i++)
                        {
                            int ix = itemIndices[currentGroup][i];
                            rowY += itemH / 2;
                            itemSprites[currentGroup][ix].drawFrame(backGraphics, 0, 26, rowY, 0);
                            itemFont.drawTextEntry(backGraphics, textBase + ix, 26 + itemSprites[currentGroup][ix].getWidth(0) + 2, rowY - 1, 6);
                            rowY += itemH / 2;
                        }

                        // The red frame marks the cursor's row within the visible window, 24
                        // pixels in from each side.
                        int row = cursor - firstVisible;
                        int bw = GameScreen.screenWidth - 48;
                        backGraphics.setColor(0xff0000);
                        backGraphics.drawRect(24, listTop + row * itemH - 1, bw, itemH - 2);
                    }
                }
                g.drawImage(backImage, 0, 0, 0);
                needsRedraw = false;
                if(hasLink)
                {
                    // Blinking link box
                    long blinkTime = System.currentTimeMillis() % 1000L;
                    if(blinkTime > 500L)
                    {
                        g.setColor(0xff0000);
                        g.fillRect(boxX, boxY, boxWidth, boxHeight);
                        font.drawTextEntry(g, titleId, GameScreen.screenWidth >> 1, boxY + boxHeight / 2, 3);
                    }
                }
                // wave changes every 50 ms through 14 steps of abs(x - 7) - 3, so it runs between
                // -3 and 4 and moves the side arrows in and out.
                int wave = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
                GameScreen.rightSoftKeyText = hasAction ? 323 : -1;
                GameScreen.leftSoftKeyText = 322;
                GameScreen.drawSoftKeys();
                // Side arrows appear only when there is more than one entry. A held arrow is drawn
                // with palette 1, and each frame it is painted adds to pressCount. Once the count
                // passes 4, both highlights drop; with one arrow held, that takes five frames.
                if(menuCount > 1)
                {
                    int frame = 0;
                    if(leftHeld)
                    {
                        pressCount++;
                        frame++;
                    }
                    buttons[0].setPalette(frame);
                    buttons[0].drawFrame(g, 0, 2 + wave, GameScreen.screenHeight >> 1, 0);
                    frame = 0;
                    if(rightHeld)
                    {
                        pressCount++;
                        frame++;
                    }
                    buttons[0].setPalette(frame);
                    buttons[0].drawFrame(g, 1, GameScreen.screenWidth - 2 - wave, GameScreen.screenHeight >> 1, 0);
                    if(pressCount > 4)
                    {
                        leftHeld = rightHeld = false;
                        pressCount = 0;
                    }
                }
                break;
            }
    }

    // Vertical gradient towards the screen's middle row, mirrored below it
    private static void fillGradient(Graphics g, int x, int y, int w, int h, int sc, 
            int ec)
    {
        int r0 = sc >> 16;
        int g0 = sc >> 8 & 0xff;
        int b0 = sc & 0xff;
        int r1 = ec >> 16;
        int g1 = ec >> 8 & 0xff;
        int b1 = ec & 0xff;
        // The area is first clamped to the screen so no line is drawn off its edge.
        if(y + h > GameScreen.screenHeight)
            h = GameScreen.screenHeight - y;
        if(x + w > GameScreen.screenWidth)
            w = GameScreen.screenWidth - x;
        int dr = r1 - r0;
        int dg = g1 - g0;
        int db = b1 - b0;
        y += h;
        for(int i = y - h; i < y; i++)
        {
            // z is the absolute row for rows above the middle, 0 on the middle row and negative
            // below it. With height 200 and channels 0 to 250, row 50 gives 125, row 100 gives 250
            // and row 150 gives -125 + 250 = 125.
            int z = i < GameScreen.screenHeight / 2 ? i : i == (GameScreen.screenHeight / 2) ? 0 : (GameScreen.screenHeight / 2) - i;
            // From the middle row on, the end colour becomes the base, so rows below fade back
            // toward the start colour; the full-screen call in paint always passes this row.
            if(i == GameScreen.screenHeight / 2)
            {
                r0 = r1;
                g0 = g1;
                b0 = b1;
            }
            int tr = (dr * z) / (GameScreen.screenHeight / 2) + r0;
            int tg = (dg * z) / (GameScreen.screenHeight / 2) + g0;
            int tb = (db * z) / (GameScreen.screenHeight / 2) + b0;
            g.setColor(tr, tg, tb);
            g.drawLine(x, i, x + w, i);
        }

    }

    /**
     * Draws a white triangle, then a smaller one in color over it, leaving a white outline. An
     * even size is made odd so the tip sits on cx; 16 becomes 15 with a half-width of 7. In the
     * vertical form, flip false puts the base below the tip, so the arrow points up, and flip true
     * points down.
     */
    private static void drawArrow(Graphics g, int cx, int cy, int size, int color, boolean vertical, boolean flip)
    {
        int h = flip ? -1 : 1;
        if(size % 2 == 0)
            size--;
        g.setColor(0xffffff);
        if(vertical)
            g.fillTriangle(cx, cy, cx - (size >> 1), cy + h * (size >> 1), cx + (size >> 1), cy + h * (size >> 1));
        else
            g.fillTriangle(cx, cy, cx - h * (size >> 1), cy - (size >> 1), cx - h * (size >> 1), cy + (size >> 1));
        g.setColor(color);
        if(vertical)
            g.fillTriangle(cx, cy + h, cx - (size >> 1) + 2, cy + h * (size >> 1) - h, cx + (size >> 1) - 2, cy + h * (size >> 1) - h);
        else
            g.fillTriangle(cx - h, cy, cx - h * (size >> 1) + h, cy - (size >> 1) + 2, cx - h * (size >> 1) + h, cy + (size >> 1) - 2);
    }

    /**
     * With flag true it releases everything, including the arrays, the button sprites and the
     * borrowed buffer, and clears GameScreen's data cache. With flag false it only empties the
     * icon and item sprite slots and keeps the arrays. Both cases end with a garbage collection
     * request.
     */
    private static void unload(boolean flag)
    {
        if(flag)
        {
            GameScreen.clearDataCache();
            // The item font reference is dropped only when GameScreen.cursorBlink is 2.
            if(GameScreen.cursorBlink == 2)
                itemFont = null;
            for(int i = 0; i < 3; i++)
                buttons[i] = null;

            buttons = null;
        }
        for(int i = 0; i < 7; i++)
            sprites[i] = null;

        if(flag)
            sprites = null;
        for(int i = 0; i < itemSprites.length; i++)
            if(itemSprites[i] != null)
            {
                for(int j = 0; j < itemSprites[i].length; j++)
                    itemSprites[i][j] = null;

            }
        if(flag)
            itemSprites = (SpriteRenderer[][])null;
        if(flag)
        {
            backImage = null;
            backGraphics = null;
        }
        System.gc();
    }

    /**
     * Returns true only when the menu is inactive or has just been unloaded; every other path
     * returns false.
     */
    public static boolean handleKey(int key)
    {
        if(!active)
            return true;
        switch(state)
        {
        case 0: // '\0'
            // One loading step per call
            if(loadStep++ >= loadTotal)
            {
                layoutMenu();
                state = 1;
                needsRedraw = true;
                return false;
            } else
            {
                loadResources(loadStep);
                return false;
            }

        case 1: // '\001'
            switch(key)
            {
            case 6: // '\006'
            case 25: // '\031'
                // In list mode the URL comes from the cursor's item; it is stored only if longer
                // than two characters and is opened later by the MIDlet's destroyApp.
                String highlightUrl = urls[menuType];
                if(isListMode)
                    highlightUrl = itemUrls[currentGroup][cursor];
                if(highlightUrl != null && highlightUrl.length() > 2)
                    pendingUrl = highlightUrl;
                return false;

            case 5: // '\005'
            case 23: // '\027'
                if(menuCount > 1)
                {
                    // Moving left wraps around: with menuCount 3, index 0 becomes 2. leftHeld
                    // lights the left arrow until paint clears it.
                    if(menuIndex-- == 0)
                        menuIndex = menuCount - 1;
                    leftHeld = true;
                } else
                {
                    return false;
                }
                firstVisible = 0;
                cursor = 0;
                break;

            case 3: // '\003'
            case 21: // '\025'
                // Moving up scrolls the window by one row when the cursor leaves it at the top.
                if(cursor > 0)
                {
                    cursor--;
                    if((cursor - firstVisible) < 0)
                        firstVisible--;
                    needsRedraw = true;
                }
                return false;

            case 9: // '\t'
            case 32: // ' '
                // Moving down scrolls the window when the cursor reaches visibleRows rows below
                // firstVisible, a value set by paint. With 5 items and 4 rows, cursor 4 moves
                // firstVisible to 1.
                if(cursor < itemCount - 1)
                {
                    cursor++;
                    if((cursor - firstVisible) >= visibleRows)
                        firstVisible++;
                    needsRedraw = true;
                }
                return false;

            case 7: // '\007'
            case 24: // '\030'
                if(menuCount <= 1)
                    return false;
                // A right press is ignored while the left highlight is still showing.
                if(!leftHeld)
                {
                    if(menuIndex++ == menuCount - 1)
                        menuIndex = 0;
                    rightHeld = true;
                }
                firstVisible = 0;
                cursor = 0;
                break;

            case 26: // '\032'
                // The next call in state 3 unloads everything and returns true.
                state = 3;
                return false;

            default:
                return false;
            }
            // Only entry changes reach this point; they reset the list position and rebuild the
            // layout.
            layoutMenu();
            return false;

        case 3: // '\003'
            unload(true);
            return true;
        }
        return false;
    }

    /**
     * Builds menuTypes in order of type 0 to 6 from application properties. Types 3 and 4 are
     * lists drawn from typePropList groups 0 and 1, and the other types take one URL each from
     * propList. The last property sets promoEnabled. On platform 1 version 14 no property is read.
     */
    private static void loadConfig()
    {
        String propList[] = new String[6];
        propList[0] = "URL-MMN";
        propList[1] = "URL-GANG";
        propList[2] = "URL-RF07";
        propList[3] = "URL-ACTION";
        propList[4] = "URL-OPERATOR";
        propList[5] = "URL-ORANGE";
        String typePropList[][] = new String[2][];
        typePropList[0] = new String[5];
        typePropList[0][0] = "URL-WH-SPTM";
        typePropList[0][1] = "URL-WH-AMAR";
        typePropList[0][2] = "URL-WH-LOST";
        typePropList[0][3] = "URL-WH-TO07";
        typePropList[0][4] = "URL-WH";
        typePropList[1] = new String[4];
        typePropList[1][0] = "URL-BS-BBRK";
        typePropList[1][1] = "URL-BS-MDPL";
        typePropList[1][2] = "URL-BS-BRBO";
        typePropList[1][3] = "URL-BS";
        int offset = 0;
        menuCount = 0;
        menuTypes = new int[7];
        urls = new String[7];
        itemUrls = new String[2][];
        itemIndices = new int[2][];
        itemUrls[0] = new String[5];
        itemIndices[0] = new int[5];
        itemUrls[1] = new String[4];
        itemIndices[1] = new int[4];
        int promoValue;
        try
        {
            // A missing or non-numeric property makes parseInt throw, and the catch then leaves
            // promo off.
            promoValue = GameScreen.platformId != 1 || GameScreen.platformVersion != 14 ? Integer.parseInt(GloftA33D.midlet.getAppProperty(propList[propList.length - 1])) : 0;
        }
        catch(Exception e)
        {
            promoValue = 0;
        }
        promoEnabled = promoValue == 1;
        // offset walks propList only for the single-link types: 0, 1 and 2 read entries 0 to 2,
        // type 5 reads entry 3 and type 6 reads entry 4.
        for(int j = 0; j < 7; j++)
        {
            // With promo on, type 5 only uses up its property slot, and both list types are left
            // out.
            if(promoEnabled)
            {
                if(j == 5)
                {
                    offset++;
                    continue;
                }
                if(j == -1 || j == 3 || j == 4)
                    continue;
            }
            int typeIndex = 0;
            if(j == -1 || j == 3 || j == 4)
            {
                if(j == 4)
                    typeIndex = 1;
                int countForType = 0;
                // Each usable list property is stored at the next free slot, together with its
                // index within the group, so gaps in the properties close up.
                for(int propIndex = 0; propIndex < typePropList[typeIndex].length; propIndex++)
                {
                    String line = GameScreen.platformId != 1 || GameScreen.platformVersion != 14 ? GloftA33D.midlet.getAppProperty(typePropList[typeIndex][propIndex]) : null;
                    if(line != null)
                    {
                        String trimmed = line.trim();
                        // Values of two characters or less, "DEL" and "NO", in any letter case,
                        // are dropped.
                        if(trimmed.length() > 2 && trimmed.toUpperCase().compareTo("DEL") != 0 && trimmed.toUpperCase().compareTo("NO") != 0)
                        {
                            itemUrls[typeIndex][countForType] = trimmed;
                            itemIndices[typeIndex][countForType++] = propIndex;
                        }
                    }
                }

                // A list type becomes an entry only if at least one URL survives, and its count is
                // kept for layoutMenu.
                if(countForType > 0)
                {
                    menuTypes[menuCount++] = j;
                    if(j == 3)
                        typeThreeCount = countForType;
                    if(j == 4)
                        typeFourCount = countForType;
                }
            } else
            {
                if(GameScreen.platformId == 1 && GameScreen.platformVersion == 14)
                    urls[j] = null;
                else
                    urls[j] = GloftA33D.midlet.getAppProperty(propList[offset++]);
                if(urls[j] != null && urls[j].length() >= 2)
                {
                    urls[j] = urls[j].trim();
                    if(urls[j].toUpperCase().compareTo("DEL") != 0)
                    {
                        // A "DEL" value removes the entry. For types other than 5 the entry stays,
                        // and "NO" keeps it without a link. Type 5 needs a real URL longer than
                        // two characters.
                        if(j == 6 || j != 5)
                        {
                            menuTypes[menuCount++] = j;
                            if(urls[j].toUpperCase().compareTo("NO") == 0)
                                urls[j] = null;
                        } else
                        if(urls[j].length() > 2 && urls[j].toUpperCase().compareTo("NO") != 0)
                            menuTypes[menuCount++] = j;
                        else
                            urls[j] = null;
                    }
                } else
                {
                    // With no usable property, every type except 5 still becomes an entry, just
                    // without a link.
                    urls[j] = null;
                    if(j != 5)
                        menuTypes[menuCount++] = j;
                }
            }
        }

        // The menu runs only if at least one entry survives; with none, handleKey returns true at
        // once.
        active = menuCount > 0;
    }

    private static boolean contains(int type)
    {
        boolean found = false;
        for(int j = 0; j < menuCount; j++)
            if(menuTypes[j] == type)
            {
                found = true;
                break;
            }

        return found;
    }

    /**
     * Derives everything that paint and handleKey need for menuTypes[menuIndex]: the list group
     * and text base for types 3 and 4, whether there is a link or an action, and the size and
     * place of the link box.
     */
    private static void layoutMenu()
    {
        needsRedraw = true;
        menuType = menuTypes[menuIndex];
        isListMode = menuType == 3 || menuType == 4;
        // loadConfig never sets urls for the list types, so they have no link box, and their
        // action comes from isListMode.
        hasLink = urls[menuType] != null && urls[menuType].length() > 0;
        if(menuType == 3)
        {
            currentGroup = 0;
            itemCount = typeThreeCount;
            textBase = 480;
        }
        if(menuType == 4)
        {
            currentGroup = 1;
            itemCount = typeFourCount;
            textBase = 485;
        }
        hasAction = hasLink || isListMode;
        titleId = 478;
        if(menuType < 3)
            titleId = 479;
        // measureTextEntry leaves its result in SpriteRenderer.maxLineWidth and textHeight, so
        // those values must be read right after it.
        font.measureTextEntry(titleId);
        boxWidth = SpriteRenderer.maxLineWidth + 4;
        boxHeight = SpriteRenderer.textHeight + 4;
        boxX = (GameScreen.screenWidth >> 1) - boxWidth / 2;
        boxY = (GameScreen.screenHeight >> 1) - boxHeight / 2;
        // The box is centred for types 0 to 2; for later types it sits 15 pixels above the bottom
        // edge.
        if(menuType >= 3)
            boxY = (GameScreen.screenHeight - boxHeight) - 15;
        if(menuType == 6 && promoEnabled)
        {
            font.measureTextEntry(476);
            // For the promo variant, the box is centred between the bottom of the promo text and
            // the area above the corner sprite.
            boxY = ((10 + sprites[6].getFrameAdvanceY(0) + font.getBaseHeight() + SpriteRenderer.textHeight + GameScreen.screenHeight) - 15 - sprites[6].getFrameAdvanceY(1) - boxHeight) / 2;
        }
    }

    /**
     * Runs loading step number step: 0 allocates arrays, 1 loads the resource, 2 loads three
     * button sprites, 3 to 9 load the sprites for types 0 to 6, and 10 clears the data cache.
     */
    private static void loadResources(int step)
    {
        readPos = 0;
        boolean secondGroup = false;
        int entryId = 0;
        int itemCount = 0;
        // Steps 4 to 9 are skipped for types with no entry. Otherwise the type first gets
        // buttons[1] as its icon, and the code below may replace it.
        int type = step - 3;
        if(type > 0 && type < 7)
        {
            if(!contains(type))
                return;
            sprites[type] = buttons[1];
        }
        switch(step)
        {
        case 0: // '\0'
            sprites = new SpriteRenderer[7];
            buttons = new SpriteRenderer[3];
            itemSprites = new SpriteRenderer[2][];
            itemSprites[0] = new SpriteRenderer[5];
            itemSprites[1] = new SpriteRenderer[4];
            break;

        case 1: // '\001'
            GameScreen.loadResource("/dataIGP", true);
            break;

        case 2: // '\002'
            byte newData[] = GameScreen.readResourceEntry(0, false);
            readPos = 0;
            // All three button sprites are packed one after another in entry 0; buttons[0] loads
            // two palettes and the others load one.
            for(int i = 0; i < 3; i++)
            {
                buttons[i] = new SpriteRenderer();
                buttons[i] = loadSprite(buttons[i], newData, 0, i != 0 ? 1 : 2);
            }

            break;

        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            // Steps 3 to 5 load resource entries 1 to 3 as the icons for types 0 to 2.
            newData = GameScreen.readResourceEntry(1 + type, false);
            sprites[type] = new SpriteRenderer();
            sprites[type] = loadSprite(sprites[type], newData, 3, 1);
            break;

        case 6: // '\006'
            // Step 6 falls through into the shared list loading: 4 sprites from entry 4 for group
            // 0, while step 7 loads 3 sprites from entry 5 for group 1.
            entryId = 4;
            itemCount = 4;
        case 7: // '\007'
            if(step == 7)
            {
                entryId = 5;
                secondGroup = true;
                itemCount = 3;
            }
            newData = GameScreen.readResourceEntry(entryId, false);
            int i;
            for(i = 0; i < itemCount; i++)
            {
                itemSprites[secondGroup ? 1 : 0][i] = new SpriteRenderer();
                itemSprites[secondGroup ? 1 : 0][i] = loadSprite(itemSprites[secondGroup ? 1 : 0][i], newData, 0, 1);
            }

            // The slot after the loaded sprites reuses buttons[2], so the last property of each
            // list group is drawn with that sprite.
            itemSprites[secondGroup ? 1 : 0][i] = buttons[2];
            break;

        case 8: // '\b'
            newData = GameScreen.readResourceEntry(6, false);
            sprites[5] = new SpriteRenderer();
            sprites[5] = loadSprite(sprites[5], newData, 3, 1);
            break;

        case 9: // '\t'
            // Without promo, type 6 keeps buttons[1] from the gate above.
            if(promoEnabled)
            {
                newData = GameScreen.readResourceEntry(7, false);
                sprites[6] = new SpriteRenderer();
                sprites[6] = loadSprite(sprites[6], newData, 3, 1);
            }
            break;

        case 10: // '\n'
            GameScreen.clearDataCache();
            break;
        }
    }

    /**
     * Set by the menu's select keys and opened by the MIDlet when it is destroyed.
     */
    static String pendingUrl = null;
    /**
     * Shared read position within the current byte array; loadResources resets it, and loadSprite
     * advances it.
     */
    static int readPos;
    static int pressCount;
    static boolean leftHeld;
    static boolean rightHeld;
    static boolean active;
    /**
     * 0 while loading, 1 while the menu is shown, 3 once unloading has been requested.
     */
    static int state;
    static int menuType;
    static int menuIndex;
    static int loadStep;
    static int loadTotal;
    static int menuCount;
    /**
     * Types that became entries, in order; only the first menuCount slots are used, and menuIndex
     * indexes into them.
     */
    static int menuTypes[];
    /**
     * Indexed by type, not by entry position; null means the entry has no link.
     */
    static String urls[];
    static boolean hasLink;
    static boolean hasAction;
    static boolean isListMode;
    static Image backImage;
    static Graphics backGraphics;
    static int titleId;
    static int boxWidth;
    static int boxHeight;
    static int boxX;
    static int boxY;
    static boolean needsRedraw;
    static SpriteRenderer itemFont;
    static SpriteRenderer sprites[];
    static SpriteRenderer buttons[];
    static SpriteRenderer font;
    static SpriteRenderer itemSprites[][];
    static int itemCount;
    static int textBase;
    static int cursor;
    static int firstVisible;
    static int visibleRows;
    /**
     * Per list group: itemUrls holds the surviving URLs in order, and itemIndices holds each one's
     * property index within the group.
     */
    static String itemUrls[][];
    static int itemIndices[][];
    static int typeThreeCount;
    static int typeFourCount;
    static int currentGroup;
    static boolean promoEnabled;
}
