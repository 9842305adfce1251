package com.zensario.zennotes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the tests: a device with an ANDROID_ID and sounds, and notes in the app's database. */
public abstract class AppTest {
    Context context;
    Security sec;

    @Before
    public void setUpDevice() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Launcher.installDevice(context);
        sec = new Security(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /** The app's settings, as its activities keep them. */
    SharedPreferences prefs() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Stores a note as the editor does: text and password encoded. */
    void addNote(int id, String text, String color, String pass, int secPass, int cat) {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("note", sec.encode(text));
        cv.put("color", color);
        cv.put("pass", sec.encode(pass));
        cv.put("sec_pass", secPass);
        cv.put("read_only", 0);
        cv.put("notification_datetime", "null");
        cv.put("cat", cat);
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        db.insert("notes", null, cv);
        db.close();
    }

    void addCategory(int id, String name) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO cats (id, name) VALUES (?, ?)", new Object[]{id, name});
        db.close();
    }

    /** One column of a note's row as stored, or null when the note is missing. */
    String column(int id, String column) {
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT " + column + " FROM notes WHERE id=?", new String[]{String.valueOf(id)});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }
}
