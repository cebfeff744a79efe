/*
 * Reads and writes BookShelf rows in the BookShelf table through a Room database. The constructor
 * prepares one statement adapter each for insert, delete by id, update by id and delete-all. Each
 * write method runs its statement inside a transaction. The transaction is marked successful only
 * if the statement returns normally, and it always ends in finally. The two read methods bind a
 * query, copy each cursor row into a new BookShelf column by column, and close the cursor and
 * release the query in finally.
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

public final class BookShelfDao_Impl implements BookShelfDao {
  /**
   * The database that every statement and query runs against; it also supplies the transaction
   * calls.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfBookShelf;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfBookShelf;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfBookShelf;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BookShelfDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Six placeholders, bound in column order. OR ABORT makes a constraint conflict fail the
    // statement with an exception instead of replacing the existing row.
    this.__insertionAdapterOfBookShelf = new EntityInsertionAdapter<BookShelf>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `BookShelf`(`BookShelfId`,`DownloadedChecksum`,`AccessToken`,`SubscriptionStatus`,`SubscriptionExpiryDate`,`SubscriptionStartDate`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookShelf value) {
        // A null string is bound with bindNull, because bindString does not accept null; each
        // nullable column repeats this check.
        if (value.getBookShelfId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookShelfId());
        }
        if (value.getDownloadedChecksum() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDownloadedChecksum());
        }
        if (value.getAccessToken() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAccessToken());
        }
        // The int status is bound directly, since it cannot be null.
        stmt.bindLong(4, value.getSubscriptionStatus());
        if (value.getSubscriptionExpiryDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSubscriptionExpiryDate());
        }
        if (value.getSubscriptionStartDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubscriptionStartDate());
        }
      }
    };
    // Deletes match on BookShelfId alone; the other fields of the passed object are ignored.
    this.__deletionAdapterOfBookShelf = new EntityDeletionOrUpdateAdapter<BookShelf>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `BookShelf` WHERE `BookShelfId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookShelf value) {
        // A null id binds NULL, and a comparison with NULL is never true in SQL, so nothing is
        // deleted.
        if (value.getBookShelfId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookShelfId());
        }
      }
    };
    // Placeholders 1 to 6 set every column and placeholder 7 selects the row, and both 1 and 7
    // take getBookShelfId. So the key cannot be changed here: an object with id "A" rewrites row
    // "A", or matches nothing if no such row exists.
    this.__updateAdapterOfBookShelf = new EntityDeletionOrUpdateAdapter<BookShelf>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `BookShelf` SET `BookShelfId` = ?,`DownloadedChecksum` = ?,`AccessToken` = ?,`SubscriptionStatus` = ?,`SubscriptionExpiryDate` = ?,`SubscriptionStartDate` = ? WHERE `BookShelfId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookShelf value) {
        if (value.getBookShelfId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getBookShelfId());
        }
        if (value.getDownloadedChecksum() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDownloadedChecksum());
        }
        if (value.getAccessToken() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getAccessToken());
        }
        stmt.bindLong(4, value.getSubscriptionStatus());
        if (value.getSubscriptionExpiryDate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getSubscriptionExpiryDate());
        }
        if (value.getSubscriptionStartDate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getSubscriptionStartDate());
        }
        if (value.getBookShelfId() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getBookShelfId());
        }
      }
    };
    // Shared statement, reused across calls. Its table name differs in case from BookShelf, but
    // SQLite treats identifiers case-insensitively, so it clears the same table.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Bookshelf";
      }
    };
  }

  @Override
  public long insert(BookShelf bookshelf) {
    __db.beginTransaction();
    long _retList;
    try {
      // Returns the new row's rowid. setTransactionSuccessful is reached only if the insert did
      // not throw, so a failed insert is rolled back and its exception reaches the caller.
      _retList = __insertionAdapterOfBookShelf.insertAndReturnId(bookshelf);
      __db.setTransactionSuccessful();
      return _retList;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(BookShelf bookshelf) {
    __db.beginTransaction();
    try {
      // The count of deleted rows that handle returns is discarded here.
      __deletionAdapterOfBookShelf.handle(bookshelf);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(BookShelf bookshelf) {
    __db.beginTransaction();
    int _total = 0;
    try {
      // The number of rows changed: 1 when a row with this id exists, 0 otherwise.
      _total +=__updateAdapterOfBookShelf.handle(bookshelf);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released in finally after endTransaction, so the
    // statement goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public BookShelf getBookShelfByID(String shelfID) {
    // Only the first matching row is read. The method returns null when no row matches, and also
    // when shelfID is null, because a comparison with NULL matches nothing.
    final String _sql = "select * from BookShelf where BookShelfId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (shelfID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, shelfID);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws if a column is missing, so a table without one of these
      // columns fails here instead of returning a partly filled object.
      final int _cursorIndexOfBookShelfId = _cursor.getColumnIndexOrThrow("BookShelfId");
      final int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      final int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("AccessToken");
      final int _cursorIndexOfSubscriptionStatus = _cursor.getColumnIndexOrThrow("SubscriptionStatus");
      final int _cursorIndexOfSubscriptionExpiryDate = _cursor.getColumnIndexOrThrow("SubscriptionExpiryDate");
      final int _cursorIndexOfSubscriptionStartDate = _cursor.getColumnIndexOrThrow("SubscriptionStartDate");
      final BookShelf _result;
      if(_cursor.moveToFirst()) {
        _result = new BookShelf();
        final String _tmpBookShelfId;
        _tmpBookShelfId = _cursor.getString(_cursorIndexOfBookShelfId);
        _result.setBookShelfId(_tmpBookShelfId);
        final String _tmpDownloadedChecksum;
        _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _result.setDownloadedChecksum(_tmpDownloadedChecksum);
        final String _tmpAccessToken;
        _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _result.setAccessToken(_tmpAccessToken);
        final int _tmpSubscriptionStatus;
        _tmpSubscriptionStatus = _cursor.getInt(_cursorIndexOfSubscriptionStatus);
        _result.setSubscriptionStatus(_tmpSubscriptionStatus);
        final String _tmpSubscriptionExpiryDate;
        _tmpSubscriptionExpiryDate = _cursor.getString(_cursorIndexOfSubscriptionExpiryDate);
        _result.setSubscriptionExpiryDate(_tmpSubscriptionExpiryDate);
        final String _tmpSubscriptionStartDate;
        _tmpSubscriptionStartDate = _cursor.getString(_cursorIndexOfSubscriptionStartDate);
        _result.setSubscriptionStartDate(_tmpSubscriptionStartDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement in finally returns the query object to
      // Room even when the mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BookShelf> loadAllBookShelf() {
    // Reads every row. There is no ORDER BY, so rows come in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM Bookshelf";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfBookShelfId = _cursor.getColumnIndexOrThrow("BookShelfId");
      final int _cursorIndexOfDownloadedChecksum = _cursor.getColumnIndexOrThrow("DownloadedChecksum");
      final int _cursorIndexOfAccessToken = _cursor.getColumnIndexOrThrow("AccessToken");
      final int _cursorIndexOfSubscriptionStatus = _cursor.getColumnIndexOrThrow("SubscriptionStatus");
      final int _cursorIndexOfSubscriptionExpiryDate = _cursor.getColumnIndexOrThrow("SubscriptionExpiryDate");
      final int _cursorIndexOfSubscriptionStartDate = _cursor.getColumnIndexOrThrow("SubscriptionStartDate");
      // Sized to the row count up front. An empty table gives an empty list, not null.
      final List<BookShelf> _result = new ArrayList<BookShelf>(_cursor.getCount());
      // The cursor starts before the first row, so this loop visits each row exactly once.
      while(_cursor.moveToNext()) {
        final BookShelf _item;
        _item = new BookShelf();
        final String _tmpBookShelfId;
        _tmpBookShelfId = _cursor.getString(_cursorIndexOfBookShelfId);
        _item.setBookShelfId(_tmpBookShelfId);
        final String _tmpDownloadedChecksum;
        _tmpDownloadedChecksum = _cursor.getString(_cursorIndexOfDownloadedChecksum);
        _item.setDownloadedChecksum(_tmpDownloadedChecksum);
        final String _tmpAccessToken;
        _tmpAccessToken = _cursor.getString(_cursorIndexOfAccessToken);
        _item.setAccessToken(_tmpAccessToken);
        final int _tmpSubscriptionStatus;
        _tmpSubscriptionStatus = _cursor.getInt(_cursorIndexOfSubscriptionStatus);
        _item.setSubscriptionStatus(_tmpSubscriptionStatus);
        final String _tmpSubscriptionExpiryDate;
        _tmpSubscriptionExpiryDate = _cursor.getString(_cursorIndexOfSubscriptionExpiryDate);
        _item.setSubscriptionExpiryDate(_tmpSubscriptionExpiryDate);
        final String _tmpSubscriptionStartDate;
        _tmpSubscriptionStartDate = _cursor.getString(_cursorIndexOfSubscriptionStartDate);
        _item.setSubscriptionStartDate(_tmpSubscriptionStartDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
