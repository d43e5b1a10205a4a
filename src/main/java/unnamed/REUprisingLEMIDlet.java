/*
 * MIDlet entry class whose factory method returns a new GameScreen built with this MIDlet.
 */
package unnamed;

import com.synorex.midp.CapcomMIDlet;

public class REUprisingLEMIDlet
  extends CapcomMIDlet
{
  protected GameScreen createMainScreen()
  {
    return new GameScreen(this);
  }
}
