/*
 * Implements BooksDao on a Room database and converts between Books objects and rows of the Books
 * table. Writes go through one of four entity adapters (insert-or-abort, insert-or-replace, delete
 * by pk, update by pk) or one of seven single-purpose statements that are reused through acquire
 * and release. Every write runs inside a transaction on the shared RoomDatabase, and that
 * transaction commits only if the work finishes without throwing. Reads acquire a pooled
 * RoomSQLiteQuery, bind arguments in placeholder order, walk the Cursor and copy columns into new
 * Books objects through their setters, then close and release everything in a finally block. The
 * column lists in the SQL strings, the bind indexes and the column names looked up in the reads
 * must all stay in step.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-call data of its own. All of its state is the database handle plus the adapters and
 * statements the constructor creates, and every method on one instance shares them.
 */
public final class BooksDao_Impl implements BooksDao {
  /**
   * The database that every adapter, shared statement, transaction and query in this class runs
   * against. It is set once by the constructor and never replaced.
   */
  private final RoomDatabase __db;
  
  /**
   * Used only by insert(...). Because the conflict clause is OR ABORT, a row that breaks a
   * constraint makes the statement throw rather than overwrite an existing row.
   */
  private final EntityInsertionAdapter __insertionAdapterOfBooks;
  
  /**
   * Used only by insertOrReplace(...). Because the conflict clause is OR REPLACE, SQLite deletes a
   * row that conflicts on a unique key and then inserts the new one.
   */
  private final EntityInsertionAdapter __insertOrReplaceAdapterOfBooks;
  
  /**
   * Used only by delete(...). It locates rows by pk alone and ignores every other field of the
   * object passed in.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBooks;
  
  /**
   * Used only by update(...). It rewrites all 25 columns of the row whose pk matches the object's
   * pk.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBooks;
  
  /**
   * Reusable statement behind updateZipStatus. It is acquired at the start of each call and
   * released in that call's finally block, so repeated calls reuse one compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateZipStatus;
  
  /**
   * Reusable statement behind updateAccessToken. It writes two columns in one UPDATE, so the token
   * and its flag always change together.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateAccessToken;
  
  /**
   * Reusable statement behind the updateDownloadStatus overload that selects rows by BookID.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadStatus;
  
  /**
   * Reusable statement behind the updateDownloadStatus overload that selects rows by their current
   * DownloadStatus value.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateDownloadStatusByStatus;
  
  /**
   * Reusable statement behind deleteByID. It matches rows on BookID, not on pk.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByID;
  
  /**
   * Reusable statement behind deleteAll. It takes no arguments.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  
  /**
   * Reusable statement behind deleteByDownloadStatus. It takes a single integer argument.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByDownloadStatus;
  
  /**
   * Creates all eleven helper objects against the same database before any method can be called.
   * Nothing runs against the database here; each object only supplies its SQL text from
   * createQuery when it is first used.
   */
  public BooksDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The INSERT OR ABORT adapter. It has the same column list and binding as the replace adapter
    // below, and the two must be changed together.
    this.__insertionAdapterOfBooks = new EntityInsertionAdapter<Books>(__db) {
      public String createQuery() {
        // nullif(?, 0) turns a bound pk of 0 into NULL and passes any other value through. A new
        // Books that still has pk 0 is therefore stored with a NULL key, which lets SQLite pick
        // the key if pk is an integer primary key. A pk of 7 is stored as 7, and inserting it
        // fails under ABORT if 7 already exists.
        return "INSERT OR ABORT INTO `Books`(`pk`,`BookID`,`BookRootPath`,`BookName`,`BookVersion`,`ApplicationType`,`DownloadStatus`,`DownloadedChecksum`,`DownloadedDateTime`,`Purchased`,`ImgUrl`,`CdnUrl`,`ZipUrl`,`Unzippath`,`SplashImage`,`accessToken`,`isStatsAccessToken`,`BookImageCheckSum`,`BookOrder`,`FlurryAPIKey`,`TitlePrice`,`TitlePurchaseStatus`,`Size`,`ZipStatus`,`TitleType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      
      // Fills the 25 placeholders in column order. Strings and the two Integer fields are
      // null-checked so that a null field becomes SQL NULL. The pk, DownloadStatus, Purchased,
      // BookOrder, TitlePurchaseStatus, ZipStatus and TitleType values are passed straight to
      // bindLong with no null branch.
      public void bind(SupportSQLiteStatement stmt, Books value) {
        // Index 1 is the pk. It passes through nullif in the SQL, so binding 0 here means "let the
        // database choose".
        stmt.bindLong(1, value.getPk());
        if (value.getBookID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBookID());
        } 
        if (value.getBookRootPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBookRootPath());
        } 
        if (value.getBookName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBookName());
        } 
        if (value.getBookVersion() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBookVersion());
        } 
        // ApplicationType is a boxed Integer. It is unboxed only after the null check, so a null
        // value is stored as NULL instead of throwing.
        if (value.getApplicationType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getApplicationType().intValue());
        } 
        // DownloadStatus is bound without a null check. The status-based update, delete and select
        // methods later in the class compare against this integer.
        stmt.bindLong(7, value.getDownloadStatus());
        if (value.getDownloadedChecksum() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDownloadedChecksum());
        } 
        if (value.getDownloadedDateTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDownloadedDateTime());
        } 
        stmt.bindLong(10, value.getPurchased());
        if (value.getImgUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getImgUrl());
        } 
        if (value.getCdnUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCdnUrl());
        } 
        if (value.getZipUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getZipUrl());
        } 
        if (value.getUnzippath() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUnzippath());
        } 
        if (value.getSplashImage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSplashImage());
        } 
        if (value.getAccessToken() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAccessToken());
        } 
        // The boxed isStatsAccessToken is stored as an integer. updateAccessToken writes the same
        // column as 1 or 0 from a boolean, and the reads turn NULL back into a null Integer.
        if (value.getIsStatsAccessToken() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getIsStatsAccessToken().intValue());
        } 
        if (value.getBookImageCheckSum() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getBookImageCheckSum());
        } 
        stmt.bindLong(19, value.getBookOrder());
        if (value.getFlurryAPIKey() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getFlurryAPIKey());
        } 
        if (value.getTitlePrice() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getTitlePrice());
        } 
        stmt.bindLong(22, value.getTitlePurchaseStatus());
        if (value.getSize() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getSize());
        } 
        stmt.bindLong(24, value.getZipStatus());
        // Index 25 must line up with the 25th column named in createQuery. Adding a column means
        // extending the column list, the placeholder list and this method, in the same position in
        // each.
        stmt.bindLong(25, value.getTitleType());
      }
    };
    // The INSERT OR REPLACE adapter. It differs from the adapter above only in its conflict
    // clause.
    this.__insertOrReplaceAdapterOfBooks = new EntityInsertionAdapter<Books>(__db) {
      public String createQuery() {
        // nullif still applies, so a pk of 0 still asks for a new key. A non-zero pk that already
        // exists causes the old row to be deleted and this one inserted in its place.
        return "INSERT OR REPLACE INTO `Books`(`pk`,`BookID`,`BookRootPath`,`BookName`,`BookVersion`,`ApplicationType`,`DownloadStatus`,`DownloadedChecksum`,`DownloadedDateTime`,`Purchased`,`ImgUrl`,`CdnUrl`,`ZipUrl`,`Unzippath`,`SplashImage`,`accessToken`,`isStatsAccessToken`,`BookImageCheckSum`,`BookOrder`,`FlurryAPIKey`,`TitlePrice`,`TitlePurchaseStatus`,`Size`,`ZipStatus`,`TitleType`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
      
      // Identical binding to the insert adapter. Both must keep the same 25 indexes, or one write
      // path would put values into the wrong columns.
      public void bind(SupportSQLiteStatement stmt, Books value) {
        stmt.bindLong(1, value.getPk());
        if (value.getBookID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBookID());
        } 
        if (value.getBookRootPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBookRootPath());
        } 
        if (value.getBookName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBookName());
        } 
        if (value.getBookVersion() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBookVersion());
        } 
        if (value.getApplicationType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getApplicationType().intValue());
        } 
        stmt.bindLong(7, value.getDownloadStatus());
        if (value.getDownloadedChecksum() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDownloadedChecksum());
        } 
        if (value.getDownloadedDateTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDownloadedDateTime());
        } 
        stmt.bindLong(10, value.getPurchased());
        if (value.getImgUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getImgUrl());
        } 
        if (value.getCdnUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCdnUrl());
        } 
        if (value.getZipUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getZipUrl());
        } 
        if (value.getUnzippath() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUnzippath());
        } 
        if (value.getSplashImage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSplashImage());
        } 
        if (value.getAccessToken() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAccessToken());
        } 
        if (value.getIsStatsAccessToken() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getIsStatsAccessToken().intValue());
        } 
        if (value.getBookImageCheckSum() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getBookImageCheckSum());
        } 
        stmt.bindLong(19, value.getBookOrder());
        if (value.getFlurryAPIKey() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getFlurryAPIKey());
        } 
        if (value.getTitlePrice() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getTitlePrice());
        } 
        stmt.bindLong(22, value.getTitlePurchaseStatus());
        if (value.getSize() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getSize());
        } 
        stmt.bindLong(24, value.getZipStatus());
        stmt.bindLong(25, value.getTitleType());
      }
    };
    // The delete adapter. It binds one value per object and runs once for each object passed to
    // delete(...).
    this.__deletionAdapterOfBooks = new EntityDeletionOrUpdateAdapter<Books>(__db) {
      public String createQuery() {
        // The row is chosen by pk only. An object whose pk matches no row deletes nothing, and the
        // call does not fail.
        return "DELETE FROM `Books` WHERE `pk` = ?";
      }
      
      public void bind(SupportSQLiteStatement stmt, Books value) {
        stmt.bindLong(1, value.getPk());
      }
    };
    // The update adapter. The whole row is replaced from the object, so any field left null in the
    // object overwrites the stored value with NULL.
    this.__updateAdapterOfBooks = new EntityDeletionOrUpdateAdapter<Books>(__db) {
      public String createQuery() {
        // The SET list covers every column, including pk, and the WHERE clause also uses pk. Under
        // OR ABORT, a constraint violation makes the statement throw, and update(...) then rolls
        // back the whole batch.
        return "UPDATE OR ABORT `Books` SET `pk` = ?,`BookID` = ?,`BookRootPath` = ?,`BookName` = ?,`BookVersion` = ?,`ApplicationType` = ?,`DownloadStatus` = ?,`DownloadedChecksum` = ?,`DownloadedDateTime` = ?,`Purchased` = ?,`ImgUrl` = ?,`CdnUrl` = ?,`ZipUrl` = ?,`Unzippath` = ?,`SplashImage` = ?,`accessToken` = ?,`isStatsAccessToken` = ?,`BookImageCheckSum` = ?,`BookOrder` = ?,`FlurryAPIKey` = ?,`TitlePrice` = ?,`TitlePurchaseStatus` = ?,`Size` = ?,`ZipStatus` = ?,`TitleType` = ? WHERE `pk` = ?";
      }
      
      // Indexes 1 to 25 fill the SET list in the same column order as the insert adapters. Index
      // 26 is the WHERE key.
      public void bind(SupportSQLiteStatement stmt, Books value) {
        stmt.bindLong(1, value.getPk());
        if (value.getBookID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getBookID());
        } 
        if (value.getBookRootPath() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getBookRootPath());
        } 
        if (value.getBookName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBookName());
        } 
        if (value.getBookVersion() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getBookVersion());
        } 
        if (value.getApplicationType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getApplicationType().intValue());
        } 
        stmt.bindLong(7, value.getDownloadStatus());
        if (value.getDownloadedChecksum() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDownloadedChecksum());
        } 
        if (value.getDownloadedDateTime() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getDownloadedDateTime());
        } 
        stmt.bindLong(10, value.getPurchased());
        if (value.getImgUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getImgUrl());
        } 
        if (value.getCdnUrl() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCdnUrl());
        } 
        if (value.getZipUrl() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getZipUrl());
        } 
        if (value.getUnzippath() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getUnzippath());
        } 
        if (value.getSplashImage() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSplashImage());
        } 
        if (value.getAccessToken() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getAccessToken());
        } 
        if (value.getIsStatsAccessToken() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, value.getIsStatsAccessToken().intValue());
        } 
        if (value.getBookImageCheckSum() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getBookImageCheckSum());
        } 
        stmt.bindLong(19, value.getBookOrder());
        if (value.getFlurryAPIKey() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getFlurryAPIKey());
        } 
        if (value.getTitlePrice() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getTitlePrice());
        } 
        stmt.bindLong(22, value.getTitlePurchaseStatus());
        if (value.getSize() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getSize());
        } 
        stmt.bindLong(24, value.getZipStatus());
        stmt.bindLong(25, value.getTitleType());
        // The pk is bound a second time here for the WHERE clause. Index 1 sets pk to this same
        // value, so the row keeps its key; for example, an object with pk 12 updates row 12 and
        // leaves it as 12.
        stmt.bindLong(26, value.getPk());
      }
    };
    this.__preparedStmtOfUpdateZipStatus = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // Keyed by BookID rather than pk, so every row that shares the given BookID receives the
        // new ZipStatus.
        String _query = "UPDATE Books SET ZipStatus = ? WHERE BookID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateAccessToken = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // The lowercase bookid still matches the BookID column, because SQLite treats column names
        // case-insensitively.
        String _query = "UPDATE Books SET accessToken = ?, isStatsAccessToken = ? WHERE bookid = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadStatus = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // Same BookID keying as the zip status statement, but this one writes DownloadStatus.
        String _query = "UPDATE Books SET DownloadStatus = ? WHERE BookID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateDownloadStatusByStatus = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // Selects rows by their current value: each row whose DownloadStatus equals the second
        // placeholder receives the first. This moves many rows from one state to another in a
        // single statement.
        String _query = "UPDATE Books SET DownloadStatus = ? WHERE DownloadStatus = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByID = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // Removes every row whose BookID matches, which may be more than one row.
        String _query = "DELETE FROM Books WHERE BookID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // Has no WHERE clause. It removes all rows but leaves the table and its schema in place.
        String _query = "DELETE FROM Books";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByDownloadStatus = new SharedSQLiteStatement(__db) {
      public String createQuery() {
        // Removes every row whose DownloadStatus equals the bound value.
        String _query = "DELETE FROM Books WHERE DownloadStatus = ?";
        return _query;
      }
    };
  }
  
  /**
   * Inserts all given books in one transaction. If any row fails under OR ABORT, the exception
   * skips setTransactionSuccessful and endTransaction rolls back the rows already inserted in this
   * call. The returned array holds one row id per book, in argument order.
   */
  public long[] insert(Books... book) {
    this.__db.beginTransaction();
    try {
      // insertAndReturnIdsArray runs the adapter's single INSERT once per element of the varargs
      // array.
      long[] _result = this.__insertionAdapterOfBooks.insertAndReturnIdsArray(book);
      // Marks the transaction for commit. It is reached only if every insert above returned
      // normally.
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs even when an insert throws. It commits if the transaction was marked successful and
      // rolls back otherwise, so a failed batch leaves the table unchanged.
      this.__db.endTransaction();
    } 
  }
  
  /**
   * Writes one book with the replace semantics described at its adapter and returns that row's id.
   * It follows the same begin, mark and end transaction pattern as insert(...).
   */
  public long insertOrReplace(Books book) {
    this.__db.beginTransaction();
    try {
      long _result = this.__insertOrReplaceAdapterOfBooks.insertAndReturnId(book);
      this.__db.setTransactionSuccessful();
      return _result;
    } finally {
      this.__db.endTransaction();
    } 
  }
  
  /**
   * Deletes each given book by pk inside one transaction and reports no count. An empty argument
   * list just commits an empty transaction.
   */
  public void delete(Books... book) {
    this.__db.beginTransaction();
    try {
      this.__deletionAdapterOfBooks.handleMultiple(book);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    } 
  }
  
  /**
   * Updates each given book by pk and returns the total number of rows changed across all of them.
   * For example, three books where one pk no longer exists return 2.
   */
  public int update(Books... book) {
    this.__db.beginTransaction();
    try {
      // handleMultiple runs the UPDATE once per book and adds up the per-statement change counts
      // that form the return value.
      int _total = this.__updateAdapterOfBooks.handleMultiple(book);
      this.__db.setTransactionSuccessful();
      return _total;
    } finally {
      this.__db.endTransaction();
    } 
  }
  
  /**
   * Sets ZipStatus on all rows with the given BookID. The number of changed rows is not reported
   * back.
   */
  public void updateZipStatus(int zipStatus, String bookID) {
    // The shared statement is acquired before the transaction starts and handed back only in the
    // finally block, so each call gets it already compiled.
    SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateZipStatus.acquire();
    this.__db.beginTransaction();
    try {
      // The placeholder indexes follow the SQL text: 1 is the new ZipStatus and 2 is the BookID.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, zipStatus);
      _argIndex = 2;
      // A null bookID binds NULL. In SQL, BookID = NULL is never true, so the statement runs
      // without error and changes no rows.
      if (bookID == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, bookID);
      } 
      // The count of rows changed is returned by executeUpdateDelete but discarded here.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Released after endTransaction inside the finally block, so the statement goes back for
      // reuse even when binding or execution throws.
      this.__preparedStmtOfUpdateZipStatus.release(_stmt);
    } 
  }
  
  /**
   * Sets the access token and its flag together on all rows with the given BookID, in one
   * statement and one transaction.
   */
  public void updateAccessToken(String accessToken, boolean isStatsAccessToken, String bookID) {
    SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateAccessToken.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      if (accessToken == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, accessToken);
      } 
      _argIndex = 2;
      // The boolean is stored as 1 or 0. The reads later load this column as a nullable Integer,
      // so true comes back as 1 and false as 0.
      _stmt.bindLong(_argIndex, isStatsAccessToken ? 1L : 0L);
      _argIndex = 3;
      if (bookID == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, bookID);
      } 
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateAccessToken.release(_stmt);
    } 
  }
  
  /**
   * Sets DownloadStatus on all rows with the given BookID. A call whose second argument is an int
   * resolves to the other overload, which selects rows by their current status instead.
   */
  public void updateDownloadStatus(int downloadStatus, String bookID) {
    SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateDownloadStatus.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, downloadStatus);
      _argIndex = 2;
      if (bookID == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, bookID);
      } 
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateDownloadStatus.release(_stmt);
    } 
  }
  
  /**
   * Note that the argument order is the reverse of the placeholder order: newStatus fills the
   * first placeholder and currentStatus the second. For example, updateDownloadStatus(1, 3)
   * changes every row with status 1 to 3 and leaves rows with any other value, including NULL,
   * untouched.
   */
  public void updateDownloadStatus(int currentStatus, int newStatus) {
    SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateDownloadStatusByStatus.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      // newStatus goes to index 1 because SET comes before WHERE in the SQL. Swapping these two
      // bindings would reverse the direction of the change.
      _stmt.bindLong(_argIndex, newStatus);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, currentStatus);
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfUpdateDownloadStatusByStatus.release(_stmt);
    } 
  }
  
  /**
   * Deletes every row carrying this BookID. A null id binds NULL, which matches no row, so nothing
   * is deleted.
   */
  public void deleteByID(String bookID) {
    SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByID.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      if (bookID == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, bookID);
      } 
      // Runs inside the transaction begun above and commits only when this returns normally.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteByID.release(_stmt);
    } 
  }
  
  /**
   * Empties the table in one transaction. The shared statement has no arguments, so it is executed
   * without any binding.
   */
  public void deleteAll() {
    SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAll.release(_stmt);
    } 
  }
  
  /**
   * Deletes every row whose DownloadStatus equals the argument. No count is returned.
   */
  public void deleteByDownloadStatus(int downloadStatus) {
    SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteByDownloadStatus.acquire();
    this.__db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, downloadStatus);
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteByDownloadStatus.release(_stmt);
    } 
  }
  
  /**
   * Returns every row of the table. A new list and new Books objects are built on each call, so
   * changes to them do not reach the database unless they are passed to update or insertOrReplace.
   * The query has no ORDER BY, so the order is whatever SQLite returns, and an empty table gives
   * an empty list.
   */
  public List<Books> loadAllBooks() {
    // Takes a query object from Room's pool with 0 arguments. The finally block below must release
    // it.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Books", 0);
    // Runs on the shared database outside any transaction opened by this class.
    Cursor _cursor = this.__db.query(_statement);
    try {
      // Each column position is looked up once by name, before the loop. getColumnIndexOrThrow
      // throws IllegalArgumentException when a name is absent, and the finally block still closes
      // the cursor.
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      // The list is pre-sized to the row count, so it does not grow while it is being filled.
      List<Books> _result = new ArrayList<Books>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row and returns false
      // at the end.
      while (_cursor.moveToNext()) {
        Books _item;
        // A fresh Books is filled through its setters, one column at a time, in the same column
        // order as the insert adapters.
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        // getString returns null for an SQL NULL, so String fields need no isNull check.
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        // Nullable integer columns are checked with isNull first, so NULL becomes a null Integer
        // instead of 0.
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        // The primitive int columns are read with getInt and no isNull check, so a null value
        // cannot be kept as null here.
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result.add(_item);
      } 
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool, and this happens whether the
      // mapping succeeded or threw.
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Returns the first row with the given BookID, or null. If several rows share that BookID, only
   * the first in SQLite's row order is returned.
   */
  public Books getBookById(String bookID) {
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Books WHERE BookID = ?", 1);
    int _argIndex = 1;
    // A null id binds NULL, which the equality test never matches, so the method returns null.
    if (bookID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, bookID);
    } 
    Cursor _cursor = this.__db.query(_statement);
    try {
      // Uses the same column lookup and per-row mapping as loadAllBooks, applied to at most one
      // row.
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      Books _result = null;
      // moveToFirst returns false for an empty result, which leaves _result as null.
      if (_cursor.moveToFirst()) {
        Books _item;
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result = _item;
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Returns one page of rows. orderBy is bound as a parameter value and is not inserted into the
   * SQL text. limit and offset are boxed, and a null binds SQL NULL. For example, limit 10 and
   * offset 20 skip 20 rows and return up to 10.
   */
  public List<Books> getBooksByOrder(String orderBy, Integer limit, Integer offset) {
    // The 3 passed to acquire must equal the number of placeholders. Indexes 1, 2 and 3 fill the
    // ORDER BY, LIMIT and OFFSET positions in that order.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Books order by ? LIMIT ? OFFSET ?", 3);
    int _argIndex = 1;
    if (orderBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderBy);
    } 
    _argIndex = 2;
    if (limit == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, limit.intValue());
    } 
    _argIndex = 3;
    if (offset == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, offset.intValue());
    } 
    Cursor _cursor = this.__db.query(_statement);
    try {
      // Uses the same column lookup and row mapping as loadAllBooks.
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      List<Books> _result = new ArrayList<Books>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        Books _item;
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result.add(_item);
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Runs exactly the same SQL with the same bindings as getBooksByOrder, so the same arguments
   * produce the same list.
   */
  public List<Books> getBooksListByOrder(String orderBy, Integer limit, Integer offset) {
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Books order by ? LIMIT ? OFFSET ?", 3);
    int _argIndex = 1;
    if (orderBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderBy);
    } 
    _argIndex = 2;
    if (limit == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, limit.intValue());
    } 
    _argIndex = 3;
    if (offset == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, offset.intValue());
    } 
    Cursor _cursor = this.__db.query(_statement);
    try {
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      List<Books> _result = new ArrayList<Books>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        Books _item;
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result.add(_item);
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Returns one page of rows that match both statuses. limit and offset are primitives here, so
   * they are always bound as numbers. For example, (2, 1, order, 10, 0) returns up to the first 10
   * rows that have DownloadStatus 2 and ZipStatus 1.
   */
  public List<Books> getBooksByStatus(int downloadStatus, int zipStatus, String orderBy, int limit, int offset) {
    // The placeholders, in order, are DownloadStatus, ZipStatus, ORDER BY, LIMIT and OFFSET. The
    // bind indexes 1 to 5 below follow that order.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Books WHERE DownloadStatus = ? and ZipStatus = ?  Order by ? LIMIT ? OFFSET ?", 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadStatus);
    _argIndex = 2;
    _statement.bindLong(_argIndex, zipStatus);
    _argIndex = 3;
    // As in the other paged reads, orderBy is bound as a value, and a null binds NULL.
    if (orderBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderBy);
    } 
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 5;
    _statement.bindLong(_argIndex, offset);
    Cursor _cursor = this.__db.query(_statement);
    try {
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      List<Books> _result = new ArrayList<Books>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        Books _item;
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result.add(_item);
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Like getBooksByStatus, but it filters on ZipStatus alone. The four arguments fill the
   * ZipStatus, ORDER BY, LIMIT and OFFSET positions in that order.
   */
  public List<Books> getBooksSampleZipStatus(int sampleZipStatus, String orderBy, int booksLimit, int booksoffset) {
    // The placeholder count of 4 passed to acquire must match the SQL. Adding a filter means
    // raising it and shifting the later bind indexes.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Books Where ZipStatus = ? Order by ? LIMIT ? OFFSET ?", 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, sampleZipStatus);
    _argIndex = 2;
    if (orderBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderBy);
    } 
    _argIndex = 3;
    _statement.bindLong(_argIndex, booksLimit);
    _argIndex = 4;
    _statement.bindLong(_argIndex, booksoffset);
    Cursor _cursor = this.__db.query(_statement);
    try {
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      List<Books> _result = new ArrayList<Books>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        Books _item;
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result.add(_item);
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Counts the rows whose name matches a LIKE pattern. The string is bound exactly as given, so
   * any wildcards must come from the caller. For example, "%sea%" matches "The Sea", because
   * SQLite's LIKE ignores case for ASCII letters by default, while "sea" matches only that exact
   * name.
   */
  public int getCountFromDB(String searchString) {
    // Bookname resolves to the BookName column because SQLite column names are case-insensitive.
    // count(pk) counts only rows whose pk is not NULL.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(pk) AS booksCount FROM Books WHERE Bookname LIKE ?", 1);
    int _argIndex = 1;
    if (searchString == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchString);
    } 
    Cursor _cursor = this.__db.query(_statement);
    try {
      int _result;
      // An aggregate query returns one row even when nothing matches, so the else branch is only a
      // fallback. A null pattern makes LIKE yield NULL for every row, which gives a count of 0.
      if (_cursor.moveToFirst()) {
        // Reads by position 0 because the query returns a single column, aliased booksCount.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Returns one page of the rows that the same LIKE filter in getCountFromDB counts, so the two
   * can be paired for paging. For example, a count of 45 with a limit of 20 gives pages at offsets
   * 0, 20 and 40, and the last page holds 5 rows.
   */
  public List<Books> getSearchedBooks(String searchString, String orderBy, int limit, int offset) {
    // The lowercase table name books resolves to Books. Bind indexes 1 to 4 fill the pattern,
    // ORDER BY, LIMIT and OFFSET in that order.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * From books Where Bookname Like ? Order by ? LIMIT ? OFFSET ?", 4);
    int _argIndex = 1;
    if (searchString == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, searchString);
    } 
    _argIndex = 2;
    if (orderBy == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, orderBy);
    } 
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    Cursor _cursor = this.__db.query(_statement);
    try {
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      List<Books> _result = new ArrayList<Books>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        Books _item;
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result.add(_item);
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Returns a count, not a boolean. A caller checking whether any such book exists has to compare
   * the result with 0.
   */
  public int getCountDownloadedBookExists(int zipStatus) {
    // Counts rows whose ZipStatus equals the argument. The else branch below returns 0 only if the
    // cursor has no row at all.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT count(pk) AS totalSampleCount FROM Books WHERE ZipStatus = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zipStatus);
    Cursor _cursor = this.__db.query(_statement);
    try {
      int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Returns only the BookID of each row with the given DownloadStatus. The result is an empty list
   * when none match and is never null.
   */
  public List<String> getBookIdByStatus(int downloadStatus) {
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select BookID from books where DownloadStatus = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, downloadStatus);
    Cursor _cursor = this.__db.query(_statement);
    try {
      List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        String _item;
        // Position 0 is the only selected column. A row whose BookID is NULL adds a null entry to
        // the list.
        _item = _cursor.getString(0);
        _result.add(_item);
      } 
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    } 
  }
  
  /**
   * Returns every row whose ZipStatus differs from the argument, with no LIMIT, so the whole
   * matching set is loaded into memory. Rows whose ZipStatus is NULL are excluded too, because
   * NULL != x is not true in SQL.
   */
  public List<Books> getWhereZipNotEquals(int zipStatus, String order) {
    // zipstatus and books resolve to ZipStatus and Books because SQLite names are
    // case-insensitive. order is bound as a value at index 2.
    RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM books WHERE zipstatus != ? Order by ?", 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, zipStatus);
    _argIndex = 2;
    if (order == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, order);
    } 
    Cursor _cursor = this.__db.query(_statement);
    try {
      // Uses the same column lookup and row mapping as loadAllBooks.
      int _cursorIndexOfPk = _cursor.getColumnIndexOrThrow("pk");
      int _cursorIndexOfBookID = _cursor.getColumnIndexOrThrow("BookID");
      int _cursorIndexOfBookRootPath = _cursor.getColumnIndexOrThrow("BookRootPath");
      int _cursorIndexOfBookName = _cursor.getColumnIndexOrThrow("BookName");
      int _cursorIndexOfBookVersion = _cursor.getColumnIndexOrThrow("BookVersion");
      int _cursorIndexOfApplicationType = _cursor.getColumnIndexOrThrow("ApplicationType");
      int _cursorIndexOfDownloadStatus = _cursor.getColumnIndexOrThrow("DownloadStatus");
      int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      int _cursorIndexOfDownloadedDateTime = _cursor.getColumnIndexOrThrow("DownloadedDateTime");
      int _cursorIndexOfPurchased = _cursor.getColumnIndexOrThrow("Purchased");
      int _cursorIndexOfImgUrl = _cursor.getColumnIndexOrThrow("ImgUrl");
      int _cursorIndexOfCdnUrl = _cursor.getColumnIndexOrThrow("CdnUrl");
      int _cursorIndexOfZipUrl = _cursor.getColumnIndexOrThrow("ZipUrl");
      int _cursorIndexOfUnzippath = _cursor.getColumnIndexOrThrow("Unzippath");
      int _cursorIndexOfSplashImage = _cursor.getColumnIndexOrThrow("SplashImage");
      int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("accessToken");
      int _cursorIndexOfIsStatsAccessToken = _cursor.getColumnIndexOrThrow("isStatsAccessToken");
      int _cursorIndexOfBookImageCheckSum = _cursor.getColumnIndexOrThrow("BookImageCheckSum");
      int _cursorIndexOfBookOrder = _cursor.getColumnIndexOrThrow("BookOrder");
      int _cursorIndexOfFlurryAPIKey = _cursor.getColumnIndexOrThrow("FlurryAPIKey");
      int _cursorIndexOfTitlePrice = _cursor.getColumnIndexOrThrow("TitlePrice");
      int _cursorIndexOfTitlePurchaseStatus = _cursor.getColumnIndexOrThrow("TitlePurchaseStatus");
      int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("Size");
      int _cursorIndexOfZipStatus = _cursor.getColumnIndexOrThrow("ZipStatus");
      int _cursorIndexOfTitleType = _cursor.getColumnIndexOrThrow("TitleType");
      List<Books> _result = new ArrayList<Books>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        Books _item;
        _item = new Books();
        int _tmpPk = _cursor.getInt(_cursorIndexOfPk);
        _item.setPk(_tmpPk);
        String _tmpBookID = _cursor.getString(_cursorIndexOfBookID);
        _item.setBookID(_tmpBookID);
        String _tmpBookRootPath = _cursor.getString(_cursorIndexOfBookRootPath);
        _item.setBookRootPath(_tmpBookRootPath);
        String _tmpBookName = _cursor.getString(_cursorIndexOfBookName);
        _item.setBookName(_tmpBookName);
        String _tmpBookVersion = _cursor.getString(_cursorIndexOfBookVersion);
        _item.setBookVersion(_tmpBookVersion);
        Integer _tmpApplicationType;
        if (_cursor.isNull(_cursorIndexOfApplicationType)) {
          _tmpApplicationType = null;
        } else {
          _tmpApplicationType = Integer.valueOf(_cursor.getInt(_cursorIndexOfApplicationType));
        } 
        _item.setApplicationType(_tmpApplicationType);
        int _tmpDownloadStatus = _cursor.getInt(_cursorIndexOfDownloadStatus);
        _item.setDownloadStatus(_tmpDownloadStatus);
        String _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        String _tmpDownloadedDateTime = _cursor.getString(_cursorIndexOfDownloadedDateTime);
        _item.setDownloadedDateTime(_tmpDownloadedDateTime);
        int _tmpPurchased = _cursor.getInt(_cursorIndexOfPurchased);
        _item.setPurchased(_tmpPurchased);
        String _tmpImgUrl = _cursor.getString(_cursorIndexOfImgUrl);
        _item.setImgUrl(_tmpImgUrl);
        String _tmpCdnUrl = _cursor.getString(_cursorIndexOfCdnUrl);
        _item.setCdnUrl(_tmpCdnUrl);
        String _tmpZipUrl = _cursor.getString(_cursorIndexOfZipUrl);
        _item.setZipUrl(_tmpZipUrl);
        String _tmpUnzippath = _cursor.getString(_cursorIndexOfUnzippath);
        _item.setUnzippath(_tmpUnzippath);
        String _tmpSplashImage = _cursor.getString(_cursorIndexOfSplashImage);
        _item.setSplashImage(_tmpSplashImage);
        String _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        Integer _tmpIsStatsAccessToken;
        if (_cursor.isNull(_cursorIndexOfIsStatsAccessToken)) {
          _tmpIsStatsAccessToken = null;
        } else {
          _tmpIsStatsAccessToken = Integer.valueOf(_cursor.getInt(_cursorIndexOfIsStatsAccessToken));
        } 
        _item.setIsStatsAccessToken(_tmpIsStatsAccessToken);
        String _tmpBookImageCheckSum = _cursor.getString(_cursorIndexOfBookImageCheckSum);
        _item.setBookImageCheckSum(_tmpBookImageCheckSum);
        int _tmpBookOrder = _cursor.getInt(_cursorIndexOfBookOrder);
        _item.setBookOrder(_tmpBookOrder);
        String _tmpFlurryAPIKey = _cursor.getString(_cursorIndexOfFlurryAPIKey);
        _item.setFlurryAPIKey(_tmpFlurryAPIKey);
        String _tmpTitlePrice = _cursor.getString(_cursorIndexOfTitlePrice);
        _item.setTitlePrice(_tmpTitlePrice);
        int _tmpTitlePurchaseStatus = _cursor.getInt(_cursorIndexOfTitlePurchaseStatus);
        _item.setTitlePurchaseStatus(_tmpTitlePurchaseStatus);
        String _tmpSize = _cursor.getString(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        int _tmpZipStatus = _cursor.getInt(_cursorIndexOfZipStatus);
        _item.setZipStatus(_tmpZipStatus);
        int _tmpTitleType = _cursor.getInt(_cursorIndexOfTitleType);
        _item.setTitleType(_tmpTitleType);
        _result.add(_item);
      } 
      return _result;
    } finally {
      // Closes the cursor and releases the query even if the mapping threw.
      _cursor.close();
      _statement.release();
    } 
  }
}
