/*
 * Runs a home screen that shows the main menu entries as a horizontally scrolling Gallery of
 * images with optional overlays and captions, under a header and above a bottom app bar of menu
 * items. onCreate shows a loading dialog, reads the screen size, binds the views and sizes the
 * header and footer; the create*UI overrides then fill the header, the gallery and the app bar,
 * and the last of them dismisses the dialog. ImageAdapter reads homeComponentProperties, so
 * createComponentUI must have run before createMainItemsUI. When there are several main items, up
 * to three images first slide into place in an overlay frame before the gallery fades in.
 * displayWidth, displayHeight and the item size in mFParamImage are shared state, recomputed by
 * resetLayoutParams when the orientation changes.
 */
package net.dravafen.papertrell.components.homescreen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HolderItemViews;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.utils.CustomMblurbButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Acts as MenuItemListener for the app bar through onItemClicked, and as GlideListener for the
 * image loads started in animateMainView, whose callbacks are empty.
 */
public class HS02 extends HSBaseActivity implements MenuItemListener, GlideListener {

    /**
     * Header, content and footer heights in units of RATIO_CALCULATED_FOR; init and
     * resetLayoutParams pass them with displayHeight to LayoutHeightRatio.
     */
    private final int HEADER_HEIGHT_RATIO = 44;
    private final int CONTENT_HEIGHT_RATIO = 310;
    private final int FOOTER_HEIGHT_RATIO = 84;
    private final int RATIO_CALCULATED_FOR = 480;
    private LayoutHeightRatio layoutHeightRatio;
    private LinearLayout llAppBarItemContainer;

    private ImageButton btnBack;

    private FrameLayout llBottomBar;
    private AppBarMenuItem appBarMenuItem;

    private HorizontalScrollView svAppBarItem;

    private Gallery gvMenuItems;

    private ImageView ivBackground;
    private ImageView ivAppbarBg;
    private ImageView imgHeaderBg;

    private PTextView txtBookName;

    private LinearLayout.LayoutParams mParamImage;
    private FrameLayout.LayoutParams mFParamImage;

    /**
     * Width reported by AppBarMenuItem for all app bar items; setAppbarGravity compares it with
     * displayWidth.
     */
    private int appBarItemsWidth;

    private ProgressDialog pdLoader;
    private ComponentData componentData;

    private String instanceId;

    private int displayWidth;
    private int displayHeight;
    private CustomMblurbButton btnMblurb;

    private boolean sampling = false;

    private FrameLayout flAnimationContent;

    /**
     * Set by animateMainView and cleared by onHomeMainAnimEnd; onConfigurationChanged checks it to
     * end a running intro animation.
     */
    private boolean isAnimating = false;

    private HomeComponentProperties homeComponentProperties = null;

    private ArrayList<Bitmap> imageList;
    private ArrayList<Bitmap> overLayList;
    private ImageView ivheaderShadow;

    public HS02() {
        imageList = new ArrayList<Bitmap>();
        overLayList = new ArrayList<Bitmap>();
    }

    @Override
    protected boolean doParseAppBarItems() {
        return true;
    }

    @Override
    protected boolean doParseMainItems() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance finishes at once, and the return keeps setContentView and the rest
        // of the setup from running on a finishing activity.
        if (savedInstanceState != null) {
            Utils.Logd("nook", "nook hs02 oncreate finish");
            this.finish();
            return;
        }

        setContentView(R.layout.hs02);

        // An indeterminate loader, with the dim flag cleared so the screen behind stays visible;
        // it stays up until createAppBarItemsUI dismisses it.
        pdLoader = ProgressDialog.show(this, "", this.getResources()
                .getString(R.string.loader_message_loading), true);
        pdLoader.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Must run before init, because init passes displayHeight to LayoutHeightRatio; otherwise
        // that height would still be zero.
        setCurrentScreenDimensions();

        init();

        // btnMblurb is bound in init, so this call has to come after it; instanceId comes from the
        // launching intent.
        btnMblurb.initMblurbBtn(instanceId);

        if (!BookShelfTheme.ENABLE_MBLURB) {
            btnMblurb.setVisibility(View.GONE);
        } else {
            btnMblurb.setVisibility(View.VISIBLE);
        }

        // INVISIBLE keeps the bar's space in the layout; createAppBarItemsUI makes it visible only
        // when there are app bar items to animate in.
        llBottomBar.setVisibility(View.INVISIBLE);
        initListener();
        // Needs layoutHeightRatio and the views bound by init.
        initLayoutParams();
    }

    private void init() {
        // Takes the component data handed over through the static field and clears that field, so
        // the data is read by one screen only and is not kept there afterwards.
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        PapyrusConst.CURRENT_COMPONENT_DATA = null;
        Intent msg = getIntent();
        instanceId = msg.getStringExtra("instnaceId");
        // The ratio-based bar heights are replaced right after by the shared values in
        // PapyrusConst.layoutHeights; resetLayoutParams repeats the same override after
        // resetRatio.
        layoutHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO,
                CONTENT_HEIGHT_RATIO, FOOTER_HEIGHT_RATIO, displayHeight,
                RATIO_CALCULATED_FOR);

        layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights
                .getTopBarHeight());
        layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights
                .getBottomBarHeight());
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        gvMenuItems = (Gallery) findViewById(R.id.gvContentHS02);
        imgHeaderBg = ((ImageView) findViewById(R.id.img_header_bg));
        llBottomBar = (FrameLayout) findViewById(R.id.llBottomBar);
        llAppBarItemContainer = (LinearLayout) findViewById(R.id.llBarItemContainer);
        svAppBarItem = (HorizontalScrollView) findViewById(R.id.svBarItemSCroller);
        svAppBarItem.setHorizontalScrollBarEnabled(false);
        txtBookName = (PTextView) findViewById(R.id.txtBookName);
        ivAppbarBg = ((ImageView) findViewById(R.id.appbar_bg));
        btnMblurb = (CustomMblurbButton) findViewById(R.id.btnMblurb);
        flAnimationContent = (FrameLayout) findViewById(R.id.flAnimationContent);
        ivBackground = ((ImageView) findViewById(R.id.ivBackGround));
        ivheaderShadow = ((ImageView) findViewById(R.id.ivheaderShadow));
        GlideUtils glideUtils = new GlideUtils();
        glideUtils.setheadershadowImg(mContext, ivheaderShadow);
        txtBookName.setTextSize(PapyrusConst.layoutHeights
                .getBookNameFontSize());

    }

    private void initListener() {
        gvMenuItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                onClickChapter(position);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initLayoutParams() {

        // The cast requires llBottomBar to sit in a RelativeLayout; its existing params are reused
        // so other layout rules from the XML are kept, and only the height is changed.
        RelativeLayout.LayoutParams bottomBarParams = (RelativeLayout.LayoutParams) llBottomBar
                .getLayoutParams();

        bottomBarParams.height = (layoutHeightRatio.getBottomBarHeight());
        // The header background gets new FrameLayout params spanning the full width, with the
        // shared top bar height.
        FrameLayout.LayoutParams hb = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                layoutHeightRatio.getTopBarHeight());
        hb.height = layoutHeightRatio.getTopBarHeight();
        imgHeaderBg.setLayoutParams(hb);

        llBottomBar.setLayoutParams(bottomBarParams);
    }

    /*
     * (non-Javadoc)
     *
     * @see net.dravafen.papertrell.components.homescreen.HSBaseActivity#
     * createComponentUI()
     */
    @Override
    protected void createComponentUI() {

        // Stored in a field because setHeaderText, setMblurbBtnBG, createAppBarItemsUI and
        // ImageAdapter all read these properties later.
        homeComponentProperties = HomeComponentProperties.getInstance();

        txtBookName.setVisibility(homeComponentProperties
                .getHeadertextVisibility());

        // setHeaderText only writes the title when the visibility set just above is VISIBLE.
        setHeaderText();
        setHeaderBackgroundImage(imgHeaderBg);
        setBackGroundImage(ivBackground);
        setFooterBackgroundImage(ivAppbarBg);

        setMblurbBtnBG();

    }

    /*
     * (non-Javadoc)
     *
     * @see net.dravafen.papertrell.components.homescreen.HSBaseActivity#
     * createMainItemsUI()
     */
    @Override
    protected void createMainItemsUI() {
        // Pushes the gallery down so the content block sits centred between the bars, for example
        // (800 - (90 + 50) - 520) / 2 = 70 pixels.
        gvMenuItems.setPadding(0, getGVPaddingTop(), 0, 0);
        Utils.Logv("menuList.size() " + menuList.size(), "log1");
        // With zero or one item no intro plays and the gallery, never hidden, shows at once.
        if (menuList.size() > 1) {
            animateMainView();
        }
        // The adapter constructor calls resetLayoutParams, so mFParamImage holds the item size
        // before the first getView.
        gvMenuItems.setAdapter(new ImageAdapter(this.thisContext,
                R.layout.hs02_menu_item, menuList));
    }

    /*
     * (non-Javadoc)
     *
     * @see net.dravafen.papertrell.components.homescreen.HSBaseActivity#
     * createAppBarItemsUI()
     */
    @Override
    protected void createAppBarItemsUI() {

        pdLoader.dismiss();

        // Each item is 4 pixels shorter than the bottom bar; captions are shown when the caption
        // visibility property equals 0, the value of View.VISIBLE.
        appBarMenuItem = new AppBarMenuItem(this, llAppBarItemContainer,
                appBarList, this, layoutHeightRatio.getBottomBarHeight() - 4,
                homeComponentProperties.getAppBarCaptionVisiblity() == 0);
        appBarItemsWidth = appBarMenuItem.getItemViewWidth();

        // Depends on appBarItemsWidth being read from the freshly built items just above.
        setAppbarGravity();

        // With no app bar items the bar stays INVISIBLE and Utils.startStandaloneComponent is not
        // called.
        if (appBarList.size() > 0) {
            // A 400 ms fade-in and a 900 ms translate run together in one set that shares a single
            // interpolator; FooterSlideUpListener receives the bar's scroller.
            AnimationSet appbarAnim = new AnimationSet(true);
            AlphaAnimation appbarAlphaAnim = GetAnimation.getAlphaAnimation(
                    0.0f, 1.0f, 400);
            appbarAnim.addAnimation(appbarAlphaAnim);
            appbarAnim
                    .setAnimationListener(new FooterSlideUpListener(svAppBarItem));

            Animation appbarUpAnim = GetAnimation.getTranslateAnim(0.0f, 0f,
                    1.5f, 0, 900, 1);
            appbarAnim.addAnimation(appbarUpAnim);
            final AnimationSet temp = appbarAnim;

            // Posted to the bar's message queue so the bar is shown and the set started after the
            // current setup pass, not inside it.
            llBottomBar.post(new Runnable() {

                public void run() {
                    llBottomBar.setVisibility(View.VISIBLE);
                    llBottomBar.setAnimation(temp);
                    llBottomBar.startAnimation(temp);
                    Utils.startStandaloneComponent(mContext);
                }
            });

        }
    }

    private void animateMainView() {

        // At most the first three items are animated, for example 3 out of 5.
        int totalImageToAnimate = Math.min(menuList.size(), 3);

        isAnimating = true;
        Bundle imageExtra = new Bundle();
        imageExtra.putInt("maxWidth", PapyrusConst.IS_TABLET ? 1000 : 700);

        // Recomputes mFParamImage for the current orientation before its size is copied for the
        // animated images.
        resetLayoutParams(getCurrentOrientation());

        // Width, height and side margins are copied into one param object shared by all animated
        // images; the top margin is not copied and is applied instead through the frame's top
        // padding further down.
        FrameLayout.LayoutParams imparam = new FrameLayout.LayoutParams(
                mFParamImage.width, mFParamImage.height);
        imparam.leftMargin = mFParamImage.leftMargin;
        imparam.rightMargin = mFParamImage.rightMargin;

        // Hidden while the images slide; onHomeMainAnimEnd makes it visible again.
        gvMenuItems.setVisibility(View.INVISIBLE);
        for (int i = 0; i < totalImageToAnimate; i++) {
            ImageView iv = new ImageView(thisContext);
            // Each animated image loads the background of the menu item at the same index, with
            // this activity as the Glide listener.
            String fileName = FileUtils.getSDCardPathOf(menuList.get(i).bgImage);
            final File file = new File(fileName);

            GlideLib glideLib = new GlideLib(mContext, file,
                    PapyrusConst.SCREEN_WIDTH, null);
            glideLib.loadImageInto(iv, this);

            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(imparam);

            flAnimationContent.addView(iv);

            if (i > -1) {
                final int position = i;
                final ImageView fiv = iv;
                fiv.postDelayed(new Runnable() {

                    public void run() {

                        // The x distance for each image is its position times the image width plus
                        // both margins, for example with width 300 and margins 5 + 5: position 1
                        // gets 310, position 2 gets 610, and position 0 does not move;
                        // setFillAfter keeps each image where it ends.
                        TranslateAnimation objAnimation = GetAnimation
                                .getTranslateAnim(0.0f,
                                        position == 0 ? 0.0f
                                                : (position * mFParamImage.width + mFParamImage.leftMargin + mFParamImage.rightMargin),
                                        0.0f, 0.0f, 1000,
                                        0);
                        objAnimation.setFillAfter(true);
                        fiv.setAnimation(objAnimation);
                        fiv.startAnimation(objAnimation);
                        // Only the last image's animation gets mainItemAnimListener, so the
                        // fade-out and gallery fade-in start when that animation ends.
                        if (position == totalImageToAnimate - 1) {
                            objAnimation.setAnimationListener(mainItemAnimListener);
                        }
                    }
                }, i == 0 ? 0 : (totalImageToAnimate - 1) / i * (250));
            }
        }

        // On screens wider than 650 pixels the frame moves left by half the side margins, for
        // example -(5 + 5) / 2 = -5.
        int diff = PapyrusConst.SCREEN_WIDTH > 650 ? -((mFParamImage.leftMargin + mFParamImage.rightMargin) / 2)
                : 0;

        // The left padding centres one image in the display, for example (720 - 612) / 2 - 5 = 49;
        // the top padding is the gallery's top padding plus the 5 pixel top margin, so the images
        // line up with the gallery items.
        flAnimationContent.setPadding((displayWidth - mFParamImage.width) / 2
                + diff, gvMenuItems.getPaddingTop() + mFParamImage.topMargin,
                0, 0);

    }

    /**
     * Runs when the last sliding image stops: the overlay frame fades out over 500 ms while the
     * gallery fades in over 500 ms, and the end of the overlay fade calls onHomeMainAnimEnd to
     * drop the animated images.
     */
    private Animation.AnimationListener mainItemAnimListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationEnd(Animation animation) {

            AlphaAnimation objAnimation = GetAnimation.getAlphaAnimation(1.0f,
                    0.0f, 500);

            animation.setFillAfter(true);

            flAnimationContent.setAnimation(objAnimation);
            flAnimationContent.startAnimation(objAnimation);

            AlphaAnimation objGridAnimation = GetAnimation
                    .getAlphaAnimation(0.0f, 1.0f, 500);

            animation.setFillAfter(true);

            gvMenuItems.setAnimation(objGridAnimation);
            gvMenuItems.startAnimation(objGridAnimation);
            objAnimation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    onHomeMainAnimEnd();
                }
            });
        }
    };

    /**
     * The empty height left after both bars and the content, split in half, for example (800 - 140
     * - 520) / 2 = 70.
     */
    private int getGVPaddingTop() {

        return (displayHeight - (layoutHeightRatio.getBottomBarHeight() + layoutHeightRatio
                .getTopBarHeight()) - layoutHeightRatio.getContentHeight()) / 2;
    }

    /**
     * When the items are wider than the screen, for example 900 pixels on a 720 pixel display, the
     * row is left aligned inside the scroller so it starts at its first item; otherwise it is
     * centred.
     */
    private void setAppbarGravity() {
        FrameLayout.LayoutParams lpParam = (FrameLayout.LayoutParams) llAppBarItemContainer
                .getLayoutParams();

        if (appBarItemsWidth > displayWidth) {
            lpParam.gravity = Gravity.LEFT;
        } else {
            lpParam.gravity = Gravity.CENTER_HORIZONTAL;
        }

        llAppBarItemContainer.setLayoutParams(lpParam);
    }

    /**
     * Gallery positions index menuList directly, since the adapter is built from the same list.
     */
    private void onClickChapter(int position) {
        openComponent(mContext, menuList.get(position).caption,
                menuList.get(position).action,
                menuList.get(position).actionParams,
                menuList.get(position).internalLink,
                menuList.get(position).xmlFile);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.Logd("nook", "nook hs02 ondestroy");

        // After this the view and layout fields are null, and resetLayoutParams returns early once
        // layoutHeightRatio is null.
        Utils.onHSDestroy();

        FrameLayout frameParent = (FrameLayout) findViewById(R.id.flHS02parent);

        pdLoader = null;
        thisContext = null;
        ivBackground = null;
        txtBookName = null;
        ivAppbarBg = null;
        gvMenuItems = null;
        imgHeaderBg = null;
        layoutHeightRatio = null;
        llBottomBar = null;
        llAppBarItemContainer = null;
        svAppBarItem = null;
        mParamImage = null;
        mFParamImage = null;
        System.gc();
        Runtime.getRuntime().gc();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the custom exit transition after the base class handles the back press.
        overridePendingTransition(R.animator.next_activity_in_2,
                R.animator.current_activity_out_2);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs Utils.GarbageCollect on every pause.
        Utils.GarbageCollect();

    }

    @Override
    protected void onResume() {
        super.onResume();
        
    }

    /**
     * Requires the activity to handle configuration changes itself; the refresh runs only when
     * rotation is allowed, and in this order: new display size, then item size, then rebinding of
     * the gallery and header, then app bar gravity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            Utils.Logd("config changed : " + newConfig.orientation, "loghs02");
            setCurrentScreenDimensions();
            resetLayoutParams(newConfig.orientation);
            resetOnConfigChanged();
            setAppbarGravity();
        }
        // Whether or not rotation is allowed, a running intro is cut short and the gallery is
        // shown at once.
        if (isAnimating) {
            onHomeMainAnimEnd();
        }
    }

    /**
     * Can be reached from both the animation listener and onConfigurationChanged; a second call
     * finds the frame empty and only sets the same state again.
     */
    private void onHomeMainAnimEnd() {

        flAnimationContent.removeAllViews();
        isAnimating = false;
        gvMenuItems.setVisibility(View.VISIBLE);
        System.gc();
    }

    /**
     * With rotation allowed the live display metrics are read, so width and height swap with the
     * orientation; otherwise the fixed values from PapyrusConst are used.
     */
    private void setCurrentScreenDimensions() {
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay()
                    .getMetrics(displaymetrics);
            displayWidth = displaymetrics.widthPixels;
            displayHeight = displaymetrics.heightPixels;
        } else {
            displayWidth = PapyrusConst.SCREEN_WIDTH;
            displayHeight = PapyrusConst.SCREEN_HEIGHT;
        }
    }

    private int getCurrentOrientation() {
        return this.getResources().getConfiguration().orientation;
    }

    /**
     * Returns early when layoutHeightRatio is null, which is the case after onDestroy, so
     * mFParamImage keeps its last value.
     */
    private void resetLayoutParams(int orientation) {
        if (layoutHeightRatio == null) {
            return;
        }

        layoutHeightRatio.resetRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO,
                FOOTER_HEIGHT_RATIO, displayHeight, RATIO_CALCULATED_FOR);
        layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights
                .getBottomBarHeight());
        layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights
                .getTopBarHeight());

        int width = 0, height = 0;

        float heightRatio = 0.85f;
        // Landscape items are 40% of the display width and 85% of the content height; portrait
        // items are 85% of the width and the full content height.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = (int) (displayWidth * 0.40f);
        } else {
            width = (int) (displayWidth * 0.85f);
            heightRatio = 1.0f;
        }

        // Reduces to contentHeight * heightRatio truncated to int, for example 500 - (500 - 425) =
        // 425 in landscape.
        height = (int) (layoutHeightRatio.getContentHeight() - (layoutHeightRatio
                .getContentHeight() - (layoutHeightRatio.getContentHeight() * heightRatio)));
        mParamImage = new LinearLayout.LayoutParams(width, height);

        mFParamImage = new FrameLayout.LayoutParams(width, height);

        mFParamImage.leftMargin = 5;
        mFParamImage.rightMargin = 5;
        mFParamImage.topMargin = 5;
    }

    /**
     * Binds each menu entry to an inflated item view, keeping its views in a HolderItemViews tag
     * so reused views skip findViewById; image loads go through GlideLib with a size limit held in
     * imageExtra.
     */
    public class ImageAdapter extends ArrayAdapter<MenuList> implements
            GlideListener {

        private LayoutInflater inflater;
        private int resourceid;

        private String captionFG = "#ffffff";
        private String captionBG = "#00ffffff";

        /**
         * Holds the maxWidth limit passed to every GlideLib load in getView: 900 on tablets, 600
         * otherwise.
         */
        private Bundle imageExtra = new Bundle();

        public ImageAdapter(Context context, int textViewResourceId,
                            List<MenuList> list) {

            super(context, textViewResourceId, list);
            imageExtra.putInt("maxWidth", PapyrusConst.IS_TABLET ? 900 : 600);

            inflater = (LayoutInflater) HS02.this.thisContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            resourceid = textViewResourceId;

            // Sets mFParamImage for the current orientation before any item is bound.
            resetLayoutParams(getCurrentOrientation());

            this.captionFG = homeComponentProperties.getButtonTextColor();
            this.captionBG = homeComponentProperties
                    .getMainSectionCaptionbackground();

            Utils.Logd("Screen width " + PapyrusConst.SCREEN_WIDTH, "logw");
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            HolderItemViews holder = null;
            MenuList menu = menuList.get(position);

            // Caption colour, background and visibility are set only here, when a view is first
            // inflated, so they come from the item it was created for; reused views keep them.
            if (convertView == null) {
                convertView = inflater.inflate(resourceid, null);

                ImageView ivMainItem = (ImageView) convertView
                        .findViewById(R.id.ivCotnentItem);

                ImageView ivOverLay = (ImageView) convertView
                        .findViewById(R.id.ivOverLayItem);

                PTextView txtCaption = (PTextView) convertView
                        .findViewById(R.id.tvCaption);

                txtCaption.setTextSize(22f);

                // The caption shows only when the caption visibility property is 0 and the caption
                // text is not blank; "#ff000000" is passed as the fallback colour.
                if (homeComponentProperties.getMainCaptionVisiblity() == 0
                        && !(menu.caption.trim().equals(""))) {

                    txtCaption.setTextColor(TextUtils.parseStringToColor(
                            this.captionFG, "#ff000000"));

                    if (this.captionBG != null) {

                        // The cast requires the caption's background in the layout to be a
                        // GradientDrawable; mutate() gives this view its own copy, so the colour
                        // change does not reach other views that share the drawable.
                        GradientDrawable drawable = (GradientDrawable) txtCaption
                                .getBackground().mutate();

                        // An empty value is stored back as transparent, so later views use it too;
                        // a value Color.parseColor cannot read makes it throw
                        // IllegalArgumentException, outside the try below.
                        if (this.captionBG.isEmpty()) {
                            this.captionBG = "#00ffffff";
                        }
                        drawable.setColor(Color.parseColor(this.captionBG));
                        drawable.invalidateSelf();

                    } else {
                        txtCaption.setBackgroundColor(TextUtils
                                .parseStringToColor(this.captionBG, "#00ffffff"));
                    }

                    txtCaption.setVisibility(View.VISIBLE);
                } else {
                    txtCaption.setVisibility(View.GONE);
                }

                // The overlay ImageView goes into the holder only when the item has a non-empty
                // overlay path.
                if (menu.overLay == null || menu.overLay.equals("")) {
                    holder = new HolderItemViews(ivMainItem, txtCaption);
                } else {
                    holder = new HolderItemViews(ivMainItem, ivOverLay,
                            txtCaption);
                }

                convertView.setTag(holder);
            } else {
                holder = (HolderItemViews) convertView.getTag();
            }

            // Any exception while loading is printed and the view is still returned with its size
            // set.
            try {

                if (menu.bgImage != null) {
                    String fileName = FileUtils
                            .getSDCardPathOf(menu.bgImage);
                    File file = new File(fileName);

                    // A load starts only when the file exists on storage; otherwise the ImageView
                    // keeps whatever image it already shows.
                    if (file.exists()) {

                        GlideLib glideLib = new GlideLib(mContext, file,
                                PapyrusConst.SCREEN_WIDTH, imageExtra);

                        glideLib.loadImageInto(holder.getIvOne(),
                                new GlideListener() {
                                    @Override
                                    public void onLoadingStarted() {

                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            GlideException e, Object model,
                                            com.bumptech.glide.request.target.Target<android.graphics.Bitmap> target,
                                            boolean isFirstResource,
                                            ImageView imageView) {
                                        e.printStackTrace();

                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            Bitmap loadedImage, int targetWidth,
                                            int targetHeight) {

                                    }
                                });
                    }

                }

                if (menu.overLay != null) {

                    String fileName = FileUtils
                            .getSDCardPathOf(menu.overLay);
                    File file = new File(fileName);

                    if (file.exists()) {

                        GlideLib glideLib = new GlideLib(mContext, file,
                                PapyrusConst.SCREEN_WIDTH, imageExtra);

                        glideLib.loadImageInto(holder.getIvTwo(),
                                new GlideListener() {
                                    @Override
                                    public void onLoadingStarted() {

                                    }

                                    @Override
                                    public void onLoadingFailed(
                                            GlideException e, Object model,
                                            com.bumptech.glide.request.target.Target<android.graphics.Bitmap> target,
                                            boolean isFirstResource,
                                            ImageView imageView) {

                                    }

                                    @Override
                                    public void onLoadingComplete(
                                            Bitmap loadedImage, int targetWidth,
                                            int targetHeight) {

                                    }
                                });
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set on every call, so after a rotation notifyDataSetChanged resizes reused views to
            // the new mFParamImage.
            holder.getIvOne().setLayoutParams(mFParamImage);
            // The caption text is set with the image width as its limit.
            TextUtils.setTVValue(holder.gettvCaption(), menu.caption,
                    mFParamImage.width);

            return convertView;
        }

        /**
         * getView passes its own anonymous listeners to GlideLib, so these adapter callbacks are
         * not used by the loads shown here.
         */
        @Override
        public void onLoadingStarted() {

        }

        @Override
        public void onLoadingFailed(GlideException e, Object model,
                Target<Bitmap> target, boolean isFirstResource,
                ImageView imageView) {
            e.printStackTrace();

        }

        @Override
        public void onLoadingComplete(Bitmap loadedImage, int targetWidth,
                int targetHeight) {

        }

    }

    private void setHeaderText() {

        // The title is written only when the view is visible and the properties say it should be,
        // within displayWidth - 200 pixels, for example 520 on a 720 pixel display.
        if (txtBookName.getVisibility() == View.VISIBLE
                && homeComponentProperties != null
                && homeComponentProperties.getHeadertextVisibility() == View.VISIBLE) {

            TextUtils.setTVValue(txtBookName,
                    homeComponentProperties.getHeaderTitle(),
                    (displayWidth - 200));
        }
    }

    private void setMblurbBtnBG() {

        // A header text colour brighter than 130 selects the normal logo drawable; any other value
        // selects the hover drawable.
        if (ColorUtils.getBrightness(homeComponentProperties
                .getHeaderTextColor()) > 130) {
            btnMblurb.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.papertrell_logo_normal));

        } else {
            btnMblurb.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.papertrell_logo_hover));
        }
    }

    private void resetOnConfigChanged() {

        // Rebinding the items applies the new mFParamImage, and the top padding is recomputed from
        // the new display height; before an adapter is set, only the header text is refreshed.
        if (gvMenuItems != null && gvMenuItems.getAdapter() != null) {
            ((BaseAdapter) gvMenuItems.getAdapter()).notifyDataSetChanged();

            gvMenuItems.setPadding(0, getGVPaddingTop(), 0, 0);
        }

        setHeaderText();

    }

    /**
     * Called by AppBarMenuItem, which gets this activity as its listener, and opens the component
     * the same way a gallery tap does.
     */
    public void onItemClicked(String action, String caption,
                              String actionParams, String internalLink, String xmlFile) {

        openComponent(mContext, caption, action, actionParams, internalLink, xmlFile);

    }

    /**
     * Empty callbacks for the image loads started in animateMainView; load failures there are not
     * reported.
     */
    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFailed(GlideException e, Object model,
            Target<Bitmap> target, boolean isFirstResource,
            ImageView imageView) {

    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int targetWidth,
            int targetHeight) {

    }
}
