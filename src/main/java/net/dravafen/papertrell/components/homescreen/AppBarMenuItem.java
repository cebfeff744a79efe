/*
 * Builds a row of app-bar menu columns, one per MenuList entry, and adds them to the supplied
 * parent layout rather than to itself. The constructor first derives a column width from the
 * screen width and the item count. loadMenus then inflates each column, fills its caption, starts
 * an icon load from the SD card path and wires a click handler that passes the entry's fields to
 * MenuItemListener. getItemViewWidth reports the total width of those columns using the same
 * width.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;

import net.dravafen.papertrell.R;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class AppBarMenuItem extends LinearLayout {
    private static final int APP_MENU_COL_WIDTH = 70;
    public static final int APP_MENU_EXTRA_SPACE = 30;
    private Context mContext;
    private ArrayList<MenuList> mList;
    private LinearLayout parentLayout;
    private int columnWidth;
    private LinearLayout.LayoutParams mParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    private MenuItemListener mListener;
    private boolean showCaption;
    private int bottomHeight;
    private LinearLayout.LayoutParams tvParams;
    private int tvHeight = -1;

    public AppBarMenuItem(Context context, LinearLayout pLayout, ArrayList<MenuList> menuList, MenuItemListener menuListener,
            int pBottomHeight, boolean pShowCaption) {
        super(context);
        showCaption = pShowCaption;
        bottomHeight = pBottomHeight;
        mParam.height = bottomHeight;
        mParam.leftMargin = 10;
        mParam.gravity = Gravity.TOP;
        // Base width is 70 density units, or 1.3 times that on tablets; at density 3 on a phone
        // this is 210 pixels.
        columnWidth = (int) ((PapyrusConst.IS_TABLET ? 1.3f : 1) * APP_MENU_COL_WIDTH * PapyrusConst.DISPLAY_DENSITY);
        // Counts the whole columns that fit and adds one when the leftover is more than half a
        // column: a 1080 pixel screen gives 5 with 30 left over, so the count stays 5.
        int possibleNumberOfItems = PapyrusConst.SCREEN_WIDTH / columnWidth;
        int mod = PapyrusConst.SCREEN_WIDTH % columnWidth;
        if (mod > columnWidth / 2)
            possibleNumberOfItems += 1;

        // With exactly that many items the columns stretch to fill the screen (1080 / 5 = 216).
        // With more, the width is chosen so that n - 0.5 columns span the screen (1080 / 4.5 =
        // 240) and the rest extend past it. With fewer, the base width is kept.
        if (menuList.size() == possibleNumberOfItems)
            columnWidth = PapyrusConst.SCREEN_WIDTH / possibleNumberOfItems;
        else if (menuList.size() > possibleNumberOfItems)
            columnWidth = (int) (PapyrusConst.SCREEN_WIDTH / (possibleNumberOfItems - 0.5));

        mListener = menuListener;
        Utils.Logd("column width " + columnWidth, "logwi");
        mContext = context;
        parentLayout = pLayout;
        mList = menuList;
        int size = menuList.size();
        // loadMenus reads mList, mParam, columnWidth and mListener, so it has to run after they
        // are set.
        loadMenus();
    }

    private void loadMenus() {
        int iconSize = PapyrusConst.layoutHeights.getAppBarIconSize();
        LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(iconSize, iconSize);
        imgParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;

        int cnt = 1;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (MenuList menuItem : mList) {
            View view = inflater.inflate(R.layout.homescreen01_appbar_item, null);
            view.setLayoutParams(mParam);
            PTextView txtCaption = (PTextView) view.findViewById(R.id.txtCaption);

            // The caption is hidden unless captions are enabled and the text is non-blank; each
            // color is applied only when its value starts with '#'.
            if (showCaption && menuItem.caption != null && !menuItem.caption.trim().equals("")) {
                txtCaption.setTypeFace(5);
                txtCaption.setText(menuItem.caption);
                if (menuItem.textColor != null && menuItem.textColor.startsWith("#")) {
                    txtCaption.setTextColor(TextUtils.parseStringToColor(menuItem.textColor, "#000000"));
                }
                if (menuItem.captionBackground != null && menuItem.captionBackground.startsWith("#")) {
                    txtCaption.setBackgroundColor(Color.parseColor(menuItem.captionBackground));
                }

            } else {
                txtCaption.setVisibility(View.GONE);
            }
            // Each caption gets a sequential id starting at 1 in list order, replacing the id it
            // had from the layout.
            txtCaption.setId(cnt++);

            // Glide icon
            ImageView imgBg = (ImageView) view.findViewById(R.id.mnuImage);
            imgBg.setLayoutParams(imgParam);

            // set background from sdcard
            String img = FileUtils.getSDCardPathOf(menuItem.bgImage);
            File imagePath = new File(img);
            GlideLib mGlide = new GlideLib(mContext, imagePath, 100, null);
            // The listener sets the bitmap only when it arrives and is not recycled; a failed load
            // leaves the ImageView as inflated.
            mGlide.loadImageInto(imgBg, new GlideListener() {

                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingFailed(GlideException failReason, Object obj, Target target, boolean isFirstResource,
                        ImageView mImageView) {

                }

                @Override
                public void onLoadingComplete(Bitmap loadedImage, int width, int height) {
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        imgBg.setImageBitmap(loadedImage);
                    }
                }
            });

            // These params replace the mParam set on the view earlier, so each column ends up
            // columnWidth wide and bottomHeight tall.
            parentLayout.addView(view, new LinearLayout.LayoutParams(columnWidth, bottomHeight));

            view.setClickable(true);
            // The handler captures this iteration's menuItem, so each column reports its own
            // entry's action, caption, params, link and xml file.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onItemClicked(menuItem.action, menuItem.caption, menuItem.actionParams, menuItem.internalLink,
                                menuItem.xmlFile);
                    }
                }
            });
            OnTouchAnimator onTouchListener = new OnTouchAnimator();
            view.setOnTouchListener(onTouchListener);

        }

    }

    public int getItemViewWidth() {
        // Uses the same width given to each added column: 7 items at 240 give 1680, with no
        // margins counted.
        return columnWidth * mList.size();
    }

}
