package de.belriren.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.HealthBackupServer;
import stubs.OnlineChatServer;
import stubs.UpdateServer;

final class Fixtures {
    /** Starts the stand-in servers of stubs/servers on the ports that src/test/res names, unless they run. */
    static void servers() throws Exception {
        try {
            HealthBackupServer.start(8082);
            OnlineChatServer.start(8081);
            UpdateServer.start(8443, Paths.get("target/release"));
        } catch (BindException running) {
            // Started before, in this JVM or as the README says.
        }
    }

    /** The value of the last window.fromAndroid(type, value) in what the start printed. */
    static String last(String out, String type) {
        String mark = "window.fromAndroid(\"" + type + "\",";
        int at = out.lastIndexOf(mark);
        if (at < 0) return null;
        return out.substring(at + mark.length(), out.indexOf(")\n", at));
    }

    /** A file for the document picker, in target/picked. */
    static String file(String name, byte[] data) throws IOException {
        Path file = Files.createDirectories(Paths.get("target/picked")).resolve(name);
        Files.write(file, data);
        return file.toString();
    }

    /** An MP3 with an ID3 tag, that the start's player plays for the given seconds. */
    static byte[] mp3(int seconds) {
        byte[] data = new byte[seconds * 16_000];
        data[0] = 'I';
        data[1] = 'D';
        data[2] = '3';
        return data;
    }

    /** A server on a free port that answers every request with this status, ETag and body; gives its URL. */
    static String answering(int status, String etag, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }
}
