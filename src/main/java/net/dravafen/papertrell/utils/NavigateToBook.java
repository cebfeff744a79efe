/*
 * Opens a book from a link. goToBook normalises the book ID. A standalone build then launches the
 * book's own app with a rewritten link, or opens its store page if the app is not installed.
 * Otherwise it looks up the book's record in LibraryDB on a background thread. A download status
 * of 2 loads the local book through processHolderApp, and any other status or a missing record
 * opens the title description page. processHolderApp works through PapyrusConst globals:
 * getDownloadedBooksZipStatus sets the checksum that the XML paths need, so it has to run before
 * those paths are built.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;

public class NavigateToBook {
	private String bookID, packageName, Url, instanceID;
	private HashMap<String, Object> extras;
	/**
	 * The book ID is joined with no separator, so "123" gives "net.dravafen.papertrell.book123".
	 */
	private static final String PREFIXPACKAGENAME = "net.dravafen.papertrell.book";
	private Context mContext;
	private Intent goToMarket = null;
	private int downldStatus;

	

	public NavigateToBook(Context context, String bookID, String url) {
		this.mContext = context;
		this.bookID = bookID;
		this.Url = url;
		packageName = PREFIXPACKAGENAME + bookID;

		if (extras == null)
			extras = new HashMap<String, Object>();
	}

	private boolean appInstalledOrNot(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			// NameNotFoundException is how "not installed" is reported; GET_ACTIVITIES only adds
			// activity details to the lookup.
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public boolean goToBook() {

		if (bookID != null && !bookID.equals("")) {

			// The ID is replaced by its normalised form, and packageName is rebuilt so the two
			// agree.
			bookID = Utils.getISBNBookId(Utils.getBookIDWithISBN(bookID)); 			
			packageName = PREFIXPACKAGENAME + bookID;
			//Check if Stand alone App
			if (PapyrusConst.IS_STANDALONE_APP) {
				return processStandAlone();
			} else {
				// In this branch goToBook returns true at once; navigation happens later in
				// onPostExecute on the UI thread, once the lookup is done.
				new AsyncTask<Void, Void, Books>() {
					String appName;

					@Override
					protected void onPostExecute(Books result) {

						super.onPostExecute(result);
						if(result != null){			
							downldStatus = result.getDownloadStatus();
							appName = result.getBookName();
							
							// Only status 2 opens the local copy; other statuses go to the title
							// description page, just as a missing record does.
							if (downldStatus == 2) {					

								processHolderApp(appName);
								
							} else {					
			
								CustomWebClient.getInstance().setContext(mContext)
									.gotoTitleDescription(bookID, "titledescription", Url);
							}	
						}else{
							CustomWebClient.getInstance().setContext(mContext)
								.gotoTitleDescription(bookID, "titledescription", Url);
						}
					}

					@Override
					protected Books doInBackground(Void... params) {

						return LibraryDB.getLibraryDB(mContext).getBooksDao()
								.getBookById(bookID);
					}
				}.execute();

			}

		} else
			return false;

		return true;

	}

	private void processHolderApp(String appName){

		PapyrusConst.CURRENT_BOOK_ID = bookID;
		PapyrusConst.CURRENT_BOOK_NAME = Uri.decode(appName);
		PapyrusConst.APP_NAME = appName;
		PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;

		// Also sets CURRENT_BOOK_CHECKSUM, which the XML paths below use, so this call must come
		// before them.
		String zipStatus = getDownloadedBooksZipStatus(mContext, bookID);

		PapyrusBaseLibraryActivity.createBaseDirectory(mContext);

		
		if(zipStatus.equals("1")){
			
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY
					+File.separator+bookID
				+File.separator+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/sampleapp.xml");
		}else{
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY
					+File.separator+bookID
				+File.separator+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/app.xml");
		}
		
		PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;
		ArrayList<HashMap<String, String>> attribList = null;
		try {
			attribList = PapyrusBaseLibraryActivity.getHomeComponentProperties(mContext);
		} catch (XPathExpressionException e) {		
			e.printStackTrace();
		}
		

		try {
			String fileName = PapyrusBaseLibraryActivity
					.getStartingComponent(mContext);
			// The EPUB flag is set only when the starting component equals "FF05", ignoring case.
			if (fileName != null && !fileName.equals("")
					&& fileName.equalsIgnoreCase("FF05")) {
				PapyrusConst.IS_EPUB_BOOK = true;
			} else {
				PapyrusConst.IS_EPUB_BOOK = false;
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}

		
		if(zipStatus.equals("1")){		
			
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY
					+File.separator+bookID
				+File.separator+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/sampleapp.xml");
		}else{
			PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY
					+File.separator+bookID
				+File.separator+PapyrusConst.CURRENT_BOOK_CHECKSUM+"/app.xml");
		}
		
		PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;
		
		try {
			attribList = PapyrusBaseLibraryActivity.getHomeComponentProperties(mContext);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		

		// attribList comes from the second read; it is null if that read failed and the first read
		// also failed.
		PapyrusBaseLibraryActivity.startHomeComponent(mContext, attribList);
	}



	/**
	 * Returns "" when there is no record or the lookup throws, and CURRENT_BOOK_CHECKSUM then
	 * keeps its earlier value.
	 */
	public static String getDownloadedBooksZipStatus(Context mContext, String bookId){
			
		LibraryDB setDB = null;
		Books books = null;
		String zipStatus = new String();

		try {

			setDB = LibraryDB.getLibraryDB(mContext);
			books = setDB.getBooksDao().getBookById(bookId);

			if(books != null){
				zipStatus = String.valueOf(books.getZipStatus());
				PapyrusConst.CURRENT_BOOK_CHECKSUM = books.getDownloadedChecksum();			
			}

		} catch (Exception e) {
			e.printStackTrace();

		} 

		return zipStatus;
	}

	private boolean processStandAlone() {

		if (appInstalledOrNot(packageName)) {

			Intent intent = mContext.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			// For example, ".../navigatetobook/123/page" becomes ".../navigatetocomponent/page"
			// before it is handed to the book's app.
			Url = Url.replace("navigatetobook" + "/" + bookID,
					"navigatetocomponent");
			intent.putExtra("appNavigationExtraDataKey", Url);

			mContext.startActivity(intent);

		} else {

			try {

				// A market: URI opens the store listing for the package; if it fails, the error is
				// only printed and true is still returned.
				goToMarket = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + packageName));

				mContext.startActivity(goToMarket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

}
