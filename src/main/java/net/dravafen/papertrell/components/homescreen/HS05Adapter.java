/*
 * Binds HS05Data entries to inflated row views for a home-screen menu list, colouring each row
 * either with an overlay that darkens row by row or with an overlay shown on some rows and hidden
 * on others. The constructor fixes the shared styling once: background colour, text colour, font
 * sizes and the icon and row layout params. getView applies that styling to every row, whether new
 * or recycled. The show/hide pattern comes from the screen orientation at the time
 * setAlternateColor runs. Icons are loaded from a file through GlideLib with the adapter as
 * listener, and its listener callbacks have empty bodies.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

class HS05Adapter extends ArrayAdapter<HS05Data> implements  GlideListener {

    public static final String ADAPTER_ALTERNATIVE = "Alternating";
    public static final String ADAPTER_CASCADING = "Gradient";

    private Context mContext;
    private LayoutInflater inflater;

    private int resourceid;
    private List<HS05Data> arrMenuData;
    private String adapterType = "Gradient";
    private int incrOpacity;
    private int textcolor;



    /**
     * Points at one of the two arrays below and is indexed by position modulo its length, so the
     * pattern repeats every two rows in portrait and every four in landscape.
     */
    private int[] arrAlternateVisibility;



    private int[] arrAlternateLandscape = {View.INVISIBLE, View.VISIBLE,
        View.VISIBLE, View.INVISIBLE};

    private int[] arrAlternatePortrait = {View.INVISIBLE, View.VISIBLE};

    private Drawable itemBgDrawable;
    private static final String overlayColor = "#000000";

    private int menuItembgColor;

    private int captionFontSize = PapyrusConst.layoutHeights
        .getMenuFontSize();
    /**
     * Sub-captions are three quarters of the caption size, truncated by the int cast: a caption
     * size of 18 gives 13.
     */
    private int subCaptionFontSize = (int) (captionFontSize * 0.75);
    private ViewGroup.LayoutParams iconParam;
    private ViewGroup.LayoutParams layoutParam;

    public HS05Adapter(Context context, int textviewresourceid, List<HS05Data> list,
        String type, String bgColor, int fontColor, int opacity) {
        super(context, textviewresourceid, list);

        mContext = context;
        resourceid = textviewresourceid;
        arrMenuData = list;
        incrOpacity = opacity;
        // A null or empty type falls back to the darkening mode. Any other value that is not
        // "Gradient", ignoring case, gets the show/hide mode in getView.
        if (type == null || type.equals("")) {
            type = ADAPTER_CASCADING;
        }

        // Runs after mContext is assigned because it reads the configuration through it.
        setAlternateColor();

        adapterType = type;

        textcolor = fontColor;

        inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // bgColor must be non-null. A value starting with "#" gets opacity 200 applied through
        // ColorUtils, and any other value leaves the row background transparent.
        if (bgColor.startsWith("#")) {
            menuItembgColor = Color.parseColor(ColorUtils.getColorWithOpacity(200, bgColor));
        } else {
            menuItembgColor = Color.TRANSPARENT;
        }

        // One size serves as the icon's width and height and as the height of every row.
        int imageParamSize = PapyrusConst.layoutHeights.getHS05IconSize();
        iconParam = new RelativeLayout.LayoutParams(imageParamSize, imageParamSize);
        layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageParamSize);
    }

    /**
     * if orientation is Portrait we would alternate colors once, if landscape
     * twice
     */
    public void setAlternateColor() {
        Configuration configuration = mContext.getResources().getConfiguration();
        int orientation = configuration.orientation;
        // Any orientation other than portrait, including an undefined one, takes the four-entry
        // landscape pattern.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            arrAlternateVisibility = arrAlternatePortrait;
        } else {
            arrAlternateVisibility = arrAlternateLandscape;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        HS05Data menuData = arrMenuData.get(position);

        if (convertView == null) {
            convertView = (LinearLayout) inflater.inflate(resourceid,
                null);
        }
        ImageView ivbackground = (ImageView) convertView
            .findViewById(R.id.ivBackground);
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
        PTextView tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
        tvCaption.setTypeFace(7);
        PTextView tvSubCaption = (PTextView) convertView.findViewById(R.id.tvSubCaption);
        tvSubCaption.setTypeFace(5);
        FrameLayout alternatecolors = (FrameLayout) convertView
            .findViewById(R.id.falternateColors);

        View rlItemContainer = convertView
            .findViewById(R.id.rlItemContainer);
        // The same LayoutParams instance is set on every row, forcing full width and icon-sized
        // height.
        rlItemContainer.setLayoutParams(layoutParam);

        tvCaption.setTextSize(this.captionFontSize);
        tvSubCaption.setTextSize(this.subCaptionFontSize);

        ivbackground.setBackgroundColor(menuItembgColor);
        ivbackground.setImageDrawable(itemBgDrawable);

        // With a sub-caption the caption is limited to one line, so both fit in the row. Without
        // one the caption may take two lines.
        if(menuData.getSubCaption() != null && !menuData.getSubCaption().equals("")) {
            tvSubCaption.setVisibility(View.VISIBLE);
            tvSubCaption.setText(menuData.getSubCaption());
            tvCaption.setMaxLines(1);
        } else {
            tvSubCaption.setVisibility(View.GONE);
            tvCaption.setMaxLines(2);
        }
        tvCaption.setText(menuData.getCaption());
        tvCaption.setTextColor(textcolor);
        tvSubCaption.setText(menuData.getSubCaption());
        tvSubCaption.setTextColor(textcolor);

        if (adapterType.equalsIgnoreCase(ADAPTER_CASCADING)) {
            // The logged value counts rows from 1, while the overlay opacity counts from 0 and
            // adds 16. With incrOpacity 10, row 3 logs 40 but gets an opacity of 46.
            int value = incrOpacity * (position + 1);
            Utils.Logd("cascading", "cascading value" + value + " position:"
                + (position + 1));
            alternatecolors.setBackgroundColor(Color
                .parseColor(ColorUtils.getColorWithOpacity(
                    incrOpacity * (position) + 16, overlayColor)));
        } else {
            // Example: in landscape, position 5 gives 5 % 4 = 1, so the overlay is VISIBLE.
            int visibility = arrAlternateVisibility[position
                % arrAlternateVisibility.length];
            alternatecolors.setVisibility(visibility);
        }

        if (menuData.getIconImageVisibility()) {
            // recycled rows may have had the icon hidden
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setLayoutParams(this.iconParam);
            String absoluteImagePath = FileUtils.getSDCardPathOf(menuData.getIconImage());
            File file = new File(absoluteImagePath);
            // The icon is requested at the screen width, and this adapter is passed as the load
            // listener.
            new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null)
                .loadImageInto(ivIcon, this);
        } else {
            ivIcon.setVisibility(View.GONE);
        }

        return convertView;
    }


    /**
     * The listener callbacks do nothing, so load start, failure and completion do not change any
     * row.
     */
    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFailed(GlideException failReason, Object object, Target target, boolean firstresource, ImageView imageView) {

    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int animationDuration, int animationType) {

    }

}
