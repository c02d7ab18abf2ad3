/*
 * Stores planner items of three kinds (day, note, shopping) in one SQLite table and hands them out
 * as JSON. add checks the kind and truncates the text before inserting, setDone and remove act on
 * rows by id, and list returns up to 500 rows in display order. namedItems builds a text summary
 * on top of list, and checkByName finds an open item by title and marks it through setDone. Every
 * data method is synchronized on the instance, and because Java monitors are reentrant, these
 * nested calls do not block.
 */
package de.belriren.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlannerDb extends SQLiteOpenHelper {
    PlannerDb(Context context) {
        super(context, "belriren_planer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The CHECK list matches validKind, so another kind is refused by the database even
        // without going through add.
        db.execSQL("CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "kind TEXT NOT NULL CHECK(kind IN ('day','note','shopping')),"
                + "title TEXT NOT NULL,detail TEXT NOT NULL DEFAULT '',"
                + "due TEXT NOT NULL DEFAULT '',done INTEGER NOT NULL DEFAULT 0,"
                + "created INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX items_kind_due ON items(kind,due)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Trims, then cuts to at most max characters, and turns null into "". For example, "  Milch  "
     * with max 3 gives "Mil".
     */
    private static String shortText(String value, int max) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.substring(0, Math.min(trimmed.length(), max));
    }

    private static boolean validKind(String kind) {
        return "day".equals(kind) || "note".equals(kind) || "shopping".equals(kind);
    }

    synchronized long add(String kind, String title, String detail, String due) {
        if (!validKind(kind)) throw new IllegalArgumentException("kind");
        title = shortText(title, 160);
        // The check runs after trimming, so a title made only of spaces is rejected.
        if (title.isEmpty()) throw new IllegalArgumentException("title");
        ContentValues values = new ContentValues();
        values.put("kind", kind);values.put("title", title);values.put("detail", shortText(detail, 2_000));
        values.put("due", shortText(due, 40));values.put("done", 0);values.put("created", System.currentTimeMillis());
        // insertOrThrow raises an SQLException instead of returning -1 and returns the new row id.
        return getWritableDatabase().insertOrThrow("items", null, values);
    }

    synchronized void setDone(long id, boolean done) {
        ContentValues values = new ContentValues();
        values.put("done", done ? 1 : 0);
        // An unknown id updates no rows and reports nothing.
        getWritableDatabase().update("items", values, "id=?", new String[]{String.valueOf(id)});
    }

    synchronized void remove(long id) {
        getWritableDatabase().delete("items", "id=?", new String[]{String.valueOf(id)});
    }

    synchronized JSONArray list() {
        JSONArray out = new JSONArray();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,kind,title,detail,due,done,created FROM items "
                        + "ORDER BY CASE kind WHEN 'day' THEN 0 WHEN 'shopping' THEN 1 ELSE 2 END, "
                        + "CASE WHEN due='' THEN '9999' ELSE due END, id DESC LIMIT 500", null)) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getLong(0));item.put("kind", cursor.getString(1));
                item.put("title", cursor.getString(2));item.put("detail", cursor.getString(3));
                item.put("due", cursor.getString(4));item.put("done", cursor.getInt(5)==1);
                item.put("created", cursor.getLong(6));out.put(item);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Filters list() by kind, optionally by due prefix for day items, and optionally to open
     * items, joining titles with "; ". For a day item whose due has at least 16 characters, the
     * text from index 11 becomes a time prefix; a 16-character due therefore contributes its last
     * five characters followed by " Uhr ".
     */
    synchronized String namedItems(String kind, String dayPrefix, boolean openOnly) {
        StringBuilder out = new StringBuilder();
        JSONArray items = list();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !kind.equals(item.optString("kind"))
                    || (openOnly && item.optBoolean("done")))
                continue;
            String due = item.optString("due");
            if ("day".equals(kind) && dayPrefix != null && !due.startsWith(dayPrefix))
                continue;
            if (out.length() > 0) out.append("; ");
            if ("day".equals(kind) && due.length() >= 16)
                out.append(due.substring(11)).append(" Uhr ");
            out.append(item.optString("title"));
            // The length is checked after appending, so the result can pass 800 characters by up
            // to one entry.
            if (out.length() > 800) break;
        }
        return out.toString();
    }

    synchronized boolean checkByName(String kind, String name) {
        name = name == null ? "" : name.trim();
        // Titles are matched through LOWER on both sides, and only the first open match found is
        // marked done.
        if (name.isEmpty() || !validKind(kind)) return false;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM items WHERE kind=? AND done=0 AND LOWER(title)=LOWER(?) LIMIT 1",
                new String[]{kind, name})) {
            if (!cursor.moveToFirst()) return false;
            setDone(cursor.getLong(0), true);
            return true;
        }
    }
}
