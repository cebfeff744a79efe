/*
 * Callbacks a screen implements to follow one book download: progress and completion messages,
 * whether the screen is still active or the download was cancelled, and the book being downloaded.
 */
package net.dravafen.papertrell.util;

import net.dravafen.papertrell.bookshelfparser.TitleObject;

public interface OnFileDownloadListener {
	public void onFileDownload(String message, int progressPercent, boolean isDownLoadComplte);
	public void onFileDownload(String message, int progressPercent, boolean isDownLoadComplete, boolean isFreePreview);
	public void updateProgress(int progressPercent);
	public void setIsActivityActive(boolean isActivityActive);
	public boolean getIsActivityActive();
	public boolean getIsDownloadCancelled();
	public void startedDownload();
	public void updateFileData();
	public TitleObject getCurrentFileObject();
}
