/*
 * Projectile slot: pixel position and target, target cell, and its own Particle, built with it.
 */
package unnamed;

class Bullet {
    boolean active;
    byte mode;
    Particle effect;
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
        effect = new Particle(screen);
    }
}
