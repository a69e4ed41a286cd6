package com.dalbebex.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class VvmLogAdapter {
    private static final String DB_TABLE = "vvmLog";

    public static final String KEY_ROWID    = "_id";
    public static final String KEY_LOGDATE  = "logdate";
    public static final String KEY_LOGTYPE  = "logtype";
    public static final String KEY_LOGLEVEL = "loglevel";
    public static final String KEY_LOGTAG   = "logtag";
    public static final String KEY_LOGMSG   = "logmsg";

    private Context context;
    private SQLiteDatabase db;

    private VvmLogDatabaseHelper dbHelper;

    public VvmLogAdapter(Context context)
    {
        this.context = context;
        this.open();

    }

    public VvmLogAdapter open() throws SQLException
    {
        dbHelper = new VvmLogDatabaseHelper(this.context);
        db = dbHelper.getWritableDatabase();

        return this;
    }

    /**
     * Closes the database.
     * @post DB is closed.
     */
    public void close()
    {
        dbHelper.close();
    }

    /**
     * Adds a log entry to the database.
     * @param logtype
     *      Defines the type of log (EG. APPLICATION, API, MVN).
     * @param loglevel
     *      Defines the level of log (EG. VERBOSE, DEBUG, ERROR)
     * @param logtag
     *      Defines the log tag (should be the same ad the tag passed to the
     *      android.util.Log).
     * @param logmsg
     *      Defines the log msg (should be th same as the msg passed to
     *      android.util.Log)
     * @return long
     *      Returns the rowid of the inserted column.
     * @post Log entry added.
     */
    public long addLog(String logtype, String loglevel, String logtag, String logmsg)
    {
        ContentValues initialValues = createContentValues(logtype, loglevel, logtag, logmsg);

        return db.insert(DB_TABLE, null, initialValues);
    }

    /**
     * Deletes a log entry with the specified 'rowId'.
     * @param rowId
     *      The 'rowId' of the log entry to be deleted.
     * @return boolean
     *      Return true if the deletion is successful.
     */
    public boolean deleteLog(long rowId)
    {
        return db.delete(DB_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Delete all logs
     * @return boolean
     *      Return true if the deletion is successful.
     */
    public boolean deteteAll()
    {
        return db.delete(DB_TABLE, null, null) > 0;
    }

    /**
     * Returns a Cursor over all log entries in the database.
     * @return Cursor
     *      Cursor over all log entries.
     */
    public Cursor fetchAllLogs()
    {

        return db.query(DB_TABLE, new String[] {KEY_ROWID, KEY_LOGDATE,
                KEY_LOGTYPE, KEY_LOGLEVEL, KEY_LOGTAG, KEY_LOGMSG}, null,
                null, null, null, KEY_LOGDATE + " DESC");
    }

    /**
     * Returns a Cursor positioned at the log entry of the specified
     * 'rowId'.
     * @param rowId
     *      The id of the log to retrieve.
     * @return Cursor
     *      Return a cursor over a single row with the given 'rowId'.
     * @Throws SQLException
     *      If the entry could not be fetched, a SQLException is thrown.
     */
    public Cursor fetchLog(long rowId) throws SQLException
    {
        Cursor mCursor =
                db.query(DB_TABLE, new String[] {KEY_ROWID, KEY_LOGDATE,
                		KEY_LOGTYPE, KEY_LOGLEVEL, KEY_LOGTAG, KEY_LOGMSG}, KEY_ROWID +
                "=" + rowId, null, null, null, KEY_LOGDATE + " DESC");
        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Returns a Cursor to all log entries with the specified logtype.
     * @param logtype
     *      VvmLogType of logs.
     * @return Cursor
     *      Cursor to all log entries in the database with the 'logtype' 
     *      specified.
     * @throws SQLException
     *      If the entry could not be fetched, a SQLException is thrown.
     */
    public Cursor fetchLogByLogType(String logtype) throws SQLException
    {
        Cursor mCursor =
                db.query(DB_TABLE, new String[] {KEY_ROWID, KEY_LOGDATE,
                		KEY_LOGTYPE, KEY_LOGLEVEL, KEY_LOGTAG, KEY_LOGMSG}, KEY_LOGTYPE + 
                 "= ?", new String[] {String.valueOf(logtype)}, null, null, KEY_LOGDATE + " DESC");

        if (mCursor != null)
        {
            mCursor.moveToFirst();
        }

        return mCursor;

    }

    /**
     * Creates a "ContentValue" ready to be added to the database.
     * @param logtype
     *      Defines the type of log (EG. APPLICATION, API, MVN).
     * @param loglevel
     *      Defines the level of log (EG. VERBOSE, DEBUG, ERROR)
     * @param logtag
     *      Defines the log tag (should be the same ad the tag passed to the
     *      android.util.Log).
     * @param logmsg
     *      Defines the log msg (should be th same as the msg passed to
     *      android.util.Log)
     * @return ContentValues
     *      ContentValues of log entry to be added to the database.
     */
    private ContentValues createContentValues(String logtype, String loglevel, String logtag, String logmsg)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_LOGTYPE, logtype);
        values.put(KEY_LOGLEVEL, loglevel);
        values.put(KEY_LOGTAG, logtag);
        values.put(KEY_LOGMSG, logmsg);

        return values;
    }
}
