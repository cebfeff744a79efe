/*
 * Sets up a Room database with two tables, BookShelf and Books. createOpenHelper gives a
 * RoomOpenHelper a delegate that creates, drops and checks those tables and passes create and open
 * events on to the registered callbacks. The helper factory from the supplied configuration then
 * builds the SQLite helper. The invalidation tracker watches both tables, clearAllTables empties
 * them in one transaction, and each DAO getter lazily builds one shared instance through a
 * volatile field and double-checked locking on this.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class LibraryDB_Impl extends LibraryDB {
  /**
   * Set lazily by getBookShelfDao. It is volatile so that a thread reading it outside the lock
   * sees a fully built instance.
   */
  private volatile BookShelfDao _bookShelfDao;

  private volatile BooksDao _booksDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The Delegate argument is the schema version. The first hash string after the delegate is the
    // same one createAllTables writes into room_master_table, so an opened database is compared
    // against the schema described here.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(15) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BookShelf` (`BookShelfId` TEXT NOT NULL, `DownloadedChecksum` TEXT, `AccessToken` TEXT, `SubscriptionStatus` INTEGER NOT NULL, `SubscriptionExpiryDate` TEXT, `SubscriptionStartDate` TEXT, PRIMARY KEY(`BookShelfId`))");
        // Only pk is the primary key, and AUTOINCREMENT assigns it. BookID is nullable, but the
        // unique index below keeps non-null BookID values distinct, while SQLite still allows
        // several NULLs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Books` (`pk` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `BookID` TEXT, `BookRootPath` TEXT, `BookName` TEXT, `BookVersion` TEXT, `ApplicationType` INTEGER, `DownloadStatus` INTEGER NOT NULL, `DownloadedChecksum` TEXT, `DownloadedDateTime` TEXT, `Purchased` INTEGER NOT NULL, `ImgUrl` TEXT, `CdnUrl` TEXT, `ZipUrl` TEXT, `Unzippath` TEXT, `SplashImage` TEXT, `accessToken` TEXT, `isStatsAccessToken` INTEGER, `BookImageCheckSum` TEXT, `BookOrder` INTEGER NOT NULL, `FlurryAPIKey` TEXT, `TitlePrice` TEXT, `TitlePurchaseStatus` INTEGER NOT NULL, `Size` TEXT, `ZipStatus` INTEGER NOT NULL, `TitleType` INTEGER NOT NULL)");
        // The table statements use IF NOT EXISTS but this one does not, so running it against a
        // database that already has this index throws.
        _db.execSQL("CREATE UNIQUE INDEX `index_Books_BookID` ON `Books` (`BookID`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity in the same transaction-free pass that builds the tables, so
        // later opens can detect a mismatched schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"613fcf3395018d9b857004a3d86d1408\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the two entity tables are dropped; room_master_table stays in place.
        _db.execSQL("DROP TABLE IF EXISTS `BookShelf`");
        _db.execSQL("DROP TABLE IF EXISTS `Books`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null, hence the check; otherwise each callback receives onCreate in
        // list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the invalidation tracker is initialised and before any
        // callback runs, so both already see the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Holds the expected schema. Each Column gives its name, SQL type, not-null flag and
        // primary-key position, where 1 marks BookShelfId as the single key column and 0 means not
        // part of the key.
        final HashMap<String, TableInfo.Column> _columnsBookShelf = new HashMap<String, TableInfo.Column>(6);
        _columnsBookShelf.put("BookShelfId", new TableInfo.Column("BookShelfId", "TEXT", true, 1));
        _columnsBookShelf.put("DownloadedChecksum", new TableInfo.Column("DownloadedChecksum", "TEXT", false, 0));
        _columnsBookShelf.put("AccessToken", new TableInfo.Column("AccessToken", "TEXT", false, 0));
        _columnsBookShelf.put("SubscriptionStatus", new TableInfo.Column("SubscriptionStatus", "INTEGER", true, 0));
        _columnsBookShelf.put("SubscriptionExpiryDate", new TableInfo.Column("SubscriptionExpiryDate", "TEXT", false, 0));
        _columnsBookShelf.put("SubscriptionStartDate", new TableInfo.Column("SubscriptionStartDate", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookShelf = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookShelf = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookShelf = new TableInfo("BookShelf", _columnsBookShelf, _foreignKeysBookShelf, _indicesBookShelf);
        // Reads the table's actual schema from the database. Any difference in columns, types,
        // nullability, key position or indices makes equals false. For example, if a migration
        // left a seventh column in BookShelf, the six expected entries would not match and opening
        // fails with both descriptions in the message.
        final TableInfo _existingBookShelf = TableInfo.read(_db, "BookShelf");
        if (! _infoBookShelf.equals(_existingBookShelf)) {
          throw new IllegalStateException("Migration didn't properly handle BookShelf(net.dravafen.papertrell.baselibrary.librarydb.BookShelf).\n"
                  + " Expected:\n" + _infoBookShelf + "\n"
                  + " Found:\n" + _existingBookShelf);
        }
        // The expected Books schema has 25 columns, matching the CREATE statement. pk is the key
        // column at position 1, and every NOT NULL column in the DDL is marked true here.
        final HashMap<String, TableInfo.Column> _columnsBooks = new HashMap<String, TableInfo.Column>(25);
        _columnsBooks.put("pk", new TableInfo.Column("pk", "INTEGER", true, 1));
        _columnsBooks.put("BookID", new TableInfo.Column("BookID", "TEXT", false, 0));
        _columnsBooks.put("BookRootPath", new TableInfo.Column("BookRootPath", "TEXT", false, 0));
        _columnsBooks.put("BookName", new TableInfo.Column("BookName", "TEXT", false, 0));
        _columnsBooks.put("BookVersion", new TableInfo.Column("BookVersion", "TEXT", false, 0));
        _columnsBooks.put("ApplicationType", new TableInfo.Column("ApplicationType", "INTEGER", false, 0));
        _columnsBooks.put("DownloadStatus", new TableInfo.Column("DownloadStatus", "INTEGER", true, 0));
        _columnsBooks.put("DownloadedChecksum", new TableInfo.Column("DownloadedChecksum", "TEXT", false, 0));
        _columnsBooks.put("DownloadedDateTime", new TableInfo.Column("DownloadedDateTime", "TEXT", false, 0));
        _columnsBooks.put("Purchased", new TableInfo.Column("Purchased", "INTEGER", true, 0));
        _columnsBooks.put("ImgUrl", new TableInfo.Column("ImgUrl", "TEXT", false, 0));
        _columnsBooks.put("CdnUrl", new TableInfo.Column("CdnUrl", "TEXT", false, 0));
        _columnsBooks.put("ZipUrl", new TableInfo.Column("ZipUrl", "TEXT", false, 0));
        _columnsBooks.put("Unzippath", new TableInfo.Column("Unzippath", "TEXT", false, 0));
        _columnsBooks.put("SplashImage", new TableInfo.Column("SplashImage", "TEXT", false, 0));
        _columnsBooks.put("accessToken", new TableInfo.Column("accessToken", "TEXT", false, 0));
        _columnsBooks.put("isStatsAccessToken", new TableInfo.Column("isStatsAccessToken", "INTEGER", false, 0));
        _columnsBooks.put("BookImageCheckSum", new TableInfo.Column("BookImageCheckSum", "TEXT", false, 0));
        _columnsBooks.put("BookOrder", new TableInfo.Column("BookOrder", "INTEGER", true, 0));
        _columnsBooks.put("FlurryAPIKey", new TableInfo.Column("FlurryAPIKey", "TEXT", false, 0));
        _columnsBooks.put("TitlePrice", new TableInfo.Column("TitlePrice", "TEXT", false, 0));
        _columnsBooks.put("TitlePurchaseStatus", new TableInfo.Column("TitlePurchaseStatus", "INTEGER", true, 0));
        _columnsBooks.put("Size", new TableInfo.Column("Size", "TEXT", false, 0));
        _columnsBooks.put("ZipStatus", new TableInfo.Column("ZipStatus", "INTEGER", true, 0));
        _columnsBooks.put("TitleType", new TableInfo.Column("TitleType", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBooks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBooks = new HashSet<TableInfo.Index>(1);
        // The existing table must also carry this unique index, so a migration that rebuilds Books
        // without recreating it fails validation.
        _indicesBooks.add(new TableInfo.Index("index_Books_BookID", true, Arrays.asList("BookID")));
        final TableInfo _infoBooks = new TableInfo("Books", _columnsBooks, _foreignKeysBooks, _indicesBooks);
        final TableInfo _existingBooks = TableInfo.read(_db, "Books");
        if (! _infoBooks.equals(_existingBooks)) {
          throw new IllegalStateException("Migration didn't properly handle Books(net.dravafen.papertrell.baselibrary.librarydb.Books).\n"
                  + " Expected:\n" + _infoBooks + "\n"
                  + " Found:\n" + _existingBooks);
        }
      }
    }, "613fcf3395018d9b857004a3d86d1408", "caba598381df2312381dfdb2497ab86e");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the caller's configuration, so the actual SQLite implementation is
    // chosen outside this class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the table names in the DDL exactly, because the tracker reports
    // changes only for the tables listed.
    return new InvalidationTracker(this, "BookShelf","Books");
  }

  @Override
  public void clearAllTables() {
    // Rejects calls from the main thread, since the deletes, checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes run in one transaction, so either both tables are emptied or, if one throws,
      // neither is.
      _db.execSQL("DELETE FROM `BookShelf`");
      _db.execSQL("DELETE FROM `Books`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when an enclosing transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public BookShelfDao getBookShelfDao() {
    // Fast path: once the DAO exists, callers return without taking the lock.
    if (_bookShelfDao != null) {
      return _bookShelfDao;
    } else {
      // The second check inside the lock ensures that two threads passing the first check together
      // still create only one BookShelfDao_Impl.
      synchronized(this) {
        if(_bookShelfDao == null) {
          _bookShelfDao = new BookShelfDao_Impl(this);
        }
        return _bookShelfDao;
      }
    }
  }

  @Override
  public BooksDao getBooksDao() {
    // Same double-checked pattern as getBookShelfDao, guarding _booksDao with the same lock on
    // this.
    if (_booksDao != null) {
      return _booksDao;
    } else {
      synchronized(this) {
        if(_booksDao == null) {
          _booksDao = new BooksDao_Impl(this);
        }
        return _booksDao;
      }
    }
  }
}
