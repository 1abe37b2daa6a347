/*
 * Each test starts at the shared MIDlet's menu with the cursor on the first row. It presses keys
 * through Phone and reads the canvas and store fields that the game thread changes. The same
 * MIDlet serves every test class, so any state a test leaves behind carries over.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The menu and the screens it opens, played with the keys on the running MIDlet. */
public class MenuTest {

    private MazeCanvas game;

    @Before
    public void atMenu() {
        game = Phone.atMenu();
        game.selection = 0;
    }

    @Test
    public void upAndDownSkipContinueWithoutASavedGame() {
        // Without a saved game, DOWN from row 0 skips Continue on row 1 and lands on row 2.
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(2, game.selection);
        Phone.press(Phone.key(Canvas.UP));
        assertEquals(0, game.selection);
        // With a saved game, Continue can be reached again.
        game.progress.hasSavedGame = true;
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(1, game.selection);
        // Puts back the flag and the cursor, because later tests use the same MIDlet.
        game.progress.hasSavedGame = false;
        game.selection = 0;
    }

    @Test
    public void lockedLevelsDoNothingAndBackReturnsToTheMenu() {
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.untilScreen(3);
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(1, game.selection);
        // FIRE on row 1 of the level list is expected to do nothing, since that level is locked.
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals(3, game.screen);
        assertFalse(game.inGame);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }

    @Test
    public void optionsToggleAndAreSavedOnLeaving() {
        game.selection = 3;
        Phone.press(Phone.SOFT_LEFT);
        Phone.untilScreen(4);
        boolean outlines = game.progress.extraEffectOn;
        Phone.press(Phone.key(Canvas.FIRE));
        assertEquals(!outlines, game.progress.extraEffectOn);
        // Without a time on the last level the turbo row cannot be reached, so the cursor stays on
        // 0.
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals("turbo cup waits for a time on the last level", 0, game.selection);

        // A time in the last slot unlocks turbo cup, and a saved game is set so the test can see
        // turbo cup drop it.
        game.progress.times[game.progress.slotCount - 1] = 100;
        game.progress.hasSavedGame = true;
        Phone.press(Phone.key(Canvas.DOWN));
        assertEquals(1, game.selection);
        Phone.press(Phone.key(Canvas.FIRE));
        assertTrue(game.progress.turboCupOn);
        assertFalse("turbo cup drops the saved game", game.progress.hasSavedGame);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
        // A new store reads back what leaving the options saved.
        HighScoreStore stored = new HighScoreStore();
        assertEquals(!outlines, stored.extraEffectOn);
        assertTrue(stored.turboCupOn);
    }

    @Test
    public void helpTurnsPagesAndFireGoesBack() {
        game.selection = 4;
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.untilScreen(5);
        // RIGHT and LEFT turn the help pages, and the page number is kept in selection.
        Phone.press(Phone.key(Canvas.RIGHT));
        assertEquals(1, game.selection);
        Phone.press(Phone.key(Canvas.LEFT));
        assertEquals(0, game.selection);
        Phone.press(Phone.key(Canvas.FIRE));
        Phone.untilScreen(2);
        assertEquals("the cursor stays on Help", 4, game.selection);
    }
}
