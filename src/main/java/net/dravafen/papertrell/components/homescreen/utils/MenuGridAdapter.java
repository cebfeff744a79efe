/*
 * Supplies the cells for one page of home-screen menu icons. Each cell shows an image loaded from
 * local storage and an optional caption. setViewParamHeight computes sizes from the screen height,
 * orientation and page type, and every cell shares them through the same LayoutParams objects;
 * onConfigurationChanged recomputes the sizes and asks the grid to redraw. getView reuses inflated
 * cells through a HolderItemViews tag and puts back the caption's original colours and background
 * when an item sets none, so a recycled cell doesn't keep another item's styling.
 */
package net.dravafen.papertrell.components.homescreen.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.HolderItemViews;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.MenuList;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.TextUtils;

public class MenuGridAdapter extends BaseAdapter {
    private Context context;
    private List<MenuList> menuItem;
    private LayoutInflater inflater;
    private AbsListView.LayoutParams gvParam;
    private LinearLayout.LayoutParams viewParam;
    private LinearLayout.LayoutParams textviewParam;
    private int screenHeight;
    private int captionVisiblity;
    private boolean isLandscape;
    private int contentHeight;
    private int hs01RowHeight;
    private int viewPadding;
    private int pageType;
    private int resourceid;
    /**
     * Static, so every instance shares one Bundle of image options; the first constructor call
     * creates it.
     */
    private static Bundle extraImage;
    private GlideLib glideLib;
    private ArrayList<Bitmap> imageCache = new ArrayList<Bitmap>();
    /**
     * Captured from the first caption this adapter inflates, and used to reset cells whose item
     * has no colour or background of its own.
     */
    private ColorStateList defaultCaptionColors;
    private Drawable.ConstantState defaultCaptionBackground;


    public MenuGridAdapter(Context ctx, int resourceId, List<MenuList> menuItem, int screenHeight,
                           boolean isLandscape, int pageType, int caption, int currContentHeight) {
        this.context = ctx;
        this.menuItem = menuItem;
        this.screenHeight = screenHeight;
        this.isLandscape = isLandscape;
        this.pageType = pageType;
        this.captionVisiblity = caption;
        this.contentHeight = currContentHeight;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resourceid = resourceId;
        textviewParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        if (extraImage == null) {
            extraImage = new Bundle();
        }
        setViewParamHeight();
    }

    /**
     * It is used to set the viewParam and gridView height based on screen size.
     */
    private void setViewParamHeight() {
        // 15 unless rotation is allowed and the screen is landscape, in which case 5.
        viewPadding = (!PapyrusConst.ALLOW_SCREEN_ROTATION) || (!isLandscape) ? 15 : 5;
        int collength = 0;

        if (pageType == MenuPagerAdapter.PAGE_TYPE_HS01) {
            // HS01 icons are scaled from the screen height through MathUtils.getRatioOf, and rows
            // divide the content area by three; for example, a content height of 900 gives rows of
            // 300.
            collength = MathUtils.getRatioOf(screenHeight, 104, 800);
            hs01RowHeight = contentHeight / 3;
        } else if (pageType == MenuPagerAdapter.PAGE_TYPE_HS03) {
            // HS03 scales from the display width in landscape and from the screen height in
            // portrait, each with its own pair of reference values; other page types leave
            // collength at 0.
            collength = MathUtils.getRatioOf(
                    (isLandscape) ? DisplayUtils.CURRENT_DISPLAY_WIDTH
                            : screenHeight,
                    (isLandscape) ? 400 : 208,
                    (isLandscape) ? 1920 : 850);
        }

        // gvParam is applied only to HS01 cells, the only type for which hs01RowHeight is set
        // here.
        gvParam = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hs01RowHeight);
        extraImage.putInt("maxWidth", 501);
        // Icons are square, and the caption gets the same width so its text lines up under the
        // image.
        viewParam = new LinearLayout.LayoutParams(collength, collength);
        textviewParam.width = viewParam.width;
    }

    public void onConfigurationChanged(int height, boolean landscape, int contentheight) {
        screenHeight = height;
        isLandscape = landscape;
        contentHeight = contentheight;
        setViewParamHeight();
        // The new params take effect when the grid calls getView again after this notification.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuItem.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the MenuList, so callers must index the list themselves to get
        // the item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ImageView imageview;
        PTextView caption;
        MenuList item = menuItem.get(position);

        // A new cell gets its holder, touch animation and one-time caption styling here; a
        // recycled cell already has these, and only the per-item settings below are reapplied.
        if (view == null) {
            view = this.inflater.inflate(resourceid, null);

            HolderItemViews holder = new HolderItemViews((ImageView) view.findViewById(R.id.mnuImage),
                    (PTextView) view.findViewById(R.id.txtCaption));
            view.setTag(holder);
            imageview = holder.getIvOne();
            imageview.setOnTouchListener(new OnTouchAnimator());
            caption = holder.gettvCaption();
            if (defaultCaptionColors == null) {
                defaultCaptionColors = caption.getTextColors();
                Drawable bg = caption.getBackground();
                defaultCaptionBackground = bg != null ? bg.getConstantState() : null;
            }


            // Captions are limited to one line on screens smaller than 480 by 320.
            if (PapyrusConst.SCREEN_HEIGHT < 480 && PapyrusConst.SCREEN_WIDTH < 320) {
                caption.setLines(1);
                caption.setMaxLines(1);
            }

            if (PapyrusConst.IS_TABLET) {
                caption.setTextSize(20);
            }
            caption.setLayoutParams(textviewParam);

        }else {

            HolderItemViews holder = (HolderItemViews) view.getTag();
            imageview = holder.getIvOne();
            caption = holder.gettvCaption();

        }

        // The caption is shown only when captionVisiblity is 0 and the text isn't blank; INVISIBLE
        // keeps its space so cells stay aligned. item.caption must not be null, because trim is
        // called on it.
        if (captionVisiblity == 0 && !item.caption.trim().equals("")) {
            caption.setVisibility(View.VISIBLE);
        } else {
            caption.setVisibility(View.INVISIBLE);
        }

        if (item.textColor != null && !item.textColor.equals("")) {
            // "#000000" is passed to the parser as its default colour.
            caption.setTextColor(TextUtils.parseStringToColor(item.textColor, "#000000"));
        } else if (defaultCaptionColors != null) {
            caption.setTextColor(defaultCaptionColors);
        }

        // Only values starting with "#" reach Color.parseColor, which throws
        // IllegalArgumentException for a malformed colour.
        if (item.captionBackground != null
                && !item.captionBackground.equals("")
                && item.captionBackground.startsWith("#")) {
            caption.setBackgroundColor(Color.parseColor(item.captionBackground));
        } else {
            // newDrawable gives each cell its own copy of the original background, so cells never
            // share one Drawable instance.
            caption.setBackground(defaultCaptionBackground != null
                    ? defaultCaptionBackground.newDrawable() : null);
        }
        // Load the menu image from local storage at the view width
        String remotePath = item.bgImage;
        // bgImage is mapped to its local copy and decoded at the square icon width; extraImage
        // carries the shared "maxWidth" option, and the listener callbacks do nothing.
        String localPath = FileUtils.getSDCardPathOf(remotePath);
        final File img = new File(localPath);
        final int reqWdith = viewParam.width;
        new GlideLib(context, img, reqWdith, extraImage).loadImageInto(imageview, new GlideListener() {
            @Override
            public void onLoadingStarted() {

            }

            @Override
            public void onLoadingFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource, ImageView imageView) {

            }

            @Override
            public void onLoadingComplete(Bitmap bitmap, int width, int height) {

            }
        });

        // Only HS01 cells get the fixed row height.
        if (pageType == MenuPagerAdapter.PAGE_TYPE_HS01) {
            view.setLayoutParams(gvParam);
        }

        imageview.setLayoutParams(viewParam);
        caption.setText(item.caption);
        view.setPadding(0, 0, 0, 0);
        return view;
    }
}
