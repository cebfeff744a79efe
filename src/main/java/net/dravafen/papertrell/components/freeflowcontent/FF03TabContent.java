/*
 * Shows one tab's page in a WebView built at creation time, reading every value from the launching
 * intent. The WebView is published in the static mapWebviews so code outside the activity can
 * reach it by tab index. It is removed again on destroy, but only if this instance still owns that
 * slot. Page events come back through FreeFlowClients into the listener methods here. The
 * finish-load callback scrolls the first page once, using static flags on FF03, and the link
 * callbacks either open an external browser or build an internal link.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * The page of one FF03 tab, hosted by FF03's LocalActivityManager. The page map comes in the
 * "content" extra; its WebView is kept in mapWebviews under the tab index so FF03's header can
 * reach the page on show.
 */
public class FF03TabContent extends Activity implements FreeFlowClients.FreeFlowListener {

    /** WebView of each live tab, by tab index. FF03 clears it when it builds its tabs. */
    public static Map<Integer, WebView> mapWebviews = new HashMap<Integer, WebView>();

    private WebView webView;
    private HashMap<String, String> pageMap;
    private HashMap<String, Object> mapExtras;
    private String contentFile;
    private String componentInstanceID;
    private String instanceID;
    private int pageIndex;

    /**
     * Returns null when no live tab has registered that index.
     */
    public static WebView getWebview(int tabIndex) {
        return mapWebviews.get(tabIndex);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        contentFile = intent.getStringExtra("contentFile");
        pageMap = (HashMap<String, String>) intent.getSerializableExtra("content");
        componentInstanceID = intent.getStringExtra("componentInstanceID");
        instanceID = intent.getStringExtra("instanceID");
        // Defaults to 0 when the extra is missing, so such tabs share slot 0 of mapWebviews.
        pageIndex = intent.getIntExtra("pageIndex", 0);
        // The extras map travels inside a nested bundle; without it mapExtras stays null, and the
        // page loads with no extras and never scrolls.
        Bundle bundle = intent.getBundleExtra("BundleExtra");
        if (bundle != null) {
            mapExtras = (HashMap<String, Object>) bundle.getSerializable("hashMapExtra");
        }

        webView = new WebView(this);
        Utils.fixJellyBeanWebviewIssues(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        setContentView(webView);
        // Registered after setContentView; a later tab created with the same index replaces this
        // entry.
        mapWebviews.put(pageIndex, webView);

        // Links and dialogs go through the hosting FF03, whose window can show them.
        Context clientContext = FF03.mContext != null ? FF03.mContext : this;
        new FreeFlowClients(webView, null, true, true, this, clientContext,
                getWindow(), instanceID);

        if (pageMap != null) {
            // Nothing loads when the path is null or empty, which leaves a blank WebView.
            String fileToLoad = FileUtils.getFFHtmlFilePath(this, pageMap);
            if (fileToLoad != null && !fileToLoad.equals("")) {
                FFUtils.loadFileInWebView(webView, fileToLoad, mapExtras);
            }
        }
    }

    @Override
    public void onPageFinishLoading(WebView view, String url) {
        // Only the page FF03 opened first scrolls to the requested anchor, and only once.
        if (pageIndex == FF03.firstPageIndex && !FF03.pageScrolled && mapExtras != null
                && mapExtras.containsKey("selector")) {
            FF03.pageScrolled = true;
            FFUtils.scrollInWebView(webView, mapExtras.get("selector").toString());
        }
    }

    @Override
    public String getContextName() {
        if (pageMap == null) {
            return "";
        }
        // Element 1 of the page details is taken as the context name.
        return FFUtils.getCurrPageDetails(pageMap, instanceID)[1];
    }

    @Override
    public void onOverrideUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("browserUrl", url);
        PapyrusBaseLibraryActivity.startActivityWithClassName(this,
                "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
    }

    @Override
    public String getInternalLink(FreeFlowClients.FreeFlowListener freeFlowListener) {
        // The page's own url wins over the content file, so an object content file is used only
        // for pages that have no url.
        String url = pageMap != null ? pageMap.get("url") : null;
        if (url != null) {
            return FFUtils.getInternalLink(false, componentInstanceID, instanceID, url);
        }
        // Object pages are addressed through the content file's ObjInstanceId.
        if (contentFile != null && contentFile.contains("@ObjInstanceId")) {
            return FFUtils.getInternalLink(true, componentInstanceID, instanceID, contentFile);
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the entry only if it is still this WebView, so destroying an old tab does not
        // unregister a newer one that took the same index.
        if (mapWebviews.get(pageIndex) == webView) {
            mapWebviews.remove(pageIndex);
        }
        if (webView != null) {
            webView.loadUrl("");
        }
        webView = null;
    }
}
