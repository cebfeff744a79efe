/*
 * Connects a book page's WebView to the screen that hosts it. JavaScript alert and confirm calls
 * are answered through native dialogs whose buttons settle the pending JsResult, and console
 * output is forwarded to the debug log. Full-screen video is shown by placing the page's view in a
 * container on top of the window's decor view. That path keeps the view, its callback and the
 * container in fields, so onShowCustomView and onHideCustomView work as a pair, and a second show
 * while one is active is refused at once.
 */
package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Chrome client for book pages: shows JavaScript alert and confirm boxes as native dialogs,
 * passes console messages to the debug log, and plays HTML5 video full screen over the page.
 */
public class CustomWebChromeClient extends WebChromeClient {

    private final WebView webView;
    private final Context mContext;

    /**
     * Non-null exactly while a full-screen view is on top; it makes show refuse a second request
     * and makes hide ignore a repeated call.
     */
    private View customView;
    private CustomViewCallback customViewCallback;
    private FrameLayout fullScreenContainer;

    public CustomWebChromeClient(WebView webView, Context context) {
        this.webView = webView;
        this.mContext = context;
    }

    /**
     * A dialog needs an Activity window, and a finishing one cannot show it, so both cases fall
     * back to the WebView's default handling.
     */
    private boolean canShowDialog() {
        return (mContext instanceof Activity) && !((Activity) mContext).isFinishing();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        if (!canShowDialog()) {
            return super.onJsAlert(view, url, message, result);
        }
        // Not cancelable, so the only way out is the button that settles the JsResult; an
        // unsettled result would leave the page's script waiting.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .show();
        // Returning true tells the WebView this client has taken the alert and will settle the
        // result itself.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (!canShowDialog()) {
            return super.onJsConfirm(view, url, message, result);
        }
        // OK maps to confirm, so the script's confirm() returns true, and Cancel maps to cancel,
        // so it returns false.
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                })
                .show();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage != null) {
            Utils.Logd("WebConsole", consoleMessage.message() + " (" + consoleMessage.sourceId()
                    + ":" + consoleMessage.lineNumber() + ")");
        }
        // Returning true marks the message as handled, so the WebView does not also print it to
        // its own log.
        return true;
    }

    /**
     * A page asked for full screen (HTML5 video): the given view is laid over the whole window
     * and the page is hidden until onHideCustomView.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Refusing still calls the callback straight away, so the page leaves its full-screen
        // request instead of waiting for it.
        if (customView != null || !(mContext instanceof Activity)) {
            callback.onCustomViewHidden();
            return;
        }
        Activity activity = (Activity) mContext;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The container fills the decor view with a black backdrop, so letterboxed video sits on
        // black rather than over the page.
        fullScreenContainer = new FrameLayout(activity);
        fullScreenContainer.setBackgroundColor(Color.BLACK);
        fullScreenContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(fullScreenContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        customView = view;
        customViewCallback = callback;
        if (webView != null) {
            // INVISIBLE rather than GONE keeps the page's layout in place, so the page returns
            // unchanged on hide.
            webView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        if (fullScreenContainer != null && mContext instanceof Activity) {
            ViewGroup decor = (ViewGroup) ((Activity) mContext).getWindow().getDecorView();
            fullScreenContainer.removeAllViews();
            decor.removeView(fullScreenContainer);
        }
        fullScreenContainer = null;
        customView = null;
        // The callback is told only after the view has left the window, then dropped so it is not
        // held past this hide.
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }
}
