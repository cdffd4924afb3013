// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for My Picture Books.
// It contains only what the app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A row of the table named by the subclass's @Table; its @Column fields are the columns.
 * The id is null until the first save.
 */
public abstract class Model {

    private Long id;

    public Model() {
    }

    public final Long getId() {
        return id;
    }

    final void setId(Long id) {
        this.id = id;
    }

    /** Inserts the row when it has no id (or its row is gone), else updates it. */
    public final Long save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = Tables.tableName(getClass());
        ContentValues values = Tables.values(this);
        if (id != null && db.update(table, values, "Id = ?", new String[] {id.toString()}) > 0) {
            return id;
        }
        if (id != null) {
            values.put("Id", id);
        }
        id = db.insertOrThrow(table, "Id", values);
        return id;
    }

    /** Deletes the row; the object keeps its id, so a later save puts the row back. */
    public final void delete() {
        if (id != null) {
            delete(getClass(), id);
        }
    }

    public static void delete(Class<? extends Model> type, long id) {
        ActiveAndroid.getDatabase().delete(Tables.tableName(type), "Id = ?", new String[] {Long.toString(id)});
    }

    /** The row with this id, or null when there is none. */
    public static <T extends Model> T load(Class<T> type, long id) {
        List<T> rows = Tables.query(type, "Id = ?", new String[] {Long.toString(id)}, null, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The rows of type whose foreignKey column holds this row's id, in Id order, as a new mutable
     * list. Their reference back to this row is this very object.
     */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        if (id == null) {
            return new ArrayList<>();
        }
        Map<String, Model> known = new HashMap<>();
        known.put(Tables.key(getClass(), id), this);
        return Tables.query(type, foreignKey + " = ?", new String[] {id.toString()}, null, known);
    }
}
