/*
 * Plain mutable record of one actor's state: grid cell, animation frame and timing, action,
 * direction, health, target cell and status flags, holding the GameScreen given at construction.
 */
package unnamed;

class Actor {
    boolean active;
    byte cellX;
    byte cellY;
    byte frame;
    byte prevFrame;
    byte action;
    byte pendingState;
    int animTime;
    byte direction;
    byte type;
    byte iconKind;
    byte health;
    byte maxHealth;
    byte targetX;
    byte targetY;
    boolean paused;
    boolean cycleDone;
    boolean counted;
    long lastMoveTime;
    long actionStartTime;
    boolean dormant;
    long stateTime;
    boolean free;
    byte speed;
    private final GameScreen owner;

    Actor(GameScreen owner) {
        this.owner = owner;
    }
}
