/**
 * Mutable player fields: ground and facing flags, health, lives, state, short position and speed,
 * frame and int score.
 */
class PlayerState2 {
    boolean onGround;
    boolean facingRight;
    byte health;
    byte lives;
    byte state;
    short posX;
    short posY;
    short speed;
    byte animFrame;
    int score;

    private final Game owner;

    PlayerState2(Game owner) {
        this.owner = owner;
    }

}
