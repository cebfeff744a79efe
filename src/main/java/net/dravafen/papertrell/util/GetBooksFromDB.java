/*
 * Loads titles from the library database on a background thread and hands them to a callback on
 * the UI thread. book_type picks the query: 1 runs the DAO's sample query ordered by
 * DownloadedDateTime ascending with no row limit, 0 runs getWhereZipNotEquals with 1 ordered by
 * BookOrder, and any other value yields an empty list. Each Books row becomes a TitleObject with a
 * URL-decoded name and a derived sample status. GetBooksFromDBAsync is an inner class, so it reads
 * the outer instance's book_type and result lists.
 */
package net.dravafen.papertrell.util;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelfparser.TitleObject;

public class GetBooksFromDB 
{

	private Context mContext;
	private int book_type = 0, titleCount = 0;
	private ArrayList<TitleObject> arrAllTitles = new ArrayList<TitleObject>();
	private ArrayList<TitleObject> arrAllSampleTitles = new ArrayList<TitleObject>();
	private DBProcessor dbProcessor = null;

	public GetBooksFromDB(Context mContext, int book_type, int titleCount) 
	{
		this.mContext = mContext;
		this.book_type = book_type;
		this.titleCount = titleCount;
	}
	
	private void initDB() 
	{
		dbProcessor = new DBProcessor(mContext, 0);
	}
	
	private void getSampleBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException 
	{
		// The list is cleared first, so a null query result leaves it empty.
		arrAllSampleTitles.clear();
		List<Books> list = LibraryDB.getLibraryDB(mContext).getBooksDao().getBooksSampleZipStatus(1,
				"DownloadedDateTime ASC", Integer.MAX_VALUE, 0);

		if(list != null) {
			arrAllSampleTitles = new ArrayList<TitleObject>(getTitleObjects(list, issampleExist));
		}
	}

	private void getBooksFromDB(HashMap<String, String> issampleExist) throws UnsupportedEncodingException
	{
		List<Books> list = LibraryDB.getLibraryDB(mContext).getBooksDao().getWhereZipNotEquals(1,
				"BookOrder");

		// With a null list, arrAllTitles keeps whatever an earlier call left, unlike the sample
		// path, which clears first.
		if(list != null) {
			arrAllTitles = new ArrayList<TitleObject>(getTitleObjects(list, issampleExist));
		}
	}

	private ArrayList<TitleObject> getTitleObjects(List< Books > list, HashMap< String, String > isSampleExist) {
		ArrayList<TitleObject> arrTitles = new ArrayList< TitleObject >();
		for (Books books : list) {

			int primaryKey = books.getPk();
			String bookID = books.getBookID();
			String bookName = books.getBookName();
			try {
				// Decoding turns '+' into spaces and %XX escapes into UTF-8 characters; on
				// UnsupportedEncodingException the raw name is kept, and a malformed escape throws
				// IllegalArgumentException, which is not caught here.
				bookName = URLDecoder.decode(bookName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String imgUrl = books.getImgUrl();
			String cdnUrl = books.getCdnUrl();
			String zipUrl = books.getZipUrl();
			String downloadedChecksum = books.getDownloadedChecksum();
			String bookImageCheckSum = books.getBookImageCheckSum();
			int downloadStatus = books.getDownloadStatus();
			String titlePrice = books.getTitlePrice();
			int zipStatus = books.getZipStatus();
			int titlePurchaseStatus = books.getTitlePurchaseStatus();
			int titleType = books.getTitleType();

			// The map entry wins; only when it is missing does a row with zipStatus 1 and
			// downloadStatus 2 get "true", and other rows keep null. The async task passes an
			// empty map, so there this rule alone decides.
			String sampleStatus = isSampleExist.get(books.getBookID());
			if (sampleStatus == null && zipStatus == 1 && downloadStatus == 2) {
				sampleStatus = "true";
			}

			TitleObject to = new TitleObject(primaryKey,
					bookID, bookName, imgUrl, null,
					downloadedChecksum, bookImageCheckSum, null,
					zipUrl, downloadStatus,
					titlePrice, titlePurchaseStatus, sampleStatus, cdnUrl);
			to.setTitleType(titleType);
			to.setZipStatus(zipStatus);
			to.setOrder(books.getBookOrder());
			// This shared static is overwritten for every row, so after the loop it holds the last
			// row's checksum, and it is left unchanged for an empty list.
			PapyrusConst.CURRENT_BOOK_CHECKSUM = downloadedChecksum;
			arrTitles.add(to);
		}
		return arrTitles;
	}

	/**
	 * The cursor must already sit on a valid row, because the do-while reads before calling
	 * moveToNext; an empty or unpositioned cursor fails on the first read. Unlike getTitleObjects,
	 * this passes an empty cdnUrl and sets no order.
	 */
	private ArrayList<TitleObject> parseDbCursor(Cursor cursor, HashMap<String, String> issampleExist) 
	{
		ArrayList<TitleObject> arrTitles = new ArrayList<TitleObject>();
		do 
		{
			int primaryKey = cursor.getInt(cursor.getColumnIndex("pk"));
			String bookID = cursor.getString(cursor.getColumnIndex("BookID"));
			String bookName = cursor.getString(cursor.getColumnIndex("BookName"));
			try {
				bookName = URLDecoder.decode(bookName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String imgUrl = cursor.getString(cursor.getColumnIndex("ImgUrl"));
			String zipUrl = cursor.getString(cursor.getColumnIndex("ZipUrl"));
			String downloadedChecksum = cursor.getString(cursor.getColumnIndex("DownloadedChecksum"));
			String bookImageCheckSum = cursor.getString(cursor.getColumnIndex("BookImageCheckSum"));
			int downloadStatus = cursor.getInt(cursor.getColumnIndex("DownloadStatus"));
			String titlePrice = cursor.getString(cursor.getColumnIndex("TitlePrice"));
			int titlePurchaseStatus = cursor.getInt(cursor.getColumnIndex("TitlePurchaseStatus"));
			int zipStatus = cursor.getInt(cursor.getColumnIndex("ZipStatus"));
			String sampleStatus = issampleExist.get(bookID);
			if(sampleStatus == null && zipStatus == 1 && downloadStatus == 2){
				sampleStatus = "true";
			}
			int titleType = cursor.getInt(cursor.getColumnIndex("TitleType"));
			TitleObject to = new TitleObject(primaryKey,
					bookID, bookName, imgUrl, null,
					downloadedChecksum, bookImageCheckSum, null,
					zipUrl, downloadStatus,
					titlePrice, titlePurchaseStatus, sampleStatus, "");
			to.setTitleType(titleType);
			to.setZipStatus(zipStatus);
			PapyrusConst.CURRENT_BOOK_CHECKSUM = downloadedChecksum;
			arrTitles.add(to);
		} while (cursor.moveToNext());

		return arrTitles;
	}
	
	public interface BooksDbResponse 
	{
		void processFinish(ArrayList<TitleObject> arrAllTitles); 
	}
	
	public class GetBooksFromDBAsync extends AsyncTask<Void, String, Void> {

		/**
		 * delegate must be non-null, since onPostExecute calls it without a check.
		 */
		public BooksDbResponse delegate = null;
		public ArrayList<TitleObject> arrTitles = new ArrayList<TitleObject>();
		private HashMap< String, String> issampleExist = new HashMap<String, String>();

		public GetBooksFromDBAsync(BooksDbResponse delegate){
			this.delegate = delegate;
		}
		
		@Override
		protected Void doInBackground(Void... params) 
		{
			// clear() empties the list that a previous run handed to its delegate, before a fresh
			// list replaces it.
			arrTitles.clear();
			arrTitles = new ArrayList<TitleObject>();
			
			if(book_type == 1) 
			{
				try {
					getSampleBooksFromDB(issampleExist);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				arrTitles.addAll(arrAllSampleTitles);
			}
			else if(book_type == 0) 
			{
				try {
					getBooksFromDB(issampleExist);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				arrTitles.addAll(arrAllTitles);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The delegate receives the task's own list, filled by addAll, so the outer query
			// lists that are replaced on a later load are not the object it holds.
			delegate.processFinish(arrTitles);
		}
	}
}
