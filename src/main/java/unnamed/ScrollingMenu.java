/*
 * Lays out and draws a vertical text menu centred on a point. It is shown either as a fixed list
 * when every item fits or as a wrap-around window whose middle row always holds the selection.
 * layoutMenu computes all geometry and the optional shortened texts, refreshItems maps the
 * selection onto the window's visibleCount + 2 rows (one hidden row above and one below), and
 * paint draws them through the Painter helpers. Key handling moves the selection while
 * skipping disabled items, then refreshes the window, and update counts frames for blinking and the
 * arrow countdown. layoutMenu must run before drawing or key handling, since both rely on arrays
 * it allocates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingMenu extends MenuScreen {
    // This menu's own names for the base's selected index, confirmed flag and frame count.
    private byte selectedIndex = 0;
    private boolean confirmed = false;
    private int frameCounter = 0;

    public byte getChoice() {
        return selectedIndex;
    }

    public void setChoice(byte index) {
        selectedIndex = index;
    }

    public boolean isFinished() {
        return confirmed;
    }

    /**
     * Centre point of the menu in screen pixels; rows and arrows are laid out around it.
     */
    private int centerX = 0;

    private int centerY = 0;

    /**
     * Rows shown at once, clamped by layoutMenu to the item count.
     */
    private byte visibleCount = 0;

    private int itemWidth = 0;

    private int itemHeight = 0;

    /**
     * Height of the highlighted row in layout mode 2, where it is taller than the other rows.
     */
    private int focusHeight = 22;

    private int spacing = 0;

    /**
     * Index in visibleItems of the middle row, which holds the selection when the list scrolls.
     */
    private byte midIndex = 0;

    /**
     * Vertical clip window; anything drawn outside it is cut off.
     */
    private int clipY = 0;

    private int clipHeight = 0;

    /**
     * Texts of the visibleCount + 2 window rows, rebuilt by refreshItems.
     */
    private String[] visibleItems = null;

    /**
     * Per-item shortened text that fits the available width, ending in "..." when cut; used when
     * truncation is on.
     */
    private String[] shortItems = null;

    /**
     * Modes 0 and 2 size rows from the font height, while 1 uses the given height and draws a box
     * behind each row; mode 2 also gives the selection a taller bar.
     */
    private byte layoutMode = 0;

    /**
     * Per item, 1 greys the text and makes navigation skip it; layoutMenu allocates it all zero.
     */
    private byte[] disabledFlags = null;

    /**
     * disabledFlags copied onto the window rows by refreshItems.
     */
    private byte[] visibleFlags = null;

    private byte animPhase = -1;

    /**
     * Set from layoutMenu's specialKey argument; it decides whether the left soft key also
     * confirms.
     */
    private boolean allowSpecialKey = false;

    private boolean truncated = false;

    /**
     * Frames since the last move, giving the marquee offset of a shortened selected item; reset on
     * each move so the text starts over.
     */
    private int animTick = 0;

    private byte arrowLength = 11;

    private byte arrowHeight = 6;

    /**
     * Counts from 3 down to 0 in update while an arrow flag is clear.
     */
    private byte arrowCounter = 0;

    /**
     * Precomputed row and arrow positions, derived from centerY in layoutMenu and setCenterY.
     */
    private int firstItemY = 0;

    private int scrollTopY = 0;

    private int upperArrowY = 0;

    private int lowerArrowY = 0;

    private int hiddenItemY = 0;

    /**
     * Set by reset so paint rebuilds the window on its next call.
     */
    private boolean needsLayout = true;

    public ScrollingMenu() {}

    /**
     * Superclass constructor, then font setup; layoutMenu must still be called before the menu is
     * drawn or used.
     */
    public ScrollingMenu(BitmapFont font, int width, int height, Painter painter) {
        super(font, width, height, painter);
        clearFlags();
        setFontType(0);
    }

    /**
     * Clears state via reset, then takes newItems by reference and computes all geometry. A list
     * shorter than visible shrinks the window to the list's length. scrollMode picks the row
     * height: the font's char height plus 2 for modes 0 and 2, and the given height for mode 1.
     */
    public void layoutMenu(String[] newItems, int x, int y, int visible, int width, int height, int gap, int fontIndex, byte scrollMode, boolean specialKey, boolean truncate) {
        reset();
        if (newItems.length <= visible) {
            visible = newItems.length;
        }
        itemCount = (byte) newItems.length;
        items = newItems;
        // Each shortened text is the longest prefix narrower than w. Once the prefix through
        // character j reaches w, the text becomes the first j - 3 characters plus "...": if the
        // 10th character (j = 9) first reaches w, the first 6 are kept. An empty item leaves its
        // entry null.
        if (truncate) {
            int w = GameScreen.screenWidth;
            if (scrollMode == 1) {
                w = width;
            }
            shortItems = new String[items.length];
            for (int i = 0; i < shortItems.length; i++) {
                for (int j = 0; j < items[i].length(); j++) {
                    if (font.measureWidth(items[i].substring(0, j + 1), fontIndex) >= w) {
                        shortItems[i] = items[i].substring(0, j - 3) + "...";
                        break;
                    } else {
                        shortItems[i] = items[i].substring(0, j + 1);
                    }
                }
            }
        }
        centerX = x;
        centerY = y;
        visibleCount = (byte) visible;
        itemWidth = width;
        if (scrollMode == 0) {
            itemHeight = font.getCharHeight(fontIndex) + 2;
        } else if (scrollMode == 1) {
            itemHeight = height;
        } else if (scrollMode == 2) {
            itemHeight = font.getCharHeight(fontIndex) + 2;
        }
        spacing = gap;
        // The window has visibleCount + 2 rows with this middle index: visible 3 gives 5 rows and
        // midIndex 2, and visible 4 gives 6 rows and midIndex 3.
        midIndex = (byte) ((visibleCount + 2) / 2);
        // The window is centred on centerY: visible 3, itemHeight 14 and spacing 2 give 48 pixels
        // starting at centerY - 24. load replaces both values in mode 2.
        clipY = centerY - (visibleCount * (itemHeight + spacing)) / 2;
        clipHeight = (visibleCount) * (itemHeight + spacing);
        visibleItems = new String[visibleCount + 2];
        for (int i = 0; i < visibleItems.length; i++) {
            visibleItems[i] = "";
        }
        setFontType(fontIndex);
        fontType = fontIndex;
        layoutMode = scrollMode;
        allowSpecialKey = specialKey;
        truncated = truncate;
        disabledFlags = new byte[items.length];
        visibleFlags = new byte[items.length + 2];
        load();
        // firstItemY is the window top used by fixed lists; scrollTopY and hiddenItemY sit one row
        // higher, where hidden row 0 goes, so that row 1 meets the window top. With the numbers
        // above, default mode puts scrollTopY at centerY - 40 and row 1 at centerY - 24. The arrow
        // positions are the window's top and bottom edges, and mode 2 counts the focus row at
        // focusHeight.
        switch (layoutMode) {
            case 2:
                firstItemY = centerY - (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                scrollTopY = centerY - (((visibleCount + 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                upperArrowY = centerY - (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                lowerArrowY = centerY + (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                hiddenItemY = centerY - (((visibleCount + 1) * (itemHeight + spacing)) + focusHeight) / 2;
                break;
            default:
                firstItemY = centerY - (visibleCount * (itemHeight + spacing)) / 2;
                scrollTopY = centerY - ((visibleCount + 2) * (itemHeight + spacing)) / 2;
                upperArrowY = centerY - (visibleCount * (itemHeight + spacing)) / 2;
                lowerArrowY = centerY + (visibleCount * (itemHeight + spacing)) / 2;
                hiddenItemY = centerY - ((visibleCount + 2) * (itemHeight + spacing)) / 2;
                break;
        }
        refreshItems();
    }

    /**
     * Advances the blink and marquee counters each frame. While flag 8, or else flag 16, is clear,
     * arrowCounter runs 3, 2, 1, 0 over successive ticks and setFlag is called with that flag when
     * it reaches 0; the key handlers zero the counter to restart this cycle.
     */
    public void update() {
        frameCounter++;
        animTick++;
        if (!hasFlag((byte) 8)) {
            if (arrowCounter == 0) {
                arrowCounter = 3;
            } else {
                arrowCounter--;
                if (arrowCounter == 0) {
                    setFlag((byte) 8);
                }
            }
        } else if (!hasFlag((byte) 16)) {
            if (arrowCounter == 0) {
                arrowCounter = 3;
            } else {
                arrowCounter--;
                if (arrowCounter == 0) {
                    setFlag((byte) 16);
                }
            }
        }
    }

    /**
     * Returns to an empty state and sets flags 32, 8 and 16. While flag 32 is set, the scrolling
     * window draws no selection bar and no white text. It also turns truncation off and marks the
     * window for a rebuild.
     */
    public void reset() {
        selectedIndex = 0;
        itemCount = 0;
        frameCounter = 0;
        animTick = 0;
        items = null;
        confirmed = false;
        setFlag((byte) 32);
        setFlag((byte) 8);
        setFlag((byte) 16);
        clearFlags();
        truncated = false;
        needsLayout = true;
        System.gc();
    }

    // Fills the visible window around the middle row with the items surrounding the selection, wrapping around the list.
    public void refreshItems() {
        int cnt = 0;
        // Rows from midIndex down take selectedIndex, selectedIndex + 1 and onward, modulo the
        // item count. The middle row uses the full text so the marquee can show it, and the others
        // use the shortened text. Example: 5 items, selection 0, 5 rows and midIndex 2 give the
        // item order 3, 4, 0, 1, 2.
        for (int i = midIndex; i < visibleItems.length; i++) {
            String[] itemArray = truncated ? ((midIndex == i) ? items : shortItems) : items;
            visibleItems[i] = itemArray[(selectedIndex + cnt) % itemArray.length];
            if (disabledFlags[(selectedIndex + cnt) % itemArray.length] == 1) visibleFlags[i] = 1; else visibleFlags[i] = 0;
            cnt++;
        }
        cnt = 0;
        // Rows above the middle count back from selectedIndex - 1, adding the item count once when
        // the index goes negative.
        for (int i = midIndex - 1; i >= 0; i--) {
            String[] itemArray = truncated ? shortItems : items;
            int index = selectedIndex - 1 - cnt;
            if (index < 0) {
                index += itemArray.length;
            }
            visibleItems[i] = itemArray[index];
            if (disabledFlags[index] == 1) visibleFlags[i] = 1; else visibleFlags[i] = 0;
            cnt++;
        }
    }

    /**
     * Draws in three passes: row backgrounds clipped to the window, then the texts, then the
     * scroll arrows outside the window once the clip is reset to the full screen. Fixed lists and
     * scrolling windows use separate text routines, chosen by whether itemCount exceeds
     * visibleCount.
     */
    public void paint(Graphics g) {
        if (needsLayout) {
            refreshItems();
            needsLayout = false;
        }
        painter.setDrawColor(g, 0xFFFFFF);
        painter.setClipRect(g, 0, clipY, screenWidth, clipHeight);
        for (int i = 0; i < visibleCount + 2; i++) {
            switch (layoutMode) {
                case 1:
                    // Mode 1 fills a white box, itemWidth wide and centred on centerX, behind each
                    // row.
                    painter.fillBox(g, centerX - (itemWidth / 2), hiddenItemY + (i * (itemHeight + spacing)), itemWidth, itemHeight);
                    break;
                case 2:
                    // In a fixed list the bar row is selectedIndex + 1, because row 0 of this grid
                    // is the hidden row above the first item. In a scrolling window the bar goes
                    // on the middle row and is hidden while flag 32 is set.
                    if (itemCount <= visibleCount) {
                        if (i == (selectedIndex + 1)) drawSelectionBar(g, centerX, hiddenItemY + (i * (itemHeight + spacing)), screenWidth);
                    } else {
                        if (i == midIndex) {
                            if (!hasFlag((byte) 32)) drawSelectionBar(g, centerX, hiddenItemY + (i * (itemHeight + spacing)), screenWidth);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        painter.setDrawColor(g, 0x425919);
        if (itemCount <= visibleCount) drawStaticItems(g); else drawScrollingItems(g);
        painter.setClipRect(g, 0, 0, screenWidth, screenHeight);
        if (itemCount > visibleCount) drawArrows(g);
    }

    /**
     * Draws each item at firstItemY plus i rows. The selected item is skipped whenever
     * frameCounter is a multiple of 10, which makes it blink, and it is white unless disabled;
     * disabled items are grey. Any exception silently ends drawing for that frame.
     */
    public void drawStaticItems(Graphics g) {
        boolean visible = true;
        try {
            visible = true;
            int color = 0;
            int height = this.itemHeight;
            int rowOffset = 0;
            for (int i = 0; i < visibleCount; i++) {
                boolean hasFocus = false;
                String str = items[i];
                visible = true;
                height = this.itemHeight;
                color = 0x425919;
                if (i == selectedIndex) {
                    if (frameCounter % 10 == 0) visible = false;
                    color = 0xFFFFFF;
                    rowOffset = 0;
                    if (layoutMode == 2) {
                        height = focusHeight;
                    }
                    hasFocus = true;
                } else {
                    // In mode 2 the taller selected row pushes later items down by focusHeight -
                    // itemHeight, e.g. 22 - 14 = 8 pixels; rows before the selection get no
                    // offset.
                    if (i > selectedIndex && layoutMode == 2) {
                        rowOffset = focusHeight - this.itemHeight;
                    }
                }
                if (disabledFlags[i] == 1) {
                    color = 0x969696;
                }
                if (visible) {
                    // A shortened selected item scrolls its full text as a marquee across the
                    // screen width in mode 2, or across the item width otherwise, offset by
                    // animTick * 2. The window clip is set again afterwards so later rows stay
                    // inside it.
                    if (truncated && hasFocus) {
                        int yPadding = height / 2 - font.getCharHeight(fontType) / 2;
                        painter.setDrawColor(g, color);
                        font.drawScrolling(g, str, centerX - ((layoutMode == 2) ? (screenWidth / 2) : (itemWidth / 2)), firstItemY + (i * (itemHeight + spacing)) + rowOffset + yPadding, (layoutMode == 2) ? screenWidth : itemWidth, Graphics.HCENTER, fontType, animTick * 2, (layoutMode == 2) ? (screenWidth / 4) : (itemWidth / 4), 10);
                        painter.setClipRect(g, 0, clipY, screenWidth, clipHeight);
                    } else {
                        // Unselected items show their shortened text.
                        if (truncated) {
                            str = shortItems[i];
                        }
                        painter.setDrawColor(g, color);
                        font.drawCentered(g, str, centerX - (itemWidth / 2), firstItemY + (i * (itemHeight + spacing)) + rowOffset, itemWidth, height, Graphics.HCENTER, fontType);
                    }
                }
            }
        } catch (Exception e) {}
        return;
    }

    /**
     * Draws every window row, hidden rows included, from scrollTopY; the clip set in paint
     * hides rows that fall outside the window. The middle row blinks and is white only while flag
     * 32 is clear. Rows already hold shortened texts from refreshItems, so no substitution is done
     * here. Exceptions are logged through GameScreen.debugLog.
     */
    public void drawScrollingItems(Graphics g) {
        boolean visible = true;
        int rowOffset = 0;
        int height = itemHeight;
        int id = 0;
        int ticker = 0;
        try {
            visible = true;
            int color = 0;
            for (int i = 0; i < visibleItems.length; i++) {
                boolean hasFocus = false;
                visible = true;
                color = 0x425919;
                height = itemHeight;
                ticker = 0;
                if (i == midIndex) {
                    if (frameCounter % 10 == 0 && !hasFlag((byte) 32)) visible = false;
                    if (!hasFlag((byte) 32)) {
                        color = 0xFFFFFF;
                    } else {
                        color = 0x425919;
                    }
                    if (layoutMode == 2) {
                        height = focusHeight;
                    }
                    hasFocus = true;
                } else {
                    // In mode 2, once past the middle row, every later row stays shifted down by
                    // the extra focus height.
                    if (i > midIndex && layoutMode == 2) {
                        rowOffset = focusHeight - itemHeight;
                    }
                }
                // visibleFlags carries each row's disabled state, set by refreshItems.
                if (visibleFlags[i] == 1) {
                    color = 0x969696;
                }
                if (visible == true) {
                    if (truncated && hasFocus) {
                        int yPadding = height / 2 - font.getCharHeight(fontType) / 2;
                        painter.setDrawColor(g, color);
                        font.drawScrolling(g, visibleItems[i], centerX - ((layoutMode == 2) ? (screenWidth / 2) : (itemWidth / 2)), scrollTopY + ((i - ticker) * (itemHeight + spacing)) + rowOffset + yPadding, (layoutMode == 2) ? screenWidth : itemWidth, Graphics.HCENTER, fontType, animTick * 2, (layoutMode == 2) ? (screenWidth / 4) : (itemWidth / 4), 10);
                        painter.setClipRect(g, 0, clipY, screenWidth, clipHeight);
                    } else {
                        painter.setDrawColor(g, color);
                        font.drawCentered(g, visibleItems[i], centerX - (itemWidth / 2), scrollTopY + ((i - ticker) * (itemHeight + spacing)) + rowOffset, itemWidth, height, Graphics.HCENTER, fontType);
                    }
                }
            }
        } catch (Exception e) {
            GameScreen.debugLog("Text ID: " + id + e.toString());
        }
        return;
    }

    /**
     * Arrow colour follows the flags: flag 8 controls the up arrow above the window and flag 16
     * the down arrow below it, and each is black while its flag is clear. Both are placed 4 pixels
     * left of centerX, which with drawArrow's 3-pixel apex offset puts the tip at centerX - 1.
     */
    public void drawArrows(Graphics g) {
        int upColor = 0;
        int downColor = 0;
        if (!hasFlag((byte) 8)) upColor = 0x000000; else upColor = 0x9D541F;
        painter.drawArrow(g, centerX - 4, upperArrowY - arrowHeight, 0, arrowHeight, upColor);
        if (!hasFlag((byte) 16)) downColor = 0x000000; else downColor = 0x9D541F;
        painter.drawArrow(g, centerX - 4, lowerArrowY, 1, arrowHeight, downColor);
    }

    /**
     * In mode 2 the window is visibleCount - 1 normal rows plus one focus row: visible 3,
     * itemHeight 14 and spacing 2 give 2 * 16 + 24 = 56 pixels starting at centerY - 28.
     */
    public void load() {
        if (layoutMode == 2) {
            clipY = centerY - (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
            clipHeight = ((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing);
        }
        animPhase = 0;
    }

    /**
     * Key -1 moves the selection back and -2 moves it forward, wrapping at either end and passing
     * over disabled items. The walk stops on returning to the starting index, so when all other
     * items are disabled it ends where it began instead of looping. Example: 4 items, selection 0,
     * item 3 disabled: -1 goes to 3, then to 2. Key -5, or the left soft key when allowSpecialKey is
     * set, sets confirmed.
     */
    public void handleStaticKey(int key) {
        if (key == -1) {
            animTick = 0;
            byte anchor = selectedIndex;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (itemCount - 1);
            }
            while (disabledFlags[selectedIndex] == 1) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (itemCount - 1);
                }
                if (selectedIndex == anchor) break;
            }
            refreshItems();
        } else if (key == -2) {
            animTick = 0;
            byte anchor = selectedIndex;
            selectedIndex++;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            while (disabledFlags[selectedIndex] == 1) {
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
                if (selectedIndex == anchor) break;
            }
            refreshItems();
        } else if (key == -5) {
            confirmed = true;
            refreshItems();
        } else if (key == KeyCodes.SOFT_LEFT && allowSpecialKey) {
            confirmed = true;
            refreshItems();
        }
    }

    /**
     * Same movement as handleStaticKey, used when the list scrolls. It also updates the arrow
     * state: moving back clears flag 8 and sets 16, moving forward clears 16 and sets 8, and both
     * zero arrowCounter so update restarts its countdown.
     */
    public void handleScrollingKey(int key) {
        if (key == -1) {
            animTick = 0;
            clearFlag((byte) 8);
            arrowCounter = 0;
            setFlag((byte) 16);
            byte anchor = selectedIndex;
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = (byte) (itemCount - 1);
            }
            while (disabledFlags[selectedIndex] == 1) {
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = (byte) (itemCount - 1);
                }
                if (selectedIndex == anchor) break;
            }
            refreshItems();
        } else if (key == -2) {
            animTick = 0;
            clearFlag((byte) 16);
            arrowCounter = 0;
            setFlag((byte) 8);
            byte anchor = selectedIndex;
            selectedIndex++;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            while (disabledFlags[selectedIndex] == 1) {
                selectedIndex++;
                if (selectedIndex >= itemCount) {
                    selectedIndex = 0;
                }
                if (selectedIndex == anchor) break;
            }
            refreshItems();
        } else if (key == -5) {
            confirmed = true;
            refreshItems();
        } else if (key == KeyCodes.SOFT_LEFT && allowSpecialKey) {
            confirmed = true;
            refreshItems();
        }
    }

    /**
     * Arrows are drawn only for scrolling lists, so only those go through the variant that updates
     * the arrow flags.
     */
    public void handleKey(int key) {
        if (itemCount <= visibleCount) handleStaticKey(key); else handleScrollingKey(key);
    }

    /**
     * Pale bar focusHeight tall and centred on x, with 2-pixel black lines along its top and
     * bottom edges.
     */
    public void drawSelectionBar(Graphics g, int x, int y, int width) {
        painter.setDrawColor(g, 0xFFD888);
        painter.fillBox(g, x - width / 2, y, width, focusHeight);
        painter.setDrawColor(g, 0x000000);
        painter.fillBox(g, x - width / 2, y, width, 2);
        painter.fillBox(g, x - width / 2, y + focusHeight - 2, width, 2);
    }

    /**
     * Replaces the text at index rather than inserting, and ignores indices out of range. The
     * write goes into the array given to layoutMenu, which is held by reference. The shortened
     * text is rebuilt by the layoutMenu rule, using itemWidth in mode 1 and the screen width
     * otherwise.
     */
    public void setItem(String item, int index) {
        if (index < 0 || index >= disabledFlags.length) return;
        items[index] = item;
        if (truncated) {
            int w = GameScreen.screenWidth;
            if (layoutMode == 1) {
                w = itemWidth;
            }
            for (int j = 0; j < items[index].length(); j++) {
                if (font.measureWidth(items[index].substring(0, j + 1), fontType) >= w) {
                    shortItems[index] = items[index].substring(0, j - 3) + "...";
                    break;
                } else {
                    shortItems[index] = items[index].substring(0, j + 1);
                }
            }
        }
        refreshItems();
    }

    /**
     * Moves the menu's centre to y and recomputes the clip top and row positions with the
     * layoutMenu formulas; clipHeight is kept, so the window only moves.
     */
    public void setCenterY(int y) {
        centerY = y;
        clipY = centerY - (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
        switch (layoutMode) {
            case 2:
                firstItemY = centerY - (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                scrollTopY = centerY - (((visibleCount + 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                upperArrowY = centerY - (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                lowerArrowY = centerY + (((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing)) / 2;
                hiddenItemY = centerY - (((visibleCount + 1) * (itemHeight + spacing)) + focusHeight) / 2;
                break;
            default:
                firstItemY = centerY - (visibleCount * (itemHeight + spacing)) / 2;
                scrollTopY = centerY - ((visibleCount + 2) * (itemHeight + spacing)) / 2;
                upperArrowY = centerY - (visibleCount * (itemHeight + spacing)) / 2;
                lowerArrowY = centerY + (visibleCount * (itemHeight + spacing)) / 2;
                hiddenItemY = centerY - ((visibleCount + 2) * (itemHeight + spacing)) / 2;
                clipY = centerY - (visibleCount * (itemHeight + spacing)) / 2;
                break;
        }
    }

    /**
     * Returns the window height for the current mode: for visible 3, itemHeight 14 and spacing 2
     * that is 48 pixels by default and 56 in mode 2.
     */
    public int totalHeight() {
        if (layoutMode == 2) {
            return ((visibleCount - 1) * (itemHeight + spacing)) + (focusHeight + spacing);
        }
        return visibleCount * (itemHeight + spacing);
    }
}
