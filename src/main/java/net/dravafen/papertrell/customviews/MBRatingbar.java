/*
 * Shows an inline star rating with a count in parentheses; touching it opens a dialog whose own
 * rating bar starts at the user's stored rating. Submit rounds the dialog rating to whole stars,
 * copies it to the inline bar and hands it to initRatingComponent, which sends only positive
 * ratings through SocialLayer on a pool thread. The inline bar, count view, user rating and title
 * key, name and mode are static fields shared by all instances. Each constructor call re-points
 * them, so initRating and every Submit act on the most recently constructed view.
 */
package net.dravafen.papertrell.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;

public class MBRatingbar extends RelativeLayout {

    private Context mContext;
    private MBRatingbar ratingbarComponent = null;
    private RelativeLayout mbratingbar;
    /**
     * Static, so it refers to the bar of the latest instance; initRating, Submit and the touch
     * listener all reach it through this field.
     */
    private static RatingBar titleratingbar;
    private RatingBar ratingBar1;
    private static TextView ratingcount;
    /**
     * One SocialLayer object shared by every instance and every Ratingasync.
     */
    private static SocialLayer socialLayer = new SocialLayer();
    private String instanceId;
    /**
     * The user's own rating; it seeds the dialog bar each time the dialog opens and is the value
     * Ratingasync sends.
     */
    private static int userRating;
    private static String titlename;
    private static String titleid;
    private static String totalcount;
    /**
     * Set only by initRating and passed unchanged to createRating.
     */
    private static String createOrupdate;

    public MBRatingbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    @SuppressWarnings("deprecation")
    public void init() {

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as the root attaches the layout's children to this
        // RelativeLayout, so the rating bar and count below are looked up inside it.
        mbratingbar = (RelativeLayout) inflater.inflate(R.layout.mbratingbar,
                this);
        LayoutInflater inflater2 = LayoutInflater.from(mContext);

        titleratingbar = (RatingBar) mbratingbar
                .findViewById(R.id.MBRatingbar);

        ratingcount = (TextView) mbratingbar.findViewById(R.id.MBratingcount);

        AlertDialog.Builder alertDialogBuilder3;
        // The two-argument Builder takes a theme; where that constructor is missing,
        // NoSuchMethodError falls back to the default-themed builder.
        try {
            alertDialogBuilder3 = new AlertDialog.Builder(mContext, 3);
        } catch (NoSuchMethodError e) {
            alertDialogBuilder3 = new AlertDialog.Builder(mContext);
        }

        // Inflated with no parent because the dialog, via setView, becomes its host.
        LinearLayout layout1 = (LinearLayout) inflater2.inflate(
                R.layout.ratingbarlayout, null);

        ratingBar1 = (RatingBar) layout1.findViewById(R.id.MyRatingbar);

        titleratingbar.setScaleX(1.5f);
        titleratingbar.setScaleY(1.5f);

        ratingBar1.setScaleX(1.4f);
        ratingBar1.setScaleY(1.4f);

        alertDialogBuilder3.setView(layout1);

        alertDialogBuilder3.setPositiveButton("Submit",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The cast requires the progress drawable to be a LayerDrawable with at
                        // least three layers; layer 2 is tinted yellow.
                        LayerDrawable stars = (LayerDrawable) titleratingbar
                                .getProgressDrawable();
                        stars.getDrawable(2).setColorFilter(Color.YELLOW,
                                PorterDuff.Mode.SRC_ATOP);

                        // Whole stars only: a dialog rating of 3.5 becomes Math.round(3.5f) = 4,
                        // which is both shown inline and submitted.
                        titleratingbar.setRating(Math.round(ratingBar1
                                .getRating()));
                        initRatingComponent(Math.round(ratingBar1.getRating()));
                        dialog.cancel();
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder3.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();
                        dialog.dismiss();
                    }
                });
        // Built once here and reused for every touch on the inline bar.
        final AlertDialog alertd = alertDialogBuilder3.create();

        // Any touch event, not just a tap, opens the dialog, and returning true consumes it, so
        // the inline bar never changes its own rating by touch.
        titleratingbar.setOnTouchListener(new OnTouchListener() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                WindowManager wm = (WindowManager) mContext
                        .getSystemService(Context.WINDOW_SERVICE);
                // The dialog is first sized to the screen width with -2 (wrap content) height; the
                // attributes applied below then set the width to match parent.
                alertd.getWindow().setLayout(wm.getDefaultDisplay().getWidth(),
                        -2);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = alertd.getWindow();
                lp.copyFrom(window.getAttributes());
                // This makes the dialog take up the full width
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);

                // Resets the dialog bar to the stored rating, so a change left unsubmitted last
                // time is discarded.
                ratingBar1.setRating(userRating);
                alertd.show();
                return true;
            }

        });

        ratingBar1.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the RatingBar still handles the touch and the user can drag the
                // stars.
                LayerDrawable stars1 = (LayerDrawable) ratingBar1
                        .getProgressDrawable();
                stars1.getDrawable(2).setColorFilter(Color.YELLOW,
                        PorterDuff.Mode.SRC_ATOP);

                return false;
            }
        });
    }

    /**
     * Requires an instance to have been constructed first, or the static views are null and this
     * throws NullPointerException. The count is wrapped in parentheses, e.g. "12" shows "(12)".
     * The key, name, user rating and mode are kept for the next submission.
     */
    public static void initRating(int rateval, String totalcountval,
                                  int userratingval, String createOrupdateval, String contextkey,
                                  String contextname) {

        titleratingbar.setRating(rateval);
        ratingcount.setText("(" + totalcountval + ")");

        titleid = contextkey;
        titlename = contextname;
        userRating = userratingval;
        createOrupdate = createOrupdateval;
        titleratingbar.setRating(rateval);

    }

    /**
     * Stores the rating and refreshes the social-layer values and login state before submitting. A
     * rating of 0 updates userRating but sends nothing.
     */
    public void initRatingComponent(int userrating) {

        userRating = userrating;

        MBlurbUtils.initSocialLayerValues(mContext);
        MBlurbUtils.mbIsUserLoggedIn(mContext);

        if (userrating > 0) {
            Ratingasync ratingasync = new Ratingasync();
            // THREAD_POOL_EXECUTOR lets submissions run in parallel rather than queueing on
            // AsyncTask's serial default executor.
            ratingasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Reads the static fields when it runs, not when it was created, so an initRating call in
     * between changes what is sent.
     */
    public class Ratingasync extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

        @Override
        protected Void doInBackground(Void... vals) {

            // As a side effect, sets the global current book id to this title's key before the
            // request.
            PapyrusConst.CURRENT_BOOK_ID = titleid;

            socialLayer.createRating(MBlurbUtils.getInstaceId(""),
                    MBConst.ACCESS_TOKEN, titlename, titleid, userRating,
                    createOrupdate, "");

            return null;
        }

    }
}
