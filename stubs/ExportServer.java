/*
 * Stand-in for the Money export server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that takes a book's CSV as the MIDlet posts it and, in place of mailing it, delivers
 * it into a mailbox folder, one file per e-mail address.
 *
 * Start: java stubs/ExportServer.java PORT DIR
 * Then point the MIDlet at it: -Dmoney.export.url=http://127.0.0.1:PORT/money/export2.php
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class ExportServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path mailbox = Paths.get(args[1]);
        Files.createDirectories(mailbox);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/money/export2.php", exchange -> export(exchange, mailbox));
        server.start();
        System.out.println("Export server on http://127.0.0.1:" + port + "/money/export2.php, mailbox " + mailbox);
    }

    /** Delivers the posted CSV to the address in Money-Email and says how many entries it sent. */
    private static void export(HttpExchange exchange, Path mailbox) throws IOException {
        byte[] csv = exchange.getRequestBody().readAllBytes();
        String email = exchange.getRequestHeaders().getFirst("Money-Email");
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "Only POST is taken");
        } else if (email == null || email.trim().isEmpty()) {
            reply(exchange, 400, "No e-mail address given");
        } else {
            email = email.trim();
            String text = new String(csv, StandardCharsets.UTF_8);
            long entries = text.lines().count() - 1;
            Files.write(mailbox.resolve(email.replaceAll("[^A-Za-z0-9@._-]", "_")), csv,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, 200, "Sent " + Math.max(entries, 0) + " entries to " + email);
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
