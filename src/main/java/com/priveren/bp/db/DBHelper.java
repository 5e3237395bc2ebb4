/*
 * Creates the app's SQLite database with three tables, Users, Records and Devices, and alters them
 * when the schema version rises. SQLiteOpenHelper calls onCreate the first time the file is opened
 * and calls onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
package com.priveren.bp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "DataBase.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
	 * is opened.
	 */
	private static final int DATABASE_VERSION = 1;
	
	public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column names are bracket-quoted because index is an SQL keyword, and AUTOINCREMENT stops
		// row ids from being reused after deletes.
		db.execSQL("CREATE TABLE IF NOT EXISTS Users(" +
				"[index]       INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"[selected]     INTEGER, " +
				"[photo]        VARCHAR(20), " +
				"[name]         VARCHAR(20), " +
				"[sex]          INTEGER, " +
				"[height]       INTEGER, " +
				"[weight]       INTEGER, " +
				"[birthday]     VARCHAR(20), " +
				"[phone]        VARCHAR(20)" +
				")");
		// A record is tied to a user only by user_index, with no declared foreign key.
		db.execSQL("CREATE TABLE IF NOT EXISTS Records(" +
				"[index]       INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"[user_index]   INTEGER, " +
				"[datetime]     INTEGER, " +
				"[sys]          INTEGER, " +
				"[dia]          INTEGER, " +
				"[pulse]        INTEGER, " +
				"[ihb]          INTEGER" +
				")");
		db.execSQL("CREATE TABLE IF NOT EXISTS Devices(" +
				"[index]       INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
				"[name]         VARCHAR(20), " +
				"[mac]          VARCHAR(20)" +
				")");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the same other column to all three tables on each upgrade, whatever oldVersion and
		// newVersion are.
		db.execSQL("ALTER TABLE Users ADD COLUMN other STRING");
		db.execSQL("ALTER TABLE Records ADD COLUMN other STRING");
		db.execSQL("ALTER TABLE Devices ADD COLUMN other STRING");
	}
}
