/*
 * Each test loads one level file into an offscreen canvas and runs its frames on the test thread,
 * so the ball's position and speed can be set, stepped and read without racing a game thread. hold
 * presses a key, steps frames until a condition holds or the frames run out, then releases the
 * key. ballAt turns a board point in level units into ball coordinates.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Plays the level files on a canvas of their own that no thread runs, frame by frame through
 * updateGame and paint, with the running game's images.
 */
public class LevelsTest {

    private Graphics screen;

    /**
     * Pads one-digit levels with a zero: 7 gives /level07.lev, and 12 gives /level12.lev.
     */
    private static String path(int level) {
        return "/level" + (level < 10 ? "0" : "") + level + ".lev";
    }

    private MazeCanvas play(int level) throws Exception {
        MazeCanvas c = Phone.offscreen();
        this.screen = Image.createImage(c.getWidth(), c.getHeight()).getGraphics();
        // currentLevel is counted from zero, while level files are numbered from 1.
        c.progress.currentLevel = level - 1;
        c.loadLevel(path(level));
        return c;
    }

    /** Puts the ball at rest on a board point given in level units. */
    private static void ballAt(MazeCanvas c, int x, int y) {
        // Multiplies before dividing by 13 so integer division loses little: the level point (-39,
        // 69) becomes (-3000, 5307), and -69 becomes -5307 because division truncates toward zero.
        c.ballX = x * 1000 / 13;
        c.ballY = y * 1000 / 13;
    }

    /** Holds a key (a game action, or 0 for none) until the condition holds or the frames run out. */
    private boolean hold(MazeCanvas c, int action, int frames, Phone.Condition until) {
        if (action != 0) {
            c.keyPressed(c.getKeyCode(action));
        }
        boolean met = false;
        // The condition is checked after each frame's update and paint, and the loop stops at the
        // first frame where it holds.
        for (int i = 0; i < frames && !met; i++) {
            c.updateGame();
            c.paint(this.screen);
            met = until != null && until.holds();
        }
        // The key is released even when the condition ended the loop early, so the next hold
        // starts with no key down.
        if (action != 0) {
            c.keyReleased(c.getKeyCode(action));
        }
        return met;
    }

    private static double distance(MazeCanvas c, Actor a) {
        return Math.hypot(c.ballX - a.scaledX, c.ballY - a.scaledY);
    }

    @Test
    public void levelOneIsPlayedIntoTheExitWithTheArrowKeys() throws Exception {
        final MazeCanvas c = play(1);
        // A fixed route of five tilts, each held for 200 frames, is expected to roll the ball from
        // the start into the exit.
        int[] way = {Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT};
        for (int action : way) {
            hold(c, action, 200, null);
        }
        assertTrue("the ball sank into the exit", c.levelComplete);
        assertTrue("the time is kept", c.progress.times[0] >= 0);
        assertEquals("level 2 is open", 1, c.progress.lastOpenLevel);
    }

    @Test
    public void aWallStopsTheBallAndItBouncesBack() throws Exception {
        final MazeCanvas c = play(1);
        final int wallTop = c.walls[4].startY[0];
        final int[] lowest = {c.ballY};
        final boolean[] bounced = {false};
        // The condition never holds, so all 120 frames run; it only records the lowest ball Y and
        // whether the ball ever moved upward.
        hold(c, Canvas.DOWN, 120, new Phone.Condition() {
            public boolean holds() {
                lowest[0] = Math.max(lowest[0], c.ballY);
                bounced[0] |= c.ballVelY < 0;
                return false;
            }
        });
        assertTrue("it bounced", bounced[0]);
        assertTrue("it stayed above the wall", lowest[0] < wallTop);
    }

    @Test
    public void theLeftEdgeOfAFallingBallStopsOnTheTopOfAThinWall() throws Exception {
        final MazeCanvas c = play(1);
        // One wall, two level units wide; its top rail runs from startX[0] to startX[1].
        c.walls = new Bounds[] {new Bounds(0, 0, 2, 20)};
        c.lowerRails = new MazeCell[] {new MazeCell(0, 0, 0, 0, 0, 2, 0, 0)};
        // The other rail lists are emptied, so this one rail is the only thing the ball can hit.
        c.upperRails = c.leftRails = c.rightRails = new MazeCell[0];
        // Down and to the right: the wall passes between the ball's rays, and the left one would
        // end inside it.
        c.ballX = 200;
        c.ballY = -100;
        c.ballVelX = 416;
        c.ballVelY = 260;
        // One frame with no key held: the ball's Y must stay at -100, so the rail stopped the ball
        // before it moved down at all.
        hold(c, 0, 1, null);
        assertEquals("it stays above the wall", -100, c.ballY);
        assertTrue("and bounces back up", c.ballVelY < 0);
    }

    @Test
    public void aTrapHoleHoldsTheBallUntilAShakeFreesIt() throws Exception {
        final MazeCanvas c = play(2);
        final Actor trap = c.holes[0];
        assertEquals(0, trap.type);
        // The ball starts 300 units to the right of the trap, and the board is then tilted to the
        // right, away from the trap.
        c.ballX = trap.scaledX + 300;
        c.ballY = trap.scaledY;
        hold(c, Canvas.RIGHT, 100, null);
        // A distance of exactly 0 means the trap pulled the ball onto its centre and held it there
        // against the tilt.
        assertTrue("held while the board is tilted", c.ballSinking && distance(c, trap) == 0);
        // FIRE is pressed and not released; the shake it starts should let the right tilt carry
        // the ball more than 800 units away.
        c.keyPressed(c.getKeyCode(Canvas.FIRE));
        assertTrue("a shake frees it", hold(c, Canvas.RIGHT, 400, new Phone.Condition() {
            public boolean holds() {
                return distance(c, trap) > 800;
            }
        }));
    }

    @Test
    public void aTeleportHoleSendsTheBallToItsTargetNearTheExit() throws Exception {
        final MazeCanvas c = play(3);
        Actor teleport = c.holes[0];
        assertEquals(2, teleport.type);
        c.ballX = teleport.scaledX + 800;
        c.ballY = teleport.scaledY;
        assertTrue("it sinks", hold(c, Canvas.LEFT, 100, new Phone.Condition() {
            public boolean holds() {
                return c.teleport.active;
            }
        }));
        // A hundred frames without a key let the teleport finish before the ball's position is
        // compared with the target.
        hold(c, 0, 100, null);
        assertEquals(teleport.scaledTargetX, c.ballX);
        assertEquals(teleport.scaledTargetY, c.ballY);
        assertTrue("the exit is near", hold(c, Canvas.RIGHT, 100, new Phone.Condition() {
            public boolean holds() {
                return c.levelComplete;
            }
        }));
    }

    @Test
    public void theKeyOpensTheDoorToTheExit() throws Exception {
        final MazeCanvas c = play(4);
        // key.index picks the wall that acts as the door, and below is that wall's second startY,
        // the line the ball must pass.
        final Bounds door = c.walls[c.key.index];
        final int below = door.startY[1];
        ballAt(c, -69, 0);
        c.ballY = c.key.scaledY;
        Phone.Condition passed = new Phone.Condition() {
            public boolean holds() {
                return c.ballY > below;
            }
        };
        assertFalse("the closed door stops the ball", hold(c, Canvas.DOWN, 100, passed));
        assertTrue("the key is touched", hold(c, Canvas.RIGHT, 100, new Phone.Condition() {
            public boolean holds() {
                return c.key.running;
            }
        }));
        // Rolling back left for 150 frames gives the door time to slide open before the ball tries
        // again.
        hold(c, Canvas.LEFT, 150, null);
        assertTrue("the door slid open", hold(c, Canvas.DOWN, 100, passed));
    }

    @Test
    public void theMagnetPullsTheBallIntoTheExitBeneathIt() throws Exception {
        final MazeCanvas c = play(5);
        assertTrue(c.magnet.present);
        // No key is held, so the magnet alone must carry the ball into the exit within 300 frames.
        ballAt(c, -39, 69);
        assertTrue("the level board lets the magnet pull", hold(c, 0, 300, new Phone.Condition() {
            public boolean holds() {
                return c.levelComplete;
            }
        }));
    }

    @Test
    public void allThirtyLevelsLoadWholeAndDraw() throws Exception {
        MazeCanvas c = play(1);
        for (int level = 1; level <= 30; level++) {
            c.loadLevel(path(level));
            assertNotNull(path(level), c.lowerRails);
            // Adds up the expected file length from what was loaded. It counts fixed parts, 2 for
            // a present magnet or 1 otherwise, and 5 or 1 depending on key.index. It then adds 4
            // per wall, 5 for each type-2 hole and 3 for other holes, and 8 per rail.
            int size = 2 + (c.magnet.present ? 2 : 1) + (c.key.index != 1000 ? 5 : 1) + 1 + 4 * c.walls.length + 1 + 4;
            for (Actor h : c.holes) {
                size += h.type == 2 ? 5 : 3;
            }
            size += 8 * (c.upperRails.length + c.rightRails.length + c.leftRails.length + c.lowerRails.length);
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path(level)));
            int read = 0;
            // Counts every byte of the file, so the equality shows that the loaded counts account
            // for the whole file.
            while (in.read() >= 0) {
                read++;
            }
            assertEquals(path(level) + " is read to its end", read, size);
            hold(c, Canvas.DOWN, 2, null);
        }
    }
}
