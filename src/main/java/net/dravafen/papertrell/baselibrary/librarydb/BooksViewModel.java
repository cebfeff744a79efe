/*
 * Wraps the Books table for the UI layer, passing each query, insert, update and delete to the DAO
 * from LibraryDB. Every public database method first checks whether the held LibraryDB is open and
 * fetches it again if not, so calls still work after closeDB. Failures are caught and printed or
 * logged instead of thrown. Callers therefore get null lists, a zero count or zero rows rather
 * than an exception, and must check for them. Partial updates go through updateBook, which builds
 * ContentValues from only the fields the caller marked for writing with the sentinel constants
 * below.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.lifecycle.AndroidViewModel;

import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.Utils;

public class BooksViewModel extends AndroidViewModel {

    private final String TAG = "BooksViewModel";

    private Application context;

    private LibraryDB libDB;

    /**
     * Sentinels a caller puts in a Books field to say "keep the stored value". createQuery leaves
     * out any text field equal to this string or null, and any status field equal to
     * DO_NOT_UPDATE_INT.
     */
    public static final String DO_NOT_UPDATE_STRING = "NoUpdate";
    public static final int DO_NOT_UPDATE_INT = -2;

    public BooksViewModel(Application application) {
        super(application);
        context = application;

        // Kept in a field and reused by every method; initDB replaces it when it has been closed.
        libDB = LibraryDB.getLibraryDB(context);
    }

    private void initDB(){
        libDB = LibraryDB.getLibraryDB(context);
    }

    /**
     * Returns null, not an empty list, when the DAO call throws.
     */
    public List<Books> loadAllBooks(){
        if(!libDB.isOpen())
            initDB();

        List<Books> allBooks = null;
        try {
            allBooks = libDB.getBooksDao().loadAllBooks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allBooks;
    }

    /**
     * Runs three bulk status rewrites through the two-int DAO overload, in this fixed order.
     * Unlike the other methods, it does not catch exceptions, so a DAO failure reaches the caller.
     */
    public void cancelInterruptedDownloads() {
        if(!libDB.isOpen())
            initDB();

        libDB.getBooksDao().updateDownloadStatus(1, 0);
        libDB.getBooksDao().updateDownloadStatus(5, 4);
        libDB.getBooksDao().updateDownloadStatus(3, 0);
    }

    public void updateDownloadStatus(int downloadStatus, String bookID) {
        if(!libDB.isOpen())
            initDB();

        libDB.getBooksDao().updateDownloadStatus(downloadStatus, bookID);
    }

    /**
     * Both branches make the same DAO call, so the result does not depend on
     * PapyrusConst.BOOK_SHELF_ID. It is null on failure.
     */
    public List<Books> getBooksByOrder(String bookID, Integer booksLimit, Integer booksoffset) {
        if(!libDB.isOpen())
            initDB();

        List<Books> bookIdZipNull = null;
        try {
            if (PapyrusConst.BOOK_SHELF_ID.equals("00000000-0000-0000-0000-000000000001")) {
                bookIdZipNull = libDB.getBooksDao().getBooksByOrder(bookID, booksLimit, booksoffset);
            } else {
                bookIdZipNull = libDB.getBooksDao().getBooksByOrder(bookID, booksLimit, booksoffset);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookIdZipNull;
    }

    public List<Books> getBooksListByOrder(String bookID, Integer booksLimit, Integer booksoffset) {
        if(!libDB.isOpen())
            initDB();

        List<Books> bookIdZipNull = null;
        try {
            bookIdZipNull = libDB.getBooksDao().getBooksListByOrder(bookID, booksLimit, booksoffset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookIdZipNull;
    }

    public List<Books> getBooksByStatus(int downloadStatus, int zipStatus, String bookOrder, int booksLimit, int booksoffset) {
        if(!libDB.isOpen())
            initDB();

        List<Books> bookDownloadStatus = null;
        try {
            bookDownloadStatus = libDB.getBooksDao().getBooksByStatus(downloadStatus, zipStatus, bookOrder, booksLimit, booksoffset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookDownloadStatus;
    }

    public List<Books> getBooksSampleZipStatus(int sampleZipStatus, String bookOrder, int booksLimit, int booksoffset) {
        if(!libDB.isOpen())
            initDB();

        List<Books> booksSampleZipStatus = null;
        try {
            booksSampleZipStatus = libDB.getBooksDao().getBooksSampleZipStatus(sampleZipStatus, bookOrder, booksLimit, booksoffset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return booksSampleZipStatus;
    }

    public Books getBookById(String bookId) {
        if(!libDB.isOpen())
            initDB();

        Books book = null;
        try {
            book = libDB.getBooksDao().getBookById(bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    /**
     * Yields 0 both when nothing matches and when the query fails, so the two cases look the same
     * to the caller.
     */
    public int getCountDownloadedBookExists(int downloadedBook) {

        if(!libDB.isOpen())
            initDB();

        int count = 0;
        try {
            count = libDB.getBooksDao().getCountDownloadedBookExists(downloadedBook);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }


    public int getCountFromDB(String booksSearchString) {
        if(!libDB.isOpen())
            initDB();

        int count = 0;
        try {
            count = libDB.getBooksDao().getCountFromDB(booksSearchString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;

    }

    public List<Books> getSearchedBooks(String booksSearchString, String orderBy, int booksLimit, int booksOffset) {
        if(!libDB.isOpen())
            initDB();

        List<Books> books = null;
        try {
            books = libDB.getBooksDao().getSearchedBooks(booksSearchString, orderBy, booksLimit, booksOffset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }

    public List<String> getBookIdByStatus(int downlod) {
        if(!libDB.isOpen())
            initDB();

        List<String> bookIdZipNull = null;
        try {
            bookIdZipNull = libDB.getBooksDao().getBookIdByStatus(downlod);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookIdZipNull;
    }

    public List<Books> getZipNotBookID(int zipNotStatus, String bookID) {
        if(!libDB.isOpen())
            initDB();

        List<Books> bookIdZipNull = null;
        try {
            bookIdZipNull = libDB.getBooksDao().getWhereZipNotEquals(zipNotStatus, bookID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bookIdZipNull;
    }

    /**
     * Plain insert first. If the row breaks a constraint, for example a duplicate key, and
     * updateRow is true, it falls back to a partial updateBook with the same object. With
     * updateRow false the conflict is only logged and the stored row stays as it was.
     */
    public void insertBook(Books book, boolean updateRow){
        if(!libDB.isOpen())
            initDB();

        try {
            libDB.getBooksDao().insert(book);
        } catch (SQLiteConstraintException sqlEx){
            Utils.Loge(TAG, "SQLiteConstraintException: "+sqlEx.getLocalizedMessage());
            if(updateRow)
                updateBook(book);
        } catch (Exception e){
            Utils.Loge(TAG, "Exception: "+e.getMessage());
          e.printStackTrace();
        }
    }

    /**
     * Writes only the columns createQuery selected, to every row whose bookID matches, and returns
     * the number of rows changed. The return is 0 when no row matches or the update throws. Fields
     * outside createQuery, such as BookVersion, Purchased or BookOrder, are never written here, so
     * changing them needs insert, insertOrReplace or a new entry in createQuery.
     */
    public int updateBook(Books book){
        ContentValues query = createQuery(book);
        int updatedRows = 0;

        if(!libDB.isOpen())
            initDB();

        try {
            // Goes past the DAO to the writable database of the open helper. The column set
            // therefore varies per call, and CONFLICT_NONE applies no conflict resolution.
            updatedRows = libDB.getOpenHelper().getWritableDatabase().update("Books", SQLiteDatabase.CONFLICT_NONE, query, "bookID = ?", new Object[]{book.getBookID()});

            Utils.Logi(TAG, "updated "+updatedRows+" rows in books for "+book.getBookName());

        } catch (Exception e){
            e.printStackTrace();
        }
        return updatedRows;
    }

    /**
     * Returns the DAO's long result, or 0 if the call throws.
     */
    public long insertOrReplace(Books book) {
        if(!libDB.isOpen())
            initDB();

        long inserted = 0;
        try {
            inserted = libDB.getBooksDao().insertOrReplace(book);
        } catch (Exception e){
            e.printStackTrace();
        }
        return inserted;
    }

    public void deleteBook(Books book) {
        if(!libDB.isOpen())
            initDB();

        try {
            libDB.getBooksDao().delete(book);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteByID(String bookID) {
        if(!libDB.isOpen())
            initDB();

        try {
            libDB.getBooksDao().deleteByID(bookID);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteByDownloadStatus(int downloadStatus) {
        if(!libDB.isOpen())
            initDB();

        try {
            libDB.getBooksDao().deleteByDownloadStatus(downloadStatus);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void deleteAll() {
        if(!libDB.isOpen())
            initDB();

        try {
            libDB.getBooksDao().deleteAll();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the column map for updateBook, or returns null when the book has no BookID. Int
     * status fields are included unless they equal -2. Text fields and the boxed
     * isStatsAccessToken are included only when non-null and not equal to their sentinel. Example:
     * BookID "x", DownloadStatus 3, ZipStatus -2, TitlePurchaseStatus 0, BookName "NoUpdate" and
     * every other text field null give just DownloadStatus=3 and TitlePurchaseStatus=0.
     */
    private ContentValues createQuery(Books book){

        ContentValues contentValues = null;

        if(!TextUtils.isEmpty(book.getBookID())) {
            contentValues = new ContentValues();

            if(book.getDownloadStatus() != DO_NOT_UPDATE_INT)
                contentValues.put("DownloadStatus", book.getDownloadStatus());

            if(book.getZipStatus() != DO_NOT_UPDATE_INT)
                contentValues.put("ZipStatus", book.getZipStatus());

            if(book.getTitlePurchaseStatus() != DO_NOT_UPDATE_INT)
                contentValues.put("TitlePurchaseStatus", book.getTitlePurchaseStatus());

            // Text fields compare with equals, so only the exact string "NoUpdate" is skipped; an
            // empty string is written as is.
            if(book.getBookName() != null && !book.getBookName().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("BookName", book.getBookName());

            if(book.getDownloadedChecksum() != null && !book.getDownloadedChecksum().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("DownloadedChecksum", book.getDownloadedChecksum());

            if(book.getBookImageCheckSum() != null && !book.getBookImageCheckSum().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("BookImageCheckSum", book.getBookImageCheckSum());

            if(book.getAccessToken() != null && !book.getAccessToken().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("AccessToken", book.getAccessToken());

            // The Integer unboxes for the != comparison, which the null check before it makes
            // possible.
            if(book.getIsStatsAccessToken() != null && book.getIsStatsAccessToken() != DO_NOT_UPDATE_INT)
                contentValues.put("isStatsAccessToken", book.getIsStatsAccessToken());

            if(book.getUnzippath() != null && !book.getUnzippath().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("UnzipPath", book.getUnzippath());

            if(book.getDownloadedDateTime() != null && !book.getDownloadedDateTime().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("DownloadedDateTime", book.getDownloadedDateTime());

            if(book.getSize() != null && !book.getSize().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("Size", book.getSize());

            if(book.getSplashImage() != null && !book.getSplashImage().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("SplashImage", book.getSplashImage());

            if(book.getImgUrl() != null && !book.getImgUrl().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("ImgUrl", book.getImgUrl());

            if(book.getCdnUrl() != null && !book.getCdnUrl().equals(DO_NOT_UPDATE_STRING))
                contentValues.put("CdnUrl", book.getCdnUrl());
        }

        return contentValues;
    }

    /**
     * Closes the shared database handle. Later calls on this model reopen it through initDB
     * because each one checks isOpen first.
     */
    public void closeDB(){
        if(libDB.isOpen())
            libDB.close();
    }

    /**
     * Only logs. The database is not closed when the model is cleared, so closing stays with
     * callers of closeDB.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        Utils.Logd(TAG, "on cleared called");
    }
}
