/*
 * Sets up the chrome and page clients of a free-flow WebView according to two flags, and passes
 * page events to a FreeFlowListener. With the hardware flag, a window and a view, the progress-bar
 * chrome client is used when Utils.setHardWareFlags succeeds and a CustomWebChromeClient when it
 * fails. With the custom-client flag, a CustomWebClient is installed whose listener forwards
 * page-finished, context-name and internal-link calls to the FreeFlowListener.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.CustomWebChromeClient;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.Utils;

public class FreeFlowClients {
	private WebView webView;
	private Context mContext;
	private ProgressBar progressBar;
	private FreeFlowListener freeFlowListener;
	
	public FreeFlowClients(WebView wv, ProgressBar pr,boolean  blnHardWareFlag, boolean blnCustWebClient, FreeFlowListener freeFlowListener, Context context, Window objWindow, 
			String userAgent) {
		this.webView = wv;
		this.mContext = context;
		this.progressBar = pr;
		this.freeFlowListener = freeFlowListener;
		
		if (blnHardWareFlag == true && objWindow != null && wv != null) {
			if (Utils.setHardWareFlags(objWindow)) {
				// chromeClient is set by a field initializer, which runs before the constructor
				// body, so it is already assigned here.
				wv.setWebChromeClient(chromeClient);
			} else {
				wv.setWebChromeClient(new CustomWebChromeClient(wv, context));
			}
		}
		
		if (blnCustWebClient == true && wv != null) {
			final CustomWebClient.WebClientListener objWebViewClientListener = new CustomWebClient.WebClientListener() {
				@Override
				public void onCustomPageFinished(WebView view, String url) {
					if ( freeFlowListener != null ) {
						freeFlowListener.onPageFinishLoading(view, url);
					}
				}

				@Override
				public boolean onCustomOverrideUrl(WebView view, String url) {
					// Returns false without consulting the FreeFlowListener.
					return false;
				}

				@Override
				public String getContextName() {
					if (freeFlowListener != null) {
						return freeFlowListener.getContextName();
					}
					
					return null;
				}

				@Override
				public WebView getWebView() {
					return webView;
				}

				@Override
				public String getInternalLink() {
					if (freeFlowListener != null) {
						return freeFlowListener.getInternalLink(freeFlowListener);
					}
					return null;
				}
			};
			
			// API levels below 11 are flagged to CustomWebClient.
			boolean blnIsGINGERBREAD = PapyrusConst.DEVICE_API_LEVEL < 11 ? true : false;
			wv.setWebViewClient(new CustomWebClient(context,  blnIsGINGERBREAD, userAgent, objWebViewClientListener));
		}
	}
	
	interface FreeFlowListener {
		void onPageFinishLoading(WebView view, String url);
		String getContextName();
		void onOverrideUrl(String url);
		
		String getInternalLink(FreeFlowListener freeFlowListener);
	}
	
	/**
	 * Copies load progress to progressBar and hides it at 100; nothing in this class shows it
	 * again for a later load.
	 */
	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			if (progressBar != null) {
				progressBar.setProgress(progress);
				if (progress >= 100) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

}
