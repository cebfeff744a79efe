/*
 * Shows push notifications that open the app's bookshelf screen. The constructor gets the
 * notification manager and, on Android 8 and later, creates the push channel. It also fills
 * PapyrusConst.BOOK_SHELF_ID when that is empty, reading it through SharedPref with the
 * BookShelfId from the bundled BookShelf.xml. showNotificationMessage needs a non-empty title; it
 * may load an image through Glide before showNotification builds and posts the notification.
 * isAppIsInBackground is a separate static check on running processes.
 */
package net.dravafen.papertrell.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.PushNotificationObject;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;

import org.dom4j.Node;

public class NotificationUtils {


    /**
     * Every notification is posted with this id, so a new one replaces the one shown before it.
     */
    public static final int NOTIFICATION_ID = 100;

    /**
     * Prefix for the CustomLog entries written when showNotification fails.
     */
    private String TAG = NotificationUtils.class.getSimpleName();

    private Context mContext;

    NotificationManager notificationManager;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later show a notification only on a channel the app has created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(PapyrusConst.PUSH_NOTIF_CHANNEL_ID,
                    mContext.getString(R.string.push_notif_channel_name), NotificationManager.IMPORTANCE_DEFAULT));

        // Stays null if the asset cannot be opened, and then BOOK_SHELF_ID is left unchanged.
        XMLParser bookParser = null;
        try {
            bookParser = new XMLParser(mContext.getAssets().open("BookShelf/BookShelf.xml"));

        } catch (IOException e) {
            e.printStackTrace();
            bookParser = null;
        }
        // Only fills the ID when it is empty, passing the BookShelfId text from the asset to
        // SharedPref.getValueBookShelf.
        if (bookParser != null && android.text.TextUtils.isEmpty(PapyrusConst.BOOK_SHELF_ID))
            PapyrusConst.BOOK_SHELF_ID = SharedPref.getValueBookShelf(mContext,
                    SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, ((Node) bookParser.parse("./PapertrellApplication/BookShelfId", XPathConstants.NODE)).getText());

    }

    /**
     * A null or empty message becomes "" before use. Nothing is shown without a title. With an
     * image URL, posting waits for the Glide callback, and a failed load falls back to text style.
     */
    public void showNotificationMessage(final PushNotificationObject pnObject) {
        if (pnObject != null) {
            if (pnObject.getMessage() == null || pnObject.getMessage().equalsIgnoreCase("")) {
                pnObject.setMessage("");
            }
            if (pnObject.getTitle() != null && !pnObject.getTitle().equalsIgnoreCase("")) {
                if (pnObject.getImageUrl() != null) {
                    GlideUtils.loadBitmap(mContext, pnObject.getImageUrl(), new GlideListener() {
                        @Override
                        public void onLoadingStarted() {
                        }

                        @Override
                        public void onLoadingFailed(GlideException e, Object o, Target target, boolean b, ImageView imageView) {
                            showNotification(pnObject, null);
                        }

                        @Override
                        public void onLoadingComplete(Bitmap loadedBitmap, int width, int height) {
                            // A width of zero is treated as no image.
                            if (width > 0) {
                                showNotification(pnObject, loadedBitmap);
                            } else {
                                showNotification(pnObject, null);
                            }
                        }
                    });

                } else {
                    showNotification(pnObject, null);
                }
            }
        }
    }


    /**
     * Returns without posting when BOOK_SHELF_ID is empty, because the intent action is built from
     * it. Any exception is logged through CustomLog and not thrown.
     */
    private void showNotification(PushNotificationObject pnObject, Bitmap loadedBitmap) {
        int notifIcon;
        String channelId;
        Uri su;
        PendingIntent pIntent;
        Intent intent;
        NotificationCompat.Builder notificationBuilder;
        Notification notification;
        try {
            su = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (PapyrusConst.BOOK_SHELF_ID == null || PapyrusConst.BOOK_SHELF_ID.equals(""))
                return;
            // The package net.dravafen.papertrell uses a fixed shelf suffix. Other packages use
            // the shelf ID with hyphens removed; for example "ab-12" gives
            // "app.intent.action.shelfab12".
            if (mContext.getPackageName().equalsIgnoreCase("net.dravafen.papertrell"))
                intent = new Intent("app.intent.action.shelf" + "00000000000000000000000000000001");
            else
                intent = new Intent("app.intent.action.shelf" + PapyrusConst.BOOK_SHELF_ID.replace("-", ""));

            intent.putExtra("showSplashScreen", true);
            // NEW_TASK lets an activity start from this non-activity context; SINGLE_TOP reuses
            // the activity if it is already on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The navigate URL is passed to the shelf activity as a Uri extra named
            // NAVIGATION_URL.
            if (pnObject.getNavigate_url() != null && !pnObject.getNavigate_url().equalsIgnoreCase("")) {
                Uri nUrl = Uri.parse(pnObject.getNavigate_url());
                Utils.Logi("NUTILS", "setting Nintent nUrl " + nUrl);
                Bundle bundle = new Bundle();
                bundle.putParcelable("NAVIGATION_URL", nUrl);
                intent.putExtras(bundle);
            }

            if (pnObject.getSoundFile() != null && !pnObject.getSoundFile().equalsIgnoreCase("")) {

            }

            notifIcon = R.drawable.notif_icon;
            channelId = PapyrusConst.PUSH_NOTIF_CHANNEL_ID;
            // Request code 0 is reused, so FLAG_CANCEL_CURRENT replaces the earlier pending intent
            // and the new extras are used. Android 12 and later require a mutability flag.
            pIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Utils.Logi("NUTILS", "Notification Builder");
            notificationBuilder = new NotificationCompat.Builder(mContext, channelId);

            notificationBuilder.setSmallIcon(notifIcon)
                    .setTicker(pnObject.getTitle()).setWhen(0)
                    .setAutoCancel(true)
                    .setContentTitle(pnObject.getTitle())
                    .setContentIntent(pIntent).setSound(su)
                    .setContentText(pnObject.getMessage()).
                    setColor(mContext.getResources().getColor(R.color.app_theme_color)).setChannelId(channelId);
            // Uses the image when one loaded; otherwise the full message is shown as expandable
            // big text.
            if (loadedBitmap != null)
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(loadedBitmap));
            else
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pnObject.getMessage()));
            notification = notificationBuilder.build();

            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception ex) {

            CustomLog.writeCustomLog(TAG + "PUSH NOTIFICATION" + " function showNotificationMessage NOTIFICATION CREATOR");
            CustomLog.writeCustomLog(TAG + " " + ex.getMessage());
        }
    }


    /**
     * Returns true unless some foreground-importance process lists this app's package.
     */
    public static boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }

}
