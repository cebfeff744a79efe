/*
 * WebView that prefers cached content and uses a CustomWebClient whose listener returns false from
 * onCustomOverrideUrl and null from every lookup. It also asks its parents not to intercept any of
 * its touch events.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomWebClient;

public class PapertrellWebView extends WebView {

	Context mContext;
	float initialX = 0f;
	float initialY = 0f;

	public PapertrellWebView(Context context) {
		super(context);
		mContext = context;
		init();

	}

	public PapertrellWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public PapertrellWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	@SuppressWarnings("deprecation")
	private void init() {
		// LOAD_CACHE_ELSE_NETWORK uses cached resources even when expired and goes to the network
		// only when nothing is cached.
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// The boolean argument is true only on devices with API level below 11.
		setWebViewClient(new CustomWebClient(mContext, PapyrusConst.DEVICE_API_LEVEL < 11, null, new CustomWebClient.WebClientListener() {

			@Override
			public boolean onCustomOverrideUrl(WebView view, String url) {
				return false;
			}

			@Override
			public void onCustomPageFinished(WebView view, String url) {
			}

			@Override
			public WebView getWebView() {
				return null;
			}

			@Override
			public String getInternalLink() {
				return null;
			}

			@Override
			public String getContextName() {
				return null;
			}
		}));

	}

@Override
public boolean onTouchEvent(MotionEvent event) {
	// Asking on every event keeps scrolling parents from taking over drags, so gestures stay with
	// the WebView.
	requestDisallowInterceptTouchEvent(true);
	return super.onTouchEvent(event);
}

}
