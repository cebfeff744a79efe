/*
 * Button that applies the Raleway Regular asset font when constructed. setTypeFace switches among
 * four Raleway weights using PTextView's codes, and any other code falls back to regular. Fonts
 * loaded through setFont are cached in a static map keyed by asset path, shared by all PButtons
 * but separate from PTextView's cache.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import java.util.HashMap;

public class PButton extends AppCompatButton {

    private Context context;

    private static HashMap<String, Typeface> mapCreatedTypeFace = new HashMap<>();

    public PButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        init();
    }

    public PButton(Context context) {
        super(context);

        this.context = context;

        init();
    }

    private void init() {
        // The constructor path loads the asset directly without the cache, so each new button
        // creates its own Typeface.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), PTextView.raleway_regular);
        setTypeface(tf);
    }

    private void setFont(String strFontPath) {
        Typeface tf = mapCreatedTypeFace.get(strFontPath);
        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), strFontPath);
            mapCreatedTypeFace.put(strFontPath, tf);
        }

        setTypeface(tf);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

    /**
     * For example, TF_RALEWAY_BOLD (10) selects raleway_bold, while the Aleo and Kreon codes fall
     * to the default and give Raleway Regular.
     */
    public void setTypeFace(int type) {
        switch (type) {
            case PTextView.TF_RALEWAY_REGULAR:
                setFont(PTextView.raleway_regular);
                break;
            case PTextView.TF_RALEWAY_MEDIUM:
                setFont(PTextView.raleway_medium);
                break;
            case PTextView.TF_RALEWAY_SEMIBOLD:
                setFont(PTextView.raleway_semibold);
                break;
            case PTextView.TF_RALEWAY_BOLD:
                setFont(PTextView.raleway_bold);
                break;
            default:
                setFont(PTextView.raleway_regular);
                break;
        }
    }
}
