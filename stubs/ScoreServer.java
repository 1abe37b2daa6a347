// A plain stand-in for the game's score server, not the server itself. Start it with the JDK alone:
//     java stubs/ScoreServer.java 18080
// and start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080, so that the game's
// requests for the score server's address reach it as proxy requests.
//
// A send (jmeno, email, score, game and token given) keeps the name and the score (an average time
// in seconds) and answers the top 10 as "name,score;name,score;...", lowest time first. A send whose
// score is missing or not a number answers "error". Any other request (the game's info request
// carries only game) answers the same table. The rows live in memory while the server runs.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

    static final List<String> names = new ArrayList<>();
    static final List<Integer> scores = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ScoreServer::answer);
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + port);
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String body;
        if (params.containsKey("jmeno") || params.containsKey("score") || params.containsKey("token")) {
            body = send(params);
        } else {
            body = table();
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized String send(Map<String, String> params) {
        int score;
        try {
            score = Integer.parseInt(params.get("score"));
        } catch (NumberFormatException e) {
            return "error";
        }
        for (String key : new String[] {"jmeno", "email", "game", "token"}) {
            if (params.get(key) == null) {
                return "error";
            }
        }
        int at = 0;
        while (at < scores.size() && scores.get(at) <= score) {
            at++;
        }
        names.add(at, params.get("jmeno"));
        scores.add(at, score);
        return table();
    }

    static synchronized String table() {
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < names.size() && i < 10; i++) {
            table.append(names.get(i)).append(',').append(scores.get(i)).append(';');
        }
        return table.toString();
    }
}
