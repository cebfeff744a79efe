package com.papertrell.pdfutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * PDF page bookmarks, kept in the app's own SQLite database and keyed by the file's absolute path
 * and the zero-based page index. Use open() before the other calls and close() after them.
 */
public class DBBookmark {

    private static final String DB_NAME = "pdf_bookmarks.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "bookmark";
    private static final String COL_FILE_PATH = "file_path";
    private static final String COL_BOOK_NAME = "book_name";
    private static final String COL_PAGE = "page";
    private static final String COL_MARK_NAME = "mark_name";
    private static final String COL_ADD_TIME = "add_time";

    private final OpenHelper helper;
    private SQLiteDatabase db;

    public DBBookmark(Context context) {
        helper = new OpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public DBBookmark open() {
        db = helper.getWritableDatabase();
        return this;
    }

    public void close() {
        helper.close();
        db = null;
    }

    /** True when the page of that file is bookmarked. */
    public boolean isMarkFormPath(String path, int page) {
        Cursor cursor = db.query(TABLE, new String[]{COL_PAGE},
                COL_FILE_PATH + " = ? AND " + COL_PAGE + " = ?",
                new String[]{path, String.valueOf(page)}, null, null, null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /** Bookmarks the page; an existing bookmark of the same page is replaced. */
    public void addBookmark(String path, String name, int page, String markName, String time) {
        ContentValues values = new ContentValues();
        values.put(COL_FILE_PATH, path);
        values.put(COL_BOOK_NAME, name);
        values.put(COL_PAGE, page);
        values.put(COL_MARK_NAME, markName);
        values.put(COL_ADD_TIME, time);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteBookmarkFromPath(String path, int page) {
        db.delete(TABLE, COL_FILE_PATH + " = ? AND " + COL_PAGE + " = ?",
                new String[]{path, String.valueOf(page)});
    }

    /** All bookmarks of the file, by page. */
    public ArrayList<BookmarkData> getAllFormPath(String path) {
        ArrayList<BookmarkData> list = new ArrayList<BookmarkData>();
        Cursor cursor = db.query(TABLE,
                new String[]{COL_FILE_PATH, COL_BOOK_NAME, COL_PAGE, COL_MARK_NAME, COL_ADD_TIME},
                COL_FILE_PATH + " = ?", new String[]{path}, null, null, COL_PAGE + " ASC");
        try {
            while (cursor.moveToNext()) {
                BookmarkData data = new BookmarkData();
                data.filePath = cursor.getString(0);
                data.bookName = cursor.getString(1);
                data.page = cursor.getInt(2);
                data.markName = cursor.getString(3);
                data.addTime = cursor.getString(4);
                list.add(data);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_FILE_PATH + " TEXT NOT NULL, "
                    + COL_BOOK_NAME + " TEXT, "
                    + COL_PAGE + " INTEGER NOT NULL, "
                    + COL_MARK_NAME + " TEXT, "
                    + COL_ADD_TIME + " TEXT, "
                    + "UNIQUE (" + COL_FILE_PATH + ", " + COL_PAGE + "))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
