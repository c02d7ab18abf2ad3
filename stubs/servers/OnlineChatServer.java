// Stand-in for the online chat endpoint, an AI service that can't be had here. It takes the POST
// that OnlineChat sends and answers {"reply": ...}, computed from it: the last message (the
// user's), how many messages came, and a "Moin" when northernTone is set.
// Run: java stubs/servers/OnlineChatServer.java [port, 8081]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OnlineChatServer {
    private static final Pattern CONTENT = Pattern.compile("\"content\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", OnlineChatServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String request = new String(exchange.getRequestBody().readNBytes(65_536), StandardCharsets.UTF_8);
        ArrayList<String> messages = new ArrayList<>();
        for (Matcher m = CONTENT.matcher(request); m.find(); ) messages.add(unescape(m.group(1)));
        String reply = (request.contains("\"northernTone\":true") ? "Moin! " : "")
            + (messages.isEmpty() ? "Ich habe keine Nachricht bekommen."
                : "Du schreibst: „" + messages.get(messages.size() - 1) + "“. Das ist Nachricht "
                    + messages.size() + " in unserem Gespräch. Erzähl mir gern mehr.");
        byte[] body = ("{\"reply\":\"" + reply.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"}")
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** JSON string escapes, as the request's strings use them. */
    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = text.charAt(++i);
            if (c == 'u') {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
            }
        }
        return out.toString();
    }
}
