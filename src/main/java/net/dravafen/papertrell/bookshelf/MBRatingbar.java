/*
 * Shows a title's average star rating and its count, and lets the user rate it: any touch on the
 * bar opens a LastReadAndListenAlert dialog, which reports back through the AlertListener
 * callbacks. initRating must run first, because it stores the title id, name, previous user rating
 * and create/update mode that the dialog and the upload later read. A positive submitted rating is
 * sent through SocialLayer on a background task, and then BookDetailActivity is started again with
 * a "fromRating" extra.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Utils;

public class MBRatingbar extends RelativeLayout implements LastReadAndListenAlert.AlertListener{

    private Context mContext;
    private RelativeLayout mbratingbar;
    /**
     * Per-instance field: tinting and initRating act on this instance's own bar.
     */
    private RatingBar titleratingbar;
    private TextView ratingcount;
    private String titleid, titlename;
    private String totalcount;
    private int userRating;
    private SocialLayer socialLayer;
    /**
     * Static, so one flag is shared by every MBRatingbar in the process; it is set when a dialog
     * opens, cleared by onSubmit or onReject, and reset by each constructor.
     */
    private static boolean isDialogShowing;
    private String createOrupdate;
    private EditText txtReview;

    private MBRatingbar ratingbarComponent = null;
    String reviewText = "";
    private String instanceId;
    private RatingBar ratingBar1;

    public MBRatingbar(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        mContext = context;
        isDialogShowing = false;

        init();

    }

    /**
     * Layer 2 is the filled-star progress layer of a standard RatingBar drawable and turns yellow;
     * layers 0 and 1, the background and secondary progress, turn white.
     */
    public void changeRatingbarTint() {

        LayerDrawable stars = (LayerDrawable) titleratingbar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(0).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        stars.getDrawable(1).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

    }

    public void init() {

        socialLayer = new SocialLayer();

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mbratingbar = (RelativeLayout) inflater.inflate(R.layout.mbratingbar, this);

        LayoutInflater.from(mContext);
        titleratingbar = (RatingBar) mbratingbar.findViewById(R.id.MBRatingbar);
        ratingcount = (TextView) mbratingbar.findViewById(R.id.MBratingcount);

        // On tablets the stars are centred instead of left-aligned, with the left margin zeroed so
        // the centring is not shifted.
        if (PapyrusConst.IS_TABLET) {
            LayoutParams layoutParams = (LayoutParams) titleratingbar.getLayoutParams();
            layoutParams.addRule(CENTER_HORIZONTAL);
            layoutParams.removeRule(ALIGN_PARENT_LEFT);
            layoutParams.leftMargin = 0;
            titleratingbar.setLayoutParams(layoutParams);
        }

        // Older platforms lack the themed builder constructor
        try {
            new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
        } catch (NoSuchMethodError e) {
            new AlertDialog.Builder(mContext);
        }
        titleratingbar.setScaleX((float) 1.5);
        titleratingbar.setScaleY((float) 1.5);

        // Returning true consumes every touch, so the bar never changes its own value from a drag
        // and rating happens only in the dialog; the flag check stops the later events of the same
        // tap from opening a second dialog.
        titleratingbar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isDialogShowing) {
                    showRationgDialog();
                }
                return true;
            }
        });
    }

    /**
     * The hosting context must be a BookDetailActivity, because its support fragment manager shows
     * the dialog. The dialog starts at the user's stored rating and calls back into this view.
     */
    private void showRationgDialog() {
        isDialogShowing = true;
        FragmentManager fm = ((BookDetailActivity) mContext).getSupportFragmentManager();
        Utils.Logv("MBRatingbar", "showRationgDialog");
        LastReadAndListenAlert lastReadAndListenAlert = LastReadAndListenAlert.newInstance();
        lastReadAndListenAlert.setAlertListener(this, true, mContext);
        lastReadAndListenAlert.setRating(userRating);
        if (lastReadAndListenAlert.getDialog() == null) {
            lastReadAndListenAlert.show(fm, "Rating Dialog");
        }
    }

    /**
     * count sets the stars, while rating is only display text, so "42" appears as "(42)".
     */
    public void initRating(int count, String rating, int userRating, String createOrupdate, String titleid, String titleName) {

        titleratingbar.setRating(count);
        ratingcount.setText("(" + rating + ")");
        this.titleid = titleid;
        this.titlename = titleName;
        this.userRating = userRating;
        this.createOrupdate = createOrupdate;
        LayerDrawable ratingBarStyle = (LayerDrawable) titleratingbar.getProgressDrawable();
        Drawable drawable = ratingBarStyle.getDrawable(2);
        drawable.setColorFilter(Color.parseColor("#CBB24B"), PorterDuff.Mode.SRC_ATOP);
        titleratingbar.setRating(count);

    }

    /**
     * A rating of 0 or less is stored but nothing is uploaded.
     */
    private void initRatingComponent(int userRating) {
        this.userRating = userRating;
        MBlurbUtils.initSocialLayerValues(mContext);
        MBlurbUtils.mbIsUserLoggedIn(mContext);

        if (userRating > 0) {

            new Ratingasync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Clears the flag so the bar can be tapped again, and keeps the review text for Ratingasync.
     */
    @Override
    public void onSubmit(int rating, String reviewText) {
        isDialogShowing = false;
        this.reviewText = reviewText;
        initRatingComponent(rating);
    }

    @Override
    public void onReject() {
        isDialogShowing = false;
    }

    @Override
    public void onAccept() {
    }

    private class Ratingasync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Copies titleid into the shared current-book id, so this check and the one in
            // onPostExecute both test whether initRating supplied an id.
            PapyrusConst.CURRENT_BOOK_ID = titleid;
            if (PapyrusConst.CURRENT_BOOK_ID != null) {
                String mbSessionKey = "";
                socialLayer.createRating(MBlurbUtils.getInstaceId(mbSessionKey), MBConst.ACCESS_TOKEN, titlename, titleid, userRating, createOrupdate, reviewText);
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // With no id nothing was uploaded and a toast is shown, but the stored flag and the
            // restart of BookDetailActivity happen in both cases.
            if (PapyrusConst.CURRENT_BOOK_ID == null) {
                Utils.showToast(mContext, "Something went wrong. Please try again later");
            }
            Utils.storeMbratingbarvalue(mContext, true);
            Intent i = new Intent(mContext, BookDetailActivity.class);
            i.putExtra("fromRating", true);
            mContext.startActivity(i);
            super.onPostExecute(result);
        }
    }
}
