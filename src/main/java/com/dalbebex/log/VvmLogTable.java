/*
 * Holds the schema SQL for the log table and applies it: creation builds the table, and an upgrade
 * drops it and builds it again, so every upgrade discards all stored log rows.
 */
package com.dalbebex.log;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class VvmLogTable
{
	private static final String DATABASE_CREATE = 
		"CREATE TABLE vvmLog (_id integer primary key, logdate timestamp not " +
		"null DEFAULT current_timestamp, logtype text not null, loglevel " +
		"text not null, logtag text not null, logmsg text not null); ";
	
    public static void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
            int newVersion)
    {
        Log.w(VvmLogTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion);
        // SQLite table names ignore case, so this drops the vvmLog table created above.
        database.execSQL("DROP TABLE IF EXISTS vvmlog");
        onCreate(database);
    }


}
