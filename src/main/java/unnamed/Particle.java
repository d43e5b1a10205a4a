package unnamed;

class Particle {
    boolean active;
    boolean visible;
    boolean paused;
    short posX;
    short posY;
    short height;
    byte state;
    byte frame;
    int time;
    byte cellX;
    byte cellY;

    Particle(GameScreen owner) {
    }
}
