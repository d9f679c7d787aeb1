// Stand-in for the game's content server: a small HTTP server on 127.0.0.1 serving stubs/content/
// (catalog plist, volume info plists, volume XML, thumbnails) and the .aspx endpoints the app calls.
// Test-only code; also the start command: java -cp <test class path> com.valvodex.stubs.ContentServerStub [port]
package com.valvodex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Endpoints: catalog.aspx?app=&lt;family&gt; (catalog.plist), bonuspuzzles.aspx?app=&lt;family&gt;
 * (bonuspuzzles.xml), serverinfo.aspx (the server's date), any other path: that file of the content
 * folder (404 when missing). The content folder is stubs/content of the working directory, or the
 * system property "stubs.content".
 */
public class ContentServerStub {
    private final HttpServer server;
    private final File content = new File(System.getProperty("stubs.content", "stubs/content"));

    private ContentServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ContentServerStub start(int port) throws IOException {
        return new ContentServerStub(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
        byte[] body = null;
        if (path.equals("serverinfo.aspx")) {
            body = Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(content, path.equals("catalog.aspx") ? "catalog.plist"
                    : path.equals("bonuspuzzles.aspx") ? "bonuspuzzles.xml" : path);
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        ContentServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Content server stand-in on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
