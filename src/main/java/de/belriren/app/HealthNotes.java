/*
 * Keeps medicine and report entries in the SQLite table notes. Report files are copied into a
 * private attachment directory under random UUID names, and each row stores only that file name.
 * importReport checks the MIME type, copies the file with a size cap, then inserts a row; if any
 * step fails it deletes the copy. writeBackup streams every attachment and then one JSON record
 * list into a zip, and restoreBackup loads such a zip into an empty table in a single transaction.
 * Most methods lock this instance; importReport holds the lock only for its insert.
 */
package de.belriren.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HealthNotes extends SQLiteOpenHelper {
    /**
     * Per-file cap of 20 MiB (20,971,520 bytes), used by import, backup and restore alike.
     */
    private static final long MAX_FILE_BYTES = 20L * 1024 * 1024;
    private final Context context;
    /**
     * Holds the attachment files, so rows and files here have to be added and removed together.
     */
    private final File directory;

    HealthNotes(Context context) {
        super(context, "belriren_gesundheit.db", null, 1);
        this.context = context;
        directory = new File(context.getFilesDir(), "report_attachments");
    }

    /**
     * attachment and mime are NOT NULL, so notes without a file store empty strings, which list,
     * attachmentField and writeBackup test for.
     */
    @Override public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL," +
            " body TEXT NOT NULL, schedule TEXT NOT NULL, attachment TEXT NOT NULL, mime TEXT NOT NULL)");
    }

    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    /**
     * kind is not checked here, although restoreBackup later accepts only medicine and report.
     */
    synchronized void add(String kind, String title, String body, String schedule) {
        insert(kind, title, body, schedule, "", "");
    }

    /**
     * Not synchronized itself; every caller (add, the locked block in importReport, restoreBackup)
     * already holds the lock. insertOrThrow raises an exception instead of returning -1 on
     * failure.
     */
    private void insert(String kind, String title, String body, String schedule, String attachment, String mime) {
        ContentValues values = new ContentValues();
        values.put("kind", kind); values.put("title", title); values.put("body", body);
        values.put("schedule", schedule); values.put("attachment", attachment); values.put("mime", mime);
        getWritableDatabase().insertOrThrow("notes", null, values);
    }

    /**
     * Returns newest first by id; hasFile only says whether a file exists and never exposes its
     * stored name or MIME type.
     */
    synchronized JSONArray list() {
        JSONArray array = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT id,kind,title,body,schedule,attachment FROM notes ORDER BY id DESC", null)) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getLong(0)).put("kind", cursor.getString(1))
                    .put("title", cursor.getString(2)).put("body", cursor.getString(3))
                    .put("schedule", cursor.getString(4)).put("hasFile", !cursor.getString(5).isEmpty());
                array.put(item);
            }
        } catch (JSONException error) {
            // JSONObject.put declares a checked JSONException, which is rethrown unchecked so
            // callers need no handler.
            throw new IllegalStateException(error);
        }
        return array;
    }

    /**
     * The type comes from the content resolver, not from the file name, and a missing type becomes
     * "" and falls to the rejecting default. The extension follows from the type, e.g. image/png
     * gives .png.
     */
    void importReport(Uri source) throws IOException {
        String mime = context.getContentResolver().getType(source);
        String extension;
        mime = mime == null ? "" : mime;
        switch (mime) {
            case "application/pdf": extension = ".pdf"; break;
            case "image/jpeg": extension = ".jpg"; break;
            case "image/png": extension = ".png"; break;
            case "image/webp": extension = ".webp"; break;
            case "image/heic": extension = ".heic"; break;
            case "image/heif": extension = ".heif"; break;
            default: throw new IOException("Nur PDFs sowie JPG-, PNG-, WebP- und HEIF-Fotos werden unterstützt.");
        }
        // Default title is "Bericht" plus the extension; a display name replaces it after trimming
        // and cutting to 160 characters, the same limit restoreBackup enforces.
        String title = "Bericht" + extension;
        try (Cursor cursor = context.getContentResolver().query(
                source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                String name = cursor.getString(0).trim();
                if (!name.isEmpty()) title = name.substring(0, Math.min(160, name.length()));
            }
        }
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Speicherordner nicht verfügbar.");
        // A random UUID is 36 characters, so stored names have exactly the shape restoreBackup's
        // pattern accepts.
        File stored = new File(directory, UUID.randomUUID() + extension);
        try {
            try (InputStream input = context.getContentResolver().openInputStream(source); FileOutputStream output = new FileOutputStream(stored)) {
                if (input == null) throw new IOException("Die Datei konnte nicht geöffnet werden.");
                // The running total is checked before each write, so the chunk that pushes the
                // copy past 20 MiB is never written; a 20 MiB + 1 byte file fails on its last
                // chunk.
                long copied = 0; int size; byte[] buffer = new byte[16 * 1024];
                while ((size = input.read(buffer)) != -1) {
                    copied += size; if (copied > MAX_FILE_BYTES) throw new IOException("Die Datei ist größer als 20 MB.");
                    output.write(buffer, 0, size);
                }
                if (copied == 0) throw new IOException("Die Datei ist leer.");
            }
            // The copy runs outside the lock so a slow source does not block other calls; only the
            // row insert is locked.
            synchronized (this) { insert("report", title, "", "", stored.getName(), mime); }
        } catch (Throwable error) {
            stored.delete(); throw error;
        }
    }

    /**
     * The file name is read before the delete because the row is gone afterwards; the file is
     * removed only when a row was really deleted. Medicine rows yield "" and touch no file.
     */
    synchronized void remove(long id) {
        String attachment = attachmentField(id, "attachment");
        if (getWritableDatabase().delete("notes", "id=?", new String[]{Long.toString(id)}) > 0 && !attachment.isEmpty()) {
            new File(directory, attachment).delete();
        }
    }

    /**
     * Matches only report rows that have an attachment, and returns "" otherwise.
     */
    synchronized String attachmentField(long id, String column) {
        try (Cursor cursor = getReadableDatabase().query("notes", new String[]{column},
                "id=? AND kind=? AND attachment<>''", new String[]{Long.toString(id), "report"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Only builds the path; it neither locks nor checks that the file exists.
     */
    File attachmentFile(String name) { return new File(directory, name); }

    /**
     * Closing the zip also closes the caller's stream. Rows go out in id order, each attachment as
     * an entry named by its stored name, and records-v1.json is written last.
     */
    synchronized void writeBackup(OutputStream stream) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(stream);
             Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT kind,title,body,schedule,attachment,mime FROM notes ORDER BY id", null)) {
            JSONArray records = new JSONArray(); long fileBytes = 0;
            while (cursor.moveToNext()) {
                // Checked before adding, so exactly 1000 rows pass and the 1001st throws, matching
                // restoreBackup's limit.
                if (records.length() == 1000) throw new IOException("Zu viele Einträge für eine Sicherung.");
                String attachment = cursor.getString(4);
                if (!attachment.isEmpty()) {
                    File source = attachmentFile(attachment);
                    if (!source.isFile()) throw new IOException("Ein gespeicherter Anhang fehlt.");
                    // Sums file lengths on disk; three 17 MiB files reach 51 MiB and fail at the
                    // third.
                    if ((fileBytes += source.length()) > 48L * 1024 * 1024) {
                        throw new IOException("Die Anhänge überschreiten 48 MB.");
                    }
                    zip.putNextEntry(new ZipEntry(attachment));
                    try (InputStream input = new FileInputStream(source)) {
                        HealthBackup.copy(input, zip, MAX_FILE_BYTES);
                    }
                    zip.closeEntry();
                }
                records.put(new JSONObject().put("kind", cursor.getString(0)).put("title", cursor.getString(1))
                    .put("body", cursor.getString(2)).put("schedule", cursor.getString(3))
                    .put("file", attachment).put("mime", cursor.getString(5)));
            }
            // The JSON may hold at most 4 MiB, the same limit restoreBackup reads with.
            byte[] data = records.toString().getBytes(StandardCharsets.UTF_8);
            if (data.length > 4 * 1024 * 1024) throw new IOException("Zu viele Texte für eine Sicherung.");
            zip.putNextEntry(new ZipEntry("records-v1.json")); zip.write(data); zip.closeEntry();
        }
    }

    synchronized boolean isEmpty() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM notes LIMIT 1", null)) {
            return !cursor.moveToFirst();
        }
    }

    /**
     * Requiring an empty table avoids merging with existing rows. All inserts share one
     * transaction, and each attachment gets a new UUID name that keeps its extension via
     * substring(36), e.g. ".pdf".
     */
    synchronized void restoreBackup(File source) throws Exception {
        if (!isEmpty()) throw new IOException("Wiederherstellen ist nur möglich, wenn Medikamente und Berichte leer sind.");
        ArrayList<File> written = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try (ZipFile zip = new ZipFile(source)) {
            ZipEntry recordEntry = zip.getEntry("records-v1.json");
            if (recordEntry == null) throw new IOException("Die Sicherung ist unvollständig.");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(recordEntry)) {
                HealthBackup.copy(input, buffer, 4L * 1024 * 1024);
            }
            JSONArray records = new JSONArray(buffer.toString("UTF-8"));
            if (records.length() > 1000) throw new IOException("Zu viele Einträge in der Sicherung.");
            long fileBytes = 0;
            for (int index = 0; index < records.length(); ++index) {
                JSONObject record = records.getJSONObject(index);
                String kind = record.getString("kind"), attachment = record.getString("file");
                String mime = record.getString("mime"), title = record.getString("title");
                String body = record.getString("body"), schedule = record.getString("schedule");
                // One invalid record aborts the whole restore, and the transaction is then rolled
                // back.
                if ((!kind.equals("medicine") && !kind.equals("report"))
                        || title.trim().isEmpty() || title.length() > 160
                        || body.length() > 12_000 || schedule.length() > 120) {
                    throw new IOException("Ungültige Sicherung.");
                }
                if (!attachment.isEmpty()) {
                    // Only reports may carry files. The name must be 36 hex digits or hyphens plus
                    // one of the six extensions, so it contains no slash.
                    if (!kind.equals("report") || !attachment.matches("[0-9a-f-]{36}\\.(pdf|jpg|png|webp|heic|heif)")) {
                        throw new IOException("Ungültiger Anhang.");
                    }
                    ZipEntry fileEntry = zip.getEntry(attachment);
                    // getSize is the declared uncompressed size; an unknown size of -1 also fails
                    // the <=0 test.
                    if (fileEntry == null || fileEntry.getSize() <= 0 || fileEntry.getSize() > MAX_FILE_BYTES) {
                        throw new IOException("Ein Anhang der Sicherung fehlt oder ist zu groß.");
                    }
                    if ((fileBytes += fileEntry.getSize()) > 48L * 1024 * 1024) {
                        throw new IOException("Die Anhänge überschreiten 48 MB.");
                    }
                    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Speicher nicht verfügbar.");
                    File stored = new File(directory, UUID.randomUUID() + attachment.substring(36));
                    // Recorded before copying, so a partly written file is also deleted on
                    // failure.
                    written.add(stored);
                    try (InputStream input = zip.getInputStream(fileEntry); FileOutputStream output = new FileOutputStream(stored)) {
                        HealthBackup.copy(input, output, MAX_FILE_BYTES);
                    }
                    // A copy shorter or longer than the declared size means the entry was
                    // truncated or misdeclared.
                    if (stored.length() != fileEntry.getSize()) throw new IOException("Der Anhang ist unvollständig.");
                    attachment = stored.getName();
                }
                insert(kind, title, body, schedule, attachment, mime);
            }
            // Reached only after every record is inserted; otherwise endTransaction rolls
            // everything back.
            database.setTransactionSuccessful();
        } finally {
            // Kopierte Anhänge entfernen, wenn die Transaktion sie nicht übernommen hat
            boolean restored;
            // endTransaction commits or rolls back, and isRestored then tells which happened. If
            // either of them throws, the copies are deleted and that error propagates.
            try {
                database.endTransaction();
                restored = isRestored(written);
            } catch (Throwable error) {
                for (File file : written) file.delete();
                throw error;
            }
            if (!restored) for (File file : written) file.delete();
        }
    }

    /**
     * All rows commit or none do, so probing the first copied file is enough; with no copied files
     * there is nothing to clean up.
     */
    private boolean isRestored(ArrayList<File> written) {
        if (written.isEmpty()) return true;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM notes WHERE attachment=?", new String[]{written.get(0).getName()})) {
            return cursor.moveToFirst();
        }
    }
}
