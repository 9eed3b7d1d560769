/*
 * Shows one of five menu layouts selected by mode: a looping horizontal carousel, a vertical
 * selection list, a scrolling text box, a portrait dialog whose text is typed out, and a table
 * that gives each entry two rows. A caller fills the content with one of the show methods, which
 * set the layout fields and the mode; update() then reads keys for that mode and reports choices
 * to the listener through onMenuCommand with an action byte (0 confirm or dialog end, 1 back, 2
 * left, 3 right), and paint() draws a background, the mode's content and the enabled soft-key
 * panels. The sprite sheets are static and must be loaded by loadUi or loadIntro before a menu is
 * shown or painted. The rotating wireframe globe and grid behind most layouts also live in static
 * fields, so every instance moves the same background.
 */
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Per-instance fields hold the content, cursor and layout of whichever show method ran last;
 * fields that a later show method does not write keep their old values.
 */
public final class MenuScreen extends GameBase
{
    /**
     * While an overlay is set and this is true, update() forwards to the overlay and skips the
     * globe rotation; showDialogLine clears it so a dialog keeps the animation running.
     */
    public boolean overlayVisible = true;
    /**
     * Index 0 is the confirm soft key, index 1 the back soft key; each flag gates both the key
     * handling in update() and the panel drawn for it in paint().
     */
    public boolean softKeyEnabled[] = {
        false, false
    };
    /**
     * When non-null, paint() draws this instead of the usual background, whether or not
     * overlayVisible is set.
     */
    public GameBase overlay;
    /**
     * Screen switched to after the back key or after the last dialog line; displayable is passed
     * to setScreen in the same step.
     */
    public GameBase returnScreen;
    public Displayable displayable;
    public GameBase listener;
    /**
     * update() ignores all keys while this is 0, 2 or 3; only reset() writes it here, setting 1.
     */
    public byte state = 1;
    // 0 carousel, 1 vertical list, 2 text box, 3 dialog with portrait, 4 two-column table
    public byte mode;
    public static ImageFrame logoSprite;
    public static ImageFrame introBg;
    public static ImageFrame introPlanet;
    /**
     * Offset from textY to the top of the first text line, computed by layoutMessage so the
     * visible rows sit centred in the box.
     */
    public int contentTop;
    /**
     * Rises by one each update in text and dialog modes until it reaches textH, then restarts at
     * -wobbleAmp.
     */
    public int wobble;
    public int wobbleAmp;
    public boolean cursorBlink;
    /**
     * Carousel or list labels in modes 0 and 1, wrapped lines in modes 2 and 3, entry names in
     * mode 4; indexed by cursorIndex when a command is reported.
     */
    public String items[];
    public ImageFrame itemImages[];
    public ImageFrame itemBadges[];
    /**
     * Selected entry in the carousel and list; it is never reset by the show methods.
     */
    public int cursorIndex;
    public int visibleRows;
    public int rowHeight;
    /**
     * First visible row in the list, text and table modes; in dialog mode it is the first line of
     * the current page.
     */
    public int firstRow;
    public int rowsTop;
    /**
     * When false, the carousel ignores left and right presses; the keys are still consumed.
     */
    public boolean canScroll = true;
    /**
     * When set, confirm toggles the entry under the cursor and the list appends one of two text
     * entries after each label to show its state.
     */
    public boolean checked[];
    /**
     * Counts from 0 up to 10 and back, one step per update in list mode, and drives the pulse of
     * the selected row's colour.
     */
    public int blinkCounter;
    public boolean blinkUp = true;
    public String rowLabels[];
    public String title;
    public ImageFrame titleIcon;
    public ImageFrame rowIcons[];
    public ImageFrame badgeIcon;
    /**
     * Horizontal offset of the table's title icon; it starts at twice the icon width and is halved
     * each update, so the icon slides in from the right edge.
     */
    public int iconShift;
    public boolean hasBadge;
    public int highlightRow;
    /**
     * Number of carousel or list entries; in table mode it is twice the number of names because
     * each name takes two rows.
     */
    public int itemCount;
    /**
     * Number of carousel cells drawn besides the two extra edge cells paint() adds; showList keeps
     * the base count odd so the cursor cell is centred.
     */
    public int visibleCols;
    public int columnOffset;
    /**
     * Pixel offset of the carousel from its resting place; a key press moves it by one cell and
     * update() eases it back to zero, which slides the cells into place.
     */
    public int scrollOffset;
    /**
     * Set to 1 for the update in which the matching arrow key is pressed, which draws that arrow
     * one pixel lower.
     */
    public int leftAnim;
    public int rightAnim;
    /**
     * Heading lines for list and table modes; while non-null the logo is not drawn.
     */
    public String message[];
    /**
     * Box rectangle for text and dialog modes, set by layoutMessage and showDialogLine and moved
     * by setPosition.
     */
    public int textX;
    public int textY;
    public int textW;
    public int textH;
    public ImageFrame dialogFrames[];
    /**
     * Portrait number of each dialog part, parallel to dialogLines; each number picks a slot in
     * dialogFrames.
     */
    public byte dialogFaces[];
    public String dialogLines[];
    public int lineIndex;
    public int faceIndex;
    public int dialogWidth;
    /**
     * Dialog phase: 1 while the portrait fades in over 16 updates, 0 while waiting for confirm, 2
     * once the last page of a part has been confirmed.
     */
    public int typeState;
    public int typeTimer;
    /**
     * Characters shown of the line being typed, which is items[typeLine]; grows by two per update.
     */
    public int typeChars;
    public int typeLine;
    public static Animation uiSheet2;
    public static Animation uiSheet;
    public static Animation tooltipSheet;
    public static Animation tooltipPanelSheet;
    public static Animation panelBorderSheet;
    public static Animation arrowSheet;
    /**
     * Nine rings of nine points with x, y and z each, filled once by buildGlobe and turned each
     * update by rotateGlobe into projected.
     */
    public static int sphereVerts[][][];
    public static int projected[][][];
    /**
     * Whole-degree versions of the angle fields, derived in advanceAngles by dropping the 8
     * fractional bits.
     */
    public static int rotX;
    public static int rotY;
    public static int rotZ;
    /**
     * Start angles in 8.8 fixed point: 3840 is 15 degrees and 87040 is 340 degrees; only angleY
     * changes afterwards.
     */
    public static int angleX = 3840;
    public static int angleY = 0;
    public static int angleZ = 87040;
    public static int centerX;
    public static int centerY;
    public static int viewW;
    public static int viewH;
    /**
     * Grid scroll in pixels; the carousel moves gridOffsetX and list scrolling moves gridOffsetY
     * through scrollVel.
     */
    public static int gridOffsetX;
    public static int gridOffsetY;
    public static int scrollVel;
    /**
     * Length up to which grid lines and crosses are drawn; reset() sets it to 0 and updateGrid
     * grows it, so the grid is drawn out again from the top-left corner.
     */
    public int gridDrawLimit;
    /**
     * Top of the carousel cells, placed at 156/208 of the screen height by loadUi and also used by
     * showDetail to keep the table above that band.
     */
    public static int menuY;
    /**
     * Code of the chosen language; it stays empty when the first language in the list is picked.
     */
    public static String languageCode = "";

    /**
     * Restores the input-enabled state 1 and clears the carousel offset, the wobble and the grid
     * reveal, so the grid is drawn out again.
     */
    public final void reset()
    {
        scrollOffset = 0;
        state = 1;
        wobble = 0;
        gridDrawLimit = 0;
    }

    /**
     * Loads the sheets only when arrowSheet is still null, so repeat calls cost nothing;
     * buildGlobe also runs only then. Example: a height of 208 puts menuY at 156, a height of 320
     * puts it at 240.
     */
    public static void loadUi(int width, int height)
        throws Exception
    {
        if (arrowSheet == null)
        {
            tooltipSheet = new Animation("tooltips");
            tooltipPanelSheet = new Animation("tooltips_panel");
            panelBorderSheet = new Animation("panel_border");
            arrowSheet = new Animation("arrows");
            logoSprite = new ImageFrame("logo");
            uiSheet2 = new Animation("ui2");
            uiSheet = new Animation("ui");
            buildGlobe(width, height);
            menuY = (156 * height) / 208;
        }
    }

    /**
     * Loads only when logoSprite is null; loadUi sets logoSprite too, so after loadUi this call
     * loads nothing.
     */
    public static void loadIntro()
        throws Exception
    {
        if (logoSprite == null)
        {
            logoSprite = new ImageFrame("logo");
            uiSheet2 = new Animation("ui2");
            uiSheet = new Animation("ui");
            introBg = new ImageFrame("intro_bg");
            introPlanet = new ImageFrame("intro_planet");
        }
    }

    /**
     * Once introBg is null, paint() draws the globe background instead of the intro images, and
     * the logo is no longer drawn.
     */
    public static void unloadIntro()
    {
        logoSprite = null;
        uiSheet2 = null;
        uiSheet = null;
        introBg = null;
        introPlanet = null;
    }

    private void setChecked(int index, boolean value)
    {
        checked[index] = value;
    }

    /**
     * itemCount must already be set by a show method, and values must hold at least itemCount
     * entries, since each index up to itemCount - 1 is read; a new array replaces any earlier one.
     */
    public final void setAllChecked(boolean values[])
    {
        checked = new boolean[itemCount];
        for (int index = 0; index < itemCount; index++)
        {
            setChecked(index, values[index]);
        }

    }

    /**
     * key is 0 for confirm or 1 for back, the two indices softKeyEnabled has.
     */
    public final void setSoftKey(byte key, boolean enabled)
    {
        softKeyEnabled[key] = enabled;
    }

    /**
     * The back soft key is enabled exactly when a return screen is given. The show methods also
     * write softKeyEnabled[1], so whichever of these calls runs last decides it.
     */
    public final void setReturnScreen(GameBase screen, Displayable next)
    {
        returnScreen = screen;
        displayable = next;
        softKeyEnabled[1] = screen != null;
    }

    /**
     * Turns an anchored point into the box's top-left corner using textW and textH, so the box
     * size must be set first. Example: x 50 with HCENTER and textW 100 gives textX 0. RIGHT and
     * HCENTER exclude each other, but BOTTOM and VCENTER are checked separately.
     */
    public final void setPosition(int x, int y, int anchor)
    {
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= textW;
        } else
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= textW / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= textH;
        }
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= textH / 2;
        }
        textX = x;
        textY = y;
    }

    /**
     * Splits the text into parts at each two-character marker made of a backslash and d, loads
     * each distinct portrait once and starts on the first part. Example: the text marker 1, "Hi",
     * marker 2, "Yo" gives dialogFaces {1, 2} and dialogLines {"Hi", "Yo"}. Text before the first
     * marker is dropped. The text must hold one to ten markers, and each portrait digit must be 0
     * to 4 to fit dialogFrames.
     */
    public final void showDialog(String text, int width, GameBase gamebase)
        throws Exception
    {
        listener = gamebase;
        dialogWidth = width;
        String parts[] = new String[10];
        byte faces[] = new byte[10];
        int count = 0;
        int pos = 0;
        int start;
        // every "\d" marker is followed by a one-digit portrait number, the text up to the next marker belongs to it
        do
        {
            // start marks the beginning of the text that follows the previous marker.
            start = pos;
            if ((pos = text.indexOf("\\d", start)) == -1)
            {
                break;
            }
            // A marker closes the previous part, so the text between two markers goes to the part
            // counted before this one.
            if (count > 0)
            {
                parts[count - 1] = text.substring(start, pos);
            }
            // Only the single character after the marker is parsed, so a second digit would stay
            // in the part's text.
            faces[count] = (byte)Integer.parseInt(String.valueOf(text.charAt(pos + 2)));
            count++;
            pos += 3;
        } while (true);
        // The last part runs to the end of the text, because no further marker closes it.
        if (count > 0)
        {
            parts[count - 1] = text.substring(start);
        }
        dialogFaces = new byte[count];
        dialogLines = new String[count];
        System.arraycopy(parts, 0, dialogLines, 0, count);
        System.arraycopy(faces, 0, dialogFaces, 0, count);
        // Five slots, indexed by portrait number, so each portrait image is loaded once however
        // many parts use it.
        dialogFrames = new ImageFrame[5];
        for (int n = 0; n < count; n++)
        {
            byte face = faces[n];
            if (dialogFrames[face] == null)
            {
                dialogFrames[face] = new ImageFrame("dialog" + face);
            }
        }

        showDialogLine(0);
    }

    /**
     * Lays out one dialog part: the box is four fifths of the portrait's height, the text is
     * wrapped to the width left beside the portrait, and the rows must also leave room for the
     * soft-key tooltip. layoutMessage writes textW, textH and mode, so these are overwritten only
     * after it returns. Typing restarts from the first line with the portrait fading in.
     */
    private void showDialogLine(int line)
    {
        lineIndex = line;
        faceIndex = dialogFaces[lineIndex];
        int height = (dialogFrames[faceIndex].height * 4) / 5;
        layoutMessage(dialogLines[lineIndex], dialogWidth - dialogFrames[faceIndex].width, height - (tooltipSheet.frameHeight - 6), listener);
        textW = dialogWidth;
        textH = height;
        overlayVisible = false;
        softKeyEnabled[0] = false;
        softKeyEnabled[1] = false;
        typeState = 1;
        typeTimer = 0;
        typeChars = 0;
        typeLine = 0;
        firstRow = 0;
        mode = 3;
    }

    /**
     * Sizes a message box 6 pixels in from each side and centres it in the space below the logo.
     * With lines above 0 the box fits that many text lines plus 12 pixels of padding; otherwise it
     * takes the free height, capped at four fifths of the screen. Example: screenH 208 with a
     * 40-pixel logo gives logoSpace 50 and a height of 146 (below the cap of 166), centred at y
     * 129.
     */
    public final void showMessage(String s, String text, int lines, GameBase gamebase)
    {
        int logoSpace = 0;
        if (logoSprite != null)
        {
            logoSpace = logoSprite.height / 4 + logoSprite.height;
        }
        int width = screenW - 12;
        int height;
        if (lines > 0)
        {
            height = 12 + lines * GameScreen.textLineHeight;
        } else
        if ((height = screenH - logoSpace - 12) > (screenH * 4) / 5)
        {
            height = (screenH * 4) / 5;
        }
        layoutMessage(text, width, height, gamebase);
        setPosition(6, (screenH + logoSpace) / 2, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Wraps the text to the box width less 6 pixels of padding on each side, shows as many whole
     * rows as the inner height holds and centres them vertically. Example: height 100 with a
     * rowHeight of 14 gives an inner height of 88 and 6 visible rows. gap adds the space below the
     * baseline so the centred text looks balanced. firstRow is not reset here.
     */
    private void layoutMessage(String text, int width, int height, GameBase gamebase)
    {
        listener = gamebase;
        textW = width;
        textH = height;
        rowHeight = GameScreen.textLineHeight;
        int innerWidth = width - 6 - 6;
        int innerHeight = height - 6 - 6;
        items = GameBase.wrapText(text, innerWidth, GameScreen.textFont);
        visibleRows = innerHeight / rowHeight;
        if (visibleRows > items.length)
        {
            visibleRows = items.length;
        }
        int gap = rowHeight - GameScreen.textBaseline;
        contentTop = ((height - visibleRows * rowHeight) + gap) / 2;
        wobbleAmp = textH / 8;
        mode = 2;
    }

    /**
     * Cells overlap by 11 pixels, so each one advances by the frame width less 11. Example:
     * screenW 176 and a frame 41 wide give a step of 30; 165 / 30 is 5 (already odd), the margin
     * is (165 - 150) / 2 = 7, so visibleCols becomes 7 and columnOffset is -23. When names is
     * null, images must be given, and its length becomes the entry count.
     */
    public final void showList(String names[], ImageFrame images[], GameBase gamebase)
    {
        listener = gamebase;
        items = names;
        itemImages = images;
        if (names != null)
        {
            itemCount = names.length;
        } else
        {
            itemCount = images.length;
        }
        int step = uiSheet2.frameWidth - 11;
        visibleCols = (screenW - 11) / step;
        // An odd count keeps the cursor cell in the exact middle.
        if (visibleCols % 2 == 0)
        {
            visibleCols--;
        }
        int margin = ((screenW - 11) - visibleCols * step) / 2;
        // A leftover margin means partial cells show at both edges, so one more cell is counted
        // for each side.
        if (margin != 0)
        {
            visibleCols += 2;
        }
        columnOffset = margin - step;
        softKeyEnabled[0] = true;
        softKeyEnabled[1] = true;
        mode = 0;
    }

    /**
     * Sizes a vertical list between a header and the soft-key tooltip, with room for one arrow
     * above and one below the rows. The header is the wrapped heading, or else the logo, plus 12
     * pixels. The rows are centred in the free area; cursorIndex, firstRow and checked keep their
     * earlier values.
     */
    public final void showSelect(String heading, String names[], GameBase gamebase)
    {
        listener = gamebase;
        int headerHeight = 12;
        if (heading != null)
        {
            message = GameBase.wrapText(heading, screenW, GameScreen.titleFont);
            headerHeight = 12 + message.length * GameScreen.titleLineHeight;
        } else
        if (logoSprite != null)
        {
            headerHeight = 12 + logoSprite.height;
        }
        items = names;
        itemCount = names.length;
        rowHeight = GameScreen.textLineHeight + 4;
        int area = (screenH - tooltipSheet.frameHeight - arrowSheet.frameHeight * 2) - headerHeight;
        visibleRows = area / rowHeight;
        if (visibleRows > itemCount)
        {
            visibleRows = itemCount;
        }
        // The free space is split evenly above and below the rows, after one arrow height and the
        // header at the top.
        rowsTop = (area - visibleRows * rowHeight) / 2 + arrowSheet.frameHeight + headerHeight;
        softKeyEnabled[0] = true;
        mode = 1;
    }

    /**
     * Sets up the two-rows-per-name table with a header line, an optional title with an icon that
     * slides in, and an optional badge. labels and icons need an entry for each name; icons[0]
     * sets the minimum row height, and badge must be non-null because every value row reads its
     * width. The rows fit between two header lines and the carousel band from menuY down, with at
     * least one row shown.
     */
    public final void showDetail(String heading, String titleText, String names[], String labels[], ImageFrame icon, ImageFrame icons[], ImageFrame badge, boolean badgeShown, int highlight, GameBase gamebase)
    {
        listener = gamebase;
        message = (new String[] {
            heading
        });
        title = titleText;
        titleIcon = icon;
        rowIcons = icons;
        badgeIcon = badge;
        hasBadge = badgeShown;
        highlightRow = highlight;
        rowLabels = labels;
        items = names;
        // The badge stays hidden unless GameScreen2.highScoreUpload is set, whatever badgeShown
        // says.
        if (!GameScreen2.highScoreUpload)
        {
            hasBadge = false;
        }
        itemCount = names.length;
        itemCount *= 2;
        int header = (GameScreen.textLineHeight + 6) * 2;
        rowHeight = GameScreen.textLineHeight;
        if (icons != null)
        {
            rowHeight = Math.max(icons[0].height, rowHeight);
        }
        int area = screenH - uiSheet.frameHeight - header - (screenH - menuY);
        visibleRows = area / rowHeight;
        if (visibleRows > itemCount)
        {
            visibleRows = itemCount;
        } else
        if (visibleRows <= 0)
        {
            visibleRows = 1;
        }
        rowsTop = (area - visibleRows * rowHeight) / 2 + header;
        // Without an icon, iconShift keeps its earlier value.
        if (icon != null)
        {
            iconShift = icon.width * 2;
        }
        softKeyEnabled[0] = false;
        softKeyEnabled[1] = false;
        mode = 4;
    }

    /**
     * Handles keys for the current mode only while state allows it, then the confirm and back keys
     * shared by all modes, and finally either runs the overlay or advances the globe. Listener
     * calls and screen switches happen inside this method, so the screen may already have changed
     * by the time it returns.
     */
    public final void update()
        throws Exception
    {
        if (state != 0 && state != 3 && state != 2)
        {
            if (mode == 0)
            {
                if (leftAnim != 0)
                {
                    leftAnim = 0;
                }
                if (rightAnim != 0)
                {
                    rightAnim = 0;
                }
                // Eases the offset back towards zero by half of what is left, at least one pixel.
                // Example: 30 goes 15, 8, 4, 2, 1, 0.
                if (scrollOffset != 0)
                {
                    int step = -scrollOffset / 2;
                    if (step == 0)
                    {
                        step = -scrollOffset / Math.abs(scrollOffset);
                    }
                    scrollOffset += step;
                }
                // Key code 4 steps left and code 8 right, both wrapping around the ends; the
                // offset moves by one cell in the opposite direction so the cells start where they
                // were and slide in. The listener gets action 2 for left and 3 for right, and the
                // keys are cleared only when a listener exists.
                if (game.consumePressed(4))
                {
                    if (canScroll)
                    {
                        cursorIndex--;
                        if (cursorIndex < 0)
                        {
                            cursorIndex += itemCount;
                        }
                        scrollOffset -= uiSheet2.frameWidth - 11;
                        leftAnim = 1;
                        if (listener != null)
                        {
                            if (items != null)
                            {
                                listener.onMenuCommand(this, cursorIndex, items[cursorIndex], (byte)2);
                            } else
                            {
                                listener.onMenuCommand(this, cursorIndex, null, (byte)2);
                            }
                            game.clearKeys();
                        }
                    }
                } else
                if (game.consumePressed(8) && canScroll)
                {
                    cursorIndex++;
                    if (cursorIndex >= itemCount)
                    {
                        cursorIndex -= itemCount;
                    }
                    scrollOffset += uiSheet2.frameWidth - 11;
                    rightAnim = 1;
                    if (listener != null)
                    {
                        if (items != null)
                        {
                            listener.onMenuCommand(this, cursorIndex, items[cursorIndex], (byte)3);
                        } else
                        {
                            listener.onMenuCommand(this, cursorIndex, null, (byte)3);
                        }
                        game.clearKeys();
                    }
                }
            } else
            if (mode == 1)
            {
                if (blinkUp)
                {
                    blinkCounter++;
                    if (blinkCounter >= 10)
                    {
                        blinkUp = false;
                    }
                } else
                {
                    blinkCounter--;
                    if (blinkCounter <= 0)
                    {
                        blinkUp = true;
                    }
                }
                // Up from the first row wraps to the last and shows the final page. Example: 12
                // items with 5 visible, cursor 0 goes to 11 with firstRow 7. The pulse restarts
                // and scrollVel pushes the grid one text line.
                if (game.consumePressed(1))
                {
                    if (cursorIndex == 0)
                    {
                        cursorIndex = itemCount - 1;
                        firstRow = itemCount - visibleRows;
                        if (firstRow < 0)
                        {
                            firstRow = 0;
                        }
                    } else
                    {
                        cursorIndex--;
                        if (cursorIndex < firstRow)
                        {
                            firstRow = cursorIndex;
                        }
                    }
                    blinkCounter = 0;
                    blinkUp = true;
                    scrollVel = -GameScreen.textLineHeight;
                } else
                if (game.consumePressed(2))
                {
                    cursorIndex++;
                    if (cursorIndex >= itemCount)
                    {
                        cursorIndex = 0;
                        if (itemCount > visibleRows)
                        {
                            firstRow = 0;
                        }
                    } else
                    if (cursorIndex >= firstRow + visibleRows)
                    {
                        firstRow = (cursorIndex - visibleRows) + 1;
                    }
                    blinkCounter = 0;
                    blinkUp = true;
                    scrollVel = GameScreen.textLineHeight;
                }
            } else
            if (mode == 4)
            {
                // Halves the shift but never lets it fall below 1, so 40 goes 20, 10, 5, 2, 1 and
                // then stays 1.
                if (iconShift > 0)
                {
                    int shift = iconShift / 2;
                    if (shift == 0)
                    {
                        shift = 1;
                    }
                    iconShift = shift;
                }
                if (game.consumePressed(1))
                {
                    if (firstRow > 0)
                    {
                        firstRow--;
                    }
                } else
                if (game.consumePressed(2) && firstRow < itemCount - visibleRows)
                {
                    firstRow++;
                }
            } else
            if (mode == 2 || mode == 3)
            {
                cursorBlink = !cursorBlink;
                wobble = wobble < textH ? wobble + 1 : -wobbleAmp;
                if (mode == 2)
                {
                    if (game.consumePressed(1))
                    {
                        if (firstRow > 0)
                        {
                            firstRow--;
                        }
                    } else
                    if (game.consumePressed(2) && firstRow < items.length - visibleRows)
                    {
                        firstRow++;
                    }
                } else
                if (mode == 3)
                {
                    if (typeState == 0 || typeState == 1)
                    {
                        // lastLine is the final line of the current page, or the last wrapped line
                        // when the page runs past the end.
                        int lastLine = Math.min(items.length - 1, (firstRow + visibleRows) - 1);
                        int lastLength = items[lastLine].length();
                        // the confirm key completes the visible page at once
                        if ((typeLine < lastLine || typeChars < lastLength) && game.consumePressed(GameScreen.confirmKey))
                        {
                            typeTimer = 16;
                            typeLine = lastLine;
                            typeChars = items[lastLine].length();
                            game.clearKeys();
                        }
                        String line = items[typeLine];
                        // Two characters appear per update; when the count passes the line length
                        // it is clamped and typing moves to the next line, except on the page's
                        // last line, which then stays complete. Example: "Hello" shows 0, 2, 4,
                        // then 5 characters.
                        if (typeChars <= line.length())
                        {
                            typeChars += 2;
                            if (typeChars > line.length())
                            {
                                typeChars = line.length();
                                if (typeLine < lastLine)
                                {
                                    typeLine++;
                                    typeChars = 0;
                                }
                            }
                        }
                    }
                    // After 16 updates the fade-in ends and the dialog waits for confirm in state
                    // 0.
                    if (typeState == 1)
                    {
                        typeTimer++;
                        if (typeTimer >= 16)
                        {
                            typeState = 0;
                        }
                    } else
                    if (typeState == 2)
                    {
                        if (lineIndex >= dialogLines.length - 1)
                        {
                            dialogLines = null;
                            dialogFrames = null;
                            dialogFaces = null;
                            if (listener != null)
                            {
                                listener.onMenuCommand(this, 0, null, (byte)0);
                            }
                            if (returnScreen != null)
                            {
                                game.switchScreen(returnScreen);
                                game.setScreen(displayable);
                            }
                            return;
                        }
                        showDialogLine(lineIndex + 1);
                    } else
                    if (typeState == 0 && game.consumePressed(GameScreen.confirmKey))
                    {
                        // Confirm on the last page ends the part; otherwise the next page starts,
                        // typing from its first line.
                        if (firstRow + visibleRows >= items.length)
                        {
                            typeState = 2;
                            typeTimer = 0;
                        } else
                        {
                            firstRow += visibleRows;
                            typeChars = 0;
                            typeLine = firstRow;
                        }
                        game.clearKeys();
                    }
                }
            }
            // Key code 16 or the confirm key: with the confirm soft key enabled it toggles the
            // checked entry, if any, and sends action 0 for the entry under the cursor. Dialog
            // mode disables that soft key, so confirm there only drives the typing.
            if (game.consumePressed(16) || game.consumePressed(GameScreen.confirmKey))
            {
                if (softKeyEnabled[0])
                {
                    if (checked != null)
                    {
                        setChecked(cursorIndex, !checked[cursorIndex]);
                    }
                    game.clearKeys();
                    if (listener != null)
                    {
                        if (items != null)
                        {
                            listener.onMenuCommand(this, cursorIndex, items[cursorIndex], (byte)0);
                        } else
                        {
                            listener.onMenuCommand(this, cursorIndex, null, (byte)0);
                        }
                    }
                }
            } else
            if (game.consumePressed(GameScreen.backKey) && softKeyEnabled[1])
            {
                game.clearKeys();
                if (listener != null)
                {
                    if (items != null)
                    {
                        listener.onMenuCommand(this, cursorIndex, items[cursorIndex], (byte)1);
                    } else
                    {
                        listener.onMenuCommand(this, cursorIndex, null, (byte)1);
                    }
                }
                if (returnScreen != null)
                {
                    game.switchScreen(returnScreen);
                    game.setScreen(displayable);
                }
            }
        }
        // A visible overlay takes over the animation, so the globe and grid freeze while it runs.
        if (overlay != null && overlayVisible)
        {
            overlay.update();
            return;
        }
        advanceAngles();
    }

    /**
     * Draws the background first: the overlay if set, black for the table, the globe when no intro
     * images are loaded, or the intro images. Then it draws the content for the mode and last the
     * enabled soft-key panels, so those stay on top.
     */
    public final void paint(Graphics g)
    {
        if (overlay != null)
        {
            overlay.paint(g);
        } else
        if (mode == 4)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenW, screenH);
        } else
        {
            if (introBg == null)
            {
                g.setColor(0x748a);
                g.fillRect(0, 0, screenW, screenH);
                paintGlobe(g);
            } else
            {
                g.setColor(0x30106);
                g.fillRect(0, 0, screenW, screenH);
                introBg.draw(g, 0, 0);
                introPlanet.drawAt(g, 0, screenH, Graphics.BOTTOM | Graphics.LEFT);
            }
            // The logo shows only when no heading is set.
            if (message == null && logoSprite != null)
            {
                logoSprite.drawAt(g, screenCenterX, logoSprite.height / 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setFont(GameScreen.textFont);
        if (mode == 0)
        {
            int top = menuY;
            // Starts one step left of the first cell so the extra edge cell on the left is drawn
            // too; scrollOffset shifts all cells while they slide.
            int cellX = (columnOffset + scrollOffset) - (uiSheet2.frameWidth - 11);
            int leftArrowX = screenCenterX - uiSheet2.frameWidth / 2 - 27;
            uiSheet.drawFrame(g, 0, 0, leftArrowX, top + leftAnim, Graphics.BOTTOM | Graphics.LEFT);
            int rightArrowX = screenCenterX + uiSheet2.frameWidth / 2 + 27;
            uiSheet.drawFrame(g, 0, 1, rightArrowX, top + uiSheet2.frameHeight + rightAnim, Graphics.TOP | Graphics.RIGHT);
            int halfWidth = uiSheet2.frameWidth / 2;
            int halfHeight = uiSheet2.frameHeight / 2;
            // The first cell drawn is visibleCols / 2 + 1 entries before the cursor, which puts
            // the cursor cell in the middle of the visibleCols + 2 cells. Example: with 7 columns,
            // a step of 30 and columnOffset -23, the cursor is cell 4 at x 67, centred near the
            // middle of a 176-pixel screen.
            int index = cursorIndex - visibleCols / 2 - 1;
            // The start index wraps once, and so does each increment below, so the carousel loops
            // through the entries.
            if (index < 0)
            {
                index += itemCount;
            }
            for (int col = 0; col < visibleCols + 2; col++)
            {
                if (index == cursorIndex)
                {
                    uiSheet2.drawFrame(g, 0, 0, cellX, top, 0);
                    g.setColor(0);
                } else
                {
                    uiSheet2.drawFrame(g, 0, 1, cellX, top, 0);
                    g.setColor(0xffffff);
                }
                if (items != null)
                {
                    GameScreen.drawText(g, items[index], cellX + halfWidth, top + (uiSheet2.frameHeight - GameScreen.textBaseline) / 2, Graphics.TOP | Graphics.HCENTER);
                } else
                if (itemImages != null)
                {
                    itemImages[index].draw(g, cellX, top);
                }
                if (itemBadges != null && itemBadges[index] != null)
                {
                    itemBadges[index].drawAt(g, cellX + halfWidth, top + halfHeight, Graphics.VCENTER | Graphics.HCENTER);
                }
                cellX += uiSheet2.frameWidth - 11;
                index++;
                if (index >= itemCount)
                {
                    index -= itemCount;
                }
            }

        } else
        if (mode == 1)
        {
            if (message != null)
            {
                g.setFont(GameScreen.titleFont);
                int lineY = 6;
                for (int n = 0; n < message.length; n++)
                {
                    g.setColor(0xffffff);
                    GameScreen.drawText(g, message[n], screenCenterX, lineY + GameScreen.textLineHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    lineY += GameScreen.titleLineHeight;
                }

            }
            g.setFont(GameScreen.textFont);
            int rowY = rowsTop;
            for (int n = 0; n < visibleRows; n++)
            {
                int index = firstRow + n;
                int boxY = rowY;
                int boxHeight = rowHeight;
                // Only the selected row gets the full rowHeight box; the others shrink to one text
                // line centred in their slot.
                if (index != cursorIndex)
                {
                    boxHeight = GameScreen.textLineHeight;
                    boxY += (rowHeight - boxHeight) / 2;
                }
                paintRow(g, boxY, boxHeight, index == cursorIndex);
                if (index == cursorIndex)
                {
                    g.setColor(0x4754);
                } else
                {
                    g.setColor(0xffffff);
                }
                String label = items[index];
                if (checked != null)
                {
                    // Text entries 46 and 47 are appended after the label according to the entry's
                    // checked flag.
                    label = checked[index] ? label + " " + GameBase.getText(46) : label + " " + GameBase.getText(47);
                }
                GameScreen.drawText(g, label, screenCenterX, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                rowY += rowHeight;
            }

            // Both arrows are always drawn, one above the first row and one below the last.
            arrowSheet.drawFrame(g, 0, 0, screenCenterX, rowsTop, Graphics.BOTTOM | Graphics.HCENTER);
            arrowSheet.drawFrame(g, 0, 1, screenCenterX, rowY, Graphics.TOP | Graphics.HCENTER);
        } else
        if (mode == 4)
        {
            if (message != null)
            {
                // At y -1 the header band starts one pixel higher; paintBox leaves its first row
                // unpainted, so the band begins at y 0.
                paintRow(g, -1, GameScreen.textLineHeight, false);
                g.setColor(0xffffff);
                GameScreen.drawText(g, message[0], 6, GameScreen.textLineHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            }
            if (title != null)
            {
                g.setColor(0xffffff);
                int titleY = GameScreen.textLineHeight + 6 + GameScreen.textLineHeight / 2;
                int titleX = screenCenterX;
                if (titleIcon != null)
                {
                    titleX -= titleIcon.width / 2;
                    // The icon is anchored at its right edge just off the right side of the
                    // screen, iconShift further right, while the title moves left by half the icon
                    // width.
                    titleIcon.drawAt(g, screenW + iconShift, titleY, Graphics.VCENTER | Graphics.RIGHT);
                }
                GameScreen.drawText(g, title, titleX, titleY, Graphics.VCENTER | Graphics.HCENTER);
            }
            String marker = GameBase.getText(51);
            // Names are indented past the width of text entry 51, which is drawn at the left of
            // the highlighted entry.
            int iconX = GameScreen.textFont.stringWidth(marker) + 2;
            int rowY = rowsTop;
            for (int n = 0; n < visibleRows; n++)
            {
                int cell = firstRow + n;
                // each entry takes two rows: name and icon first, value below
                boolean nameRow = false;
                boolean valueRow = false;
                int entry = cell / 2;
                // Both rows of one entry share a colour band, and the bands alternate by entry.
                // Example: firstRow 3 makes the first drawn row the value row of entry 1.
                if (cell % 2 == 0)
                {
                    nameRow = true;
                } else
                {
                    valueRow = true;
                }
                int background;
                int foreground;
                if (entry % 2 == 0)
                {
                    background = 0x3be3ff;
                    foreground = 0x748a;
                } else
                {
                    background = 0x98b3;
                    foreground = 0xffffff;
                }
                g.setColor(background);
                g.fillRect(0, rowY, screenW, rowHeight);
                int centerY = rowY + rowHeight / 2;
                g.setColor(foreground);
                if (nameRow)
                {
                    GameScreen.drawText(g, items[entry], iconX + rowIcons[entry].width + 6, centerY, Graphics.VCENTER | Graphics.LEFT);
                    rowIcons[entry].drawAt(g, iconX, centerY, Graphics.VCENTER | Graphics.LEFT);
                    if (entry == highlightRow)
                    {
                        GameScreen.drawText(g, marker, 1, centerY, Graphics.VCENTER | Graphics.LEFT);
                    }
                }
                if (valueRow)
                {
                    int rightX = screenW - 1;
                    if (hasBadge && entry == 0)
                    {
                        badgeIcon.drawAt(g, rightX, centerY, Graphics.VCENTER | Graphics.RIGHT);
                    }
                    // The label leaves room for the badge in every row, so labels line up whether
                    // or not the badge is shown.
                    int labelX = rightX - (badgeIcon.width + 1);
                    GameScreen.drawText(g, rowLabels[entry], labelX, centerY, Graphics.VCENTER | Graphics.RIGHT);
                }
                rowY += rowHeight;
            }

            // Each arrow is drawn only when rows lie beyond that edge.
            if (firstRow > 0)
            {
                arrowSheet.drawFrame(g, 0, 0, screenCenterX, rowsTop, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (firstRow + visibleRows < itemCount)
            {
                arrowSheet.drawFrame(g, 0, 1, screenCenterX, rowY, Graphics.TOP | Graphics.HCENTER);
            }
        } else
        if (mode == 2 || mode == 3)
        {
            // paintTiled narrows the clip to the box, so the full-screen clip must be restored
            // before the text is drawn.
            paintTiled(g, textX, textY, textW, textH, 0);
            g.setClip(0, 0, screenW, screenH);
            int lineY = textY + contentTop;
            int line = firstRow;
            for (int n = 0; n < visibleRows; n++)
            {
                String text = items[line];
                // The x position is taken from the full line, so partly typed text starts where
                // the finished line will and does not move as it grows. In dialog mode it is
                // shifted left by half the portrait width to centre it in the space left of the
                // portrait.
                int lineX = textX + (textW - GameScreen.textFont.stringWidth(items[line])) / 2;
                if (mode == 3 && dialogFrames[faceIndex] != null)
                {
                    lineX -= dialogFrames[faceIndex].width / 2;
                    if (line == typeLine)
                    {
                        text = text.substring(0, typeChars);
                    }
                }
                g.setColor(0xffffff);
                GameScreen.drawText(g, text, lineX, lineY, Graphics.TOP | Graphics.LEFT);
                // the line being typed ends the page and carries the blinking cursor
                if (mode == 3 && line == typeLine)
                {
                    if (cursorBlink)
                    {
                        int cursorX = lineX + GameScreen.textFont.stringWidth(text) + 2;
                        int size = GameScreen.textLineHeight / 2;
                        g.setColor(0xffffff);
                        g.fillRect(cursorX, lineY + GameScreen.textBaseline / 2 - size / 2, size, size);
                    }
                    break;
                }
                line++;
                if (line >= items.length)
                {
                    break;
                }
                lineY += rowHeight;
            }

            // The portrait sits in the box's bottom-right corner; it fades while typeState is 1 or
            // 2, with typeTimer as the step out of 16.
            if (mode == 3)
            {
                if (dialogFrames[faceIndex] != null)
                {
                    g.setClip(0, 0, screenW, screenH);
                    ImageFrame face = dialogFrames[faceIndex];
                    int faceX = (textX + textW) - face.width;
                    int faceY = (textY + textH) - face.height;
                    if (typeState == 0)
                    {
                        face.drawAt(g, faceX, faceY, Graphics.TOP | Graphics.LEFT);
                    } else
                    if (typeState == 1)
                    {
                        GameScreen2.drawFadeSprite(g, 0, typeTimer, 16, 0, face, faceX, faceY, face.width, face.height);
                    } else
                    if (typeState == 2)
                    {
                        GameScreen2.drawFadeSprite(g, 0, typeTimer, 16, 1, face, faceX, faceY, face.width, face.height);
                    }
                    g.setClip(0, 0, screenW, screenH);
                }
                // In dialog mode only this confirm hint is drawn, since both soft keys are off.
                paintPanel(g, GameScreen.confirmKey, 2, screenW, screenH);
            }
            if (mode == 2)
            {
                if (firstRow > 0)
                {
                    arrowSheet.drawFrame(g, 0, 0, textX + textW / 2, textY, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (firstRow + visibleRows < items.length)
                {
                    arrowSheet.drawFrame(g, 0, 1, textX + textW / 2, textY + textH, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        if (softKeyEnabled[0])
        {
            paintPanel(g, GameScreen.confirmKey, 0, screenW, screenH);
        }
        if (softKeyEnabled[1])
        {
            paintPanel(g, GameScreen.backKey, 1, screenW, screenH);
        }
    }

    /**
     * Key 1024 puts the panel in the bottom-left corner and key 2048 in the bottom-right, each
     * with the tooltip frame inset 2 pixels and raised 1; any other key draws only the tooltip, at
     * x 0 with anchor 0.
     */
    public static void paintPanel(Graphics g, int key, int frame, int width, int height)
    {
        int x = 0;
        int anchor = 0;
        if (key == 1024)
        {
            anchor = Graphics.BOTTOM | Graphics.LEFT;
            tooltipPanelSheet.drawFrame(g, 0, 0, 0, height, Graphics.BOTTOM | Graphics.LEFT);
            x = 2;
        } else
        if (key == 2048)
        {
            x = width;
            anchor = Graphics.BOTTOM | Graphics.RIGHT;
            tooltipPanelSheet.drawFrame(g, 0, 1, x, height, Graphics.BOTTOM | Graphics.RIGHT);
            x -= 2;
        }
        tooltipSheet.drawFrame(g, 0, frame, x, height - 1, anchor);
    }

    /**
     * The selected row's fill blends between two colours by blinkCounter out of 10, so it pulses
     * in step with the counter in update().
     */
    private void paintRow(Graphics g, int y, int height, boolean selected)
    {
        int fill = 0x98b3;
        if (selected)
        {
            fill = GameBase.blendColor(0x3be3ff, 0x15bdd9, blinkCounter, 10);
        }
        paintBox(g, y, height, screenW, fill, 0x1dabc4, 0x748a, 0x43842);
    }

    /**
     * Leaves row y unpainted, draws a one-pixel top line, the fill, and two one-pixel lines at the
     * bottom. Example: y 0 and height 16 give the top line at 1, fill from 2 to 13, shade at 14
     * and the bottom line at 15.
     */
    public static void paintBox(Graphics g, int y, int height, int width, int fillColor, int topColor, int shadeColor, int bottomColor)
    {
        g.setColor(topColor);
        g.fillRect(0, y + 1, width, 1);
        g.setColor(fillColor);
        g.fillRect(0, y + 2, width, height - 4);
        g.setColor(shadeColor);
        g.fillRect(0, (y + height) - 2, width, 1);
        g.setColor(bottomColor);
        g.fillRect(0, (y + height) - 1, width, 1);
    }

    // bits 1, 2, 4 and 8 of openSides leave out the left, right, top and bottom border
    private static void paintTiled(Graphics g, int x, int y, int width, int height, int openSides)
    {
        // clipRect only narrows the current clip, so callers must restore it afterwards.
        g.clipRect(x, y, width, height);
        g.setColor(0x98b3);
        g.fillRect(x, y, width, height);
        if (openSides != 15)
        {
            boolean left = (openSides & 1) == 0;
            boolean right = (openSides & 2) == 0;
            boolean top = (openSides & 4) == 0;
            boolean bottom = (openSides & 8) == 0;
            // Counts the edge tiles between the two corners, one more for a partial tile, and one
            // more for each open side that has no corner. Example: width 100 with 8-pixel tiles
            // gives 10 + 1 = 11 top tiles starting at x + 8.
            int columns = width / panelBorderSheet.frameWidth - 2;
            if (width % panelBorderSheet.frameWidth != 0)
            {
                columns++;
            }
            if (!left)
            {
                columns++;
            }
            if (!right)
            {
                columns++;
            }
            int rows = height / panelBorderSheet.frameHeight - 2;
            if (height % panelBorderSheet.frameHeight != 0)
            {
                rows++;
            }
            if (!top)
            {
                rows++;
            }
            if (!bottom)
            {
                rows++;
            }
            int tileX = x;
            if (left)
            {
                tileX += panelBorderSheet.frameWidth;
            }
            int bottomY = (y + height) - panelBorderSheet.frameHeight;
            for (int n = 0; n < columns; n++)
            {
                if (top)
                {
                    panelBorderSheet.drawFrame(g, 0, 6, tileX, y, 0);
                }
                if (bottom)
                {
                    panelBorderSheet.drawFrame(g, 0, 1, tileX, bottomY, 0);
                }
                tileX += panelBorderSheet.frameWidth;
            }

            int tileY = y;
            if (top)
            {
                tileY += panelBorderSheet.frameHeight;
            }
            int rightX = (x + width) - panelBorderSheet.frameWidth;
            for (int n = 0; n < rows; n++)
            {
                if (left)
                {
                    panelBorderSheet.drawFrame(g, 0, 3, x, tileY, 0);
                }
                if (right)
                {
                    panelBorderSheet.drawFrame(g, 0, 4, rightX, tileY, 0);
                }
                tileY += panelBorderSheet.frameHeight;
            }

            // Corners are drawn after the edges so they cover any edge tile that overlaps them.
            if (left && top)
            {
                panelBorderSheet.drawFrame(g, 0, 5, x, y, 0);
            }
            if (right && top)
            {
                panelBorderSheet.drawFrame(g, 0, 7, rightX, y, 0);
            }
            if (left && bottom)
            {
                panelBorderSheet.drawFrame(g, 0, 0, x, bottomY, 0);
            }
            if (right && bottom)
            {
                panelBorderSheet.drawFrame(g, 0, 2, rightX, bottomY, 0);
            }
        }
    }

    /**
     * initTrig must run before the sin and cos lookups below. The rings use the loop angles 0, 22
     * and so on up to 176, nine in all; the segments use 180, 140 and so on down to -140, also
     * nine, matching the 9 by 9 arrays. Each point takes y from the sine of the ring angle and x
     * and z from the segment angle scaled by the ring's cosine.
     */
    private static void buildGlobe(int width, int height)
    {
        GameBase.initTrig();
        viewW = width;
        viewH = height;
        centerX = width >> 1;
        centerY = height >> 1;
        sphereVerts = new int[9][9][3];
        projected = new int[9][9][2];
        int ring = 0;
        for (int lat = 0; lat <= 180; lat += 22)
        {
            int ringY = fixedMul(1024, GameBase.sin(lat));
            short radius = GameBase.cos(lat);
            int segment = 0;
            for (int lon = 180; lon > -180; lon -= 40)
            {
                int vertex[] = sphereVerts[ring][segment];
                vertex[0] = fixedMul(GameBase.sin(lon), radius);
                vertex[1] = ringY;
                vertex[2] = fixedMul(GameBase.cos(lon), radius);
                segment++;
            }

            ring++;
        }

    }

    // angles are degrees in 8.8 fixed point
    private void advanceAngles()
    {
        int fullTurn = 92160;
        angleY += 256 + 256 * scrollOffset;
        if (angleX < 0)
        {
            angleX += fullTurn;
        }
        if (angleY < 0)
        {
            angleY += fullTurn;
        }
        if (angleZ < 0)
        {
            angleZ += fullTurn;
        }
        angleX %= fullTurn;
        angleY %= fullTurn;
        angleZ %= fullTurn;
        rotX = angleX >> 8;
        rotY = angleY >> 8;
        rotZ = angleZ >> 8;
        rotateGlobe();
        updateGrid();
    }

    /**
     * Joins each point to the next point on its ring and the same point on the next ring, with
     * segment 8 wrapping to 0, and marks the point with a dot. The grid is drawn after the globe,
     * on top of it.
     */
    private void paintGlobe(Graphics g)
    {
        for (int ring = 0; ring < 8; ring++)
        {
            int nextRing = ring + 1;
            for (int seg = 0; seg < 9; seg++)
            {
                int nextSeg = seg + 1;
                if (nextSeg == 9)
                {
                    nextSeg = 0;
                }
                int x0 = projected[ring][seg][0];
                int y0 = projected[ring][seg][1];
                int x1 = projected[ring][nextSeg][0];
                int y1 = projected[ring][nextSeg][1];
                int x2 = projected[nextRing][seg][0];
                int y2 = projected[nextRing][seg][1];
                // only faces turned towards the viewer are drawn
                int cross = (x1 - x0) * (y2 - y0) - (y1 - y0) * (x2 - x0);
                if (cross >= 0)
                {
                    continue;
                }
                // Larger projected faces get brighter, up to 255. Example: shade 255 gives the
                // colour 29, 219, 249, and shade 0 gives 0, 116, 138.
                int shade = (-cross << 8) / 5600;
                if (shade < 0)
                {
                    shade = 0;
                }
                if (shade > 255)
                {
                    shade = 255;
                }
                g.setColor(shade * 30 >> 8, (shade * 104 >> 8) + 116, (shade * 112 >> 8) + 138);
                boolean drawn = false;
                // Each line is skipped only when both its ends lie beyond the right edge or both
                // lie beyond the bottom edge.
                if ((x0 <= viewW || x2 <= viewW) && (y0 <= viewH || y2 <= viewH))
                {
                    g.drawLine(x0, y0, x2, y2);
                    drawn = true;
                }
                if ((x0 <= viewW || x1 <= viewW) && (y0 <= viewH || y1 <= viewH))
                {
                    g.drawLine(x0, y0, x1, y1);
                    drawn = true;
                }
                if (drawn)
                {
                    // The dot uses twice the shade, capped at 255, so points stand out from their
                    // lines.
                    int glow = shade << 1;
                    if (glow > 255)
                    {
                        glow = 255;
                    }
                    g.setColor(glow * 30 >> 8, (glow * 104 >> 8) + 116, (glow * 112 >> 8) + 138);
                    g.fillArc(x0 - 2, y0 - 2, 4, 4, 0, 360);
                }
            }

        }

        paintGrid(g);
    }

    /**
     * Builds a rotation matrix from the three whole-degree angles, applies it to every point, adds
     * the constant offsets, then projects by dividing by the depth and centring on the view. A
     * depth of exactly zero becomes 1 so the division cannot fail.
     */
    private static void rotateGlobe()
    {
        short sinX = GameBase.sin(rotX);
        short sinY = GameBase.sin(rotY);
        short sinZ = GameBase.sin(rotZ);
        short cosX = GameBase.cos(rotX);
        short cosY = GameBase.cos(rotY);
        short cosZ = GameBase.cos(rotZ);
        int m00 = fixedMul(sinY, sinZ);
        short m01 = cosZ;
        int m02 = -fixedMul(sinZ, cosY);
        int sinYcosZ = fixedMul(sinY, cosZ);
        int m10 = -sinYcosZ + fixedMul(cosX, cosY);
        int m20 = fixedMul(cosX, sinYcosZ) + fixedMul(sinX, cosY);
        int cosYcosZ = fixedMul(cosY, cosZ);
        int m12 = cosYcosZ + fixedMul(cosX, sinY);
        int m22 = -cosYcosZ + fixedMul(sinX, sinY);
        int m11 = fixedMul(sinX, sinZ);
        int m21 = -fixedMul(cosX, sinZ);
        int focusX = centerX << 10;
        int focusY = centerY << 10;
        for (int ring = 0; ring < 9; ring++)
        {
            for (int seg = 0; seg < 9; seg++)
            {
                int vertex[] = sphereVerts[ring][seg];
                int vx = vertex[0];
                int vy = vertex[1];
                int vz = vertex[2];
                int px = fixedMul(m00, vx) + fixedMul(m01, vy) + fixedMul(m02, vz) + 750;
                int py = fixedMul(m10, vx) + fixedMul(m11, vy) + fixedMul(m12, vz) + 700;
                int depth;
                if ((depth = fixedMul(m20, vx) + fixedMul(m21, vy) + fixedMul(m22, vz) + 700000) == 0)
                {
                    depth = 1;
                }
                projected[ring][seg][0] = (px * focusX) / depth + centerX;
                projected[ring][seg][1] = (py * focusY) / depth + centerY;
            }

        }

    }

    // product of two values with 10 fractional bits
    private static int fixedMul(int a, int b)
    {
        return a * b >> 10;
    }

    /**
     * Grows the grid reveal by a seventh of the larger screen side until it covers it. Example:
     * 208 grows by 29 and takes 8 updates. The carousel offset drifts the grid sideways by half
     * its value, at most 3 pixels, and scrollVel eases to zero like scrollOffset does, moving the
     * grid by each step.
     */
    private void updateGrid()
    {
        int size = Math.max(screenW, screenH);
        if (gridDrawLimit < size)
        {
            gridDrawLimit += size / 7;
        }
        if (scrollOffset != 0)
        {
            int step = scrollOffset / 2;
            if (step > 3)
            {
                step = 3;
            } else
            if (step < -3)
            {
                step = -3;
            }
            gridOffsetX += step;
        }
        if (scrollVel != 0)
        {
            int step = -scrollVel / 2;
            if (step == 0)
            {
                step = -scrollVel / Math.abs(scrollVel);
            }
            scrollVel += step;
            gridOffsetY += step;
        }
    }

    private void paintGrid(Graphics g)
    {
        // Cells are a tenth of the screen but never under 20 pixels. Example: screenW 176 gives
        // cellW 20 and 9 columns.
        int cellW = Math.max(20, screenW / 10);
        int cellH = Math.max(20, screenH / 10);
        int columns = screenW / cellW + 1;
        // A negative offset gives a negative remainder, so the first line starts off-screen and
        // one more is needed to reach the far edge.
        if (gridOffsetX < 0)
        {
            columns++;
        }
        int rows = screenH / cellH + 1;
        if (gridOffsetY < 0)
        {
            rows++;
        }
        int startX = gridOffsetX % cellW;
        int startY = gridOffsetY % cellH;
        int lineX = startX;
        int lineY = startY;
        g.setColor(0x98b3);
        for (int n = 0; n < columns; n++)
        {
            g.drawLine(lineX, 0, lineX, gridDrawLimit);
            lineX += cellW;
        }

        for (int n = 0; n < rows; n++)
        {
            g.drawLine(0, lineY, gridDrawLimit, lineY);
            lineY += cellH;
        }

        g.setColor(0x1ebed9);
        int crossX = startX;
        for (int col = 0; col < columns; col++)
        {
            int crossY = startY;
            for (int row = 0; row < rows; row++)
            {
                g.fillRect(crossX - 3, crossY, 7, 1);
                g.fillRect(crossX, crossY - 3, 1, 7);
                // Crosses stop once they pass the reveal limit, row by row and then column by
                // column, so they appear together with the lines.
                if ((crossY += cellH) > gridDrawLimit)
                {
                    break;
                }
            }

            if ((crossX += cellW) > gridDrawLimit)
            {
                return;
            }
        }
    }

    /**
     * Only calls from the language menu are handled, whatever the action; the field is cleared
     * first so that menu triggers this once. The chosen code with ".dat" names the language file.
     * Index 0 leaves languageCode unchanged, and the game then moves to a new GameScreen2.
     */
    public final void onMenuCommand(MenuScreen menu, int index, String s, byte action)
        throws Exception
    {
        if (menu == game.languageMenu)
        {
            game.languageMenu = null;
            String fileName = GameScreen.languageCodes[index] + ".dat";
            GameBase.loadLanguage(GameBase.resourceUrl(fileName));
            if (index > 0)
            {
                languageCode = GameScreen.languageCodes[index];
            }
            game.switchScreen(new GameScreen2());
        }

    }
}
