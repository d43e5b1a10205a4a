/*
 * Shows text wrapped by BitmapFont.splitLines inside a frame built from tiled edge images and four
 * corner images, one page of lines at a time. setContent must run before paint, because it
 * computes the geometry, the split lines and the lines per page. load fills in any missing frame
 * images and is called by both the constructor and setContent. paint draws the background, the
 * frame, the visible lines from scrollOffset and blinking scroll arrows, and handleKey pages
 * through the lines. Most geometry fields are static, so the last setContent call sets the layout
 * every TextBox paints with.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBox extends Widget {
    /**
     * When true, lines are centered horizontally and the block is centered vertically around
     * centerY; otherwise lines are left aligned from textY.
     */
    private boolean centered = true;
    public int backgroundColor = 0x1d1d1d;
    public int textColor = 0xffffff;
    private static int centerX = 0;
    private static int centerY = 0;
    private static int boxWidth = 0;
    private static int boxHeight = 0;
    private static int textX = 0;
    private static int textY = 0;
    private static int textWidth = 0;
    private static int textHeight = 0;
    private static int visibleLines = 0;
    private static int padding = 0;
    private static int arrowSize = 0;
    private int lineHeight = 0;
    private int lineSpacing = 2;
    private int topTileCount = 0;
    private int sideTileCount = 0;
    private int scrollOffset = 0;
    private byte lastKey = -1;
    private String lines[] = null;
    private int lineCount = 0;
    private boolean needsLayout;
    public Image topImage = null;
    public Image bottomImage = null;
    public Image leftImage = null;
    public Image rightImage = null;
    public Image topLeftCorner = null;
    public Image topRightCorner = null;
    public Image bottomRightCorner = null;
    public Image bottomLeftCorner = null;

    /**
     * Sets padding to 5 and arrow size to 3, which are static fields shared with every other
     * TextBox.
     */
    public TextBox(Painter painter, BitmapFont font, byte fontIndex) {
        super(font, painter, fontIndex);
        this.font = font;
        fontType = fontIndex;
        lineHeight = font.getCharHeight(fontType);
        padding = 5;
        arrowSize = 3;
        load();
    }

    /**
     * Text width leaves room for the side images, padding and one pixel: a width of 120 with
     * 8-pixel sides gives 120 - 16 - 5 - 1 = 98. Lines per page are textHeight / (glyph height +
     * spacing), for example 64 / 12 = 5. Tile counts add one so a partial last tile still covers
     * the edge, and scrolling restarts at the first line. Text of more than 200 lines leaves no
     * lines.
     */
    public void setContent(String text, int cx, int cy, int width, int height, int fontIndex, int spacing, boolean center) {
        load();
        fontType = fontIndex;
        lineHeight = font.getCharHeight(fontType);
        lineSpacing = spacing;
        textWidth = width - (leftImage.getWidth() + rightImage.getWidth()) - padding - 1;
        textHeight = height - (topImage.getHeight() + bottomImage.getHeight());
        lines = font.splitLines(text, textWidth, fontType, 200);
        lineCount = lines == null ? 0 : lines.length;
        centerX = cx;
        centerY = cy;
        boxWidth = width;
        boxHeight = height;
        textX = cx - width / 2 + (leftImage.getWidth() + 1);
        textY = centerY - textHeight / 2;
        topTileCount = boxWidth / topImage.getWidth() + 1;
        sideTileCount = boxHeight / leftImage.getHeight() + 1;
        scrollOffset = 0;
        visibleLines = (byte) (textHeight / (font.getCharHeight(fontType) + lineSpacing));
        centered = center;
        needsLayout = false;
    }

    public void update() {
        tick++;
    }

    /**
     * Loads only the images still null, so repeated calls reuse what is already loaded.
     */
    public void load() {
        if (topImage == null) {
            topImage = Painter.loadImage("/img/top.png");
        }
        if (bottomImage == null) {
            bottomImage = Painter.loadImage("/img/bottom.png");
        }
        if (leftImage == null) {
            leftImage = Painter.loadImage("/img/left.png");
        }
        if (rightImage == null) {
            rightImage = Painter.loadImage("/img/right.png");
        }
        if (topLeftCorner == null) {
            topLeftCorner = Painter.loadImage("/img/corner01.png");
        }
        if (topRightCorner == null) {
            topRightCorner = Painter.loadImage("/img/corner02.png");
        }
        if (bottomRightCorner == null) {
            bottomRightCorner = Painter.loadImage("/img/corner03.png");
        }
        if (bottomLeftCorner == null) {
            bottomLeftCorner = Painter.loadImage("/img/corner04.png");
        }
    }

    /**
     * The background is filled 2 pixels beyond the inner area on each side so it meets the edge
     * images. Edge tiles are drawn under clips: the top and bottom rows exclude half a corner
     * width at each end, the side columns exclude half a corner height, and the extra tile from
     * setContent is cut off at the box edge.
     */
    public void paint(Graphics g) {
        int screenW = painter.getWidth();
        int screenH = painter.getHeight();
        painter.setDrawColor(g, backgroundColor);
        painter.fillBox(g, (centerX - boxWidth / 2) + leftImage.getWidth() - 2, (centerY - boxHeight / 2) + topImage.getHeight() - 2, (boxWidth - leftImage.getWidth()) - rightImage.getWidth() + 4, (boxHeight - topImage.getHeight()) - bottomImage.getHeight() + 4);
        painter.setClipRect(g, centerX - boxWidth / 2 + topLeftCorner.getWidth() / 2, centerY - boxHeight / 2, boxWidth - topLeftCorner.getWidth(), boxHeight);
        for (int i = 0; i < topTileCount; i++) {
            painter.drawImageAt(g, topImage, (centerX - boxWidth / 2) + i * topImage.getWidth(), centerY - boxHeight / 2, Graphics.LEFT | Graphics.TOP);
            painter.drawImageAt(g, bottomImage, (centerX - boxWidth / 2) + i * bottomImage.getWidth(), centerY + boxHeight / 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        painter.setClipRect(g, centerX - boxWidth / 2, centerY - boxHeight / 2 + bottomRightCorner.getHeight() / 2, boxWidth, boxHeight - bottomRightCorner.getHeight());
        for (int i = 0; i < sideTileCount; i++) {
            painter.drawImageAt(g, leftImage, centerX - boxWidth / 2, (centerY - boxHeight / 2) + i * leftImage.getHeight(), Graphics.LEFT | Graphics.TOP);
            painter.drawImageAt(g, rightImage, centerX + boxWidth / 2, (centerY - boxHeight / 2) + i * rightImage.getHeight(), Graphics.RIGHT | Graphics.TOP);
        }
        // The clip is reset to the full screen so the corners, centered on the frame's inner
        // corners, are drawn whole.
        painter.setClipRect(g, 0, 0, screenW, screenH);
        painter.drawImageAt(g, topLeftCorner, (centerX - boxWidth / 2) + leftImage.getWidth(), (centerY - boxHeight / 2) + topImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        painter.drawImageAt(g, topRightCorner, (centerX + boxWidth / 2) - rightImage.getWidth(), (centerY - boxHeight / 2) + topImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        painter.drawImageAt(g, bottomRightCorner, (centerX + boxWidth / 2) - leftImage.getWidth(), (centerY + boxHeight / 2) - bottomImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        painter.drawImageAt(g, bottomLeftCorner, (centerX - boxWidth / 2) + leftImage.getWidth(), (centerY + boxHeight / 2) - bottomImage.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
        painter.setDrawColor(g, textColor);
        int i = 0;
        int offset = 0;
        int count = 0;
        if (centered) {
            // count the lines that will be shown to center them vertically
            int idx = scrollOffset;
            while (idx < lineCount && count < visibleLines) {
                count++;
                idx++;
            }
            // Example: 3 lines of height 10 with spacing 2 start at centerY - 18.
            offset = centerY - count * (lineHeight + lineSpacing) / 2;
        }
        try {
            int idx = scrollOffset;
            i = 0;
            while (idx < lineCount && i < visibleLines) {
                if (centered) {
                    font.drawAligned(g, lines[idx], textX, offset + i * (lineHeight + lineSpacing), textWidth, Graphics.HCENTER, fontType);
                } else {
                    font.drawAligned(g, lines[idx], textX, textY + i * (lineHeight + lineSpacing), textWidth, Graphics.LEFT, fontType);
                }
                i++;
                idx++;
            }
        } catch (Exception e) {
        }
        // Arrows are skipped when tick is a multiple of 10, which makes them blink as update
        // advances tick. The upper arrow shows when the box is scrolled down, and the lower one
        // shows while later lines remain.
        if (tick % 10 != 0) {
            if (scrollOffset > 0) {
                Painter.drawArrow(g, textX + textWidth, textY + 1, 0, arrowSize, 0xffffff);
            }
            if (lineCount > visibleLines && scrollOffset < lineCount - visibleLines) {
                Painter.drawArrow(g, textX + textWidth, (textY + textHeight) - arrowSize - 1, 1, arrowSize, 0xffffff);
            }
        }
        painter.setClipRect(g, 0, 0, screenW, screenH);
    }

    /**
     * Codes -1 and -2 and keys 2 and 8 page up and down by visibleLines - 1, so one line of the
     * previous page stays visible; with 5 visible lines the step is 4. Paging down is allowed only
     * while scrollOffset is below lineCount - visibleLines, and the step may pass that limit,
     * leaving a shorter last page.
     */
    public void handleKey(int keyCode) {
        if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
            scrollOffset -= visibleLines - 1;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
            if (scrollOffset < lineCount - visibleLines) {
                scrollOffset += visibleLines - 1;
            }
        }
    }

    public int getVisibleLines() {
        return visibleLines;
    }
}
