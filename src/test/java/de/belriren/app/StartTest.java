/*
 * Checks that opening Start loads the page and pushes one value of each state type. It then checks
 * that a bridge call pushes the changed state afterwards.
 */
package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void startLoadsThePageAndPushesTheStateThatTheBridgeThenChanges() throws Exception {
        Start app = Start.open();
        // take returns everything printed since opening, which holds the first push of every type
        // listed below.
        String start = app.take();
        assertEquals(Start.PAGE, shadowOf(app.web).getLastLoadedUrl());
        for (String type : new String[] {"status", "diary", "items", "plan", "personalSkills", "music", "audio",
            "update", "voices", "healthNotes", "backupStatus"}) {
            assertTrue(type, start.contains("window.fromAndroid(\"" + type + "\","));
        }
        assertTrue(app.run("Native.addItem(\"shopping\", \"Milch\", \"\", \"\")")
            .contains("window.fromAndroid(\"items\",[{\"id\":1,\"kind\":\"shopping\",\"title\":\"Milch\""));
    }
}
