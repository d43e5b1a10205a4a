package unnamed;

class Entity {
    byte type;
    byte state;
    byte direction;
    boolean visible;
    boolean solid;
    boolean flipped;
    boolean active;
    ItemData animations[];
    byte frame;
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
