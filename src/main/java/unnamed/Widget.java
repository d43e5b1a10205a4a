package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    protected BitmapFont font = null;
    protected Painter screen = null;
    protected int index = -1;
    protected int counter = 0;

    public Widget() {
    }

    public Widget(BitmapFont font, Painter screen, int index) {
        this.font = font;
        this.screen = screen;
        this.index = index;
    }

    public abstract void update();

    public abstract void load();

    public abstract void paint(Graphics g);

    public abstract void handleKey(int keyCode);

    public void setIndex(int index) {
        this.index = index;
    }
}
