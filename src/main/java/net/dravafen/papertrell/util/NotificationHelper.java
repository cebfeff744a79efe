/*
 * Shows and updates an ongoing status-bar notification for one book download, built with
 * NotificationCompat on the miscellaneous channel. createNotification must run first, because it
 * sets the book, the manager and the builder that progressUpdate and completed rely on. Progress
 * for each book ID is also kept in a static map shared by all instances; an entry is added at
 * start and removed on completion.
 */
package net.dravafen.papertrell.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;

public class NotificationHelper {
    /**
     * Set in the constructor to Math.round(Math.random() * 100), which gives a value from 0 to
     * 100.
     */
    private int NOTIFICATION_ID = 1;

    /**
     * Public and static, so other code can look up a running download's percentage by book ID.
     */
    public static final Map<String, Integer> mapProgress = new HashMap<String, Integer>();
    private Notification mNotification;
    private CharSequence mContentTitle;
    private PendingIntent mContentIntent;
    private NotificationManager mNotificationManager;
    private TitleObject downloadingFileObj;

    private Context mContext;

    private String bookID;

    private NotificationCompat.Builder mBuilder;

    public NotificationHelper(Context c) {
        mContext = c;
        NOTIFICATION_ID = (int) Math.round((Math.random() * 100));
    }

    /**
     * Resets the book's progress to zero in both the map and the object, then posts the first
     * notification with the zero-percent text.
     */
    public void createNotification(TitleObject downloadingFileObj) {
        this.downloadingFileObj = downloadingFileObj;
        int id = this.downloadingFileObj.getId();
        String name = downloadingFileObj.getTitleName();
        this.bookID = downloadingFileObj.getTitleID();

        this.mapProgress.put(bookID, 0);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        this.downloadingFileObj.setProgress(0);
        String downloadingText = mContext.getResources().getString(R.string.bs_util_downloading);
        long when = System.currentTimeMillis();

        mNotification = new Notification(android.R.drawable.stat_sys_download, downloadingText, when);
        mContentTitle = mContext.getResources().getString(R.string.bs_util_downloading) + " " + name;
        String downloadingContext = mContext.getResources().getString(R.string.bs_util_zero_percent_complete);

        Intent intent = new Intent();
        intent.setClass(mContext, mContext.getClass());
        intent.putExtra("source", "Notification");
        intent.putExtra("SelectedFileId", id);

        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        mBuilder = new NotificationCompat.Builder(mContext, PapyrusConst.MISCELLANEOUS_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(mContentTitle)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(mContentIntent)
                .setContentText(downloadingContext).setChannelId(PapyrusConst.MISCELLANEOUS_CHANNEL_ID);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Every call updates the map, the builder text and the book object, but the manager is only
     * notified when the percentage is a multiple of 20. For example, 40 is posted and 45 only
     * changes the builder; that text shows at the next post, at 60.
     */
    public void progressUpdate(int percentageComplete) {
        this.mapProgress.put(bookID, percentageComplete);
        String strProgress = percentageComplete + mContext.getResources().getString(R.string.bs_util_percent_complete);
        mBuilder.setContentText(strProgress);
        if (percentageComplete%20 == 0)
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        downloadingFileObj.setProgress(percentageComplete);
    }

    /**
     * Drops the book from the map and removes only this helper's notification.
     */
    public void completed() {
        this.mapProgress.remove(bookID);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Fetches the manager itself, so this works even before createNotification, and cancels every
     * notification the app has shown.
     */
    public void clearAllNotifications() {
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }
}
