/*
 * Routes results sent through this ResultReceiver on the handler's thread. A completed download
 * that did not succeed shows a failed or cancelled toast, while UI-status and progress results go
 * to a BookViewListener. The listener and the context are held only by weak references. The
 * context sits in a static field shared by all instances, so the receiver constructed last decides
 * which context the static updateHandler uses for its toasts.
 */
package net.dravafen.papertrell.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

import java.lang.ref.WeakReference;

import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.BookView.BookViewListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.Utils;

public class DownloadResultReceiver extends ResultReceiver {

	/**
	 * These are message codes for updateHandler only, unrelated to the result codes passed to
	 * onReceiveResult.
	 */
	private static final int SHOW_DOWNLOAD_FAILED = 1;
	private static final int SHOW_DOWNLOAD_CANCELLED = 2;
	
	private Handler handler;
	private String titleID;

	private WeakReference<BookViewListener> bookViewListener;
	private static WeakReference<Context> mContext;

	public DownloadResultReceiver(Handler handler, Context context,
			String titleID) {
		super(handler);
		this.handler = handler;
		this.titleID = titleID;
		mContext = new WeakReference<Context>(context);
	}

	/**
	 * Built with no Looper, so the handler binds to the looper of the thread that first
	 * initialises this class; messages are dropped once the context has been collected.
	 */
	private static final Handler updateHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mContext.get() != null) {
				switch (msg.what) {
				case SHOW_DOWNLOAD_FAILED:
					Utils.showToast(mContext.get(), mContext.get().getResources().getString(R.string.bs_util_download_failed));
					break;
				case SHOW_DOWNLOAD_CANCELLED:
					Utils.showToast(mContext.get(), mContext.get().getResources().getString(R.string.bs_util_download_cancelled));
					break;
				}
			}
		}
	};

	public void setBookViewListener(BookViewListener bookViewListener) 
	{
		this.bookViewListener = new WeakReference<BookView.BookViewListener>(bookViewListener);
	}

	/**
	 * setBookViewListener must be called first; after that, the result is null once the listener
	 * has been collected.
	 */
	public BookViewListener getBookViewListener() 
	{
		return bookViewListener.get();
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle data) {
		super.onReceiveResult(resultCode, data);
		// The caller's handler gets message 1 for every result code, before any code-specific
		// handling.
		if (handler != null) 
			handler.sendEmptyMessage(1);

		if(resultCode == DownloadService.RESULT_DOWNLOAD_COMPLETE){
			if(data != null && mContext != null){
				// A missing key reads as false, so a bundle without "downloadSuccess" is treated
				// as a failure and shows the failed toast unless "downloadCancelled" is true.
				boolean downloadStatus = data.getBoolean("downloadSuccess");
				if(!downloadStatus){
					boolean downloadCancelled = data.getBoolean("downloadCancelled");
					updateHandler.sendEmptyMessage(downloadCancelled?SHOW_DOWNLOAD_CANCELLED:SHOW_DOWNLOAD_FAILED);
				}
			}
		} 
		else if (resultCode == DownloadService.RESULT_UPDATE_UI) {

			// Results are dropped when there is no bundle or the listener is gone; a missing
			// "downloadStatus" key is logged as 0.
			if (data == null || bookViewListener == null || bookViewListener.get() == null) {
				Utils.Logd("DownloadResultReceiver", "updateUI failed: dStatus: " + (data != null ? data.getInt("downloadStatus") : "no data"));
				return;
			}
			BookViewListener listener = bookViewListener.get();

			listener.onUpdateUI(data.getInt("downloadStatus"));
		}
		else if (resultCode == DownloadService.RESULT_UPDATE_PROGRESS) {

			if (data == null || bookViewListener == null || bookViewListener.get() == null)
				return;
			BookViewListener listener = bookViewListener.get();

			listener.onUpdateProgress(data.getInt("downloadProgress"));
		}
	}
}
