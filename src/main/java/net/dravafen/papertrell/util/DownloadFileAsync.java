/*
 * Downloads one book or sample archive over HTTPS on a background thread, resuming from the bytes
 * already on disk with a Range request. The target directory comes from the title ID plus either
 * the book or the sample checksum. The final path and the first reported content length are kept
 * in the "DownloadPref" preferences, keyed by title ID, so a later run can resume against the same
 * total. Percentages and negative status codes pass through publishProgress to onProgressUpdate,
 * which drives the notification and the listener. After the transfer, the file length is compared
 * with the stored total, and the file is checked against an MD5 hash when one is given.
 */
package net.dravafen.papertrell.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.Utils;

public class DownloadFileAsync extends AsyncTask<String, Integer, String>
{
	/**
	 * Status codes are negative so that onProgressUpdate can tell them apart from percentages,
	 * which are never below zero.
	 */
	public static final int STATUS_CANCELLED = -3;
	public static final int ERROR_CONNECTION = -2;
	public static final int STATUS_FAILED = -1;
	public static final int STATUS_SUCCESSFUL = -4;

	private Context context;
	private String fileName;
	private OnFileDownloadListener fileDownloadListener;
	private NotificationHelper mNotificationHelper;
	private boolean isSample;
	/**
	 * length holds the content length of the latest response; downloaded counts the bytes already
	 * on disk plus the bytes read in this run.
	 */
	int length = 0;
	int downloaded = 0;
	SharedPreferences pref;
	SharedPreferences.Editor editor;
	private String fileHash;

	public DownloadFileAsync() {
		super();
	}

	/**
	 * fileHash may be null or blank, in which case the MD5 check after the download is skipped.
	 */
	public DownloadFileAsync(Context context, String fileName, String fileHash,
			OnFileDownloadListener fileDownloadListener, boolean isSample) {
		super();
		this.context = context;
		this.fileName = fileName;
		this.fileHash = fileHash;
		this.fileDownloadListener = fileDownloadListener;
		mNotificationHelper = new NotificationHelper(context);
		this.isSample = isSample;
	}

	public OnFileDownloadListener getFileDownloadListener() 
	{
		return fileDownloadListener;
	}

	/**
	 * Runs on the UI thread before doInBackground, and the listener must already have a current
	 * file object, because the notification is built from it.
	 */
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		fileDownloadListener.startedDownload();
		mNotificationHelper.createNotification(fileDownloadListener.getCurrentFileObject());
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onCancelled(String result)
	{
		super.onCancelled(result);
	}

	@Override
	protected String doInBackground(String... aurl)
	{
		try
		{
			pref = context.getSharedPreferences("DownloadPref", 0);
			editor = pref.edit();
			final String fileId = fileDownloadListener.getCurrentFileObject().getTitleID();
			URL url = new URL(aurl[0]);
			CustomLog.writeCustomLog("OnFileDownloadListener, url --> " + url);
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			File bookDir;
			// Books and samples of the same title go into sibling directories named by their
			// checksums, so a sample download never appends to a partial book file.
			if (!isSample)
				bookDir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY,
						fileDownloadListener.getCurrentFileObject()
								.getTitleID()
						+ File.separator + fileDownloadListener.getCurrentFileObject().getBookChecksum());
			 else
				bookDir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY,
						fileDownloadListener.getCurrentFileObject()
								.getTitleID()
						+ File.separator + fileDownloadListener.getCurrentFileObject().getSampleTitleChecksum());

			String bookappdir;
			if (bookDir.exists()) 
				bookappdir = bookDir.getAbsolutePath();
			else 
			{
				bookDir.mkdirs();
				bookappdir = bookDir.getAbsolutePath();
			}
			File outputFile = new File(bookDir, fileName);
			final String outputFilePath = outputFile.getAbsolutePath();
			editor.putString(fileId + "finalPath", outputFilePath);
			editor.commit();
			// A failed connection skips the transfer and goes on to the final length check
			transfer:
			{
				// The range starts at the current file length, so a partial file from an earlier
				// run is continued, and a missing file asks for everything from byte 0; the int
				// cast limits offsets to the int range.
				con.setRequestProperty("Range", "bytes=" + (int)outputFile.length() + "-");
				con.setConnectTimeout(15000);
				con.setReadTimeout(10000);
				con.setDoInput(true);
				con.connect();
				int contentLength = con.getContentLength();
				// A length of -1 means the response gave no usable length; the partial file is
				// deleted so the next attempt starts from zero.
				if(contentLength ==-1){
					outputFile.delete();
					publishProgress(ERROR_CONNECTION);
					break transfer;
				}
				// Only the first response's length is stored, so on a resumed run the stored total
				// stays the full size while length holds this response's value.
				if(!pref.contains(fileId+"totalLength")){
					editor.putInt(fileId+"totalLength", contentLength);
					editor.commit();
				}
				length = contentLength;

				InputStream in = con.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(in);
				CustomLog.writeCustomLog("OnFileDownloadListener, bookappdir --> " + bookappdir);
				OutputStream fos = null;

				// An empty file is overwritten, and any other file is opened for append so new
				// bytes follow the saved ones.
				if(outputFile.length()==0){
					fos = new FileOutputStream(outputFile);
				}else{
					fos = new FileOutputStream(outputFile, true);
				}
				Utils.Logv("Check", "Check -- 10 ");
				byte[] buffer = new byte[1024 * 50];
				int current = 0;
				int progress = 0;
				fileDownloadListener.getCurrentFileObject().setDownloadStatus(1);
				fileDownloadListener.getCurrentFileObject().setZipFilePath(
						pref.getString(fileId+ "finalPath", ""));
				fileDownloadListener.updateFileData();
				// Worked example: with 40,000 bytes saved and a stored total of 100,000, a
				// 10,000-byte read makes downloaded 50,000 and progress 50.
				downloaded = (int) outputFile.length();
				while ((current = bis.read(buffer)) != -1) {
					// Cancellation is polled once per read of up to 50 KB.
					if (fileDownloadListener.getIsDownloadCancelled()) {
						con.disconnect();
						fos.close();
						publishProgress(STATUS_CANCELLED);
						return null;
					}
					if (Utils.checkNetworkStatus(context)) {
						
						downloaded += current;
						// More bytes than the stored total push progress past 100; that chunk is
						// still written, then the loop stops, the file is deleted below, and
						// onProgressUpdate shows a could-not-resume toast. A stored total of 0
						// makes the division infinite, which the cast turns into
						// Integer.MAX_VALUE.
						progress = (int) (downloaded * 100.0 / pref.getInt(fileId + "totalLength", 0));
						publishProgress(progress);
						fos.write(buffer, 0, current);
						if (progress > 100) {
							break;
						}
					}
					else {
						throw new Exception("Network state changed");
					}
				}
				Utils.Logv("MD5", "fileHash "+fileHash);
				System.out.println("MD5 in DB: " +fileHash);
				fos.flush();
				fos.close();
				bis.close();
				in.close();
				if (progress > 100) {
					outputFile.delete();
				}
			}
			// Also reached after break transfer: once the file is deleted and no total is stored,
			// the length 0 matches the default 0, no file exists, and STATUS_FAILED is published.
			if(((int)outputFile.length())==pref.getInt(fileId + "totalLength", 0)){
				// The hash is compared case-insensitively with the lowercase hex from md5Hex, and
				// a mismatch deletes the file so the next run starts over.
				if (outputFile.exists() && fileHash != null && fileHash.trim().length() > 0
						&& !fileHash.trim().equalsIgnoreCase(md5Hex(outputFile))) {
					outputFile.delete();
					publishProgress(STATUS_FAILED);
				} else if (outputFile.exists()) {
					fileDownloadListener.getCurrentFileObject().setDownloadStatus(3);
					fileDownloadListener.updateFileData();
					Utils.Logv("DownloadFile", ""+isSample);
					Utils.Logv("DownloadFile", fileId);
					// Success is reported directly from the background thread, not through
					// onProgressUpdate.
					fileDownloadListener.onFileDownload(pref.getString(fileId + "finalPath", ""),
							STATUS_SUCCESSFUL,
							fileDownloadListener.getIsActivityActive(), isSample);
				} else {
					publishProgress(STATUS_FAILED);
				}
				// The keys are cleared whatever the outcome in this branch, so the next download
				// of this title stores a fresh total.
				editor.remove(fileId + "totalLength");
				editor.remove(fileId + "finalPath");
				editor.commit();
				return null;
			}else{
				// On a length mismatch the keys are kept, so a later run resumes against the same
				// total and path.
				fileDownloadListener.onFileDownload(null, STATUS_FAILED,
						fileDownloadListener.getIsActivityActive(), isSample);
				return null;
			}
		} catch (Exception e) 
		{
			Utils.Logv("Check", "Check -- 11 "+e.getMessage());
			e.printStackTrace();
			publishProgress(fileDownloadListener
					.getIsDownloadCancelled() ? STATUS_CANCELLED : STATUS_FAILED);
		}
		return null;
	}

	/**
	 * Reads the whole file in 8 KB chunks and returns 32 lowercase hex characters, each digest
	 * byte written as two digits by %02x.
	 */
	private static String md5Hex(File file) throws Exception
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
		} finally {
			is.close();
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md.digest()) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	private void showToast()
	{
		Toast.makeText(context, "Please Check network connectivity",
				Toast.LENGTH_SHORT).show();

	}

	/**
	 * Runs on the UI thread and reads negative values as status codes, 0 to 100 as percentages,
	 * and anything above 100 as the overflow case from the read loop.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		Utils.Logd("ANDRO_ASYNC", "ANDRO_ASYNC progress:" + progress[0]);
		if (progress[0] == STATUS_FAILED) {
			fileDownloadListener.onFileDownload(
					null, STATUS_FAILED,
					fileDownloadListener.getIsActivityActive(), isSample);
		}
		else if(progress[0] == ERROR_CONNECTION){
			Toast.makeText(context, "connection failed, please try again", Toast.LENGTH_SHORT).show();
		}
		else if (progress[0] == STATUS_CANCELLED) {
			fileDownloadListener.onFileDownload(
					null, STATUS_CANCELLED,
					fileDownloadListener.getIsActivityActive(), isSample);
		} else {
			if(progress[0] > 100){
				Toast.makeText(context, "Could not resume, please try again", Toast.LENGTH_SHORT).show();
			}
			else{
				// A negative value that is not one of the three handled codes skips the
				// notification but still reaches the listener.
				if (progress[0] >= 0) {
					mNotificationHelper.progressUpdate(progress[0]);
				}
				fileDownloadListener.updateProgress(progress[0]);
			}
		}

	}

	@Override
	protected void onPostExecute(String unused)
	{
		cancel(true);
		// The notification is completed on every path, because doInBackground always returns
		// normally.
		mNotificationHelper.completed();
	}
}
