// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for My Picture Books.
// It contains only what the app calls.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** Opens the app's SQLite database and makes a table for each registered model class. */
public final class ActiveAndroid {

    private static volatile SQLiteDatabase database;

    private ActiveAndroid() {
    }

    /**
     * Opens (or creates) the database file and runs CREATE TABLE IF NOT EXISTS for every model
     * class. Calling it again, as a new Application does, closes the earlier database first.
     */
    public static synchronized void initialize(Configuration configuration) {
        SQLiteDatabase old = database;
        if (old != null && old.isOpen()) {
            try {
                old.close();
            } catch (RuntimeException e) {
                // already released by its owner
            }
        }
        SQLiteDatabase db = configuration.context.openOrCreateDatabase(
                configuration.databaseName, Context.MODE_PRIVATE, null);
        for (Class<? extends Model> type : configuration.modelClasses) {
            db.execSQL(Tables.createTableSql(type));
        }
        database = db;
    }

    public static SQLiteDatabase getDatabase() {
        SQLiteDatabase db = database;
        if (db == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return db;
    }
}
