// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for My Picture Books.
// It contains only what the app calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The mapping between model classes and tables, shared by Model and query.From; not meant for
 * the app. Columns are the @Column fields of the class and its superclasses up to Model.
 * String is TEXT; int, long, boolean (0/1) and Model references (the row id) are INTEGER;
 * float and double are REAL.
 */
public final class Tables {

    private static final Map<Class<?>, List<Field>> COLUMNS = new ConcurrentHashMap<>();

    private Tables() {
    }

    public static String tableName(Class<?> type) {
        Table table = type.getAnnotation(Table.class);
        return table != null ? table.name() : type.getSimpleName();
    }

    static List<Field> columns(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        sqlType(field);
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            fields = Collections.unmodifiableList(fields);
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    /**
     * An empty name is used as it is in this stub, while ActiveAndroid falls back to the field's
     * name.
     */
    static String columnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    static String createTableSql(Class<?> type) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(tableName(type))
                .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(type)) {
            sql.append(", ").append(columnName(field)).append(' ').append(sqlType(field));
        }
        return sql.append(')').toString();
    }

    /**
     * A byte array or an enum field throws in this stub, while ActiveAndroid stores them as BLOB
     * and as TEXT.
     */
    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == String.class) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName()
                + " of " + field.getDeclaringClass().getName() + "." + field.getName());
    }

    static ContentValues values(Model model) {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String name = columnName(field);
            Object value = get(field, model);
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof String) {
                values.put(name, (String) value);
            } else if (value instanceof Integer || value instanceof Long) {
                values.put(name, ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Float || value instanceof Double) {
                values.put(name, ((Number) value).doubleValue());
            } else {
                Long id = ((Model) value).getId();
                if (id == null) {
                    values.putNull(name);
                } else {
                    values.put(name, id);
                }
            }
        }
        return values;
    }

    /**
     * Rows of the table of type, in Id order unless orderBy is given. Model references are loaded
     * too; known maps "table#id" to objects already in hand, which are used instead of loading.
     */
    public static <T extends Model> List<T> query(Class<T> type, String where, String[] args,
                                                  String orderBy, Map<String, Model> known) {
        if (known == null) {
            known = new HashMap<>();
        }
        // Without orderBy the rows come in Id order in this stub; ActiveAndroid's From adds ORDER
        // BY only when one is asked for.
        String sql = "SELECT * FROM " + tableName(type)
                + (where != null ? " WHERE " + where : "")
                + " ORDER BY " + (orderBy != null ? orderBy : "Id");
        List<T> rows = new ArrayList<>();
        List<Object[]> references = new ArrayList<>();
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // Each row is a new object in this stub, while ActiveAndroid reuses an object its
                // cache already holds for that id.
                T row = newInstance(type);
                row.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
                known.put(key(type, row.getId()), row);
                for (Field field : columns(type)) {
                    int index = cursor.getColumnIndex(columnName(field));
                    if (index < 0) {
                        continue;
                    }
                    Class<?> t = field.getType();
                    if (cursor.isNull(index)) {
                        if (!t.isPrimitive()) {
                            set(field, row, null);
                        }
                    } else if (Model.class.isAssignableFrom(t)) {
                        references.add(new Object[] {row, field, cursor.getLong(index)});
                    } else {
                        set(field, row, read(cursor, index, t));
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        for (Object[] reference : references) {
            Field field = (Field) reference[1];
            set(field, reference[0], find(field.getType().asSubclass(Model.class), (Long) reference[2], known));
        }
        return rows;
    }

    private static Model find(Class<? extends Model> type, long id, Map<String, Model> known) {
        Model model = known.get(key(type, id));
        if (model == null) {
            List<? extends Model> rows = query(type, "Id = ?", new String[] {Long.toString(id)}, null, known);
            model = rows.isEmpty() ? null : rows.get(0);
        }
        return model;
    }

    static String key(Class<?> type, long id) {
        return tableName(type) + "#" + id;
    }

    private static Object read(Cursor cursor, int index, Class<?> t) {
        if (t == String.class) {
            return cursor.getString(index);
        } else if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else {
            return cursor.getDouble(index);
        }
    }

    private static <T extends Model> T newInstance(Class<T> type) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Object get(Field field, Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
