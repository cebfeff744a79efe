/*
 * Callbacks through which a download run reports progress and per-URL results, plus flags it can
 * poll for cancellation and for whether the screen is active.
 */
package net.dravafen.papertrell.utils;

/**
 * Receives the progress of a DownloadHandler run (one or more URLs).
 */
public interface DownloadFileListener {

    void onProgressDownloading(int progress);

    void onCompletedUrl(String url);

    void onErrorDownloadingUrl(String url);

    void onTaskComplete();

    boolean getIsDownloadCancelled();

    boolean getIsActivityActive();

    void setIsActivityActive(boolean isActive);
}
