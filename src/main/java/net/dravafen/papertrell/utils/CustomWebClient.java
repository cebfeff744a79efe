/*
 * Routes what a hosted WebView loads or clicks: encrypted EPUB pages and images are decrypted on
 * request, and link clicks are parsed into scheme and host and dispatched to screens, intents or
 * helper processors. shouldOverrideUrlLoading first lets the listener consume a URL, then
 * processUrl splits by scheme, and the app's own scheme goes to processNavigationUrl, which
 * dispatches by host. Helpers act through a weakly held Context that processUrl replaces on each
 * call, and through static PapyrusConst flags. After each page load, injected JavaScript turns
 * clicks on video and audio tags into file URLs carrying a playVideo or playAudio query, so they
 * return through the file-scheme branch.
 */
package net.dravafen.papertrell.utils;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import net.dravafen.papertrell.analytics.EventTrackingProcessor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.customviews.PAudioPlayer;
import net.dravafen.papertrell.glide.GlideUtils;

public class CustomWebClient extends WebViewClient {

    public static final String CLICK_TARGET_QUIZ = "quiz";

    /**
     * Set to each newly constructed client; getInstance returns it, or builds one with no context
     * or listener when none exists yet.
     */
    private static CustomWebClient customClient = null;

    /**
     * Held weakly so the client does not keep a screen alive; every helper calls get() on it, so a
     * collected or never-set context yields null at the point of use.
     */
    private WeakReference<Context> mContext = null;
    private WebClientListener clientListener = null;
    /**
     * Default context key for mblurb links; processIsBookmarked overwrites it with the link's
     * contextkey, so later links from this client use that value.
     */
    private String instanceID = null;
    /**
     * Shared by all clients; the pause and stop file-scheme actions, the completion listener and
     * releaseAudio all act on this one field.
     */
    private static MediaPlayer mAudioPlayer = null;

    private static GPSTracker gpsTracker = null;
    /**
     * Created on first use and cached statically for all clients; each call only swaps in the
     * clicked URI as data before starting it.
     */
    private static Intent skype_intent = null;
    private static Intent call_intent = null;
    /**
     * Fallback that opens the store listing when the call app cannot be started; also cached after
     * its first use.
     */
    private static Intent goToMarket = null;
    private ProgressDialog pd = null;

    /**
     * Query strings that select an action in processFileScheme, compared ignoring case; getJS
     * appends play_video and play_audio to media URLs so they land here.
     */
    private static final String play_audio = "playAudio";
    private static final String stop_audio = "stopAudio";
    private static final String pause_audio = "pauseAudio";
    private static final String play_video = "playVideo";
    /**
     * Appended to the WebView user agent as the key, a slash and the store name.
     */
    private static final String APP_STORE_KEY = "AppStore";


    /**
     * Registers itself as the shared instance and tags the listener's WebView user agent; a null
     * context leaves mContext null until setContext or processUrl sets one.
     */
    public CustomWebClient(Context context, boolean atLogin, String instanceID, WebClientListener listener) {
        customClient = this;
        try {
            // Any failure while reading settings or the store name is only printed, so
            // construction still completes.
            if (listener != null && listener.getWebView() != null)
                listener.getWebView().getSettings().setUserAgentString(listener.getWebView().getSettings().getUserAgentString() + " " + APP_STORE_KEY + "/" + PapyrusBaseLibraryActivity.getAppStoreName(context));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (context != null)
            this.mContext = new WeakReference<Context>(context);
        this.clientListener = listener;
        this.instanceID = instanceID;
    }

    /**
     * Returns this so it can be chained after getInstance.
     */
    public CustomWebClient setContext(Context context) {
        this.mContext = new WeakReference<>(context);
        return this;
    }

    /**
     * Only logs the description; the listener is not told of the error.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Utils.Logd("error webview", "error webview : " + description);
    }


    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }


    // Serves decrypted content for encrypted EPUB pages and images
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Interception applies only when both the encryption flag and the EPUB flag are set;
        // otherwise WebView loads the resource normally.
        if (BookShelfTheme.ENABLE_ENCRYPTION && PapyrusConst.IS_EPUB_BOOK) {
            EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils(mContext.get());
            // Matching is by substring anywhere in the URL, so chapter.xhtml matches on .xht and a
            // path with .png in a folder name also matches; other types such as stylesheets pass
            // through.
            if (url != null &&
                    (url.contains(".htm") || url.contains(".xht") || url.contains(".jht") || url.contains(".stm") || url.contains(".shtm") ||
                            url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg"))) {
                String mUrl = url.replace("file://", "");
                if (mUrl.contains("?"))
                    mUrl = mUrl.split("\\?")[0];

                if (mUrl.contains("#"))
                    mUrl = mUrl.split("#")[0];

                // A null result from the decryptor falls back to the default WebView handling for
                // this URL.
                WebResourceResponse webResourceResponse = encryptDecryptUtils.concealDecryptData(new File(Uri.decode(mUrl)));
                if (webResourceResponse != null) {
                    return webResourceResponse;
                } else {
                    return super.shouldInterceptRequest(view, url);
                }


            } else {
                return super.shouldInterceptRequest(view, url);
            }
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }


    /**
     * Request-object overload used on newer APIs; it reads the URL from request.getUrl() and
     * applies the same filter, path cleanup and fallback as the string overload.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (BookShelfTheme.ENABLE_ENCRYPTION && PapyrusConst.IS_EPUB_BOOK) {
            String url = request.getUrl().toString();
            EncryptDecryptUtils encryptDecryptUtils = new EncryptDecryptUtils(mContext.get());
            if (url != null &&
                    (url.contains(".htm") || url.contains(".xht") || url.contains(".jht") || url.contains(".stm") || url.contains(".shtm") ||
                            url.contains(".jpg") || url.contains(".png") || url.contains(".jpeg"))) {
                String mUrl = url.replace("file://", "");
                if (mUrl.contains("?"))
                    mUrl = mUrl.split("\\?")[0];

                if (mUrl.contains("#"))
                    mUrl = mUrl.split("#")[0];


                WebResourceResponse webResourceResponse = encryptDecryptUtils.concealDecryptData(new File(Uri.decode(mUrl)));
                if (webResourceResponse != null) {
                    return webResourceResponse;
                } else {
                    return super.shouldInterceptRequest(view, request);
                }
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    /**
     * The listener gets the first chance to consume the URL; otherwise IS_INTERNAL_LINK is raised
     * for gotToShelf, and processUrl's result tells WebView whether the URL was handled.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (clientListener != null && clientListener.onCustomOverrideUrl(view, url))
            return true;

        PapyrusConst.IS_INTERNAL_LINK = true;
        return processUrl(mContext.get(), url, null, instanceID);
    }

    /**
     * Returns true for every URL it handles or ignores so WebView does not load it itself; false
     * comes only from a parse failure, including a null URL, or a file URL whose query names no
     * action.
     */
    public boolean processUrl(Context context, String url, String imgSrc, String instanceID) {
        // Replaces the held context with the caller's, so every helper and the download task
        // started by this call use this one.
        this.mContext = new WeakReference<>(context);
        Utils.Logd("url processUrl", "url processUrl" + url);
        String scheme = "";
        String host = "";
        URI mUri = null;
        try {
            if (url != null && url.toLowerCase().startsWith("www.")) {
                url = "http://" + url;
            }
            if (!TextUtils.isEmpty(url)) {
                // The pipe is percent-encoded because URI.create rejects it as an illegal
                // character; without this, links whose context keys hold a|b pairs would fail to
                // parse and return false.
                url = url.replace("|", "%7C");
            }
            if (url.length() > 0 && url != null) {
                mUri = URI.create(url);
                scheme = mUri.getScheme();
                host = mUri.getHost();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Utils.Logd("scheme ", "scheme " + scheme + ": host :" + host + "::url :" + url);

        // A URL without a scheme, such as a relative link, is reported handled and otherwise
        // ignored.
        if (TextUtils.isEmpty(scheme))
            return true;
        // The app's own scheme is accepted bare or followed by the hyphen-stripped id of the
        // current book, current shelf or default shelf, ignoring case; an id ab-12 gives the
        // prefix plus ab12.
        if (scheme.equalsIgnoreCase("papertrell") ||
                scheme.equalsIgnoreCase("papertrell" + getIdWithoutHyphen(PapyrusConst.CURRENT_BOOK_ID)) ||
                scheme.equalsIgnoreCase("papertrell" + getIdWithoutHyphen(PapyrusConst.BOOK_SHELF_ID)) ||
                scheme.equalsIgnoreCase("papertrell" + getIdWithoutHyphen(BookShelfTheme.DEFAULT_BOOKSHELF_ID))) {
            return processNavigationUrl(context, url, host, mUri, imgSrc, instanceID);
        } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            // The .mp4 test is on the whole URL, so a query after the extension sends the link to
            // the browser screen instead of the video dialog.
            if (url.endsWith(".mp4")) {
                startVideoPlayer(url);
            } else {
                startExternalBrowser(url);
            }
            return true;
        } else if (scheme.equalsIgnoreCase("file")) {
            // Apart from parse failures this is the only branch that can return false, letting
            // WebView load a file URL that names no action.
            return processFileScheme(mUri);
        } else if (scheme.equalsIgnoreCase("mailto")) {
            processMailTo(url);
        } else if (scheme.equalsIgnoreCase("skype")) {
            openSkype(mUri);
        } else if (scheme.equalsIgnoreCase("tel")) {
            startCalling(mUri);
        }
        return true;
    }


    /**
     * Hands the path, parsed query and image URL to the shared internal-link handler. With both
     * path and instance id present it always proceeds; if either is null it needs a non-empty type
     * query value. A contextkey query value overrides the instance id, and the display name comes
     * from the listener or the app name, with null turned into an empty string.
     */
    private void processMblurbUrl(String path, HashMap<String, Object> queryHash, String imageUrl, String instanceID) {
        if (path == null || instanceID == null) {
            if (queryHash == null || !queryHash.containsKey("type"))
                return;
            if (TextUtils.isEmpty(queryHash.get("type").toString()))
                return;
        }
        String ctxInstanceId = instanceID;
        if (queryHash != null && queryHash.containsKey("contextkey")) {
            ctxInstanceId = (String) queryHash.get("contextkey");
        }

        String displayName = (clientListener == null ? PapyrusConst.APP_NAME : clientListener.getContextName());

        displayName = displayName == null ? "" : displayName;
        WebView webview = null;
        if (clientListener != null) {
            webview = clientListener.getWebView();
        }
        MblurbInternalLinkHandler mblurbInternalLinkObj = MblurbInternalLinkHandler.getInstance();
        mblurbInternalLinkObj.processMblurbInternalLink(mContext.get(), webview, path,
                queryHash, imageUrl, ctxInstanceId, displayName);

    }

    /**
     * Builds the GPS tracker on first call, keeps it statically for all clients, then reads
     * latitude and longitude.
     */
    private static void getGPSCoordinates(Context context, String funcCallback) {
        if (gpsTracker == null) {
            gpsTracker = new GPSTracker(context);
        }
        gpsTracker.getLatitude();
        gpsTracker.getLongitude();
    }

    /**
     * A fresh processor is built for each URL over the listener's WebView, which is null without a
     * listener; both the GlobalVariables and globalfiles hosts come here.
     */
    private void processGlobalVariables(String url) {
        WebView webview = null;
        if (clientListener != null) {
            webview = clientListener.getWebView();
        }
        GlobalVariableProcessor globalVar = new GlobalVariableProcessor(webview, mContext.get(), url);
        globalVar.process();
    }


    private void processTrackingEvents(String url) {
        new EventTrackingProcessor(mContext.get(), url).process();
    }

    /**
     * Acts only when the query carries a callback parameter.
     */
    private void processGpsCoordinates(URI URI) {
        HashMap<String, Object> qryMap = getQryMap(URI.getQuery());
        if (qryMap != null && qryMap.containsKey("callback")) {
            String funcCallback = qryMap.get("callback").toString();
            getGPSCoordinates(mContext.get(), funcCallback);
        }
    }

    /**
     * When the URI text has a question mark the raw query after it is used, so escapes stay
     * encoded until getQryMap decodes each value separately; getQuery would decode first, and an
     * escaped ampersand or equals sign inside a value would then split wrongly. Without a listener
     * the internal link is empty.
     */
    private void processNavigateToComponent(URI mUri, String path) {

        String internalLink = "";
        if (clientListener != null) {
            internalLink = clientListener.getInternalLink();
        }
        if (mUri.toString().contains("?")) {
            goToComponent(path, getQueryStringFromUri(mUri.toString()), internalLink);
        } else {
            goToComponent(path, mUri.getQuery(), internalLink);
        }
    }

    /**
     * Same query handling as processNavigateToComponent, but through skipToComponent, which adds
     * the switchtocomponent marker to the extras.
     */
    private void processSkipToComponent(URI mUri, String path) {
        String internalLink = "";
        if (clientListener != null) {
            internalLink = clientListener.getInternalLink();
        }
        if (mUri.toString().contains("?")) {
            skipToComponent(path, getQueryStringFromUri(mUri.toString()), internalLink);
        } else {
            skipToComponent(path, mUri.getQuery(), internalLink);
        }
    }

    /**
     * The path gives the book id and instance id, e.g. /BOOK1/inst gives BOOK1 and inst; the full
     * URL goes to NavigateToBook. Both navigatetobook and navigatetotitle hosts use this.
     */
    private void processNavigateToBook(URI mUri, String url) {
        String[] books = getBookDetails(mUri.getPath());
        goToBook(books[0], books[1], url);
    }

    /**
     * The filter tag is the text after the URL's last slash, decoded as UTF-8, e.g. a link ending
     * in /Kids%20Books gives Kids Books; the navigation type passed on is empty.
     */
    private void processNavigateToTitles(URI mUri, String url) {
        String filterTag = "";
        try {
            filterTag = url.substring(url.lastIndexOf("/") + 1);
            filterTag = URLDecoder.decode(filterTag, "utf-8");
        } catch (
                UnsupportedEncodingException e) {
            e.printStackTrace();
            filterTag = "";
        }
        gotoAlltitles(filterTag, "");
    }

    /**
     * Extras come from the raw query when there is one. A contextkey in the decoded query wins,
     * otherwise the listener's internal link, otherwise an empty string.
     */
    private void processExecuteInComponent(URI mUri, String path) {
        Bundle bundle = getExtras(mUri.toString().contains("?") ? getQueryStringFromUri(mUri.toString()) : mUri.getQuery());
        HashMap<String, Object> hashMap = getQryMap(mUri.getQuery());
        String instance = "";
        if (hashMap != null && hashMap.containsKey("contextkey"))
            instance = (String) hashMap.get("contextkey");
        else
            instance = clientListener != null ? clientListener.getInternalLink() : "";

        // Stored as contextKey with a capital K in the bundle, while the link's query key is
        // lowercase contextkey.
        bundle.putString("contextKey", instance);
        WebView webview = null;
        if (clientListener != null) {
            webview = clientListener.getWebView();
        }
        PapyrusBaseLibraryActivity.executeInComponent(mContext.get(), path, bundle, webview);
    }

    /**
     * The contextkey is written into the instanceID field, so it outlives this call and becomes
     * the default for later links. A key with more than two pipe-separated parts is cut to its
     * first two, e.g. a|b|c becomes a|b.
     */
    private void processIsBookmarked(URI mUri, String path) {
        WebView webview = null;
        if (clientListener != null) {
            webview = clientListener.getWebView();
        }
        Bundle bundle = getExtras(mUri.getQuery());
        HashMap<String, Object> hashMap = getQryMap(mUri.getQuery());
        if (hashMap != null && hashMap.containsKey("contextkey"))
            instanceID = (String) hashMap.get("contextkey");
        if (instanceID != null && instanceID.split("\\|").length > 1)
            instanceID = instanceID.split("\\|")[0] + "|" + instanceID.split("\\|")[1];
        bundle.putString("contextKey", instanceID);
        PapyrusBaseLibraryActivity.isBookmarked(mContext.get(), path, bundle, webview);
    }

    /**
     * Only the zoom action is handled, and its decoded query values become the zoom screen's
     * extras.
     */
    private void processOnClickLink(URI mUri, String path) {
        if (path != null && path.equalsIgnoreCase("zoom")) {
            startImageZoom(getExtras(mUri.getQuery()));
        }
    }


    /**
     * Always returns true, and a null host does nothing. The path passed on is the first segment
     * of the URI path, e.g. /intro/page2 gives intro. A shelfId that differs from the current
     * shelf takes precedence over the host, unless the shelf is standalone or there is no context;
     * other hosts are matched ignoring case and unknown ones are ignored.
     */
    public boolean processNavigationUrl(Context context, String url, String host, URI mUri, String imageUrl, String instanceID) {
        String path = getPath(mUri.getPath());
        if (host != null) {
            Map<String, String> hash = MapUtils.convertToMapUriInString(mUri);
            String shelfId = "";
            String title = "";
            String startdownload = "false";

            if (hash != null && hash.size() > 0) {
                // shelfname is read only together with shelfId.
                if (hash.containsKey("shelfId")) {
                    shelfId = hash.get("shelfId");
                    if (hash.containsKey("shelfname"))
                        title = hash.get("shelfname");
                }

                if (hash.containsKey("startdownload"))
                    startdownload = hash.get("startdownload").toString();

            }
            // AUTO_START_DOWNLOAD is reset by every navigation link, to false when startdownload
            // is absent; Boolean.valueOf treats any text other than true, ignoring case, as false.
            PapyrusConst.AUTO_START_DOWNLOAD = Boolean.valueOf(startdownload);
            if (!TextUtils.isEmpty(shelfId) && !TextUtils.equals(shelfId, PapyrusConst.BOOK_SHELF_ID) && context != null && !BookShelfTheme.IS_STANDALONE_SHELF) {
                processNavigateToShelfSwitch(mUri, shelfId, title, startdownload);
            } else if (host.equalsIgnoreCase("navigatetocomponent")) {
                processNavigateToComponent(mUri, path);
            } else if (host.equalsIgnoreCase("switchtocomponent")) {
                processSkipToComponent(mUri, path);
            } else if (host.equalsIgnoreCase("navigatetobook")) {
                processNavigateToBook(mUri, url);
            } else if (host.equalsIgnoreCase("navigatetoshelf")) {
                gotToShelf(mUri, "navigatetoshelf");
            } else if (host.equalsIgnoreCase("skiptoshelf")) {
                gotToShelf(mUri, "skiptoshelf");
            } else if (host.equalsIgnoreCase("navigatetotitle")) {
                processNavigateToBook(mUri, url);
            } else if (host != null && host.equalsIgnoreCase("navigatetotitles")) {
                processNavigateToTitles(mUri, url);
            } else if (host.equalsIgnoreCase("onClick")) {
                processOnClickLink(mUri, path);
            } else if (host.equalsIgnoreCase("executeInComponent")) {
                processExecuteInComponent(mUri, path);
            } else if (host.equalsIgnoreCase("GlobalVariables")) {
                processGlobalVariables(url);
            } else if (host.equalsIgnoreCase("getCurrentGPSCoordinates")) {
                processGpsCoordinates(mUri);
            } else if (host.equalsIgnoreCase("mblurb")) {
                processMblurbUrl(path, getQryMap(mUri.getQuery()), imageUrl, instanceID);
            } else if (host.equalsIgnoreCase("isBookmarked")) {
                processIsBookmarked(mUri, path);
            } else if (host.equalsIgnoreCase("globalfiles")) {
                processGlobalVariables(url);
            } else if (host.equalsIgnoreCase("trackevent")) {
                processTrackingEvents(url);
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Reopens the shelves screen on the other shelf, passing the link without its query plus
     * startdownload as the redirect, e.g. a navigatetobook/X link with
     * shelfId=S&startdownload=true redirects to navigatetobook/X?startdownload=true.
     */
    private void processNavigateToShelfSwitch(URI mUri, String shelfId, String shelfName, String startdownload) {
        Bundle bundle = new Bundle();
        // getQuery is decoded while toString keeps escapes, so this replace can miss; the split
        // below then cuts at the first question mark regardless.
        String redirectUrl = mUri.toString().replace("?" + mUri.getQuery(), "");
        if (redirectUrl.contains("?")) {
            redirectUrl = redirectUrl.split(Pattern.quote("?"))[0];
        }
        // startdownload defaults to false when absent, so it is normally appended; only an empty
        // value given in the link is skipped.
        if (!TextUtils.isEmpty(startdownload)) {
            if (redirectUrl.contains("?"))
                redirectUrl = redirectUrl + "&" + "startdownload=" + startdownload;
            else
                redirectUrl = redirectUrl + "?" + "startdownload=" + startdownload;
        }
        bundle.putString("SHELF_NAME", shelfName);
        bundle.putString("SHELF_ID", shelfId);
        bundle.putString("REDIRECTURL", redirectUrl);
        bundle.putString(PapyrusConst.NAVIGATION_TYPE, "navigatetoshelf");
        bundle.putBoolean("IS_SHELF_SWITCH", true);
        bundle.putBoolean("CLEAR_ABOVE_ACTIVTY",true);

        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.MyShelvesActivity", bundle);
    }

    /**
     * Splitting the path on slashes leaves an empty first element, so /alltitles/kids gives an
     * empty string, alltitles and kids: index 1 picks the page and index 2 its argument. Unknown
     * pages do nothing.
     */
    private void gotToShelf(URI mUri, String navigationType) {
        String[] pageNames = getPagename(mUri);
        String page = pageNames.length > 1 ? pageNames[1] : "";
        if (page.equalsIgnoreCase("home")) {
            gotoStore(true);
        } else if (page.equalsIgnoreCase("alltitles")) {
            // Converts the flag raised in shouldOverrideUrlLoading into IS_FOR_ALL_TITLES and
            // clears it, so it applies to this navigation only.
            if (PapyrusConst.IS_INTERNAL_LINK) {
                PapyrusConst.IS_INTERNAL_LINK = false;
                PapyrusConst.IS_FOR_ALL_TITLES = true;
            }
            gotoAlltitles(pageNames.length > 2 ? pageNames[2] : "", navigationType);
        } else if (page.equalsIgnoreCase("library")) {
            gotoLibrary(navigationType);
        } else if (page.equalsIgnoreCase("titledescription")) {
            // A title description link without an id segment is ignored.
            if (pageNames.length > 2)
                gotoTitleDescription(Utils.getISBNBookId(Utils.getBookIDWithISBN(pageNames[2])), navigationType, "");
        } else if (page.equalsIgnoreCase("samplemoreoptions")) {
            // The theme toggle decides whether the sample's more-options link opens the current
            // book's details or shares the book.
            if (BookShelfTheme.SAMPLE_MORE_OPTION_TOGGLE.equalsIgnoreCase("details")) {
                gotoTitleDescription(PapyrusConst.CURRENT_BOOK_ID, navigationType, "");
            } else {
                startNativeShare();
            }
        } else if (page.equalsIgnoreCase("redeem")) {
            gotoRedeem(pageNames.length > 2 ? pageNames[2] : "");
        } else if (page.equalsIgnoreCase("support")) {
            gotoSupport(mUri);
        } else if (page.equalsIgnoreCase("about")) {
            gotoAbout(mUri);
        } else if (page.equalsIgnoreCase("subscribe")) {
            gotoSubscription(mUri);
        }
    }

    /**
     * Support, about and subscribe screens each receive the whole link text as NAVIGATION_URL.
     */
    private void gotoSupport(URI mUri) {
        String URL = mUri.toString();
        Bundle bundle = new Bundle();
        bundle.putString("NAVIGATION_URL", URL);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.SupportActivity", bundle);
    }

    private void gotoAbout(URI mUri) {
        String URL = mUri.toString();
        Bundle bundle = new Bundle();
        bundle.putString("NAVIGATION_URL", URL);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.sociallayer.AboutActivity", bundle);
    }

    private void gotoSubscription(URI mUri) {
        String url = mUri.toString();
        Bundle bundle = new Bundle();
        bundle.putString("NAVIGATION_URL", url);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.SubscriptionActivity", bundle);
    }

    /**
     * The parameter is passed on as VIA_LINK_NAVIGATION, and the clear-above flag is set for the
     * store launch.
     */
    private void gotoStore(boolean gotoStore) {
        Bundle bundle = new Bundle();
        bundle.putString("home", "home");
        bundle.putBoolean("CLEAR_ABOVE_ACTIVTY", true);
        bundle.putBoolean("VIA_LINK_NAVIGATION", gotoStore);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.BookStoreActivity", bundle);
    }

    /**
     * Without the online flag all titles are shown in the library screen with activityType
     * alltitles; otherwise the dedicated all-titles screen is used.
     */
    private void gotoAlltitles(String filterTag, String navigationType) {
        Bundle bundle = new Bundle();
        bundle.putString(PapyrusConst.NAVIGATION_TYPE, navigationType);
        bundle.putString("tagKey", filterTag);
        bundle.putString("activityType", "alltitles");
        if (!BookShelfTheme.IS_ONLINE) {
            PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.LibraryActivity", bundle);
        } else {
            PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.AllTitlesActivity", bundle);
        }
    }

    private void gotoSearch(String navigationType) {

    }

    private void gotoLibrary(String navigationType) {
        Bundle bundle = new Bundle();
        bundle.putString(PapyrusConst.NAVIGATION_TYPE, navigationType);
        bundle.putString("activityType", "library");
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.LibraryActivity", bundle);
    }

    /**
     * Does nothing when the context has been collected or never set.
     */
    public void gotoTitleDescription(String id, String navigationType, String Url) {
        Bundle bundle = new Bundle();
        bundle.putString(PapyrusConst.NAVIGATION_TYPE, navigationType);
        bundle.putString("bookToDisplay", id);
        bundle.putString("titledescription", "titledescription");
        bundle.putString("REDIRECTURL", Url);
        bundle.putBoolean("CLEAR_ABOVE_ACTIVTY", false);

        if (mContext.get() != null)
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.BookDetailActivity", bundle);
    }

    public void gotoRedeem(String redeemCode) {
        Bundle bundle = new Bundle();
        bundle.putString("RedeemCode", redeemCode);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(), "net.dravafen.papertrell.bookshelf.RedeemCodeActivity", bundle);
    }

    /**
     * Returns every slash-separated path segment, element 0 being the empty text before the
     * leading slash.
     */
    private String[] getPagename(URI mUri) {
        String url = mUri.getPath();
        String pageName = "";
        String filterType = "";
        String[] segments = url.split("/");
        if (segments.length > 1)
            pageName = segments[1];
        if (segments.length > 2)
            filterType = segments[2];
        return segments;
    }

    /**
     * The regex removes every hyphen; a null id is returned as is.
     */
    private String getIdWithoutHyphen(String Id) {
        if (Id != null)
            Id = Id.replaceAll("[-]", "");
        return Id;
    }

    /**
     * Parses with MailTo and sends an ACTION_SEND text intent; the single To value becomes the
     * address array and the cc string is passed as given. NEW_TASK lets a non-activity context
     * start it, and a missing mail app is caught.
     */
    private final void processMailTo(String msg) {
        MailTo email = MailTo.parse(msg);
        Intent mail_intent = new Intent(Intent.ACTION_SEND);
        mail_intent.setType("text/plain");
        mail_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String emailAddresses[] = {email.getTo()};

        mail_intent.putExtra(Intent.EXTRA_EMAIL, emailAddresses);
        mail_intent.putExtra(Intent.EXTRA_SUBJECT, email.getSubject());
        mail_intent.putExtra(Intent.EXTRA_CC, email.getCc());
        mail_intent.putExtra(Intent.EXTRA_TEXT, email.getBody());
        try {
            mContext.get().startActivity(mail_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Targets a fixed package and activity; any failure, such as the app not being installed,
     * opens its store listing instead, and a failure there is ignored.
     */
    private void openSkype(URI mUri) {
        try {
            if (skype_intent == null) {
                skype_intent = new Intent("android.intent.action.CALL_PRIVILEGED");
                skype_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                skype_intent.setClassName("com.skype.raider",
                        "com.skype.raider.Main");
            }
            skype_intent.setData(Uri.parse(mUri.toString()));
            mContext.get().startActivity(skype_intent);
        } catch (Exception e) {
            try {
                if (goToMarket == null) {
                    goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id=com.skype.raider"));
                }
                mContext.get().startActivity(goToMarket);
            } catch (Exception efnf) {
            }
        }
    }

    /**
     * Each call sets the clicked tel URI as the cached intent's data and starts ACTION_CALL;
     * failures such as a SecurityException without the call permission are only printed.
     */
    private void startCalling(URI mUri) {
        try {
            if (call_intent == null)
                call_intent = new Intent(Intent.ACTION_CALL, Uri
                        .parse("tel:" + "Your Phone_number"));
            call_intent.setData(Uri.parse(mUri.toString()));
            mContext.get().startActivity(call_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The whole query must equal one action name, ignoring case; any other or missing query
     * returns false. Play actions pass the decoded path to the audio screen or video dialog, while
     * pause and stop act on the shared static player, where an exception such as no player being
     * set is printed and false is returned.
     */
    private boolean processFileScheme(URI mUri) {
        String query = mUri.getQuery();
        if (query == null)
            return false;
        try {
            if (query.equalsIgnoreCase(pause_audio)) {
                mAudioPlayer.pause();
                return true;
            } else if (query.equalsIgnoreCase(play_audio)) {
                Intent it = new Intent(mContext.get(), PAudioPlayer.class);
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.putExtra("audioFileName", mUri.getPath());
                mContext.get().startActivity(it);
                return true;
            } else if (query.equalsIgnoreCase(stop_audio)) {
                mAudioPlayer.stop();
                mAudioPlayer.reset();
                mAudioPlayer = null;
                return true;
            } else if (query.equalsIgnoreCase(play_video)) {
                startVideoPlayer(mUri.getPath());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The path, a local file or an http .mp4, is wrapped in a bundle stored under BundleExtra
     * rather than set directly as an extra.
     */
    private void startVideoPlayer(String videoPath) {
        Intent it = new Intent(mContext.get(), VideoDialog.class);
        Bundle bundle = new Bundle();
        bundle.putString("videopath", videoPath);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("BundleExtra", bundle);
        mContext.get().startActivity(it);
    }


    /**
     * Shares the current book's title with its cover. A cover already cached is shared at once as
     * a file URL; otherwise the share opens straight away with the expected file path, and a
     * download task fetches the cover to that path and opens the share again when done.
     */
    private void startNativeShare() {
        String bookId = PapyrusConst.CURRENT_BOOK_ID;
        String currentTitlename = "";
        String currentImgUrl = "";
        String currentImgCheckSum = "";
        Title currentTitle = getTitleObject(bookId);
        if (currentTitle != null) {
            currentTitlename = currentTitle.getTitleName();
            currentImgUrl = currentTitle.getTitleImgUrl();
            currentImgCheckSum = currentTitle.getTitleImgCheckSum();
        }

        if (GlideUtils.isImageCachedInBaseFolder(bookId, currentImgCheckSum)) {
            String file = GlideUtils.getCachedUrlIfExistsFromBase(bookId, currentImgCheckSum);
            sendShare(currentTitlename, "file://" + file);
        } else {
            try {
                // The file name is the URL-encoded book id followed by the checksum, e.g. id A B
                // with checksum c1 gives A+Bc1.png under APP_BASE_PATH.
                String fileUrl = PapyrusConst.APP_BASE_PATH + File.separator + URLEncoder.encode(bookId, "UTF-8") + currentImgCheckSum + ".png";
                sendShare(currentTitlename, fileUrl);
                // Runs on the thread pool when Utils allows it, otherwise with plain execute.
                if (Utils.doExecuteOnExecutor())
                    new DownloadFileFromURL(fileUrl, currentTitlename).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentImgUrl);
                else
                    new DownloadFileFromURL(fileUrl, currentTitlename).execute(currentImgUrl);
            }catch (UnsupportedEncodingException ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * When the theme sets a share template it is used with {{bookid}} replaced by the current book
     * id minus its country code, otherwise the title is the text. A non-empty image URL makes it
     * an image share with read permission granted; otherwise it is plain text.
     */
    private void sendShare(String titileName, String imgURL) {
        String bookTitleWithoutCountryCode = Utils.removeISBN_COUNTRYCODE(PapyrusConst.CURRENT_BOOK_ID);
        String ebookText = titileName;
        if (!BookShelfTheme.EBOOK_SHARE_TEXT.equalsIgnoreCase("")) {
            ebookText = BookShelfTheme.EBOOK_SHARE_TEXT.replace("{{bookid}}", bookTitleWithoutCountryCode);
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TITLE, ebookText);
        shareIntent.putExtra(Intent.EXTRA_TEXT, ebookText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, titileName);
        if (imgURL == null || imgURL.equalsIgnoreCase("")) {
            shareIntent.setType("text/plain");
        } else {
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgURL));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
        }
        mContext.get().startActivity(Intent.createChooser(shareIntent, "Share to.."));
    }



    /**
     * Looks the book up in the library database and decodes its name. If decoding throws, the raw
     * name is kept and both image fields stay empty, since they are read after the decode in the
     * same try. Returns null for an unknown book.
     */
    private Title getTitleObject(String bookID) {
        Title currentTitle = null;
        Books book = LibraryDB.getLibraryDB(mContext.get()).getBooksDao().getBookById(bookID);
        if (book != null) {
            String titlename = book.getBookName();
            String titleImgUrl = "";
            String titleImgCheckSum = "";
            try {
                titlename = URLDecoder.decode(titlename, "UTF-8");
                titleImgUrl = book.getImgUrl();
                titleImgCheckSum = book.getBookImageCheckSum();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            currentTitle = new Title(titlename, titleImgUrl, titleImgCheckSum);
        }
        return currentTitle;
    }

    /**
     * Holder for the name, cover URL and cover checksum used by the share flow.
     */
    private static class Title {

        private String titleName;
        private String titleImgUrl;
        private String titleImgCheckSum;


        public String getTitleImgCheckSum() {
            return titleImgCheckSum;
        }

        public void setTitleImgCheckSum(String titleImgCheckSum) {
            this.titleImgCheckSum = titleImgCheckSum;
        }

        public Title(String titleName, String titleImgUrl, String titleImgCheckSum) {
            this.titleName = titleName;
            this.titleImgUrl = titleImgUrl;
            this.titleImgCheckSum = titleImgCheckSum;
        }

        public String getTitleName() {
            return titleName;
        }

        public void setTitleName(String titleName) {
            this.titleName = titleName;
        }

        public String getTitleImgUrl() {
            return titleImgUrl;
        }

        public void setTitleImgUrl(String titleImgUrl) {
            this.titleImgUrl = titleImgUrl;
        }
    }


    /**
     * Downloads the URL given to execute into filePath behind a non-cancelable spinner, then
     * shares the file; as an inner class it uses the outer client's context and sendShare.
     */
    public class DownloadFileFromURL extends AsyncTask<String, String, String> {

        String filePath = "";
        String titleName = "";
        ProgressDialog progressBar;

        public DownloadFileFromURL(String filePath, String titleName) {
            this.filePath = filePath;
            this.titleName = titleName;
            // The dialog is built from the client's context when the task is constructed.
            progressBar = new ProgressDialog(mContext.get());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setCancelable(false);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.setMessage("Please wait!");
            progressBar.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                connection.getContentLength();
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);
                OutputStream output = new FileOutputStream(filePath, false);
                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
                // closing streams
                output.close();
                input.close();
            } catch (Exception e) {
                Utils.Loge("Error: ", e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Dismisses the spinner and shares the file URL whether or not the download succeeded.
            progressBar.dismiss();
            String path = "file:///" + filePath;
            sendShare(titleName, path);
        }

    }

    /**
     * Returns the raw text after the first question mark, e.g. book?x=1&y=2 gives x=1&y=2; callers
     * only use it once the text is known to contain one.
     */
    private String getQueryStringFromUri(String uriPath) {
        return uriPath.split("\\?")[1];
    }

    /**
     * Missing segments become empty strings, e.g. /BOOK1 gives BOOK1 and an empty instance id.
     */
    private static String[] getBookDetails(String path) {
        String[] pagename = path.split("/");
        String bookId = pagename.length >= 2 ? pagename[1] : "";
        String instanceId = pagename.length >= 3 ? pagename[2] : "";
        return new String[]{bookId, instanceId};
    }

    /**
     * Returns the trimmed first segment, e.g. / zoom /x gives zoom; null or a path with no first
     * segment gives the empty string.
     */
    private static String getPath(String path) {
        if (path == null)
            return "";
        String[] pagename = path.split("/");
        String pageUrl = "";
        if (pagename.length > 1)
            pageUrl = pagename[1].trim();
        return pageUrl;
    }


    /**
     * The internal link is added only when there is a query and a non-empty link; otherwise plain
     * extras are used, whose map is null when there is no query.
     */
    private void goToComponent(String path, String qryString, String instanceId) {
        Bundle bundle = new Bundle();
        if (qryString != null && !TextUtils.isEmpty(instanceId))
            bundle = getExtrasWithInternalLink(qryString, instanceId);
        else
            bundle = getExtras(qryString);

        NavigateToComponent.getInstance().navigateToComponent(mContext.get(), path, true, bundle);
    }

    /**
     * Builds the same extras as goToComponent, then always sets switchtocomponent to true in the
     * hashMapExtra map, creating the map when it is absent or null.
     */
    private void skipToComponent(String path, String qryString, String instanceId) {
        Bundle bundle = new Bundle();

        if (qryString != null && !instanceId.equalsIgnoreCase("") && instanceId != null)
            bundle = getExtrasWithInternalLink(qryString, instanceId);
        else
            bundle = getExtras(qryString);

        if (bundle == null) {
            bundle = new Bundle();
            HashMap<String, Object> map = new HashMap();
            map.put("switchtocomponent", true);
            bundle.putSerializable("hashMapExtra", map);
        } else if (bundle.containsKey("hashMapExtra")) {
            // The existing map is updated and put back under the same key.
            HashMap<String, Object> map = (HashMap) bundle.get("hashMapExtra");
            if (map == null)
                map = new HashMap();
            map.put("switchtocomponent", true);
            bundle.remove("hashMapExtra");
            bundle.putSerializable("hashMapExtra", map);
        } else {
            HashMap<String, Object> map = new HashMap();
            map.put("switchtocomponent", true);
            bundle.putSerializable("hashMapExtra", map);
        }
        NavigateToComponent.getInstance().navigateToComponent(mContext.get(), path, true, bundle);
    }

    /**
     * Parses the query, adds the link under internalLink, and wraps the map as hashMapExtra.
     */
    private static Bundle getExtrasWithInternalLink(String qryString, String instanceId) {
        HashMap<String, Object> queryHash = getQryMap(qryString);
        Bundle bundle = new Bundle();
        queryHash.put("internalLink", instanceId);
        bundle.putSerializable("hashMapExtra", queryHash);
        return bundle;
    }

    /**
     * The map stored under hashMapExtra is null for a null or empty query.
     */
    private static Bundle getExtras(String qryString) {
        HashMap<String, Object> queryHash = getQryMap(qryString);
        Bundle bundle = new Bundle();
        bundle.putSerializable("hashMapExtra", queryHash);
        return bundle;
    }


    private void goToBook(String bookId, String instanceId, String url) {
        new NavigateToBook(mContext.get(), bookId, url).goToBook();
    }

    /**
     * Every http or https link that is not an .mp4 opens the browser screen, named by class, with
     * the URL as browserUrl.
     */
    private void startExternalBrowser(String weburl) {
        Bundle bundle = new Bundle();
        bundle.putString("browserUrl", weburl);
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(),
                "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
    }

    private void startImageZoom(Bundle bundle) {
        PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.get(),
                "net.dravafen.papertrell.components.commoncomponents.webbrowser.ImageZoom", bundle);
    }

    /**
     * The media-click script is injected after every page load, before the listener hears that the
     * page finished.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Utils.callJavascript(view, getJS());
        if (clientListener != null)
            clientListener.onCustomPageFinished(view, url);
    }

    /**
     * Splits on ampersands, then at the first equals sign, so a value may itself contain one;
     * pairs without it are skipped, keys and values are trimmed, and a later duplicate key wins.
     * Values are URL-decoded, falling back to raw text when decoding throws, e.g. a=1%202&b=x=y&c
     * gives a as 1 2 and b as x=y. Null or empty input returns null.
     */
    private static HashMap<String, Object> getQryMap(String qryString) {
        HashMap<String, Object> queryHash;
        if (qryString != null && qryString.length() >= 1) {
            queryHash = new HashMap<String, Object>();
        } else {
            return null;
        }
        String[] pairs = qryString.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx == -1)
                continue;
            String key = pair.substring(0, idx);
            String value = "";
            boolean exceptionhappend = false;
            try {
                value = URLDecoder.decode(pair.substring(idx + 1), "utf-8");
            } catch (Exception e) {
                exceptionhappend = true;
                e.printStackTrace();
            }
            if (exceptionhappend)
                value = pair.substring(idx + 1);
            queryHash.put(key.trim(), value.trim());
        }
        return queryHash;
    }


    // Script that routes clicks on video/audio tags back through the file scheme handler
    private final String getJS() {
        // For each video and audio element the click handler is replaced: it takes src from the
        // element or its first source child, appends the play action unless src starts with http,
        // and navigates there, so the click returns through shouldOverrideUrlLoading. Remote
        // sources reach the http branch, where .mp4 opens the video dialog.
        StringBuilder temp = new StringBuilder();
        temp.append("javascript:function convertTag(tagToConvert,queryString){");
        temp.append("var arrTags=document.getElementsByTagName(tagToConvert);");
        temp.append("for(var i=0;i<arrTags.length;i++){");
        temp.append("var currTag = arrTags[i];");
        temp.append("currTag.onclick=function (){");
        temp.append("var src = this.getAttribute('src');");
        temp.append("if (src == null) {src = this.getElementsByTagName('source')[0].getAttribute('src');}");
        temp.append("var targetUrl=src;if(!(src.indexOf('http') === 0)){targetUrl+='?'+queryString+'';}this.setAttribute('src',src);window.location=targetUrl;return false;};");
        temp.append("}}convertTag('video','");
        temp.append(play_video);
        temp.append("');");
        temp.append("convertTag('audio','");
        temp.append(play_audio);
        temp.append("');");
        return temp.toString();
    }


    /**
     * Static so it can run without a client; releases and clears the shared player, printing any
     * failure.
     */
    public static void releaseAudio() {
        try {
            if (mAudioPlayer != null)
                mAudioPlayer.release();
            mAudioPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks from the hosting screen: a first chance to consume URLs, notice of finished pages,
     * and the internal link, WebView and display name that the handlers read.
     */
    public interface WebClientListener {
        boolean onCustomOverrideUrl(WebView webview, String url);

        void onCustomPageFinished(WebView view, String url);

        String getInternalLink();

        WebView getWebView();

        String getContextName();

    }


    /**
     * Stops, resets and clears the shared static player when playback completes, printing any
     * failure.
     */
    private static MediaPlayer.OnCompletionListener onAudioCompleteListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            try {
                mAudioPlayer.stop();
                mAudioPlayer.reset();
                mAudioPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns the last constructed client, or a new one with no context, listener or instance id.
     * An existing client has its listener cleared, so listener-based values fall back to defaults;
     * a new one needs setContext or processUrl before helpers that read the context.
     */
    public static CustomWebClient getInstance() {
        if (customClient == null)
            customClient = new CustomWebClient(null, false, null, null);
        else
            customClient.clientListener = null;
        return customClient;
    }

}
