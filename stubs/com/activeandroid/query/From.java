// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for My Picture Books.
// It contains only what the app calls.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.Tables;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT * FROM the type's table, with optional WHERE (arguments bound as parameters) and
 * ORDER BY clauses; without ORDER BY the rows come in Id order.
 */
public final class From<T extends Model> {

    private final Class<T> type;
    private String where;
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    From(Class<T> type) {
        this.type = type;
    }

    /** Several calls are joined with AND. Booleans bind as 1/0 and models as their id. */
    public From<T> where(String clause, Object... arguments) {
        where = where == null ? "(" + clause + ")" : where + " AND (" + clause + ")";
        for (Object argument : arguments) {
            if (argument instanceof Boolean) {
                args.add((Boolean) argument ? "1" : "0");
            } else if (argument instanceof Model) {
                args.add(String.valueOf(((Model) argument).getId()));
            } else {
                args.add(String.valueOf(argument));
            }
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public List<T> execute() {
        return Tables.query(type, where, args.toArray(new String[0]), orderBy, null);
    }
}
