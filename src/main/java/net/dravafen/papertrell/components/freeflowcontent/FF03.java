/*
 * Builds a screen with a header above a TabHost, where each tab hosts an FF03TabContent activity
 * for one page listed in a content file. onCreate runs these steps in order: read the intent
 * extras, wire up the views and the slide animations, size the tab bar, read header and tab
 * styling from the component properties, parse the page list, create one tab per page, and select
 * the starting page. Each tab switch goes through gotoTab. It slides the old and new content
 * sideways in opposite directions, restyles the active and inactive tabs, and moves an arrow under
 * the selected tab. Tab widths split the display width evenly and are recomputed on rotation. The
 * static mContext, pageScrolled and firstPageIndex are set here and are visible to other classes.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class FF03 extends PapyrusBaseLibraryActivity {

    /**
     * Starts at 600 but onCreate overwrites it with 570 on tablets or 480 otherwise. The slide
     * animations built in init read it, so that assignment has to come before init.
     */
    private static int ANIM_DURATION = 600;

    private TabWidget tabWidget;
    private TabHost tabHost;
    private LocalActivityManager mlam;
    private FrameLayout fTabcontent;
    private LinearLayout llTabBar;
    private LinearLayout llTabsContainer;
    private ImageView ivArrow;
    private ImageView ivheaderShadow;

    private int arrowHeight;
    private int headerTextColor;

    /**
     * A contentFile supplied through the extras wins. renderHeader only falls back to the
     * ContentFile and HeaderText properties while this is still null.
     */
    private String headerText, forcedOrientations, contentFile = null;
    private EnumForcedOrientations fOrientations;

    private int headerTextVisiblity;

    private GlideLib glideLib;
    private boolean showHeaderText;
    private Intent intent;

    private FreeFlowHeader ffHeader;
    private int btnForeColor, btnForeColorInactive,activeBtnBgColor, inactiveBtnBgColor;

    private ComponentData componentData;
    private String componentInstanceID, instanceId;

    private final int HEADER_HEIGHT_RATIO = 44, CONTENT_HEIGHT_RATIO = 320, FOOTER_HEIGHT_RATIO = 0;

    private final int RATIO_CALCULATED_FOR = 480;


    private final int TABS_MARGIN = 1;
    /**
     * The 150 default is replaced in setTabWidth by displayWidth / noOfTabs. For example, a 1080
     * px display with 4 tabs gives 270.
     */
    private int TAB_WIDTH = 150;

    /**
     * A value of -1 means no tab has been selected yet. setSelectedTab skips deactivating a
     * previous tab when prevSelectedIndex is negative, and onConfigurationChanged skips moving the
     * arrow when currentTabIndex is -1.
     */
    private int prevSelectedIndex = -1, currentTabIndex = -1;
    private int noOfTabs = 0;

    /**
     * Holds an image path only when the configured value has no '#'. Otherwise the value was read
     * as a colour and this stays null, so changeTabUI loads no image.
     */
    private String ActiveBtnBg = null;
    private String InActiveBtnBg = null;
    private boolean showText = true;

    private ExtraParamsData extraParamsData = null;
    private boolean isSkip = false;


    private int displayWidth;

    private AccelerateInterpolator interpolator = new AccelerateInterpolator();

    /**
     * Built once in init and reused for every tab switch. "Go" sets move the outgoing view off
     * screen, and "From" sets bring the incoming view in.
     */
    private AnimationSet prevGoLeftAnim, prevGoRightAnim, currFromLeftAnim, currFromRightAnim;
    /**
     * The content view shown before the current switch. It is null until the first gotoTab, so the
     * first switch animates only the incoming view.
     */
    private View prevView = null;

    public static Context mContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null saved state means the activity is being recreated. It finishes instead of
        // rebuilding and returns before any view is set up.
        if (savedInstanceState != null) { // app is returning after being killed
            // by Android'OS
            finish();
            return;
        }
        setContentView(R.layout.ff03);
        ANIM_DURATION = (PapyrusConst.IS_TABLET) ? 570 : 480;
        DisplayUtils.setScreenConfiguration(FF03.this);
        Utils.setHardWareFlags(getWindow());
        setExtraParams();
        init();

        // Must run before createTabs, because setTabWidth divides the displayWidth stored here.
        setCurrentScreenDimensions();

        // savedInstanceState is always null at this point, because a non-null value returned early
        // above.
        mlam.dispatchCreate(savedInstanceState);
        renderHeader();
        parseTabContent();

        if (arrPageList.size() > 0)
            createTabs();

        if(arrPageList != null && arrPageList.size() > 0){
            // parseTabContent leaves firstPageIndex negative when the content names no start page.
            // In that case it is derived from the navigate-to index and file path in the extras.
            if(firstPageIndex < 0) firstPageIndex = FFUtils.getFirstPageIndex(extraParamsData.getNavigateToIndex(), arrPageList, extraParamsData.getFilePath());
            FFUtils.setMblurbDetails(mContext, ffHeader, firstPageIndex, arrPageList, instanceId, true);
            tabHost.setCurrentTab(firstPageIndex);
            // When starting past the first tab, 0 is marked as previous so setSelectedTab redraws
            // tab 0 (drawn active by addTab) as inactive. For example, with firstPageIndex 2,
            // gotoTab takes the "higher index" branch and only the incoming view slides in from
            // the left. With firstPageIndex 0, prevSelectedIndex stays -1 and tab 0 gets no slide.
            if(firstPageIndex != 0) prevSelectedIndex = 0;
            gotoTab(firstPageIndex);
        }
    }

    private void init() {
        // The component data must be available before renderHeader and parseTabContent, which both
        // read from it.
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;

        pageScrolled = false;
        mContext = this;

        componentInstanceID = componentData.getInstanceID();

        // The extra key is read as spelled. parseTabContent may replace this value with one from
        // the content file.
        instanceId = getIntent().getStringExtra("instnaceId");

        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        // The TabHost needs this manager through setup before any tab whose content is an Intent
        // can be added. The false argument lets several tab activities stay alive at once.
        mlam = new LocalActivityManager(this, false);
        tabHost.setup(mlam);

        fTabcontent = (FrameLayout) findViewById(android.R.id.tabcontent);

        llTabBar = (LinearLayout) findViewById(R.id.llTabBar);
        llTabsContainer = (LinearLayout) findViewById(R.id.llTabsContainer);
        ivArrow = (ImageView) findViewById(R.id.ivArrow);

        ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);
        ivheaderShadow = (ImageView)findViewById(R.id.ivheaderShadow);


        Drawable drawable = getResources().getDrawable(R.drawable.tab_arrow);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llTabBar
                .getLayoutParams();
        // The tab bar is pushed down by the arrow drawable's height minus 2 px, so the arrow
        // overlaps the bar by 2 px. The full height is kept for the padding in setLayoutParams.
        params.setMargins(0, drawable.getIntrinsicHeight() - 2, 0, 0);
        llTabBar.setLayoutParams(params);
        arrowHeight = drawable.getIntrinsicHeight();

        // Outgoing views move from 0 to -1 or +1 of their own width. Incoming views move from -1
        // or +1 back to 0.
        prevGoLeftAnim = new AnimationSet(true);
        prevGoLeftAnim.addAnimation(getTabSlideAnimation(0, -1));
        currFromLeftAnim = new AnimationSet(true);
        currFromLeftAnim.addAnimation(getTabSlideAnimation(-1, 0));

        prevGoRightAnim = new AnimationSet(true);
        prevGoRightAnim.addAnimation(getTabSlideAnimation(0, 1));
        currFromRightAnim = new AnimationSet(true);
        currFromRightAnim.addAnimation(getTabSlideAnimation(1, 0));
        new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);

        AndroidBug5497Workaround.assistActivity(this);
    }

    private Animation getTabSlideAnimation(float fromX, float toX) {
        // The X values are fractions of the view's own width and Y stays at 0, so the view slides
        // exactly one width horizontally.
        Animation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        transAnim.setDuration(ANIM_DURATION);
        transAnim.setInterpolator(interpolator);
        return transAnim;
    }

    private void setExtraParams() {
        Bundle extra = getIntent().getBundleExtra("BundleExtra");
        if (extra != null) {
            // The caption sets the header text. renderHeader overwrites it with the HeaderText
            // property when the content file was not in the extras.
            headerText = (String) extra.get("Caption");
        }

        extraParamsData = FFUtils.getExtraParams(getIntent());
        contentFile = extraParamsData.getContentFile();

    }

    public static boolean pageScrolled = false;
    public static int firstPageIndex = -1;


    /**
     * The tabId is the tag given in addTab, which is the 1-based running tab count. It is only
     * used for tracking; the animation uses the numeric current index.
     */
    private TabHost.OnTabChangeListener onTabChabnge = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            int tabIndex = tabHost.getCurrentTab();
            trackEvent(tabId);
            gotoTab(tabIndex);
        }
    };

    /**
     * The direction comes from comparing against prevSelectedIndex. Moving to a higher index
     * slides the old view right and brings the new one in from the left; any other move does the
     * reverse. For example, going from 1 to 3 uses prevGoRightAnim and currFromLeftAnim.
     */
    private void gotoTab(int tabIndex) {
        View currView = tabHost.getCurrentView();
        FFUtils.setMblurbDetails(mContext, ffHeader, tabIndex, arrPageList, instanceId, false);
        if (tabIndex > prevSelectedIndex) {
            // Tab 0 can only be higher than the previous index when nothing was selected yet, and
            // then it appears without sliding.
            if(tabIndex != 0) currView.setAnimation(currFromLeftAnim);
            if (prevView != null) {
                prevView.setAnimation(prevGoRightAnim);
                prevView.startAnimation(prevGoRightAnim);
            }
            if(tabIndex != 0) currView.startAnimation(currFromLeftAnim);
        } else {
            currView.setAnimation(currFromRightAnim);
            if (prevView != null) {
                prevView.setAnimation(prevGoLeftAnim);
                prevView.startAnimation(prevGoLeftAnim);
            }
            currView.startAnimation(currFromRightAnim);
        }
        // Stored after the animations start, so the next switch slides this view out.
        prevView = currView;
        setSelectedTab(tabIndex);
    }

    private void trackEvent(String tabId) {
        // A one-entry map keyed by instanceId, with the tab tag as its value.
        Map<String, String> map = new HashMap<String, String>();
        map.put(instanceId, tabId);
        TrackEvent(map, mContext);
    }

    private void setCurrentScreenDimensions() {
        DisplayUtils.setCurrentScreenDimension(mContext);

        displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;

        // The tab widget height is 65 raw pixels on phones without extra-high resolution, and 95
        // otherwise.
        if (!PapyrusConst.IS_TABLET && !PapyrusConst.IS_EXTRA_HIGH_RESOLUTION) {
            this.tabWidget.getLayoutParams().height = 65;
        } else {
            this.tabWidget.getLayoutParams().height = 95;
        }
    }

    private void setTabWidth() {
        // Integer division, so leftover pixels are dropped. For example, 1000 / 3 gives 333,
        // leaving 1 px. It is only reached with at least one tab, because createTabs runs only
        // when pages exist.
        TAB_WIDTH = displayWidth / noOfTabs;
    }

    private void setSelectedTab(int tabIndex) {
        // The new tab is activated first and then the previous one is deactivated. The index is
        // recorded before the arrow moves, so the next call deactivates the right tab.
        changeTabUI(tabIndex, true);
        if (prevSelectedIndex >= 0)
            changeTabUI(prevSelectedIndex, false);
        prevSelectedIndex = tabIndex;
        setArrowLeft(tabIndex);
        currentTabIndex = tabIndex;
    }

    private void changeTabUI(int id, boolean currState) {
        String tabBg = "";
        if (currState)
            tabBg = ActiveBtnBg;
        else
            tabBg = InActiveBtnBg;
        // id is the child index in the tab widget, which matches the tab and page index.
        ImageView ivTabBg = (ImageView) tabHost.getTabWidget().getChildAt(id).findViewById(R.id.ivTabBg);
        PTextView tvTabTitle = (PTextView) tabHost.getTabWidget().getChildAt(id).findViewById(R.id.tvTabTitle);

        // Background images load only when the setting was a path. Glide delivers the bitmap
        // asynchronously, and it is applied only if it has not been recycled.
        if (tabBg != null) {
            File file = new File(tabBg);
            new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivTabBg, new GlideListener() {

                @Override
                public void onLoadingStarted() {
                }

                @Override
                public void onLoadingFailed(GlideException error,
                                            Object object, Target<Bitmap> target,
                                            boolean isFirstResource, ImageView view) {
                }

                @Override
                public void onLoadingComplete(Bitmap bitmap, int displayWidth,
                                              int displayHeight) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        ivTabBg.setImageBitmap(bitmap);
                    }
                }
            });


        }
        tvTabTitle.setTextColor((currState) ? btnForeColor : btnForeColorInactive);
    }

    /**
     * The X where the arrow's last animation ended. Each move starts from there, so the arrow
     * glides instead of jumping back.
     */
    private int prevArrLeft = 0;

    private void setArrowLeft(int tabIndex) {
        // The centre of the tab. For example, with TAB_WIDTH 270 and index 2, the value is 2 × 270
        // + 135 = 675. It is an absolute pixel offset from the arrow's laid-out position, and
        // fillAfter keeps the arrow there when the animation ends.
        int currLeft = tabIndex * TAB_WIDTH + TAB_WIDTH / 2;
        Animation animation = new TranslateAnimation(prevArrLeft, currLeft, 0f, 0f);
        prevArrLeft = currLeft;
        animation.setDuration(ANIM_DURATION);
        animation.setFillAfter(true);
        animation.setInterpolator(interpolator);
        ivArrow.setAnimation(animation);
        ivArrow.startAnimation(animation);
    }

    private void setLayoutParams() {
        llTabsContainer.setVisibility(View.VISIBLE);
        // The top padding is the top bar height plus the arrow height, so the tabs sit below both
        // the header and the arrow.
        llTabsContainer.setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight() + arrowHeight, 0, 0);
    }

    private void renderHeader() {
        String componentXPath = "/sections/section[@name='content']/properties";

        // Only the first property map under the content section is used.
        ArrayList<HashMap<String, String>> arrContentData = DataProcessor.parseProperties(componentXPath, componentData);

        if (arrContentData != null && arrContentData.size() > 0) {
            HashMap<String, String> topBarProperties = arrContentData.get(0);

            String headerBackground = topBarProperties.get("HeaderBackground");

            if (headerBackground != null && !headerBackground.trim().equals("")) {
                ffHeader.setHeaderImage(headerBackground);
            }

            if (contentFile == null) {
                // Get the content of the component
                contentFile = topBarProperties.get("ContentFile");
                headerText = Utils.getKeyValue(topBarProperties, "HeaderText", "");
            }

            String ActiveBtnBgColrOrImg = Utils.getKeyValue(topBarProperties, "ActiveTabButtonBackground",
                    "#44cccccc");
            // A value containing '#' is parsed as a colour. Anything else is kept as an image path
            // for changeTabUI.
            if (ActiveBtnBgColrOrImg.contains("#")) {
                activeBtnBgColor = Color.parseColor(ActiveBtnBgColrOrImg);
            } else {
                ActiveBtnBg = ActiveBtnBgColrOrImg;
            }

            String InActiveBtnBgColrOrImg = Utils.getKeyValue(topBarProperties, "InactiveTabButtonBackground",
                    "#44110000");
            if (InActiveBtnBgColrOrImg.contains("#")) {
                inactiveBtnBgColor = Color.parseColor(InActiveBtnBgColrOrImg);
            } else {
                InActiveBtnBg = InActiveBtnBgColrOrImg;
            }
            String showTextString = Utils.getKeyValue(topBarProperties, "ShowText", "True");
            // Boolean.parseBoolean returns true only for "true" in any letter case, so any other
            // text hides the tab labels.
            showText = Boolean.parseBoolean(showTextString);

            String tabBntForegroundColor = Utils.getKeyValue(topBarProperties, "TabButtonForeColor", "#000000");

            if (tabBntForegroundColor.equals("") || tabBntForegroundColor == null) {
                tabBntForegroundColor = "#000000";
            }

            btnForeColor = Color.parseColor(tabBntForegroundColor);


            String buttonForegroundColorInactive = Utils.getKeyValue(topBarProperties, "InactiveTabButtonForeColor",
                    "#ffffff");
            btnForeColorInactive = Color.parseColor(buttonForegroundColorInactive);


            String headerTextColorSTR = Utils.getKeyValue(topBarProperties, "HeaderTextColor", "#ffffff");
            headerTextColor = TextUtils.parseStringToColor(headerTextColorSTR, "#ffffff");

            String showHeaderTextSTR = Utils.getKeyValue(topBarProperties, "ShowHeaderText", "False");
            showHeaderText = Boolean.parseBoolean(showHeaderTextSTR);

            forcedOrientations = Utils.getKeyValue(topBarProperties, "ForcedOrientations", "");

            // renderHeader is called from onCreate on the UI thread, so runOnUiThread runs this
            // block immediately rather than queueing it.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // An empty setting applies the default screen configuration. Any other value
                    // is mapped to a forced orientation.
                    if (!forcedOrientations.equals(null) && !forcedOrientations.equals("")) {
                        fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);
                        DisplayUtils.setScreenForcedOrientations(fOrientations, (Activity) mContext);
                    } else {
                        DisplayUtils.setScreenConfiguration((Activity) mContext);
                    }

                    headerTextVisiblity = (showHeaderText) ? View.VISIBLE : View.GONE;

                    ffHeader.setHeaderText(headerText, headerTextColor, headerTextVisiblity);

                }
            });

        }

        // The static map of tab web views is emptied before this activity's tabs are created.
        FF03TabContent.mapWebviews.clear();

        ffHeader.setHeaderListener(new FreeFlowHeader.FreeFlowHeaderListener() {

            @Override
            public WebView getWebView() {
                // The header reaches the visible page's web view by looking it up with the current
                // tab index.
                return FF03TabContent.getWebview(tabHost.getCurrentTab());
            }

            @Override
            public void finishActivity() {
                ((Activity) mContext).finish();
            }
        });

    }


    /**
     * Holds one property map per page. The list index equals the tab index and the pageIndex
     * extra.
     */
    private ArrayList<HashMap<String, String>> arrPageList = new ArrayList<HashMap<String, String>>();

    private void createTabs() {
        HashMap<String, String> currMapPageItems;

        if (arrPageList != null) {
            for (int currentIndex = 0; currentIndex < arrPageList.size(); currentIndex++) {
                currMapPageItems = arrPageList.get(currentIndex);
                // noOfTabs is incremented before addTab, so the id noOfTabs - 1 equals
                // currentIndex, while the tab tag is the 1-based count.
                noOfTabs++;
                intent = new Intent().setClass(this, FF03TabContent.class);
                intent.putExtra("contentFile", contentFile);
                intent.putExtra("content", currMapPageItems);
                intent.putExtra("componentInstanceID", componentInstanceID);

                String pNo = FFUtils.getCurrPageDetails(currMapPageItems, instanceId)[0];
                intent.putExtra("instanceID", pNo);
                Bundle bun = new Bundle();
                bun.putSerializable("hashMapExtra", extraParamsData.getMapExtras());
                intent.putExtra("BundleExtra", bun);
                intent.putExtra("pageIndex", currentIndex);
                // Entries without a "type" key use "name" as the label. Otherwise "TabName" is
                // used.
                String TabName = (currMapPageItems.get("type") == null) ? currMapPageItems.get("name") : currMapPageItems.get("TabName");

                addTab(TabName, intent, noOfTabs - 1);
            }
        }

        Utils.Logv("noOfTabs", "noOfTabs" + noOfTabs);

        // With zero or one tab, the tab strip is hidden and the content is padded only by the top
        // bar height.
        if(noOfTabs<=1) {
            Utils.Logv("noOfTabs1", "noOfTabs"+noOfTabs);
            hideTab();
        } else {
            setLayoutParams();
        }

        Utils.Logd("noOfTabs :: " + noOfTabs, "logxx");
        setTabWidth();
        setTabSpace();
        // The listener is attached after all tabs are added, so the TabHost selecting tab 0 while
        // tabs are added does not reach gotoTab.
        tabHost.setOnTabChangedListener(onTabChabnge);
    }

    private void hideTab(){
        llTabsContainer.setVisibility(View.GONE);
        fTabcontent.setPadding(0, PapyrusConst.layoutHeights.getTopBarHeight(), 0, 0);
    }

    private void setTabSpace() {
        int childCount = tabWidget.getChildCount();
        // Each indicator gets TAB_WIDTH and a 1 px left margin. The existing params are changed in
        // place, so requestLayout is needed to apply them.
        for (int x = 0; x < childCount; x++) {
            LinearLayout.LayoutParams linearparams = (LinearLayout.LayoutParams) tabWidget.getChildAt(x)
                    .getLayoutParams();

            linearparams.width = TAB_WIDTH;
            linearparams.setMargins(TABS_MARGIN, 0, 0, 0);
        }

        tabWidget.requestLayout();

    }

    private void addTab(String labelId, Intent content, int id) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.ff03tabs, null, false);
        PTextView tvTabTitle = (PTextView) view.findViewById(R.id.tvTabTitle);
        tvTabTitle.setText(labelId);
        // INVISIBLE hides the label but keeps its space, so the indicator's size does not change.
        tvTabTitle.setVisibility((showText) ? View.VISIBLE : View.INVISIBLE);
        view.setId(id);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + noOfTabs).setIndicator(view).setContent(content);
        tabHost.addTab(tabSpec);
        // Tab 0 is drawn active and the others inactive, matching the TabHost's default current
        // tab.
        boolean currentStatus = id == 0 ? true : false;
        changeTabUI(id, currentStatus);

    }

    private void parseTabContent() {
        // Element 0 is the page list, element 1 is an optional instance id that overrides the
        // intent's, and element 2 is a 1-based start page.
        Object[] pageDetails = FFUtils.getArrayPagesList(contentFile, componentData.getXmlParser());
        arrPageList = (ArrayList<HashMap<String, String>>) pageDetails[0];
        Object ii = pageDetails[1];
        if(ii != null) instanceId = (String) ii;
        // Converts the start page to a 0-based index. A page of 0 becomes -1, which onCreate
        // treats as "compute the first page".
        firstPageIndex = (Integer)pageDetails[2] - 1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ffHeader != null) {
            ffHeader.onDestroy();
        }
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The shared web client is given the application context rather than this activity.
        CustomWebClient.getInstance().setContext(FF03.mContext.getApplicationContext());

        if (ffHeader != null) {
            // The header resumes 50 ms after the activity resumes, not within onResume itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ffHeader.onResume();
                }
            }, 50);


        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Everything is recalculated only when rotation is allowed: screen size, header, tab
        // widths, and the arrow. The arrow animates from its old centre to the selected tab's new
        // centre.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {

            setCurrentScreenDimensions();
            ffHeader.onConfigurationChanged();

            if (noOfTabs > 0) {
                setTabWidth();
                setTabSpace();
                if (currentTabIndex != -1)
                    setArrowLeft(currentTabIndex);
            }
        }
    }


}
