package unnamed;

import com.synorex.midp.CapcomMIDlet;

public class REUprisingLEMIDlet
  extends CapcomMIDlet
{
  protected GameView createScreen()
  {
    return new GameScreen(this);
  }
}
