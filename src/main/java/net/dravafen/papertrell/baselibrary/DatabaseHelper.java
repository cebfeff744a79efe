/*
 * Manages a SQLite database file that ships as an app asset: when no openable file exists, the
 * asset named by the database name is copied byte for byte to the target path, which is then
 * opened directly or through SQLiteOpenHelper. Callers build the helper, call initializeDataBase
 * to copy the asset if needed, then openDataBase for a handle; close releases both that handle and
 * the helper's own. Schema changes live in onUpgrade, which SQLiteOpenHelper runs when the stored
 * version is lower than the constructor's version, and which migrates only the main database step
 * by step. Static and instance export methods copy the main database file out to external storage.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String PAPERTRELL_EXTRAS_DB_NAME	= "PapertrellExtras.sqlite";

	public static final int PAPERTRELL_EXTRA_DB_VERSION		= 4;

	public static final String PAPERTRELL_DB_NAME			= "PapyrusDB.jpg";

	public static final int PAPERTRELL_DB_VERSION 			= 13;

	public static final String SAS_DB_NAME					= "sasdb.jpg";

	public static final int SAS_DB_VERSION 					= 4;

	/**
	 * Absolute path of the database file; every open, copy and existence check uses this path
	 * rather than the helper's name.
	 */
	private String DB_PATH;

	/**
	 * Set when SQLiteOpenHelper reports through onCreate that it found no database.
	 */
	private boolean createDatabase 							= false;

	private final Context myContext;

	/**
	 * Handle returned by openDataBase, kept so that a second call or close can release it first.
	 */
	private SQLiteDatabase myDataBase;

	/**
	 * Serves both as the asset file name read by copyDataBase and as the key that picks a
	 * migration branch in onUpgrade.
	 */
	private String CURR_DB_NAME;

	private int CURR_DB_VERSION;

	private boolean shouldCopyDBToSDCard 					= true;

	/**
	 * Targets the main database in the app's database directory; because the helper gets the bare
	 * file name, SQLiteOpenHelper and DB_PATH resolve to the same file, and export is switched on.
	 */
	public DatabaseHelper(Context context, int dbVersion) {
		
		super(context, PAPERTRELL_DB_NAME, null, dbVersion);

		myContext = context;

		String baseDB = PAPERTRELL_DB_NAME;

		File baseDbPath = myContext.getDatabasePath(baseDB);

		init(baseDB, dbVersion, baseDbPath.getAbsolutePath(), true);
	}

	public DatabaseHelper(Context context, String dbName, String dbFullPath, boolean shouldCopyDBToSDCard, int dbVersion) {

		// the helper opens the file at dbFullPath, the one copied, checked and reopened here
		super(context, dbFullPath, null, dbVersion);

		myContext = context;

		init(dbName, dbVersion, dbFullPath, shouldCopyDBToSDCard);
	}

	/**
	 * Both constructors call this before anything else; until then DB_PATH and CURR_DB_NAME are
	 * null and every other method would fail on them.
	 */
	private void init(String dbName, int dbVersion, String dbFullPath, boolean shouldCopyDBToSDCard) {
		Utils.Logd("databasehelper", "db details dbname:"+dbName+" :dbVersion:"+dbVersion+" :dbFullPath: "+dbFullPath
				+" :shouldCopyDBToSDCard:"+shouldCopyDBToSDCard);
		CURR_DB_NAME						= dbName;

		this.shouldCopyDBToSDCard			= shouldCopyDBToSDCard;

		DB_PATH								= dbFullPath;

		CURR_DB_VERSION						= dbVersion;		
	}

	/**
	 * Must run before openDataBase: openDataBase creates an empty file when none exists, after
	 * which this check would find a database and never copy the asset. An IOException from the
	 * copy reaches the caller.
	 */
	public void initializeDataBase() throws IOException {

		boolean dbExist = checkdatabase();

		if (dbExist) {
			Utils.Logv("DB-changes", "Database exists");
			System.out.println("Database exists");

		} else {

			System.out.println("Database doesn't exist");

			copyDataBase();
		}

	}

	/**
	 * Opens the database
	 * 
	 * @throws SQLException
	 */
	public SQLiteDatabase openDataBase() throws SQLException {

		// Any earlier handle is closed first, so myDataBase holds at most one. The file is opened
		// directly, so SQLiteOpenHelper's version check, onCreate and onUpgrade do not run on this
		// path.
		if (myDataBase != null) {

			if (myDataBase.isOpen()) {

				myDataBase.close();
			}

			myDataBase = null;
		}

		myDataBase = SQLiteDatabase.openOrCreateDatabase(new File(DB_PATH), null);

		return myDataBase;
	}

	/**
	 * Reports whether DB_PATH opens read-write; a missing or unreadable file makes openDatabase
	 * throw, the exception is printed and db stays null, which gives false.
	 */
	private boolean checkdatabase() {
		boolean checkdb = false;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(DB_PATH, null,	SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The probe handle is closed at once, since only the outcome of the open is needed.
		if (db != null) {
			db.close();
		}
		
		// Every existence check also runs the export as a side effect.
		exportDatabse("");

		return checkdb = db != null ? true : false;
	}

	/**
	 * exports the database to external storage device
	 */
	public void exportDatabse(String databaseName) {
		// Any failure, such as missing storage permission or an I/O error during the copy, is
		// printed and swallowed, so callers never see an exception.
		try {
			File sd 					= Environment.getExternalStorageDirectory();
			Environment.getDataDirectory();

			// Nothing is copied unless external storage is writable.
			if (sd.canWrite()) {

				String backupDBPath 	= "backupname.db";
				
				Utils.Logv("Subscription_check", "Subscription_check_exportDatabse");

				File currentDB = new File(myContext.getDatabasePath(PAPERTRELL_DB_NAME).toString());
				File backupDB 			= new File(sd, backupDBPath);

				if (!currentDB.exists()) {
					FileChannel src 	= new FileInputStream(currentDB).getChannel();
					FileChannel dst 	= new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, so it needs only a Context: copies the main database file to the path FileUtils
	 * returns for the backup name, and only if that source file exists; errors are printed, not
	 * thrown.
	 */
	public static void exportDbToPath(Context myContext) {
		try {
			String backupDBPath 		= FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup" + ".db");

			File file1 					= new File(backupDBPath);

			File file2 					= new File(myContext.getDatabasePath(PAPERTRELL_DB_NAME).toString());

			if (file2.exists()) {

				FileChannel src 		= new FileInputStream(file2).getChannel();
				FileChannel dst 		= new FileOutputStream(file1).getChannel();
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transferring byte stream.
	 * */
	private void copyDataBase() throws IOException {

		// Throws an IOException when no asset of that name exists, before any file is created.
		InputStream isCustomer 	= myContext.getAssets().open(CURR_DB_NAME);

		String fileName 		= DB_PATH;

		File oFile 				= new File(fileName);

		// Missing parent directories are created first; otherwise the FileOutputStream below would
		// fail.
		if (!new File(oFile.getParent()).exists()) {

			System.out.println("Path is created " + new File(oFile.getParent()).mkdirs());
		}

		oFile					= new File(fileName);

		// createNewFile does nothing if the file already exists; the stream below truncates it
		// either way.
		oFile.createNewFile();

		FileOutputStream fos 	= new FileOutputStream(oFile);

		byte[] buffer 			= new byte[1024 * 1024]; // can change
		// according to
		// requirements

		int read 				= 0;

		// read returns how many bytes it filled, so only that many are written; a 2.5 MB asset
		// gives writes of 1 MB, 1 MB and 0.5 MB, then -1 ends the loop.
		while ((read = isCustomer.read(buffer)) != -1) {

			fos.write(buffer, 0, read);
		}

		fos.close();

		isCustomer.close();
	}

	/**
	 * No schema is built here; tables come from the copied asset, and the flag only records that
	 * SQLiteOpenHelper found no database.
	 */
	public void onCreate(SQLiteDatabase db) {

		createDatabase = true;
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		Utils.Logd("dbUpdate", "dbUpdate : oldversion : "+oldVersion+" :new version : "+newVersion);

		Utils.Logv("DB Version", "oldVersion-->"+oldVersion);
		Utils.Logv("DB Version", "newVersion-->"+newVersion);
		// Migrations run only for the main database, chosen by CURR_DB_NAME; the extras database
		// has no steps.
		if (newVersion > oldVersion) {

			if (CURR_DB_NAME.equalsIgnoreCase(PAPERTRELL_DB_NAME)) {

				// The loop visits every version from oldVersion through newVersion inclusive and
				// runs the step for each. Example: old 9, new 13 visits 9 to 13 and applies steps
				// 10, 11 and 12. Because oldVersion itself is visited, an already applied step is
				// tried again; its statement then throws and the catch absorbs it.
				for (int i = oldVersion; i <= newVersion; i++) {
					Utils.Logv("DBUPGRADE", "oldVersion : "+oldVersion+" newVersion : "+newVersion+" i : "+i);
					if (i == 3) {
						// Each statement has its own try, so a failed statement is logged and the
						// later steps still run.
						try {
							String addBookOrdercolumnQuery = "ALTER TABLE 'Books' ADD COLUMN 'BookOrder' INTEGER NOT NULL  DEFAULT 0";
							Utils.Logv("DBUPGRADE", "Query  --> "+addBookOrdercolumnQuery);
							db.execSQL(addBookOrdercolumnQuery);
						}
						catch (Exception e) {
							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}
					}

					if (i == 5) {
						try {
							String addFlurryKeyColumnQuery = "ALTER TABLE 'Books' ADD COLUMN 'FlurryAPIKey' TEXT";
							Utils.Logv("DBUPGRADE", "Query  --> "+addFlurryKeyColumnQuery);
							db.execSQL(addFlurryKeyColumnQuery);

						} catch (Exception e) {

							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}

						try {
							// Step 11 adds columns to this BookShelf table, so that step fails if
							// this one never ran.
							String addBookShelfTableQuery = "CREATE TABLE 'BookShelf' ('BookShelfId' TEXT PRIMARY KEY  NOT NULL  DEFAULT (null) ,'DownloadedChecksum' TEXT DEFAULT (null) ,'AccessToken' TEXT)";
							
							Utils.Logv("DBUPGRADE", "Query  --> "+addBookShelfTableQuery);

							db.execSQL(addBookShelfTableQuery);

						} catch (Exception e) {

							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}
					}

					if (i == 6) {
						
						try {
							String addPurchasedBooksTableQuery = "CREATE TABLE 'PurchasedBooks' ('TitleId' TEXT, 'StoreResponse' TEXT, 'AccessToken' TEXT, 'PurchaseStatus' NUMERIC)";
							
							Utils.Logv("DBUPGRADE", "Query  --> "+addPurchasedBooksTableQuery);

							db.execSQL(addPurchasedBooksTableQuery);

						} catch (Exception e) {

							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}
						
                        try {
							String addTitlePriceColumnQuery = "ALTER TABLE 'Books' ADD COLUMN 'TitlePrice' TEXT NOT NULL  DEFAULT 0";

							Utils.Logv("DBUPGRADE", "Query  --> "+addTitlePriceColumnQuery);
							db.execSQL(addTitlePriceColumnQuery);
						} catch (Exception e) {

							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}
						
                        try {
							String addTitlePurchaseStatusColumnQuery = "ALTER TABLE 'Books' ADD COLUMN 'TitlePurchaseStatus' NUMERIC NOT NULL  DEFAULT 0";

							Utils.Logv("DBUPGRADE", "Query  --> "+addTitlePurchaseStatusColumnQuery);
							db.execSQL(addTitlePurchaseStatusColumnQuery);

						} catch (Exception e) {

							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}	
					}
					if (i == 7){
						
						try{
							// DB version 7 adds the Size column
							String sql = "ALTER TABLE 'Books' ADD COLUMN 'Size' TEXT NOT NULL DEFAULT 0";
							Utils.Logv("DBUPGRADE", "Query  --> "+sql);
							db.execSQL(sql);
							
						}catch (Exception e) {

							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}					
						
					}
					if (i == 10){
						Utils.Logv("alex_test_dbHelper", "alex_test_dbHelper_i=10");
						// DB version 10 adds the ZipStatus column
						try {
							String sql = "ALTER TABLE 'Books' ADD COLUMN 'ZipStatus' NUMERIC NULL DEFAULT -1 ";
							db.execSQL(sql);

						}catch (Exception e) {

							e.printStackTrace();
							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}
					}
					
					if (i == 11){
						// All three BookShelf columns share one try, so if the first ALTER throws,
						// the other two are skipped.
						try{
							Utils.Logv("alex_test_dbHelper", "alex_test_dbHelper_i=11");
							Utils.Logv("Subscription_check", "Subscription_check_Databse_Helper");
							String sql;
							sql = "ALTER TABLE 'BookShelf' ADD COLUMN 'SubscriptionStatus' NUMERIC NULL DEFAULT -1";
							db.execSQL(sql);
							sql = "ALTER TABLE 'BookShelf' ADD COLUMN 'SubscriptionExpiryDate' DATETIME NULL DEFAULT -1";
							db.execSQL(sql);
							sql = "ALTER TABLE 'BookShelf' ADD COLUMN 'SubscriptionStartDate' DATETIME NULL DEFAULT -1";
							db.execSQL(sql);
						} catch (Exception e) {

							Utils.Logv("DBUPGRADE", "Error --> "+e.toString());
						}

					} 
					
					if (i == 12) {
						// A failure here is caught without being logged.
						try {
							String sql;
							sql = "ALTER TABLE 'Books' ADD COLUMN 'TitleType' NUMERIC NULL DEFAULT 1";
							db.execSQL(sql);
						} catch(Exception e) {
							
						}	
					}
				}
			}
			else if (CURR_DB_NAME.equalsIgnoreCase(PAPERTRELL_EXTRAS_DB_NAME)) {

				// no upgrade steps for the extras database
			}
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		super.onOpen(db);
	}

	@Override
	public synchronized void close() {

		// Closes the handle from openDataBase, then lets the helper close its own database.
		if (myDataBase != null) {

			myDataBase.close();
		}

		super.close();
	}
}
