package unnamed;

/**
 * The player's state: its unit, which of the six weapons it owns (flags), their ammo (values), the
 * current weapon (currentWeapon, 127 = none) and the item chosen with it.
 */
class PlayerState {
    Actor actor;
    boolean[] flags = new boolean[6];
    byte[] values = new byte[6];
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
