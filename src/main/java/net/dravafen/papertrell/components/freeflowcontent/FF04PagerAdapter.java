/*
 * Supplies ViewPager pages built on demand. Each instantiateItem picks a page map, builds a
 * SwipeWebView with its own FreeFlowClients listener, loads the page's HTML file and adds the view
 * to the container; destroyItem removes and discards that view. The instance id, content file and
 * extras are shared by all pages, and only the page map differs per position. The view itself is
 * the key object, which is why isViewFromObject compares by identity.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.customviews.SwipeWebView;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * FF04's pages, one SwipeWebView each, tagged "pager_" + position so FF04 can find the shown one.
 * When looping, the pager runs over LOOP_FACTOR copies of the list and a position maps to page
 * position % size; FF04 starts in the middle so both directions have room.
 */
public class FF04PagerAdapter extends PagerAdapter {

	private static final int LOOP_FACTOR = 100;

	private Context mContext;
	private ArrayList<HashMap<String, String>> pages;
	private ExtraParamsData extraParamsData;
	private SwipeWebView.WebViewScrollListener scrollListener;
	private boolean isLooping;
	private String instanceId;
	private String contentFile;
	private String componentInstanceID;

	public FF04PagerAdapter(Context context, ArrayList<HashMap<String, String>> pages,
			ExtraParamsData extraParamsData, SwipeWebView.WebViewScrollListener scrollListener,
			boolean isLooping, String instanceId, String contentFile, String componentInstanceID) {
		this.mContext = context;
		this.pages = pages;
		this.extraParamsData = extraParamsData;
		this.scrollListener = scrollListener;
		// A single page has nothing to loop through.
		this.isLooping = isLooping && pages.size() > 1;
		this.instanceId = instanceId;
		this.contentFile = contentFile;
		this.componentInstanceID = componentInstanceID;
	}

	@Override
	public int getCount() {
		// Example: 3 looping pages give 300 positions; without looping the count is the list size,
		// and an empty list gives 0.
		return isLooping ? pages.size() * LOOP_FACTOR : pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The modulo maps a looped position back to a page: position 151 of 3 pages shows page 151
		// % 3 = 1. Without looping it is the position itself.
		final HashMap<String, String> page = pages.get(position % pages.size());
		// Element 0 of the page details serves as this page's instance id, both for the client and
		// for its internal links.
		final String pageInstanceId = FFUtils.getCurrPageDetails(page, instanceId)[0];

		SwipeWebView webView = new SwipeWebView(mContext);
		// The tag uses the raw pager position, not the page index, so two looped copies of one
		// page carry different tags.
		webView.setTag("pager_" + position);
		webView.setListener(scrollListener);
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		Utils.fixJellyBeanWebviewIssues(webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);

		// The client gets a window only when the context is an Activity; otherwise it gets null.
		Window window = (mContext instanceof Activity) ? ((Activity) mContext).getWindow() : null;
		new FreeFlowClients(webView, null, true, true, new FreeFlowClients.FreeFlowListener() {

			@Override
			public void onPageFinishLoading(WebView view, String url) {
			}

			@Override
			public String getContextName() {
				return FFUtils.getCurrPageDetails(page, instanceId)[1];
			}

			@Override
			public void onOverrideUrl(String url) {
				Bundle bundle = new Bundle();
				bundle.putString("browserUrl", url);
				PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
						"net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
			}

			@Override
			public String getInternalLink(FreeFlowClients.FreeFlowListener freeFlowListener) {
				// As in FF03TabContent, a page url wins over the content file, but here the link
				// carries the page's own instance id.
				String url = page.get("url");
				if (url != null) {
					return FFUtils.getInternalLink(false, componentInstanceID, pageInstanceId, url);
				}
				if (contentFile != null && contentFile.contains("@ObjInstanceId")) {
					return FFUtils.getInternalLink(true, componentInstanceID, pageInstanceId, contentFile);
				}
				return null;
			}
		}, mContext, window, pageInstanceId);

		String fileToLoad = FileUtils.getFFHtmlFilePath(mContext, page);
		if (fileToLoad != null && !fileToLoad.equals("")) {
			// The extras (Highlight, selector and the like) go on the page URL.
			FFUtils.loadFileInWebView(webView, fileToLoad,
					extraParamsData != null ? extraParamsData.getMapExtras() : null);
		}

		container.addView(webView);
		return webView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view that instantiateItem returned, so the cast holds.
		WebView webView = (WebView) object;
		container.removeView(webView);
		webView.loadUrl("");
		webView.destroy();
	}
}
