/*
 * Shows the links of the phrase tapped in HomeSearchActivity and opens the one the user picks. It
 * reuses the search layout with the search field hidden, and applies the same background, header
 * styling and header height. In onCreate, the views are found first, the UI is configured, and
 * then the list is read from the static HomeSearchActivity.currentSearchList and bound to the
 * ListView. A row tap starts that link's component by instance ID, passing its selector as
 * "queryString".
 */
package net.dravafen.papertrell.components.homesearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;

public class HomeSearchSubItems extends PapyrusBaseLibraryActivity implements
        GlideListener {

    private Context mContext;
    private ImageView ivBG, ivHeaderBG;

    /**
     * Holds the reference taken in onCreate, so a later tap in HomeSearchActivity that reassigns
     * the static field does not change this screen's list.
     */
    private ArrayList<SearchLinkItem> currentSearchList = null;
    private PTextView tvCaption;
    private ListView lvitems;

    private GlideLib glideLib;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homesearchlayout);
        DisplayUtils.setScreenConfiguration(this);

        // init must precede configUI, which uses the views it finds.
        init();

        configUI();
        // Component names in these items were filled in by HomeSearchActivity before this screen
        // was launched.
        currentSearchList = HomeSearchActivity.currentSearchList;
        SubListItemAdapter listItemAdapter = new SubListItemAdapter(mContext,
                R.layout.homesearchlistitem, currentSearchList);
        lvitems.setAdapter(listItemAdapter);

    }

    private void init() {
        mContext = this;
        lvitems = (ListView) findViewById(R.id.lvIndexitems);

        // The shared layout includes a search field; it is hidden because this list is not
        // filtered.
        EditText etVias = (EditText) findViewById(R.id.etsearch);
        etVias.setVisibility(View.GONE);

        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        tvCaption = (PTextView) findViewById(R.id.tvCaption);

        lvitems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position indexes currentSearchList directly, which matches the rows because
                // the adapter was built over the same list.
                SearchLinkItem item = currentSearchList.get(position);
                Bundle args = new Bundle();
                args.putString("queryString", item.selector);
                startComponenetWithInstanceID(mContext, item.componenetId, args);

            }
        });
    }

    private void configUI() {

        // Same rule as the main screen: a "#" prefix means a color string, and anything else is an
        // image path loaded through Glide.
        if (HomeComponentProperties.getInstance().getBgImagePath()
                .startsWith("#")) {
            int color = Color.parseColor(HomeComponentProperties.getInstance()
                    .getBgImagePath());
            ivBG.setBackgroundColor(color);
        } else {

            File imgBg = new File(FileUtils.getSDCardPathOf(HomeComponentProperties.getInstance().getBgImagePath()));

            GlideLib glide = new GlideLib(mContext, imgBg, PapyrusConst.SCREEN_WIDTH,
                    null);
            glide.loadImageInto(ivBG, this);

        }

        if (HomeComponentProperties.getInstance().getHeaderImagePath()
                .startsWith("#")) {
            int color = Color.parseColor(HomeComponentProperties.getInstance()
                    .getHeaderImagePath());
            ivHeaderBG.setBackgroundColor(color);
        } else {

            File imgHeader = new File(FileUtils.getSDCardPathOf(HomeComponentProperties.getInstance().getHeaderImagePath()));

            GlideLib glide = new GlideLib(mContext, imgHeader, PapyrusConst.SCREEN_WIDTH,
                    null);
            glide.loadImageInto(ivHeaderBG, this);

        }

        if (HomeComponentProperties.getInstance().getHeaderTitle() != null) {
            tvCaption.setText(HomeComponentProperties.getInstance()
                    .getHeaderTitle().toString());
        }

        tvCaption.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
        tvCaption.setTextColor(HomeComponentProperties.getInstance().getHeaderTextColor());

        // Header sizing is done here inside configUI, after styling, rather than in a separate
        // method.
        FrameLayout flHeader = (FrameLayout) findViewById(R.id.flHeaderContent);
        LinearLayout.LayoutParams prams = (LinearLayout.LayoutParams) flHeader
                .getLayoutParams();
        prams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        flHeader.setLayoutParams(prams);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binds each SearchLinkItem to a row showing its componentName.
     */
    public class SubListItemAdapter extends ArrayAdapter<SearchLinkItem> {

        private int resourceid;

        private List<SearchLinkItem> mSearchList = new ArrayList<SearchLinkItem>();

        private LayoutInflater mInflator;

        public SubListItemAdapter(Context context, int resourceid,
                List<SearchLinkItem> searchList) {
            super(context, resourceid, searchList);
            this.resourceid = resourceid;
            this.mSearchList = searchList;

            mInflator = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            SearchLinkItem item = mSearchList.get(position);
            // Recycled rows are reused and only their text and color are reset.
            if (view == null) {

                view = (LinearLayout) mInflator.inflate(resourceid, null);
            }
            PTextView tvCaption = (PTextView) view.findViewById(R.id.tvCaptioin);
            // The text color is set to white on every bind, unlike the main list's adapter, which
            // keeps the layout's color.
            tvCaption.setTextColor(Color.WHITE);
            tvCaption.setText(item.componentName);
            return view;
        }

    }

    /**
     * Glide callbacks are empty, so image load outcomes are ignored here too.
     */
    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int height_pixels,
            int width_pixels) {

    }

    @Override
    public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView mView) {
    }
}
