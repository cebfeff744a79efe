/*
 * Wraps the BookShelf DAO for callers that hold an Application. Each data method first fetches the
 * database again through LibraryDB.getLibraryDB when isOpen reports it closed, then calls the DAO.
 * Any exception is printed and swallowed, and a default value is returned in its place. After
 * closeDB, the next data call reopens the database through the same check.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.List;

public class BookShelfViewModel extends AndroidViewModel {

    /**
     * Replaced by initDB whenever it is found closed, so callers can keep using this object after
     * closeDB.
     */
    private LibraryDB libDB;
    private Application context;

    public BookShelfViewModel(Application context) {
        super(context);
        this.context = context;
        libDB = LibraryDB.getLibraryDB(context);
    }

    private void initDB() {
        libDB = LibraryDB.getLibraryDB(context);
    }

    public List<BookShelf> loadAllBookShelf() {

        if (!libDB.isOpen()) {
            initDB();
        }

        // Stays null if the query throws, so a caller can tell a failure (null) from a table with
        // no rows (an empty list).
        List<BookShelf> list = null;
        try {
            list = libDB.getBookShelfDao().loadAllBookShelf();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return list;
    }

    public BookShelf getBookShelfByID(String bookshelf_id) {

        if (!libDB.isOpen()) {
            initDB();
        }

        BookShelf bookShelf = null;

        try {
            bookShelf = libDB.getBookShelfDao().getBookShelfByID(bookshelf_id);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bookShelf;
    }


    public long insertBookShelf(BookShelf bookShelf) {

        if (!libDB.isOpen()) {
            initDB();
        }

        // Stays -1 when the insert throws; a successful insert returns the new rowid instead.
        long id = -1;
        try {
            id = libDB.getBookShelfDao().insert(bookShelf);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    public int updateBookShelf(BookShelf bookShelf) {

        if (!libDB.isOpen()) {
            initDB();
        }

        // Stays 0 when the update throws, which a caller cannot tell apart from an update that
        // matched no row.
        int id = 0;

        try {
            id = libDB.getBookShelfDao().update(bookShelf);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return id;
    }

    public void deleteBookShelf(BookShelf bookShelf) {

        if (!libDB.isOpen()) {
            initDB();
        }

        try {
            libDB.getBookShelfDao().delete(bookShelf);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteAll() {

        if (!libDB.isOpen()) {
            initDB();
        }

        try {
            libDB.getBookShelfDao().deleteAll();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes the database only when isOpen reports it open.
     */
    public void closeDB() {
        if (libDB.isOpen()) {
            libDB.close();
        }
    }
}
