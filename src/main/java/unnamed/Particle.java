/*
 * Effect slot: screen position, height, kind, frame, timer and its board cell.
 */
package unnamed;

class Particle {
    boolean active;
    boolean visible;
    boolean paused;
    short posX;
    short posY;
    short height;
    byte kind;
    byte frame;
    int time;
    byte cellX;
    byte cellY;

    Particle(GameScreen owner) {
    }
}
