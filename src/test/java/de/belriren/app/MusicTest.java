package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    static Start withMusic() throws Exception {
        Start app = Start.open();
        assertTrue(app.run("Native.importMusic()").contains("action=android.intent.action.OPEN_DOCUMENT;category=android.intent.category.OPENABLE;type=audio/*;B.android.intent.extra.ALLOW_MULTIPLE=true"));
        String out = app.run("pick " + Fixtures.file("Regen.mp3", Fixtures.mp3(10)) + " audio/mpeg "
            + Fixtures.file("Meer.MP3", Fixtures.mp3(20)) + " application/octet-stream");
        assertEquals("[{\"id\":2,\"title\":\"Meer\"},{\"id\":1,\"title\":\"Regen\"}]", Fixtures.last(out, "music"));
        return app;
    }

    @Test public void musicIsImportedPlayedTimedAndRemoved() throws Exception {
        Start app = withMusic();
        assertTrue(app.run("Native.playMusic(1)").contains("{\"id\":1,\"title\":\"Regen\",\"playing\":true,\"position\":0,\"duration\":10000"));
        app.run("wait 3");
        assertTrue(Fixtures.last(app.run("Native.pauseMusic()"), "audio").contains("\"playing\":false,\"position\":3"));
        assertTrue(Fixtures.last(app.run("Native.resumeMusic()"), "audio").contains("\"playing\":true"));
        assertTrue(Fixtures.last(app.run("Native.setMusicVolume(150)"), "audio").contains("\"volume\":100"));
        assertTrue(Fixtures.last(app.run("Native.setMusicTimer(1)"), "audio").contains("\"timer\":60,\"timerMinutes\":1"));
        String out = app.run("wait 62");
        assertTrue(out.contains("Der Entspannungs-Timer ist abgelaufen.") && Fixtures.last(out, "audio").contains("\"id\":-1"));
        assertTrue(app.run("Native.stopMusic()").contains("\"id\":-1"));
        app.run("Native.playMusic(2)");
        out = app.run("Native.removeMusic(2)");
        assertTrue(Fixtures.last(out, "audio").contains("\"id\":-1") && Fixtures.last(out, "music").equals("[{\"id\":1,\"title\":\"Regen\"}]"));
        assertEquals(1, new File(app.activity.getFilesDir(), "relax_mp3").list().length);
        assertTrue(Fixtures.last(app.run("Native.getMusic()"), "music").contains("Regen"));
    }

    @Test public void importChecksNameOrTypeContentSizeAndStorageAndCleansTheTitle() throws Exception {
        Start app = Start.open();
        app.run("Native.importMusic()");
        File huge = new File(Fixtures.file("Riesig.mp3", new byte[0]));
        try (RandomAccessFile sparse = new RandomAccessFile(huge, "rw")) {
            sparse.setLength(1L << 42);
        }
        String out = app.run("pick " + Fixtures.file("Ton.wav", Fixtures.mp3(1)) + " audio/wav "
            + Fixtures.file("Text.mp3", "kein Ton".getBytes()) + " audio/mpeg "
            + Fixtures.file("Leer.mp3", new byte[] {'I', 'D', '3'}) + " audio/mpeg "
            + huge + " audio/mpeg "
            + Fixtures.file("Wellen\u0001amStrand" + "x".repeat(140) + ".mp3", new byte[] {(byte) 0xFF, (byte) 0xFB, 0, 0}) + " audio/mpeg "
            + Fixtures.file("Bach", new byte[] {(byte) 0xFF, (byte) 0xE3, 0, 0}) + " audio/mpeg");
        assertTrue(out.contains("2 erfolgreich importiert, 4 fehlgeschlagen.\n\nDatei 1: Bitte eine MP3-Datei auswählen.\n"
            + "Datei 2: Kein gültiges MP3 erkannt. M4A, MP4 und WAV sind derzeit nicht unterstützt.\n"
            + "Datei 3: Die Musikdatei ist leer.\nDatei 4: Nicht genug Gerätespeicher. Die MP3 benötigt ca. 4194304 MB"));
        JSONArray music = new JSONArray(Fixtures.last(out, "music"));
        assertEquals("Bach", music.getJSONObject(0).getString("title"));
        assertEquals("Wellen amStrand" + "x".repeat(125), music.getJSONObject(1).getString("title"));
        assertEquals(2, new File(app.activity.getFilesDir(), "relax_mp3").list().length);
        huge.delete();
    }

    @Test public void spokenMusicCommands() throws Exception {
        Start app = withMusic();
        String out = ChatTest.say(app, "spiele das lied regen");
        assertTrue(out.contains("\"title\":\"Regen\",\"playing\":true") && out.contains("Ich spiele jetzt „Regen“."));
        assertTrue(ChatTest.say(app, "nächstes lied").contains("Ich spiele jetzt „Meer“."));
        assertTrue(ChatTest.say(app, "nächstes lied").contains("Ich spiele jetzt „Regen“."));
        assertTrue(ChatTest.say(app, "musik lauter").contains("Musiklautstärke auf 80 Prozent eingestellt."));
        app.run("Native.setMusicVolume(10)");
        assertTrue(ChatTest.say(app, "mach die musik leiser").contains("Musiklautstärke auf 5 Prozent eingestellt."));
        assertTrue(ChatTest.say(app, "stelle die musik auf 120 prozent").contains("Bitte eine Lautstärke zwischen 0 und 100 Prozent sagen."));
        out = ChatTest.say(app, "stelle die lautstärke auf 40 prozent");
        assertTrue(out.contains("Die Musiklautstärke beträgt 40 Prozent.") && Fixtures.last(out, "audio").contains("\"volume\":40"));
        assertTrue(ChatTest.say(app, "starte die entspannungsmusik").contains("Ich spiele jetzt „Meer“."));
        assertTrue(Fixtures.last(ChatTest.say(app, "starte den entspannungstimer für 20 minuten"), "audio").contains("\"timer\":1200,\"timerMinutes\":20"));
        assertTrue(Fixtures.last(ChatTest.say(app, "starte den musiktimer für 30 minuten"), "audio").contains("\"timer\":1800,\"timerMinutes\":30"));
        assertTrue(Fixtures.last(ChatTest.say(app, "stelle den schlaftimer auf 30 minuten"), "audio").contains("\"timer\":1800,\"timerMinutes\":30"));
        assertTrue(Fixtures.last(ChatTest.say(app, "timer aus"), "audio").contains("\"timer\":0,\"timerMinutes\":0"));
        out = ChatTest.say(app, "welche musik habe ich");
        assertTrue(out.contains("Deine Entspannungsmusik: Meer, Regen.") && out.contains("\"navigate\",\"relax\""));
        assertTrue(ChatTest.say(app, "stoppe die musik").contains("Die Musik ist gestoppt."));
        assertFalse(new JSONObject(Fixtures.last(app.run("Native.getMusic()"), "audio")).getBoolean("playing"));
        app.run("wait 1");
        app.run("Native.importMusic()");
        app.run("pick " + Fixtures.file("Regenwald.mp3", Fixtures.mp3(1)) + " audio/mpeg");
        assertTrue(ChatTest.say(app, "spiele das lied regen").contains("Ich spiele jetzt „Regen“."));
    }
}
