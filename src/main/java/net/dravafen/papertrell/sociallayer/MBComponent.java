/*
 * A horizontal LinearLayout showing three icon-and-count pairs whose numbers and highlight states
 * are read from MBConst's static fields. refreshCounts runs MBlurbUtils.getAllCommentsCount off
 * the main thread, redraws from MBConst and, when an MBParams with a WebView and callback is set,
 * passes the counts to that JavaScript function. A static currentInstance points at the last bar
 * set up, resumed or given page details, so static callers such as reloadWebView and
 * getCurrentInstance can reach it; onDestroy clears it. Clicks and the start methods launch
 * activities with the instance id and page title as extras.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.ShareHorizontalScroolView;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The social bar of a page: like, love and comment counts of one content instance. A tap opens
 * the like / love / comment popup (MBComponentDialog). It also opens the comments screen, the
 * sign-in screen, the newsletter sign-up and the share selector for the in-book links, and
 * answers "stats" links by calling the page's onSuccess JavaScript with the counts.
 */
public class MBComponent extends LinearLayout implements View.OnClickListener {

    /** The library screen whose downloaded books belong to the signed-in user. */
    public static PapyrusBaseLibraryActivity baseLibraryActivity = null;

    /**
     * Only one bar is reachable this way; a bar set up later replaces the earlier one here, and
     * onDestroy clears the field only if it still points at the bar being destroyed.
     */
    private static MBComponent currentInstance = null;

    private Context mContext;
    /**
     * Never null once set: initMBComponent and setPageDetails turn null into "", so the equals
     * calls on it cannot throw.
     */
    private String instanceId = "";
    private String pageTitle = "";
    /**
     * Carries the calling WebView and JavaScript callback name; may be null, and every use checks
     * for that.
     */
    private MBParams mbParams = null;

    private ImageView ivLike, ivLove, ivComment;
    private PTextView tvLikeCount, tvLoveCount, tvCommentCount;
    /**
     * Set by onDestroy and checked when fetched counts arrive, so a fetch that finishes late does
     * not update a destroyed bar.
     */
    private boolean isDestroyed = false;

    public MBComponent(Context context, String instanceId, String pageTitle) {
        this(context, instanceId, pageTitle, null);
    }

    /**
     * The views are built before initMBComponent, so any fetch it starts finds them ready; until
     * that fetch returns, the bar shows whatever MBConst held from the last one.
     */
    public MBComponent(Context context, String instanceId, String pageTitle, MBParams mbParams) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        buildControls(context);
        setOnClickListener(this);
        initMBComponent(context, instanceId, pageTitle, mbParams);
    }

    /**
     * The component last set up for this instance id, or null.
     */
    public static MBComponent getCurrentInstance(String instanceId, MBParams mbParams) {
        // Returns only a live bar whose id equals the given one (null counts as ""), and swaps in
        // the new mbParams so later count results reach the new caller; with a live bar for "p7",
        // asking for "p7" returns it and asking for "p8" returns null.
        if (currentInstance != null && !currentInstance.isDestroyed
                && currentInstance.instanceId.equals(instanceId == null ? "" : instanceId)) {
            currentInstance.mbParams = mbParams;
            return currentInstance;
        }
        return null;
    }

    /**
     * Also used to reuse an existing bar for another page: it revives a destroyed bar, replaces
     * its params and makes it the current one.
     */
    public void initMBComponent(Context context, String instanceId, String pageTitle, MBParams mbParams) {
        this.mContext = context;
        this.instanceId = instanceId == null ? "" : instanceId;
        this.pageTitle = pageTitle == null ? "" : pageTitle;
        this.mbParams = mbParams;
        this.isDestroyed = false;
        currentInstance = this;

        // Any other context leaves the static field as it was, so it may still refer to an earlier
        // library screen.
        if (context instanceof PapyrusBaseLibraryActivity) {
            baseLibraryActivity = (PapyrusBaseLibraryActivity) context;
        }
        MBlurbUtils.mbIsUserLoggedIn(context);

        // Counts are fetched here only for a stats link; otherwise the first fetch waits for
        // onAttachedToWindow or onResume.
        if (mbParams != null && MBParams.ACTION_STATS.equalsIgnoreCase(mbParams.getCallBackActionType())) {
            refreshCounts();
        }
    }

    /**
     * mbParams is kept, so a stats callback set earlier also receives the new page's counts.
     */
    public void setPageDetails(String instanceId, String pageTitle) {
        this.instanceId = instanceId == null ? "" : instanceId;
        this.pageTitle = pageTitle == null ? "" : pageTitle;
        currentInstance = this;
        refreshCounts();
    }

    /**
     * Making this bar current again lets reloadWebView reach it after another screen has replaced
     * the static field.
     */
    public void onResume() {
        currentInstance = this;
        refreshCounts();
    }

    /**
     * A running fetch is not cancelled; its result is dropped by the isDestroyed check in
     * refreshCounts.
     */
    public void onDestroy() {
        isDestroyed = true;
        if (currentInstance == this) {
            currentInstance = null;
        }
    }

    /**
     * Lets the page that asked for the counts show fresh ones after a like, love or comment.
     */
    public static void reloadWebView() {
        if (currentInstance != null && !currentInstance.isDestroyed) {
            currentInstance.refreshCounts();
        }
    }

    /**
     * Reads register/GetProfileDetails: its DisplayName goes to MBConst.MB_DISPLAY_NAME.
     */
    public static String getDocNodeValue(InputStream is) {
        // With no stream the stored display name is returned unchanged.
        if (is == null) {
            return MBConst.MB_DISPLAY_NAME;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Rejects documents carrying a DOCTYPE; a parser that does not know this feature
                // throws, which is ignored so that parsing still runs with its defaults.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            Document doc = factory.newDocumentBuilder().parse(is);
            NodeList names = doc.getElementsByTagName("DisplayName");
            // Only the first DisplayName is used, trimmed; when it is missing or parsing fails,
            // the previous MBConst value stays and is returned.
            if (names.getLength() > 0 && names.item(0).getTextContent() != null) {
                MBConst.MB_DISPLAY_NAME = names.item(0).getTextContent().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed on every path, including a parse failure.
                is.close();
            } catch (Exception ignored) {
            }
        }
        return MBConst.MB_DISPLAY_NAME;
    }

    @Override
    public void onClick(View v) {
        // When the check returns false, nothing is tracked and no popup is opened.
        if (!Utils.checkNetworkAndShowToast(mContext, true)) {
            return;
        }
        MBlurbUtils.TrackEvent(MBFlurryParams.DD_CLICKED, instanceId, mContext);
        Intent intent = new Intent(mContext, MBComponentDialog.class);
        // Intent extras are looked up by exact key, so a receiving screen must read this same
        // spelling.
        intent.putExtra("instnaceId", instanceId);
        intent.putExtra("contextName", pageTitle);
        startActivity(intent);
    }

    /**
     * Opens the comments of this instance (all comments when it has none).
     */
    public void startMBHomeScreen() {
        startMBHomeScreen(CommentsHome.SCREEN_COMMENT, null);
    }

    /**
     * screen: 1 likes, 2 loves, 3 comments, 4 write a comment (prefilled with userActionText).
     */
    public void startMBHomeScreen(int screen, String userActionText) {
        Intent intent = new Intent(mContext, CommentsHome.class);
        intent.putExtra(CommentsHome.SCREEN_TYPE_KEY, screen);
        intent.putExtra("instnaceId", instanceId);
        intent.putExtra("pageTitle", pageTitle);
        // The title is sent under two keys so it can be read under either one.
        intent.putExtra("contextName", pageTitle);
        intent.putExtra("userActionText", userActionText);
        startActivity(intent);
    }

    /**
     * Signs the user up for the shelf's newsletter, then calls the page's onSuccess JavaScript.
     */
    public void startNewsLetterSignUp(Context context, final String newsLetterType) {
        // Read before the background task starts, so a later change of mbParams does not redirect
        // this callback.
        final WebView webView = mbParams == null ? null : mbParams.getWVCaller();
        final String callback = mbParams == null ? null : mbParams.getCallBackFunction();
        if (!Utils.checkNetworkAndShowToast(context, true)) {
            return;
        }
        final Context appContext = context;
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                MBlurbUtils.TrackEvent(MBFlurryParams.NEWSLETTER_SIGNUP, instanceId, appContext);
                // A null response is the only sign of failure; the body is never read, only
                // closed.
                InputStream response = new SocialLayer().setNewsLetterSignUp(newsLetterType == null ? "" : newsLetterType,
                        MBConst.ACCESS_TOKEN);
                if (response == null) {
                    return false;
                }
                try {
                    response.close();
                } catch (Exception ignored) {
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean signedUp) {
                if (signedUp) {
                    // The preference file is named after the package plus ".newsletter", and both
                    // flags are set to true in one synchronous commit.
                    appContext.getSharedPreferences(appContext.getPackageName() + ".newsletter", Context.MODE_PRIVATE)
                            .edit().putBoolean("News_Letter_SignedUp", true).putBoolean("ALREADY_SHOWN_NEWSLETTER", true).commit();
                    if (webView != null && !TextUtils.isEmpty(callback)) {
                        // This callback is called with no arguments, unlike the one in
                        // refreshCounts that receives the counts.
                        Utils.callJavascript(webView, "javascript:" + callback + "();");
                    }
                } else {
                    Utils.showToast(appContext, appContext.getResources().getString(R.string.str_some_error_occurred_msg));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the sign-in screen of this app type; "hideSkip" of the link hides its skip option.
     */
    public void startSignInScreen(MBParams params) {
        // Without params the skip option stays visible.
        boolean hideSkip = params != null && params.getHideSkip();
        // The screen is chosen by comparing two string resources, so the app type is fixed by the
        // build's resources.
        boolean isBookShelf = mContext.getResources().getString(R.string.curr_app_type)
                .equals(mContext.getResources().getString(R.string.app_type_book_shelf));
        Intent intent;
        if (isBookShelf) {
            intent = new Intent(mContext, LoginLandingPage.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("", hideSkip);
            intent.putExtra("BundleExtra", bundle);
        } else {
            intent = new Intent(mContext, MBRegisterHome.class);
            intent.putExtra(MBRegisterHome.HIDE_SKIP, hideSkip);
        }
        intent.putExtra("instnaceId", instanceId);
        intent.putExtra("contextName", pageTitle);
        startActivity(intent);
    }

    /**
     * A row of the apps that can share text (and "More" for the system chooser); the chosen app
     * gets the link's text, share URL and image.
     */
    public void showCustomShareSelector(HashMap<String, Object> mapQuery, String imageUrl, WebView webView) {
        // A map passed in is changed in place: the image URL is added under "imageurl" only when
        // that key is absent and the URL is not empty.
        HashMap<String, Object> query = mapQuery == null ? new HashMap<String, Object>() : mapQuery;
        if (!query.containsKey("imageurl") && !TextUtils.isEmpty(imageUrl)) {
            query.put("imageurl", imageUrl);
        }

        PackageManager pm = mContext.getPackageManager();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        List<ResolveInfo> resolved = pm.queryIntentActivities(shareIntent, 0);

        List<String> packages = new ArrayList<String>();
        List<ResolveInfo> resInfos = new ArrayList<ResolveInfo>();
        for (ResolveInfo info : resolved) {
            String packageName = info.activityInfo.packageName;
            // Keeps the first activity of each package and leaves out this app itself, so each
            // other app appears once in the row.
            if (!packages.contains(packageName) && !packageName.equals(mContext.getPackageName())) {
                packages.add(packageName);
                resInfos.add(info);
            }
        }
        // "More" is paired with a null ResolveInfo, so both lists keep the same length and the
        // same index refers to the same entry in each.
        packages.add("More");
        resInfos.add(null);

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        HorizontalScrollView scroller = new HorizontalScrollView(mContext);
        ShareHorizontalScroolView shareView = new ShareHorizontalScroolView(mContext, packages, resInfos, query, webView);
        scroller.addView(shareView);
        dialog.setContentView(scroller);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, otherwise
     * startActivity throws.
     */
    private void startActivity(Intent intent) {
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    private void buildControls(Context context) {
        // Converts dp to pixels and truncates; on a 2.0 density screen 22 dp gives 44 px and 6 dp
        // gives 12 px, and at 1.5 it gives 33 px and 9 px.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22,
                context.getResources().getDisplayMetrics());
        int gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                context.getResources().getDisplayMetrics());

        ivLike = addIcon(context, R.drawable.iconsocial_med_like_normal, iconSize);
        tvLikeCount = addCount(context, gap);
        ivLove = addIcon(context, R.drawable.iconsocial_med_love_normal, iconSize);
        tvLoveCount = addCount(context, gap);
        ivComment = addIcon(context, R.drawable.iconsocial_big_comment_normal, iconSize);
        // The last count gets no right margin, so there is no trailing gap after the comment
        // count.
        tvCommentCount = addCount(context, 0);
        // Fills the views from MBConst's current values straight away, before any fetch.
        showCounts();
    }

    private ImageView addIcon(Context context, int drawable, int size) {
        ImageView iv = new ImageView(context);
        iv.setImageResource(drawable);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iv, new LayoutParams(size, size));
        return iv;
    }

    private PTextView addCount(Context context, int rightMargin) {
        PTextView tv = new PTextView(context, null);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // white with a dark outline: readable on the dark headers and the light pages that hold the bar
        tv.setTextColor(Color.WHITE);
        tv.setShadowLayer(3, 0, 0, Color.BLACK);
        // Four raw pixels, not scaled by screen density.
        tv.setPadding(4, 0, 0, 0);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = rightMargin;
        addView(tv, params);
        return tv;
    }

    private void showCounts() {
        // These are shared static values, so the numbers shown are those of whichever instance any
        // bar fetched last.
        tvLikeCount.setText(String.valueOf(MBConst.tot_like_count));
        tvLoveCount.setText(String.valueOf(MBConst.tot_love_count));
        tvCommentCount.setText(String.valueOf(MBConst.tot_comments_count));
        ivLike.setImageResource(MBConst.IS_LIKE_USER_ACTIVE ? R.drawable.iconsocial_med_like_on : R.drawable.iconsocial_med_like_normal);
        ivLove.setImageResource(MBConst.IS_LOVE_USER_ACTIVE ? R.drawable.iconsocial_med_love_on : R.drawable.iconsocial_med_love_normal);
        ivComment.setImageResource(MBConst.IS_COMMENT_USER_ACTIVE ? R.drawable.iconsocial_big_comment_on : R.drawable.iconsocial_big_comment_normal);
    }

    /**
     * Fetches the counts in the background, shows them and, for a "stats" link, hands them to the
     * page's onSuccess function as {likes, loves, comments, isLiked, isLoved, isCommented}.
     */
    private void refreshCounts() {
        // Without a context or a network connection nothing is fetched and the old counts stay on
        // screen.
        if (mContext == null || !Utils.checkNetworkStatus(mContext)) {
            return;
        }
        // The id is captured here; if setPageDetails changes the page before the result arrives,
        // onPostExecute sees the mismatch and drops the stale result.
        final String countedInstance = instanceId;
        final WebView webView = mbParams == null ? null : mbParams.getWVCaller();
        final String callback = mbParams == null ? null : mbParams.getCallBackFunction();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The outcome is not returned; onPostExecute reads the counts back from MBConst.
                MBlurbUtils.getAllCommentsCount(countedInstance, MBConst.ACCESS_TOKEN, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (isDestroyed || !countedInstance.equals(instanceId)) {
                    return;
                }
                showCounts();
                if (webView != null && !TextUtils.isEmpty(callback)) {
                    // For example, 3 likes, 1 love, 0 comments and liked only give
                    // {"likes":3,"loves":1,"comments":0,"isLiked":true,"isLoved":false,"isCommented":false}.
                    String stats = "{\"likes\":" + MBConst.tot_like_count
                            + ",\"loves\":" + MBConst.tot_love_count
                            + ",\"comments\":" + MBConst.tot_comments_count
                            + ",\"isLiked\":" + MBConst.IS_LIKE_USER_ACTIVE
                            + ",\"isLoved\":" + MBConst.IS_LOVE_USER_ACTIVE
                            + ",\"isCommented\":" + MBConst.IS_COMMENT_USER_ACTIVE + "}";
                    Utils.callJavascript(webView, "javascript:" + callback + "(" + stats + ");");
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach fetches again, so adding the bar back to a layout updates its counts.
        refreshCounts();
    }
}
