/*
 * Persists log entries and the header in one SQLite database so that the sender can save, load and
 * delete them in batches. Entries sit in a table keyed by an autoincrement id, which gives both
 * their age order and the handle that delete() uses. The header is a single row that is replaced
 * on each save. Each method that touches the database is synchronized on the store instance, so
 * the sender and other callers of the same instance never interleave.
 */
package com.ss.android.task.applog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The app log's database: entries waiting to be sent, and the header (its getHeaderKeys() fields)
 * with the ids the device was registered under, so both survive a restart.
 */
public abstract class BaseLogStore {
    private final SQLiteOpenHelper helper;

    protected BaseLogStore(Context context) {
        // Schema version 1 with an empty onUpgrade, so raising the version would keep the old
        // tables unchanged.
        helper = new SQLiteOpenHelper(context, "ss_app_log.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT ids only grow, so ordering by _id gives the oldest entries first.
                db.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, value TEXT)");
                // Holds at most one row, always id 1.
                db.execSQL("CREATE TABLE header (_id INTEGER PRIMARY KEY, value TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    protected abstract String[] getHeaderKeys();

    /**
     * Copies only the listed keys that are present; absent keys are left out rather than written
     * as null. It locks on the source so that writers synchronizing on the same object can't
     * change it mid-copy.
     */
    public static JSONObject pick(JSONObject from, String[] keys) {
        JSONObject copy = new JSONObject();
        synchronized (from) {
            for (String key : keys) {
                Object value = from.opt(key);
                if (value != null) {
                    try {
                        copy.put(key, value);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return copy;
    }

    public synchronized void saveHeader(JSONObject header) {
        ContentValues values = new ContentValues();
        // A fixed id with CONFLICT_REPLACE makes each save overwrite the previous header.
        values.put("_id", 1);
        values.put("value", pick(header, getHeaderKeys()).toString());
        helper.getWritableDatabase().insertWithOnConflict("header", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized JSONObject loadHeader() {
        try (Cursor c = helper.getReadableDatabase().query("header", new String[]{"value"}, null, null, null, null, null)) {
            // No stored row gives an empty object, and unreadable JSON falls into the catch and
            // also gives an empty object.
            return new JSONObject(c.moveToFirst() ? c.getString(0) : "{}");
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public synchronized void save(List<LogEntries.Entry> entries) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (LogEntries.Entry entry : entries) {
            ContentValues values = new ContentValues();
            values.put("type", entry.type);
            values.put("value", entry.data.toString());
            // SQLiteDatabase.insert returns -1 when the row couldn't be written.
            entry.id = db.insert("entry", null, values);
        }
    }

    /**
     * The oldest stored entries of one type, at most limit of them.
     */
    public synchronized List<LogEntries.Entry> load(String type, int limit) {
        List<LogEntries.Entry> entries = new ArrayList<LogEntries.Entry>();
        try (Cursor c = helper.getReadableDatabase().query("entry", new String[]{"_id", "value"}, "type = ?",
                new String[]{type}, null, null, "_id", String.valueOf(limit))) {
            while (c.moveToNext()) {
                try {
                    entries.add(new LogEntries.Entry(c.getLong(0), type, new JSONObject(c.getString(1))));
                } catch (Exception e) {
                    // A row whose value doesn't parse is deleted on the spot so later loads never
                    // meet it again; the returned list is shorter by that row.
                    helper.getWritableDatabase().delete("entry", "_id = ?", new String[]{String.valueOf(c.getLong(0))});
                }
            }
        }
        return entries;
    }

    public synchronized void delete(List<LogEntries.Entry> entries) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (LogEntries.Entry entry : entries) {
            db.delete("entry", "_id = ?", new String[]{String.valueOf(entry.id)});
        }
    }
}
