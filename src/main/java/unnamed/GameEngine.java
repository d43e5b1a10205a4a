/*
 * Paints the shop and skill screens, a "press 0" prompt and framed boxes into a Graphics, reading
 * state that input code keeps in the fields: cursors, dialog flags, prices, money and the player's
 * owned flags. Each screen clears the display, draws the title, draws a scrolled list in the top
 * three fifths, then any open dialog, a description box and a money line above a strip kept free
 * for a button image. frameCounter drives both blinking and text scrolling. cameraOffsetX serves
 * as the horizontal centre for dialogs and the prompt. paintSkills reads activeRow, so
 * buildVisibleList must have run with a suitable columnCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the shop and skill screens, the "press 0" prompt and framed boxes.
public class GameEngine implements GameView {

    boolean paused = false;
    boolean blinking = false;
    public byte phase = 0;
    private Painter painter;
    private BitmapFont textRenderer;
    private Image[] buttonImages = null;
    private String[] messages;
    /**
     * Element 1 selects the button image whose height and width set the reserved bottom strip and
     * the margins of the money line.
     */
    private byte[] iconIndices = new byte[2];
    private String title = null;
    /**
     * Blink tests use frameCounter % 10 == 0, and scrolling text is offset by frameCounter or
     * twice it.
     */
    private int frameCounter = 0;

    protected static int screenHeight;

    protected static int screenWidth;

    /**
     * Besides centring dialogs, it sets the left column's width (cameraOffsetX - 20) and the right
     * column's start on the skill screen.
     */
    protected static int cameraOffsetX;

    protected static int cameraOffsetY;
    private byte languageIndex = 0;

    public static byte pendingIndex = -1;

    public static byte mode = 0;

    /**
     * Indexed as [piece id from activeRow][stat row 0..2]. A stored value v shows as level v+1
     * capped at 3, and the value 3 shows messages[87] instead of a number.
     */
    private byte[][] collisionGrid = new byte[6][3];

    /**
     * Shop rows show "delays[k] / costs[k]" for k = position + 1 + scroll, so the first visible
     * row with no scroll reads index 1.
     */
    private byte[] costs = {0, 99, 30, 60, 8, 3};

    /**
     * Selected list row in the shop, or in the left column of the skill screen; cursorSub is the
     * selected stat row (0..2) in the right column.
     */
    private int cursorIndex = 0;
    private int cursorSub = 0;
    Enemy playerState;

    Actor[] actors;

    short cash;

    short storedAmount;

    long moveStart;

    private Image ammoImage;

    /**
     * True while focus is on the left (piece) column of the skill screen, which then gets the
     * darker fill and the arrows.
     */
    private boolean buyMode;

    private boolean confirmYes;

    private Image checkIcon;

    private int gold;

    /**
     * Indexed by cursorIndex, so it needs an entry for every shop row.
     */
    private short[] itemPrices;

    /**
     * Number of entries buildVisibleList allocates in activeRow, and the row count of the skill
     * screen's left column.
     */
    private byte columnCount;

    /**
     * When set, the description box shows messages[93] in place of the usual text on both screens.
     */
    private boolean blocked;

    private byte[] items;

    /**
     * Drawn zero-padded to two digits, and multiplied by the unit price while editing.
     */
    private byte quantity;
    private boolean editing;

    /**
     * confirmFocus picks the shop dialog's focused answer: false focuses messages[33], true
     * focuses messages[32].
     */
    private boolean confirmMode; private boolean confirmFocus; private byte[] activeRow;

    /**
     * Shop screen: list of items, optional quantity picker or yes/no dialog, description box and
     * money line.
     */
    private void paintShop(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;

        int x = 0, y = 0, p = 0;
        String text = "";

        int a = 0;
        int i = 0;
        int height = 24;
        int spacing = -2;
        // Rows advance by step - 2 = 30 pixels, leaving 6 pixels between 24-pixel frames.
        int step = height + 4 + 4;

        painter.setDrawColor(g, 0);
        painter.fillBox(g, 0, 0, screenWidth, screenHeight);

        painter.setDrawColor(g, 14540253);
        drawTextBox(g, title);
        y = textRenderer.getCharHeight(0) + 4 + spacing;
        // The list ends at three fifths of the height, e.g. h = 320 gives u = 192.
        int u = (h / 5) * 3;
        // With a title line of 12 pixels, y = 14 and maxRows = (192 - 14) / 30 = 5.
        int maxRows = (u - y) / (step - 2);
        int scroll = 0;
        // Scrolling keeps the cursor on the last visible row, e.g. cursorIndex 7 with maxRows 5
        // gives scroll 3.
        if (cursorIndex > maxRows - 1)
            scroll = cursorIndex - (maxRows - 1);

        // Clipping cuts any row that would extend past u.
        painter.setClipRect(g, 0, y - 2, w, u - y);
        for (i = 0; i < items.length && i <= maxRows - 1; i++) {
            drawFrame(g, 8, y, w - 20, height);
            // List positions below 5 show a count "delays / costs", and the check icon is drawn
            // when the flag is clear. Later positions map to piece i + scroll - 3, with the check
            // drawn when the flag is set.
            if (i + scroll < 5) {
                drawPieceImage(g, (byte) (i + 1 + scroll), 14, y + 5);
                // Position 5 has no ammo image beside the piece.
                if (i + 1 + scroll != 5)
                    Painter.drawImageAt(g, ammoImage, 22, y + 5 + 3, 0, 20);
                if (!playerState.flags[i + 1 + scroll])
                    Painter.drawImageAt(g, checkIcon, 14, y + 5, 0, 20);
                painter.setDrawColor(g, 14540253);
                textRenderer.drawAligned(
                        g,
                        new StringBuffer().append(playerState.delays[i + 1 + scroll]).append(" / ").append(costs[i + 1 + scroll]).toString(),
                        22 + ammoImage.getWidth() + 3, y + 5, w, 4, 1
                );
            } else {
                drawPieceImage(g, (byte) (i + scroll - 3), 14, y + 5);
                if (playerState.flags[i + scroll - 3])
                    Painter.drawImageAt(g, checkIcon, 14, y + 5, 0, 20);
            }
            y += step - 2;
        }
        y = textRenderer.getCharHeight(0) + 4 + spacing;
        int v = 0;
        // The cursor frame sits at slot min(cursorIndex, maxRows - 1), which matches the scroll
        // rule, so the selected item is always framed.
        if (cursorIndex > maxRows - 1)
            v = (step - 2) * (maxRows - 1);
        else
            v = (step - 2) * cursorIndex;
        painter.setDrawColor(g, 16711680);
        painter.drawFrame(g, 8, y + v, w - 20, height);

        // Down and up arrows appear only when rows exist past the cursor or before it.
        if (cursorIndex < items.length - 1)
            Painter.drawArrow(g, w - 8, u - 8, 1, 4, 16777215);
        if (cursorIndex > 0)
            Painter.drawArrow(g, w - 8, y, 0, 4, 16777215);

        String sss;
        if (editing) {
            // quantity picker with blinking arrows on all four sides
            int boxX = (cameraOffsetX - (w / 100) * 30 / 2);
            int boxY = u / 2 - height / 2;
            int boxW = (w / 100) * 30;
            int boxH = height;
            painter.setDrawColor(g, 0);
            painter.fillBox(g, boxX, boxY, boxW, boxH);
            drawFrame(g, boxX, boxY, boxW, boxH);
            // The four arrows vanish on every tenth frame, which makes them blink.
            if (frameCounter % 10 != 0) {
                Painter.drawArrow(g, cameraOffsetX - 2, boxY - 4, 0, 4, 16777215);
                Painter.drawArrow(g, cameraOffsetX - 2, boxY + height, 1, 4, 16777215);
                Painter.drawArrow(g, boxX - 4, boxY + height / 2, 2, 4, 16777215);
                Painter.drawArrow(g, boxX + boxW, boxY + height / 2, 3, 4, 16777215);
            }

            painter.setDrawColor(g, 14540253);
            String qtyText = "";
            // A quantity of 7 prints as "07"; 12 prints as "12".
            if (quantity < 10)
                sss = new StringBuffer().append(qtyText).append("0").append(quantity).toString();
            else
                sss = new StringBuffer().append(qtyText).append(quantity).toString();
            int sw = textRenderer.measureWidth(sss, 1);
            textRenderer.drawAligned(g, sss, boxX + boxW / 2 - sw / 2, boxY + height / 2 - textRenderer.getCharHeight(1) / 2, w, 4, 1);
        } else if (confirmMode) {
            // yes/no question; the focused answer blinks red
            int boxX = (cameraOffsetX - (w / 100) * 90 / 2);
            int boxY = u / 2 - (height / 2) * 3;
            int boxW = (w / 100) * 90;
            int boxH = height * 2;
            // Pushes the dialog down so it never covers the title line.
            if (boxY < textRenderer.getCharHeight(0) + 2)
                boxY = textRenderer.getCharHeight(0) + 6;
            painter.setDrawColor(g, 0);
            painter.fillBox(g, boxX, boxY, boxW, boxH);
            drawFrame(g, boxX, boxY, boxW, boxH);
            painter.setDrawColor(g, 14540253);
            sss = new StringBuffer().append(messages[90]).append("?").toString();
            textRenderer.drawScrolling(g, sss, boxX, boxY + height / 2 - textRenderer.getCharHeight(1) / 2, boxW, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
            if (!confirmFocus) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            // The two answers sit four pixels either side of the box centre, below the question
            // line.
            textRenderer.drawAligned(g, messages[33], boxX + boxW / 2 - 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 8, 1);
            if (confirmFocus) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            textRenderer.drawAligned(g, messages[32], boxX + boxW / 2 + 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 4, 1);
        }
        x = 0;
        painter.setClipRect(g, 0, 0, w, h);
        y = u + 2;
        p = 4;
        int ww = w - p * 2;
        // Height runs from u + 2 down to just above the strip reserved for the button image plus
        // two pixels.
        int hh = h - u - (buttonImages[iconIndices[1]].getHeight() + 2) - x - 2;
        painter.setDrawColor(g, 0);
        painter.fillBox(g, p, y, ww, hh);
        drawFrame(g, p, y, ww, hh);
        painter.setDrawColor(g, 14540253);
        // Clipping keeps long descriptions inside the box.
        painter.setClipRect(g, 0, y, w, hh - 2);
        // Rows below 5 build "prefix + space + messages[79 + cursorIndex]", with messages[23] as
        // the prefix on row 4 and messages[89] on the others.
        if (cursorIndex < 5) {
            sss = "";
            if (cursorIndex != 4)
                sss = messages[89];
            else
                sss = messages[23];
            sss = new StringBuffer().append(sss).append(" ").toString();
            sss = new StringBuffer().append(sss).append(messages[79 + cursorIndex]).toString();
            if (blocked)
                sss = messages[93];
        } else {
            // Rows from 5 on read flags[cursorIndex - 3]. When it is clear, the name is
            // messages[80 + cursorIndex - 5], e.g. row 6 gives messages[81].
            if (playerState.flags[cursorIndex - 3])
                sss = messages[92];
            else {
                sss = new StringBuffer().append(messages[90]).append(": ").toString();
                sss = new StringBuffer().append(sss).append(messages[80 + (cursorIndex - 5)]).toString();
            }
            if (blocked)
                sss = messages[93];
        }

        // If every wrapped line fits in hh, the text is wrapped. Otherwise it becomes one centred
        // scrolling line.
        int ln = textRenderer.countLines(sss, w - p * 4, 1);
        if (hh > textRenderer.getCharHeight(1) * ln)
            textRenderer.drawWrapped(g, sss, p * 2, y + 2, w - p * 4, 4, 1, textRenderer.getCharHeight(1), false);
        else
            textRenderer.drawScrolling(g, sss, p * 2, y + hh / 2 - textRenderer.getCharHeight(1) / 2, w - p * 4, 4, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);

        painter.setClipRect(g, 0, 0, w, h);
        painter.setDrawColor(g, 14540253);
        // The money line compares gold with the unit price. While editing it uses quantity times
        // price instead, e.g. 3 at 50 shows "$gold / $150". initDifficulty runs before the line is
        // built.
        if (!editing) {
            initDifficulty();
            textRenderer.drawScrolling(g, new StringBuffer().append("$").append(gold).append(" / $").append(itemPrices[cursorIndex]).toString(), x + buttonImages[iconIndices[1]].getWidth(), h - textRenderer.getCharHeight(1) - 2, w - x - buttonImages[iconIndices[1]].getWidth() * 2, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
        } else
            textRenderer.drawScrolling(g, new StringBuffer().append("$").append(gold).append(" / $").append(quantity * itemPrices[cursorIndex]).toString(), x + buttonImages[iconIndices[1]].getWidth(), h - textRenderer.getCharHeight(1) - 2, w - x - buttonImages[iconIndices[1]].getWidth() * 2, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
    }


    /**
     * Skill screen: the owned pieces on the left, the three stats of the selected piece on the
     * right, an optional yes/no dialog, a description and a price line.
     */
    private void paintSkills(Graphics g) {
        int w = screenWidth;
        int h = screenHeight;

        int x = 0, y = 0, a = 0, i = 0;
        String text = null;
        int height = 24;
        int spacing = -2;
        int step = height + 4 + 4;

        painter.setDrawColor(g, 0);
        painter.fillBox(g, 0, 0, screenWidth, screenHeight);
        painter.setDrawColor(g, 14540253);
        drawTextBox(g, title);

        y = textRenderer.getCharHeight(0) + 4 + spacing;
        int u = (h / 5) * 3;

        painter.setClipRect(g, 0, y - 2, w, u - y);
        // the active half of the screen gets the darker background
        if (buyMode) {
            painter.setDrawColor(g, 1118481);
            painter.fillBox(g, 0, 0, w / 2, u);
            painter.setDrawColor(g, 0);
            painter.fillBox(g, w / 2, 0, w / 2, u);
        } else {
            painter.setDrawColor(g, 0);
            painter.fillBox(g, 0, 0, w / 2, u);
            painter.setDrawColor(g, 1118481);
            painter.fillBox(g, w / 2, 0, w / 2, u);
        }
        int maxRows = (u - y) / (step - 2);
        int scroll = 0;
        if (cursorIndex > maxRows - 1)
            scroll = cursorIndex - (maxRows - 1);
        i = 0;

        // The left column is cameraOffsetX - 20 wide, and each row draws the piece whose id
        // activeRow holds.
        for (i = 0; i < columnCount && i <= maxRows - 1; i++) {
            drawFrame(g, 8, y, cameraOffsetX - 20, height);
            drawPieceImage(g, activeRow[i + scroll], 14, y + 5);
            // i is the unscrolled slot, so this highlight fires only when nothing is scrolled. The
            // block after the loop frames the last drawn row for the scrolled case.
            if (i == cursorIndex) {
                if (buyMode)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 255);
                painter.drawFrame(g, 8, y, cameraOffsetX - 20, height);
            }
            y += step - 2;
        }
        if (cursorIndex > maxRows - 1) {
            if (buyMode)
                painter.setDrawColor(g, 16711680);
            else
                painter.setDrawColor(g, 255);
            painter.drawFrame(g, 8, y - (step - 2), cameraOffsetX - 20, height);
        }
        y = textRenderer.getCharHeight(0) + 4 + spacing;
        // The right column's offset follows the same rule as scroll, but uses cursorSub.
        if (cursorSub > maxRows - 1)
            a = cursorSub - (maxRows - 1);
        else
            a = 0;
        // Left-column arrows show only in buy mode and only when there are more pieces than rows.
        if (buyMode && columnCount > maxRows) {
            if (cursorIndex < columnCount - 1)
                Painter.drawArrow(g, cameraOffsetX - 8, u - 8, 1, 4, 16777215);
            if (cursorIndex > 0)
                Painter.drawArrow(g, cameraOffsetX - 8, y, 0, 4, 16777215);
        }
        // Width of ": " lets a "maxed" label start right after the colon.
        int cw = textRenderer.measureWidth(": ", 1);
        if (activeRow != null) {
            // The label takes two thirds of the column's inner width. With cameraOffsetX = 120
            // that is (88 / 3) * 2 = 58 pixels, so the value starts at x = 191.
            for (i = 0; i < 3 && i <= maxRows - 1; i++) {
                drawFrame(g, cameraOffsetX + 5, y, cameraOffsetX - 20, height);
                // A stored 2 shows as level 3, and a 3 leads to the messages[87] branch below.
                byte lvl = (byte) (collisionGrid[activeRow[cursorIndex]][i + a] + 1);
                if (lvl > 3)
                    lvl = 3;
                switch (i + a) {
                    case 0:
                        text = messages[67];
                        break;
                    case 1:
                        text = messages[68];
                        break;
                    case 2:
                        text = messages[69];
                        break;
                }
                painter.setDrawColor(g, 14540253);
                textRenderer.drawScrolling(g, text, cameraOffsetX + 12, y + 5 + 7 - textRenderer.getCharHeight(1) / 2, (cameraOffsetX - 20 - 12) / 3 * 2, 4, 1, frameCounter, 10, 0);
                if (collisionGrid[activeRow[cursorIndex]][i + a] == 3) {
                    textRenderer.drawAligned(g, ": ", cameraOffsetX + 12 + (cameraOffsetX - 20 - 12) / 3 * 2 + 1, y + 5 + 7 - textRenderer.getCharHeight(1) / 2, w, 4, 1);
                    textRenderer.drawScrolling(g, messages[87], cameraOffsetX + 12 + (cameraOffsetX - 20 - 12) / 3 * 2 + 1 + cw,
                            y + 5 + 7 - textRenderer.getCharHeight(1) / 2, (cameraOffsetX - 20 - 12) / 3 - cw, 4, 1, frameCounter, 10, 0);
                } else
                    textRenderer.drawAligned(g, new StringBuffer().append(": ").append(lvl).toString(), cameraOffsetX + 12 + (cameraOffsetX - 20 - 12) / 3 * 2 + 1, y + 5 + 7 - textRenderer.getCharHeight(1) / 2, w, 4, 1);
                y += step - 2;
            }
        }
        int vh = 0;
        y = textRenderer.getCharHeight(1) + 4 + 6;
        // Three stat rows exist, so right-column arrows appear only when fewer than three rows
        // fit.
        vh = 3;
        if (!buyMode && vh > maxRows) {
            if (cursorSub < 2)
                Painter.drawArrow(g, w - 8, u - 8, 1, 4, 16777215);
            if (cursorSub > 0)
                Painter.drawArrow(g, w - 8, y, 0, 4, 16777215);
        }
        int v2 = 0;
        if (cursorSub > maxRows - 1)
            v2 = (step - 2) * (maxRows - 1);
        else
            v2 = (step - 2) * cursorSub;
        // Only outside buy mode does the right column get the cursor frame, offset from the y
        // recomputed above.
        if (!buyMode) {
            painter.setDrawColor(g, 16711680);
            painter.drawFrame(g, cameraOffsetX + 5, y + v2 - 2, cameraOffsetX - 20, height);
        }
        // On this screen editing opens the messages[88] question, and confirmYes chooses the
        // focused answer as confirmFocus does in the shop.
        if (editing) {
            // yes/no question; the focused answer blinks red
            int boxX = (cameraOffsetX - (w / 100) * 90 / 2);
            int boxY = u / 2 - (height / 2) * 3;
            int boxW = (w / 100) * 90;
            int boxH = height * 2;
            if (boxY < textRenderer.getCharHeight(0) + 2)
                boxY = textRenderer.getCharHeight(0) + 6;
            painter.setDrawColor(g, 0);
            painter.fillBox(g, boxX, boxY, boxW, boxH);
            drawFrame(g, boxX, boxY, boxW, boxH);
            painter.setDrawColor(g, 14540253);
            String prompt = messages[88];
            textRenderer.drawScrolling(g, prompt, boxX, boxY + height / 2 - textRenderer.getCharHeight(1) / 2, boxW, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
            if (!confirmYes) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            textRenderer.drawAligned(g, messages[33], boxX + boxW / 2 - 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 8, 1);
            if (confirmYes) {
                if (frameCounter % 10 == 0)
                    painter.setDrawColor(g, 16711680);
                else
                    painter.setDrawColor(g, 16777215);
            } else
                painter.setDrawColor(g, 16777215);
            textRenderer.drawAligned(g, messages[32], boxX + boxW / 2 + 4, boxY + height / 2 + textRenderer.getCharHeight(1), w, 4, 1);
        }

        x = 0;
        painter.setClipRect(g, 0, 0, w, h);
        y = u + 2;
        a = 4;
        int ww = w - a * 2;
        int hh = h - u - (buttonImages[iconIndices[1]].getHeight() + 2) - x - 2;
        painter.setDrawColor(g, 0);
        painter.fillBox(g, a, y, ww, hh);
        drawFrame(g, a, y, ww, hh);
        painter.setDrawColor(g, 14540253);
        painter.setClipRect(g, 0, y, w, hh - 2);
        // Buy mode describes the piece via messages[72 + id]. Otherwise the selected stat is
        // described via messages[84 + cursorSub], unless blocked.
        if (activeRow != null) {
            if (buyMode)
                text = messages[72 + activeRow[cursorIndex]];
            else if (blocked)
                text = messages[93];
            else
                text = messages[84 + cursorSub];
        }
        int ln = 0;
        // With no activeRow, text stays null and becomes " " with zero lines, so the wrapped
        // branch draws a blank.
        if (text != null)
            ln = textRenderer.countLines(text, w - a * 4, 1);
        else
            text = " ";
        if (hh > textRenderer.getCharHeight(1) * ln) {
            if (text != null)
                textRenderer.drawWrapped(g, text, a * 2, y + 2, w - a * 4, 4, 1, textRenderer.getCharHeight(1), false);
        } else if (text != null)
            textRenderer.drawScrolling(g, text, a * 2, y + hh / 2 - textRenderer.getCharHeight(1) / 2, w - a * 4, 4, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
        painter.setClipRect(g, 0, 0, w, h);
        painter.setDrawColor(g, 14540253);
        a = 0;
        // a now holds the selected stat's stored value. A 3 shows "--" as the price, just as buy
        // mode does.
        if (activeRow != null)
            a = collisionGrid[activeRow[cursorIndex]][cursorSub];
        text = "";
        if (buyMode)
            text = new StringBuffer().append("$").append(gold).append(" / $--").toString();
        else if (a == 3)
            text = new StringBuffer().append("$").append(gold).append(" / $--").toString();
        else {
            text = new StringBuffer().append("$").append(gold).append(" / $").toString();
            // The price comes from rowCosts, with the row chosen by getRowOffset and the column by
            // the selected piece's id.
            a = getRowOffset();
            if (activeRow != null)
                text = new StringBuffer().append(text).append(rowCosts[a][activeRow[cursorIndex]]).toString();
        }

        textRenderer.drawScrolling(g, text, x + buttonImages[iconIndices[1]].getWidth(), h - textRenderer.getCharHeight(1) - 2, w - x - buttonImages[iconIndices[1]].getWidth() * 2, 1, 1, frameCounter * 2, cameraOffsetX, cameraOffsetX);
    }

    /**
     * Counts set entries over the whole flags array, the last entry included.
     */
    private byte countOwned() {
        byte n = 0;
        for (int i = 0; i < playerState.flags.length; i++)
            if (playerState.flags[i])
                n++;
        return n;
    }

    /**
     * Records the index of each set flag in order, skipping the last flag. columnCount must be at
     * least that number or the store overflows the array, and any slots left over stay 0.
     */
    private void buildVisibleList() {
        activeRow = new byte[columnCount];
        int w = 0;
        for (int i = 0; i < playerState.flags.length - 1; i++)
            if (playerState.flags[i]) {
                activeRow[w] = (byte) i;
                w++;
            }
    }

    /**
     * Draws nothing unless Painter.hidden is set. It then blanks the screen and centres the prompt
     * text for languageIndex 0, 1 or any other value.
     */
    private final void paintPrompt(Graphics g) {
        if (!Painter.hidden)
            return;
        setRgbPacked(g, 0);
        fillBox(g, 0, 0, screenWidth, screenHeight);
        setRgbPacked(g, 16777215);
        if (languageIndex == 0)
            textRenderer.drawAligned(g, "Press 0", cameraOffsetX - textRenderer.measureWidth("Press 0", 0) / 2, cameraOffsetY, screenWidth, 0, 0);
        else if (languageIndex == 1)
            textRenderer.drawAligned(g, "Pulsa 0", cameraOffsetX - textRenderer.measureWidth("Pulsa 0", 0) / 2, cameraOffsetY, screenWidth, 0, 0);
        else
            textRenderer.drawAligned(g, "Pressione 0", cameraOffsetX - textRenderer.measureWidth("Pressione 0", 0) / 2, cameraOffsetY, screenWidth, 0, 0);

    }

    // Inner frame plus two outer rings with cut corners.
    void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Innermost outline at the given rectangle.
        setRgb(g, 8, 78, 86);
        drawFrame2(g, x, y, w, h);
        // Grow by one pixel on every side for the first ring.
        x -= 1;
        y -= 1;
        w += 2;
        h += 2;
        setRgb(g, 81, 84, 76);
        // Lines stop one pixel short of each end, so this ring leaves its corner pixels empty.
        drawLine(g, x + 1, y, x + w - 2, y);
        drawLine(g, x + 1, y + h - 1, x + w - 2, y + h - 1);
        drawLine(g, x, y + 1, x, y + h - 2);
        drawLine(g, x + w - 1, y + 1, x + w - 1, y + h - 2);
        // The outer ring spans two pixels past the box, e.g. x = 8, w = 100 covers 6..109.
        x -= 1;
        y -= 1;
        w += 2;
        h += 2;
        setRgb(g, 63, 88, 29);
        drawLine(g, x + 2, y, x + w - 3, y);
        drawLine(g, x + 2, y + h - 1, x + w - 3, y + h - 1);
        drawLine(g, x, y + 2, x, y + h - 3);
        drawLine(g, x + w - 1, y + 2, x + w - 1, y + h - 3);
        // Single pixels set diagonally inside the outer ring's cut corners round them off.
        fillBox(g, x + 1, y + 1, 1, 1);
        fillBox(g, x + 1, y + h - 2, 1, 1);
        fillBox(g, x + w - 2, y + 1, 1, 1);
        fillBox(g, x + w - 2, y + h - 2, 1, 1);
    }

}
