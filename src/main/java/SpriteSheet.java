/*
 * Draws rectangular frames cut from one shared image, where each frame is a short row of x, y,
 * width and height. setData must supply the image and frame table before any draw, and the
 * mirrored flag applies a mirror transform to every later draw until it is changed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

    short[][] frames;
    Image image;
    private final int xIndex = 0;
    private final int yIndex = 1;
    private final int widthIndex = 2;
    private final int heightIndex = 3;
    private boolean mirrored = false;

    public final int getFrameX(int i) {
        return frames[i][xIndex];
    }

    public final int getFrameY(int i) {
        return frames[i][yIndex];
    }

    public final int getFrameWidth(int i) {
        return frames[i][widthIndex];
    }

    public final int getFrameHeight(int i) {
        return frames[i][heightIndex];
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setData(Image image, short[][] frames) {
        this.image = image;
        this.frames = frames;
    }

    public void clear() {
        this.frames = null;
        this.image = null;
    }

    public void draw(Graphics g, int x, int y, int i) {
        drawRegion(g, x, y, i, 0, 0, getFrameWidth(i), getFrameHeight(i));
    }

    public void drawRegion(Graphics g, int x, int y, int i, int x0, int y0, int w, int h) {
        int sx = getFrameX(i);
        int sy = getFrameY(i);
        int sw = getFrameWidth(i);
        int sh = getFrameHeight(i);
        // clip the requested region to the frame bounds
        if (x0 + w > sw) {
            // E.g. a 16-wide frame with x0 = 10 and w = 10 gives w = 6, so the draw stops at the
            // frame's right edge instead of reading a neighbouring frame on the image.
            w = sw - x0;
        }
        if (y0 + h > sh) {
            h = sh - y0;
        }
        // The offsets x0 and y0 are relative to the frame's top-left corner on the image, while x
        // and y give the top-left anchor on screen.
        g.drawRegion(image, sx + x0, sy + y0, w, h, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
    }
}
