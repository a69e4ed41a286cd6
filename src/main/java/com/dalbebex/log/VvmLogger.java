package com.dalbebex.log;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

/**
 * VvmLogger is a wrapper for the android logger (android.util.Log)
 * @see Log
 */
public class VvmLogger
{
    /** Enum for log type */
    public enum VvmLogType
    {
        APPLICATION,
        API,
        MVN,
        OAS,
        GA
    }

    /** Enum for log level */
    public enum VvmLogLevel
    {
        VERBOSE,
        ERROR,
        DEBUG
    }
    
    public static boolean adapterIsOpen = false;
    
    private boolean mLoggingEnabled;

    private VvmLogAdapter vvmLogAdapter;

    /**
     * Creates a new VvmLogger.
     * @param context
     *      Context to the calling activity.
     */
    public VvmLogger(Context context)
    {
    	this(context, true);
    }
    
    public VvmLogger(Context context, boolean loggingEnabled)
    {
    	mLoggingEnabled = loggingEnabled;
        vvmLogAdapter = new VvmLogAdapter(context);
        adapterIsOpen = true;
    }

    /**
     * Adds the log to the VVM log table.
     * @pre mLoggingEnabled must be true.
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
     */
    private void addLog(String logtype, String loglevel, String logtag, 
            String logmsg)
    {
        vvmLogAdapter.addLog(logtype, loglevel, logtag, logmsg);
    }

    /**
     * Sends a log verbose (V) message and prints to the VvmLog and the console.
     * The log type is defined by 'logType' and 'tag' specifies the tag of
     * the log.
     * @pre mLoggingEnabled must be true.
     * @param logtype
     *      Type of log.
     * @param logtag
     *      Tag specifies the log tag.
     * @param logmsg
     *      Msg specifies the message to log.
     * @post Log entry has been added to the db.
     */
    public void v(VvmLogType logtype, String logtag, String logmsg)
    {
        if (mLoggingEnabled)
        {
            if (logmsg == null)
            {
            	logmsg = "";
                Log.e(logtag, "Log message is null");
            }
            addLog(logtype.toString(), VvmLogger.VvmLogLevel.VERBOSE.toString(), logtag, logmsg);
            Log.v(logtag, logmsg);
        }
    }

    /**
     * Sends a log error (E) message and prints to the VvmLog and the console.
     * The log type is defined by 'logType' and 'tag' specifies the tag of the
     * log.
     * @pre mLoggingEnabled must be true.
     * @param logtype
     *      Type of log.
     * @param logtag
     *      Tag specifies the log tag.
     * @param logmsg
     *      Msg specifies the message to log.
     * @post Log entry has been added to the db.
     */
    public void e(VvmLogType logtype, String logtag, String logmsg)
    {
        if (mLoggingEnabled)
        {
            if (logmsg == null)
            {
            	logmsg = "";
                Log.e(logtag, "Log message is null");
            }
            addLog(logtype.toString(), VvmLogger.VvmLogLevel.ERROR.toString(), logtag, logmsg);
            Log.e(logtag, logmsg);
        }
    }

    /**
     * Sends a log debug (D) message and prints to the VvmLog and the console.
     * The log type is defined by 'logType' and 'tag' specifies the tag of the
     * log.
     * @pre mLoggingEnabled must be true.
     * @param logtype
     *      Type of log.
     * @param logtag
     *      Tag specifies the log tag.
     * @param logmsg
     *      Msg specifies the message to log.
     * @post Log entry has been added to the db.
     */
    public void d(VvmLogType logtype, String logtag, String logmsg)
    {
        if (mLoggingEnabled)
        {
            if (logmsg == null)
            {
            	logmsg = "";
                Log.e(logtag, "Log message is null");
            }
            addLog(logtype.toString(), VvmLogger.VvmLogLevel.DEBUG.toString(), logtag, logmsg);
            Log.d(logtag, logmsg);
        }
    }

    /**
     * Returns all log entries of the specified logtype.
     * @param logtype
     *      Type of log.
     * @return Cursor
     *      Cursor of all log entries of the specified logtype.
     */
    public Cursor getLogByLogtype(VvmLogType logtype)
    {
        return vvmLogAdapter.fetchLogByLogType(logtype.toString());
    }

    /**
     * Deletes all log entries.
     */
    public void clearLog()
    {
        vvmLogAdapter.deteteAll();
    }
    
    public void openAdapter()
    {
    	if (!adapterIsOpen)
    	{
    		vvmLogAdapter.open();
    		adapterIsOpen = true;
    	}
    }
    
    public void closeAdapter()
    {
    	if (adapterIsOpen)
    	{
    		vvmLogAdapter.close();
    		adapterIsOpen = false;
    	}
    }
}
