// STAND-IN for the game's score server (the one screen 35 submits scores to). It is not the real
// server: it listens on loopback only, records every score it receives, prints each one and lists
// them at GET /. Start by hand (port defaults to 8765, the game.jad Score-URL):
//   java stubs/scoreserver/scoreserver/ScoreServer.java 8765
// or, after mvn test-compile: java -cp target/test-classes scoreserver.ScoreServer 8765
package scoreserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/** Records the scores the game posts to /score ("score=N"); GET / lists them. */
public final class ScoreServer {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();

    private ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score", this::submit);
        server.createContext("/", this::list);
        server.start();
    }

    /** Starts on 127.0.0.1:port; port 0 picks a free one (see port()). */
    public static ScoreServer start(int port) throws IOException {
        return new ScoreServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The request bodies received at /score, oldest first. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
    }

    private void submit(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "POST score=N\n");
            return;
        }
        String body = read(ex.getRequestBody()).trim();
        synchronized (this) {
            received.add(body);
        }
        System.out.println("score server: received " + body);
        reply(ex, 200, "OK\n");
    }

    private void list(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder("Scores received (stand-in score server):\n");
        for (String s : received()) {
            sb.append(s).append('\n');
        }
        reply(ex, 200, sb.toString());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    public static void main(String[] args) throws IOException {
        ScoreServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("score server (stand-in) listening on http://127.0.0.1:" + s.port()
                + "/score ; scores received: http://127.0.0.1:" + s.port() + "/");
    }
}
