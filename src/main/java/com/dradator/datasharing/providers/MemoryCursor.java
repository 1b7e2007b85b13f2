/*
 * Implements Cursor over an in-memory list of rows so that rows built in code can be read through
 * the standard cursor API. Each row is sized to the column count given at construction, and the
 * position starts at -1, before the first row. All numeric getters go through getDouble, which
 * parses the stored value's text. addRow notifies each registered DataSetObserver, while content
 * observers are accepted and ignored.
 */
package com.dradator.datasharing.providers;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoryCursor implements Cursor {

    /**
     * Individual add, size and get calls are synchronized. The position field and the observer
     * list have no such guard.
     */
    private final List<Row> rows = Collections.synchronizedList(new ArrayList<Row>());
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();
    private final Bundle extras = new Bundle();
    private final String[] columnNames;
    /**
     * -1 means before the first row, and rows.size() means after the last.
     */
    private int position = -1;
    private Uri notificationUri;

    public MemoryCursor(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /**
     * Observers are notified synchronously on the calling thread after the row is stored.
     */
    public void addRow(Object[] data) {
        appendRow(data);
        notifyObservers();
    }

    /**
     * Copies data into a row sized to the column count. Extra values are dropped and missing
     * trailing columns stay null, so 3 columns and {"a"} give {"a", null, null}.
     */
    private void appendRow(Object[] data) {
        Row row = new Row();

        row.values = new Object[columnNames.length];
        int size = Math.min(row.values.length, data.length);
        System.arraycopy(data, 0, row.values, 0, size);

        rows.add(row);
    }

    public int getCount() {
        return rows.size();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Moves only when the target lies within 0..count-1. Otherwise the position goes to before the
     * first or after the last row and false is returned.
     */
    public boolean move(int offset) {
        // Example: with 2 rows at position 1, move(1) targets 2, so the position becomes 2 and
        // false is returned. move(-5) from 0 sets the position to -1.
        int newPosition = position + offset;

        if (newPosition < 0 || newPosition >= rows.size()) {
            position = newPosition < 0 ? -1 : rows.size();
            return false;
        }

        position = newPosition;
        return true;
    }

    /**
     * A rejected target leaves the position unchanged.
     */
    public boolean moveToPosition(int position) {
        if (position < 0 || position >= rows.size())
            return false;

        this.position = position;
        return true;
    }

    public boolean moveToFirst() {
        if (rows.size() == 0)
            return false;

        position = 0;
        return true;
    }

    public boolean moveToLast() {
        if (rows.size() == 0)
            return false;

        position = rows.size() - 1;
        return true;
    }

    public boolean moveToNext() {
        return move(1);
    }

    public boolean moveToPrevious() {
        return move(-1);
    }

    public boolean isFirst() {
        return position == 0;
    }

    /**
     * With no rows this compares against -1, so it is true while the position is before the first
     * row.
     */
    public boolean isLast() {
        return position == rows.size() - 1;
    }

    public boolean isBeforeFirst() {
        return position < 0;
    }

    public boolean isAfterLast() {
        return position >= rows.size();
    }

    /**
     * Case-insensitive linear search that returns the first match, or -1.
     */
    public int getColumnIndex(String columnName) {
        int i = 0;
        for (String name : columnNames) {
            if (name.equalsIgnoreCase(columnName))
                return i;
            i++;
        }
        return -1;
    }

    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index == -1)
            throw new IllegalArgumentException();
        return index;
    }

    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public byte[] getBlob(int columnIndex) {
        return isNull(columnIndex) ? null : (byte[]) rows.get(position).values[columnIndex];
    }

    public String getString(int columnIndex) {
        // Non-string values are converted with String.valueOf, so Integer 5 becomes "5".
        return isNull(columnIndex) ? null : String.valueOf(rows.get(position).values[columnIndex]);
    }

    /**
     * Reuses buffer.data when it is large enough and otherwise replaces it. byte[] values are
     * decoded with the platform default charset.
     */
    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        Object value = rows.get(position).values[columnIndex];
        if (value == null) {
            buffer.sizeCopied = 0;
            return;
        }

        char[] chars = value instanceof byte[] ?
                new String((byte[]) value).toCharArray() : String.valueOf(value).toCharArray();

        if (buffer.data.length >= chars.length) {
            System.arraycopy(chars, 0, buffer.data, 0, chars.length);
            buffer.sizeCopied = chars.length;
        } else {
            buffer.data = chars;
            buffer.sizeCopied = chars.length;
        }
    }

    public short getShort(int columnIndex) {
        return (short) getDouble(columnIndex);
    }

    public int getInt(int columnIndex) {
        return (int) getDouble(columnIndex);
    }

    public long getLong(int columnIndex) {
        return (long) getDouble(columnIndex);
    }

    public float getFloat(int columnIndex) {
        return (float) getDouble(columnIndex);
    }

    /**
     * Integer 5 and String "5" both give 5.0. The narrowing getters cast this result, so getInt on
     * "3.9" gives 3. A null or non-numeric value makes parseDouble throw.
     */
    public double getDouble(int columnIndex) {
        return Double.parseDouble(String.valueOf(rows.get(position).values[columnIndex]));
    }

    /**
     * Whole-number boxes map to INTEGER, Float and Double to FLOAT, byte[] to BLOB, and null to
     * NULL. Any other type, such as Boolean, maps to STRING.
     */
    public int getType(int columnIndex) {
        Object value = rows.get(position).values[columnIndex];
        return value == null ? Cursor.FIELD_TYPE_NULL
                : value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long ? Cursor.FIELD_TYPE_INTEGER
                : value instanceof Float || value instanceof Double ? Cursor.FIELD_TYPE_FLOAT
                : value instanceof byte[] ? Cursor.FIELD_TYPE_BLOB
                : Cursor.FIELD_TYPE_STRING;
    }

    public boolean isNull(int columnIndex) {
        return rows.get(position).values[columnIndex] == null;
    }

    public void deactivate() {
    }

    public boolean requery() {
        return true;
    }

    /**
     * Drops every row and returns the position to before the first row.
     */
    public void close() {
        rows.clear();
        position = -1;
    }

    public boolean isClosed() {
        // Also true for a new cursor that has not yet moved.
        return position == -1;
    }

    public void registerContentObserver(ContentObserver observer) {
    }

    public void unregisterContentObserver(ContentObserver observer) {
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    public void setNotificationUri(ContentResolver cr, Uri uri) {
        notificationUri = uri;
    }

    public Uri getNotificationUri() {
        return notificationUri;
    }

    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    public void setExtras(Bundle extras) {
        // Merges into the existing bundle, so earlier keys that the argument lacks remain.
        this.extras.putAll(extras);
    }

    public Bundle getExtras() {
        return extras;
    }

    public Bundle respond(Bundle extras) {
        // Returns the argument itself.
        return extras;
    }

    private void notifyObservers() {
        for (DataSetObserver observer : observers)
            observer.onChanged();
    }

    private static class Row {
        private Object[] values;
    }
}
