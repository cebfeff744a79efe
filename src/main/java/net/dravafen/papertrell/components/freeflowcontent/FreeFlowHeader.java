/*
 * A header bar view for the free-flow reader that inflates the freeflowheader layout into itself
 * and shows a width-fitted title, an optional skip button, a background image and an mblurb social
 * control. Taps on the header scroll the listener's WebView to the top, and taps on skip call
 * finishActivity; both act only once a FreeFlowHeaderListener is set. initMblurb creates the
 * mblurb control and setMblurbDetails later updates it. The host forwards onResume, onDestroy and
 * onConfigurationChanged to keep the control and the title current.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.TextUtils;

public class FreeFlowHeader extends FrameLayout {

    private PTextView tvHeader, txtSkip;

    private Context mContext;
    private String headerText, pageTitle = "";
    /**
     * Static, so it is shared by all headers; init resets it to false each time a header is built.
     */
    public static  boolean isReading = false;
    private static final int  BTN_READ = 1;
    private Drawable drawableStop;
    private Drawable drawableRead;
    private FreeFlowHeaderListener headerListener;
    private MBComponent mblurbComponent = null;
    private String instanceId;
    private boolean showSkip;
    private ImageView ivBg;
    private FrameLayout flMain;
    /**
     * Last visibility passed to setHeaderText, -1 until then; onConfigurationChanged refits the
     * title only when it equals VISIBLE.
     */
    private int headerTextVisiblity=-1;


    public interface FreeFlowHeaderListener {
        void finishActivity();
        WebView getWebView();
    }

    public void setHeaderListener(FreeFlowHeaderListener listener) {
        this.headerListener = listener;
    }

    public void setSkipButton(boolean flag) {
        this.showSkip = flag;
        if (showSkip) {
            txtSkip.setVisibility(View.VISIBLE);
        } else {
            txtSkip.setVisibility(View.GONE);
        }
    }

    public FreeFlowHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        isInEditMode();

        init();

        setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (headerListener != null) {
                    WebView webView = headerListener.getWebView();
                    // While a listener is set, getWebView must return a view, because it is used
                    // without a null check.
                    webView.scrollTo(0, 0);
                }

            }
        });

    }

    private void init() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        flMain = (FrameLayout) layoutInflater.inflate(
                R.layout.freeflowheader, this);
        ivBg = (ImageView) flMain.findViewById(R.id.img_header_bg);
        tvHeader = (PTextView) flMain.findViewById(R.id.txtHeader);
        txtSkip = (PTextView) flMain.findViewById(R.id.txtSkip);
        txtSkip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (headerListener != null) {
                    headerListener.finishActivity();
                }

            }
        });

        isReading = false;

    }

    /**
     * The title is colored and fitted only when visible, but the skip text color is set in every
     * case. The width given to the title is the current display width minus twice a side margin
     * that getRatioOf derives from that width with 150 and 740.
     */
    public void setHeaderText(String strText, int fontColor,int visiblity) {

        headerTextVisiblity=visiblity;
        tvHeader.setVisibility(visiblity);
        headerText = strText;
        if(visiblity==View.VISIBLE){
        tvHeader.setTextColor(fontColor);

        DisplayUtils.setCurrentScreenDimension(mContext);

        int availbleHeaderWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH
                - MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH, 150, 740) * 2;
        TextUtils.setTVValue(tvHeader, headerText,availbleHeaderWidth);
        }

        txtSkip.setTextColor(fontColor);
    }

    public void onConfigurationChanged() {
        if (headerText != null && !headerText.equals("")&&headerTextVisiblity==View.VISIBLE) {

            DisplayUtils.setCurrentScreenDimension(mContext);
            int availbleHeaderWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH
                    - MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH, 150, 740) * 2;

            TextUtils.setTVValue(tvHeader, headerText,availbleHeaderWidth);
        }
    }

    /**
     * Loads the image into the background view through GlideUtils, passing a Bundle whose Color
     * entry is "#cccccc", then sets that view's height to the top bar height.
     */
    public  void setHeaderImage(String imageUrl){

        Bundle objBundle = new Bundle();
        objBundle.putString("Color", "#cccccc");
        new GlideUtils().setHeaderImage(mContext, imageUrl, ivBg,objBundle);
        ivBg.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
    }

    public void initMblurb(final String instanceId, final String pageTitle) {
        this.pageTitle = pageTitle;
        this.instanceId = instanceId;
        addMBlurbControl();
    }

    /**
     * Changes the control only if initMblurb already created one; otherwise only the two fields
     * change.
     */
    public void setMblurbDetails(String instanceId, String pageTitle) {
        this.pageTitle = pageTitle;
        this.instanceId = instanceId;
        if (mblurbComponent != null) {
            mblurbComponent.setPageDetails(instanceId, pageTitle);
        }
    }

    private void addMBlurbControl() {

        // Each call with a non-null id and title adds a new MBComponent to llMBContainer and
        // points mblurbComponent at it; a null id or title adds nothing and keeps any earlier
        // control.
        if (mContext != null && instanceId != null && pageTitle != null) {
            mblurbComponent = new MBComponent(mContext, instanceId,
                    pageTitle);

            if (flMain != null) {
                final LinearLayout llMblurbContainer = (LinearLayout) flMain
                        .findViewById(R.id.llMBContainer);
                llMblurbContainer.addView(mblurbComponent);

                // The container's visibility follows the theme's ENABLE_MBLURB flag at the moment
                // the control is added.
                if (!BookShelfTheme.ENABLE_MBLURB) {
                    llMblurbContainer.setVisibility(View.GONE);
                } else {
                    llMblurbContainer.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    /**
     * Lifecycle calls reach only the component that mblurbComponent currently references.
     */
    public void onResume() {
        if (mblurbComponent != null) {
            mblurbComponent.onResume();
        }

    }

    public void onDestroy() {
        if (mblurbComponent != null) {
            mblurbComponent.onDestroy();
        }

    }

}
