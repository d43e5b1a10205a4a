/**
 * Holds a dialog label, its glyph grid, cursor position and line spacing.
 */
class DialogState {
    String label;
    char[][] glyphs;
    byte cursorX;
    byte cursorY;
    byte lineSpacing;

    private final Game owner;

    DialogState(Game owner) {
        this.owner = owner;
    }
}
