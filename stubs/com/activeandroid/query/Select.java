// Stand-in for the ActiveAndroid ORM (com.activeandroid), written for My Picture Books.
// It contains only what the app calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Start of a query: new Select().from(Type.class)... */
public final class Select {

    public Select() {
    }

    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }
}
