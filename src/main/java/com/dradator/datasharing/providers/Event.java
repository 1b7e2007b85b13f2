/*
 * Stores and queries timestamped log records in a content provider table at CONTENT_URI and
 * carries one record as a Parcelable value. add inserts a row stamped with the current time. Each
 * query builds a selection over date and an integer event code, walks the cursor into Event
 * objects through the positional cursor constructor, and closes it in a finally block. The queries
 * differ only in which codes, date bounds, message filter and order they apply. Deletion removes
 * either every row or every row before a cutoff taken from AndroidHelper.
 */
package com.dradator.datasharing.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dradator.datasharing.util.AndroidHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Event implements Parcelable {

    public static final Uri CONTENT_URI = Uri.parse("content://com.dradator.datasharing/events");
    /**
     * The cursor constructor reads these by index 0 to 3.
     */
    public static final String[] PROJECTION = new String[]{
            "_id", "date", "event", "msg"
    };
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
    public final long recordId;
    public final Date date;
    public final int event;
    public final String message;

    /**
     * Reads in writeToParcel's order. message is preceded by an int flag that is 1 when a string
     * follows.
     */
    private Event(Parcel source) {
        recordId = source.readLong();
        date = new Date(source.readLong());
        event = source.readInt();
        message = source.readInt() == 1 ? source.readString() : null;
    }

    private Event(Cursor cursor) {
        recordId = cursor.getLong(0);
        // date is stored as epoch milliseconds and wrapped in a Date.
        date = new Date(cursor.getLong(1));
        event = cursor.getInt(2);
        message = cursor.getString(3);
    }

    /**
     * Returns up to limit rows with event code 4, newest first. The limit is appended to the sort
     * order, so 10 reaches the provider as "date desc limit 10".
     */
    public static List<Event> getRecent(Context context, int limit) {
        List<Event> events = new ArrayList<Event>();

        ContentResolver resolver = context.getContentResolver();

        String order = "date desc limit " + limit;

        String[] whereArgs = new String[]{String.valueOf(4)};
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "event = ?", whereArgs, order);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new Event(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Returns at most two rows with code 0 or 1, newest first. When two share a date, the one with
     * code 1 comes first.
     */
    public static List<Event> getLatest(Context context) {
        List<Event> events = new ArrayList<Event>();

        ContentResolver resolver = context.getContentResolver();

        String[] whereArgs = new String[]{String.valueOf(0), String.valueOf(1)};
        String order = "date desc, event desc limit 2";

        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "event in (?, ?)", whereArgs, order);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new Event(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Both bounds are inclusive here. getRange and getBetweenForSubId exclude the end instead.
     * Rows are ordered by date, then by event code ascending.
     */
    public static List<Event> getBetween(Context context, Date start, Date end) {
        List<Event> events = new ArrayList<Event>();

        ContentResolver resolver = context.getContentResolver();

        String order = "date asc, event asc";
        String[] whereArgs = new String[]{String.valueOf(start.getTime()), String.valueOf(end.getTime()), String.valueOf(0), String.valueOf(1)};
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "date >= ? and date <= ? and event in (?, ?)", whereArgs, order);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new Event(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Matches codes 2 and 3 whose msg contains the text anywhere. Because the text sits between
     * LIKE wildcards, a % or _ inside it also acts as a wildcard.
     */
    public static List<Event> searchByMessage(Context context, String message) {
        List<Event> events = new ArrayList<Event>();

        ContentResolver resolver = context.getContentResolver();

        String order = "date asc";
        String[] whereArgs = new String[]{String.valueOf(2), String.valueOf(3), "%" + message + "%"};
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "event in (?, ?) and msg like ?", whereArgs, order);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new Event(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Returns every event code with date in [start, end), oldest first.
     */
    public static List<Event> getRange(Context context, Date start, Date end) {
        List<Event> events = new ArrayList<Event>();

        ContentResolver resolver = context.getContentResolver();

        String order = "date asc, event asc";
        String[] selectionArgs = new String[]{String.valueOf(start.getTime()), String.valueOf(end.getTime())};
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, "date >= ? and date < ?", selectionArgs, order);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new Event(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Matches the literal text "sub_id":N followed by a comma or a closing brace, so subId 1 does
     * not match "sub_id":12. subId is an int and is concatenated into the selection.
     */
    public static List<Event> getBetweenForSubId(Context context, Date start, Date end, int subId) {
        List<Event> events = new ArrayList<Event>();

        ContentResolver resolver = context.getContentResolver();

        String order = "date asc, event asc";

        // Events whose message carries no sub_id are counted for sub_id 1
        String selection = "date >= ? and date < ? and " +
                "(msg like '%\"sub_id\":" + subId + ",%' or msg like '%\"sub_id\":" + subId + "}%' or " +
                "((msg is null or msg not like '%\"sub_id\":%') and " + subId + " == 1))";

        String[] selectionArgs = new String[]{String.valueOf(start.getTime()), String.valueOf(end.getTime())};
        Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, selection, selectionArgs, order);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new Event(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return events;
    }

    /**
     * Deletes rows whose date is earlier than the value AndroidHelper.getTimezoneAdjustedNow
     * returns, compared in epoch milliseconds.
     */
    public static void deleteBeforeToday(Context context) {
        ContentResolver resolver = context.getContentResolver();

        String[] whereArgs = new String[]{String.valueOf(AndroidHelper.getTimezoneAdjustedNow().getTime())};

        resolver.delete(CONTENT_URI, "date < ?", whereArgs);
    }

    /**
     * message may be null, and getBetweenForSubId counts a null msg toward sub_id 1.
     */
    public static void add(Context context, int event, String message) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("event", event);
        values.put("msg", message);

        resolver.insert(CONTENT_URI, values);
    }

    public static void deleteAll(Context context) {
        // With no selection, every row of the table is deleted.
        context.getContentResolver().delete(Event.CONTENT_URI, null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(recordId);
        // date travels as epoch milliseconds, matching the parcel constructor's read.
        dest.writeLong(date.getTime());
        dest.writeInt(event);
        dest.writeInt(message == null ? 0 : 1);
        if (message != null)
            dest.writeString(message);
    }
}
