/*
 * Starts a score server as a separate Java process on a free port and points the HTTP proxy at it.
 * The test then drives the shared MIDlet through the form, the score prompt and the high score
 * table's refresh. The process lives for the whole class and is destroyed afterwards.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sends the average time and refreshes the table through the score server's stand-in. */
public class ScoreSendTest {

    private static Process standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        int port;
        // Opening and closing a socket on port 0 finds a port that is free at that moment for the
        // server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        // Retries the connection every 100 ms and, after about 300 tries, gives up by rethrowing
        // the last failure.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                if (i > 300) {
                    throw notYet;
                }
                Phone.pause(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    @Test
    public void sentTimeComesBackAsTheStoredTableAndRefreshFetchesIt() {
        final MazeCanvas game = Phone.atMenu();
        // Every level time is 75, so the average that is sent is 75.
        Arrays.fill(game.progress.times, 75);
        Main midlet = Phone.midlet();
        midlet.nameField.setString("Ann & Lee");
        midlet.emailField.setString("ann@mail.example");
        midlet.commandAction(midlet.okCommand, midlet.form);
        assertEquals(7, game.screen);

        Phone.press(Phone.SOFT_LEFT);
        // A table answer takes the STATUS_INVALID branch, which the result screen shows as entry 1.
        assertTrue("the result message of entry 1 shows", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                ScoreSubmitter s = game.submitter;
                return s != null && s.finished && s.status == 1;
            }
        }, 10000));
        // The answer holds the name with its spaces turned into underscores and the ampersand
        // intact.
        assertEquals("the name reaches the server whole", "Ann_&_Lee,75;", game.submitter.response);
        // Clearing and then reloading shows that the table was written to the record store and not
        // only kept in memory.
        game.progress.clearHighScores();
        game.progress.loadHighScores();
        assertEquals("record 3 holds the server's table", "Ann_&_Lee", game.progress.names[0]);
        assertEquals(75, game.progress.scores[0]);

        Phone.press(Phone.SOFT_LEFT);
        Phone.untilScreen(2);
        // Empties the table and saves it, so only the refresh can fill it again.
        game.progress.parseHighScores("");
        game.progress.saveHighScores();
        game.selection = 2;
        // Row 2 with the left soft key opens the high score screen, where the left soft key then
        // refreshes.
        Phone.press(Phone.SOFT_LEFT);
        Phone.untilScreen(6);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("Refresh fills the table from the server", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.submitter == null && "Ann_&_Lee".equals(game.progress.names[0]);
            }
        }, 10000));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.untilScreen(2);
    }
}
