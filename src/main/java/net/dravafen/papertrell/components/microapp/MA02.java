/*
 * Shows the saved records of one component instance from a per-instance SQLite table, and opens a
 * template view to add a record or edit one. onCreate takes the current component from a global,
 * creates the table and applies the header, background and colours read from the component
 * properties. About 50 ms later it loads the rows into a static list that backs the ListView. A
 * tap on an item or on the add button starts the template view, and a successful result reloads
 * the list; a long press deletes a row after the user confirms. executeInComponent starts a
 * separate async path that reads every row of the same table off the UI thread and passes them as
 * JSON to a JavaScript callback in a WebView.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.ContentParser;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MA02 extends Activity {

    /**
     * Set by initDB from the instance id with its hyphens removed, so "ab-12-cd" gives
     * "MA02_ab12cd". Every query reads it, so initDB must run before any of them, and being static
     * it always holds the table of the last instance initialised.
     */
    public static String MA02_TABLE_NAME;
    /**
     * Request code for the template view, checked again in onActivityResult.
     */
    private static final int TEMPLATE_VIEW_ACTIVITY = 1;
    /**
     * Separator inside a stored title: the adapter splits a title on it into columns, and the
     * delete prompt replaces it with spaces.
     */
    public static final String TITLE_SPLITCHARACTER = "#";

    String headerImage, backgroundImage;

    private Context mContext;
    int btnTextColor;
    private DBProcessor dbProcessor;
    private ComponentData componentData;
    private String instanceId;
    private ImageView ivBG, ivHeader;
    private ImageView ivheaderShadow;

    private ImageView  addArrow;
    private PTextView tvHeaderTitle, tvaddrecords;
    private LinearLayout lladdrecords;
    /**
     * Static and set only by parseProperties, so these keep their values from one activity
     * instance to the next until they are parsed again.
     */
    private static String headerTitle, showHeaderTitle;
    private static int headerTxtColor;

    private ImageButton btnAddNew;
    private ListView lvSavedTemplates;
    private SavedTemplateAdapter templateADapter = null;
    private String menuItembackground;
    private static String buttonBackground;
    private static String textAddrecords;
    private ArrayList<ContentData> pageList = new ArrayList<ContentData>();

    private GlideUtils glideUtils;
    private boolean sampling;
    private int textsize;

    /**
     * Static list shared by the adapter and both list listeners. It is refilled in place, never
     * replaced, so the adapter keeps the same reference and needs only notifyDataSetChanged.
     */
    private static ArrayList<TemplateData> arrSavedDataList = new ArrayList<TemplateData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance is closed rather than rebuilt, because its state comes from a
        // global component object and is not saved in the bundle.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.ma02);

        // The static list may still hold rows from an earlier instance, so it is emptied before
        // any adapter can show it.
        arrSavedDataList.clear();

        mContext = this;
        Utils.setHardWareFlags(this.getWindow());
        DisplayUtils.setScreenConfiguration(this);

        init();
        // init returns before binding any view when the global component is null, so the activity
        // must finish here before those views are touched.
        if (componentData == null) {
            finish();
            return;
        }
        setAddNewBtnBG();
        // Replaces the DBProcessor made in init and sets the table name that every later query
        // uses.
        dbProcessor = initDB(mContext);
        configUI();
        initListener();
        parseProperties();
        setUI();

                // The rows are read and the adapter attached on the main thread 50 ms after
                // onCreate returns; until then the list has no adapter.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DisplayUtils.setCurrentScreenDimension(mContext);

                        bindSavedTemplates();
                        lvSavedTemplates.setVisibility(View.VISIBLE);

                        // The adapter wraps the same static list that bindSavedTemplates refills.
                        templateADapter = new SavedTemplateAdapter(mContext,
                                R.layout.ma02_item_view, arrSavedDataList);

                        lvSavedTemplates.setAdapter(templateADapter);
                    }
                }, 50);
    }


    private void init() {
        if (PapyrusConst.CURRENT_COMPONENT_DATA == null)
            return;

        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;

        tvHeaderTitle = (PTextView) findViewById(R.id.tvHeader);
        addArrow = (ImageView)findViewById(R.id.addarrow);

        dbProcessor = new DBProcessor(mContext, 1);

        instanceId = componentData.getInstanceID();

        lladdrecords = (LinearLayout)findViewById(R.id.lladdrecords);
        ivHeader = (ImageView) findViewById(R.id.ivHeader);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
        btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
        lvSavedTemplates = (ListView) findViewById(R.id.lvSavedTemplates);
        tvaddrecords = (PTextView) findViewById(R.id.tvemptyview);

        lladdrecords.setVisibility(View.INVISIBLE);
        Bundle bundleExtra = new Bundle();

        new GlideUtils().setheadershadowImg(mContext,ivheaderShadow);

        AndroidBug5497Workaround.assistActivity(this);

    }

    /**
     * A bright header text colour, with brightness above 130, selects the hover-style add icon;
     * anything else selects the plain icon. headerTxtColor is static, so this reads whatever value
     * it holds when called.
     */
    private void setAddNewBtnBG() {
        int headerTxtBrightness = ColorUtils.getBrightness(headerTxtColor);
        if (headerTxtBrightness > 130) {
            Drawable d = getResources().getDrawable(R.drawable.add_new_flash_card_hover);
            btnAddNew.setImageDrawable(d);
        } else {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card));
        }

    }

    /**
     * Opens a new DBProcessor and creates the table if it is absent. Id is an INTEGER PRIMARY KEY,
     * which SQLite fills in when an insert leaves it out. Data is required, and Title defaults to
     * Item.
     */
    private DBProcessor initDB(Context mContext) {

        DBProcessor dbProcessor = new DBProcessor(mContext, 1);

        // With a null instance id the name is only the prefix.
        MA02_TABLE_NAME = "MA02_"
                + (instanceId != null ? TextUtils.replaceWith(instanceId,"-", "") : "");

        Utils.Logd("ma02Table : ", "ma02Table : " + MA02_TABLE_NAME);


        String createTable =  "CREATE TABLE  IF NOT EXISTS '" + MA02_TABLE_NAME + "' ('Id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE , "
                + "'Data' TEXT NOT NULL , 'Title' TEXT DEFAULT Item, 'TitleImagePath' TEXT)";

        dbProcessor.executeDBManagement(createTable);

        return dbProcessor;
    }

    /**
     * Entry point for another component to get this table's rows for a WebView. The task calls
     * initDB itself, so it works even on an instance whose onCreate never ran.
     */
    public void executeInComponent(Context contextToExecute, String instanceId,
                                   Bundle bundleExtras, WebView webView) {

        ExecuteInComponentAsync executeTask = new ExecuteInComponentAsync(contextToExecute,
                instanceId, bundleExtras, webView);

        AsyncTaskExecutor.executeConcurrently(executeTask);
    }


    /**
     * Compared without regard to case against the "method" entry of the extras map.
     */
    public static final String METHOD_GET_FORM_DATA = "getformdata";

    /**
     * The constructor makes the progress dialog, onPreExecute shows it, doInBackground builds
     * jsonFormArray, and onPostExecute dismisses the dialog and calls the JavaScript callback.
     */
    public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the extras map holds a "callback" key. Its text becomes the name of the
         * JavaScript function that is called.
         */
        private String callBackFunction = null;
        /**
         * Becomes true only after a cursor returned at least one row and all of them were
         * converted.
         */
        private boolean isFormDataAvailable = false;

        private WebView webView;
        private Bundle bundleExtras;
        private Context contextToExecute;
        private JSONArray jsonFormArray = new JSONArray();
        private ProgressDialog pdDialog;

        public ExecuteInComponentAsync(final Context contextToExecute, final String instanceId,
                                       final Bundle bundleExtras, final WebView webView) {

            this.contextToExecute = contextToExecute;
            // Overwrites the outer activity's instanceId, so the initDB call in doInBackground
            // builds the table name from the caller's id.
            MA02.this.instanceId = instanceId;
            this.bundleExtras = bundleExtras;
            this.webView = webView;

            // The dialog is made here and shown in onPreExecute, so the task must be built and
            // executed on the main thread.
            pdDialog = Utils.getNewProgressDialog(contextToExecute, "", false, true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Replaces the outer dbProcessor and the static table name as well.
                dbProcessor = initDB(contextToExecute);
                // Expects a HashMap under "hashMapExtra" with a "method" entry. A missing "method"
                // makes toString throw, and the catch below handles it.
                HashMap<String, Object> hashMapExtra = (HashMap<String, Object>) bundleExtras
                        .get("hashMapExtra");

                if (hashMapExtra != null) {

                    String methodName = hashMapExtra.get("method").toString();
                    if (methodName.equalsIgnoreCase(METHOD_GET_FORM_DATA)) {

                        if (hashMapExtra.containsKey("callback"))
                            callBackFunction = hashMapExtra.get("callback").toString();

                        // With no callback nothing is queried, and execution falls through to
                        // close the DB and return null.
                        if (callBackFunction != null) {

                            Cursor cursor = dbProcessor
                                    .executeQuery("select * from '"
                                            + MA02_TABLE_NAME + "'");

                            if (cursor != null) {

                                if (cursor.moveToFirst()) {

                                    do {

                                        // Converts each row to an object. A row with Id 3 and
                                        // Title "A#B" becomes
                                        // {"id":"3","data":[...],"title":"A#B","titleImagePath":""},
                                        // with the id stored as a string.
                                        String id = String.valueOf(cursor.getInt(cursor
                                                .getColumnIndex("Id")));

                                        String formData = cursor.getString(cursor
                                                .getColumnIndex("Data"));

                                        // Data must parse as a JSON array. If it does not, the
                                        // JSONException ends the whole loop in the catch, and rows
                                        // already added stay in jsonFormArray.
                                        JSONArray formDataArray = new JSONArray(formData);

                                        String title = cursor.getString(cursor
                                                .getColumnIndex("Title"));

                                        String titleImgPath = cursor.getString(cursor
                                                .getColumnIndex("TitleImagePath"));

                                        // A null image path becomes empty text, so every object
                                        // carries the key.
                                        if (titleImgPath == null)
                                            titleImgPath = "";

                                        JSONObject tempObj = new JSONObject();
                                        tempObj.put("id", id);
                                        tempObj.put("data", formDataArray);
                                        tempObj.put("title", title);
                                        tempObj.put("titleImagePath", titleImgPath);
                                        jsonFormArray.put(tempObj);

                                    } while (cursor.moveToNext());

                                    cursor.close();
                                    isFormDataAvailable = true;
                                }
                            }

                            // Returns here whenever a callback was given, whether or not any rows
                            // were found.
                            return isFormDataAvailable;
                        }
                    }
                }
            }
            catch (Exception e) {

                // Bad JSON or missing keys are only printed, and the task goes on to return null.
                e.printStackTrace();
            }

            // close the DB
            if (dbProcessor != null)
            {
                // Reached only when there is no map, the method does not match, no callback was
                // given, or an exception was thrown.
                dbProcessor.closeDB();
                dbProcessor = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            super.onPostExecute(isSuccess);

            // The dialog is dismissed whatever the outcome.
            pdDialog.dismiss();
            pdDialog = null;

            // The branch follows the flag, not the result. An empty table leaves the flag false,
            // and the else branch then calls the callback with an empty array.
            if (isFormDataAvailable)
            {
                if (isSuccess != null && isSuccess) {

                    if (webView != null) {

                        // pass the form data as a properly escaped JavaScript string literal
                        String javascriptToExecute = "javascript:" + callBackFunction + "("
                                + JSONObject.quote(jsonFormArray.toString()) + ")";
                        Utils.callJavascript(webView, javascriptToExecute);
                    }
                }
                else {

                    Utils.showToast(contextToExecute, "Unable to get form data.");
                }
            }
            else
            {
                // Here the array is written as a JavaScript literal, not a quoted string. With no
                // rows the call is, for example, "javascript:cb([])".
                Utils.callJavascript(webView,
                        "javascript:" + callBackFunction + "(" + jsonFormArray + ")");
            }
        }
    }


    /**
     * One table row: Id, the raw Data text, a Title that may hold TITLE_SPLITCHARACTER, and the
     * image path.
     */
    private class TemplateData {

        public int id = 0;
        public String data = "";
        public String title = "";
        public String titleImagePath = "";

        public TemplateData(int id, String data, String title, String titleImgPath) {
            this.id = id;
            this.data = data;
            this.title = title;
            titleImagePath = titleImgPath;
        }
    }

    /**
     * Only the first properties map of the ComponentProperties section is used. When there is
     * none, nothing here is assigned and the fields keep their earlier or default values.
     */
    private void parseProperties() {

        ArrayList<HashMap<String, String>> componentProperties = DataProcessor.parseProperties(
                "/sections/section[@name='ComponentProperties']/properties", componentData);

        if (componentProperties != null && componentProperties.size() > 0) {

            HashMap<String, String> microAppProperties = componentProperties.get(0);

            try {

                btnTextColor = TextUtils.parseStringToColor(componentProperties.get(0)
                        .get("ButtonTextColor"), "#ffffff");
            }
            catch (Exception ex) {

                btnTextColor = 0xffffff;
            }

            headerTitle = Utils.getKeyValue(microAppProperties, "MicroAppTitle", "");
            // Kept as the text "true" or "false" and passed both to TextUtils and to the template
            // view.
            showHeaderTitle = Utils.getKeyValue(microAppProperties, "ShowHeaderText", "false");


            String hxColStr = Utils.getKeyValue(microAppProperties, "HeaderTextColor", "#ffffff");
            headerTxtColor = TextUtils.parseStringToColor(hxColStr, "#ffffff");
            // Passed unchanged to GlideUtils in setUI and to the template view in
            // startTemplateView.
            headerImage = Utils.getKeyValue(microAppProperties, "HeaderBackground", "#ffffff");
            backgroundImage = Utils.getKeyValue(microAppProperties, "BgImage", "#ffffff");

            // Defaults to the home component's main section caption background. The adapter treats
            // a value starting with '#' as a colour and any other value as a file path.
            buttonBackground = Utils.getKeyValue(microAppProperties, "ButtonBackground", HomeComponentProperties.getInstance().getMainSectionCaptionbackground());

            textAddrecords = Utils.getKeyValue(microAppProperties, "TextAddRecords", "To add records tap on [+]") ;

            String selItembgColor = Utils.getKeyValue(microAppProperties, "SelectedItemColor", "#44bbbbbb");

            // The default is an ARGB string whose leading 44 is the alpha, so the selector is
            // translucent.
            lvSavedTemplates.setSelector(ColorUtils.getLVSelector(mContext, selItembgColor));


            ContentParser contentParser = new ContentParser();
            // Only the url of the first parsed page is ever used, in startTemplateView.
            pageList = contentParser.parseContent(microAppProperties.get("ContentFile"),
                    componentData.getXmlParser());

            // initialize the pageList if null
            if (pageList == null)
                pageList = new ArrayList<ContentData>();
        }
    }
    /**
     * The add button opens the template view with id 0 and null data and title. An item tap passes
     * that row's Id, Data and Title instead.
     */
    private void initListener() {

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                startTemplateView(0, null,null);
            }
        });

        lvSavedTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                // The list position indexes the static list directly, which holds because the
                // adapter wraps that same list.
                TemplateData tmpTemplateData = arrSavedDataList.get(pos);
                startTemplateView(tmpTemplateData.id, tmpTemplateData.data, tmpTemplateData.title);
            }
        });

        lvSavedTemplates.setOnItemLongClickListener(onListViewLongPress);
    }

    /**
     * Gives the add button and the header image the top bar height. The casts assume both views
     * sit in a FrameLayout in the layout, and any other parent throws ClassCastException.
     */
    private void configUI() {

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) btnAddNew
                .getLayoutParams();
        lp.height = PapyrusConst.layoutHeights.getTopBarHeight();
        btnAddNew.setLayoutParams(lp);

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivHeader
                .getLayoutParams();
        layoutParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeader.setLayoutParams(layoutParams);
    }

    private void setUI() {

        Bundle bundleExtra = new Bundle();
        bundleExtra.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH+50);

        GlideUtils glideUtils = new GlideUtils();

        glideUtils.setBackgroundImage(mContext,backgroundImage,ivBG,null);
        glideUtils.setHeaderImage(mContext,headerImage,ivHeader,null);

        DisplayUtils.setCurrentScreenDimension(mContext);

        // The title width is capped at the display width minus 150 px.
        TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTxtColor, headerTitle,
                (DisplayUtils.CURRENT_DISPLAY_WIDTH - 150), showHeaderTitle);

        // Text is 25 sp on medium-resolution tablets and 20 sp elsewhere, since setTextSize uses
        // sp units.
        if (PapyrusConst.IS_MEDIUM_RESOLUTION && PapyrusConst.IS_TABLET)
            textsize = 25;
        else
            textsize = 20;

        tvaddrecords.setTextSize(textsize);

        // A one-shot layout listener sizes the empty-state box once the arrow and the text have
        // been measured.
        ViewTreeObserver vto = tvaddrecords.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                FrameLayout.LayoutParams lp =
                        (FrameLayout.LayoutParams) lladdrecords.getLayoutParams();

                // For an arrow 40 px high and text 60 px high: 40*2 + 60/2 = 110 px.
                lp.height = (addArrow.getHeight()*2) + (tvaddrecords.getHeight() / 2);
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

                lladdrecords.setLayoutParams(lp);
                // An arrow 40 px high whose top is at 10 px gives a top padding of 30 px.
                tvaddrecords.setPadding(0, addArrow.getHeight()-addArrow.getTop(),0,0);


                ViewTreeObserver obs = tvaddrecords.getViewTreeObserver();
                // Removed after the first pass; otherwise the setLayoutParams call above would
                // start another layout and run this again.
                obs.removeGlobalOnLayoutListener(this);

            }
        });

        tvaddrecords.setText(textAddrecords);

    }

    /**
     * Reads the whole table again into the static list. Every caller shown here runs on the main
     * thread, so runOnUiThread runs its body at once.
     */
    private void bindSavedTemplates() {

        arrSavedDataList.clear();

        Cursor cursor = dbProcessor.executeQuery("select * from '" + MA02_TABLE_NAME + "'");

        if (cursor != null) {

            if (cursor.moveToFirst()) {

                do {
                    int id = cursor.getInt(cursor.getColumnIndex("Id"));
                    String dataStr = cursor.getString(cursor.getColumnIndex("Data"));
                    String title = cursor.getString(cursor.getColumnIndex("Title"));
                    String titleimgPath = cursor.getString(cursor.getColumnIndex("TitleImagePath"));
                    arrSavedDataList.add(new TemplateData(id, dataStr, title,titleimgPath));

                } while (cursor.moveToNext());

                cursor.close();
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (arrSavedDataList == null || arrSavedDataList.size() == 0) {
                    lladdrecords.setVisibility(View.VISIBLE);

                    // Moves the arrow from 10 px down back to its rest position in 200 ms,
                    // reversing forever, so it keeps bouncing to point at the add button while the
                    // list is empty.
                    TranslateAnimation anim = new TranslateAnimation(0,0,10,0);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setRepeatMode(Animation.REVERSE);
                    anim.setFillAfter(true);
                    anim.setRepeatCount(Animation.INFINITE);
                    anim.setDuration(200);

                    addArrow.startAnimation(anim);


                } else {
                    lladdrecords.setVisibility(View.INVISIBLE);
                }

            }
        });
    }

    /**
     * Inflates a row, paints its background, splits the title into columns of equal width and
     * shows a striping overlay on odd rows. Its GlideListener callbacks are empty, so background
     * loads report nothing.
     */
    private class SavedTemplateAdapter extends ArrayAdapter<TemplateData> implements GlideListener {

        private ArrayList<TemplateData> arrDatas;
        private LayoutInflater inflator;
        private Drawable menuItembgDrawable;
        /**
         * Left at -1 when the button background is an image path. As an ARGB int -1 is opaque
         * white, and getView paints it beneath that image.
         */
        private int menuItembgColor = -1;
        private LinearLayout.LayoutParams mItemParam;
        private int resourceID;
        private int fontSize;

        @Override
        public void onLoadingStarted() {
        	
        }

        @Override
        public void onLoadingFailed(GlideException failReason, Object imageView, Target<Bitmap> loadFrom, boolean first, ImageView view) {
        	
        }

        public SavedTemplateAdapter(Context context, int txtViewRsrcId, List<TemplateData> datas) {
            
            super(context, txtViewRsrcId, datas);
            
            resourceID = txtViewRsrcId;
            arrDatas = (ArrayList<TemplateData>) datas;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            mItemParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    PapyrusConst.layoutHeights.getMenuComponenentItemHeight());
            
            fontSize = PapyrusConst.layoutHeights.getMenuFontSize();

            if (menuItembgColor == -1) {
                // A '#' value becomes a colour at opacity 200 through ColorUtils. Any other value
                // is resolved by FileUtils into the outer menuItembackground, which getView then
                // loads.
                if (buttonBackground.startsWith("#")) {

                    menuItembgColor = TextUtils.parseStringToColor(
                            ColorUtils.getColorWithOpacity(200, buttonBackground), "#ffffff");
                }
                else {

                    Bundle bundleExtra = new Bundle();
                    bundleExtra.putString("Color", "#999999");

                    menuItembackground = FileUtils.getSDCardPathOf(buttonBackground);

                }
            }
        }


        @Override
        public View getView(int pos, View cnvView, ViewGroup viewGroup) {
            
            View view = cnvView;
            // Only new views get the background, the image load and the height. A recycled view
            // keeps them, since they are the same for every row.
            if (view == null) {
                
                view = inflator.inflate(resourceID, null);

                ImageView  ivbackground = (ImageView) view.findViewById(R.id.ivBackground);

                ivbackground.setBackgroundColor(menuItembgColor);

                ImageView bgImageView  = (ImageView) view.findViewById(R.id.ivBackground);
                // only an image background has a path to load; colour backgrounds have none
                if (menuItembackground != null) {
                    File file = new File(menuItembackground);
                    new GlideLib(mContext, file, 0, null).loadImageInto(bgImageView, this);
                }

                View container = view.findViewById(R.id.flItemContainer);
                container.setLayoutParams(mItemParam);
            }

            // "Name#Date#Amount" gives three columns, each a third of the display width, for
            // example 1080/3 = 360 px. A title with no '#' gives one column of full width, and
            // split drops trailing empties, so "A#" gives one column.
            String items[] = arrDatas.get(pos).title.split(TITLE_SPLITCHARACTER);

            int list_item_width = DisplayUtils.CURRENT_DISPLAY_WIDTH / items.length;

            LinearLayout lvTitle = (LinearLayout) view.findViewById(R.id.lvTitle);

            // A recycled view still holds the previous row's TextViews, so they are removed before
            // the new ones are added.
            lvTitle.removeAllViews();

            for (int i = 0; i < items.length; i++) {

                TextView text = new TextView(mContext);
                text.setText(items[i]);
                
                text.setWidth(list_item_width);
                text.setGravity(Gravity.LEFT);
                text.setPadding(10, 0, 0, 0);
                text.setTextColor(btnTextColor);
                text.setTextSize(fontSize);
                lvTitle.addView(text);
                
                
                // The layout params exist only after addView, which makes LinearLayout params, so
                // the gravity is set afterwards.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;

                
            }

            // Row 0 hides the overlay and row 1 shows it, which stripes the list. Both cases are
            // set because views are recycled.
            if (pos % 2 == 0)
            {
                view.findViewById(R.id.falternateColors).setVisibility(View.GONE);
            }
            else
            {
                view.findViewById(R.id.falternateColors).setVisibility(View.VISIBLE);
            }




            return view;
        }

        @Override
        public void onLoadingComplete(Bitmap bitmap, int width, int height) {

        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        
        super.onConfigurationChanged(newConfig);

        // Applies only when rotation is allowed. Refreshing the adapter recomputes the column
        // widths from the new display width, and the title width is set again.
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {

            DisplayUtils.setCurrentScreenDimension(mContext);

            if (templateADapter != null)
                templateADapter.notifyDataSetChanged();

            if (tvHeaderTitle.getVisibility() == View.VISIBLE) {
                TextUtils.setTVValue(tvHeaderTitle, headerTitle,
                        (DisplayUtils.CURRENT_DISPLAY_WIDTH - 150));
            }
        }


    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Closes whichever DBProcessor the field holds at that moment; the async task may have
        // replaced it.
        if (dbProcessor != null)
        {
            dbProcessor.closeDB();
        }
    }

    private AdapterView.OnItemLongClickListener onListViewLongPress = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> arg0, View v, final int pos, long arg3) {
            
            // "Name#Date" shows as "Do you want to delete 'Name Date?".
            String text = arrSavedDataList.get(pos).title.replace(TITLE_SPLITCHARACTER, " ") + "?";
            new ShowAlert(mContext, "Do you want to delete '" + text, "Yes", "No", "",
                    new ShowAlert.ShowAlertListener() {

                        @Override
                        public void onPositiveBtnClicked() { 
                            // Deletes by the Id of the row at the pressed position, then reloads
                            // the list and refreshes the adapter.
                            dbProcessor.executeDBManagement("delete from " + MA02_TABLE_NAME + " where Id=" + arrSavedDataList.get(pos).id);
                            bindSavedTemplates();
                            templateADapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onNegativeBtnClicked() {

                        }
                    });
            
            // Returning true consumes the long press, so the item click listener does not fire as
            // well.
            return true;
        }

    };

    private void startTemplateView(int templateID, String templateData, String uniqueID) {
        
        // When the ContentFile produced no pages, neither adding nor opening a record does
        // anything.
        if (pageList.size() <= 0)
            return;

        Intent templateViewIntent = new Intent(mContext, MA02TemplateView.class);
        Bundle bundleExtra = new Bundle();
        bundleExtra.putInt("templateID", templateID);
        bundleExtra.putString("templateData", templateData);
        // The third argument is sent as "templateTitle".
        bundleExtra.putString("templateTitle", uniqueID);
        
        // The colour int is sent as decimal text, so opaque white becomes "-1".
        bundleExtra.putString("templateTitleColor", String.valueOf(headerTxtColor));
        bundleExtra.putString("headerimage", headerImage);
        bundleExtra.putString("showHeaderTitle", showHeaderTitle);

        
        String templateName = pageList.get(0).url;
        // The first character of the url is lowercased before FileUtils resolves it, so
        // "Form.html" becomes "form.html".
        String templatePath = FileUtils.getContentPath(mContext, templateName.substring(0, 1)
                .toLowerCase() + templateName.substring(1));
        bundleExtra.putString("templatePath", templatePath);
        
        templateViewIntent.putExtra("BundleExtra", bundleExtra);
        startActivityForResult(templateViewIntent, TEMPLATE_VIEW_ACTIVITY);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads the list; a cancelled template view leaves it as it was.
        if (resultCode != RESULT_OK)
            return;
        
        if (requestCode == TEMPLATE_VIEW_ACTIVITY) {
            bindSavedTemplates();
            templateADapter.notifyDataSetChanged();
        }
            
    }
}
