// Stand-in for the app's content server, which cannot be had.
// It serves the sound files and track info of a data folder over HTTP on localhost.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class ContentServer {

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                File file = new File(dataDir, path);
                if (!"GET".equals(exchange.getRequestMethod())
                        || path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                String name = file.getName();
                String type = name.endsWith(".json") ? "application/json"
                        : URLConnection.guessContentTypeFromName(name);
                if (type == null) {
                    type = "application/octet-stream";
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String dir = args.length > 1 ? args[1] : "stubs/data";
        start(port, new File(dir));
        System.out.println("Content server stand-in serving " + dir + " on http://localhost:" + port + "/");
    }
}
