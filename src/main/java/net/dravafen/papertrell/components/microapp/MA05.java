package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.infographic.ImageViewTouch;
import net.dravafen.papertrell.components.microapp.infographic.PointData;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MA05 extends Activity
{
    /**
     * Percentages of contentHeight that setIVParams gives to rllayout; with contentHeight 1200 the
     * up, split and down buttons give 540, 600 and 780 pixels.
     */
    private final static int ZOOM_LEVEL_MINIMIZE = 45, ZOOM_LEVEL_HALF = 50, ZOOM_LEVEL_MAXIMIZE = 65;
    /**
     * These IDs are set on the three buttons in initListener so the shared onClickListener can
     * switch on v.getId(); they replace any IDs the layout gave those views.
     */
    private static final int UP_BTN_ID = 1;
    private static final int SPLIT_BTN_ID = 2;
    private static final int DOWN_BTN_ID = 3;
    /**
     * Copied from DisplayUtils in setViewsDimension each time dimensions are recomputed, including
     * after rotation.
     */
    private int ScreenHeight, ScreenWidth;

    private ComponentData     componentData;
    /**
     * contentWidth is the full display width and contentHeight the display height minus the top
     * bar; both go to mapview.initialize, and contentHeight is the base for the pane percentages.
     */
    private int               contentWidth, contentHeight;
    private ImageView         upbutton, downbutton, splitbutton;

    private ImageViewTouch    mapview;
    /**
     * Full size of the image file, taken from the bounds-only decode; the JSON coordinates are
     * rescaled from this size to bmpwidth/bmpheight.
     */
    private float             ORIGINAL_BMPWIDTH;
    private float             ORIGINAL_BMPHEIGHT;

    private RelativeLayout    rllayout, llayout, rlsplit_bar;
    private TranslateAnimation taanimation;
    /**
     * Size of the sampled bitmap actually shown; stays 0 when decoding fails, and scrollToPoint
     * divides by these only after checking that the bitmap exists.
     */
    private int               bmpwidth, bmpheight;
    public static Point ivViewPoint;
    /**
     * Rows for the table type, sorted by numeric key; a row's index here is the adapter position
     * and the value kept in highLightPosition.
     */
    private ArrayList<TableData>     arrTabledata = new ArrayList<TableData>();

    public static Matrix    matrix     = new Matrix();

    private TableListAdapter listAdapter;
    private Resources        mResouce;
    private Bitmap           bmpInfoGraphic;

    private PointF end;
    private static final String TYPE_HTML  = "html";
    private static final String TYPE_TABLE = "Table";
    private String              type;

    /**
     * Header and style values filled by parseProperties; they stay null or 0 when no property map
     * is found.
     */
    private String              headerTitle;
    private String              showHeaderTitle;
    private int                 headerTxtColor;
    private int                 dividerColour;
    private String              backgroundImage;
    private String              headerImage   = "";
    private Context             mContext;
    /**
     * First property map returned by DataProcessor.parseProperties; it stays empty when the query
     * finds nothing.
     */
    private HashMap<String, String> mapProperties = new HashMap<String, String>();
    /**
     * Adapter position drawn with highlight colours; -1 means no row is highlighted.
     */
    private int               highLightPosition = -1;
    private String buttontextColor;
    private String buttonbackground;
    ImageView                 ivBG;
    private ImageView         ivHeader;
    private ImageView         ivheaderShadow;
    FrameLayout               falternateColors;
    private PTextView         tvHeaderTitle;
    private String instanceId;


    /**
     * Each button sets the rllayout height, resets the image to zoom 1 centred, then disables its
     * own button and enables the other two, swapping each button's drawable to match its enabled
     * state.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            int id = v.getId();

            switch (id)
            {
                // Up gives rllayout the smallest share, 45% of contentHeight.
                case UP_BTN_ID:
                    setIVParams(ZOOM_LEVEL_MINIMIZE);
                    showFullView();
                    upbutton.setImageDrawable(mResouce.getDrawable(R.drawable.up_button_disable));
                    downbutton.setImageDrawable(mResouce.getDrawable(R.drawable.down_button));
                    splitbutton.setImageDrawable(mResouce.getDrawable(R.drawable.split_button));
                    upbutton.setEnabled(false);
                    downbutton.setEnabled(true);
                    splitbutton.setEnabled(true);
                    break;
                case SPLIT_BTN_ID:
                	// Split restores the 50% share that setViewsDimension uses at start.
                	setIVParams(ZOOM_LEVEL_HALF);
                    showFullView();

                    upbutton.setImageDrawable(mResouce.getDrawable(R.drawable.up_button));
                    downbutton.setImageDrawable(mResouce.getDrawable(R.drawable.down_button));
                    splitbutton.setImageDrawable(mResouce.getDrawable(R.drawable.split_button_disable));
                    upbutton.setEnabled(true);
                    downbutton.setEnabled(true);
                    splitbutton.setEnabled(false);
                    break;
                case DOWN_BTN_ID:
                	// Down gives rllayout the largest share, 65% of contentHeight.
                	setIVParams(ZOOM_LEVEL_MAXIMIZE);
                    showFullView();

                    upbutton.setImageDrawable(mResouce.getDrawable(R.drawable.up_button));
                    downbutton.setImageDrawable(mResouce.getDrawable(R.drawable.down_button_disable));
                    splitbutton.setImageDrawable(mResouce.getDrawable(R.drawable.split_button));
                    upbutton.setEnabled(true);
                    downbutton.setEnabled(false);
                    splitbutton.setEnabled(true);

                    break;
            }

        }
    };
    /**
     * Points grouped by link key, filled in parseJsonfile; a later position entry with the same
     * link replaces the earlier list, because each entry puts a fresh list under its key.
     */
    private HashMap<String, ArrayList<PointData>> mapPointsData = new HashMap<String, ArrayList<PointData>>();
    private WebView    wvContent;
    /**
     * Relative path of the JSON content file; read through FileUtils.getSDCardPathOf and also
     * passed to FileUtils.getContentPath to build the WebView base URL.
     */
    private String     contentfilePath;
    ListView           lvjsoncontent;
    private String     imgPath;
    /**
     * Complete page built in parseDescription for the html type; while it is null loadData does
     * nothing.
     */
    private String     htmlToLoad       = null;


    /**
     * Zooms the image to the points linked to a key. With two or more points it zooms to a fixed
     * 1.5 centred and highlights each one, passing true only for the first (k == 0); with exactly
     * one point scrollToPoint zooms onto it. An unknown key or an empty list does nothing.
     */
    private void ZoomOnClick(String linkedkey)
    {

        // Without a bitmap addPoints registered no points, so there is nothing to zoom to.
        if (bmpInfoGraphic == null) return;

        ArrayList<PointData> selectedpointDatas = mapPointsData.get(linkedkey);

        if (selectedpointDatas != null && selectedpointDatas.size() > 1)
        {
            zoomMultiplePts();
            for (int k = 0; k < selectedpointDatas.size(); k++)
            {
                mapview.highlightpoint(selectedpointDatas.get(k), k == 0);
            }
        }
        else if (selectedpointDatas != null && !selectedpointDatas.isEmpty())
        {

            PointData selectedPointData = selectedpointDatas.get(0);
            scrollToPoint(selectedPointData, true);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // The steps below run in a fixed order: views are found before they are configured,
        // parseProperties sets contentfilePath before parseJsonfile reads it, and parseJsonfile
        // sets type, the bitmap and mapPointsData before displaydata, addPoints and setUI use
        // them.
        super.onCreate(savedInstanceState);

        // A restored instance is not rebuilt; the screen is closed instead
        if(savedInstanceState != null)
        {
            finish();
            return;
        }

        setContentView(R.layout.ma05);
        mContext = this;
        Utils.setHardWareFlags(getWindow());

        DisplayUtils.setScreenConfiguration(this);

        init();

        configUI();

        initListener();

        parseProperties();
        try
        {
            // A parse failure is only printed, so the screen still opens with whatever was read
            // before the failure; for example the bitmap may already be decoded when the
            // "position" array is missing.
            parseJsonfile();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // When type was never read, displaydata returns and neither pane gets content.
        displaydata();


        // Runs after parsing because it needs both the decoded bitmap and the filled
        // mapPointsData.
        addPoints();

        setUI();



    }



    private void init()
    {
        mResouce = getResources();
        mapview = (ImageViewTouch) findViewById(R.id.mayfair);
        rllayout = (RelativeLayout) findViewById(R.id.rllayout);
        rlsplit_bar = (RelativeLayout) findViewById(R.id.ivsplit_bar);
        upbutton = (ImageView) findViewById(R.id.ivup_button);
        downbutton = (ImageView) findViewById(R.id.ivdown_button);
        splitbutton = (ImageView) findViewById(R.id.ivsplit_button);
        llayout = (RelativeLayout) findViewById(R.id.llayout);
        // parseProperties reads its XML from this object, so the static must be set before this
        // activity starts.
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        tvHeaderTitle = (PTextView) findViewById(R.id.tvHeader);

        // The extra is looked up under this exact key, so the sender must use the same spelling.
        instanceId = getIntent().getStringExtra("instnaceId");
        ivHeader = (ImageView) findViewById(R.id.ivHeader);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        GlideUtils glideUtils=new GlideUtils();
        glideUtils.setheadershadowImg(mContext,ivheaderShadow);
        wvContent = (WebView) findViewById(R.id.wvjsoncontent);
        lvjsoncontent = (ListView) findViewById(R.id.lvjsoncontent);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        falternateColors = (FrameLayout) findViewById(R.id.falternateColors);

        // JavaScript is enabled so the script tags in the built page run and the javascript: calls
        // made from this class reach the page.
        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        wvContent.getSettings().setLightTouchEnabled(true);
        wvContent.setVerticalScrollBarEnabled(false);
        // setViewsDimension needs mResouce, rllayout and splitbutton, so it runs only after they
        // are assigned above.
        setViewsDimension();
        setWebViewClient();
    }

    /**
     * The html type loads the page and hides the list, and the table type attaches the adapter and
     * hides the WebView; any other type value leaves both views visible and empty.
     */
    private void displaydata()
    {

        if (type == null) return;

        if (type.equalsIgnoreCase(TYPE_HTML))
        {
            loadData();

            lvjsoncontent.setVisibility(View.GONE);

        }
        else if (type.equalsIgnoreCase(TYPE_TABLE))
        {
            listAdapter = new TableListAdapter(mContext, R.layout.ma05_table_item, arrTabledata);

            lvjsoncontent.setAdapter(listAdapter);

            wvContent.setVisibility(View.GONE);

        }
    }

    /**
     * The chrome client keeps default alert handling, and the page client turns "infograph" links
     * into zoom requests.
     */
    private void setWebViewClient()
    {
        wvContent.setWebChromeClient(new WebChromeClient()
        {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {

                return super.onJsAlert(view, url, message, result);
            }
        });

        wvContent.setWebViewClient(new CustomWebClient(mContext, false, null, new CustomWebClient.WebClientListener()
        {

            @Override
            public void onCustomPageFinished(WebView view, String url)
            {



            }

            @Override
            public boolean onCustomOverrideUrl(WebView view, String url)
            {
                URI uri;
                try
                {
                    uri = new URI(url);

                    if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("infograph"))
                    {
                        String linkedKey = uri.getHost();
                        // java.net.URI gives a null host when the authority is not valid host
                        // syntax, for example a key containing an underscore, and such links are
                        // not consumed.
                        if(linkedKey == null) return false;


                            ZoomOnClick(linkedKey);

                            // Runs after the zoom so the page drops the highlight left by an
                            // earlier point tap.
                            Utils.callJavascript(wvContent, "javascript:" + "resetPreviousHighlight()");



                    }
                    else
                    {
                        return false;
                    }

                }
                catch (URISyntaxException e)
                {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }

            @Override
            public WebView getWebView()
            {
                return wvContent;
            }

            @Override
            public String getInternalLink()
            {
                return null;
            }

            @Override
            public String getContextName()
            {
                return null;
            }
        }));
    }

    /**
     * Recomputes the content area, returns rllayout to the 50% split height and shows the split
     * button as the disabled one; with a 1280 display height and an 80 top bar, contentHeight is
     * 1200 and the pane 600.
     */
    private void setViewsDimension()
    {
        DisplayUtils.setCurrentScreenDimension(mContext);
        ScreenWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
        ScreenHeight = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
        contentWidth = ScreenWidth;
        contentHeight = ScreenHeight - PapyrusConst.layoutHeights.getTopBarHeight();
        setIVParams(ZOOM_LEVEL_HALF);

        splitbutton.setImageDrawable(mResouce.getDrawable(R.drawable.split_button_disable));
        splitbutton.setEnabled(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only when rotation is allowed: the sizes are recomputed for the new orientation and the
        // zoom is reset to full view.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION)
        {
            setViewsDimension();
            showFullView();
        }

    }

    /**
     * Highlights a point and zooms onto it. The matrix values give the current translation
     * (indices 2 and 5) and scale; the point is mapped into scaled image coordinates with integer
     * arithmetic, pushed 60 pixels outward from the image centre on each axis, used as the zoom
     * focus, and then the view is panned by an offset from the point's rectCircle.
     */
    private void scrollToPoint(PointData pointData, boolean islastPoint)
    {
        if (bmpInfoGraphic == null)
        {
            Utils.Logd("Image", "Absent" + bmpInfoGraphic);
            return;
        }

        mapview.highlightpoint(pointData, islastPoint);

        int xPos = pointData.xPos;
        int yPos = pointData.yPos;

        float dim[] = new float[9];
        Matrix curMatrix = mapview.getImageViewMatrix();
        curMatrix.getValues(dim);
        float xCurrTrans = dim[2];
        float yCurrTrans = dim[5];

        // With bmpwidth 1000 and scale 0.5 the scaled width is 500; a point at x 800 then maps to
        // 500 * 800 / 1000 = 400, and as it lies right of 500 it gets +60, giving 460.
        int scaledWidth = (int) (bmpwidth * dim[Matrix.MSCALE_X]);
        int scaledheight = (int) (bmpheight * dim[Matrix.MSCALE_Y]);

        float newXPos = 0, newYPos = 0;

        newXPos = (scaledWidth) * xPos / bmpwidth;
        newYPos = (scaledheight) * yPos / bmpheight;

        int extraxPos = 0, extraYPos = 0;
        final int extraSpacing = 60;

        if (xPos > bmpwidth / 2)
        {
            extraxPos = extraSpacing;

        }
        else
        {

            extraxPos = -extraSpacing;
        }

        if (yPos > bmpheight / 2)
        {
            extraYPos = extraSpacing;
        }
        else
        {

            extraYPos = -extraSpacing;
        }

        newXPos = newXPos + extraxPos;
        newYPos = newYPos + extraYPos;

        // Holds the negated left and top of the point's circle rect; for left 300 and top 200 the
        // pan below is (-150, -80), since it adds 150 on x and 120 on y.
        RectF src = new RectF(-pointData.rectCircle.left, -pointData.rectCircle.top, 0f, 0f);

        mapview.zoomTo(pointData.zoomfactor, xCurrTrans + newXPos, yCurrTrans + newYPos);

        DisplayUtils.setCurrentScreenDimension(mContext);

        mapview.panBy(src.left + 150, src.top + 150 - 30);
    }

    /**
     * Full view is zoom 1 centred on both axes; used after every pane resize and after rotation.
     */
    private void showFullView()
    {
        mapview.zoomTo(1f);

        mapview.center(true, true);
    }

    /**
     * Uses a fixed 1.5 zoom centred on the image, whatever the positions of the points.
     */
    private void zoomMultiplePts()
    {

    	mapview.zoomTo(1.5f);
        mapview.center(true, true);
    }

    /**
     * The cast requires ivHeader to sit in a FrameLayout in R.layout.ma05, otherwise a
     * ClassCastException is thrown; the header is sized to the top bar height.
     */
    private void configUI()
    {
        FrameLayout.LayoutParams headerParams = (android.widget.FrameLayout.LayoutParams) ivHeader.getLayoutParams();
        headerParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeader.setLayoutParams(headerParams);


    }

    /**
     * Returns 1 when the image fits both limits, otherwise the smaller of the rounded size ratios.
     * decodeBitmap passes reqHeight 0, so height / 0f is infinity, Math.round gives
     * Integer.MAX_VALUE and only the width counts: a 4000 x 3000 image against width 1000 returns
     * 4. A 400-wide image gives round(0.4) = 0, which the caller raises to 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {

            // Calculate ratios of height and width to
            // requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Decodes the image twice: first only its bounds, to record the full size, then sampled down
     * to about the screen width. A missing file or other IOException is printed, leaving the
     * bitmap null and bmpwidth/bmpheight at 0. It runs inside parseJsonfile before the positions
     * are read, because their scaling needs both sizes.
     */
    private void decodeBitmap()
    {
        try
        {
            if(imgPath == null) return;
            // Decode image in bounds to check its dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set this decode only fills options.outWidth/outHeight, and
            // the returned bitmap is replaced by the second decode below.
            bmpInfoGraphic = BitmapFactory.decodeStream(new FileInputStream(FileUtils.getSDCardPathOf(imgPath)), null, options);

            // save image actual size
            ORIGINAL_BMPWIDTH = options.outWidth;
            ORIGINAL_BMPHEIGHT = options.outHeight;

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            int width = PapyrusConst.SCREEN_WIDTH;
            int height = PapyrusConst.SCREEN_HEIGHT;
            int h = PapyrusConst.layoutHeights.getTopBarHeight();
            // Only the screen width limits the sampling, because the height argument is 0.
            int inSampleSize = calculateInSampleSize(options, width, 0);

            // Guards against the 0 that calculateInSampleSize returns when the image is narrower
            // than half the width limit.
            if (inSampleSize < 1) inSampleSize = 1;

            options.inSampleSize = inSampleSize;

            Utils.Logd("InSampleSize", "InSampleSize " + inSampleSize);

            // set image scaled size
            bmpInfoGraphic = BitmapFactory.decodeStream(new FileInputStream(FileUtils.getSDCardPathOf(imgPath)), null, options);

            if (bmpInfoGraphic != null && !bmpInfoGraphic.isRecycled())
            {
                // Set only for a real, unrecycled bitmap, so mapview is left without an image when
                // decoding fails.
                mapview.setImageBitmapReset(bmpInfoGraphic, 0, true);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        if (bmpInfoGraphic == null) return;

        bmpheight = bmpInfoGraphic.getHeight();
        bmpwidth = bmpInfoGraphic.getWidth();

        // Gives mapview the sampled bitmap size and the content area, the same sizes the point
        // coordinates were scaled to.
        mapview.initialize(bmpwidth, bmpheight, contentWidth, contentHeight);

    }

    /**
     * Loads the built page only when both the HTML and the content path exist; the base URL from
     * the content path is what the relative CustomFonts.css link in the page resolves against.
     */
    private void loadData()
    {

        if(htmlToLoad == null) return;
        String contentpath = contentfilePath;
        if (contentpath != null)
        {
            wvContent.loadDataWithBaseURL(FileUtils.getContentPath(mContext, contentpath), htmlToLoad, "text/html", "utf-8", null);
        }

    }


    /**
     * Registers every point of every key with mapview; HashMap order is unspecified, so points of
     * different keys are added in no fixed order.
     */
    private void addPoints()
    {
        if (bmpInfoGraphic == null) return;

        for(Map.Entry<String, ArrayList<PointData>> entry : mapPointsData.entrySet())
        {
            for(int k = 0; k < entry.getValue().size(); k++)
            {
                mapview.addPoint(entry.getValue().get(k));
            }
        }
    }

    /**
     * Integer percentage of contentHeight, truncated: 45 * 1199 / 100 = 53955 / 100 = 539.
     */
    private void setIVParams(int Height)
    {
        int h = (Height * contentHeight)/100;
        RelativeLayout.LayoutParams rllayoutParams = (RelativeLayout.LayoutParams) rllayout.getLayoutParams();
        rllayoutParams.height = h;
        rllayout.setLayoutParams(rllayoutParams);

    }



    /**
     * The IDs must be set before clicks arrive, because onClickListener switches on them.
     */
    private void initListener()
    {

        upbutton.setId(UP_BTN_ID);
        splitbutton.setId(SPLIT_BTN_ID);
        downbutton.setId(DOWN_BTN_ID);

        upbutton.setOnClickListener(onClickListener);
        splitbutton.setOnClickListener(onClickListener);
        downbutton.setOnClickListener(onClickListener);
        wvContent.setBackgroundColor(Color.TRANSPARENT);

        // A row click zooms to the row's key and redraws the list so getView colours the newly
        // chosen row.
        lvjsoncontent.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ZoomOnClick(arrTabledata.get(position).key);
                highLightPosition = position;

                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            }
        });

        // A point tap finds the matching description: the html type calls the page's
        // scrollAndHighlight with the link and the point's highlight colours at full opacity 255,
        // and the table type scrolls to the first row whose key equals the link and highlights it.
        // When no row matches, nothing changes.
        mapview.setListener(new ImageViewTouch.ImageViewTouchListener()
        {

            @Override
            public void onClick(PointData pointData)
            {
                if (type.equalsIgnoreCase(TYPE_HTML))
                {

                    String normalcolour = ColorUtils.getintColorWithOpacity(255, pointData.highlightedCirclecolour);

                    String selectedTxtcolour = ColorUtils.getintColorWithOpacity(255, pointData.highlightedTextcolor);

                    String method = "scrollAndHighlight('" + pointData.link + "','" + normalcolour + "','"
                            + selectedTxtcolour + "')";

                    Utils.callJavascript(wvContent, "javascript:" + method);

                }
                else if (type.equalsIgnoreCase(TYPE_TABLE))
                {

                    for (int i = 0; i < arrTabledata.size(); i++)
                    {

                        TableData tabledata = arrTabledata.get(i);
                        if (tabledata.key.equals(pointData.link))
                        {
                            lvjsoncontent.smoothScrollToPosition(i);
                            highLightPosition = i;

                            if (listAdapter != null) listAdapter.notifyDataSetChanged();

                            break;
                        }

                    }

                }
            }
        });

    }

    private void parseProperties()
    {
        String xpath = "/sections/section[@name='ComponentProperties']/properties|" +
                ".//sections/section[@name='content']/properties";
        ArrayList<HashMap<String, String>> mapProps = DataProcessor.parseProperties(
                xpath, componentData);

        if (mapProps != null && mapProps.size() > 0)
        {

            mapProperties = mapProps.get(0);
            headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
            showHeaderTitle=Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");
            headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapProperties,
                    "HeaderTextColor", "#ffffff"), "#ffffff");
            dividerColour = TextUtils.parseStringToColor(Utils.getKeyValue(mapProperties,
                    "DividerColor", "#DF0101"), "#df0101");
            headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground", HomeComponentProperties.getInstance().getHeaderImagePath());
            backgroundImage = Utils.getKeyValue(mapProperties, "BgImage", HomeComponentProperties.getInstance().getBgImagePath());
            buttontextColor = Utils.getKeyValue(mapProperties, "ButtonTextColor", "#ffffff");
            buttonbackground = Utils.getKeyValue(mapProperties, "ButtonBackground", HomeComponentProperties.getInstance()
                    .getMainSectionCaptionbackground());

            String contentxml = Utils.getKeyValue(mapProperties, "ContentFile", "");

            try
            {
                contentfilePath = DataProcessor.parseXMLNode(contentxml + "/items/item/@url",
                        componentData.getXmlParser()).getText();
            }
            catch (Exception e)
            {
                contentfilePath = null;
                e.printStackTrace();
            }

        }

    }

    /**
     * For the table type, "desc" is an object mapping each key to its text, turned into sorted
     * rows; for the html type, "desc" is an array whose entries are joined in order into the page
     * body. Any other type adds nothing.
     */
    private void parseDescription(JSONObject data) throws JSONException
    {
        if (type.equalsIgnoreCase(TYPE_TABLE))
        {

            JSONObject descobj = data.getJSONObject("desc");
            Iterator<String> iterator = descobj.keys();

            while (iterator.hasNext())
            {
                String key = iterator.next();
                String text = descobj.getString(key);
                arrTabledata.add(new TableData(key, text));
            }

            // Sorts by numeric key, so "9" comes before "10", unlike a string sort; keys that do
            // not parse compare as equal.
            Collections.sort(arrTabledata);

        }
        else if (type.equalsIgnoreCase(TYPE_HTML))
        {
            String html = "";
            JSONArray descarray = data.getJSONArray("desc");
            for (int i = 0; i < descarray.length(); i++)
            {
                html += descarray.get(i);
            }

           // The head fixes the viewport to device width with zoom disabled and loads the
           // infographic script, jQuery and infoGraph.css from the app assets, plus
           // CustomFonts.css relative to the base URL set in loadData.
           htmlToLoad = "<html>" + "<head>" + "<meta name=\"Viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no\">" + 

                       "<script type='text/javascript' src='file:///android_asset/infographic/infographic.js'></script>"+ 
                       "<script type='text/javascript'" +
					   "src = 'file:///android_asset/jquery.min.js'>"+
                       "</script>" +
                       "<link href=\"../papertrell/CustomFonts.css\" id=\"PapertrellStyleSetDefault\" rel=\"stylesheet\" type=\"text/css\">" +
                       "<link rel='stylesheet' type='text/css' href='file:///android_asset/infographic/infoGraph.css'/>" + "</head>"  + "<body>"+ html + "</body>" +"</html>";

        }
    }

    /**
     * All point and row text colours go through here, with "#ff0000" as the second argument to
     * TextUtils.parseStringToColor.
     */
    private int parseColor(String color)
    {



        return TextUtils.parseStringToColor(color, "#ff0000");
    }

    /**
     * Reads the "infographic" object: imgPath, then type, the "position" array and "desc". A
     * missing required key throws JSONException and skips every later step, including the points.
     */
    private void parseJsonfile() throws Exception
    {
        if (contentfilePath == null || contentfilePath.equals("")) return;

        String jsonData = TextUtils.getStringData(FileUtils.getSDCardPathOf(contentfilePath));

        JSONObject jsonobject = new JSONObject(jsonData);
        jsonobject = jsonobject.getJSONObject("infographic");

        imgPath = jsonobject.getString("imgPath");

        // Must run before the position loop, which scales each coordinate with bmpwidth, bmpheight
        // and the original size that this sets.
        decodeBitmap();
        type = jsonobject.getString("type");

        JSONArray positionarray = jsonobject.getJSONArray("position");

        parseDescription(jsonobject);

        // Each element of "position" is an object whose keys name points, and each key maps to
        // that point's properties.
        for (int i = 0; i < positionarray.length(); i++)
        {
            JSONObject jobj = positionarray.getJSONObject(i);
            Iterator<?> iterator = jobj.keys();
            while (iterator.hasNext())
            {
                String quote = iterator.next().toString();
                JSONObject propobj = jobj.getJSONObject(quote);

                // Points without a "link" are grouped under their own key.
                String link = quote;

                if (propobj.has("link"))
                {
                    link = propobj.getString("link");
                }

                String colour = propobj.has("normalCirclecolour") ? propobj.getString("normalCirclecolour")
                        : "#EC1E00";

                int normalCirclecolour = parseColor(colour);

                colour = propobj.has("highlightedCirclecolour") ? propobj.getString("highlightedCirclecolour")
                        : "#FFFF00";

                int highlightedCirclecolour = parseColor(colour);

                colour = propobj.has("normalTextcolour") ? propobj.getString("normalTextcolour") : "#ffffff";

                int normalTextcolor = parseColor(colour);

                colour = propobj.has("highlightedTextcolour") ? propobj.getString("highlightedTextcolour")
                        : "#000000";

                int highlightedTextcolor = parseColor(colour);

                String size = propobj.has("size") ? propobj.getString("size") : "10";

                // Keeps only digits: "12px" becomes "12", but "1.5" also becomes "15", because the
                // dot is dropped.
                size = size.replaceAll("[^\\d]", "");
                String animation = propobj.has("animation") ? (String) propobj.get("animation") : "zoomhighlight";

                colour = propobj.has("zoomfactor") ? propobj.getString("zoomfactor") : "3";

                // Not inside a try, so a non-numeric zoomfactor throws NumberFormatException and
                // ends parsing of the whole file.
                float zoomfactor = Float.parseFloat(colour);

                // Stays 10 when the stripped size is empty, because Float.parseFloat("") throws
                // and the exception is ignored.
                float floatsize = 10;
                try
                {
                    floatsize = Float.parseFloat(size);
                }
                catch (NumberFormatException e)
                {

                }

                JSONArray arrorigins = propobj.getJSONArray("origins");
                ArrayList<PointData> arrpointdata = new ArrayList<PointData>();
                // The list is stored before it is filled, so it holds every origin added in the
                // loop below.
                mapPointsData.put(link, arrpointdata);
                for (int j = 0; j < arrorigins.length(); j++)
                {
                    JSONObject origins = arrorigins.getJSONObject(j);

                    // Fractions are truncated, so "120.7" gives 120; the value is then passed to
                    // MathUtils.getRatioOf with the sampled and the original size.
                    int xPos = (int) Float.parseFloat(origins.getString("x"));
                    int yPos = (int) Float.parseFloat(origins.getString("y"));

                    xPos = MathUtils.getRatioOf(xPos, bmpwidth, (int) ORIGINAL_BMPWIDTH);
                    yPos = MathUtils.getRatioOf(yPos, bmpheight, (int) ORIGINAL_BMPHEIGHT);

                    PointData data = new PointData(link, normalCirclecolour, highlightedCirclecolour,
                            normalTextcolor, highlightedTextcolor, floatsize, animation, zoomfactor, xPos, yPos, quote);

                    arrpointdata.add(data);
                }
            }
        }
    }

    /**
     * A table row: the key that links it to mapPointsData and the text shown in the row.
     */
    private class TableData implements Comparable<TableData>
    {

        private String key;
        private String data;

        private TableData(String key, String data)
        {
            this.key = key;
            this.data = data;
        }

        public String getKey()
        {
            return key;
        }

        public String getData()
        {
            return data;
        }

        /**
         * Orders by the difference of the keys parsed as integers; when either key is not a number
         * the difference stays 0 and the rows count as equal.
         */
        @Override
        public int compareTo(TableData another)
        {
            int diff = 0;

            try
            {
                diff = Integer.parseInt(this.key) - Integer.parseInt(another.key);
            }
            catch (Exception e)
            {

            }
            return diff;
        }
    }

    /**
     * Draws table rows with alternating stripes, highlighting the row at highLightPosition in its
     * first point's colours.
     */
    private class TableListAdapter extends ArrayAdapter
    {

        private LayoutInflater      inflater;
        private int                 resourceid;
        private ArrayList<TableData> tableData;
        private int                 menuItembgColor;

        public TableListAdapter(Context context, int resourceid, ArrayList<TableData> tableData)
        {
            super(context, resourceid, tableData);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.resourceid = resourceid;
            this.tableData = tableData;
            // An empty button background falls back to black, and the activity field itself is
            // changed.
            if(buttonbackground == null || buttonbackground.equals(""))
            {
            	buttonbackground = "#000000";
            }
            // The base row background is the button background at opacity 200.
            menuItembgColor = Color.parseColor(ColorUtils.getColorWithOpacity(200, buttonbackground));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            // The cast requires the root of R.layout.ma05_table_item to be a LinearLayout.
            if (convertView == null) convertView = (LinearLayout) inflater.inflate(resourceid, null);

            TableData tablegetdata = tableData.get(position);

            ArrayList<PointData> selectedpointDatas = mapPointsData.get(tablegetdata.key);
            // Rows whose key has no points get a freshly inflated row with no text and no colours.
            if(selectedpointDatas == null || selectedpointDatas.isEmpty()) return (LinearLayout) inflater.inflate(resourceid, null);

            PointData firstpoint = selectedpointDatas.get(0);

            TextView tvData = (TextView) convertView.findViewById(R.id.tvlvcontent);

            tvData.setText(tablegetdata.data);

            View frameLayout = convertView.findViewById(R.id.falternateColors);
            // Even positions show the overlay frame and odd positions hide it, giving alternating
            // stripes.
            int visibility=((position % 2 == 0) ? View.VISIBLE : View.INVISIBLE);
            frameLayout.setVisibility(visibility);
            // Both branches set the background and the text colour, so a recycled row never keeps
            // an earlier highlight.
            if (highLightPosition == position)
            {

                    if(selectedpointDatas != null)
                    {

                        // Highlight background is the first point's highlighted circle colour at
                        // opacity 200, with "#ffff00" as the second argument.
                        int bgcolour = TextUtils.parseStringToColor(ColorUtils.getintColorWithOpacity(200, firstpoint.highlightedCirclecolour), "#ffff00");

                        convertView.setBackgroundColor(bgcolour);
                        tvData.setTextColor(firstpoint.highlightedTextcolor);
                    }

            }
            else
            {
				convertView.setBackgroundColor(menuItembgColor);
                tvData.setTextColor(parseColor(buttontextColor));
            }
            return convertView;
        }

    }


    /**
     * Loads the header image with a max width of twice the screen width plus 50 and a "#999999"
     * colour in the bundle, colours the split bar, and sizes the header text to the display width
     * minus 150. The same bundle is used for the background image, which is loaded only when its
     * path is not null.
     */
    private void setUI()
    {
        Bundle b = new Bundle();
        b.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2 + 50);
        b.putString("Color", "#999999");
        GlideUtils gUtil = new GlideUtils();
        gUtil.setHeaderImage(mContext,headerImage, ivHeader, b);

        rlsplit_bar.setBackgroundColor(dividerColour);

        DisplayUtils.setCurrentScreenDimension(mContext);
        TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTxtColor, headerTitle, (DisplayUtils.CURRENT_DISPLAY_WIDTH - 150),showHeaderTitle);

        if (backgroundImage == null) return;

        gUtil.setBackgroundImage(mContext, backgroundImage, ivBG, b);
    }
    private void countloop()
    {
        for (int i = 0; i < 5; i++)
        {

        }
    }



}
