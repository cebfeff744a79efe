package net.dravafen.papertrell.baselibrary.librarydb;

import android.content.Context;
import android.database.Cursor;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.dravafen.papertrell.baselibrary.DatabaseHelper;

/**
 * The on-device library: the shelves (BookShelf) and the titles known to the app (Books). Room
 * builds LibraryDB_Impl, which holds the schema of version 15.
 *
 * The file is the one the legacy SQLiteOpenHelper used (DatabaseHelper.PAPERTRELL_DB_NAME, last at
 * version 13), so the support screens' database backup (DatabaseHelper.exportDbToPath) copies the
 * live library. A legacy file is carried over by LegacyLibraryMigration.
 *
 * DAO calls run on the caller's thread (the view models and DownloadService call them directly),
 * so queries on the main thread are allowed.
 */
@Database(entities = {BookShelf.class, Books.class}, version = 15)
public abstract class LibraryDB extends RoomDatabase {

    // Target of both migrations; it has to equal the version in the @Database annotation, or the
    // migrations would not lead to the version Room opens.
    private static final int DB_VERSION = 15;

    // volatile makes a fully built instance visible to threads that read the field outside the
    // lock.
    private static volatile LibraryDB INSTANCE;

    public abstract BooksDao getBooksDao();

    public abstract BookShelfDao getBookShelfDao();

    /**
     * Returns the shared instance, building it on first use and again after close(): callers test
     * isOpen() and ask for the database anew once it was closed.
     */
    public static LibraryDB getLibraryDB(Context context) {
        // Double-checked locking: the lock is taken only while no instance exists, and the field
        // is read again inside it so two racing threads build only one database.
        LibraryDB db = INSTANCE;
        if (db == null) {
            synchronized (LibraryDB.class) {
                db = INSTANCE;
                if (db == null) {
                    // The application context keeps the database from holding on to an activity. A
                    // library at version 13 or 14 goes to 15 in one step; no other older version
                    // is covered by these migrations.
                    db = Room.databaseBuilder(context.getApplicationContext(), LibraryDB.class,
                            DatabaseHelper.PAPERTRELL_DB_NAME)
                            .allowMainThreadQueries()
                            .addMigrations(new LegacyLibraryMigration(13), new LegacyLibraryMigration(14))
                            .build();
                    INSTANCE = db;
                }
            }
        }
        return db;
    }

    @Override
    public void close() {
        synchronized (LibraryDB.class) {
            // Only the current shared instance is forgotten, so closing an older instance does not
            // drop a newer one.
            if (INSTANCE == this) {
                INSTANCE = null;
            }
        }
        super.close();
    }

    // Same tables as LibraryDB_Impl.createAllTables (schema version 15).
    private static final String CREATE_BOOKSHELF = "CREATE TABLE IF NOT EXISTS `BookShelf` (`BookShelfId` TEXT NOT NULL, `DownloadedChecksum` TEXT, `AccessToken` TEXT, `SubscriptionStatus` INTEGER NOT NULL, `SubscriptionExpiryDate` TEXT, `SubscriptionStartDate` TEXT, PRIMARY KEY(`BookShelfId`))";
    private static final String CREATE_BOOKS = "CREATE TABLE IF NOT EXISTS `Books` (`pk` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `BookID` TEXT, `BookRootPath` TEXT, `BookName` TEXT, `BookVersion` TEXT, `ApplicationType` INTEGER, `DownloadStatus` INTEGER NOT NULL, `DownloadedChecksum` TEXT, `DownloadedDateTime` TEXT, `Purchased` INTEGER NOT NULL, `ImgUrl` TEXT, `CdnUrl` TEXT, `ZipUrl` TEXT, `Unzippath` TEXT, `SplashImage` TEXT, `accessToken` TEXT, `isStatsAccessToken` INTEGER, `BookImageCheckSum` TEXT, `BookOrder` INTEGER NOT NULL, `FlurryAPIKey` TEXT, `TitlePrice` TEXT, `TitlePurchaseStatus` INTEGER NOT NULL, `Size` TEXT, `ZipStatus` INTEGER NOT NULL, `TitleType` INTEGER NOT NULL)";
    private static final String CREATE_BOOKS_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS `index_Books_BookID` ON `Books` (`BookID`)";

    /**
     * Brings a legacy library (tables made by DatabaseHelper and its upgrades) to the version 15
     * schema: each table is rebuilt with the column types Room checks, and every column the two
     * layouts share is copied. A NULL in a column that is now NOT NULL becomes 0 for numbers; a
     * shelf without an id is dropped, and of two books with the same BookID the first is kept.
     * Legacy tables Room does not know (PurchasedBooks) are left alone.
     */
    static final class LegacyLibraryMigration extends Migration {

        /**
         * Every migration ends at DB_VERSION; only the start version differs.
         */
        LegacyLibraryMigration(int startVersion) {
            super(startVersion, DB_VERSION);
        }

        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // Each table is rebuilt on its own; Books gets its unique BookID index back as part of
            // its rebuild.
            rebuildTable(db, "BookShelf", CREATE_BOOKSHELF);
            rebuildTable(db, "Books", CREATE_BOOKS, CREATE_BOOKS_INDEX);
        }

        private static void rebuildTable(SupportSQLiteDatabase db, String table, String... createSql) {
            Set<String> legacyColumns = new HashSet<String>();
            // Names are lowercased because SQLite matches column names without regard to case, so
            // Bookname in an old table still matches BookName.
            Cursor cursor = db.query("PRAGMA table_info(`" + table + "`)");
            try {
                while (cursor.moveToNext()) {
                    legacyColumns.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.US));
                }
            } finally {
                cursor.close();
            }

            // No columns means the table does not exist yet, so it is only created, empty.
            if (legacyColumns.isEmpty()) {
                for (String sql : createSql) {
                    db.execSQL(sql);
                }
                return;
            }

            String legacyTable = table + "_legacy";
            // A leftover _legacy table is dropped first so the rename cannot clash with it.
            db.execSQL("DROP TABLE IF EXISTS `" + legacyTable + "`");
            // The old rows move aside under the _legacy name so the new table can take the
            // original name.
            db.execSQL("ALTER TABLE `" + table + "` RENAME TO `" + legacyTable + "`");
            for (String sql : createSql) {
                db.execSQL(sql);
            }

            StringBuilder columns = new StringBuilder();
            StringBuilder values = new StringBuilder();
            // Starts with WHERE 1 so each NOT NULL test is appended as AND without a special first
            // case.
            StringBuilder where = new StringBuilder(" WHERE 1");
            // Columns are listed from the new table, so a column that only the old table had is
            // not copied.
            cursor = db.query("PRAGMA table_info(`" + table + "`)");
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    if (!legacyColumns.contains(name.toLowerCase(Locale.US))) {
                        continue;
                    }
                    // notnull and type describe the new table, and type is compared with INTEGER
                    // exactly as written in the CREATE statements.
                    boolean notNull = cursor.getInt(cursor.getColumnIndex("notnull")) != 0;
                    boolean isInteger = "INTEGER".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("type")));

                    if (columns.length() > 0) {
                        columns.append(',');
                        values.append(',');
                    }
                    columns.append('`').append(name).append('`');
                    // Example for BookShelf: SubscriptionStatus INTEGER NOT NULL is read as
                    // ifnull(`SubscriptionStatus`, 0), while BookShelfId TEXT NOT NULL adds AND
                    // `BookShelfId` IS NOT NULL, which drops rows without an id.
                    if (notNull && isInteger) {
                        values.append("ifnull(`").append(name).append("`, 0)");
                    } else {
                        values.append('`').append(name).append('`');
                        if (notNull) {
                            where.append(" AND `").append(name).append("` IS NOT NULL");
                        }
                    }
                }
            } finally {
                cursor.close();
            }

            // INSERT OR IGNORE skips rows that break the primary key or the unique index instead
            // of stopping the migration; when the tables share no column, nothing is copied.
            if (columns.length() > 0) {
                db.execSQL("INSERT OR IGNORE INTO `" + table + "` (" + columns + ") SELECT " + values
                        + " FROM `" + legacyTable + "`" + where);
            }
            // The old table is dropped either way, so rows that were not copied are gone once the
            // migration ends.
            db.execSQL("DROP TABLE `" + legacyTable + "`");
        }
    }
}
