/*
 * Room DAO for the Books table, where pk is the row key and BookID is kept unique by
 * index_Books_BookID. The status setters change single columns by BookID, and the listing queries
 * page with LIMIT and OFFSET.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Data access for the Books table. No annotation processor runs here: BooksDao_Impl is the
 * implementation that is used, and the annotations below only restate the SQL it runs.
 */
@Dao
public interface BooksDao {

    /**
     * With ABORT, a BookID already in the table fails the whole call with a constraint error; the
     * array holds one new row id per book, in argument order.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long[] insert(Books... book);

    /**
     * REPLACE deletes the row that clashes on BookID before inserting this one, so the whole row
     * is rewritten, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertOrReplace(Books book);

    /**
     * Each book is matched by its primary key, pk, not by BookID.
     */
    @Delete
    void delete(Books... book);

    /**
     * Rows are matched by pk; the result is the number of rows changed.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    int update(Books... book);

    /**
     * An unknown bookID changes no row, and nothing reports it.
     */
    @Query("UPDATE Books SET ZipStatus = :zipStatus WHERE BookID = :bookID")
    void updateZipStatus(int zipStatus, String bookID);

    @Query("UPDATE Books SET accessToken = :accessToken, isStatsAccessToken = :isStatsAccessToken WHERE bookid = :bookID")
    void updateAccessToken(String accessToken, boolean isStatsAccessToken, String bookID);

    @Query("UPDATE Books SET DownloadStatus = :downloadStatus WHERE BookID = :bookID")
    void updateDownloadStatus(int downloadStatus, String bookID);

    /**
     * Moves every row from currentStatus to newStatus.
     */
    @Query("UPDATE Books SET DownloadStatus = :newStatus WHERE DownloadStatus = :currentStatus")
    void updateDownloadStatus(int currentStatus, int newStatus);

    @Query("DELETE FROM Books WHERE BookID = :bookID")
    void deleteByID(String bookID);

    @Query("DELETE FROM Books")
    void deleteAll();

    @Query("DELETE FROM Books WHERE DownloadStatus = :downloadStatus")
    void deleteByDownloadStatus(int downloadStatus);

    @Query("SELECT * FROM Books")
    List<Books> loadAllBooks();

    /**
     * BookID is unique, so at most one row matches; null when none does.
     */
    @Query("SELECT * FROM Books WHERE BookID = :bookID")
    Books getBookById(String bookID);

    @Query("SELECT * FROM Books order by :orderBy LIMIT :limit OFFSET :offset")
    List<Books> getBooksByOrder(String orderBy, Integer limit, Integer offset);

    @Query("SELECT * FROM Books order by :orderBy LIMIT :limit OFFSET :offset")
    List<Books> getBooksListByOrder(String orderBy, Integer limit, Integer offset);

    @Query("SELECT * FROM Books WHERE DownloadStatus = :downloadStatus and ZipStatus = :zipStatus  Order by :orderBy LIMIT :limit OFFSET :offset")
    List<Books> getBooksByStatus(int downloadStatus, int zipStatus, String orderBy, int limit, int offset);

    @Query("SELECT * FROM Books Where ZipStatus = :sampleZipStatus Order by :orderBy LIMIT :booksLimit OFFSET :booksoffset")
    List<Books> getBooksSampleZipStatus(int sampleZipStatus, String orderBy, int booksLimit, int booksoffset);

    /**
     * searchString is used as given, so the caller supplies any % wildcards; SQLite's LIKE ignores
     * case for ASCII letters.
     */
    @Query("SELECT count(pk) AS booksCount FROM Books WHERE Bookname LIKE :searchString")
    int getCountFromDB(String searchString);

    @Query("select * From books Where Bookname Like :searchString Order by :orderBy LIMIT :limit OFFSET :offset")
    List<Books> getSearchedBooks(String searchString, String orderBy, int limit, int offset);

    @Query("SELECT count(pk) AS totalSampleCount FROM Books WHERE ZipStatus = :zipStatus")
    int getCountDownloadedBookExists(int zipStatus);

    /**
     * Returns only the ids, not whole rows.
     */
    @Query("select BookID from books where DownloadStatus = :downloadStatus")
    List<String> getBookIdByStatus(int downloadStatus);

    @Query("SELECT * FROM books WHERE zipstatus != :zipStatus Order by :order")
    List<Books> getWhereZipNotEquals(int zipStatus, String order);
}
