/*
 * Owns the SQLite schema of tether_stats.db at version 5: onCreate and onDowngrade both drop and
 * recreate the stats, realtime_stats, client_stats and events tables, so a downgrade loses all
 * data, while onUpgrade migrates older files in cumulative steps. Static methods also work on the
 * database file itself: backupDatabase copies it into a DataSharing folder on external storage,
 * and confirmRestore asks the user before performRestore copies the backup back and aligns its
 * stored version by calling onUpgrade or onDowngrade directly. backupAllStats calls the pruning
 * methods of Event and RealtimeStats.
 */
package com.dradator.datasharing.providers;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.dradator.datasharing.R;
import com.dradator.datasharing.util.AndroidHelper;

import java.io.File;

public class TetherStatsDbHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "tether_stats.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for existing files; a new step belongs in
	 * an added oldVersion <= 5 block so that older files still run every earlier step.
	 * performRestore also compares restored files against this value.
	 */
	private static final int DATABASE_VERSION = 5;

	public TetherStatsDbHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private void createStatsTable(final SQLiteDatabase db) {
		// The composite key (iface, sub_id) allows one row per interface and sub_id;
		// TetherProvider's update of a stats row matches both columns.
		db.execSQL("CREATE TABLE stats (" +
				"iface INTEGER NOT NULL, " +
				"sub_id INTEGER NOT NULL, " +
				"rx_bytes INTEGER NOT NULL, " +
				"rx_packets INTEGER NOT NULL, " +
				"tx_bytes INTEGER NOT NULL, " +
				"tx_packets INTEGER NOT NULL," +
				"PRIMARY KEY (iface,sub_id)" +
				");");
		Log.i("DatabaseHelper", "stats table created.");
	}

	private void createRealtimeStatsTable(final SQLiteDatabase db) {
		// Keyed by (date, sub_id), the same shape as stats but with a date in place of an
		// interface.
		db.execSQL("CREATE TABLE realtime_stats (" +
				"date INTEGER NOT NULL, " +
				"sub_id INTEGER NOT NULL, " +
				"rx_bytes INTEGER NOT NULL, " +
				"rx_packets INTEGER NOT NULL, " +
				"tx_bytes INTEGER NOT NULL, " +
				"tx_packets INTEGER NOT NULL," +
				"PRIMARY KEY (date,sub_id)" +
				");");
		Log.i("DatabaseHelper", "realtime_stats table created.");
	}

	private void createClientStatsTable(final SQLiteDatabase db) {
		// mac is the sole primary key, so there is one row per device address; TetherProvider
		// addresses single rows by this text value.
		db.execSQL("CREATE TABLE client_stats (" +
				"mac TXT NOT NULL PRIMARY KEY, " +
				"ip TXT NULL, " +
				"hostname TXT NULL, " +
				"display_name TXT NULL, " +
				"device_type INTEGER NOT NULL, " +
				"iface INTEGER NOT NULL, " +
				"sub_id INTEGER NOT NULL, " +
				"uptime INTEGER NOT NULL, " +
				"last_seen INTEGER NOT NULL, " +
				"connected INTEGER NOT NULL, " +
				"hide INTEGER NOT NULL" +
				");");

		db.execSQL("CREATE INDEX client_stats_device_type_idx ON client_stats(device_type);");
		db.execSQL("CREATE INDEX client_stats_connected_idx ON client_stats(connected);");
		db.execSQL("CREATE INDEX client_stats_sub_id_idx ON client_stats(sub_id);");
		db.execSQL("CREATE INDEX client_stats_hide_idx ON client_stats(hide);");

		Log.i("DatabaseHelper", "client_stats table created.");
	}

	private void createEventsTable(final SQLiteDatabase db) {
		// AUTOINCREMENT keeps SQLite from reusing the _id of a deleted event; the provider's
		// events/# URIs address rows by this id.
		db.execSQL("CREATE TABLE events (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"date INTEGER NOT NULL, " +
				"event INTEGER NOT NULL, " +
				"msg TXT NULL" +
				");");

		db.execSQL("CREATE INDEX events_date_idx ON events(date);");

		Log.i("DatabaseHelper", "events table created.");
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Uses the same drop-and-create path as onDowngrade; on a new file the DROP IF EXISTS
		// statements do nothing.
		recreateAllTables(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// The blocks are cumulative, not exclusive: a file at version 2 skips this block and runs
		// the <= 2, <= 3 and <= 4 blocks in that order, each relying on the tables the previous
		// one left.
		if (oldVersion <= 1) {
			// The version 2 table: the sub_id key of createRealtimeStatsTable comes with version 5.
			db.execSQL("CREATE TABLE realtime_stats (date INTEGER NOT NULL, rx_bytes INTEGER NOT NULL, "
					+ "rx_packets INTEGER NOT NULL, tx_bytes INTEGER NOT NULL, tx_packets INTEGER NOT NULL);");

			// create fake events
			Cursor cursor = null;
			try {
				// For every event with code 1, adds an event with code 4 at date + 1 carrying a
				// zeroed JSON message; a failure is logged and the later steps still run.
				cursor = db.rawQuery("select * from events where event = ?;",
						new String[]{String.valueOf(1)});
				while (cursor.moveToNext()) {
					long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
					db.execSQL("insert into events(date,event,msg) values (" + (date + 1) + ",4," +
							"'{\"rx\":0,\"tx\":0,\"time\":0,\"subId\":1}');");
				}
			} catch (Exception ex) {
				Log.e("DatabaseHelper", "Couldn't create fake session stats events.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (oldVersion <= 2) {
			// Moves historical_stats rows into the version 2 realtime_stats table, then drops the
			// old table.
			db.execSQL("insert into realtime_stats (date, rx_bytes, rx_packets, tx_bytes, tx_packets) "
					+ "select date, rx_bytes, rx_packets, tx_bytes, tx_packets from historical_stats;");
			db.execSQL("DROP TABLE IF EXISTS historical_stats;");
		}

		if (oldVersion <= 3) {
			// update ip column
			db.execSQL("ALTER TABLE client_stats ADD COLUMN ip TXT;");
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select * from client_stats;",
						new String[]{});
				while (cursor.moveToNext()) {
					String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
					String hostname = cursor.getString(cursor.getColumnIndexOrThrow("hostname"));
					if (hostname != null && Patterns.IP_ADDRESS.matcher(hostname).matches()) {
						db.execSQL("update client_stats set ip=? where mac=?;",
								new Object[]{hostname, mac});
					}
				}
			} catch (Exception ex) {
				Log.e("DatabaseHelper", "Couldn't update ip column in client_stats.", ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		if (oldVersion <= 4) {
			// update stats table
			db.execSQL("CREATE TABLE stats_tmp (" +
					"iface INTEGER NOT NULL, " +
					"sub_id INTEGER NOT NULL, " +
					"rx_bytes INTEGER NOT NULL, " +
					"rx_packets INTEGER NOT NULL, " +
					"tx_bytes INTEGER NOT NULL, " +
					"tx_packets INTEGER NOT NULL," +
					"PRIMARY KEY (iface,sub_id)" +
					");");
			db.execSQL("insert into stats_tmp (iface,sub_id,rx_bytes,rx_packets,tx_bytes,tx_packets) " +
					"select iface,1,rx_bytes,rx_packets,tx_bytes,tx_packets from stats;");
			db.execSQL("drop table stats;");
			db.execSQL("alter table stats_tmp rename to stats;");

			// update realtime_stats table
			db.execSQL("CREATE TABLE realtime_stats_tmp (" +
					"date INTEGER NOT NULL, " +
					"sub_id INTEGER NOT NULL, " +
					"rx_bytes INTEGER NOT NULL, " +
					"rx_packets INTEGER NOT NULL, " +
					"tx_bytes INTEGER NOT NULL, " +
					"tx_packets INTEGER NOT NULL," +
					"PRIMARY KEY (date,sub_id)" +
					");");
			db.execSQL("insert into realtime_stats_tmp (date,sub_id,rx_bytes,rx_packets,tx_bytes,tx_packets) " +
					"select date,1,rx_bytes,rx_packets,tx_bytes,tx_packets from realtime_stats;");
			db.execSQL("drop table realtime_stats;");
			db.execSQL("alter table realtime_stats_tmp rename to realtime_stats;");

			// update client_stats table
			db.execSQL("alter table client_stats ADD COLUMN sub_id INTEGER NULL;");
			db.execSQL("CREATE INDEX client_stats_sub_id_idx ON client_stats(sub_id);");
		}

		Log.i("DatabaseHelper", "tether_stats.db database was upgraded from "
				+ oldVersion + " to " + newVersion + ".");
	}

	@Override
	public void onDowngrade(final SQLiteDatabase db,
							final int oldVersion,
							final int newVersion) {
		// Every table is dropped before being recreated, so all stored statistics and events are
		// lost on a downgrade.
		recreateAllTables(db);

		Log.i("DatabaseHelper", "tether_stats.db database was downgraded from "
				+ oldVersion + " to " + newVersion + ".");
	}

	/**
	 * Removes all tables and create them.
	 *
	 * @param db the database.
	 */
	private void recreateAllTables(final SQLiteDatabase db) {
		// IF EXISTS lets this run on a new file or on any older schema; the four create methods
		// then build version 5 tables.
		db.execSQL("DROP TABLE IF EXISTS stats;");
		db.execSQL("DROP TABLE IF EXISTS realtime_stats;");
		db.execSQL("DROP TABLE IF EXISTS client_stats;");
		db.execSQL("DROP TABLE IF EXISTS events;");

		createStatsTable(db);
		createRealtimeStatsTable(db);
		createClientStatsTable(db);
		createEventsTable(db);
	}

	/**
	 * Each call has its own try, so a failure in the event pruning does not skip the realtime
	 * pruning; exceptions are discarded.
	 */
	public static void backupAllStats(final Context context) {
		try {
			Event.deleteBeforeToday(context);
		} catch (Exception ex) {
			//ignore
		}

		try {
			RealtimeStats.deleteBeforeRetention(context);
		} catch (Exception ex) {
			//ignore
		}
	}

	public static void backupDatabase(final Context context) {
		Log.d("DatabaseHelper", "Create backup backup_datasharing_stats.bck");
		// mkdir creates only this last directory level; if it fails, the method returns without
		// any message.
		final File backupDir = new File(
				Environment.getExternalStorageDirectory() + File.separator +
						"DataSharing" + File.separator
		);
		boolean success = true;
		if (!backupDir.exists()) {
			success = backupDir.mkdir();
		}
		if (success) {
			final File databaseDir = Environment.getDataDirectory();
			// Joined under Environment.getDataDirectory(), this gives a path such as
			// /data/data/<package>/databases/tether_stats.db on a device whose data directory is
			// /data.
			String databaseName = "/data/" + context.getPackageName() + "/databases/" + TetherStatsDbHelper.DATABASE_NAME;
			final File dbFilename = new File(databaseDir, databaseName);
			final File backupFilename = new File(backupDir, "backup_datasharing_stats.bck");
			if (!dbFilename.exists()) {
				Toast.makeText(context, R.string.msg_statistics_not_exist, Toast.LENGTH_SHORT).show();
			} else {
				Log.d("DatabaseHelper", "Backup from " + databaseDir + "/" + databaseName + " to " +
						backupDir + "/backup_datasharing_stats.bck");
				Toast.makeText(context, R.string.msg_wait, Toast.LENGTH_SHORT).show();

				// The outcome is reported by toast, with the backup path included on success.
				if (!AndroidHelper.copyFile(dbFilename, backupFilename)) {
					Toast.makeText(context, R.string.msg_backup_not_created, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context,
							context.getString(R.string.msg_backup_created,
									backupFilename.getPath()),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	public static void confirmRestore(final Context context) {
		final File backupDir = new File(
				Environment.getExternalStorageDirectory() + File.separator +
						"DataSharing" + File.separator
		);

		final File databaseDir = Environment.getDataDirectory();
		final File backupFilename = new File(backupDir, "backup_datasharing_stats.bck");
		String databaseName = "/data/" + context.getPackageName() + "/databases/" + TetherStatsDbHelper.DATABASE_NAME;
		final File dbFilename = new File(databaseDir, databaseName);
		// Without a backup file only a toast is shown; otherwise the dialog shows the file's
		// last-modified date, and only the OK button starts the restore.
		if (!backupFilename.exists()) {
			Toast.makeText(context, context.getString(R.string.msg_backup_not_exist), Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(context)
					.setMessage(context.getResources().getString(R.string.msg_restore_backup,
							AndroidHelper.formatLocalizedDate(context, backupFilename.lastModified())))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							performRestore(context, backupFilename, dbFilename);
						}
					})
					.show();
		}
	}

	private static void performRestore(final Context context,
									   final File backupFilename,
									   final File dbFilename) {
		Toast.makeText(context, R.string.msg_wait, Toast.LENGTH_SHORT).show();
		// The copy replaces the live database file; if it fails, the version check below is
		// skipped.
		if (!AndroidHelper.copyFile(backupFilename, dbFilename)) {
			Toast.makeText(context, R.string.msg_backup_not_restored, Toast.LENGTH_SHORT).show();
		} else {
			// A new helper opens the restored file so that its stored version (the SQLite
			// user_version) can be compared with DATABASE_VERSION.
			TetherStatsDbHelper databaseHelper = new TetherStatsDbHelper(context);
			SQLiteDatabase database = databaseHelper.getWritableDatabase();

			//check version
			int version = database.getVersion();
			// Older backups run the cumulative upgrade steps and newer ones are wiped by
			// onDowngrade; setVersion then records DATABASE_VERSION so the file is not migrated
			// again on the next open.
			if (version < DATABASE_VERSION) {
				databaseHelper.onUpgrade(database, version, DATABASE_VERSION);
				database.setVersion(DATABASE_VERSION);
			} else if (version > DATABASE_VERSION) {
				databaseHelper.onDowngrade(database, version, DATABASE_VERSION);
				database.setVersion(DATABASE_VERSION);
			}
			// Closes only this new helper's connection; TetherProvider keeps its own helper
			// instance.
			database.close();
			databaseHelper.close();

			Toast.makeText(context, R.string.msg_backup_restored, Toast.LENGTH_SHORT).show();
		}
	}
}
