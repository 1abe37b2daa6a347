/*
 * Keeps one started MIDlet for the whole test JVM and gives tests its canvas, key presses and
 * polling waits on conditions. The presses pause so the game thread can see them. atMenu brings
 * the shared game back to its menu before a test uses it. offscreen builds a second canvas that
 * tests step by hand.
 */
package TelvaDex;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.nokia.mid.ui.FullCanvas;

/**
 * Starts the MIDlet once per test JVM the way the emulator does, with an in-memory record store,
 * and presses the device's keys on its canvas.
 */
final class Phone {

    static final int SOFT_LEFT = FullCanvas.KEY_SOFTKEY1;
    static final int SOFT_RIGHT = FullCanvas.KEY_SOFTKEY2;

    private static Main midlet;

    /**
     * Synchronized and cached, so the emulator starts only once however many test classes ask. The
     * cast to Main relies on the MIDlet being loaded by the system class loader that the tests
     * also use.
     */
    static synchronized Main midlet() {
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "TelvaDex.Main"});
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    static MazeCanvas game() {
        return midlet().game;
    }

    /** The key code that the device sends for a game action such as Canvas.FIRE. */
    static int key(int gameAction) {
        return game().getKeyCode(gameAction);
    }

    /**
     * Each 120 ms pause lets the game thread run frames that see the key go down and then up.
     */
    static void press(int keyCode) {
        game().keyPressed(keyCode);
        pause(120);
        game().keyReleased(keyCode);
        pause(120);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to the given time for the condition; false if it never held. */
    static boolean waitFor(Condition c, long ms) {
        // The condition is checked before the deadline, so it is checked at least once even when
        // ms is 0.
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    /** Fails unless the running game shows the screen within a few seconds. */
    static void untilScreen(final int screen) {
        Assert.assertTrue("screen " + screen + " shows", waitFor(new Condition() {
            public boolean holds() {
                return game().screen == screen;
            }
        }, 5000));
    }

    /** Brings the running game to the main menu, past the splash if it still shows. */
    static MazeCanvas atMenu() {
        final MazeCanvas game = game();
        if (game.screen == 0) {
            press(key(Canvas.FIRE));
        }
        // The wait's result is ignored; if the menu never shows within ten seconds, the caller's
        // own checks fail later.
        waitFor(new Condition() {
            public boolean holds() {
                return game.screen == 2 && !game.inGame;
            }
        }, 10000);
        return game;
    }

    /**
     * A second canvas that no thread runs, for driving screens frame by frame: it has a store of
     * its own and the images that the running game loaded at its loading screen.
     */
    static MazeCanvas offscreen() {
        MazeCanvas game = atMenu();
        MazeCanvas copy = new MazeCanvas(midlet());
        copy.progress = new HighScoreStore();
        try {
            for (Field f : MazeCanvas.class.getDeclaredFields()) {
                // Copies every Image field and one-dimensional Image array field by reference, so
                // both canvases share the same images and arrays.
                if (f.getType().getName().startsWith("[Ljavax.microedition.lcdui.Image")
                        || f.getType().getName().equals("javax.microedition.lcdui.Image")) {
                    f.set(copy, f.get(game));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return copy;
    }
}
