// Stand-in for the app's update server, which can't be had here: a small HTTP server on the JDK
// that serves the files of one folder on this machine: update.json, the version answer that
// AppUpdater asks for, and the APK it names. Start: java stubs/UpdateServer.java [port] [folder]
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {

  /** Serves the files under dir on the loopback port (0 picks a free one). */
  public static HttpServer start(int port, Path dir) throws IOException {
    Path root = dir.toAbsolutePath().normalize();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      boolean found = file.startsWith(root) && Files.isRegularFile(file);
      byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
      exchange.sendResponseHeaders(found ? 200 : 404, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
    Path dir = Path.of(args.length > 1 ? args[1] : "stubs/update");
    start(port, dir);
    System.out.println("update server: http://localhost:" + port + "/ serving " + dir.toAbsolutePath());
  }
}
