/*
 * Draws rectangular frames cut from one image, where each row of frames gives a frame's x, y,
 * width and height within that image. setData must be called before any draw, and release drops
 * both references. drawFrameRegion draws a sub-rectangle of a frame and trims it so it never
 * reaches past the frame's right or bottom edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet {
    Image image;
    short frames[][];
    /**
     * Column positions inside each frames row.
     */
    private final int xColumn = 0;
    private final int yColumn = 1;
    private final int widthColumn = 2;
    private final int heightColumn = 3;

    public final int getFrameX(int frameIndex) {
        return frames[frameIndex][xColumn];
    }

    public final int getFrameY(int frameIndex) {
        return frames[frameIndex][yColumn];
    }

    public final int getFrameWidth(int frameIndex) {
        return frames[frameIndex][widthColumn];
    }

    public final int getFrameHeight(int frameIndex) {
        return frames[frameIndex][heightColumn];
    }

    public void setData(Image img, short frameData[][]) {
        image = img;
        frames = frameData;
    }

    public void release() {
        frames = null;
        image = null;
    }

    public void drawFrame(Graphics g, int x, int y, int frameIndex) {
        drawFrameRegion(g, x, y, frameIndex, 0, 0, getFrameWidth(frameIndex), getFrameHeight(frameIndex));
    }

    /**
     * srcX and srcY are relative to the frame. Example: a 16-wide frame with srcX 10 and width 10
     * draws only 6 columns.
     */
    public void drawFrameRegion(Graphics g, int x, int y, int frameIndex, int srcX, int srcY, int width, int height) {
        int frameX = getFrameX(frameIndex);
        int frameY = getFrameY(frameIndex);
        int frameWidth = getFrameWidth(frameIndex);
        int frameHeight = getFrameHeight(frameIndex);
        if (srcX + width > frameWidth) {
            width = frameWidth - srcX;
        }
        if (srcY + height > frameHeight) {
            height = frameHeight - srcY;
        }
        g.drawRegion(image, frameX + srcX, frameY + srcY, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
