/*
 * Sends a chat history to an online service and returns its reply text. reply turns the messages
 * and a tone flag into a UTF-8 JSON body and POSTs it with an installation header. It then reads
 * at most 16384 response bytes, parses them as JSON and returns the trimmed "reply" field. Every
 * failure surfaces as an exception, and the connection is disconnected on every path.
 */
package de.belriren.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineChat {
    static String reply(String endpoint, JSONArray messages, boolean northernTone, String installationId) throws Exception {
        byte[] body = new JSONObject().put("messages", messages).put("northernTone", northernTone).toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(30_000);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx response falls through to the non-200 error
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is sent with a known length instead of chunked, so exactly body.length
            // bytes must be written.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("X-BelriRen-Installation", installationId);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status == 429) throw new IOException("Das Online-Limit ist erreicht. Versuche es später wieder.");
            if (status != 200) throw new IOException("Die Online-KI ist gerade nicht erreichbar.");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // The check runs before writing, so the buffer never passes 16384 bytes; for
                    // example, 15000 buffered plus a 2048-byte read fails.
                    if (data.size() + read > 16_384) throw new IOException("Die Online-Antwort ist zu groß.");
                    data.write(buffer, 0, read);
                }
                JSONObject response = new JSONObject(data.toString("UTF-8"));
                String reply = response.getString("reply").trim();
                // Empty or whitespace-only text and text longer than 1200 characters after
                // trimming are both rejected.
                if (reply.isEmpty() || reply.length() > 1_200) throw new IOException("Die Online-KI lieferte keine nutzbare Antwort.");
                return reply;
            }
        } finally {
            connection.disconnect();
        }
    }
}
