/*
 * Imports MP3 files chosen through a content URI into the private relax_mp3 directory under random
 * names, with the table music mapping ids to display titles and stored names. importMp3 checks the
 * name or MIME type and free space, copies the file while rechecking space, verifies the first
 * bytes and then inserts a row; on failure it deletes the copy. The lookup methods read by id, and
 * find searches the titles that list returns. Every method that touches the database locks this
 * instance.
 */
package de.belriren.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicLibrary extends SQLiteOpenHelper {

    private final Context context;


    MusicLibrary(Context context) {
        super(context, "belriren_musik.db", null, 1);
        // The application context is kept so the helper does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // added holds epoch milliseconds and orders the list; filename must be unique.
        db.execSQL("CREATE TABLE music (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, filename TEXT NOT NULL UNIQUE, added INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void importMp3(Uri uri) throws Exception {
        String name = "Entspannungsmusik";
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && !cursor.isNull(column)) name = cursor.getString(column);
                int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
                    long expectedBytes = cursor.getLong(sizeColumn);
                    // The storage pre-check runs only when the provider reports a positive size.
                    if (expectedBytes > 0) ensureStorageAvailable(expectedBytes);
                }
            }
        }
        String title = name == null || name.trim().isEmpty() ? "Entspannungsmusik.mp3" : name;
        // Control characters become spaces so they cannot reach the stored title.
        title = title.replaceAll("[\\p{Cntrl}]", " ").trim();
        String mime = context.getContentResolver().getType(uri);
        // A .mp3 name or an MP3 MIME type is enough to continue; the header check after copying is
        // the stricter test.
        if (!title.toLowerCase(Locale.ROOT).endsWith(".mp3") && !"audio/mpeg".equalsIgnoreCase(mime) && !"audio/mp3".equalsIgnoreCase(mime)) {
            throw new IllegalArgumentException("Bitte eine MP3-Datei auswählen.");
        }
        // Cutting happens before ".mp3" is removed, so a truncated title keeps whatever text
        // remains, without the extension.
        if (title.length() > 140) title = title.substring(0, 140);

        File directory = new File(context.getFilesDir(), "relax_mp3");
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Musikordner konnte nicht erstellt werden.");
        String storedName = UUID.randomUUID() + ".mp3";
        File destination = new File(directory, storedName);
        try {
            long copied = 0;
            long sinceStorageCheck = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream input = context.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Die ausgewählte Datei kann nicht geöffnet werden.");
                try (FileOutputStream output = new FileOutputStream(destination)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (read == 0) continue;
                        output.write(buffer, 0, read);
                        copied += read;
                        sinceStorageCheck += read;
                        // Nach jedem kopierten MB erneut prüfen, ob noch genug Speicher frei ist.
                        if (sinceStorageCheck >= 1024 * 1024) {
                            // Passing 0 only demands that usable space stays at or above the 32
                            // MiB reserve.
                            ensureStorageAvailable(0);
                            sinceStorageCheck = 0;
                        }
                    }
                }
            }
            // Fewer than 4 bytes is rejected, which also guarantees that the three header reads
            // below return real bytes.
            if (copied < 4) throw new IllegalArgumentException("Die Musikdatei ist leer.");
            try (FileInputStream check = new FileInputStream(destination)) {
                int first = check.read(), second = check.read(), third = check.read();
                boolean id3 = first == 'I' && second == 'D' && third == '3';
                // This accepts an ID3 tag or an MPEG frame sync, meaning 0xFF followed by a byte
                // with its top three bits set; 0xFF 0xFB passes because 0xFB & 0xE0 equals 0xE0.
                boolean frame = first == 0xFF && (second & 0xE0) == 0xE0;
                if (!id3 && !frame) {
                    throw new IllegalArgumentException("Kein gültiges MP3 erkannt. M4A, MP4 und WAV sind derzeit nicht unterstützt.");
                }
            }
            // Removes a trailing .mp3 in any case, so "Regen.MP3" is shown as "Regen".
            String displayTitle = title.replaceFirst("(?i)\\.mp3$", "").trim();
            ContentValues values = new ContentValues();
            values.put("title", displayTitle);
            values.put("filename", storedName);
            values.put("added", System.currentTimeMillis());
            getWritableDatabase().insertOrThrow("music", null, values);
        } catch (Exception error) {
            destination.delete();
            throw error;
        }
    }

    private static final long MIN_STORAGE_RESERVE_BYTES = 32L * 1024L * 1024L;

    /**
     * Example: with 100 MiB usable, 68 MiB remain after the reserve, so a 70 MiB request fails and
     * reports about 70 MB needed and 100 MB free. requiredMb rounds up, so 1 byte counts as 1 MB.
     * A negative freeAfter fails even a request of 0.
     */
    private void ensureStorageAvailable(long requiredBytes) throws IOException {
        long usable = context.getFilesDir().getUsableSpace();
        long freeAfter = usable - MIN_STORAGE_RESERVE_BYTES;
        if (freeAfter >= 0 && requiredBytes <= freeAfter) return;
        long availableMb = Math.max(0, usable) / (1024 * 1024);
        long requiredMb = (requiredBytes + (1024 * 1024) - 1) / (1024 * 1024);
        if (requiredBytes > 0) throw new IOException("Nicht genug Gerätespeicher. Die MP3 benötigt ca. " + requiredMb + " MB (frei: " + availableMb + " MB). Bitte Speicher freigeben.");
        throw new IOException("Zu wenig freier Gerätespeicher für den MP3-Import. Bitte Speicher freigeben und erneut versuchen.");
    }


    synchronized JSONArray list() {
        JSONArray result = new JSONArray();
        // Only the 250 newest tracks are returned.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,title FROM music ORDER BY added DESC LIMIT 250", null)) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getLong(0));
                item.put("title", cursor.getString(1));
                result.put(item);
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Returns null for an unknown id; it does not check that the file exists.
     */
    synchronized File getFile(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT filename FROM music WHERE id=?", new String[] {String.valueOf(id)})) {
            if (!cursor.moveToFirst()) return null;
            return new File(new File(context.getFilesDir(), "relax_mp3"), cursor.getString(0));
        }
    }

    synchronized String title(long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT title FROM music WHERE id=?", new String[] {String.valueOf(id)})) {
            if (!cursor.moveToFirst()) return "";
            return cursor.getString(0);
        }
    }

    /**
     * An empty query returns the newest id, or -1 when there are no tracks; otherwise a match
     * returns its id and no match returns -1. With titles "Meeresrauschen" (newer) and "Meer", the
     * query "meer" returns "Meer" because an exact match beats the earlier partial one.
     */
    synchronized long find(String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.GERMAN);
        JSONArray tracks = list();
        long first = -1;
        long partial = -1;
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track == null) continue;
            String title = track.optString("title").toLowerCase(Locale.GERMAN);
            if (first < 0) first = track.optLong("id");
            // An exact title wins; otherwise the newest title that contains the words.
            if (!needle.isEmpty() && title.equals(needle)) return track.optLong("id");
            if (!needle.isEmpty() && partial < 0 && title.contains(needle)) partial = track.optLong("id");
        }
        return needle.isEmpty() ? first : partial;
    }

    /**
     * The path is looked up first because it can no longer be found once the row is deleted.
     */
    synchronized void remove(long id) {
        File file = getFile(id);
        getWritableDatabase().delete("music", "id=?", new String[] {String.valueOf(id)});
        if (file != null) file.delete();
    }
}
