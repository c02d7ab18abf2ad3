/*
 * Checks the diary and the planner. The diary is driven through the bridge of an opened Start. The
 * planner is driven both through the bridge and directly through PlannerDb on the Robolectric
 * application. The direct part adds items in a mixed order and then reads back the sorted list,
 * the name lookup and the text summaries, which pins PlannerDb's ordering and formatting rules.
 */
package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiaryPlannerTest {
    @Test public void diarySavesListsAndDeletes() throws Exception {
        Start app = Start.open();
        // The first argument is stored as mood, and the pushed entry shows mood 7 next to the
        // note.
        assertTrue(app.run("Native.saveDiary(7, \"müde\")").contains("\"mood\":7,\"note\":\"müde\""));
        assertTrue(app.run("Native.getDiary()").contains("\"note\":\"müde\""));
        String out = app.run("Native.deleteDiary()");
        // Deleting pushes an empty diary list and a confirmation text in the same output.
        assertTrue(out.contains("window.fromAndroid(\"diary\",[])") && out.contains("Tagebuch gelöscht"));
    }

    @Test public void diaryRefusesTensionOutsideTheScaleCutsTheNoteAndListsNewestFirst() throws Exception {
        Start app = Start.open();
        // -1 and 11 lie just outside the 0 to 10 scale; lines below show that both 0 and 10 are
        // accepted.
        for (int tension : new int[] {-1, 11}) {
            assertTrue(app.run("Native.saveDiary(" + tension + ", \"x\")")
                .contains("\"toast\",\"Der Eintrag konnte nicht gespeichert werden.\""));
        }
        app.run("Native.saveDiary(0, \"" + "a".repeat(2500) + "\")");
        // Waiting a second gives the next entry a later time, so newest-first order is decided by
        // time rather than by two equal timestamps.
        app.run("wait 1");
        JSONArray diary = new JSONArray(Fixtures.last(app.run("Native.saveDiary(10, \"später\")"), "diary"));
        assertEquals(2, diary.length());
        assertEquals("später", diary.getJSONObject(0).getString("note"));
        // The older 2500-character note, now second in the list, is cut to 2000 characters.
        assertEquals(2000, diary.getJSONObject(1).getString("note").length());
    }

    @Test public void plannerAddsMarksAndRemovesItemsOfEachKind() throws Exception {
        Start app = Start.open();
        app.run("Native.addItem(\"day\", \"Arzt\", \"\", \"2026-12-17 09:30\")");
        app.run("Native.addItem(\"note\", \"Idee\", \"Malen\", \"\")");
        JSONArray items = new JSONArray(Fixtures.last(app.run("Native.addItem(\"shopping\", \"Milch\", \"\", \"\")"), "items"));
        assertEquals(3, items.length());
        // Item ids start at 1 in insertion order, so id 3 is the shopping item; marking it sets
        // done to true in its JSON.
        assertTrue(Fixtures.last(app.run("Native.setItemDone(3, true)"), "items").contains("\"title\":\"Milch\",\"detail\":\"\",\"due\":\"\",\"done\":true"));
        app.run("Native.removeItem(1)");
        // Id 1 is the day appointment, so removing it drops Arzt from the list.
        assertFalse(Fixtures.last(app.run("Native.getItems()"), "items").contains("Arzt"));
    }

    @Test public void plannerRefusesBadItemsAndKeepsItsOrderAndReadBackRules() throws Exception {
        Start app = Start.open();
        for (String bad : new String[] {"\"todo\", \"Milch\"", "\"shopping\", \"   \""}) {
            assertTrue(app.run("Native.addItem(" + bad + ", \"\", \"\")").contains("Bitte gib eine gültige Bezeichnung ein."));
        }
        PlannerDb planner = new PlannerDb(RuntimeEnvironment.getApplication());
        String today = LocalDate.now().toString();
        planner.add("note", "Notiz", "", "");
        planner.add("shopping", "Brot", "", "");
        planner.add("shopping", "Milch", "", "");
        planner.add("shopping", "Milch", "", "");
        planner.add("day", "Später", "", today + " 18:00");
        planner.add("day", "Früh", "", today + " 08:15");
        planner.add("day", "Morgen", "", LocalDate.now().plusDays(1) + " 07:00");
        planner.add("day", "Irgendwann", "", "");
        StringBuilder order = new StringBuilder();
        JSONArray items = planner.list();
        for (int i = 0; i < items.length(); i++) order.append(items.getJSONObject(i).getString("title")).append(',');
        // Day items come first: today's sorted by time (08:15 before 18:00), then tomorrow's, then
        // those without a due time. Shopping follows, then notes, with newer entries first within
        // a kind, so the second Milch comes before Brot.
        assertEquals("Früh,Später,Morgen,Irgendwann,Milch,Milch,Brot,Notiz,", order.toString());
        // The lookup ignores case and surrounding spaces, so the padded MILCH matches a shopping
        // item and marks it done.
        assertTrue(planner.checkByName("shopping", " MILCH "));
        // One Milch is now done and the last argument true leaves done items out, so the open
        // shopping items read Milch; Brot, joined by a semicolon.
        assertEquals("Milch; Brot", planner.namedItems("shopping", null, true));
        // Id 6 is Früh, the sixth item added. Once it is done, only today's open Später remains,
        // written as the time followed by Uhr.
        planner.setDone(6, true);
        assertEquals("18:00 Uhr Später", planner.namedItems("day", today, true));
        // A title that no note has gives false.
        assertFalse(planner.checkByName("note", "Fehlt"));
    }
}
