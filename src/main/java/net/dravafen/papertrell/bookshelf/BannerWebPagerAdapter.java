/*
 * Shows each banner map as a ViewPager page that holds a JavaScript-enabled web view.
 * instantiateItem inflates the page, configures the web view and loads PromotionUrl when it is
 * non-empty. The page view itself is the key that isViewFromObject compares and destroyItem
 * removes. The list can be swapped with notifyDataSetChanged, while setBannerType and
 * setScrollView only store their arguments.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.customviews.PapertrellWebView;
import net.dravafen.papertrell.papertrellbookshelf.R;

public class BannerWebPagerAdapter extends PagerAdapter {
    /**
     * Starts empty, but the constructor replaces it with the caller's list, so a null argument
     * makes getCount throw.
     */
    ArrayList<HashMap<String, String>> arrBannerContent = new ArrayList<HashMap<String, String>>();
    LayoutInflater inflator;
    Context mContext;

    PullToRefreshScrollView svBookScroller;

    String bannerType = null;

    public BannerWebPagerAdapter(Context context,
                                 ArrayList<HashMap<String, String>> arrBannerContent) {

        this.mContext = context;
        this.arrBannerContent = arrBannerContent;
        this.inflator = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void notifyDataSetChanged(ArrayList<HashMap<String, String>> arrBannerContent) {
        this.arrBannerContent = arrBannerContent;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return arrBannerContent.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // Inflated without a parent; only the addView call below attaches it to the pager.
        FrameLayout itemView = (FrameLayout) inflator.inflate(
                R.layout.banner_web_item_view, null);

        PapertrellWebView myWebView = (PapertrellWebView) itemView.findViewById(R.id.wvBanner);
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript and UTF-8 default text encoding are set before any load, so they apply to the
        // promotion page.
        webSettings.setJavaScriptEnabled(true);
        myWebView.getSettings().setDefaultTextEncodingName("utf-8");
        myWebView.setVerticalScrollBarEnabled(true);

        HashMap<String, String> mapBannerContents = arrBannerContent.get(position);

        String embeddedString = mapBannerContents.get("EmbeddedString") != null ? mapBannerContents
                .get("EmbeddedString") : null;

        String promotionUrl = mapBannerContents.get("PromotionUrl") != null ? mapBannerContents
                .get("PromotionUrl") : null;

        // A page loads content only when PromotionUrl is non-empty; the EmbeddedString value is
        // read but nothing is loaded from it.
        if (!TextUtils.isEmpty(promotionUrl)) {
            myWebView.loadUrl(promotionUrl);

        } else if (!TextUtils.isEmpty(embeddedString)) {

        }

        container.addView(itemView);

        return itemView;
    }

    public void setBannerType(String bannerType) {
        this.bannerType = bannerType;

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public void setScrollView(PullToRefreshScrollView svBookScroller) {
        this.svBookScroller = svBookScroller;
    }

}
