/*
 * Shows one dialog that is either a confirmation alert or a star-rating form, and reports the
 * user's choice to an AlertListener. The caller calls setAlertListener (and setRating for the
 * rating form) before the dialog is shown, because onCreateView reads the chosen mode, the context
 * and the rating when it builds the view. The alert form reads its header, body and title name
 * from the arguments bundle and makes the title name bold inside the body. Accept, Cancel and
 * dismissal all go through a single click listener and onDismiss, so a result flag decides whether
 * dismissal still reports onReject.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.Utils;

/**
 * A DialogFragment whose layout and behaviour depend on the static isFromRatingDialog flag.
 */
public class LastReadAndListenAlert extends DialogFragment {

    // view components
    View view;
    /**
     * Header text, alert form only.
     */
    PTextView tvHeader;
    PTextView tvBody;
    PTextView tvCancel;
    PTextView tvAccept;


    // local variables
    private static final int ACCEPT = 0;
    /**
     * ACCEPT and CANCEL replace the button view ids so the shared click listener can switch on
     * them, which means the two values must differ.
     */
    private static final int CANCEL = 1;
    /**
     * Taken from the "title_name" argument, and the part of the body that is set in bold.
     */
    String titleName;

    /**
     * Static, so every instance shares the listener and mode most recently set by any instance.
     */
    private static AlertListener alertListener;
    private static boolean isFromRatingDialog;
    /**
     * Only a value above zero pre-fills the rating bar and the status text.
     */
    int userRating;
    /**
     * Set only by Accept, so onDismiss does not also report onReject for a dismissal that Accept
     * caused.
     */
    boolean resultReported;

    EditText etfeedback;
    RatingBar ratingBar;
    PTextView tvStatus;

    /**
     * Must be an Activity, because dismiss casts it to Activity.
     */
    Context mContext;

    String alertHeader;
    String alertBody;

    /**
     * Call this before the dialog is shown, since onCreateView reads the mode and mContext.
     */
    public void setAlertListener(AlertListener alertListener , boolean isFromRatingDialog ,Context mContext) {
        this.alertListener = alertListener;
        this.isFromRatingDialog = isFromRatingDialog;
        this.mContext=mContext;
    }

    public void setRating(int rating){
        userRating=rating;
    }

    public LastReadAndListenAlert() {
    }

    public static LastReadAndListenAlert newInstance() {
        LastReadAndListenAlert frag = new LastReadAndListenAlert();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The add is committed directly, and an IllegalStateException from commit is logged
        // instead of thrown, so in that case the dialog is not shown.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            Utils.Logd(LastReadAndListenAlert.class.getCanonicalName(), "Exception", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the window's content is set, which is why
        // it comes before the inflate call.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);

        if(!isFromRatingDialog) {
            view = inflater.inflate(R.layout.read_listen_alert, container);
        }else{
            view = inflater.inflate(R.layout.rating_dialog, container);
        }
        tvCancel = (PTextView) view.findViewById(R.id.tvCancel);
        tvAccept = (PTextView) view.findViewById(R.id.tvAccept);

        if(!isFromRatingDialog) {
            /**
             * Get arguments bundle
             */
            Bundle args = this.getArguments();
            if (args != null) {
                if (args.containsKey("alert_header")) {
                    alertHeader = args.getString("alert_header");
                }
                if (args.containsKey("alert_body")) {
                    alertBody = args.getString("alert_body");
                }
                if (args.containsKey("title_name")){
                    titleName=args.getString("title_name");
                }
            }
            tvHeader = (PTextView) view.findViewById(R.id.tvHeader);
            tvBody = (PTextView) view.findViewById(R.id.tvBody);
            if (PapyrusConst.IS_TABLET) {
                tvHeader.setTextSize(24);
                tvBody.setTextSize(20);

                tvCancel.setTextSize(20);
                tvAccept.setTextSize(20);
            }

            tvHeader.setText(alertHeader);

            // With no title name, start and end both stay 0, so the bold span is empty.
            int start=0;
            int end=0;

            // bold the title name inside the body text
            if(titleName != null && !titleName.equalsIgnoreCase("")) {
                // For example, body "Continue reading Emma?" with title "Emma" gives start 17 and
                // end 21, so only "Emma" is bold. If the title is not found, start is set to 0.
                start = alertBody.indexOf(titleName);
                if(start<0){
                    start=0;
                }
                end = start + titleName.length();
                if(end<0){
                    end=0;
                }
            }

            Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-SemiBold.otf");

            SpannableStringBuilder str = new SpannableStringBuilder(alertBody);
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the span from taking on
            // the bold style.
            str.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            tvBody.setText(str);


        }else{
                etfeedback = (EditText)view.findViewById(R.id.etfeedback);
                ratingBar = (RatingBar) view.findViewById(R.id.MyRatingbar);
                tvStatus = (PTextView)view.findViewById(R.id.tvStatus);
                // Layer 2 of the rating bar's LayerDrawable is tinted before the stored rating is
                // set, so the pre-filled stars show in that colour.
                if(userRating > 0){
                    LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(Color.parseColor("#CBB24B"), PorterDuff.Mode.SRC_ATOP);
                    ratingBar.setRating(userRating);
                    setStatus(userRating);
                }

                if (PapyrusConst.IS_TABLET) {
                    ratingBar.setScaleX((float) 1.2);
                    ratingBar.setScaleY((float) 1.2);
                }else {
                    ratingBar.setScaleX((float) .7);
                    ratingBar.setScaleY((float) .7);
                }

                // The listener returns false so the RatingBar still handles the touch itself. It
                // recolours the stars and refreshes the status from the rounded rating on each
                // touch event.
                ratingBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                        stars.getDrawable(2).setColorFilter(Color.parseColor("#CBB24B"), PorterDuff.Mode.SRC_ATOP);
                        int Ratingstatus = Math.round(ratingBar.getRating());
                        setStatus(Ratingstatus);
                        return false;
                    }
                });

        }
        tvAccept.setTypeFace(7);
        tvCancel.setTypeFace(7);

        tvAccept.setId(ACCEPT);
        tvCancel.setId(CANCEL);

        tvCancel.setOnClickListener(onClick);
        tvAccept.setOnClickListener(onClick);

        return view;
    }

    /**
     * Maps a whole-star rating to a label: 0 to 2 gives "Not good!", 3 gives "Good!", and 4 or
     * more gives "Loved it!". For example, a bar at 2.6 rounds to 3 and shows "Good!".
     */
    private void setStatus(int Ratingstatus) {
        if(Ratingstatus<=2) {
            tvStatus.setText("Not good!");
        }else if(Ratingstatus>2 && Ratingstatus<=3){
            tvStatus.setText("Good!");
        }else if(Ratingstatus>=4){
            tvStatus.setText("Loved it!");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // A dismissal reports onReject unless Accept or Submit has already reported a result.
        if(!resultReported && alertListener != null)
            alertListener.onReject();
        super.onDismiss(dialogInterface);
    }


    /**
     * Sizes the window on each resume to 95% of the display width with wrapped height; a display
     * 1080 pixels wide gives a width of 1026.
     */
    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        int width = (int) (size.x * 0.95);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case ACCEPT:
                    // Set before the listener is called and before dismiss, so the onDismiss that
                    // follows skips its onReject.
                    resultReported = true;
                    if(!isFromRatingDialog) {
                        if (alertListener != null)
                            alertListener.onAccept();
                    }else{
                        // The rating is rounded to whole stars, and the feedback is whatever text
                        // is in the field, which may be empty.
                        alertListener.onSubmit(Math.round(ratingBar.getRating()), etfeedback.getText().toString());
                    }
                    LastReadAndListenAlert.this.dismiss();
                    break;
                case CANCEL:
                    if(alertListener != null)
                        alertListener.onReject();
                    LastReadAndListenAlert.this.dismiss();
                    break;
            }
        }
    };

    @Override
    public void dismiss() {
        // super.dismiss is skipped once the host Activity is destroyed, so a late dismiss from the
        // click listener does not act on a destroyed Activity.
        if (!((Activity) mContext).isDestroyed()) {
            super.dismiss();
        }
    }

    /**
     * Callbacks for the three outcomes: onAccept for the alert, onSubmit with a rating and
     * feedback for the rating form, and onReject for Cancel or dismissal.
     */
    interface AlertListener {
        void onAccept();
        //dismiss
        void onReject();
        //to submit the feedback
        void onSubmit(int rating,String feedback);

    }
}
