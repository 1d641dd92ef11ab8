// Stand-in for the server list host and the connectivity-check endpoints, on loopback only. It
// serves the files under stubs/ (servers.json, flags/), answers 204 on a path ending in
// generate_204 and 200 on any other, and listens on the SOCKS5 ports that servers.json names so
// that the app's TCP pings connect to something.
package listhost;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ListHost {
    public static final int PORT = 18080;
    public static final int[] SOCKS5_PORTS = {11080, 11081};
    private static HttpServer server;

    public static String url(String path) {
        return "http://127.0.0.1:" + PORT + path;
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        Path root = Paths.get("stubs").toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(loopback, PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1)).normalize();
            int status = 200;
            byte[] body = new byte[0];
            if (path.endsWith("generate_204")) {
                status = 204;
            } else if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".json") ? "application/json" : "image/png");
            } else {
                body = "ok".getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        for (int port : SOCKS5_PORTS) {
            ServerSocket socks = new ServerSocket(port, 50, loopback);
            Thread accepter = new Thread(() -> {
                while (true) {
                    try (Socket ignored = socks.accept()) {
                        // A probe only connects; the connection is closed at once.
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "socks5-" + port);
            accepter.setDaemon(true);
            accepter.start();
        }
    }
}
