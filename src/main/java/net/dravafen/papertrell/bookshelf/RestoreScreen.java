/*
 * Full-screen dialog offering two actions: tapping the "here" text reports true and tapping
 * Continue reports false to the ClickListener given through setListener. For logged-in users two
 * labels are reworded. setContext must be called before the view is created, because onCreateView
 * passes mContext to the login check.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

public class RestoreScreen extends DialogFragment implements View.OnClickListener {

    /**
     * When no listener is set, both clicks are ignored.
     */
    private ClickListener listener;
    Context mContext;

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Package-private and returns this, so it can be chained when the dialog is built.
     */
    RestoreScreen setListener(ClickListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment.STYLE_NORMAL, combined with a full-screen, title-less theme.
        setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_restore, container, false);
        PTextView restorePurchasesTwo = (PTextView) v.findViewById(R.id.here);

        // Only logged-in users get the replacement wording; otherwise the layout's own text stays.
        if (MBlurbUtils.mbIsUserLoggedIn(mContext) == true) {
            PTextView pTextView = (PTextView) v.findViewById(R.id.toSignIn);
            PTextView pTextView2 = (PTextView) v.findViewById(R.id.oldPurchases);
            pTextView.setText("to restore your");
            pTextView2.setText("old purchases");
        }
        restorePurchasesTwo.setOnClickListener(this);
        PTextView restoreContinue = (PTextView) v.findViewById(R.id.tvContinue);
        restoreContinue.setOnClickListener(this);
        return v;
    }

    /**
     * Overridden without calling super, so nothing is written to the saved state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v.getId() == R.id.here) {
                listener.onClick(true);
            } else if (v.getId() == R.id.tvContinue) {
                listener.onClick(false);
            }
        }
    }

    public interface ClickListener {
        /**
         * Receives true for the "here" text and false for Continue.
         */
        public void onClick(boolean isFromRestoreBtn);
    }
}
