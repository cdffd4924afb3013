package com.mimevia.tools.mypicturebooks.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;

public class DBHelper {

    /**
     * Adds a TEXT column to the Page table of a database made by an older version that lacks it.
     * When the column is already there nothing happens, so it is safe to call on every start.
     */
    public static void createTextColumnForPageIfNeed(String columnName) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();

        boolean columnExists = false;
        Cursor cursor = db.rawQuery("PRAGMA table_info(Page)", null);
        int nameIndex = cursor.getColumnIndex("name");
        while (cursor.moveToNext()) {
            if (columnName.equalsIgnoreCase(cursor.getString(nameIndex))) {
                columnExists = true;
                break;
            }
        }
        cursor.close();

        if (!columnExists) {
            db.execSQL("ALTER TABLE Page ADD COLUMN " + columnName + " TEXT");
        }
    }
}
