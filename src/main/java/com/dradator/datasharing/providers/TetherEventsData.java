/*
 * Logs and reads timestamped event rows through the events content provider, and carries one row
 * across processes as a Parcelable. Each reader runs one query with a fixed event-code filter and
 * sort order, then builds instances from the cursor in columns order. logEvent stamps rows with
 * the current epoch milliseconds. The range readers compare that value against the bounds'
 * getTime().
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

public class TetherEventsData
implements Parcelable {
    public static final Parcelable.Creator<TetherEventsData> CREATOR = new Parcelable.Creator<TetherEventsData>(){

        @Override
        public TetherEventsData createFromParcel(Parcel parcel) {
            return new TetherEventsData(parcel);
        }

        @Override
        public TetherEventsData[] newArray(int size) {
            return new TetherEventsData[size];
        }
    };
    /**
     * Projection used by every query; the cursor constructor reads _id, date, event and msg by
     * position.
     */
    public static final String[] columns;
    public static final Uri eventsUri;
    public final Date date;
    public final int event;
    public final long id;
    public final String message;

    static {
        eventsUri = Uri.parse("content://com.dradator.datasharing/events");
        columns = new String[]{"_id", "date", "event", "msg"};
    }

    /**
     * The date column holds epoch milliseconds.
     */
    private TetherEventsData(Cursor cursor) {
        this.id = cursor.getLong(0);
        this.date = new Date(cursor.getLong(1));
        this.event = cursor.getInt(2);
        this.message = cursor.getString(3);
    }

    /**
     * Mirrors writeToParcel: message is read only when the preceding flag is 1, and otherwise
     * stays null.
     */
    private TetherEventsData(Parcel parcel) {
        this.id = parcel.readLong();
        this.date = new Date(parcel.readLong());
        this.event = parcel.readInt();
        this.message = parcel.readInt() == 1 ? parcel.readString() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Deletes every row whose date is earlier than the instant from
     * AndroidHelper.getTimezoneAdjustedNow(), passed as its millisecond value.
     */
    public static void deleteOlderThanRetention(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(AndroidHelper.getTimezoneAdjustedNow().getTime())};
        contentResolver.delete(eventsUri, "date < ?", selectionArgs);
    }

    /**
     * Half-open range that includes start and excludes end. Returns all event codes, ordered by
     * time with event code breaking ties.
     */
    public static List<TetherEventsData> loadAllInRange(Context context, Date start, Date end) {
        ArrayList<TetherEventsData> events = new ArrayList<TetherEventsData>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(start.getTime()), String.valueOf(end.getTime())};
        Cursor cursor = contentResolver.query(eventsUri, columns, "date >= ? and date < ?", selectionArgs, "date asc, event asc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new TetherEventsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Unlike loadAllInRange, the end is inclusive here and only event codes 0 and 1 are returned,
     * ordered by time and then by code.
     */
    public static List<TetherEventsData> loadEventsInRange(Context context, Date start, Date end) {
        ArrayList<TetherEventsData> events = new ArrayList<TetherEventsData>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{String.valueOf(start.getTime()), String.valueOf(end.getTime()), "0", "1"};
        Cursor cursor = contentResolver.query(eventsUri, columns, "date >= ? and date <= ? and event in (?, ?)", selectionArgs, "date asc, event asc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new TetherEventsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return events;
    }

    public static List<TetherEventsData> loadLatest(Context context) {
        ArrayList<TetherEventsData> events = new ArrayList<TetherEventsData>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{"0", "1"};
        // The limit is carried in the sort-order text, so at most two rows come back: the newest
        // events of code 0 or 1, with the higher code first when dates are equal.
        Cursor cursor = contentResolver.query(eventsUri, columns, "event in (?, ?)", selectionArgs, "date desc, event desc limit 2");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new TetherEventsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Returns only event code 4, newest first. limit goes into the LIMIT text as is, and in SQLite a
     * negative limit means no limit.
     */
    public static List<TetherEventsData> loadRecent(Context context, int limit) {
        ArrayList<TetherEventsData> events = new ArrayList<TetherEventsData>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{"4"};
        Cursor cursor = contentResolver.query(eventsUri, columns, "event = ?", selectionArgs, "date desc limit " + limit);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new TetherEventsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Inserts one row with date set to the current epoch milliseconds; _id is not put, so its
     * value comes from the provider.
     */
    public static void logEvent(Context context, int event, String message) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("date", System.currentTimeMillis());
        contentValues.put("event", event);
        contentValues.put("msg", message);
        contentResolver.insert(eventsUri, contentValues);
    }

    /**
     * Matches codes 2 and 3 whose msg contains text anywhere, oldest first; because text is
     * wrapped in % and used as a LIKE pattern, any % or _ inside it acts as a wildcard.
     */
    public static List<TetherEventsData> searchByMessage(Context context, String text) {
        ArrayList<TetherEventsData> events = new ArrayList<TetherEventsData>();
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = new String[]{"2", "3", "%" + text + "%"};
        Cursor cursor = contentResolver.query(eventsUri, columns, "event in (?, ?) and msg like ?", selectionArgs, "date asc");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        events.add(new TetherEventsData(cursor));
                    } while (cursor.moveToNext());
                }
            } catch (Throwable throwable) {
                cursor.close();
                throw throwable;
            }
            cursor.close();
        }
        return events;
    }

    /**
     * Writes id, date millis, event, then a presence flag before message; this order must stay in
     * step with the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeLong(this.date.getTime());
        parcel.writeInt(this.event);
        parcel.writeInt(this.message != null ? 1 : 0);
        if (this.message != null) {
            parcel.writeString(this.message);
        }
    }

}
