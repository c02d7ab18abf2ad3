/*
 * Tests the chat's command handling. Messages go through Start as Native.sendMessage calls, and
 * named results are read from the printed scripts with Fixtures.last. VoiceRequests.split and
 * normalize are also tested directly: split breaks a message into several wishes, and normalize
 * rewrites phrasings into commands. The tests cover crisis phrases, the five-wish limit, unclear
 * wishes, and reading back planner and mood entries.
 */
package de.belriren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The message is placed unescaped inside a JSON string, so it must not contain a double quote
     * or a backslash.
     */
    static String say(Start app, String message) throws Exception {
        return app.run("Native.sendMessage(\"" + message + "\")");
    }

    @Test public void typedMessageCarriesOutEachWishAndAnswersThenTheChatIsCleared() throws Exception {
        Start app = Start.open();
        // One message with two wishes joined by "und dann" must add the item, navigate to relax,
        // and answer both wishes in one sentence.
        String out = say(app, "Setze Milch auf meine Einkaufsliste und dann öffne die Entspannung");
        assertTrue(out.contains("window.fromAndroid(\"user\",\"Setze Milch auf meine Einkaufsliste und dann öffne die Entspannung\")"));
        assertTrue(Fixtures.last(out, "items").contains("\"kind\":\"shopping\",\"title\":\"Milch\""));
        assertEquals("\"relax\"", Fixtures.last(out, "navigate"));
        assertEquals("\"Ich habe „Milch“ auf deine Einkaufsliste gesetzt. Ich habe den Entspannungsbereich geöffnet.\"",
            Fixtures.last(out, "answer"));
        assertTrue(app.run("Native.clearChat()").contains("Gesprächsverlauf zurückgesetzt"));
    }

    @Test public void crisisPhraseIsAnsweredBeforeAnyCommand() throws Exception {
        Start app = Start.open();
        app.take();
        String out = say(app, "Ich will sterben, setze Milch auf meine Einkaufsliste");
        assertTrue(Fixtures.last(out, "answer").contains("TelefonSeelsorge unter 116 123"));
        // The crisis script comes after the answer script, and no command from the same message is
        // carried out.
        assertTrue(out.indexOf("\"crisis\",true") > out.indexOf("\"answer\""));
        assertFalse(out.contains("\"items\""));
    }

    @Test public void wishesAreSplitAndNormalized() throws Exception {
        assertArrayEquals(new String[] {"notiere Milch", "öffne notfallkoffer"},
            VoiceRequests.split("notiere Milch und dann öffne notfallkoffer"));
        assertEquals("öffne notfallkoffer", VoiceRequests.normalize("zeig mir bitte notfallkoffer", false));
        // With true, spoken numbers such as "acht" become digits and the sentence becomes a plan
        // command. "elfzig" is left unchanged, and with false no rewrite happens.
        assertEquals("plane morgen um 8 Zahnarzt", VoiceRequests.normalize("morgen um acht habe ich Zahnarzt", true));
        assertEquals("plane heute um 1 Yoga", VoiceRequests.normalize("heute um ein Uhr habe ich Yoga", true));
        assertEquals("heute um elfzig habe ich Yoga", VoiceRequests.normalize("heute um elfzig habe ich Yoga", true));
        assertEquals("morgen um acht habe ich Zahnarzt", VoiceRequests.normalize("morgen um acht habe ich Zahnarzt", false));
        Start app = Start.open();
        String out = say(app, "Hey Belriren, zeig mir bitte notfallkoffer");
        assertEquals("\"Ich habe deinen Notfallkoffer geöffnet.\"", Fixtures.last(out, "answer"));
        assertEquals("\"skills\"", Fixtures.last(out, "navigate"));
        assertEquals("\"Bitte gib mir höchstens fünf Wünsche auf einmal.\"",
            Fixtures.last(say(app, "notiere a, notiere b, notiere c, notiere d, notiere e, notiere f"), "answer"));
        assertTrue(Fixtures.last(say(app, "notiere Brot und dann lies die Zeitung"), "answer")
            .endsWith("Was möchtest du bei „lies die Zeitung“ genau tun?\""));
    }

    @Test public void plannerAndMoodCommandsAndTheirReadBacks() throws Exception {
        Start app = Start.open();
        assertTrue(Fixtures.last(say(app, "notiere meine Anspannung mit 6 von 10"), "diary").contains("\"mood\":6,\"note\":\"Per Sprache eingetragen\""));
        say(app, "morgen um acht habe ich Zahnarzt und packe Brot auf meine Einkaufsliste");
        // "9 uhr 30" becomes the due time 09:30 today.
        assertTrue(Fixtures.last(say(app, "plane heute um 9 uhr 30 Arzt"), "items")
            .contains("\"title\":\"Arzt\",\"detail\":\"\",\"due\":\"" + LocalDate.now() + " 09:30\""));
        // Only today's entry is read back; the dentist appointment is for tomorrow.
        assertEquals("\"Heute steht auf deinem Tagesplan: 09:30 Uhr Arzt.\"", Fixtures.last(say(app, "was steht heute an"), "answer"));
        assertEquals("\"Ich habe „Brot“ als eingekauft markiert.\"", Fixtures.last(say(app, "hake Brot ab"), "answer"));
        assertEquals("\"„Käse“ steht nicht als offener Punkt auf deiner Einkaufsliste.\"", Fixtures.last(say(app, "hake Käse ab"), "answer"));
        // After Brot is checked off, the shopping list reads as empty.
        assertEquals("\"Deine Einkaufsliste ist noch leer.\"", Fixtures.last(say(app, "was steht auf der einkaufsliste"), "answer"));
        say(app, "merke dir bitte dass Oma Geburtstag hat");
        assertEquals("\"Deine Notizen: Oma Geburtstag hat.\"", Fixtures.last(say(app, "lies meinen merkzettel vor"), "answer"));
        // Hour 25 is rejected as an invalid time.
        assertEquals("\"Die Uhrzeit stimmt nicht. Bitte nenne eine gültige Uhrzeit.\"", Fixtures.last(say(app, "plane heute um 25 Sport"), "answer"));
        String out = say(app, "Öffne die Einstellungen");
        assertEquals("\"settings\"", Fixtures.last(out, "navigate"));
        // Without the online chat switched on, a free question gets a pointer to the settings.
        assertEquals("\"Für freie Gespräche kannst du die Online-KI in den Einstellungen aktivieren.\"",
            Fixtures.last(say(app, "Wie geht es dir?"), "answer"));
    }
}
