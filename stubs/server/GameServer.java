// Stand-in for the game's server (test.publisher.example), which is not rebuilt: it answers GET
// on a loopback port for the suite (the shipped JAD and the built jar) and for the story files in
// a folder. The phone reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
// -Dhttp.proxyPort=PORT), so the URLs in the game stay as they are.
// Start: java stubs/server/GameServer.java PORT STORY_FOLDER, from the project's root.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GameServer {
    private static final String STORY_PATH = "/testgames/data/night/";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Port 0 takes a free port; getAddress().getPort() tells which. */
    public static HttpServer start(int port, final File story) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, story));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File story) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = null;
        if (path.equals("/testgames/Yasoukyoku3.jad")) {
            file = new File("Yasoukyoku3.jad");
        } else if (path.equals("/testgames/Yasoukyoku3.jar")) {
            file = new File("target/Yasoukyoku3.jar");
        } else if (path.startsWith(STORY_PATH)) {
            file = new File(story, path.substring(STORY_PATH.length()));
        }
        int status = 200;
        byte[] body;
        if (file != null && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = ("404 not found: " + path).getBytes("UTF-8");
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
