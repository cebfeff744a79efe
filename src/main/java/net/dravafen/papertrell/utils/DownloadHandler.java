/*
 * Downloads each URL in a list to the destination path at the same index on a background thread,
 * reporting progress, per-URL completion and per-URL failure to a DownloadFileListener on the main
 * thread. Partial files are resumed with an HTTP Range request. The expected full size is kept in
 * the "AudioPref" preferences under songId+"totalLength", so percentages after a resume still
 * measure against the whole file. A static map keyed by the caller's key holds the latest
 * percentage for polling. showNotification must be called before execution for onPreExecute to
 * build the progress notification.
 */
package net.dravafen.papertrell.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.core.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.sociallayer.SocialLayer;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHandler extends AsyncTask<Void, Integer, Void> {

	/**
	 * Tags sent as the first publishProgress value; the second value is a percentage for
	 * PROGRESS_DOWNLOADING and a URL index for the other two.
	 */
	private static final int			PROGRESS_DOWNLOADING	= 0x00aaaaaa;
	private static final int			PROGRESS_COMPLETED_URL	= 0x00aaaaab;
	private static final int			PROGRESS_FAILED_URL		= 0x00aaaaac;
	public static final String			KEY_DOWNLOAD_STAUS		= "downloadStatus";
	public static final int				STATUS_DOWNLOADING		= 1;
	public static final int				STATUS_COMPLETED		= 2;
	public static final int				STATUS_CANCELLED		= 3;
	public static final int				STATUS_START_DOWNLOAD	= 4;
	public static final int				STATUS_WAITING_DOWNLOAD	= 5;

	/**
	 * Static, so it is shared by every instance; it is only written in the main-thread callbacks,
	 * and a key is present only while its download is reporting progress.
	 */
	private static HashMap<String, Integer>	mapProgress				= new HashMap<String, Integer>();

	private String[]					arrDownloadUrls;
	private String[]					arrDestinationPath;
	private DownloadFileListener		fileDownloadListener;
	Context								mContext;
	private String						caption;
	private NotificationManager			notificationManager;
	private NotificationCompat.Builder	mBuilder;
	private int							NOTIFICATION_ID;
	private boolean						showNotification		= false;
	private PendingIntent				mContentIntent;
	private boolean						shouldOpenActivity;
	private int							progress				= 0;
	private String						key;
	SharedPreferences					pref;
	SharedPreferences.Editor			editor;
	String								songId;
	private boolean						isAudioFiles;


	/**
	 * URLs and destinations are parallel arrays, so arrDestinationFiles needs an entry for every
	 * index of arrDownloadUrl.
	 */
	public DownloadHandler(Context context, String[] arrDownloadUrl, String[] arrDestinationFiles, DownloadFileListener fileDownloadListener, String key) {
		this.mContext = context;
		this.arrDownloadUrls = arrDownloadUrl;
		this.arrDestinationPath = arrDestinationFiles;
		this.fileDownloadListener = fileDownloadListener;
		this.key = key;
	}

	public void updateListener(DownloadFileListener fileDownloadListener) {
		this.fileDownloadListener = fileDownloadListener;
	}

	public void setSongID(String songId) {
		this.songId = songId;
	}
	public void showNotification(String aCaption, boolean shouldOpenActivity) {
		showNotification = true;
		this.shouldOpenActivity = shouldOpenActivity;
		this.caption = aCaption;
		// Gives an id from 0 to 999, e.g. a random value of 0.4567 gives 456.7, which truncates to
		// 456.
		this.NOTIFICATION_ID = (int) (float) (Math.random() * 1000f);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		mapProgress.remove(key);
		fileDownloadListener.onTaskComplete();
		if (showNotification) {
			mBuilder.setProgress(0, 0, false);
			// Clearing the progress bar and cancelling the id removes the download notification
			// once all URLs are processed.
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (showNotification) {
			initNotifaction();
		}

	}

	private void initNotifaction() {
		notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(mContext, PapyrusConst.MEDIA_GALLERY_CHANNEL_ID);
		mBuilder.setContentTitle(caption).setContentText(mContext.getResources().getString(R.string.str_loader_downloading_msg) + " " + progress + "%").setSmallIcon(android.R.drawable.stat_sys_download);

		if (shouldOpenActivity) {
			// The intent targets the context's own class, so tapping the notification reopens it
			// only when the context is an Activity.
			Intent notificationIntent = new Intent(mContext, mContext.getClass());
			mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		mBuilder.setContentIntent(mContentIntent);
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}

	@Override
	protected Void doInBackground(Void... params) {
		// downloadFile reads and writes the stored lengths through pref and editor, so they must
		// be set here before the loop.
		pref = mContext.getSharedPreferences("AudioPref", Context.MODE_PRIVATE);
		editor = pref.edit();

		for (int i = 0; i < arrDownloadUrls.length; i++) {
			try {
				String newDownloadUrl = arrDownloadUrls[i];
				if(isAudioFiles)
				newDownloadUrl = getNewDownloadUrl(newDownloadUrl);
				// A null URL means the signed URL lookup failed, so the entry is reported as
				// failed without connecting.
				if(newDownloadUrl!=null)
				{
					downloadFile(newDownloadUrl, arrDestinationPath[i]);
					// Cancellation is checked after each file, so the cancelled file and all later
					// ones get no completion callback.
					if (fileDownloadListener.getIsDownloadCancelled()) {
						break;
					}
					publishProgress(PROGRESS_COMPLETED_URL, i);
				}
				else
				{
					publishProgress(PROGRESS_FAILED_URL, i);
				}
			}
			catch (Exception e) {
				// Any failure, including lost network, reports this URL as failed and the loop
				// goes on to the next index.
				e.printStackTrace();
				// handle error downloading file
				publishProgress(PROGRESS_FAILED_URL, i);
			}
		}

		return null;
	}

	private void downloadFile(String downloadUrl, String mediaPath) throws Exception {
		try {
			OutputStream outputStream;
			File folderPath = new File(FileUtils.getDirectoryName(mediaPath));
			if(!folderPath.exists())
			{
				folderPath.mkdirs();
			}
			File dest = new File(folderPath, FileUtils.getFileName(mediaPath));
			// Bytes already on disk from an earlier attempt; 0 when the file is absent.
			int downloadedSize = (int) dest.length();
			URL url = new URL(downloadUrl);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			// resume a partially downloaded file
			if (downloadedSize > 0) {
				Utils.Logv("DownloadHandler","file size:"+downloadedSize);
				// With 300000 bytes on disk this sends "bytes=300000-", asking the server only for
				// the rest.
				conn.setRequestProperty("Range", "bytes=" + ((int) dest.length()) + "-");
			}
			conn.setConnectTimeout(10 * 1000);
			conn.setDoInput(true);
			conn.connect();
			// For a ranged reply this is the remaining length, not the full size, and it is -1
			// when the server gives none.
			int length = conn.getContentLength();
			Utils.Logv("DownloadHandler","conn length:"+length);

			// Only the first length seen is stored, so a later ranged reply does not replace the
			// full size with the shorter remainder.
			if(!pref.contains(songId+"totalLength"))
			{
				editor.putInt(songId+"totalLength",length);
				editor.commit();
			}
			// Replaces a stored unknown or zero length once a positive one is known.
			if((pref.getInt(songId+"totalLength", 0)<=0)&&( length>0))
			{
				editor.putInt(songId+"totalLength",length);
				editor.commit();
			}




			// download the file
			InputStream inputStream = conn.getInputStream();
			InputStream input = new BufferedInputStream(inputStream);
			// Appends only when partial bytes exist and the server answered 206; a full 200 body
			// overwrites the file from the start.
			if (dest.length() == 0 || conn.getResponseCode() != HttpsURLConnection.HTTP_PARTIAL) {
				outputStream = new FileOutputStream(dest);
			}
			else {
				outputStream = new FileOutputStream(dest, true);
			}

			byte data[] = new byte[1024 * 50];
			long total = dest.length();
			int count = 0;
			Integer progressStatus = PROGRESS_DOWNLOADING;
			while ((count = input.read(data)) != -1) {
				if(!Utils.checkNetworkStatus(mContext)){
					throw new Exception();
				}
				if(!fileDownloadListener.getIsDownloadCancelled() )

				{

					total += count;
					// With a stored total of 1000000, 300000 bytes on disk and a 51200-byte chunk,
					// total becomes 351200 and progress 35.
					progress = (int) (((double)(100 * total)) / pref.getInt(songId+"totalLength", 0));
					publishProgress(progressStatus, progress);
					outputStream.write(data, 0, count);
					Utils.Logd("downloading file","downloading file :progress :"+progress);
				}
				else{
					Utils.Logd("download cancelled","download cancelled");
					conn.disconnect();
					break;
				}
			}
			// The stored length is dropped only when the file on disk matches it, so an unfinished
			// file keeps it for the next resume.
			if(pref.getInt(songId+"totalLength", 0)==dest.length())
			{
				editor.remove(songId+"totalLength");
				editor.commit();
			}
			outputStream.flush();
			outputStream.close();
			input.close();
			inputStream.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Utils.Logv("MARTEN"," fail to start");
			// Rethrown as a bare Exception for doInBackground to report the URL as failed; the
			// partial file stays on disk for a later resume.
			throw new Exception();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Void result) {
		super.onCancelled(result);
		// After a cancel, onPostExecute is not called, so the key is cleared here; the listener
		// gets no completion callback.
		mapProgress.remove(key);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (progress[0] == PROGRESS_DOWNLOADING) {
			mapProgress.put(key, progress[1]);
			fileDownloadListener.onProgressDownloading(progress[1]);
			if(showNotification){
				// Uses the field this.progress, the latest value from the background thread, which
				// can be ahead of progress[1].
				mBuilder.setContentText(mContext.getResources().getString(R.string.str_loader_downloading_msg) + " " + this.progress + "%");
				mBuilder.setProgress(100, this.progress, false);
				mBuilder.setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID);

				// Posts only on multiples of 5 to limit notification updates; 35 posts, 36 does
				// not, and a large chunk can skip a multiple.
				if (this.progress % 5 == 0) {
					notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				}
			}
		}
		else if (progress[0] == PROGRESS_COMPLETED_URL) {
			mapProgress.remove(key);
			fileDownloadListener.onCompletedUrl(arrDownloadUrls[progress[1]]);
		}
		else if (progress[0] == PROGRESS_FAILED_URL) {
			mapProgress.remove(key);
			fileDownloadListener.onErrorDownloadingUrl(arrDownloadUrls[progress[1]]);
		}
	}

	public DownloadFileListener getDownloadListener()
	{
		return fileDownloadListener;
	}

	public static int getProgress(String key) {
		// Gives 0 both before a download starts and after it ends or fails, since the key is
		// absent in each case.
		return (!mapProgress.containsKey(key) ? 0 : mapProgress.get(key));
	}

	public void setFileDownloadListener(DownloadFileListener fileDownloadListener) {
		this.fileDownloadListener = fileDownloadListener;
	}

	/**
	 * Looks up the key the task was created with, so a caller must pass that key here.
	 */
	public static boolean isFileDownloading(String mediaFilePath) {
		return mapProgress.containsKey(mediaFilePath);
	}
	/**
	 * Returns signed_url only when the response's success flag is true; a null stream, a false
	 * flag or bad JSON yields null, and unchecked exceptions reach the catch in doInBackground.
	 */
	private String getNewDownloadUrl(String mediaUrl)
	{
		String newUrl = null;
		try
		{
			JSONObject jObject;
			InputStream is = SocialLayer.getNewAudioUrl(mediaUrl);
			if (is != null)
			{
				String jsonResponse = Utils.convertStreamToString(is);
				jObject = new JSONObject(jsonResponse);
				if (jObject.getBoolean("success"))
				{
					newUrl = jObject.getString("signed_url");
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return newUrl;
	}
}
