package unnamed;

/**
 * Soft and centre key codes shared by the canvas scenes and menus; the defaults are the usual
 * MIDP handset codes, and CapcomMIDlet replaces each one the descriptor sets to a nonzero value.
 */
public class KeyCodes {
    public static int SOFT_LEFT = -6;
    public static int SOFT_RIGHT = -7;
    public static int centerKey = -5;
}
