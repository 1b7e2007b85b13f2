/*
 * Exposes the four tables of tether_stats.db through Android content URIs: a static UriMatcher
 * turns each URI into an integer code, and getType, query, insert, update and delete each switch
 * on that code to pick a table and, for single-row URIs, a key condition taken from the last path
 * segment. All database work goes through one TetherStatsDbHelper built in onCreate. The write
 * methods call notifyChange on the resolver, and query registers its cursor for the request URI,
 * so observers can reload after changes. applyBatch runs all operations inside one transaction, so
 * a failing operation rolls back the whole batch.
 */
package com.dradator.datasharing.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * Content provider over the four tables of tether_stats.db. Each table has a collection URI and a
 * single-row URI under the com.dradator.datasharing authority.
 */
public class TetherProvider extends ContentProvider {

	/**
	 * Maps paths under the com.dradator.datasharing authority to the codes below; match returns
	 * NO_MATCH (-1) for any other URI, and every switch sends that to its default branch, which
	 * throws.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/** Indicates all rows of stats table */
	private static final int STATS = 1;
	/** Indicates a single row of stats table */
	private static final int STATS_ROW = 2;
	/** Indicates all rows of client_stats table */
	private static final int CLIENT_STATS = 5;
	/** Indicates a single row of client_stats table */
	private static final int CLIENT_STATS_ROW = 6;
	/** Indicates all rows of events table */
	private static final int EVENTS = 7;
	/** Indicates a single row of events table */
	private static final int EVENTS_ROW = 8;
	/** Indicates all rows of realtime_stats table */
	private static final int REALTIME_STATS = 9;
	/** Indicates a single row of realtime_stats table */
	private static final int REALTIME_STATS_ROW = 10;

	static {
		uriMatcher.addURI("com.dradator.datasharing", "stats", STATS);
		uriMatcher.addURI("com.dradator.datasharing", "stats/#", STATS_ROW);
		uriMatcher.addURI("com.dradator.datasharing", "client_stats", CLIENT_STATS);
		uriMatcher.addURI("com.dradator.datasharing", "client_stats/*", CLIENT_STATS_ROW);
		uriMatcher.addURI("com.dradator.datasharing", "events", EVENTS);
		uriMatcher.addURI("com.dradator.datasharing", "events/#", EVENTS_ROW);
		uriMatcher.addURI("com.dradator.datasharing", "realtime_stats", REALTIME_STATS);
		uriMatcher.addURI("com.dradator.datasharing", "realtime_stats/#", REALTIME_STATS_ROW);
	}

	/**
	 * Shared by every query and write; it stays null until onCreate runs.
	 */
	private TetherStatsDbHelper dbHelper;

	@Override
	public boolean onCreate() {
		// Constructing the helper does not open the file; the database is opened or created on the
		// first getReadableDatabase or getWritableDatabase call, so onCreate stays cheap.
		dbHelper = new TetherStatsDbHelper(getContext());
		return true;
	}

	@Override
	public String getType(final Uri uri) {
		// Collection URIs get a dir MIME type and single-row URIs an item type, e.g. events/12
		// gives vnd.android.cursor.item/events.
		switch (uriMatcher.match(uri)) {
			case STATS:
				return "vnd.android.cursor.dir/stats";
			case STATS_ROW:
				return "vnd.android.cursor.item/stats";
			case CLIENT_STATS:
				return "vnd.android.cursor.dir/client_stats";
			case CLIENT_STATS_ROW:
				return "vnd.android.cursor.item/client_stats";
			case EVENTS:
				return "vnd.android.cursor.dir/events";
			case EVENTS_ROW:
				return "vnd.android.cursor.item/events";
			case REALTIME_STATS:
				return "vnd.android.cursor.dir/realtime_stats";
			case REALTIME_STATS_ROW:
				return "vnd.android.cursor.item/realtime_stats";
			default:
				throw new IllegalArgumentException("Unknown URL");
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection,
						final String[] selectionArgs, final String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (uriMatcher.match(uri)) {
			case STATS:
				qb.setTables("stats");
				break;
			case STATS_ROW:
				qb.setTables("stats");
				// SQLiteQueryBuilder ANDs this key condition with the caller's selection, e.g.
				// stats/3 with selection sub_id=? filters on (iface=3) AND (sub_id=?); parseId
				// returns only the digits of a parsed long, so it is concatenated as text.
				qb.appendWhere("iface=");
				qb.appendWhere(parseId(uri));
				break;
			case CLIENT_STATS:
				qb.setTables("client_stats");
				break;
			case CLIENT_STATS_ROW:
				qb.setTables("client_stats");
				qb.appendWhere("mac=");
				// The MAC segment is arbitrary text, so it is quoted as a SQL string literal, e.g.
				// aa:bb becomes 'aa:bb'.
				qb.appendWhere(DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
				break;
			case EVENTS:
				qb.setTables("events");
				break;
			case EVENTS_ROW:
				qb.setTables("events");
				qb.appendWhere("_id=");
				qb.appendWhere(parseId(uri));
				break;
			case REALTIME_STATS:
				qb.setTables("realtime_stats");
				break;
			case REALTIME_STATS_ROW:
				qb.setTables("realtime_stats");
				// Single realtime rows are addressed by their date value, not by a row id.
				qb.appendWhere("date=");
				qb.appendWhere(parseId(uri));
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// No GROUP BY or HAVING is used; projection, selection and sort order come straight from
		// the caller.
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Tell the cursor what URI to watch, so it knows when its source data changes
		if (c == null) {
			Log.e("TetherProvider", "Failed query URL: " + uri);
		} else {
			Context context = getContext();
			if (context != null) {
				// Registering the request URI lets the notifyChange calls in insert, update and
				// delete reach observers of this cursor.
				c.setNotificationUri(context.getContentResolver(), uri);
			}
		}
		return c;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Uri rowUri = null;
		long id = 0;
		// Only collection URIs are accepted here; inserting through a single-row URI throws.
		switch (uriMatcher.match(uri)) {
			case STATS:
				id = db.insert("stats", null, values);
				// db.insert returns the new rowid, or -1 when the insert fails, and that value is
				// appended to the table's content URI as it is.
				rowUri = ContentUris.withAppendedId(InterfaceStats.STATS_URI, id);
				break;
			case CLIENT_STATS:
				id = db.insert("client_stats", null, values);
				rowUri = ContentUris.withAppendedId(ClientStat.CONTENT_URI, id);
				break;
			case EVENTS:
				id = db.insert("events", null, values);
				rowUri = ContentUris.withAppendedId(Event.CONTENT_URI, id);
				break;
			case REALTIME_STATS:
				id = db.insert("realtime_stats", null, values);
				rowUri = ContentUris.withAppendedId(RealtimeStats.REALTIME_URI, id);
				break;
			default:
				throw new IllegalArgumentException("Cannot insert from URL: " + uri);
		}

		// The notification uses the new row's URI, not the collection URI the caller passed.
		notifyChange(rowUri, null);
		return rowUri;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection,
					  final String[] selectionArgs) {
		int changes = 0;
		// In every handled case the last segment is the row key: an iface number, a date or a MAC.
		String id = uri.getLastPathSegment();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
			case STATS_ROW:
				// stats and realtime_stats have a composite key, so sub_id defaults to 1 when the
				// values lack it; e.g. stats/2 with no sub_id in the values updates only the row
				// iface=2, sub_id=1.
				int subId = 1;
				if (values != null && values.containsKey("sub_id")) {
					subId = values.getAsInteger("sub_id");
				}
				changes = db.update("stats", values, "iface = ? and sub_id = ?",
						new String[]{id, String.valueOf(subId)});
				break;
			case REALTIME_STATS_ROW:
				subId = 1;
				if (values != null && values.containsKey("sub_id")) {
					subId = values.getAsInteger("sub_id");
				}
				changes = db.update("realtime_stats", values, "date = ? and sub_id = ?",
						new String[]{id, String.valueOf(subId)});
				break;
			case CLIENT_STATS_ROW:
				changes = db.update("client_stats", values, "mac = ?",
						new String[]{id});
				break;
			default:
				// Collection URIs and events rows have no update path and throw.
				throw new UnsupportedOperationException("Cannot update URL: " + uri);
		}

		// The caller's URI is notified even when no row changed.
		notifyChange(uri, id);
		return changes;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int changes = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String where;
		// Collection URIs delete with the caller's selection alone, and a null selection deletes
		// every row of that table, as SQLiteDatabase.delete does.
		switch (uriMatcher.match(uri)) {
			case STATS:
				changes = db.delete("stats", selection, selectionArgs);
				break;
			// The key condition is ANDed with a non-empty caller selection, e.g. stats/3 with
			// selection rx_bytes=0 becomes iface=3 AND (rx_bytes=0); selectionArgs still bind to
			// the caller's placeholders.
			case STATS_ROW:
				where = "iface=" + parseId(uri);
				changes = db.delete("stats",
						!TextUtils.isEmpty(selection) ? where + " AND (" + selection + ")" : where, selectionArgs);
				break;
			case REALTIME_STATS:
				changes = db.delete("realtime_stats", selection, selectionArgs);
				break;
			case REALTIME_STATS_ROW:
				where = "date=" + parseId(uri);
				changes = db.delete("realtime_stats",
						!TextUtils.isEmpty(selection) ? where + " AND (" + selection + ")" : where, selectionArgs);
				break;
			case CLIENT_STATS:
				changes = db.delete("client_stats", selection, selectionArgs);
				break;
			case CLIENT_STATS_ROW:
				where = "mac=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
				changes = db.delete("client_stats",
						!TextUtils.isEmpty(selection) ? where + " AND (" + selection + ")" : where, selectionArgs);
				break;
			case EVENTS:
				changes = db.delete("events", selection, selectionArgs);
				break;
			case EVENTS_ROW:
				where = "_id=" + parseId(uri);
				changes = db.delete("events",
						!TextUtils.isEmpty(selection) ? where + " AND (" + selection + ")" : where, selectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Cannot delete from URL: " + uri);
		}

		notifyChange(uri, null);
		return changes;
	}

	@Override
	public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The insert, update and delete calls made by super.applyBatch use the same helper, whose
		// getWritableDatabase hands back this open database, so they join this transaction.
		db.beginTransaction();

		try {
			// If any operation throws, setTransactionSuccessful is skipped and endTransaction
			// rolls back every earlier operation of the batch.
			ContentProviderResult[] result = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return result;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Does nothing when the provider has no context; no observer is excluded from the
	 * notification.
	 */
	private void notifyChange(final Uri uri, final String id) {
		Context context = getContext();
		if (context != null) {
			context.getContentResolver().notifyChange(uri, null);
		}
	}

	/**
	 * Normalizes the segment through Long.parseLong, e.g. 007 becomes 7, while abc, an empty
	 * segment or a value beyond the long range throws IllegalArgumentException.
	 */
	private String parseId(final Uri uri) {
		try {
			if(TextUtils.isEmpty(uri.getLastPathSegment())) {
				throw new IllegalArgumentException("Invalid id " + uri);
			}
			return String.valueOf(Long.parseLong(uri.getLastPathSegment()));
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Invalid id " + uri);
		}
	}
}
