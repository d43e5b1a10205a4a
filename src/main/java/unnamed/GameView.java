package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scene Painter drives: it receives the canvas, one load() per frame, and the canvas's paint,
 * key, pointer, visibility and resize events.
 */
public interface GameView {
    void setHost(Painter host);

    void load();

    void paint(Graphics g);

    void keyPressed(int keyCode);

    void keyRepeated(int keyCode);

    void keyReleased(int keyCode);

    void pointerPressed(int x, int y);

    void pointerReleased(int x, int y);

    void pause();

    void resume();

    void resize(int w, int h);
}
