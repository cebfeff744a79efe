/*
 * Lays out one BookView per title as a horizontal row, in the map's insertion order, and reports
 * the row's total width and item height to a SetWidthListener. Each view is also registered in the
 * static mapBookViews by title id, which the static lifecycle methods use. onResume reloads each
 * book's download status from the database and starts a 500 ms timer that copies progress from
 * NotificationHelper.mapProgress onto matching views; onPause stops that timer. The static context
 * must be an Activity, and for onResume a PapyrusBaseLibraryActivity.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.interfaces.SetWidthListener;
import net.dravafen.papertrell.util.DownloadService;
import net.dravafen.papertrell.util.NotificationHelper;
import net.dravafen.papertrell.utils.Utils;

public class HorizontalBookSlideView extends LinearLayout {

    private static final String TAG = "HorizontalBookSlideView adapter";

    private LinkedHashMap<String, TitleObject> mapTitles = new LinkedHashMap<>();

    private static Context staticContext;

    private Context mContext;

    private static ArrayList<HashMap<String, String>> arrBooks;

    public static MultiMap<String, BookView> mapBookViews = new MultiMap<>();

    /**
     * Left gap per book in pixels: 5 dp scaled by display density, so 10 px at density 2, with the
     * int cast dropping any fractional pixel.
     */
    private static final int BOOKVIEW_LEFT_SPACE = (int) (5F * PapyrusConst.DISPLAY_DENSITY);
    private static Timer timerProgress;

    public static boolean isActive = false;
    private String groupName;
    private String newGroupName;
    private int width = 0;
    private int height = 0;
    SetWidthListener setWidthListener;

    public HorizontalBookSlideView(Context context, LinkedHashMap<String, TitleObject> mapTitles, SetWidthListener setWidthListener) {
        super(context);
        this.mContext = context;
        // The static handler and onResume reach the activity through this field, so the most
        // recently built row decides which context they use.
        staticContext = context;
        this.mapTitles = mapTitles;
        this.setWidthListener = setWidthListener;
        isActive = true;
        loadItems();

    }

    private void loadItems() {
        for (Map.Entry<String, TitleObject> titlEntry : mapTitles.entrySet()) {
            TitleObject title = titlEntry.getValue();
            BookView oldView = null;
            if (title != null) {
                List<BookView> oldViews = mapBookViews.get(title.getTitleID());
                // An existing view for the title is reused only when both group names are set and
                // equal; otherwise a new BookView is created and added.
                if (oldViews != null && newGroupName != null
                        && newGroupName.equals(groupName)) {
                    for (int i = 0; i < oldViews.size(); i++) {
                        if (oldViews.get(i).getTitleObject().getTitleID()
                                .equals(title.getTitleID())) {
                            oldView = oldViews.get(i);
                            break;
                        }
                    }
                }
                if (oldView == null) {
                    oldView = new BookView(mContext, false);
                    oldView.setPadding(0, 10, 0, 0);
                    // addView has to run before the getLayoutParams calls below, because it gives
                    // the new child its default layout params.
                    addView(oldView);
                }

                if (title != null) {
                    // Registers the view under its title id; the progress handler and onResume
                    // find views only through this map.
                    mapBookViews.put(title.getTitleID(), oldView);
                    oldView.setTitleObject(title);
                    oldView.showDownloadButton(true);
                    oldView.setBookDetails(title, true, false);
                    oldView.updateUI(title.getDownloadStatus(), false, true);
                    oldView.setPadding(BOOKVIEW_LEFT_SPACE, 0, 0, 0);
                    oldView.getLayoutParams().width = BookView.getIconWidth();
                    // Width grows by one icon width per title, so three titles at 100 px give 300.
                    // Height is overwritten on each pass, so the listener gets the last computed
                    // value.
                    width = width + BookView.getIconWidth();
                    // At density 4 or above, each slot is 1.9 icon heights tall, otherwise 1.75;
                    // an icon height of 200 gives 380 or 350 px.
                    if (mContext.getResources().getDisplayMetrics().density >= 4) {
                        oldView.getLayoutParams().height = (int) (BookView.getIconHeight() * 1.9);
                        height = (int) (BookView.getIconHeight() * 1.9);
                    } else {
                        oldView.getLayoutParams().height = (int) (BookView.getIconHeight() * 1.75);
                        height = (int) (BookView.getIconHeight() * 1.75);
                    }
                }

            }
        }
        // The listener is told once, after all titles have been placed.
        if (setWidthListener != null) {
            setWidthListener.setDimensions(width, height);
        }

    }

    public static void stopProgressTimer() {
        if (timerProgress != null) {
            timerProgress.cancel();
            timerProgress.purge();
            timerProgress = null;
        }
    }

    private static void startProgressTimer() {
        // Cancelling first keeps at most one timer alive, even when onResume runs repeatedly.
        stopProgressTimer();
        timerProgress = new Timer();
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts a message, and the view updates happen in the
                // handler.
                updateHandler.sendEmptyMessage(0);
            }
        }, 0, 500);

    }

    private static Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // There is nothing to update until a row has been constructed.
            if (staticContext == null) {
                return;
            }
            ((Activity) staticContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each progress entry is keyed by title id, and its value is set on every view
                    // registered for that id; ids with no view are skipped.
                    for (Map.Entry<String, Integer> progessEntry : NotificationHelper.mapProgress
                            .entrySet()) {
                        List<BookView> views = mapBookViews.get(progessEntry
                                .getKey());
                        if (views != null) {
                            for (BookView view : views) {
                                if (view != null) {
                                    view.setProgress(progessEntry.getValue());
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    public static void clearPreviousBooks(Context context) {
        if (mapBookViews != null) {
            mapBookViews.clear();
        }
    }

    public static void onPause() {
        // Pausing tells DownloadService the activity is inactive and stops the progress timer, so
        // no progress updates run while it is hidden.
        isActive = false;
        Utils.Logd(TAG, TAG + "on pause");
        DownloadService.setIsActivityActive(false);

        stopProgressTimer();
    }

    public static void onResume() {
        isActive = true;
        Utils.Logd(TAG, TAG + "on resume books length :" + mapBookViews.size());
        DownloadService.setIsActivityActive(true);

        if (mapBookViews != null && mapBookViews.size() > 0) {
            for (BookView view : mapBookViews.values()) {
                // Each view's download status is re-read from the database on resume, since
                // downloads can change it while the screen is paused; a missing book gets status 0
                // from the helper's default.
                view.getTitleObject().setDownloadStatus(Integer.parseInt(CustomBookShelfUtils.getDownloadedBooksStatus((PapyrusBaseLibraryActivity) staticContext,
                        view.getTitleObject().getTitleID())[0]));
                view.updateUI(false, true);
            }
        }
        // Progress polling restarts only after every view's status has been refreshed.
        startProgressTimer();
    }

    /**
     * Clears the static registries so views from a destroyed activity stay out of later progress
     * updates.
     */
    public static void onDestroy() {
        if (mapBookViews != null) {
            mapBookViews.clear();
        }
        if (arrBooks != null) {
            arrBooks.clear();
        }
    }

}
