/*
 * Each test starts from an empty record store and a fresh HighScoreStore. A second HighScoreStore
 * built on the same record store shows what a restart would read back.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The record store "main_game": what a restart reads back, and the rules over the times. */
public class StoreTest {

    private HighScoreStore store;

    @Before
    public void emptyStore() {
        // Starts the emulator first, which provides the record store; deleting a store that does
        // not exist throws, and that is ignored.
        Phone.midlet();
        try {
            RecordStore.deleteRecordStore("main_game");
        } catch (Exception e) {
        }
        store = new HighScoreStore();
    }

    @Test
    public void everythingSurvivesARestart() {
        store.currentLevel = 0;
        // A time on level 0 also opens level 1.
        store.recordTime(42);
        store.currentLevel = 3;
        store.savedBallX = 1200;
        store.savedBallY = -800;
        store.savedBallVelX = 5;
        store.savedBallVelY = -7;
        store.keyTaken = true;
        store.playTime = 65000L;
        store.saveGameState(true);
        store.extraEffectOn = false;
        store.turboCupOn = true;
        store.saveSettings();
        store.playerName = "Ann";
        store.playerEmail = "ann@example.org";
        store.saveNames();
        store.parseHighScores("Ann,120;Bob,95;");
        store.saveHighScores();

        HighScoreStore restarted = new HighScoreStore();
        assertEquals(42, restarted.times[0]);
        assertEquals("the first unplayed level opens", 1, restarted.lastOpenLevel);
        assertTrue(restarted.hasSavedGame);
        assertEquals(3, restarted.currentLevel);
        assertEquals(1200, restarted.savedBallX);
        assertEquals(-800, restarted.savedBallY);
        assertEquals(5, restarted.savedBallVelX);
        assertEquals(-7, restarted.savedBallVelY);
        assertTrue(restarted.keyTaken);
        assertEquals(65000L, restarted.playTime);
        assertEquals(false, restarted.extraEffectOn);
        assertEquals(true, restarted.turboCupOn);
        assertEquals("Ann", restarted.playerName);
        assertEquals("ann@example.org", restarted.playerEmail);
        // The table is read back through an explicit loadHighScores call.
        restarted.loadHighScores();
        assertEquals("Bob", restarted.names[1]);
        assertEquals(95, restarted.scores[1]);
        // Slots the table did not fill hold the name Nobody and the score -1.
        assertEquals("Nobody", restarted.names[2]);
        assertEquals(-1, restarted.scores[2]);
    }

    @Test
    public void aBestTimeIsOnlyBeatenByALowerOne() {
        store.currentLevel = 0;
        store.recordTime(50);
        // 60 is slower than the best time of 50, so it is not kept.
        store.recordTime(60);
        assertEquals(50, store.times[0]);
        store.recordTime(30);
        assertEquals(30, store.times[0]);
        assertEquals(1, store.lastOpenLevel);
    }

    @Test
    public void theAverageStopsAtTheFirstUnplayedLevel() {
        assertEquals(-1, store.averageTime());
        store.times[0] = 30;
        store.times[1] = 45;
        store.times[2] = 50;
        store.times[4] = 1000;
        // (30 + 45 + 50) / 3 is 125 / 3, which truncates to 41. The 1000 at index 4 is not counted
        // because index 3 has no time.
        assertEquals(41, store.averageTime());
    }

    @Test
    public void aTableStopsAtItsFirstBrokenEntry() {
        // The second entry lacks its closing semicolon, so only the first entry is taken.
        store.parseHighScores("Ann,120;Bob,95");
        assertEquals("Ann", store.names[0]);
        assertEquals(120, store.scores[0]);
        assertEquals("Nobody", store.names[1]);
        // The rest of the table, down to slot 9, stays empty.
        assertEquals(-1, store.scores[9]);
    }
}
