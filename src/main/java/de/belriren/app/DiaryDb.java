/*
 * Keeps mood diary entries in a private local SQLite table and hands the newest ones back as JSON.
 * save validates and stores one entry, list reads the most recent entries, and clear removes all
 * of them. All three are synchronized on the same instance, so a save, list or clear never runs
 * alongside another.
 */
package de.belriren.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiaryDb extends SQLiteOpenHelper {
  DiaryDb(Context c) { super(c, "belriren_private.db", null, 1); }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs only when the database file is first created at schema version 1.
    db.execSQL("CREATE TABLE diary ("
        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "at INTEGER NOT NULL, mood INTEGER NOT NULL, note TEXT NOT NULL)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

  synchronized void save(int mood, String note) {
    // Mood must lie in 0..10 inclusive; for example 11 throws before anything is written.
    if (mood < 0 || mood > 10) throw new IllegalArgumentException("mood");
    ContentValues v = new ContentValues();
    v.put("at", System.currentTimeMillis());
    v.put("mood", mood);
    // Notes longer than 2000 characters keep only their first 2000; a null note throws at
    // length().
    v.put("note", note.length() > 2000 ? note.substring(0, 2000) : note);
    getWritableDatabase().insertOrThrow("diary", null, v);
  }

  synchronized JSONArray list() {
    JSONArray entries = new JSONArray();
    // Returns the newest entries first and at most 100 of them; the column order here matches the
    // indexes 0, 1 and 2 read below.
    try (Cursor c = getReadableDatabase().rawQuery(
        "SELECT at, mood, note FROM diary ORDER BY at DESC LIMIT 100", null)) {
      while (c.moveToNext()) {
        JSONObject e = new JSONObject();
        e.put("at", c.getLong(0));
        e.put("mood", c.getInt(1));
        e.put("note", c.getString(2));
        entries.put(e);
      }
    } catch (Exception ignored) {}
    return entries;
  }

  synchronized void clear() { getWritableDatabase().delete("diary", null, null); }
}
