/*
 * Each test starts at the menu of the one running MIDlet and drives it with key presses. It polls
 * the canvas and store fields from the test thread while the game thread changes them. startLevel
 * opens a level by lowering the store's lock, finishLevel parks the ball on the exit, and toMenu
 * leaves for the menu. Every test ends at the menu so the next test finds the game there.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** Pause, save, level and game complete, played with the keys on the running MIDlet. */
public class GameTest {

    private MazeCanvas game;

    @Before
    public void atMenu() {
        game = Phone.atMenu();
    }

    /**
     * Polls for up to five seconds and fails with the given text if the condition never holds.
     */
    private void until(String what, Phone.Condition c) {
        assertTrue(what, Phone.waitFor(c, 5000));
    }

    /** Chooses a level in the level list; levels up to the first unplayed one are open. */
    private void startLevel(final int level) {
        // Setting the last open level to level minus one makes the chosen level open. The second
        // FIRE is expected to start it, so the list's cursor must start on that level; for
        // example, startLevel(30) is awaited as currentLevel 29.
        game.progress.lastOpenLevel = level - 1;
        game.selection = 0;
        Phone.press(Phone.key(Canvas.FIRE));
        until("the level list shows", new Phone.Condition() {
            public boolean holds() {
                return game.screen == 3;
            }
        });
        Phone.press(Phone.key(Canvas.FIRE));
        until("level " + level + " starts", new Phone.Condition() {
            public boolean holds() {
                return game.inGame && game.progress.currentLevel == level - 1;
            }
        });
    }

    /** Puts the ball on the exit hole and waits for the result screen to take keys. */
    private void finishLevel() {
        // When several holes have type 1, the last one in the array is taken as the exit.
        Actor exit = null;
        for (Actor hole : game.holes) {
            if (hole.type == 1) {
                exit = hole;
            }
        }
        final Actor target = exit;
        until("the ball sinks into the exit", new Phone.Condition() {
            public boolean holds() {
                // The game thread keeps moving the ball between polls, so every poll stops the
                // ball and puts it back on the exit until the level counts as complete.
                game.ballVelX = game.ballVelY = 0;
                game.ballX = target.scaledX;
                game.ballY = target.scaledY;
                return game.levelComplete;
            }
        });
        until("the result screen slides in", new Phone.Condition() {
            public boolean holds() {
                // A set letterW is taken as the sign that the result screen is ready for keys.
                return game.letterW != null;
            }
        });
    }

    /** The right soft key leaves a level, or the result screen of one, for the menu. */
    private void toMenu() {
        Phone.press(Phone.SOFT_RIGHT);
        until("the menu shows", new Phone.Condition() {
            public boolean holds() {
                return game.screen == 2 && !game.inGame;
            }
        });
    }

    @Test
    public void theLeftSoftKeyPausesTheClockAndResumesIt() {
        startLevel(1);
        // Lets the clock run for a moment so there is a time for the pause to freeze.
        Phone.pause(300);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(game.progress.hasSavedGame);
        long clock = game.progress.playTime;
        Phone.pause(1000);
        assertEquals("the clock stops", clock, game.progress.playTime);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(200);
        assertFalse(game.progress.hasSavedGame);
        // The bounds show that the paused second was not counted; only the 200 ms wait and the
        // press delays add to the clock.
        assertTrue("the clock goes on from where it stopped",
                game.progress.playTime > clock && game.progress.playTime < clock + 1000);
        toMenu();
    }

    @Test
    public void theRightSoftKeySavesAndContinueRestoresAfterARestart() {
        startLevel(1);
        int start = game.ballX;
        // keyPressed and keyReleased are called directly because Phone.press would release the key
        // after 120 ms, and here the key is held for three seconds.
        game.keyPressed(Phone.key(Canvas.RIGHT));
        Phone.pause(3000);
        game.keyReleased(Phone.key(Canvas.RIGHT));
        Phone.pause(1000);
        toMenu();
        assertEquals("the cursor is on Continue", 1, game.selection);

        // A new store reads the record store back, as the MIDlet would after a restart.
        game.progress = new HighScoreStore();
        assertTrue(game.progress.hasSavedGame);
        int x = game.progress.savedBallX;
        long clock = game.progress.playTime;
        assertTrue("the ball had rolled", x > start + 1000);
        Phone.press(Phone.key(Canvas.FIRE));
        until("the saved level goes on", new Phone.Condition() {
            public boolean holds() {
                return game.inGame;
            }
        });
        // Allows 300 units of drift, since the game thread may move the ball between the restore
        // and this check.
        assertTrue("the ball is back where it was", Math.abs(game.ballX - x) < 300);
        assertTrue("the clock goes on", game.progress.playTime >= clock);
        toMenu();
    }

    @Test
    public void aFinishedLevelLeadsToTheNextOrToTheMenu() {
        startLevel(1);
        finishLevel();
        assertTrue(game.progress.times[0] >= 0);
        // On the result screen, the left soft key goes on to the next level.
        Phone.press(Phone.SOFT_LEFT);
        until("level 2 starts", new Phone.Condition() {
            public boolean holds() {
                return game.progress.currentLevel == 1 && game.inGame && !game.levelComplete;
            }
        });
        finishLevel();
        toMenu();
    }

    @Test
    public void theLastLevelEndsInFireworksTheClosingTextAndTheForm() {
        final Main midlet = Phone.midlet();
        final Display display = Display.getDisplay(midlet);
        startLevel(30);
        finishLevel();
        assertTrue("fireworks", game.lastLevel && game.fireworks != null);
        Phone.press(Phone.SOFT_LEFT);
        until("the closing text shows", new Phone.Condition() {
            public boolean holds() {
                return game.screen == 8 && !game.inGame;
            }
        });
        Phone.press(Phone.SOFT_LEFT);
        until("the form shows", new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() == midlet.form;
            }
        });

        // An email made only of spaces must be refused: the form shows an alert and no name is
        // stored.
        midlet.nameField.setString("Ann Lee");
        midlet.emailField.setString("  ");
        midlet.commandAction(midlet.okCommand, midlet.form);
        assertTrue("an alert asks for both", display.getCurrent() instanceof Alert);
        assertNull(game.progress.playerName);

        midlet.emailField.setString("ann@example.org");
        midlet.commandAction(midlet.okCommand, midlet.form);
        // Accepting the form sets screen 7 at once, while the display switches back to the canvas
        // later.
        assertEquals(7, game.screen);
        until("the score prompt shows", new Phone.Condition() {
            public boolean holds() {
                return display.getCurrent() == game;
            }
        });
        HighScoreStore stored = new HighScoreStore();
        // The stored name has its space turned into an underscore.
        assertEquals("Ann_Lee", stored.playerName);
        assertEquals("ann@example.org", stored.playerEmail);
        // The right soft key answers No to the score prompt, so the game returns to the menu
        // without sending.
        Phone.press(Phone.SOFT_RIGHT);
        until("No returns to the menu", new Phone.Condition() {
            public boolean holds() {
                return game.screen == 2;
            }
        });
    }
}
