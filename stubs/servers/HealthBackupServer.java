// Stand-in for the health-backup server, which can't be had here. It keeps one backup per bearer
// token in memory, as HealthBackup expects it: PUT stores the body (at most HealthBackup.MAX bytes)
// under a new ETag, guarded by If-None-Match: * and If-Match; GET gives the body and its ETag.
// Run: java stubs/servers/HealthBackupServer.java [port, 8082]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.UUID;

public final class HealthBackupServer {
    static final long MAX = 48L * 1024 * 1024;
    private final HashMap<String, byte[]> bodies = new HashMap<>();
    private final HashMap<String, String> revisions = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HealthBackupServer()::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.matches("Bearer \\S+")) {
            answer(exchange, 401, null, null);
            return;
        }
        String token = auth.substring(7), revision = revisions.get(token);
        if (exchange.getRequestMethod().equals("GET")) {
            if (revision == null) answer(exchange, 404, null, null);
            else answer(exchange, 200, revision, bodies.get(token));
        } else if (exchange.getRequestMethod().equals("PUT")) {
            String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            byte[] body = exchange.getRequestBody().readNBytes((int) MAX + 1);
            if ("*".equals(ifNoneMatch) && revision != null || ifMatch != null && !ifMatch.equals(revision)) {
                answer(exchange, 412, null, null);
            } else if (body.length > MAX) {
                answer(exchange, 413, null, null);
            } else {
                revision = "\"" + UUID.randomUUID() + "\"";
                bodies.put(token, body);
                revisions.put(token, revision);
                answer(exchange, 204, revision, null);
            }
        } else {
            answer(exchange, 405, null, null);
        }
    }

    private static void answer(HttpExchange exchange, int status, String revision, byte[] body) throws IOException {
        if (revision != null) exchange.getResponseHeaders().set("ETag", revision);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }
}
