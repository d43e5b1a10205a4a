/*
 * Base for menus drawn as widgets: it holds the item strings, the chosen index and a finished flag
 * that stays set until clearFinished, and leaves layout, reset, centring and item text to
 * subclasses. The no-argument constructor leaves screen size and choice at 0. The flags int is a
 * bit set handled through four helpers, each taking a byte mask.
 */
package unnamed;

public abstract class MenuScreen
  extends Widget
{
  protected String[] items = null;

  protected byte selected = 0;
  protected byte itemCount = -1;
  protected boolean finished = false;
  protected int screenWidth = 0;
  protected int screenHeight = 0;
  int flags;

  public MenuScreen() {
  }
  
  public MenuScreen(BitmapFont font, int width, int height, Painter painter) {
	  super(font, painter, 0);
	  selected = 0;
	  screenWidth = width;
	  screenHeight = height;
  }
  
  /**
   * No range check: any byte, negative ones too, becomes the choice.
   */
  public void setChoice(byte selected) {
    this.selected = selected;
  }

  public byte getChoice() {
    return this.selected;
  }

  public boolean isFinished()
  {
    return this.finished;
  }

  public void clearFinished()
  {
    finished = false;
  }

// bitfield methods /////////////////////////////////////////////////
  protected void setFlag(byte flag) {
    // The byte mask widens to int with its sign, so a negative mask also sets bits 8 to 31.
    flags |= flag;
  }
  protected void clearFlag(byte flag) {
    flags &= ~flag;
  }
  protected boolean hasFlag(byte flag) {
    return (flags & flag) != 0;
  }
  protected void clearFlags() {
    flags = 0;
  }
/////////////////////////////////////////////////////////////////////

  public abstract void layoutMenu(String[] items, int cx, int cy, int visible, int w, int h, int gap, int fontType, byte mode, boolean allowSpecialKey, boolean useShortText);

  public abstract void reset();

  public abstract void setCenterY(int y);

  public abstract int totalHeight();

  public abstract void setItem(String item, int index);
}
