/*
 * Exercises the crisis plan and the personal skills list through the JavaScript bridge of a
 * freshly opened Start. Each test sends Native calls as script text and reads the newest pushed
 * value of a type with Fixtures.last. The assertions therefore depend on the wanted value being
 * the last window.fromAndroid of that type in the output.
 */
package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrisisPlanTest {
    @Test public void crisisPlanIsSavedReadAndItsContactDialled() throws Exception {
        Start app = Start.open();
        // The last argument is the speak flag; it comes back as a boolean in the plan JSON.
        app.run("Native.savePlan(\"Spazieren gehen\", \"Anna\", \"0171 234-567\", false)");
        assertEquals("{\"helps\":\"Spazieren gehen\",\"name\":\"Anna\",\"phone\":\"0171 234-567\",\"speak\":false}",
            Fixtures.last(app.run("Native.getPlan()"), "plan"));
        // Spaces and the hyphen are stripped, so 0171 234-567 becomes tel:0171234567. It is sent
        // as a DIAL intent, which opens the dialler without placing the call.
        assertTrue(app.run("Native.dial(\"0171 234-567\")").contains("activity: tel:0171234567#Intent;action=android.intent.action.DIAL;end"));
    }

    @Test public void planLengthsAreCappedAndOnlyThreeToSixteenDigitsAreDialled() throws Exception {
        Start app = Start.open();
        JSONObject plan = new JSONObject(Fixtures.last(app.run("Native.savePlan(\"" + "h".repeat(1300) + "\", \""
            + "n".repeat(90) + "\", \"" + "1".repeat(40) + "\", true)"), "plan"));
        // Inputs of 1300, 90 and 40 characters come back as 1200, 80 and 30, so each field has its
        // own cap.
        assertEquals(1200, plan.getString("helps").length());
        assertEquals(80, plan.getString("name").length());
        assertEquals(30, plan.getString("phone").length());
        // Two digits, seventeen digits and an empty number all fall outside three to sixteen
        // digits. Each must show the toast and start no activity.
        for (String bad : new String[] {"12", "1".repeat(17), ""}) {
            String out = app.run("Native.dial(\"" + bad + "\")");
            assertTrue(out.contains("Keine gültige Telefonnummer hinterlegt.") && !out.contains("activity:"));
        }
        // Plus sign, spaces and parentheses are dropped before counting, so +49 (30) 112 keeps its
        // seven digits and the leading plus.
        assertTrue(app.run("Native.dial(\"+49 (30) 112\")").contains("tel:+4930112#"));
    }

    @Test public void emergencyKitAddsChangesAndRemovesSkills() throws Exception {
        Start app = Start.open();
        app.run("Native.savePersonalSkill(-1, \"Eiswürfel halten\")");
        app.run("Native.savePersonalSkill(-1, \"Tee trinken\")");
        // Index -1 appends and index 0 replaces the first entry, so the list goes from Eiswürfel
        // halten, Tee trinken to Kaltes Wasser, Tee trinken.
        assertEquals("[\"Kaltes Wasser\",\"Tee trinken\"]",
            Fixtures.last(app.run("Native.savePersonalSkill(0, \"Kaltes Wasser\")"), "personalSkills"));
        assertEquals("[\"Tee trinken\"]", Fixtures.last(app.run("Native.removePersonalSkill(0)"), "personalSkills"));
    }

    @Test public void emergencyKitRefusesEmptyAndHundredOneSkillsAndIgnoresOtherIndexes() throws Exception {
        Start app = Start.open();
        assertTrue(app.run("Native.savePersonalSkill(-1, \"\")").contains("Bitte gib einen Skill ein."));
        for (int i = 0; i < 100; i++) app.run("Native.savePersonalSkill(-1, \"Skill " + i + "\")");
        assertTrue(app.run("Native.savePersonalSkill(-1, \"zu viel\")").contains("bereits 100 Skills"));
        // On a full list, index 100 is past the end and -2 is neither append nor a position, so
        // all three calls print nothing.
        assertEquals("", app.run("Native.savePersonalSkill(100, \"x\")") + app.run("Native.savePersonalSkill(-2, \"x\")")
            + app.run("Native.removePersonalSkill(100)"));
        JSONArray skills = new JSONArray(Fixtures.last(app.run("Native.savePersonalSkill(99, \"" + "s".repeat(200) + "\")"), "personalSkills"));
        // Replacing slot 99 with 200 characters keeps only the first 160.
        assertEquals(160, skills.getString(99).length());
    }
}
