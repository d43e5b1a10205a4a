package unnamed;

/**
 * The player's state: its unit, which of the six weapons it owns (owned), their ammunition, the
 * current weapon (currentWeapon, 127 = none) and the item chosen with it.
 */
class PlayerState {
    Actor actor;
    boolean[] owned = new boolean[6];
    byte[] ammunition = new byte[6];
    byte currentWeapon;
    byte selectedItem;
    byte position;
    byte stage;
    boolean active;
    boolean turnRight;
    boolean turnLeft;
    boolean turnBack;

    PlayerState(GameScreen owner) {
        actor = new Actor(owner);
    }
}
