/*
 * Serves a fixed answer from a local HTTP server, set as the JVM's HTTP proxy, and runs
 * ScoreSubmitter against each answer. Each test sets the answer first. send runs the submitter on
 * the test thread, so its status is final when run returns.
 */
package TelvaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Answers that the stand-in never gives, from a server that answers what each test sets. */
public class ScoreAnswersTest {

    private static HttpServer server;
    /**
     * These fields are volatile because the server's handler thread reads the answer and updates
     * requests while the test thread sets and reads them.
     */
    private static volatile String answer;
    private static volatile int requests;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                requests++;
                byte[] body = answer.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // As the HTTP proxy, the server receives java.net HTTP requests whatever host their URLs
        // name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        Phone.midlet();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static ScoreSubmitter send(String serverAnswer) {
        answer = serverAnswer;
        // The count is reset so that requests counts only the tries of this one send.
        requests = 0;
        ScoreSubmitter s = new ScoreSubmitter(75, "Ann", "ann@mail.example");
        // run is called directly, not on a thread, so the submitter has ended when it returns.
        s.run();
        assertTrue(s.finished);
        return s;
    }

    @Test
    public void okAnswersAreReadAsAcceptedOrLimited() {
        assertEquals(ScoreSubmitter.STATUS_OK, send("ok").status);
        ScoreSubmitter limited = send("ok;7");
        assertEquals(ScoreSubmitter.STATUS_LIMITED, limited.status);
        assertEquals(7, limited.serverValue);
    }

    @Test
    public void aLongErrorWithAnEIsTriedThreeTimesThenReportedAsATokenError() {
        assertEquals(ScoreSubmitter.STATUS_TOKEN_ERROR, send("err: expired").status);
        assertEquals(3, requests);
    }

    @Test
    public void anErrorAnswerEndsInTheMessageOfEntryZero() {
        // The answer is set before the press, so the game's own send receives it.
        answer = "error";
        final MazeCanvas game = Phone.atMenu();
        // Screen 7 is set directly, so the left soft key sends from the score prompt.
        game.screen = 7;
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the send ends without hanging", Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                ScoreSubmitter s = game.submitter;
                return s != null && s.finished;
            }
        }, 10000));
        // The result screen shows the entry numbered by the status: entry 0 for STATUS_ERROR.
        assertEquals(ScoreSubmitter.STATUS_ERROR, game.submitter.status);
    }
}
