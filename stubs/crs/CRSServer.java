// Stand-in for the CRS service: an HTTPS server on this machine that serves the files of one folder
// as artifacts. Its page "/" lists them, each with a link whose click hands the artifact's https URL
// to window.copyLinkCallback.process; "/<name>" answers that file, honouring Range "bytes=A-B" and
// "bytes=A-". Start: java -cp target/CRSPlugin-stubs.jar crs.CRSServer FOLDER [PORT [KEYSTORE]];
// the build makes the keystore, target/crs.p12 with password crsstub, which clients use as truststore.
package crs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CRSServer {

  public static void main(String[] args) throws Exception {
    HttpsServer server = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443,
        args.length > 2 ? args[2] : "target/crs.p12");
    System.out.println("CRS stand-in at https://crs-stub.s3.amazonaws.com:" + server.getAddress().getPort() + "/");
  }

  public static HttpsServer start(Path folder, int port, String keystore) throws Exception {
    char[] password = "crsstub".toCharArray();
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(KeyStore.getInstance(new File(keystore), password), password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    Path root = folder.toAbsolutePath().normalize();
    server.createContext("/", exchange -> {
      try (exchange) {
        serve(root, exchange);
      }
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  private static void serve(Path root, HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring(1);
    if (name.isEmpty()) {
      StringBuilder page = new StringBuilder("<html><body><h1>CRS artifacts</h1>\n");
      try (Stream<Path> files = Files.list(root)) {
        files.sorted().forEach(file -> {
          String link = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/" + file.getFileName();
          page.append("<p><a href=\"#\" onclick=\"window.copyLinkCallback.process('").append(link)
              .append("'); return false;\">").append(file.getFileName()).append("</a></p>\n");
        });
      }
      byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      return;
    }
    Path file = root.resolve(name).normalize();
    if (!file.startsWith(root) || !Files.isRegularFile(file)) {
      exchange.sendResponseHeaders(404, -1);
      return;
    }
    long size = Files.size(file);
    long start = 0;
    long end = size - 1;
    int code = 200;
    String range = exchange.getRequestHeaders().getFirst("Range");
    if (range != null && range.startsWith("bytes=")) {
      // A suffix range such as "bytes=-500" leaves bounds[0] empty, so parseLong throws here,
      // whereas a server that follows the HTTP range standard answers the last 500 bytes.
      String[] bounds = range.substring("bytes=".length()).split("-", 2);
      start = Long.parseLong(bounds[0]);
      if (!bounds[1].isEmpty()) {
        end = Math.min(end, Long.parseLong(bounds[1]));
      }
      if (start > end) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
        exchange.sendResponseHeaders(416, -1);
        return;
      }
      code = 206;
      exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
    }
    long left = end - start + 1;
    // A length of 0 would mean a chunked body; -1 means none.
    exchange.sendResponseHeaders(code, left == 0 ? -1 : left);
    try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
      in.skipNBytes(start);
      byte[] buffer = new byte[65536];
      int n;
      while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
        out.write(buffer, 0, n);
        left -= n;
      }
    }
  }
}
