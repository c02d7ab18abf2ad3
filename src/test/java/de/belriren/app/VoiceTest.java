/*
 * Drives the app through the text commands of Start.run, then searches their output for permission
 * prompts, "say:" lines and JSON snapshots picked with Fixtures.last. Robolectric shadows expose
 * the player's volume, the text-to-speech engine and the on-device recognizer. Inside each test
 * the steps keep one order: Native.listen() first, then allow or deny, then hear with the words to
 * be recognized.
 */
package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Test public void spokenWishIsHeardAfterPermissionAndAnsweredAloud() throws Exception {
        Start app = Start.open();
        // The first listen does not start at once: it is expected to ask for the microphone
        // permission, and the next step, allow, answers that request.
        assertTrue(app.run("Native.listen()").contains("permission: android.permission.RECORD_AUDIO"));
        app.run("allow");
        String out = app.run("hear setze Milch auf meine Einkaufsliste");
        // Both listening states must appear in this one output, so recognition is expected to
        // start and end within the single hear step.
        assertTrue(out.contains("\"listening\",true") && out.contains("\"listening\",false"));
        assertTrue(Fixtures.last(out, "items").contains("\"title\":\"Milch\""));
        assertTrue(out.contains("say: Ich habe „Milch“ auf deine Einkaufsliste gesetzt."));
    }

    @Test public void listeningIsRefusedWithoutPermissionOrOfflineRecognitionAndLowersTheMusic() throws Exception {
        Start app = MusicTest.withMusic();
        app.run("Native.listen()");
        assertTrue(app.run("deny").contains("Mikrofonzugriff nicht erlaubt. Du kannst weiter tippen."));
        // After a denial, a later listen is expected to ask again rather than repeat the refusal
        // text. The music started here lets the next lines check how the volume changes.
        app.run("Native.playMusic(1)");
        assertFalse(app.run("Native.listen()").contains("Mikrofonzugriff nicht erlaubt."));
        app.run("allow");
        MediaPlayer player = (MediaPlayer) AiTest.field(app, "player");
        // While listening, the player's volume is expected to drop to 0.12. After a hear without
        // words it must come back to 0.65.
        assertEquals(0.12f, shadowOf(player).getLeftVolume(), 0.001f);
        assertTrue(app.run("hear").contains("Keine Sprache erkannt. Bitte versuche es erneut oder nutze die Tastatur."));
        assertEquals(0.65f, shadowOf(player).getLeftVolume(), 0.001f);
        // Permission is already granted at this point, so switching off on-device recognition is
        // the only reason listen can refuse here.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertTrue(app.run("Native.listen()").contains("Offline-Spracherkennung ist auf diesem Gerät nicht verfügbar."));
    }

    @Test public void speechIsReadStoppedAndSpokenOnlyWhenRepliesAreOnWithoutMarks() throws Exception {
        Start app = Start.open();
        // readAloud is expected to speak the given text unchanged.
        assertTrue(app.run("Native.readAloud(\"Hallo du\")").contains("say: Hallo du"));
        app.run("Native.stopSpeech()");
        assertTrue(shadowOf(app.tts).isStopped());
        Fixtures.servers();
        app.run("press Einschalten");
        app.run("Native.listen()");
        app.run("allow");
        // The markdown stars are expected to be gone from the spoken reply.
        assertTrue(app.run("hear **ruhig** bleiben").contains("say: Du schreibst: „ruhig bleiben“."));
        // Saving a plan with false as its last argument is expected to switch spoken replies off.
        // The next hear then produces no "say:" line.
        app.run("Native.savePlan(\"\", \"\", \"\", false)");
        app.run("Native.listen()");
        assertFalse(app.run("hear noch einmal").contains("say:"));
    }

    @Test public void voicesAreOfflineGermanSortedAndChosenPreviewedAndReset() throws Exception {
        Set<String> none = Collections.emptySet();
        // Of the four voices added here, only the last is offline, German and installed. It is the
        // only added one expected in the list, and the other three each test one exclusion.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-local", Locale.US, 500, 200, false, none));
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-net", Locale.GERMANY, 500, 200, true, none));
        ShadowTextToSpeech.addVoice(new Voice("de-de-x-fehlt", Locale.GERMANY, 500, 200, false, Set.of("notInstalled")));
        ShadowTextToSpeech.addVoice(new Voice("De-de-x-abc-local", Locale.GERMANY, Voice.QUALITY_HIGH, 200, false, none));
        Start app = Start.open();
        String voices = Fixtures.last(app.run("Native.getVoices()"), "voices");
        // The expected list starts with De-de-x-abc-local, followed by de-de-x-nfh-local and then
        // de-at-x-ama-local, with no voice selected yet.
        assertTrue(voices, voices.matches("\\{\"items\":\\[\\{\"id\":\"De-de-x-abc-local\".*\\{\"id\":\"de-de-x-nfh-local\".*"
            + "\\{\"id\":\"de-at-x-ama-local\"[^\\]]*\\],\"selected\":\"\",.*"));
        assertFalse(voices.contains("en-us") || voices.contains("x-net") || voices.contains("fehlt"));
        // A voice that was filtered out of the list cannot be selected, even though the engine
        // knows it.
        assertTrue(app.run("Native.selectVoice(\"en-us-x-local\")").contains("Diese Stimme ist nicht installiert."));
        assertTrue(Fixtures.last(app.run("Native.selectVoice(\"de-at-x-ama-local\")"), "voices").contains("\"selected\":\"de-at-x-ama-local\""));
        // The selection must reach the engine itself, not only the JSON.
        assertEquals("de-at-x-ama-local", shadowOf(app.tts).getCurrentVoice().getName());
        assertTrue(app.run("Native.previewVoice(\"de-de-x-nfh-local\")").contains("say: Hallo! Ich bin deine Begleitstimme in BelriRen."));
        // Going back to the default clears the selection to an empty id.
        String out = app.run("Native.defaultVoice()");
        assertTrue(out.contains("\"selected\":\"\"") && out.contains("Automatische Stimmauswahl aktiviert."));
        assertTrue(Fixtures.last(app.run("Native.setNorthernTone(true)"), "voices").contains("\"northernTone\":true"));
    }
}
