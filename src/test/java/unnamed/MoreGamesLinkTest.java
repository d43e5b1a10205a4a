/*
 * Checks the More Games entry on a MIDlet set up by MainMenuScreensTest's toMainMenu, reusing its
 * helpers and its proxy, which records the requested URL and can make the request fail. The
 * failing case runs first, in name order, because the handled case ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.MainMenuScreensTest.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The More Games entry: the descriptor's URL goes to the platform; success ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoreGamesLinkTest {

    @BeforeClass
    public static void start() throws Exception {
        toMainMenu();
    }

    @Test
    public void a_failedLinkShowsItsNotice() throws Exception {
        // Set before choosing so the proxy throws, and cleared at the end so b gets a handled
        // request.
        failRequest = true;
        choose(MORE_GAMES);
        Emulator.awaitScreen(8);
        choose(1);
        assertEquals("http://localhost:8080/", requested);
        assertEquals(1, GameScreen.subState);
        assertTrue(dialogText().startsWith(english[63].substring(0, 10)));
        assertFalse(destroyed);
        Emulator.tap(-7);
        Emulator.awaitScreen(4);
        failRequest = false;
    }

    @Test
    public void b_handledLinkEndsTheMidlet() throws Exception {
        choose(MORE_GAMES);
        Emulator.awaitScreen(8);
        requested = null;
        moveTo(1);
        fireAndAwaitEnd();
        assertEquals("http://localhost:8080/", requested);
    }
}
