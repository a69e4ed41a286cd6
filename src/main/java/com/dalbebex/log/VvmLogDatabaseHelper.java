/*
 * Opens the log database named by DATABASE_NAME at DATABASE_VERSION and hands table creation and
 * upgrades to VvmLogTable, so the schema SQL stays in one class; raising the version makes Android
 * call onUpgrade on the next open.
 */
package com.dalbebex.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VvmLogDatabaseHelper extends SQLiteOpenHelper
{
    
	private static final String DATABASE_NAME = "vvmlogdb";
    private static final int DATABASE_VERSION = 1;
    
    public VvmLogDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        VvmLogTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        VvmLogTable.onUpgrade(db, oldVersion, newVersion);
    }

}
