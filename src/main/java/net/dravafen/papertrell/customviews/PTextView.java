/*
 * TextView that loads fonts from asset paths once each and keeps them in a static map shared by
 * every instance. Both setTypeface overrides check a global custom font path first. When that path
 * is non-empty, its font file replaces whatever typeface was requested, so setTypeFace and setFont
 * choices take effect only when no custom font is configured. In edit mode (layout previews) no
 * font is loaded and typeface changes are ignored.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.GlobalProperties;

public class PTextView extends TextView {
    private Context context;

    /**
     * Codes for setTypeFace; together with the second group further down, the codes 3 through 10
     * each map to one asset font.
     */
    public static final int TF_ALEO_REGULAR = 4;

    public static final int TF_RALEWAY_REGULAR = 5;
    public static final int TF_RALEWAY_MEDIUM = 6;
    public static final int TF_RALEWAY_SEMIBOLD = 7;
    public static final int TF_RALEWAY_BOLD = 10;

    public static final String aleo_regular = "fonts/Aleo-Regular.otf";

    public static final String raleway_regular = "fonts/Raleway-Regular.otf";
    public static final String raleway_medium = "fonts/Raleway-Medium.otf";
    public static final String raleway_semibold = "fonts/Raleway-SemiBold.otf";
    public static final String raleway_bold = "fonts/Raleway-Bold.otf";

    /**
     * Keyed by path and never cleared; holds asset fonts and the custom font file alike.
     */
    private static HashMap<String, Typeface> mapCreatedTypeFace = new HashMap<>();
    private static Typeface tfAppThemeFont = null;
    private static String prevAppThemeFontPath = null;

    public PTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // isInEditMode is true in layout previews, where no font is loaded.
        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        setFont(raleway_regular);
    }

    private void setFont(String strFontPath) {
        Typeface tf = mapCreatedTypeFace.get(strFontPath);
        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), strFontPath);
            mapCreatedTypeFace.put(strFontPath, tf);
        }

        setTypeface(tf);
    }

    /**
     * The style is passed on to TextView.setTypeface(tf, style), which can synthesize bold or
     * italic when the typeface lacks that style.
     */
    public void setFont(String strFontPath, int style) {
        Typeface tf = mapCreatedTypeFace.get(strFontPath);
        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), strFontPath);
            mapCreatedTypeFace.put(strFontPath, tf);
        }

        setTypeface(tf, style);
    }

    @Override
    public void setTypeface(Typeface tf) {
        Typeface tempTf = tf;

        // Returning before the super call leaves the typeface unchanged in previews.
        if (isInEditMode()) return;

        // a configured custom font overrides the requested typeface
        String strCustomFontPath = GlobalProperties.getInstane().getCustomFontPath();

        // The custom font is read with createFromFile, a filesystem path rather than an asset; a
        // null or empty path keeps the requested typeface.
        if (strCustomFontPath != null && !strCustomFontPath.equals("")) {
            tempTf = mapCreatedTypeFace.get(strCustomFontPath);
            if (tempTf == null) {
                tempTf = Typeface.createFromFile(strCustomFontPath);
                mapCreatedTypeFace.put(strCustomFontPath, tempTf);
            }
        }

        super.setTypeface(tempTf);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface tempTf = tf;

        if (isInEditMode()) return;

        // a configured custom font overrides the requested typeface
        String strCustomFontPath = GlobalProperties.getInstane().getCustomFontPath();

        if (strCustomFontPath != null && !strCustomFontPath.equals("")) {
            tempTf = mapCreatedTypeFace.get(strCustomFontPath);
            if (tempTf == null) {
                tempTf = Typeface.createFromFile(strCustomFontPath);
                mapCreatedTypeFace.put(strCustomFontPath, tempTf);
            }
        }

        super.setTypeface(tempTf, style);
    }

    public static final int TF_ALEO_BOLD = 3;
    public static final int TF_KREON_BOLD = 8;
    public static final int TF_KREON_REGULAR = 9;
    public static final String aleo_bold = "fonts/Aleo-Bold.otf";
    public static final String kreon_regular = "fonts/Kreon-Regular.ttf";
    public static final String kreon_bold = "fonts/Kreon-Bold.ttf";

    /**
     * For example, code 9 loads Kreon Regular, and any unlisted code, such as 0, loads Raleway
     * Regular.
     */
    public void setTypeFace(int type) {
        switch (type) {
            case TF_ALEO_REGULAR:
                setFont(aleo_regular);
                break;
            case TF_ALEO_BOLD:
                setFont(aleo_bold);
                break;
            case TF_KREON_BOLD:
                setFont(kreon_bold);
                break;
            case TF_KREON_REGULAR:
                setFont(kreon_regular);
                break;

            case TF_RALEWAY_REGULAR:
                setFont(raleway_regular);
                break;
            case TF_RALEWAY_MEDIUM:
                setFont(raleway_medium);
                break;
            case TF_RALEWAY_SEMIBOLD:
                setFont(raleway_semibold);
                break;
            case TF_RALEWAY_BOLD:
                setFont(raleway_bold);
                break;
            default:
                setFont(raleway_regular);
                break;
        }
    }
}
