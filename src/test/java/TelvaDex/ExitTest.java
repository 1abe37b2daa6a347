package TelvaDex;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitEndsTheGameThread() {
        final Main midlet = Phone.midlet();
        MazeCanvas game = Phone.atMenu();
        game.selection = 5;
        Phone.press(Phone.key(Canvas.FIRE));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !midlet.thread.isAlive();
            }
        }, 3000));
    }
}
