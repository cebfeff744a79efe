/*
 * Turns a list of banner maps into ViewPager pages and decides what happens when a page is tapped.
 * For each page, instantiateItem reads the BackgroundImage, ForegroundImage and Background keys.
 * It asks getImageHeight what height to request, rewrites image URLs through getBannerImageUrl,
 * and loads them with GlideLib into two stacked image views that share one progress bar. A tap
 * passes the page index to onItemClick, which parses PromotionUrl and then starts a details, title
 * or tag listing screen, hands the URL to CustomWebClient, or opens an external browser. The
 * banner type, set by the four-argument constructor or setBannerType, changes both the requested
 * image heights and the view heights, and two AsyncTask subclasses share one lazily built progress
 * dialog.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class BannerPagerAdapter extends PagerAdapter implements GlideListener {

    /**
     * Each map is one page; getCount and onItemClick both index into this list, so it must not be
     * null.
     */
    private ArrayList<HashMap<String, String>> arrBooks;
    private LayoutInflater inflator;
    private final String TAG = "BannerPagerAdapter";

    private Context mContext;

    /**
     * Looked up by book id when the details screen is opened; may be null, in which case details
     * start without a TitleObject.
     */
    private HashMap<String, TitleObject> mapTitles;
    /**
     * Built on the first showLoader call and reused by every later task, so at most one dialog is
     * created per adapter.
     */
    private ProgressDialog pdDialog = null;
    /**
     * Null or empty means a standard banner; "divider" and "fulllengthbanner", compared ignoring
     * case, change both the requested image height and the view height.
     */
    private String bannerType = null;

    /**
     * This form leaves bannerType null, so image heights come only from the processparams query
     * value.
     */
    public BannerPagerAdapter(Context context, ArrayList<HashMap<String, String>> arrBooks,
            HashMap<String, TitleObject> mapTitles) {

        this.mContext = context;
        this.arrBooks = arrBooks;
        this.mapTitles = mapTitles;
        this.inflator = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public BannerPagerAdapter(Context context, ArrayList<HashMap<String, String>> arrBooks, HashMap<String, TitleObject> mapTitles, String bannerType) {

        this.mContext = context;
        this.arrBooks = arrBooks;
        this.mapTitles = mapTitles;
        this.inflator = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bannerType = bannerType;


    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Swaps in the caller's list reference, and the pager then recounts pages from the new list.
     */
    public void notifyDataSetChanged(ArrayList<HashMap<String, String>> arrBooks) {
        this.arrBooks = arrBooks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrBooks.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflated without a parent so that the page is attached only by the addView call below;
        // destroyItem removes it again.
        FrameLayout itemView = (FrameLayout) inflator.inflate(
                R.layout.banner_item_view, null);

        ImageView ivBackGround = (ImageView) itemView
                .findViewById(R.id.ivBackGround);
        ImageView ivForeGround = (ImageView) itemView
                .findViewById(R.id.ivForeGround);


        ProgressBar progressBar = (ProgressBar) itemView
                .findViewById(R.id.progressBar);

        HashMap<String, String> mapBanners = arrBooks.get(position);

        // Missing image keys become empty strings so the equals checks below can run without null
        // tests.
        String backGroundImage = mapBanners.get("BackgroundImage") != null ? mapBanners
                .get("BackgroundImage") : "";

        String foreGroundImage = mapBanners.get("ForegroundImage") != null ? mapBanners
                .get("ForegroundImage") : "";

        // Stays null when the key is absent; it is used only when there is no background image,
        // and it passes through Utils.validateColor first.
        String backGroundColor = null;
        if (mapBanners.containsKey("Background")) {

            backGroundColor = mapBanners.get("Background");

        }

        int resBannerBgHeight = 0;
        int resBannerFgHeight = 0;

        // A height of -1 means the URL carries scaleimage and is used unchanged; any other value,
        // including 0, is appended as newdimension. For example, with no banner type and no
        // processparams, height 0 on a 1080 pixel wide screen turns img.png into
        // img.png?newdimension=0X1080.
        if (!backGroundImage.equals("")) {

            resBannerBgHeight = getImageHeight(backGroundImage);

            if (resBannerBgHeight != -1) {
                Utils.Logd("bannerImage", "bannerImage_bgImage_before :" + backGroundImage);
                backGroundImage = getBannerImageUrl(backGroundImage, resBannerBgHeight);

            }

            Utils.Logd("bannerImage_residzed", "bannerImage_residzed_resBannerBgHeight :" + resBannerBgHeight);
            Utils.Logd("bannerImage_residzed", "bannerImage_residzed :" + backGroundImage);

        }

        if (!foreGroundImage.equals("")) {
            resBannerFgHeight = getImageHeight(foreGroundImage);

            if (resBannerFgHeight != -1) {
                foreGroundImage = getBannerImageUrl(foreGroundImage, resBannerFgHeight);
            }

            Utils.Logd("bannerImage", "bannerImage_resBannerFgHeight :" + resBannerFgHeight);
            Utils.Logd("bannerImage", "bannerImage_foreGroundImage :" + foreGroundImage);

        }

        // Both loads pass the same progress bar and this adapter as listener. When there is no
        // background image, the bar is hidden at once and a solid colour fills the background view
        // instead.
        if (!TextUtils.isEmpty(backGroundImage)) {
            GlideLib glideLib = new GlideLib(mContext);
            glideLib.setTitleImgUrl(backGroundImage);
            glideLib.setProgressBar(progressBar);
            glideLib.loadImageInto(ivBackGround, this);
        } else {
            ivBackGround.setBackgroundColor(Color.parseColor(Utils
                    .validateColor(backGroundColor)));
            progressBar.setVisibility(View.GONE);
        }

        // Divider pages are forced to the top bar height and full length pages to the whole
        // display height; other types keep the layout's heights. requestLayout is needed because
        // the params are changed in place.
        if (!TextUtils.isEmpty(bannerType)) {

            if (bannerType.equalsIgnoreCase("divider")) {

                ivBackGround.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
                ivBackGround.requestLayout();
                ivForeGround.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
                ivForeGround.requestLayout();


            } else if (bannerType.equalsIgnoreCase("fulllengthbanner")) {

                ivBackGround.getLayoutParams().height = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
                ivBackGround.requestLayout();
                ivForeGround.getLayoutParams().height = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
                ivForeGround.requestLayout();

            }

        }

        if (!TextUtils.isEmpty(foreGroundImage)) {

            GlideLib glideLib = new GlideLib(mContext);
            glideLib.setTitleImgUrl(foreGroundImage);
            glideLib.setProgressBar(progressBar);
            glideLib.loadImageInto(ivForeGround, this);
        }

        // The listener captures only the index, so onItemClick reads whatever list is current at
        // tap time.
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onItemClick(position);

            }
        });

        container.addView(itemView);



        return itemView;
    }

    // Returns -1 when the url asks for its own scaling, otherwise the height to request
    private int getImageHeight(String url) {
        int resBannerBgHeight = 0;

        Utils.Logd("bannerImage","bannerImage_url " + url);
        String bgImageQryStrng = Utils.getQueryStringFromImageUri(url);
        Utils.Logd("bannerImage","bannerImage_bgImageQryStrng " + bgImageQryStrng);
        HashMap hMapBannerImage = Utils.getQueryStringMap(bgImageQryStrng);

        // Without scaleimage, the banner type decides first: divider requests the top bar height,
        // fulllengthbanner requests the display height minus the top bar height, and any other
        // non-empty type leaves 0.
        if (!hMapBannerImage.containsKey("scaleimage")) {

            if (!TextUtils.isEmpty(bannerType)) {

                if (bannerType.equalsIgnoreCase("divider")) {

                    resBannerBgHeight = PapyrusConst.layoutHeights.getTopBarHeight();

                } else if (bannerType.equalsIgnoreCase("fulllengthbanner")) {

                    resBannerBgHeight = DisplayUtils.CURRENT_DISPLAY_HEIGHT - PapyrusConst.layoutHeights.getTopBarHeight();

                }


            } else {


                // For a plain banner, processparams of the form aXb sets the height to
                // SCREEN_WIDTH * a / b with integer division, where a is the text before the first
                // X and b is the digits after it. For example, 400X1200 on a 1080 pixel screen
                // gives 1080 * 400 / 1200 = 360. A value with no X or no digits after it throws an
                // unchecked exception, and without processparams the result stays 0.
                if (hMapBannerImage.containsKey("processparams")) {

                    String bannerImageRatio = hMapBannerImage
                            .get("processparams").toString();

                    String bannerImageHeight = bannerImageRatio.substring(
                            0, bannerImageRatio.indexOf("X"));
                    String bannerImageWidth = bannerImageRatio.substring(
                            bannerImageRatio.indexOf("X") + 1)
                            .replaceAll("[^0-9]", "");

                    int intbannerImageHeight = Integer
                            .parseInt(bannerImageWidth);
                    int intbannerImageWidth = Integer
                            .parseInt(bannerImageHeight);

                    int intScreenWidth = PapyrusConst.SCREEN_WIDTH;

                    int calBannerImgHeight = (intScreenWidth
                            * intbannerImageWidth / intbannerImageHeight);

                    resBannerBgHeight = calBannerImgHeight;

                    Utils.Logd("bannerImage", "bannerImage_bgImageQryStrng " + bgImageQryStrng);
                    Utils.Logd("bannerImage", "bannerImage_hMapBannerImage " + hMapBannerImage);
                    Utils.Logd("bannerImage", "bannerImage_bannerImageRatio :" + bannerImageRatio);
                    Utils.Logd("bannerImage", "bannerImage_bannerImageHeight :" + bannerImageHeight + "bannerImageWidth :" + bannerImageWidth);
                    Utils.Logd("bannerImage", "bannerImage_calBannerImgHeight :" + calBannerImgHeight);
                }

            }


        } else {

            resBannerBgHeight = -1;

        }

        return resBannerBgHeight;

    }

    private String getBannerImageUrl(String url, int height) {

        String param1 = "?";

        if (url.indexOf("?") > 0) {
            param1 = "&";
        }

        param1 += "newdimension=";

        int screenWidth = PapyrusConst.SCREEN_WIDTH;

        param1 += height + "X" + screenWidth;

        return url + param1;
    }

    /**
     * mContext is cast to Activity without a check, so the adapter must be built with an Activity;
     * nothing is shown while that activity is finishing.
     */
    private void showLoader() {

        Utils.Logd("ZEST", "showLoader");

        if (!((Activity) mContext).isFinishing()) {
            if (pdDialog == null) {
                pdDialog = Utils.getNewProgressDialog(mContext, "Loading...",
                        false, false);
            }

            pdDialog.show();
        }

    }

    /**
     * Cancels and dismisses the shared dialog only while the activity is not destroyed; the dialog
     * object is kept so the next showLoader reuses it.
     */
    private void hideLoader() {
        Utils.Logd("ZEST", "hideLoader");

        if (mContext != null && !((Activity) mContext).isDestroyed()) {

            if (pdDialog != null) {
                pdDialog.cancel();
                pdDialog.dismiss();
            }
        }
    }

    /**
     * A missing map or a missing PromotionUrl does nothing, and a URL that java.net.URI rejects is
     * logged and ignored.
     */
    private void onItemClick(int position) {

        HashMap<String, String> mapBanners = arrBooks.get(position);

        if (mapBanners == null) {
            return;
        }

        String url = mapBanners.get("PromotionUrl");

        // Spaces become + so that java.net.URI accepts the string; URLDecoder later turns them
        // back into spaces in tag keys.
        url = url != null ? url.replaceAll(" ", "+") : null;

        if (url != null && url.toLowerCase().startsWith("www.")) {
            url = "http://" + url;

        }

        if (url != null) {

            URI uri = null;
            Uri uri2 = null;
            try {
                uri = new URI(url);
                uri2 = Uri.parse(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            if (uri == null) {
                return;
            }

            String scheme = uri.getScheme();
            String host = uri.getHost();

            // papertrell URLs are routed by host, and getPath cuts their path to its first
            // segment, which holds the book reference for navigatetotitle.
            if (scheme != null
                    && scheme.equalsIgnoreCase("papertrell")) {

                String path = uri.getPath();
                path = getPath(path);

                if (host != null
                        && host.equalsIgnoreCase("navigatetotitle")) {

                    String strOpnFull = uri2.getQueryParameter("openfull");
                    String strTitleId = null;
                    Boolean openfull = false;

                    if ((strOpnFull != null) && strOpnFull.equalsIgnoreCase("")) {
                        openfull = Boolean.parseBoolean(strOpnFull);
                    }

                    // The path segment goes through the two Utils ISBN helpers to give the id used
                    // for both the details screen and the download status lookup.
                    strTitleId = Utils.getBookIDWithISBN(path);
                    String bookId = Utils.getISBNBookId(strTitleId);
                    // BANNER_CLICK_ACTION picks the route. OPEN_DETAILS and any other action show
                    // details, while OPEN_TITLE opens the book only when login is not forced and
                    // the first status field equals 2.
                    if (BookShelfTheme.BANNER_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_DETAILS) {

                        new startDetailViewActivityAsync(bookId, openfull).execute();

                    } else if (BookShelfTheme.BANNER_CLICK_ACTION == BookShelfTheme.EnumClickAction.OPEN_TITLE) {

                        // When a forced login applies, the details screen is shown and the title
                        // is not opened.
                        if (CustomBookShelfUtils.doShowFoceLogin(mContext,
                                EnumForceLogin.OPENTITLE)) {
                            new startDetailViewActivityAsync(bookId, openfull)
                                    .execute();
                            return;
                        }

                        String strStatusParams[] = CustomBookShelfUtils
                                .getDownloadedBooksStatus((PapyrusBaseLibraryActivity) mContext, bookId);

                        // The first status element must be an integer string, or parseInt throws.
                        int status = Integer.parseInt(strStatusParams[0]);

                        if (status == 2) {

                            String strBookURI = "papertrell://navigatetobook/" + bookId;
                            PapyrusConst.CURRENT_BOOK_ID = "";
                            new openTitleAsync(strBookURI).execute();

                        } else {

                            new startDetailViewActivityAsync(bookId, openfull).execute();

                        }

                    } else {
                        new startDetailViewActivityAsync(bookId, openfull).execute();
                    }

                } else if (host != null
                        && host.equalsIgnoreCase("navigatetotitles")) {

                    String decodeTagKey = "";
                    try {
                        decodeTagKey = URLDecoder.decode(url.substring(url.lastIndexOf("/") + 1),
                                "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("tagKey",
                            decodeTagKey);

                    bundle.putString(
                            "activityType",
                            "alltitles");

                    Intent newIntent;

                    // Online themes list the tagged titles in AllTitlesActivity and offline ones
                    // in LibraryActivity; both receive the same bundle under BundleExtra.
                    if (BookShelfTheme.IS_ONLINE) {
                        newIntent = new Intent(mContext,
                                AllTitlesActivity.class);

                    } else {
                        newIntent = new Intent(mContext,
                                LibraryActivity.class);
                    }

                    newIntent.putExtra(
                            "BundleExtra",
                            bundle);

                    mContext.startActivity(newIntent);

                } else {

                    // Any other papertrell host is passed to CustomWebClient as the whole URL.
                    CustomWebClient.getInstance().processUrl(mContext, url,
                            null, null);

                }

            }

            // This check runs separately from the papertrell branch; only http and https schemes
            // reach the external browser.
            if (scheme != null && (scheme.equalsIgnoreCase("http")
                    || scheme.equalsIgnoreCase("https"))) {
                startExternalBrowser(url);
            }

        }

    }

    /**
     * Starts the browser screen by class name through the base library, with the URL under
     * browserUrl.
     */
    private void startExternalBrowser(String url) {

        Bundle bundle = new Bundle();
        bundle.putString("browserUrl", url);

        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
                "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser",
                bundle);
    }

    /**
     * Returns the first path segment, trimmed: /978123/extra splits into an empty string, 978123
     * and extra, so 978123 is returned. A null path, or one with nothing after the leading slash,
     * gives an empty string.
     */
    private String getPath(String url) {

        if (url == null) {
            return "";
        }

        String value = "";

        String strSplitter[] = url.split("/");

        if (strSplitter.length > 1) {
            value = strSplitter[1];
            value = value.trim();
        }

        return value;

    }

    /**
     * The three Glide callbacks only log; the adapter does not react to load results.
     */
    @Override
    public void onLoadingStarted() {

        Utils.Logd(TAG, "onLoadingStarted");
    }

    @Override
    public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView ivImage) {
        Utils.Logd(TAG, "onLoadingFailed");
    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int height, int width) {

        Utils.Logd(TAG, "onLoadingComplete");

    }

    /**
     * Shows the shared dialog before running, calls startDetailViewActivity from doInBackground
     * with the TitleObject for bookId when mapTitles exists, then hides the dialog in
     * onPostExecute.
     */
    class startDetailViewActivityAsync extends AsyncTask<String, Integer, Boolean> {

        String bookId = "";
        Boolean openFull = false;

        public startDetailViewActivityAsync(String bookId) {
            this.bookId = bookId;
        }

        public startDetailViewActivityAsync(String bookId, Boolean openFull) {
            this.bookId = bookId;
            this.openFull = false;
            this.openFull = openFull;
        }

        @Override
        protected void onPreExecute() {

            showLoader();
        }

        @Override
        protected void onPostExecute(Boolean isBundle) {
            hideLoader();

        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            // mapTitles.get still returns null when the id is not a key of the map.
            if (mapTitles != null) {
                CustomBookShelfUtils.startDetailViewActivity(mContext, bookId,
                        mapTitles.get(bookId), null);
            } else {
                CustomBookShelfUtils.startDetailViewActivity(mContext, bookId, null, null);
            }

            return true;
        }
    }

    /**
     * Handles the dialog the same way as startDetailViewActivityAsync, but passes the stored
     * papertrell URI to CustomWebClient in the background.
     */
    class openTitleAsync extends AsyncTask<String, Integer, Boolean> {

        String strBookURI = "";

        public openTitleAsync(String url) {
            this.strBookURI = url;
        }

        @Override
        protected void onPreExecute() {

            showLoader();
        }

        @Override
        protected void onPostExecute(Boolean isBundle) {
            hideLoader();
        }

        @Override
        protected Boolean doInBackground(String... arg0) {

            CustomWebClient.getInstance().processUrl(mContext, strBookURI,
                    null, null);

            return true;
        }
    }


    /**
     * No pager state is saved, so pages are rebuilt from the current list after a restore.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }


    /**
     * Affects only pages instantiated afterwards; pages that already exist keep their sizes until
     * they are recreated.
     */
    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;
    }
}
