/*
 * Turns a query cursor into a result; SqlDatabase may pass null.
 */
package com.zennora.analytics;

import android.database.Cursor;

public interface CursorMapper<T> {
    public T map(Cursor cursor);
}
