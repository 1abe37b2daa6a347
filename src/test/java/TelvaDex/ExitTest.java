/*
 * Pauses and resumes the shared MIDlet through the emulator's MIDlet access, checks that the same
 * canvas and game thread carry on, then picks menu row 5 and waits up to three seconds for the
 * game thread to stop.
 */
package TelvaDex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void aResumeKeepsTheRunningGameAndExitEndsItsThread() throws Exception {
        final Main midlet = Phone.midlet();
        MazeCanvas game = Phone.atMenu();
        Thread thread = midlet.thread;
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        host.startApp();
        assertSame("the resumed game is the one that was paused", game, midlet.game);
        assertSame(thread, midlet.thread);
        // Row 5 is chosen by setting the field directly, and FIRE then acts on that row.
        game.selection = 5;
        Phone.press(Phone.key(Canvas.FIRE));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !midlet.thread.isAlive();
            }
        }, 3000));
    }
}
