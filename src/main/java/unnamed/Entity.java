/*
 * Two plain data holders: Entity has a grid position, display flags and an ItemData array with a
 * count of links, and ItemData has a kind, a position and open and locked flags.
 */
package unnamed;

class Entity {
    byte type;
    byte col;
    byte row;
    boolean visible;
    boolean solid;
    boolean flipped;
    boolean rotated;
    ItemData links[];
    byte linkCount;
    private final GameScreen owner;

    Entity(GameScreen owner) {
        this.owner = owner;
    }
}

class ItemData {
    byte kind;
    byte col;
    byte row;
    boolean open;
    boolean locked;

    ItemData(GameScreen owner) {
    }
}
