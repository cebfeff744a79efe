/*
 * Builds and refreshes the media gallery's ongoing playback notification and sends its button taps
 * back to the song service. One shared handler holds a compact and an expanded RemoteViews plus a
 * NotificationCompat builder. showNotif either just flips the play/pause buttons when the same
 * file is still current, or goes through songChanged, which rebuilds the views, paints art, colors
 * and text, and posts under a fixed id. Each button fires a broadcast to the nested receiver,
 * which calls SongServiceManager; onServiceDestroy cancels the notification and drops the shared
 * instance so the next getInstance starts afresh.
 */
package net.dravafen.papertrell.components.mediagallery.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.MG03;
import net.dravafen.papertrell.components.mediagallery.R;
import net.dravafen.papertrell.components.mediagallery.service.SongService;
import net.dravafen.papertrell.components.mediagallery.service.SongServiceManager;
import net.dravafen.papertrell.components.mediagallery.util.BitmapPalette;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;

/**
 * Keeps the views, builder and current file name between calls; callers reach it only through
 * getInstance, since the constructor is private.
 */
public class NotificationHandler extends Notification {


    /**
     * Fixed id used for both notify and cancel, so each post replaces the previous notification
     * instead of adding another one.
     */
    private static final int notifID = 2;
    /**
     * Set to true whenever a handler is built and reset to false by the receiver after it handles
     * a headset broadcast, so the first headset broadcast after construction never pauses
     * playback.
     */
    public static boolean staticBool = false;
    public static final String ACTION_PLAY = "com.ns.ack.mg.ACTION_PLAY";
    public static final String ACTION_NEXT = "com.ns.ack.mg.ACTION_NEXT";
    public static final String ACTION_PREV = "com.ns.ack.mg.ACTION_PREV";
    public static final String ACTION_CLOSE = "com.ns.ack.mg.ACTION_CLOSE";
    private static NotificationHandler notificationHandler;
    private Context ctx;
    private RemoteViews notificationView, bigNotificationView;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotification;
    /**
     * True when the pre-M compact layout is in use; it decides the gradient colors and direction
     * in setSongDetail and setGradientBitmap.
     */
    private boolean isOldLayout = false;
    private boolean isFirstTime = true;
    /**
     * File name of the notification now shown; showNotif compares it case-insensitively to choose
     * a light refresh over a full rebuild.
     */
    private String chapter = "";
    private PendingIntent pendingNotificationIntent;
    private String channelId = "papertrell";
    private String channelName = "trell";


    /**
     * The tap intent that opens MG03 is created before initNotificationView because
     * initNotificationView attaches it to the builder it makes.
     */
    private NotificationHandler(Context ctx) {
        this.ctx = ctx;
        staticBool = true;
        mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this.ctx, MG03.class);
        pendingNotificationIntent = PendingIntent.getActivity(this.ctx, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        initNotificationView();

        // Replaces the builder made by initNotificationView with one carrying only the channel and
        // alert flags; the first showNotif always reaches songChanged, which calls
        // initNotificationView again before anything is posted.
        mNotification = new NotificationCompat.Builder(this.ctx, PapyrusConst.MEDIA_GALLERY_CHANNEL_ID);
        mNotification.setAutoCancel(false);
        mNotification.setOnlyAlertOnce(true);
        mNotification.setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID);
    }

    /**
     * Creates the handler on first use with the given context; contexts passed later are ignored
     * until onServiceDestroy clears the instance.
     */
    public static NotificationHandler getInstance(Context ctx) {

        if (notificationHandler == null)
            notificationHandler = new NotificationHandler(ctx);
        return notificationHandler;
    }

    /**
     * Example: two calls with "a.mp3" in a row first run songChanged, since chapter starts empty,
     * then the second only swaps play/pause. An empty filename always takes the songChanged path
     * even though it equals the empty chapter.
     */
    public void showNotif(final String title, final String artist, final String filename, final boolean isPlay) {
        if (filename.equalsIgnoreCase(chapter) && !TextUtils.isEmpty(filename)) {
            // The light refresh runs on a new thread, so it returns before the notification is
            // updated.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playPauseEvent(isPlay);
                    mNotification.setCustomContentView(notificationView);
                    mNotification.setCustomBigContentView(bigNotificationView);
                    // When the manager was cleared, it is only fetched again and nothing is posted
                    // on this call; a later call posts.
                    if (mNotificationManager == null) {
                        mNotificationManager = (NotificationManager) ctx
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                    } else {
                        int mipmapSmallIconRes = R.drawable.albumart_default;
                        mNotification.setSmallIcon(mipmapSmallIconRes);
                        mNotificationManager.notify(notifID, mNotification.build());
                    }
                }
            }).start();
        } else {
            songChanged(title, artist, filename, isPlay);
        }

    }

    /**
     * Forces a full rebuild without the same-file check, guarded on the views existing, which the
     * constructor always creates.
     */
    public void updateNotif(final String title, final String artist, final String filename, final boolean isPlay) {
        if (notificationView != null) {
            songChanged(title, artist, filename, isPlay);
        }
    }

    /**
     * Starts a fresh builder and fresh RemoteViews on every call, so anything applied to earlier
     * views is lost and must be reapplied, as songChanged does. Below API M the compact view uses
     * the old layout; the expanded view uses one layout on all levels.
     */
    private void initNotificationView() {
        mNotification = new NotificationCompat.Builder(ctx, PapyrusConst.MEDIA_GALLERY_CHANNEL_ID);
        mNotification.setAutoCancel(false);
        mNotification.setOnlyAlertOnce(true);
        mNotification.setChannelId(PapyrusConst.MEDIA_GALLERY_CHANNEL_ID);
       mNotification.setContentIntent(pendingNotificationIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notificationView = new RemoteViews(ctx.getPackageName(), R.layout.notif_old_layout);
            isOldLayout = true;
        } else
            notificationView = new RemoteViews(ctx.getPackageName(), R.layout.notif_new_layout);

        mNotification.setPriority(Notification.PRIORITY_MAX);
        bigNotificationView = new RemoteViews(ctx.getPackageName(), R.layout.big_notif_layout);
        setListeners();
    }

    /**
     * Wires each button in both views to an explicit broadcast to NotificationReceiver. Play and
     * pause share one intent because the receiver decides from SongService.isPlaying which to do.
     * Next and previous both use request code 1 but stay distinct PendingIntents because their
     * actions differ.
     */
    private void setListeners() {
        Intent intent = new Intent("com.ns.ack.mg.ACTION_PLAY");
        intent.setClass(ctx, NotificationReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
                intent, PendingIntent.FLAG_IMMUTABLE);
        notificationView.setOnClickPendingIntent(R.id.playNotifBtn, pendingIntent);
        notificationView.setOnClickPendingIntent(R.id.pauseNotifBtn, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.playNotifBtn, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.pauseNotifBtn, pendingIntent);

        intent = new Intent("com.ns.ack.mg.ACTION_NEXT");
        intent.setClass(ctx, NotificationReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(ctx, 1,
                intent, PendingIntent.FLAG_IMMUTABLE);
        notificationView.setOnClickPendingIntent(R.id.nextNotifBtn, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.nextNotifBtn, pendingIntent);

        intent = new Intent("com.ns.ack.mg.ACTION_PREV");
        intent.setClass(ctx, NotificationReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(ctx, 1,
                intent, PendingIntent.FLAG_IMMUTABLE);
        notificationView.setOnClickPendingIntent(R.id.prevNotifBtn, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.prevNotifBtn, pendingIntent);


        intent = new Intent("com.ns.ack.mg.ACTION_CLOSE");
        intent.setClass(ctx, NotificationReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(ctx, 2,
                intent, PendingIntent.FLAG_IMMUTABLE);
        notificationView.setOnClickPendingIntent(R.id.closeNotifBtn, pendingIntent);
        bigNotificationView.setOnClickPendingIntent(R.id.closeNotifBtn, pendingIntent);
        // Swiping the notification away sends the same close broadcast as the close button.
        mNotification.setDeleteIntent(pendingIntent);
    }

    /**
     * Order matters: initNotificationView must run first because it replaces the views that
     * setSongDetail and playPauseEvent then fill, and those views must be set on the new builder
     * before build.
     */
    private void songChanged(String title, String artist, String filename, boolean isPlay) {
        chapter = filename;
        initNotificationView();
        setSongDetail(title, artist, chapter);
        playPauseEvent(isPlay);
        mNotification.setCustomContentView(notificationView);
        mNotification.setCustomBigContentView(bigNotificationView);
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) ctx
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            int mipmapSmallIconRes = R.drawable.albumart_default;
            mNotification.setSmallIcon(mipmapSmallIconRes);
            // Ongoing keeps the notification from being swiped away while it is shown in this full
            // form.
            mNotification.setOngoing(true);
            mNotificationManager.notify(notifID, mNotification.build());
        }
    }

    /**
     * Shows exactly one of play and pause in each view: pause while playing, play while paused.
     * Tinting happens only if the reflective lookup succeeds; when it fails the error is printed
     * and only visibility changes.
     */
    private void playPauseEvent(boolean isPlay) {
        if (notificationView != null && bigNotificationView != null) {
            Method method = null;
            try {
                // Tints the button drawables through a hidden RemoteViews method, when available
                Class<?> c = Class.forName("android.widget.RemoteViews");
                method = c.getMethod("setDrawableParameters", int.class, boolean.class, int.class,
                        int.class, PorterDuff.Mode.class, int.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (isPlay) {
                notificationView.setViewVisibility(R.id.pauseNotifBtn, View.VISIBLE);
                notificationView.setViewVisibility(R.id.playNotifBtn, View.GONE);

                bigNotificationView.setViewVisibility(R.id.pauseNotifBtn, View.VISIBLE);
                bigNotificationView.setViewVisibility(R.id.playNotifBtn, View.GONE);
            } else {
                notificationView.setViewVisibility(R.id.playNotifBtn, View.VISIBLE);
                notificationView.setViewVisibility(R.id.pauseNotifBtn, View.GONE);

                bigNotificationView.setViewVisibility(R.id.playNotifBtn, View.VISIBLE);
                bigNotificationView.setViewVisibility(R.id.pauseNotifBtn, View.GONE);
            }
            if (method != null) {
                try {
                    // Compact-view buttons use SRC_IN, painting the title color over the
                    // drawable's shape; the expanded-view calls below use MULTIPLY, blending that
                    // color with the drawable's own.
                    method.invoke(notificationView, R.id.playNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.SRC_IN, -1);

                    method.invoke(notificationView, R.id.pauseNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.SRC_IN, -1);

                    method.invoke(notificationView, R.id.nextNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.SRC_IN, -1);

                    method.invoke(notificationView, R.id.closeNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.SRC_IN, -1);

                    method.invoke(notificationView, R.id.prevNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.SRC_IN, -1);


                    method.invoke(bigNotificationView, R.id.playNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.MULTIPLY, -1);

                    method.invoke(bigNotificationView, R.id.pauseNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.MULTIPLY, -1);

                    method.invoke(bigNotificationView, R.id.nextNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.MULTIPLY, -1);

                    method.invoke(bigNotificationView, R.id.closeNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.MULTIPLY, -1);

                    method.invoke(bigNotificationView, R.id.prevNotifBtn, false,
                            -1, BitmapPalette.dominantTitleTextColor, PorterDuff.Mode.MULTIPLY, -1);

                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Fills both views with art, background colors, fades and text; all colors come from
     * BitmapPalette's static fields, so they must be set before this runs.
     */
    private void setSongDetail(String title, String artist, String filename) {
        if (BitmapPalette.bitmapIcon != null) {
            notificationView.setImageViewBitmap(R.id.albumNotifArt, BitmapPalette.bitmapIcon);
            bigNotificationView.setImageViewBitmap(R.id.albumNotifArt, BitmapPalette.bitmapIcon);
        } else {
            // Without album art, a fixed grey background and the default art are shown instead.
            notificationView.setInt(R.id.ivBackground, "setBackgroundColor", Color.parseColor("#78909C"));
            bigNotificationView.setInt(R.id.ivBackground, "setBackgroundColor", Color.parseColor("#78909C"));
            notificationView.setImageViewResource(R.id.albumNotifArt, R.drawable.albumart_default);
            bigNotificationView.setImageViewResource(R.id.albumNotifArt, R.drawable.albumart_default);
        }
        int[] color1 = new int[]{BitmapPalette.dominantRGBColor};
        int[] color2;
        // The old layout fades from transparent into the dominant color, left to right; the new
        // layout fades the other way, from dominant to transparent.
        if (isOldLayout) {
            color2 = new int[]{ctx.getResources().getColor(android.R.color.transparent), BitmapPalette.dominantRGBColor};
        } else
            color2 = new int[]{BitmapPalette.dominantRGBColor, ctx.getColor(android.R.color.transparent)};

        // Background is calculatePixels(60) wide and calculatePixels(30) high; the fade overlay
        // below is a calculatePixels(30) square.
        int width = BitmapPalette.calculatePixels(60, ctx);
        int height = BitmapPalette.calculatePixels(30, ctx);

        // Solid background first, then the square fade overlay.
        setGradientBitmap(width, height, color1, false);
        setGradientBitmap(height, height, color2, true);

        notificationView.setInt(R.id.songTitle, "setTextColor", BitmapPalette.dominantTitleTextColor);
        notificationView.setInt(R.id.songArtist, "setTextColor", BitmapPalette.dominantTitleTextColor);
        notificationView.setInt(R.id.chapter, "setTextColor", BitmapPalette.dominantTitleTextColor);

        bigNotificationView.setInt(R.id.songTitle, "setTextColor", BitmapPalette.dominantTitleTextColor);
        bigNotificationView.setInt(R.id.songArtist, "setTextColor", BitmapPalette.dominantTitleTextColor);
        bigNotificationView.setInt(R.id.chapter, "setTextColor", BitmapPalette.dominantTitleTextColor);

        notificationView.setTextViewText(R.id.songTitle, title);
        notificationView.setTextViewText(R.id.songArtist, artist);
        notificationView.setTextViewText(R.id.chapter, filename);

        bigNotificationView.setTextViewText(R.id.songTitle, title);
        bigNotificationView.setTextViewText(R.id.songArtist, artist);
        bigNotificationView.setTextViewText(R.id.chapter, filename);
    }

    /**
     * Draws into a new ARGB bitmap: with setInfoSection it paints a left-to-right gradient into
     * fadeOverlay, otherwise a solid fill of color[0] into ivBackground in both views.
     */
    private void setGradientBitmap(int width, int height, int[] color, boolean setInfoSection) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        if (bitmap != null && !bitmap.isRecycled()) {
            Canvas canvas = new Canvas(bitmap);
            if (setInfoSection) {
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, color);
                gd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                gd.draw(canvas);
                notificationView.setImageViewBitmap(R.id.fadeOverlay, bitmap);

                if (isOldLayout) {
                    // Old layout example: color is {transparent, dominant}, so the compact view
                    // fades transparent to dominant while the expanded view gets the reverse,
                    // {dominant, transparent}, matching the new layout.
                    int[] color2 = new int[]{BitmapPalette.dominantRGBColor, color[0]};
                    final Bitmap bitmapNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    if (bitmapNew != null && !bitmapNew.isRecycled()) {
                        Canvas canvasNew = new Canvas(bitmapNew);
                        GradientDrawable gdNew = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, color2);
                        gdNew.setBounds(0, 0, canvasNew.getWidth(), canvasNew.getHeight());
                        gdNew.draw(canvasNew);
                        bigNotificationView.setImageViewBitmap(R.id.fadeOverlay, bitmapNew);
                    }
                } else {
                    // In the new layout both views share the same fade bitmap.
                    bigNotificationView.setImageViewBitmap(R.id.fadeOverlay, bitmap);
                }
            } else {
                // Only the first color is used for the solid fill.
                canvas.drawColor(color[0]);
                notificationView.setImageViewBitmap(R.id.ivBackground, bitmap);
                bigNotificationView.setImageViewBitmap(R.id.ivBackground, bitmap);
            }
        }
    }

    public int getNotificationId() {
        return notifID;
    }

    /**
     * Clearing chapter makes the next showNotif do a full rebuild; clearing the static instance
     * makes the next getInstance build a new handler, which also sets staticBool back to true.
     */
    public void onServiceDestroy() {
        chapter = "";
        if (mNotificationManager != null) {
            mNotificationManager.cancel(notifID);
        }
        mNotificationManager = null;
        notificationHandler = null;
    }

    /**
     * Handles the notification button broadcasts and the headset-plug broadcast, reading playback
     * state from SongService once per broadcast.
     */
    public static class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = SongService.isPlaying();
            switch (action) {
                case "com.ns.ack.mg.ACTION_NEXT":
                    SongServiceManager.playNext();
                    break;

                case "com.ns.ack.mg.ACTION_CLOSE":
                    // If no handler exists, getInstance first creates one and this call then tears
                    // it down again.
                    NotificationHandler.getInstance(context).onServiceDestroy();
                    SongServiceManager.stopService(context);
                    break;

                case "com.ns.ack.mg.ACTION_PLAY":
                    // A play/pause tap while playing marks the pause as manual before toggling.
                    if (isPlaying) {
                        PlayerConstants.MANUALLY_PAUSED = true;
                    }
                    SongServiceManager.playPauseEvent(false, isPlaying, true, SongService.getCurrPos());
                    break;

                case "com.ns.ack.mg.ACTION_PREV":
                    SongServiceManager.playPrev();
                    break;

                case "android.intent.action.HEADSET_PLUG":
                    // Pauses only when music is playing, the wired headset is no longer reported,
                    // and this is not the first headset broadcast since a handler was built.
                    if (context != null && !staticBool && isPlaying) {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // Pause when the wired headset has been unplugged
                        if (!audioManager.isWiredHeadsetOn()) {
                            SongServiceManager.playPauseEvent(true, true, false, SongService.getCurrPos());
                        }
                    }
                    // Reset after every headset broadcast, so only that first one is skipped.
                    staticBool = false;
                    break;
            }
        }
    }


}
