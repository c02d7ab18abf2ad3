/*
 * Tests health notes, which are medicines and reports with optional file attachments, and their
 * encrypted backup. The first tests go through the bridge of an opened Start, picking files with
 * the pick command and answering dialogs with press and type. The later tests call HealthNotes and
 * HealthBackup directly. They run against the backup server that Fixtures.servers starts on port
 * 8082, or against a one-off server from Fixtures.answering. Restoring needs the 64-hex-digit key
 * shown when backup is switched on, and an empty note list.
 */
package de.belriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    /**
     * Sixty-four hex characters, the same length and alphabet as the key the dialog shows.
     */
    private static final String KEY = "0123456789abcdef".repeat(4);

    @Test public void notesAndReportFilesAreAddedOpenedAndRemoved() throws Exception {
        Start app = Start.open();
        String out = app.run("Native.addHealthNote(\"medicine\", \"Ibuprofen\", \"400 mg\", \"morgens\")");
        // The first note gets id 1 and hasFile false, and the output also carries a
        // healthNoteSaved event naming its kind.
        assertTrue(out.contains("{\"id\":1,\"kind\":\"medicine\",\"title\":\"Ibuprofen\",\"body\":\"400 mg\",\"schedule\":\"morgens\",\"hasFile\":false}")
            && out.contains("\"healthNoteSaved\",\"medicine\""));
        app.run("Native.addHealthNote(\"report\", \"Befund\", \"alles gut\", \"Dr. Meier\")");
        // The picker is opened for any type but lists PDF and images as the accepted mime types.
        assertTrue(app.run("Native.pickReportFile()").contains("type=*/*;end mime types application/pdf,image/*"));
        out = app.run("pick " + Fixtures.file("Befund.pdf", "%PDF-1.4".getBytes()) + " application/pdf");
        // The picked file becomes report id 3, titled by its file name with empty body and
        // schedule, because id 2 went to the report added by hand.
        assertTrue(out.contains("{\"id\":3,\"kind\":\"report\",\"title\":\"Befund.pdf\",\"body\":\"\",\"schedule\":\"\",\"hasFile\":true}")
            && out.contains("Bericht gespeichert."));
        // The attachment is shared as a content URI named by a 36-character UUID plus the original
        // extension. The intent carries the file's type and launch flag 0x1,
        // FLAG_GRANT_READ_URI_PERMISSION.
        assertTrue(app.run("Native.openReportFile(3)").matches(
            "(?s)activity: content://de\\.belriren\\.app\\.test\\.updates/reports/[0-9a-f-]{36}\\.pdf#Intent;type=application/pdf;launchFlags=0x1;end\n"));
        File attachments = new File(app.activity.getFilesDir(), "report_attachments");
        // Only the picked report owns a stored file; the hand-written report has none.
        assertEquals(1, attachments.list().length);
        app.run("Native.removeHealthNote(1)");
        assertEquals(1, new JSONArray(Fixtures.last(app.run("Native.removeHealthNote(3)"), "healthNotes")).length());
        // Removing report 3 also deletes its stored file, leaving the folder empty while report 2
        // stays.
        assertEquals(0, attachments.list().length);
    }

    @Test public void notesRefuseOtherKindsBlankTitlesAndUnusableFiles() throws Exception {
        Start app = Start.open();
        // take consumes what the start printed, so the empty result below belongs to the refused
        // call alone.
        app.take();
        // An unknown kind is dropped without any output, not even a toast.
        assertEquals("", app.run("Native.addHealthNote(\"diagnosis\", \"x\", \"\", \"\")"));
        assertTrue(app.run("Native.addHealthNote(\"medicine\", \" \", \"\", \"\")").contains("Bitte gib einen Namen oder Titel ein."));
        app.run("Native.pickReportFile()");
        assertTrue(app.run("pick " + Fixtures.file("Brief.txt", "Hallo".getBytes()) + " text/plain").contains("Nur PDFs sowie JPG-, PNG-, WebP- und HEIF-Fotos werden unterstützt."));
        app.run("Native.pickReportFile()");
        assertTrue(app.run("pick " + Fixtures.file("Leer.png", new byte[0]) + " image/png").contains("Die Datei ist leer."));
        // Neither refused file leaves anything in the attachment folder.
        assertEquals(0, new File(app.activity.getFilesDir(), "report_attachments").list().length);
    }

    @Test public void backupIsEnabledUploadedAfterChangesShownCopiedSwitchedOffAndRestored() throws Exception {
        Fixtures.servers();
        Start app = Start.open();
        app.run("Native.addHealthNote(\"medicine\", \"Ibuprofen\", \"400 mg\", \"morgens\")");
        app.run("Native.pickReportFile()");
        app.run("pick " + Fixtures.file("Foto.jpg", new byte[] {1, 2, 3}) + " image/jpeg");
        // Switching backup on first asks for confirmation; the upload and the key dialog follow
        // only after Einschalten is pressed.
        assertTrue(app.run("Native.enableHealthBackup()").contains("dialog: Automatische Sicherung einschalten?"));
        String out = app.run("press Einschalten");
        // The key is 64 lowercase hex digits in a dialog with close and copy buttons, and the
        // group keeps it for the later steps.
        Matcher key = Pattern.compile("dialog: Wiederherstellungsschlüssel \\| ([0-9a-f]{64}) \\[Schließen\\] \\[Kopieren\\]").matcher(out);
        assertTrue(out, key.find());
        assertTrue(Fixtures.last(out, "backupStatus").contains("\"enabled\":true,\"message\":\"Zuletzt gesichert: "));
        app.run("press Kopieren");
        // Copying puts exactly the shown key on the clipboard as the first clip item.
        assertEquals(key.group(1), app.activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
        // Adding a note while backup is on uploads again, so the status still reports a last
        // backup time.
        assertTrue(Fixtures.last(app.run("Native.addHealthNote(\"report\", \"Brief\", \"\", \"\")"), "backupStatus").contains("Zuletzt gesichert: "));
        assertTrue(app.run("network").contains("Sicherung wird verschlüsselt und übertragen"));
        assertTrue(app.run("Native.showBackupKey()").contains(key.group(1)));
        app.run("press Schließen");
        // Calling enableHealthBackup while backup is on switches it off instead of showing the
        // dialog.
        assertTrue(app.run("Native.enableHealthBackup()").contains("\"enabled\":false,\"message\":\"Automatische Sicherung ist ausgeschaltet.\""));
        // Ids 1 to 3 are the medicine, the photo report and the letter, so the list ends up empty
        // as restore requires.
        for (int id = 1; id <= 3; id++) app.run("Native.removeHealthNote(" + id + ")");

        assertTrue(app.run("Native.restoreHealthBackup()").contains("field: Wiederherstellungsschlüssel [Wiederherstellen] [Abbrechen]"));
        app.run("type abc");
        // Three characters are too few, so the field shows an error and no restore starts.
        assertTrue(app.run("press Wiederherstellen").contains("field error: Bitte gib den vollständigen Schlüssel ein."));
        // The key is typed in upper case and still accepted, so case does not matter for it.
        app.run("type " + key.group(1).toUpperCase());
        out = app.run("press Wiederherstellen");
        JSONArray notes = new JSONArray(Fixtures.last(out, "healthNotes"));
        // Notes were added as Ibuprofen, Foto.jpg and Brief, and they come back newest first.
        assertEquals("Brief,Foto.jpg,Ibuprofen", notes.getJSONObject(0).getString("title") + ","
            + notes.getJSONObject(1).getString("title") + "," + notes.getJSONObject(2).getString("title"));
        // The photo report keeps its attachment through backup and restore.
        assertTrue(notes.getJSONObject(1).getBoolean("hasFile"));
        assertTrue(Fixtures.last(out, "backupStatus").contains("\"enabled\":true,\"message\":\"Wiederhergestellt: "));
        // The restore switched backup back on, so this call switches it off again.
        assertTrue(app.run("Native.enableHealthBackup()").contains("Automatische Sicherung ist ausgeschaltet."));
        app.run("Native.enableHealthBackup()");
        // Switching on after a restore shows no key dialog this time.
        assertFalse(app.run("press Einschalten").contains("Wiederherstellungsschlüssel"));
    }

    @Test public void backupRefusesOtherKeysMissingBackupsOverwritesAndFullNotes() throws Exception {
        Fixtures.servers();
        HealthNotes notes = new HealthNotes(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File encrypted = new File(dir, "backup.bin"), database = new File(dir, "restore.zip");
        // Sixteen hex digits from System.nanoTime plus the last 48 of KEY give a 64-digit key that
        // differs on every run, so the server has no backup for it yet.
        HealthBackup fresh = new HealthBackup("http://localhost:8082/backup", String.format("%016x", System.nanoTime()) + KEY.substring(16));
        assertEquals("Für diesen Schlüssel gibt es noch keine Sicherung.",
            assertThrows(Exception.class, () -> fresh.restore(notes, encrypted, database)).getMessage());
        // The upload returns the server's revision as a quoted 36-character UUID.
        String revision = fresh.upload(notes, encrypted, "");
        assertTrue(revision.matches("\"[0-9a-f-]{36}\""));
        // An empty revision is refused once a backup exists, so the stored one is not overwritten.
        assertEquals("Auf dem Server liegt eine andere Sicherung. Sie wurde nicht überschrieben.",
            assertThrows(Exception.class, () -> fresh.upload(notes, encrypted, "")).getMessage());
        // Passing the current revision allows the overwrite.
        fresh.upload(notes, encrypted, revision);
        notes.add("medicine", "Tee", "", "");
        // Restore demands an empty note list, and one medicine note is enough to refuse it.
        assertEquals("Wiederherstellen ist nur möglich, wenn Medikamente und Berichte leer sind.",
            assertThrows(Exception.class, () -> fresh.restore(notes, encrypted, database)).getMessage());

        // This server returns the real ciphertext and revision, but the client holds KEY, whose
        // first 16 digits differ from the key that encrypted it, so decryption must fail.
        HealthBackup other = new HealthBackup(Fixtures.answering(200, revision, Files.readAllBytes(encrypted.toPath())), KEY);
        // Removing note 1 empties the list so that restore gets as far as decrypting.
        notes.remove(1);
        database.delete();
        assertEquals("Die Sicherung konnte nicht entschlüsselt werden.",
            assertThrows(Exception.class, () -> other.restore(notes, encrypted, database)).getMessage());
        // A failed decryption leaves no restore.zip behind.
        assertFalse(database.exists());
    }

    /**
     * Builds a backup zip with one three-byte entry per given name, followed by records-v1.json
     * holding the records, in the form restoreBackup reads.
     */
    private static File zip(File file, JSONArray records, String... entries) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[] {7, 7, 7});
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry("records-v1.json"));
            zip.write(records.toString().getBytes("UTF-8"));
            zip.closeEntry();
        }
        return file;
    }

    @Test public void backupFilesKeepTheirLimitsAndAFailedRestoreLeavesNothing() throws Exception {
        HealthNotes notes = new HealthNotes(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getCacheDir(), zip = new File(dir, "backup.zip");
        File attachments = new File(RuntimeEnvironment.getApplication().getFilesDir(), "report_attachments");
        String name = "0123abcd-0000-4000-8000-000000000000.pdf";
        JSONObject report = new JSONObject().put("kind", "report").put("title", "Befund").put("body", "")
            .put("schedule", "").put("file", name).put("mime", "application/pdf");
        // The second record points outside the folder with ../, which must refuse the whole
        // restore.
        JSONArray records = new JSONArray().put(report).put(new JSONObject(report.toString()).put("file", "../" + name));
        assertEquals("Ungültiger Anhang.", assertThrows(Exception.class, () -> notes.restoreBackup(zip(zip, records, name))).getMessage());
        // After the refusal, even the first record's valid file is gone and no note was added.
        assertEquals(0, attachments.list().length);
        assertTrue(notes.isEmpty());
        records.remove(1);
        // The second record now names a file that is not in the zip.
        records.put(new JSONObject(report.toString()).put("file", name.replace("0123", "9999")));
        assertEquals("Ein Anhang der Sicherung fehlt oder ist zu groß.",
            assertThrows(Exception.class, () -> notes.restoreBackup(zip(zip, records, name))).getMessage());
        JSONArray many = new JSONArray();
        // The 1001 records carry an empty file name, so no attachment is needed and only their
        // count is refused.
        for (int i = 0; i < 1001; i++) many.put(new JSONObject(report.toString()).put("file", ""));
        assertEquals("Zu viele Einträge in der Sicherung.", assertThrows(Exception.class, () -> notes.restoreBackup(zip(zip, many))).getMessage());
        records.remove(1);
        // With the single valid record left, the restore succeeds and stores its attachment.
        notes.restoreBackup(zip(zip, records, name));
        assertEquals(1, attachments.list().length);
        // The restored report plus 1000 medicines gives 1001 notes, which writeBackup refuses just
        // as restore refused 1001 records.
        for (int i = 0; i < 1000; i++) notes.add("medicine", "Tee " + i, "", "");
        assertEquals("Zu viele Einträge für eine Sicherung.",
            assertThrows(Exception.class, () -> notes.writeBackup(new FileOutputStream(new File(dir, "out.zip")))).getMessage());
    }
}
