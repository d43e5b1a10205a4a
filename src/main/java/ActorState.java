/**
 * Mutable per-actor direction, frame and flag fields, bound to an owning Game.
 */
class ActorState {
    byte dirX;
    byte dirY;
    byte frame;
    boolean active;
    boolean flipped;

    private final Game owner;

    ActorState(Game owner) {
        this.owner = owner;
    }
}
