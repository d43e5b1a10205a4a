package unnamed;

public abstract class Actor
  extends Widget
{
  protected String[] texts = null;

  protected byte state = 0;
  protected byte facing = -1;
  protected boolean dirty = false;
  protected int posX = 0;
  protected int posY = 0;
  int flags;

  public Actor() {
  }
  
  public Actor(BitmapFont font, int x, int y, Painter view) {
	  super(font, view, 0);
	  state = 0;
	  posX = x;
	  posY = y;
  }
  
  public void setState(byte state) {
    this.state = state;
  }

  public byte getState() {
    return this.state;
  }

  public boolean isDirty()
  {
    return this.dirty;
  }

  public void clearDirty()
  {
    dirty = false;
  }

// bitfield methods /////////////////////////////////////////////////
  protected void setFlag(byte flag) {
    flags |= flag;
  }
  protected void clearFlag(byte flag) {
    flags &= ~flag;
  }
  protected boolean hasFlag(byte flag) {
    return (flags & flag) != 0;
  }
/////////////////////////////////////////////////////////////////////
  
}
