/*
 * Runs book downloads as an Android service, driven by start intents that carry a TitleObject, an
 * action type and a ResultReceiver. Each accepted request becomes a PendingRequests object, a
 * DownloadFileListener and a DownloadFileAsync, and the task is registered in a static map keyed
 * by title ID. Further requests wait in a static FIFO queue. When a transfer reports success, the
 * listener unzips the archive, may encrypt its PDFs, records the status in shared preferences and
 * the library database, and notifies the receiver and any visible book views before starting the
 * next queued request. Failure or cancellation rolls the stored status and checksum back, and
 * static methods let other screens inspect, cancel or clear this shared state.
 */
package net.dravafen.papertrell.util;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelf.AppClickListener;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.CustomBookShelfUtils;
import net.dravafen.papertrell.bookshelf.LibraryAdapter;
import net.dravafen.papertrell.bookshelf.SearchAdapter;
import net.dravafen.papertrell.bookshelf.StoreListView;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.Utils;

import org.apache.commons.codec.binary.Hex;

public class DownloadService extends Service
{
	private static final String TAG = "download service";
	public static final String EXTRA_TITLE_OBJECT = "titleObject";
	public static final String EXTRA_TITLE_PRE_DOWNLOAD_STATUS = "titlePreDownloadStatus";
	public static final String EXTRA_RESULT_RECEIVER = "resultReceiver";
	public static final String EXTRA_IS_DOWNLOAD_CANCELLED = "downloadCancelled";
	public static final String EXTRA_IS_DOWNLOAD_SUCCESS = "downloadSuccess";
	public static final String EXTRA_DOWNLOAD_STATUS = "downloadStatus";
	public static final String EXTRA_DOWNLOAD_PROGRESS = "downloadProgress";
	public static final String EXTRA_ACTION_TYPE = "actionType";
	
	/**
	 * Install requests copy a zip bundled in the app's assets once the transfer callback fires;
	 * anything else, including a missing extra, is treated as a plain download.
	 */
	public static final int ACTION_TYPE_INSTALL = 101;
	public static final int ACTION_TYPE_DOWNLOAD = 100;
	
	/**
	 * Result codes sent through the caller's ResultReceiver: completion carries status plus
	 * success and cancel flags, progress carries a percentage-style int, and UI updates carry only
	 * a status.
	 */
	public static final int RESULT_DOWNLOAD_COMPLETE =     190;
	public static final int RESULT_UPDATE_PROGRESS =     194;
	public static final int RESULT_UPDATE_UI =     198;
	private DBProcessor dbProcessor;
	private SharedPreferences papyrusPrefs;
	/**
	 * Compared against the map size after the new request has already been added, so with one
	 * title in the map a second request is queued rather than started.
	 */
	private static final int MAX_DOWNLOADS = 1;
	/**
	 * Set in onCreate, so static methods that read it (cancelAllDownloads, listener DB writes)
	 * depend on the service having been created at least once.
	 */
	private static Context mContext;
	
	/**
	 * Holds both running and queued titles, because initDownloadTask registers every accepted
	 * request before it is started or queued; a title leaves the map when unzipping begins or on
	 * failure.
	 */
	private static HashMap<String, DownloadFileAsync> mapDownloadingBooks = new HashMap<String, DownloadFileAsync>(); 
	private static ArrayList<String> removeBooks = new ArrayList<String>(); 
	/**
	 * Shared across service instances and static callers; each entry also has a task in
	 * mapDownloadingBooks, and startDownload only runs entries still found there.
	 */
	private static Queue<PendingRequests> pendingDownloads = new LinkedList<PendingRequests>();
	
	private Handler handler;
	
	@Override
	public void onCreate() 
	{
	    super.onCreate();
	    // Created on the thread that runs onCreate, the main thread for a Service, so
	    // runOnUiThread posts view updates back to it.
	    handler = new Handler();
	    papyrusPrefs = getSharedPreferences(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES,0);
	    Utils.Logd(TAG, "download service on service create");
	    mContext = getApplicationContext();
	}
	
	private void initDB(Context context)
	{
		dbProcessor = new DBProcessor(context, 0);
	}
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
    	TitleObject titleObject;
    	DownloadFileAsync downloadFileAsync;
    	// A null intent is ignored, so nothing is queued or restarted in that case.
    	if(intent != null)
    	{
    		titleObject = (TitleObject) intent.getSerializableExtra(EXTRA_TITLE_OBJECT);
    		int action=intent.getIntExtra(EXTRA_ACTION_TYPE,ACTION_TYPE_DOWNLOAD);
    		boolean isSampleClicked = intent.getBooleanExtra("sampleExist", false);
    			Utils.Logd("Check", " action type ONSTARTCOMMAND 1 -- >" );
			
    		// Duplicate requests for a title that is running or queued are dropped silently, since
    		// both states live in the map.
    		if(!mapDownloadingBooks.containsKey(titleObject.getTitleID()))
    		{
    			int preDownloadStatus = 0;
    			// When the title's current status is 5 the fallback pre-download status is 4,
    			// otherwise 0; getStatusBeforeDownload applies the same defaults when reading
    			// back.
    			if(titleObject.getDownloadStatus()==5){
    				preDownloadStatus = intent.getIntExtra(EXTRA_TITLE_PRE_DOWNLOAD_STATUS, 4);
    			}else{
    				preDownloadStatus = intent.getIntExtra(EXTRA_TITLE_PRE_DOWNLOAD_STATUS, 0);
    			}
    			ResultReceiver resultReceiver = (ResultReceiver) intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
    			PendingRequests pendingRequest = new PendingRequests(titleObject, preDownloadStatus, resultReceiver,action,isSampleClicked);
    			downloadFileAsync = initDownloadTask( pendingRequest);
    			// Worked example: with title A already running, a request for B makes the map size
    			// 2, which exceeds 1, so B is queued and its receiver is told status 1; with an
    			// empty map, A alone gives size 1 and starts at once.
    			if(mapDownloadingBooks.size()> MAX_DOWNLOADS)
    			{
    				Utils.Logd(TAG, "download service putting into queue: total size:"+pendingDownloads.size());
    				pendingDownloads.add(pendingRequest);
    				((DownloadFileListener) downloadFileAsync.getFileDownloadListener()).sendUpdateUIResult(1);
    			}else
    			{
    				startDownload(pendingRequest);
    			}
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
		
	}
	
	/**
	 * Runnables posted here run on the handler's thread, the one that created the service.
	 */
	private void runOnUiThread (Runnable r)
	{
		handler.post(r);
	}
	
	/**
	 * One listener per request. It keeps the title, the receiver and the request, persists status
	 * changes, and drives unzip, rollback and hand-off to the next queued download.
	 */
	private class DownloadFileListener implements OnFileDownloadListener
	{
		private boolean isCancelled = false;
		private boolean isActivityActive = true;
		private TitleObject titleObject;
		private ResultReceiver resultReceiver = null;
	    /**
	     * Chooses sample checksums and folders over full-book ones throughout rollback, unzip and
	     * database writes.
	     */
	    private boolean isSample = false;
	    /**
	     * Stays 0 unless startedDownload is called, in which case the tracked download time is
	     * reported as 0.
	     */
	    private long startTime = 0;
	    private PendingRequests pendingReq;
	    
	    public DownloadFileListener(PendingRequests pendingRequest, boolean isSampleClicked)
	    {
	    	titleObject = pendingRequest.titleObject;
	    	resultReceiver = pendingRequest.resultReceiver;
	    	pendingReq = pendingRequest;
	    	
	    	// Construction has side effects: it stores the pre-download status in preferences,
	    	// writes or updates the Books row, and saves the current status, all before the task
	    	// starts.
	    	setStatusBeforeDownload(pendingRequest.titlePreDownloadStatus);
	    	this.isSample = isSampleClicked;
	    	insertOrUpdate(this.titleObject, isSampleClicked);
	    	updateFileData();
	    }
	    
	    public void setIsDownloadCancelled(boolean cancel)
    	{
	    	// The title's status reverts to the stored pre-download value at the moment of
	    	// cancelling; the flag is then exposed through getIsDownloadCancelled.
	    	titleObject.setDownloadStatus(getStatusBeforeDownload());
    		this.isCancelled = cancel;
    	}
	    
	
	    
		@Override
		public TitleObject getCurrentFileObject() 
		{
			return titleObject;
		}

		public int getDownloadStatus()
		{
			return titleObject.getDownloadStatus();
		}

		@Override
		public boolean getIsDownloadCancelled() 
		{
			return this.isCancelled;
		}

		@Override
		public void onFileDownload(String titleID,int prefs, boolean success) {
			
		}
		
		@Override
		public void onFileDownload(String titleID, int prefs,
				boolean isSuccess, boolean isZip) {
			
			// Install requests copy and unzip regardless of the prefs value; isZip picks the
			// sample checksum for the asset name, giving Books/<checksum><inbuilt id>.zip.
			if(pendingReq.actionType==ACTION_TYPE_INSTALL){
				 Utils.Logd("Check", " action type ACTION_TYPE_INSTALL -- >" );
				if(isZip){
					copyBookZip(getApplicationContext(), titleObject, "Books" + File.separator + titleObject.getSampleTitleChecksum()+BookView.getInbuiltBookID(titleObject)+".zip");
				}else{
					copyBookZip(getApplicationContext(), titleObject, "Books" + File.separator + titleObject.getBookChecksum()+BookView.getInbuiltBookID(titleObject)+".zip");
				}
				// Preferences get status 3 before unzipfile also sets 3 on the title object and
				// notifies the UI.
				setFileDownloadStatus(titleObject.getTitleID(), 3);
				unzipfile(titleObject,unzipListener);
				Utils.Logd("Test", "Test_ACTION_TYPE_INSTALL");
			}else{
			switch(prefs)
			{
				
		       // -4 is the value sendActionCompletedResult reports as success.
		       case -4:
		    	   Utils.Logd("Check", " action type ACTION_FILE_UNZIPPING -- >" );
		    	   setFileDownloadStatus(titleObject.getTitleID(), 3);
		    	   unzipfile(titleObject,unzipListener);
		    	   sendActionCompletedResult(titleObject.getDownloadStatus(), prefs);
		    	   long endTime = 0;
		    	   long totalTime = 0;
		    	   if(startTime != 0)
		    	   {
		    		   endTime = System.currentTimeMillis();
		    		   // Whole seconds by integer division: a start of 10,000 ms and an end of
		    		   // 25,500 ms gives 15; a clock that did not move forward gives 0.
		    		   totalTime = (endTime > startTime) ? ((endTime - startTime) / 1000) : 0 ;
		    	   }
		    	   CustomBookShelfUtils.trackBookShelfEvent(titleObject, "USER_EVENTS", "Title Downloaded", totalTime, mContext);
		    	   Utils.Logd("Test", "Test_ACTION_FILE_UNZIPPING");
		           break;
		          
		       // Every value other than -4 lands here, including -3, which the completion result
		       // flags as cancelled.
		       default:
		    	   Utils.Logd("Check", " action type show failure message -- >" );
		    	   getIsActivityActive();
		    	   // Removing the title first keeps the stop check below from counting it as still
		    	   // running.
		    	   mapDownloadingBooks.remove(titleObject.getTitleID());
		    	   // Writes back the value just read, so afterwards a stored key exists even if
		    	   // the default of 4 or 0 was used.
		    	   setStatusBeforeDownload(getStatusBeforeDownload());
		    	   rollBackDownloadFailure();
		    	   sendActionCompletedResult(titleObject.getDownloadStatus(), prefs);
		    	    
		    	   if(pendingDownloads.size() > 0) 
		    	   {
		    	   	  // The failed title's slot is handed to the next queued request, which
		    	   	  // startDownload only runs if it is still in the map.
		    	   	  startDownload(pendingDownloads.remove());
		    	   }
		    	   else
		    	   {
		    		   pendingDownloads.clear();
		    	   }
		    	   updateBooksInOtherViews(titleObject.getDownloadStatus());
		    	   // The service stops only when nothing is queued and no transfer is still
		    	   // registered as running.
		    	   if(pendingDownloads.size() <= 0 && mapDownloadingBooks.isEmpty())
		    	   {
		    		   DownloadService.this.stopSelf();
		    	   }
		   }
			}
		}

		@Override
		public void updateProgress(int progress) 
		{
			sendUpdateProgressResult(progress);
		}
		
	
		/**
		 * Order matters: the title status is restored before it is persisted and sent, so the
		 * receiver sees the pre-download value, then the checksum is pointed back to an existing
		 * folder.
		 */
		private void rollBackDownloadFailure()
		{
			titleObject.setDownloadStatus(getStatusBeforeDownload());
			updateFileData();
			
			sendUpdateUIResult(titleObject.getDownloadStatus());
			
			Utils.Logd("TRELL", "Roll Back Directory--> ");
			rollBackTitleIdDirectory();
		}
		
	    /**
	     * If the folder for the current checksum exists, the checksum is replaced by the name of
	     * the first directory listed under the title's folder, or kept when none is listed, and
	     * the Books row is rewritten.
	     */
	    public void rollBackTitleIdDirectory()
	    {
	    	String currentPath = "";
			if(isSample){
				 currentPath = titleObject.getSampleTitleChecksum();
			}else{
				 currentPath = titleObject.getBookChecksum();
			}
	    	
	    	String tagetDirectory  = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + titleObject.getTitleID() + File.separator + currentPath;
	    	File bookAppDir = new File(tagetDirectory);
			if(bookAppDir.exists())
			{
				File[] subSequentDirectories = Utils.getDirectoryList(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + titleObject.getTitleID());
				String subSequentDirectoryName = currentPath;
				if(subSequentDirectories.length > 0)
				{
					Utils.Logd("CACHE", "file name --> " + subSequentDirectories[0]);
					subSequentDirectoryName = subSequentDirectories[0].getName();
				}
				else
				{
					Utils.Logd("CACHE", "file name --> " + "length is zero ");
				}
				
				Utils.Logd("CACHE", "rollback from dir --> " +subSequentDirectoryName);
				if(isSample){
					titleObject.setSampleTitleChecksum(subSequentDirectoryName);
				}else{
					titleObject.setBookChecksum(subSequentDirectoryName);
				}
				insertOrUpdate(titleObject,isSample);
			}
	    	
	    }
	    
	    
	    /**
	     * Recurses into subdirectories so each is empty before its own delete; the return value
	     * reflects only deleting the top path, false if it did not exist.
	     */
	    public boolean deleteDirectory(File path) 
	    {
	        if( path.exists() ) {
	          File[] files = path.listFiles();
	          for(int i=0; i<files.length; i++) {
	              if(files[i].isDirectory()) 
	              {
	                deleteDirectory(files[i]);
	              }
	              else {
	                files[i].delete();
	              }
	          }
	        }
	        return( path.delete() );
	      }
	    
		/**
		 * Key is the preferences prefix, a dot and the title ID; commit writes synchronously so
		 * the value is on disk before the next step.
		 */
		public void setFileDownloadStatus(String titleID, int status)
		{
			SharedPreferences.Editor editor = papyrusPrefs.edit();
			editor.putInt(PapyrusBaseLibraryActivity.PAPYRUS_PREFERENCES_FILE_DOWNLOAD_STATUS + "." + titleID, status);
			editor.commit();
		}
		
		@Override
		public void setIsActivityActive(boolean isActive)
		{
			isActivityActive = isActive;
		}
		
		@Override
		public boolean getIsActivityActive()
		{
			return isActivityActive;
		}

		@Override
		public void startedDownload() 
		{
			startTime = System.currentTimeMillis();
		}
		
		@Override
		public void updateFileData() {
			Utils.Logd("Downloadcheck", "Downloadcheck"+"getCurrentFileObject().getTitleID()"+getCurrentFileObject().getTitleID()+":"+getCurrentFileObject().getDownloadStatus());
			setFileDownloadStatus(getCurrentFileObject().getTitleID(), getCurrentFileObject().getDownloadStatus());
			LibraryDB.getLibraryDB(mContext).getBooksDao().updateDownloadStatus(getCurrentFileObject().getDownloadStatus(), getCurrentFileObject().getTitleID());
		}
		
		
		/**
		 * Callback that the UnZip helper receives through setUnzipListener; only completion has a
		 * body, so a missing zip causes no status change here.
		 */
		private UnZipListener unzipListener = new UnZipListener() 
    	{
	    		
				@Override
				public void onZipFileNotFound() 
				{
					
				}
				@Override
				public void onUnZipComplete(TitleObject unzippedTitle,boolean isZip) {
					   // The next queued request starts before this title's post-processing, so at
					   // most one transfer runs while the finished title is still being set up.
					   if(pendingDownloads.size()> 0) 
			    	   {
			    	   	  startDownload(pendingDownloads.remove());
			    	   }
			    	   else
			    	   {
			    		   pendingDownloads.clear();
			    	   }
					   SaveTitleAsynch asynch = new SaveTitleAsynch(isZip);
			    	   // Reports the title to the social layer off the main thread; its
			    	   // onPostExecute may stop the service once the queue is empty.
			    	   asynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TitleObject[] {titleObject});
					   if(isZip){
						   PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + titleObject.getTitleID() +"/" + titleObject.getSampleTitleChecksum() + "/sampleapp.xml");
					   }else{
						   PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + titleObject.getTitleID() +"/" + titleObject.getBookChecksum() + "/app.xml");
					   }
					   try {
						   	String startingComponent = PapyrusBaseLibraryActivity.getStartingComponent(mContext); 
						   	EncryptDecryptUtils encryptHelper = new EncryptDecryptUtils(mContext);
							// With encryption on, PDFs under the unzip location are encrypted in
							// place; one particular starting-component value also syncs files to
							// an older folder layout first.
							if (BookShelfTheme.ENABLE_ENCRYPTION) {
								if(startingComponent!=null && !startingComponent.equals("") && startingComponent.equalsIgnoreCase("FF05")){
									File folder1 = new File(titleObject.getUnzipLocation());
									encryptHelper.syncFilesToOldFolder(folder1, titleObject.getTitleID() , false);	
								}	
								File folder = new File(titleObject.getUnzipLocation());
								encryptHelper.encryptPdfFiles(folder, false);
							} 

						} catch (XPathExpressionException e) {
							e.printStackTrace();
						}
					   if(isZip){
					   PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + titleObject.getTitleID() +"/" + titleObject.getSampleTitleChecksum() + "/sampleapp.xml");
					   }else{
					   PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + titleObject.getTitleID() +"/" + titleObject.getBookChecksum() + "/app.xml");
					   }
			    	   // Final status 2 is written to preferences, the title object, the database
			    	   // row, the receiver and other views, in that order.
			    	   setFileDownloadStatus(titleObject.getTitleID(), 2);
			    	   CustomLog.writeCustomLog("onUnZipComplete, getUnzipLocation --> " +titleObject.getUnzipLocation() );
			    	   titleObject.setUnzipLocation(titleObject.getUnzipLocation());
			    	   titleObject.setDownloadStatus(2);
			    	   updateFileData();
			    	   insertOrUpdate(titleObject,isZip);
			    	   updateAccessToken(titleObject.getTitleID());
			    	   sendUpdateUIResult(2);
			    	   updateBooksInOtherViews(2);
			    	   // Drops the click receiver registered for this title so later events are
			    	   // not routed to it.
			    	   AppClickListener.receiverMap.remove(titleObject.getTitleID());
			    	   CustomLog.writeCustomLog("onUnZipComplete, *** UnZip completed ***");
			    	   CustomLog.writeCustomLog("*****Listing files after unzip ******");
			    	   CustomLog.startListingFiles(mContext);
				}
	    	};
	    	
    	private void updateAccessToken(String titleId)
    	{
    		LibraryDB.getLibraryDB(mContext).getBooksDao().updateAccessToken(MBConst.ACCESS_TOKEN, MBConst.IS_STATS_ACCESS_TOKEN, titleId);
    	}
    	
		/**
		 * The parameter shadows the field; the map removal uses the field's title, while status
		 * changes apply to the parameter. Removing from the map here is what frees the title for
		 * new requests.
		 */
		public void unzipfile(final TitleObject titleObject,UnZipListener uListener) 
		{
			mapDownloadingBooks.remove(this.titleObject.getTitleID());
			titleObject.setProgress(0);    
			titleObject.setDownloadStatus(3);
			sendUpdateUIResult(3);
			updateBooksInOtherViews(3);
			
			String zipFile =  titleObject.getZipFilePath();
			CustomLog.writeCustomLog("unzipfile, zipFile --> " + zipFile);
			
			String unzipLocation;
			
			// Target folder is base/<titleID>/<checksum>/, taking the sample checksum when this
			// request is a sample.
			if(this.isSample==false){
			unzipLocation =  PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator +titleObject.getTitleID() + File.separator + titleObject.getBookChecksum() + File.separator;
			}else{
			unzipLocation =  PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator +titleObject.getTitleID() + File.separator + titleObject.getSampleTitleChecksum() + File.separator;	
			}
			CustomLog.writeCustomLog("unzipfile, unZipLocation --> " + unzipLocation);
			
			titleObject.setDownloadStatus(3);
			Utils.Logd("zipFile :"+zipFile+":", "log");
			Utils.Logd("File.separator :"+File.separator+":", "log");
			Utils.Logd("unzipLocation :"+unzipLocation+":", "log");
			UnZip unZip = new UnZip(titleObject, unzipLocation, getApplicationContext(), true);
			unZip.setUnzipListener(uListener);
			unZip.unZip(this.isSample);
			Utils.Logd("CACHE", "Unziped Successfully--> ");
			// Deletes whatever folder AppClickListener.dirpath currently names, which is separate
			// from the unzip target above.
			deleteTitleIdDirectory();
		}
		
		public void deleteTitleIdDirectory()
	    {
			
			String tagetDirectory  = AppClickListener.dirpath;
			
			Utils.Logd("CACHE", "deleteTitleIdDirectory, bookappdir --> " + tagetDirectory);
	    	File bookAppDir = new File(tagetDirectory);
			if(bookAppDir.exists())
			{
				deleteDirectory(bookAppDir);
			}
	    	
	    }
		
		/**
		 * The progress value goes straight through as EXTRA_DOWNLOAD_PROGRESS with code 194.
		 */
		private void sendUpdateProgressResult(int downloadProgress)
		{
			Bundle resultData = new Bundle();
	        resultData.putInt(EXTRA_DOWNLOAD_PROGRESS, downloadProgress);
	        resultReceiver.send(RESULT_UPDATE_PROGRESS, resultData);
		}
		
		private void sendUpdateUIResult(int downloadStatus)
		{
			Bundle resultData = new Bundle();
	        resultData.putInt(EXTRA_DOWNLOAD_STATUS, downloadStatus);
	        resultReceiver.send(RESULT_UPDATE_UI, resultData);
		}
		
		/**
		 * The second argument is the raw transfer result: -4 sets the success flag, -3 the
		 * cancelled flag, and any other value sets both false.
		 */
		private void sendActionCompletedResult(int downloadStatus, int downloadedStatus)
		{
			Bundle resultData = new Bundle();
	        resultData.putInt(EXTRA_DOWNLOAD_STATUS, downloadStatus);
	        resultData.putBoolean(EXTRA_IS_DOWNLOAD_SUCCESS, (downloadedStatus == -4));
	        resultData.putBoolean(EXTRA_IS_DOWNLOAD_CANCELLED, (downloadedStatus == -3));
	        resultReceiver.send(RESULT_DOWNLOAD_COMPLETE, resultData);
		}
		
		/**
		 * Stored under a per-title key so a rollback or cancel can restore it even when triggered
		 * from a static call.
		 */
		public void setStatusBeforeDownload(int status)
		{
			SharedPreferences.Editor prefsEditor = papyrusPrefs.edit();
			prefsEditor.putInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(), status);
			prefsEditor.commit();
		}
		
		public int getStatusBeforeDownload()
		{
			int status = 0;
			// A current status of 5 falls back to 4 when nothing is stored, any other status falls
			// back to 0, matching onStartCommand.
			if(titleObject.getDownloadStatus()==5){
				status = papyrusPrefs.getInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(), 4);
			}else{
			    status = papyrusPrefs.getInt("papyrus.preferences.file.predownloadstatus_" + titleObject.getTitleID(), 0);
			}
			return status;
		}
		
		/**
		 * Updates every open view of this title on the handler thread; store list views get the
		 * new status even when inactive, but only redraw while StoreListView.isActive.
		 */
		public void updateBooksInOtherViews(final int status)
		{
			runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(StoreListView.mapBookViews != null)
					{
						List<BookView> listBookViews = StoreListView.mapBookViews.get(titleObject.getTitleID());
						if(listBookViews != null)
						{
							for(int index=0; index < listBookViews.size(); index++)
							{
								listBookViews.get(index).getTitleObject().setDownloadStatus(status);
								if(StoreListView.isActive)
								  listBookViews.get(index).updateUI(status, false, true);
							}

						}
					}
					if(LibraryAdapter.mapBookViews != null)
					{
						BookView libraryBookView = LibraryAdapter.mapBookViews.get(titleObject.getTitleID());
						if(libraryBookView != null)
						{
							libraryBookView.getTitleObject().setDownloadStatus(status);
							libraryBookView.updateUI(status, false, true);
						}
					}
					if(SearchAdapter.mapBookViews != null)
					{
						BookView searchBookView = SearchAdapter.mapBookViews.get(titleObject.getTitleID());
						if(searchBookView != null)
						{
							searchBookView.getTitleObject().setDownloadStatus(status);
							searchBookView.updateUI(status, false, true);
						}
					}
				}
			});
		}
		
		
		/**
		 * The sample checksum and ZipStatus 1 are used only when isZip is true and a sample
		 * checksum exists; otherwise the book checksum and ZipStatus 0.
		 */
		private void insertOrUpdate(TitleObject tObject, boolean isZip)
		{
			int zipStatus = 0;
			String checkSum;
			if(isZip && tObject.getSampleTitleChecksum()!=null){
				 checkSum = tObject.getSampleTitleChecksum();
				 tObject.setSampleTitleChecksum(checkSum);
				 zipStatus = 1;
				 
				 Utils.Logv("DOWNLOADSERVICE", "ZIP_STATUS"+zipStatus);
				 Utils.Logv("DOWNLOADSERVICE", "isSample"+isZip);
				 Utils.Logv("DOWNLOADSERVICE", "Checksum"+tObject.getSampleTitleChecksum());
			}else{
				 checkSum = tObject.getBookChecksum();
				 tObject.setBookChecksum(checkSum);
				 zipStatus = 0;
				 Utils.Logv("DOWNLOADSERVICECheck", "ZIP_STATUS"+zipStatus);
				 Utils.Logv("DOWNLOADSERVICE", "isSample"+isZip);
				 Utils.Logv("DOWNLOADSERVICE", "Checksum"+tObject.getSampleTitleChecksum());
			}
			tObject.setZipStatus(zipStatus);
		
			ContentValues values = new ContentValues();
			values.put("BookID", tObject.getTitleID());
			
			values.put("BookName", Encoder.utf8Encode(tObject.getTitleName()));
			values.put("ImgUrl", tObject.getTitleImage());
			values.put("CdnUrl", tObject.getCdnTitleImage());
			values.put("ZipUrl", "");
			
			Utils.Logd("MEMORY", "Zip Download URL --> " + tObject.getBookDownloadUrl() );
			
			values.put("BookVersion", "1.0");
			values.put("ZipStatus", zipStatus);

			// A null checksum leaves DownloadedChecksum out of the values, so the insert or update
			// does not set that column.
			if (checkSum != null) {
				values.put("DownloadedChecksum", checkSum);
			}

			values.put("BookImageCheckSum",
					tObject.getImageChecksum());
			values.put("DownloadStatus",
					tObject.getDownloadStatus());
			// This second put replaces the "1.0" BookVersion above, because ContentValues keeps
			// the last value per key.
			values.put("BookVersion",
					tObject.getBookVersion());
			values.put("DownloadedDateTime",
					tObject.getBookDownloadedDate());
			values.put("Size", tObject.getBookSize());
			values.put("TitlePurchaseStatus",
					tObject.getTitlePurchaseState().getValue());
			values.put("Purchased", 0);
			values.put("BookOrder", tObject.getOrder());
			values.put("TitleType", tObject.getTitleType());
			try {
								
				// Conflict algorithm 0 is none, so an existing BookID raises
				// SQLiteConstraintException, which the first catch turns into an update keyed by
				// title ID; any other exception is only printed.
				LibraryDB.getLibraryDB(mContext)
						.getOpenHelper()
						.getWritableDatabase()
						.insert("Books", 0, values);
				
			} catch (SQLiteConstraintException e) {
				// Row already exists, so update it instead
				LibraryDB.getLibraryDB(mContext)
						.getOpenHelper()
						.getWritableDatabase()
						.update("Books", 0, values, "BookId = ?", new Object[] {tObject.getTitleID()});
				Utils.Logd("DSErvice", "updated " + -1
						+ " rows for titleName: "
						+ tObject.getTitleName() + " and zipStatus: " + zipStatus);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			
		}
		
		private class SaveTitleAsynch extends AsyncTask<TitleObject, Void, Void>
		{
			private boolean isSample;
		    public SaveTitleAsynch(boolean isSample)
		    {
		    	this.isSample = isSample;
		    }
		    
			@Override
			protected Void doInBackground(TitleObject... params) 
			{
				TitleObject titleObject = params[0];
				// The stream is closed without being read; only the request's side effect is used.
				// The pre-download status comes from the enclosing listener's preferences.
				InputStream inputStream = SocialLayer.saveTitle(titleObject.getTitleID(), MBConst.ACCESS_TOKEN,DownloadFileListener.this.getStatusBeforeDownload(),titleObject.getTitleName(),isSample);
				if(inputStream != null)
				{
					try 
					{
						inputStream.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) 
			{
				super.onPostExecute(result);
				// stopSelf() without a start ID stops the whole service, which happens here
				// whenever no requests are queued.
				if(pendingDownloads.size() <= 0)
				{
					DownloadService.this.stopSelf();
				}
			}
		}
		
		
	};
	/**
	 * Bundles the start-intent values; the same instance is kept by the listener and may sit in
	 * the queue.
	 */
	private class PendingRequests
	{
		public PendingRequests(TitleObject titleObject, int titlePreDownloadStatus, ResultReceiver resultReceiver,int actionType, boolean isSampleClicked)
		{
			this.titleObject = titleObject;
			this.titlePreDownloadStatus = titlePreDownloadStatus;
			this.resultReceiver = resultReceiver;
			this.actionType=actionType;
			this.isSampleClicked=isSampleClicked;
		}
		public TitleObject titleObject;
		public int titlePreDownloadStatus;
		public ResultReceiver resultReceiver;
		public int actionType;
		public boolean isSampleClicked;
	};
	
    /**
     * Builds the listener, which writes preferences and the database, tells the UI status 5 or 1,
     * picks the sample or book checksum for the task, and registers it in the map; it does not
     * start the task.
     */
    public DownloadFileAsync initDownloadTask(PendingRequests pendingRequest)
    {
    	DownloadFileListener fileDownloadListener = new DownloadFileListener(pendingRequest, pendingRequest.isSampleClicked);
    	if(pendingRequest.titleObject.getDownloadStatus() == 5){
			 Utils.Logd("Check", " action type PapyrusConst.ACTION_FILE_CANCELDOWNLOAD -- >" );
			fileDownloadListener.updateBooksInOtherViews(5);
			fileDownloadListener.sendUpdateUIResult(5);
		}else{
			 Utils.Logd("Check", " action type PapyrusConst.ACTION_FILE_CANCELDOWNLOAD -- >" );
			fileDownloadListener.updateBooksInOtherViews(1);
			fileDownloadListener.sendUpdateUIResult(1);
		}
		DownloadFileAsync asyncDownloadFile;
		if(pendingRequest.isSampleClicked){
			 Utils.Logd("Check", "check_isSampleClicked ->"+pendingRequest.isSampleClicked);
			 Utils.Logd("Check", "check_checksum_sample ->"+pendingRequest.titleObject.getSampleTitleChecksum());
			asyncDownloadFile = new DownloadFileAsync(getApplicationContext() ,"bookzip", pendingRequest.titleObject.getSampleTitleChecksum(), fileDownloadListener, pendingRequest.isSampleClicked);
		}else{
		    asyncDownloadFile = new DownloadFileAsync(getApplicationContext() ,"bookzip", pendingRequest.titleObject.getBookChecksum(), fileDownloadListener, pendingRequest.isSampleClicked);
			 Utils.Logd("Check", "check_isSampleClicked ->"+pendingRequest.isSampleClicked);
			 Utils.Logd("Check", "check_checksum_normal ->"+pendingRequest.titleObject.getBookChecksum());
		}
		mapDownloadingBooks.put(pendingRequest.titleObject.getTitleID(), asyncDownloadFile);
    	return asyncDownloadFile;
    }
    
    /**
     * Skips requests no longer in the map, such as ones cancelled while queued; otherwise it runs
     * the task on the thread pool with the book's download URL and refreshes other views.
     */
    public void startDownload(PendingRequests pendingRequest)
    {
    	if(mapDownloadingBooks.containsKey(pendingRequest.titleObject.getTitleID()))
    	{
    		DownloadFileAsync asyncDownloadFile = mapDownloadingBooks.get(pendingRequest.titleObject.getTitleID());
    		if(asyncDownloadFile != null)
    		{
    			asyncDownloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingRequest.titleObject.getBookDownloadUrl());
    			if(pendingRequest.titleObject.getDownloadStatus() == 5){
    				((DownloadFileListener) asyncDownloadFile.getFileDownloadListener()).updateBooksInOtherViews(5);
    			}else{
    				((DownloadFileListener) asyncDownloadFile.getFileDownloadListener()).updateBooksInOtherViews(1);
    			}
    		}
    	}
    }
    
    /**
     * Delegates entirely to the activity's view model; no service state is touched here.
     */
    public static void cancelInterruptedDownloads(PapyrusBaseLibraryActivity papyrusActivity)
    {	
		Utils.Logd("DownloadService" ,"cancelInterruptedDownloads");
		papyrusActivity.booksViewModel.cancelInterruptedDownloads();
    }
    
    /**
     * The task is looked up before a queued entry is dropped from the map. If found, it is flagged
     * cancelled, views get the queued pre-download status or 0, and status and checksum are rolled
     * back.
     */
    public static void setCancelDownload(String titleID)
	{
		PendingRequests pendingRequest = removeFromQueue(titleID);
		DownloadFileAsync download = mapDownloadingBooks.get(titleID);
		if(pendingRequest != null)
		{
			mapDownloadingBooks.remove(pendingRequest.titleObject.getTitleID());
		}
		if(download != null)
		{
			((DownloadFileListener) download.getFileDownloadListener()).setIsDownloadCancelled(true);
			((DownloadFileListener) download.getFileDownloadListener()).updateBooksInOtherViews((pendingRequest != null)? pendingRequest.titlePreDownloadStatus :0);
			((DownloadFileListener) download.getFileDownloadListener()).rollBackDownloadFailure();
		}
	}
	
	/**
	 * Applies to every listener in the map, queued ones included.
	 */
	public static void setIsActivityActive(boolean isActive)
	{
		for(Map.Entry<String, DownloadFileAsync> asyncDownloadFile : mapDownloadingBooks.entrySet())
		{
			((DownloadFileListener) asyncDownloadFile.getValue().getFileDownloadListener()).setIsActivityActive(isActive);
		}
	}
	
	/**
	 * Bundled books keep downloading; others are only flagged cancelled and stay in the map until
	 * their task reports back.
	 */
	public static void cancelAllDownloads()
	{
		Utils.Logd("DownloadService" ,"cancelAllDownloads");
		for (Map.Entry<String, DownloadFileAsync> entry : mapDownloadingBooks.entrySet())
		{
			DownloadFileAsync downloadFileAsync = entry.getValue(); 
			
			TitleObject titleObject = ((DownloadFileListener) downloadFileAsync.getFileDownloadListener()).getCurrentFileObject();
			if(!BookView.isBundledBook(titleObject, mContext))
			{
				((DownloadFileListener) downloadFileAsync.getFileDownloadListener()).setIsDownloadCancelled(true);
			}
		}
	}
	
	/**
	 * Uses the iterator's remove so the queue can be changed while it is walked; bundled books
	 * keep their place in the queue.
	 */
	public static void clearDownloadQueue(Context context)
	{
		Iterator<PendingRequests> iterator = pendingDownloads.iterator();
		while(iterator.hasNext())
		{
			PendingRequests pendingRequest = iterator.next();
			if(!BookView.isBundledBook(pendingRequest.titleObject, context))
			{
				iterator.remove();
			}
		}
	}
	
	/**
	 * Matches title IDs ignoring case. It returns right after removing, so the for-each iterator
	 * never advances past a changed list.
	 */
	public static PendingRequests removeFromQueue(String titleID){
		for(PendingRequests pendingRequest : pendingDownloads)
		{
			if(pendingRequest.titleObject.getTitleID().equalsIgnoreCase(titleID))
			{
				pendingDownloads.remove(pendingRequest);
				return pendingRequest;
			}
		}
		return null;
	}
	
	/**
	 * Matches title IDs exactly, unlike the case-insensitive removeFromQueue.
	 */
	public static boolean isPending(String titleID){
		for(PendingRequests pendingRequest : pendingDownloads)
		{
			if(pendingRequest.titleObject.getTitleID().equals(titleID)){
				return true;
			}
		}
		return false;
	}
	
	public static boolean isAnyPendingDownloads(){
		if(pendingDownloads.size()>0){
			return true;
		}else{
			return false;
		}
	}
	
	
	/**
	 * Returns the live static map, so changes made by callers change which titles the service
	 * treats as active.
	 */
	public static HashMap<String, DownloadFileAsync> getDownloadingFiles()
	{
		return mapDownloadingBooks;
	}
	
	public static ArrayList<String> getRemovedBooks()
	{
		return removeBooks;
	}
	
	/**
	 * Adds an ID only if absent, so each ID appears at most once.
	 */
	public static void setRemovedBooks(String titleID){
		if(!removeBooks.contains(titleID)){
			removeBooks.add(titleID);
		}
	}
	
	public static void removeFromRemovedBooks(String titleID){
		if(removeBooks.contains(titleID)){
			removeBooks.remove(titleID);
		}
	}
	
	/**
	 * Returns 0 for titles that are neither running nor queued.
	 */
	public static int getDownloadStatus(String titleID)
	{
		DownloadFileAsync download = mapDownloadingBooks.get(titleID);
		if(download != null)
		{
			return ((DownloadFileListener) download.getFileDownloadListener()).getDownloadStatus();
		}
		return 0;
	}
	
	public static void copyBookZip(Context mContext, TitleObject titleObject, String zipPath)
	{
		File papyrusSDCardDirectory;
		
		// mkdir creates only the last folder, so the base directory must already exist.
		papyrusSDCardDirectory = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, titleObject.getTitleID());
		if(papyrusSDCardDirectory.exists())
		{
			papyrusSDCardDirectory = new File(papyrusSDCardDirectory.getAbsolutePath());		
		}
		else
		{
			papyrusSDCardDirectory.mkdir();
			papyrusSDCardDirectory = new File(papyrusSDCardDirectory.getAbsolutePath());
		}
		
		// The copy goes to base/<titleID>/<titleID>, and that path becomes the title's zip path
		// for the later unzip.
		File file = new File(papyrusSDCardDirectory.getAbsolutePath(), titleObject.getTitleID());
		String path = file.getAbsolutePath();
			
		try 
		{
			OutputStream os = new FileOutputStream(file);
			
			MessageDigest md = MessageDigest.getInstance("MD5");
	        byte[] buff = new byte[8192];

			// Status 1 and the zip path are set before the asset is opened, so they stay set even
			// if opening or copying throws.
			titleObject.setDownloadStatus(1);
			titleObject.setZipFilePath(path);

			AssetManager assetManager = mContext.getAssets(); 
			InputStream is = assetManager.open(zipPath);
			BufferedInputStream inStream = new BufferedInputStream(is);
			
			int numRead = 0;
			
			// Copies in 8 KB chunks and feeds each chunk to the MD5 digest; the resulting hex
			// checksum is only printed, not compared or stored.
			while((numRead = inStream.read(buff)) != -1) 
			{
				os.write(buff, 0, numRead);
				md.update(buff, 0, numRead);
			}
			
			byte[] buffer = md.digest();
			String checksum = new String(Hex.encodeHex(buffer));
			System.out.println("MD5      : " + checksum);

			os.flush();
			os.close();
			inStream.close();		
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		
	}
}
