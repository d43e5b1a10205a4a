/*
 * Base for screen widgets, holding a font, a painter, a font index and a tick counter, with
 * subclasses supplying update, load, paint and key handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    protected BitmapFont font = null;
    protected Painter painter = null;
    /**
     * Stays -1 until a constructor or setFontType supplies an index.
     */
    protected int fontType = -1;
    protected int tick = 0;

    public Widget() {
    }

    public Widget(BitmapFont font, Painter painter, int fontType) {
        this.font = font;
        this.painter = painter;
        this.fontType = fontType;
    }

    public abstract void update();

    public abstract void load();

    public abstract void paint(Graphics g);

    public abstract void handleKey(int keyCode);

    public void setFontType(int fontType) {
        this.fontType = fontType;
    }
}
