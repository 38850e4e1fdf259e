package com.pelreza.podcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the media server (app.example and its two mirrors) and the update server
 * (updates.example): serves the files of a folder on loopback, Range requests included. route()
 * points a host's https URLs at it; https to any host without a route is refused, so nothing
 * reaches an outside address.
 */
public final class StandInServer {
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  /** Each request as "GET /path Range: bytes=N-", in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /** Milliseconds to wait after each 8 KiB sent, to make a download take time. */
  public volatile long throttleMs;
  private final File folder;
  private final HttpServer server;

  public StandInServer(File folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::serve);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  /** Sends https://host/... to this server from now on, in every sandbox of this JVM. */
  public void route(String... hosts) {
    for (String host : hosts) {
      System.setProperty("stubs.route." + host, String.valueOf(server.getAddress().getPort()));
    }
    // The factory can be set once per JVM, while each sandbox has its own statics.
    if (System.getProperty("stubs.routing") == null) {
      System.setProperty("stubs.routing", "on");
      URL.setURLStreamHandlerFactory(
          protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
              String port = System.getProperty("stubs.route." + url.getHost());
              if (port == null) throw new IOException("No route to " + url.getHost());
              return new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile())
                  .openConnection();
            }
          });
    }
  }

  public void stop() {
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    String range = exchange.getRequestHeaders().getFirst("Range");
    requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
        + (range == null ? "" : " Range: " + range));
    File file = new File(folder, exchange.getRequestURI().getPath());
    try (exchange;
        RandomAccessFile input = file.isFile() ? new RandomAccessFile(file, "r") : null) {
      if (input == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      long length = input.length();
      long start = 0;
      long end = length - 1;
      Matcher match = RANGE.matcher(range == null ? "" : range);
      boolean partial = match.matches();
      if (partial) {
        start = Long.parseLong(match.group(1));
        if (!match.group(2).isEmpty()) end = Math.min(end, Long.parseLong(match.group(2)));
        if (start > end) {
          exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
          exchange.sendResponseHeaders(416, -1);
          return;
        }
        exchange.getResponseHeaders()
            .set("Content-Range", "bytes " + start + "-" + end + "/" + length);
      }
      exchange.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
      OutputStream output = exchange.getResponseBody();
      byte[] buffer = new byte[8192];
      input.seek(start);
      for (long left = end - start + 1; left > 0; ) {
        int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));
        output.write(buffer, 0, count);
        output.flush();
        left -= count;
        if (throttleMs > 0) Thread.sleep(throttleMs);
      }
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
    }
  }
}
