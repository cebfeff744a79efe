/*
 * Exercises the library database through LibraryDB's BooksDao: a row is inserted, its download
 * status changed, found by ID and by status, then deleted; and an older database file that lists
 * one book twice is read through the DAO. The instance is taken when the test object is built and
 * closed after each test.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import net.dravafen.papertrell.baselibrary.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library database: a downloaded title's row, its status change, read back through the DAO. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDBTest {

    private final LibraryDB db = LibraryDB.getLibraryDB(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        // Closed after every test so the next test does not reuse this instance.
        db.close();
    }

    @Test
    public void bookRowStatusUpdateReadsBack() {
        BooksDao dao = db.getBooksDao();
        Books book = new Books();
        book.setBookID("T100040");
        // The name is stored as given, percent sign included, and must read back unchanged.
        book.setBookName("A%20Book");
        book.setDownloadStatus(1);
        book.setZipStatus(0);
        dao.insert(book);

        dao.updateDownloadStatus(2, "T100040");

        Books read = dao.getBookById("T100040");
        assertEquals(2, read.getDownloadStatus());
        assertEquals("A%20Book", read.getBookName());
        // Only this row has status 2, so the list holds exactly one entry.
        assertEquals(1, dao.getBookIdByStatus(2).size());

        dao.deleteByID("T100040");
        assertNull(dao.getBookById("T100040"));
    }

    @Test
    public void legacyLibraryWithABookListedTwiceIsCarriedOver() {
        SQLiteDatabase legacy = RuntimeEnvironment.getApplication().openOrCreateDatabase(DatabaseHelper.PAPERTRELL_DB_NAME, 0, null);
        // Made with the app's plain SQLite API under DatabaseHelper's file name, closed at version
        // 13 before the DAO reads anything.
        legacy.execSQL("CREATE TABLE 'Books' ('pk' INTEGER PRIMARY KEY AUTOINCREMENT, 'BookID' TEXT, 'BookName' TEXT, 'DownloadStatus' INTEGER,"
                + " 'Purchased' INTEGER, 'BookOrder' INTEGER, 'TitlePurchaseStatus' INTEGER, 'ZipStatus' INTEGER, 'TitleType' INTEGER)");
        legacy.execSQL("INSERT INTO 'Books' ('BookID', 'BookName') VALUES ('T100040', 'First'), ('T100040', 'Again')");
        legacy.setVersion(13);
        legacy.close();

        // Of the two rows sharing BookID T100040, the first one inserted is the one expected to be
        // read back.
        assertEquals("First", db.getBooksDao().getBookById("T100040").getBookName());
    }
}
