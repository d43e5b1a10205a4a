package unnamed;

class Bullet {
    boolean active;
    byte mode;
    Particle codec;
    long spawnTime;
    byte owner;
    int destCellX;
    int destCellY;
    short posX;
    short posY;
    short destX;
    short destY;
    short distance;

    Bullet(GameScreen screen) {
        codec = new Particle(screen);
    }
}
