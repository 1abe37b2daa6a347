/*
 * Must run while the shared MIDlet still shows its splash, before any test has pressed a key. Any
 * key, here DOWN, should lead through loading to the menu within four seconds.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashGivesWayToTheMenuOnAKeyPress() {
        final MazeCanvas game = Phone.game();
        assertEquals("the splash shows first", 0, game.screen);
        Phone.press(Phone.key(Canvas.DOWN));
        assertTrue("the menu follows the loading screen", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.screen == 2;
            }
        }, 4000));
    }
}
