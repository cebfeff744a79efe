/*
 * Wraps one SQLite database opened through DatabaseHelper. A constructor picks the file name, full
 * path and schema version. initDB then closes any earlier helper, builds a new one, lets it
 * prepare the file and opens it writable. Most query and write methods first go through
 * openDbIfClosed, which reopens the handle if closeDB was called. They return cursors or results
 * straight from SQLiteDatabase.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class DBProcessor {

    public static final int DB_PAPERTRELL =0;
    public static final int DB_PAPERTRELL_EXTRA =1;
    public static final int DB_SAS =2;

    public DatabaseHelper myDbHelper = null;
    public  SQLiteDatabase myDb = null;
    private Context mContext;
    private String dbFullPath;
    private String currDBName;
    private int currDBType;
    private boolean shouldCopyDBToSDCard;

	public DBProcessor(Context context, int dbType) {
        mContext = context;
        shouldCopyDBToSDCard = true;
        // Version 13 stays only when dbType matches neither case, and then name and path stay
        // unset; the extras and SAS databases use version 4.
        int dbVersion = 13;
        switch(dbType)
        {
            case DB_PAPERTRELL_EXTRA:
                currDBName = "PapertrellExtras.sqlite";
                dbFullPath = FileUtils.getSDCardPathWithoutChecksumOf(currDBName);
                dbVersion = 4;
            break;
            case DB_SAS:
                currDBName = "sasdb.jpg";
                dbFullPath = FileUtils.getSDCardPathOf(currDBName);
                dbVersion = 4;
                break;
        }
        initDB(dbType, dbVersion);
	}

    public DBProcessor(Context context, String dbName,String dbFullPath)
    {
        mContext = context;
        currDBName = dbName;
        this.dbFullPath = dbFullPath;
        shouldCopyDBToSDCard = true;
        // Type 1 reaches the default branch of initDB, so the caller's name and full path are used
        // with version 4.
        initDB(1, 4);
    }

    private void initDB(int dbType, int dbVersion)
    {
        if (myDbHelper != null)
        {
            myDbHelper.close();
            myDbHelper = null;
        }
        Utils.Logd("db processer","db processer: initializing db :" + currDBName + " path:" + dbFullPath);
        switch (dbType)
        {
            case DB_PAPERTRELL:
                break;
            case DB_SAS:
                // The SAS database is opened at the app's own database path for that name, not at
                // dbFullPath.
                myDbHelper = new DatabaseHelper(mContext, currDBName,
                        mContext.getDatabasePath("sasdb.jpg").getAbsolutePath(), shouldCopyDBToSDCard,dbVersion);
                break;
            default:
                myDbHelper = new DatabaseHelper(mContext, currDBName,
                        dbFullPath, shouldCopyDBToSDCard, dbVersion);
                break;
        }

        // Failures while preparing or opening are only printed, leaving myDb null; later calls
        // then depend on openDbIfClosed.
        try {
            myDbHelper.initializeDataBase();
            myDb = myDbHelper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeDB()
    {
        if (myDb != null && myDb.isOpen())
        {
            myDb.close();
        }
    }

    /**
     * Any exception from openDataBase is swallowed, so callers may still hold a null or closed
     * myDb afterwards.
     */
    public void openDbIfClosed()
	{
		try {
			if (myDb == null) {
				myDb = myDbHelper.openDataBase();
				
			}

			if (!myDb.isOpen()) {
				myDb = myDbHelper.openDataBase();
			}
		} catch (Exception e) {
			
		}
	}

    /**
     * Runs a statement that returns no rows and reports success as true; any failure, including an
     * SQL error, is logged and gives false.
     */
    public  boolean executeDBManagement (
            String sql) {
        boolean isExecuted = true;

        try {
            openDbIfClosed();
            if (myDb ==  null) {
                myDb = myDbHelper.getWritableDatabase();
            }
            myDb.execSQL(sql);

        } catch (Exception e) {
            e.printStackTrace();
            isExecuted = false;
            Utils.Logv("devlog_ff05_test","devlog_ff05_test "+ e.getMessage());
        }
        return isExecuted;
    }

    /**
     * Returns null instead of throwing when the query fails, so callers must check; releaseMemory
     * runs after every attempt, and the returned cursor is the caller's to close.
     */
    public Cursor executeQuery (String sql) {
        Cursor selectCursor = null;
        openDbIfClosed();
        try {
            selectCursor = myDb.rawQuery(sql, null);
        } catch (Exception e) {
            Utils.Logv("devlog","Alarm_receivercatch"+e);
            e.printStackTrace();
        } finally {
            Utils.Logv("devlog","Alarm_receiverfinally");
            SQLiteDatabase.releaseMemory();
        }

        return selectCursor;
    }

    public SQLiteDatabase getDatabaseObject()
    {
        return myDb;
    }
    
    public Cursor getAllEntries(String _tableName, String[] _columnNames) 
	{
		openDbIfClosed();
		return myDb.query(_tableName, _columnNames, null, null, null, null, null);
	}

    /**
     * Returns the new row id, or -1 on a constraint violation or IllegalStateException; other
     * exceptions still propagate.
     */
    public long insert(String tableName, String nullColumnHack, ContentValues value)
    {
        try
        {
            openDbIfClosed();
            return myDb.insertOrThrow(tableName, nullColumnHack, value);
        }catch (IllegalStateException | SQLiteConstraintException  e)
        {
            return -1;
        }
    }


    /**
     * True only when at least one row matched; a null whereClause deletes every row.
     */
    public boolean delete(String tableName, String whereClause)
    {
        openDbIfClosed();
        return myDb.delete(tableName,whereClause,null) > 0;
    }

    public boolean update(String tableName, ContentValues value, String whereClause)
    {
        openDbIfClosed();
        return myDb.update(tableName,value,whereClause,null) > 0;
    }
}
