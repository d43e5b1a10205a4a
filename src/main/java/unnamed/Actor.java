package unnamed;

class Settings {
    boolean soundOn;
    byte musicVolume;
    byte difficulty;
    byte language;
    byte fontSize;
    byte speed;
    byte lives;
    int score;
    byte level;
    byte stage;
    byte mode;
    byte theme;
    byte inputScheme;
    byte layout;
    byte hudScale;
    boolean paused;
    boolean debugMode;
    boolean dirty;
    long startTime;
    long lastTime;
    boolean online;
    long timeout;
    boolean locked;
    byte retries;
    private final GameScreen owner;

    Settings(GameScreen owner) {
        this.owner = owner;
    }
}
