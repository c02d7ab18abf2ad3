/*
 * Checks the on-device model and the online chat through Start. The local model's status moves
 * from downloadable through preparing to ready, and answers draw on today's plan, lists and
 * earlier messages. A failed download and a second message sent while the model is busy are
 * reported. The online chat is offered once, can be switched off and on, and restarts its message
 * count. Online replies are rejected for limit, status, size and content problems.
 */
package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiTest {
    /**
     * Reads a private MainActivity field of the session's activity by reflection.
     */
    static Object field(Start app, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app.activity);
    }

    @Test public void localModelIsDownloadedAndAnswersFromPlanListsAndHistory() throws Exception {
        Start app = Start.open();
        assertTrue(Fixtures.last(app.run("Native.getStatus()"), "status").contains("\"ai\":1,\"aiReady\":false,\"aiLabel\":\"Lokale KI kann heruntergeladen werden\""));
        String out = app.run("Native.downloadAI()");
        // The status with ai 2 ("preparing") must appear in the output before the one with ai 3
        // ("ready").
        assertTrue(out.indexOf("\"ai\":2,\"aiReady\":false,\"aiLabel\":\"Lokale KI wird vorbereitet\"") < out.indexOf("\"ai\":3,\"aiReady\":true,\"aiLabel\":\"Lokale KI ist bereit\""));
        // The appointment is due today at 10:00, so the answer can include it as today's plan.
        app.run("Native.addItem(\"day\", \"Arzt\", \"\", \"" + java.time.LocalDate.now() + " 10:00\")");
        app.run("Native.addItem(\"shopping\", \"Milch\", \"\", \"\")");
        assertEquals("\"Das weiß ich dazu: Heutiger Plan: 10:00 Uhr Arzt | Einkaufsliste: Milch\"",
            Fixtures.last(ChatTest.say(app, "Wie wird mein Tag beim Arzt, mit Milch?"), "answer"));
        // The second answer must quote the first message, showing that chat history is used.
        assertTrue(Fixtures.last(ChatTest.say(app, "Was sagte ich zum Arzt?"), "answer").contains("| Person: Wie wird mein Tag beim Arzt, mit Milch? |"));
    }

    @Test public void failedDownloadAndBusyModelAreReported() throws Exception {
        Start app = Start.open();
        GenerativeModelFutures model = (GenerativeModelFutures) field(app, "ai");
        Field ai = MainActivity.class.getDeclaredField("ai");
        ai.setAccessible(true);
        // Keeps the real status check but fails every download through the callback.
        ai.set(app.activity, new GenerativeModelFutures() {
            @Override public Future<Integer> checkStatus() { return model.checkStatus(); }
            @Override public Future<Void> download(DownloadCallback callback) {
                callback.onDownloadFailed(new GenAiException("offline"));
                return null;
            }
            @Override public Future<GenerateContentResponse> generateContent(GenerateContentRequest request) { return null; }
        });
        assertTrue(Fixtures.last(app.run("Native.downloadAI()"), "status").contains("\"ai\":-1,\"aiReady\":false,\"aiLabel\":\"Download fehlgeschlagen."));
        // Puts the real model back so the next download succeeds.
        ai.set(app.activity, model);
        app.run("Native.downloadAI()");
        CountDownLatch gate = new CountDownLatch(1);
        ((ExecutorService) field(app, "aiWork")).execute(() -> {
            try { gate.await(); } catch (InterruptedException e) { }
        });
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(app.web).getJavascriptInterface("Native");
        app.take();
        // Called directly on the bridge, not through run(). run() would settle(), and settle()
        // waits on aiWork, which stays blocked until the latch opens.
        bridge.sendMessage("Erste Frage?");
        bridge.sendMessage("Zweite Frage?");
        // Only the main looper runs here, so the second message meets the still-busy model and
        // gets the retry reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.take().contains("\"Ich antworte noch auf deine vorherige Nachricht. Bitte versuche es gleich noch einmal.\""));
        gate.countDown();
        // After the latch opens, settle() lets the first message finish and its answer be printed.
        app.settle();
        assertTrue(app.take().contains("Du sagst: „Erste Frage?“"));
    }

    @Test public void onlineChatIsOfferedOnceSwitchedAndAnswersWhileTheModelIsNotReady() throws Exception {
        Fixtures.servers();
        Start app = Start.open();
        assertTrue(app.take().contains("dialog: Online-KI einschalten?"));
        // A second page load must not show the offer again.
        shadowOf(app.web).getWebViewClient().onPageFinished(app.web, Start.PAGE);
        app.settle();
        assertFalse(app.take().contains("dialog:"));
        assertTrue(app.run("press Einschalten").contains("\"onlineEnabled\":true"));
        assertEquals("\"Du schreibst: „Hallo“. Das ist Nachricht 1 in unserem Gespräch. Erzähl mir gern mehr.\"",
            Fixtures.last(ChatTest.say(app, "Hallo"), "answer"));
        // Messages 2 to 4, so the next one is counted as number 5.
        for (int turn = 2; turn <= 4; turn++) ChatTest.say(app, "Noch etwas " + turn);
        assertTrue(Fixtures.last(ChatTest.say(app, "Und?"), "answer").contains("Das ist Nachricht 5"));
        app.run("Native.setNorthernTone(true)");
        assertTrue(Fixtures.last(ChatTest.say(app, "Moin?"), "answer").startsWith("\"Moin! "));
        assertTrue(Fixtures.last(app.run("Native.configureOnlineChat()"), "status").contains("\"onlineEnabled\":false"));
        app.run("Native.configureOnlineChat()");
        app.run("press Einschalten");
        // After switching off and on again, counting restarts at 1.
        assertTrue(Fixtures.last(ChatTest.say(app, "Neu"), "answer").contains("Das ist Nachricht 1"));
    }

    @Test public void onlineRepliesAreCheckedForLimitStatusSizeAndContent() throws Exception {
        JSONArray messages = new JSONArray().put(new JSONObject().put("role", "user").put("content", "Hallo"));
        // Each case is {HTTP status, body, expected error message}. A 17,000-character reply
        // counts as too large; a blank reply and a 1,201-character reply count as unusable.
        String[][] cases = {
            {"429", "{\"reply\":\"x\"}", "Das Online-Limit ist erreicht. Versuche es später wieder."},
            {"302", "{\"reply\":\"x\"}", "Die Online-KI ist gerade nicht erreichbar."},
            {"200", "{\"reply\":\"" + "x".repeat(17_000) + "\"}", "Die Online-Antwort ist zu groß."},
            {"200", "{\"reply\":\"  \"}", "Die Online-KI lieferte keine nutzbare Antwort."},
            {"200", "{\"reply\":\"" + "x".repeat(1_201) + "\"}", "Die Online-KI lieferte keine nutzbare Antwort."}};
        for (String[] c : cases) {
            String url = Fixtures.answering(Integer.parseInt(c[0]), null, c[1].getBytes(StandardCharsets.UTF_8));
            assertEquals(c[2], assertThrows(Exception.class, () -> OnlineChat.reply(url, messages, false, "id")).getMessage());
        }
        // A valid reply comes back with its surrounding spaces trimmed.
        assertEquals("gut", OnlineChat.reply(Fixtures.answering(200, null, "{\"reply\":\" gut \"}".getBytes()), messages, false, "id"));
    }
}
