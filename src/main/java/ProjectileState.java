/**
 * Mutable projectile fields: byte velocity, alive and visible flags, short lifetime and damage.
 */
class ProjectileState {
    byte vx;
    byte vy;
    boolean alive;
    boolean visible;
    short lifetime;
    short damage;


    private final Game owner;

    ProjectileState(Game owner) {
        this.owner = owner;
    }
}
