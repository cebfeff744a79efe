/*
 * Builds a home screen from the current component's XML data. onCreate reads the launch flags and
 * a per-book first-launch flag, then a worker thread parses the component properties, the main
 * menu items and the app-bar items in that order, and each step posts an abstract UI hook to the
 * main thread. The properties go into the shared HomeComponentProperties singleton first, because
 * the item builders read captions, colours and image paths from it. Subclasses choose whether the
 * lists are filled and draw them in the three create-UI hooks. After parsing, the thread shows a
 * first-time popup, opens a start-up URL, or resumes the last-read component of the same book.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.Utils;

public abstract class HSBaseActivity extends PapyrusBaseLibraryActivity implements GlideListener {

    /**
     * Set to the activity itself in onCreate and used as the context for the Glide background
     * load.
     */
    protected Context thisContext;
    private GlideUtils glideUtils;
    private GlideLib glideLib;
    private boolean sampling;
    private static String FROM_LAST_READ = "FromLastRead";
    /**
     * Set from the "clearallnavigation" launch extra; when it is true, gotoComponenet does
     * nothing, so the last-read component is not resumed.
     */
    private boolean disableLastRead = false;
    /**
     * Per-book first-launch flag, read in readToSharedPreferences before the worker thread starts;
     * it is true until that read.
     */
    private boolean forFirstTime = true;
    /**
     * Read from the launch extra named "instnaceId"; it is null when that extra is absent.
     */
    protected String instanceId;
    /**
     * Holds the reference read from PapyrusConst.CURRENT_COMPONENT_DATA in onCreate, so the worker
     * thread still parses this data if the static is reassigned later.
     */
    private ComponentData componentData;
    /**
     * Filled on the worker thread and sorted by order, then read by createMainItemsUI on the main
     * thread; entries are only appended here, never cleared.
     */
    protected  ArrayList<MenuList> menuList = new ArrayList<>();
    /**
     * App-bar entries in XML order, numbered from 0; they are not sorted.
     */
    protected  ArrayList<MenuList> appBarList = new ArrayList<>();
    /**
     * Raw MainSection maps from DataProcessor, kept for subclasses; null until the worker thread
     * parses them, or when parsing yields null.
     */
    protected ArrayList<HashMap<String, String>> propertyMapMainItems = null;
	protected ArrayList<HashMap<String, String>> propertyMapAppBarItems = null;
    /**
     * First map of the ComponentProperties section, or null when that section is absent or empty;
     * setInfoVisiblity reads "Info" and "InfoImage" from it.
     */
    protected HashMap<String,String> mapComponentProperties = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisContext = this;

        instanceId = getIntent().getStringExtra("instnaceId");

        // The nested "hashMapExtra" map may carry "clearallnavigation". Only the string "true" (in
        // any case) disables resuming, since Boolean.parseBoolean returns false for anything else,
        // including null.
        if (getIntent().hasExtra("BundleExtra")) {
            Bundle componentOrientation = this.getIntent().getExtras().getBundle("BundleExtra");
            if (componentOrientation != null && componentOrientation.containsKey("hashMapExtra")) {
                HashMap<String, String> extras = (HashMap<String, String>) componentOrientation.get("hashMapExtra");
                if (extras != null && extras.containsKey("clearallnavigation")) {
                    if (Boolean.parseBoolean(extras.get("clearallnavigation")))
                        disableLastRead = true;
                }
            }
        }

        // An activity recreated from saved state closes instead of rebuilding, so none of the
        // setup below runs for it.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        // Replaces the static LayoutHeights held in PapyrusConst with a fresh one for this screen.
        PapyrusConst.layoutHeights = new LayoutHeights();
        restoreAppDetails(savedInstanceState, thisContext);
        Utils.setHardWareFlags(getWindow());

        DisplayUtils.setScreenConfiguration(this);

        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        
        // Must run before the thread below, which branches on forFirstTime.
        readToSharedPreferences();

        // Parsing runs off the main thread in a fixed order. createMainListItems and
        // createAppBarListItems read colours and paths that parseComponentProperties stores in
        // HomeComponentProperties, and getBlurBmp reads the header path from it. Each step posts
        // its hook with runOnUiThread, so the hooks run on the main thread in the same order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                parseComponentProperties();
            	createMainListItems();
                getBlurBmp();
                createAppBarListItems();

                String startUpComponentUrl = HomeComponentProperties.getInstance().getStartUpComponentUrl();

                // On a book's first launch only the first-time popup is shown. Otherwise a
                // configured start-up URL takes priority over resuming the last-read component,
                // which starts from the UI thread, after the subclass's onCreate has cleared the
                // shared component data that the jump sets for the component it opens.
                if(forFirstTime) loadFirstTimePopup();
                else{
                    if(!TextUtils.isEmpty(startUpComponentUrl))
                        loadStartUpComponent(startUpComponentUrl);
                    else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigateToComponent();
                        }
                    });
                }


            }
        }).start();

    }

    /**
     * Starts GoToComponentAsync with the saved context key unless disableLastRead is set. Null or
     * empty keys are ignored, and the task starts only when Utils.doExecuteOnExecutor() returns
     * true.
     */
    private void gotoComponenet(String contextKey) {
        if (!disableLastRead) {
            Utils.Logv("GloballastRead", "GloballastRead_contextKey" + contextKey);

            if (contextKey != null && !contextKey.equals("")) {
                if (Utils.doExecuteOnExecutor())
                    new GoToComponentAsync().execute(contextKey);
            }
        }
    }

    /**
     * Only the first properties map is kept. If the section yields nothing, mapComponentProperties
     * stays null and the singleton is not updated here. createComponentUI is posted in either
     * case.
     */
    private void parseComponentProperties() {

        ArrayList<HashMap<String, String>> propertyMapComponentProperties = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", componentData);
        if (propertyMapComponentProperties != null && propertyMapComponentProperties.size() > 0) {
            mapComponentProperties = propertyMapComponentProperties.get(0);
            HomeComponentProperties.getInstance().setHomeComponentProperties(mapComponentProperties);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createComponentUI();
            }
        });
    }
    
    /**
     * The service class is looked up by name, so this class holds no compile-time reference to it.
     * If the class is absent, the ClassNotFoundException is printed and nothing is stopped. For a
     * service that is not running, stopService just returns false, which matters because both
     * onBackPressed and onDestroy call this.
     */
    private void finishSongService(){
    	try {
			Class<?> classObject = Class.forName("net.dravafen.papertrell.components.mediagallery.service.SongService");
			stopService(new Intent(mContext,classObject));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishSongService();
	}
	
	@Override
	protected void onDestroy() {
		finishSongService();
		super.onDestroy();
	}
    
    /**
     * Returns the book's zip status from the library database, or 1 when no book matches
     * CURRENT_BOOK_ID. createMainListItems filters status 1 by the IncludeInSample key, status 0
     * by IncludeInFull, and keeps everything for any other value.
     */
    private int checkBookStatus(){
    	int zip_status = 1;

		Books books = booksViewModel.getBookById(PapyrusConst.CURRENT_BOOK_ID);
		if (books != null) zip_status = books.getZipStatus();
		return zip_status;
    }

    /**
     * Turns MainSection objects into MenuList entries and then posts createMainItemsUI; nothing is
     * posted when the section parses to null. When doParseMainItems returns false, menuList is
     * left as it was, but the UI hook still runs.
     */
    private void createMainListItems() {
        propertyMapMainItems = DataProcessor.parseProperties("/sections/section[@name='MainSection']/objects", componentData);
        int bookStatus = checkBookStatus();
        if (propertyMapMainItems != null) {
        	
            if(doParseMainItems()){

                for (HashMap<String, String> item : propertyMapMainItems) {
                    // A missing, empty or non-numeric "Order" leaves the item at 0. A null value
                    // throws inside the try and is caught, so such items sort after negative
                    // orders and before positive ones.
                    int index = 0;
                    try {
                        String orederString = item.get("Order");
                        if (!orederString.equals(""))
                            index = Integer.parseInt(orederString);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    String actionParams = item.get("ActionParameters");
                    // Captions are limited to 28 characters on tablets and 18 on phones by
                    // addDotOnLengthExceeds.
                    String captionTrimWord = net.dravafen.papertrell.utils.TextUtils.addDotOnLengthExceeds(item.get("Caption"), PapyrusConst.IS_TABLET ? 28 : 18);

                    // "BgImage" wins over "Source" when both keys exist; with neither key, bgImage
                    // stays null and gets no density suffix.
                    String bgImage = null;
                    if (item.containsKey("BgImage"))
                        bgImage = item.get("BgImage");
                    else if (item.containsKey("Source"))
                        bgImage = item.get("Source");


                    // Switch to the density-specific variant of the image file
                    if (bgImage != null && !bgImage.equalsIgnoreCase("") && bgImage.lastIndexOf('.') >= 0) {
                        // The name is split at its last dot, so "icons/home.png" becomes
                        // "icons/home" and ".png"; names without a dot were already skipped by the
                        // check above.
                        String filearr[] = new String[2];
                        filearr[0] = bgImage.substring(0, bgImage.lastIndexOf('.'));
                        filearr[1] = bgImage.substring(bgImage.lastIndexOf('.'));

                        // The display type is computed on first use and cached in
                        // PapyrusConst.DEVICE_DISPLAY_TYPE.
                        if (PapyrusConst.DEVICE_DISPLAY_TYPE == null || PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("")) {
                            getDeviceDisplayType();
                        }

                        if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi")) {
                            bgImage = filearr[0] + "@ldpi" + filearr[1];
                        } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxhdpi")) {
                            bgImage = filearr[0] + "@xhdpi" + filearr[1];
                        } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxxhdpi")) {
                            bgImage = filearr[0] + "@" + PapyrusConst.DEVICE_DISPLAY_TYPE + filearr[1];
                            // Only the xxxhdpi case checks that the file exists; the other
                            // variants are not checked.
                            File image = new File(FileUtils.getSDCardPathOf(bgImage));
                            if (!image.exists())
                                bgImage = filearr[0] + "@xhdpi" + filearr[1];
                        } else {
                            bgImage = filearr[0] + "@" + PapyrusConst.DEVICE_DISPLAY_TYPE + filearr[1];
                        }
                    }

                    // The overlay gets the same density renaming as the background; it stays null
                    // when the item has no "Overlay" key.
                    String overlayImage = null;
                    if (item.containsKey("Overlay")) {
                        overlayImage = item.get("Overlay");
                        if (overlayImage != null && !overlayImage.equalsIgnoreCase("") && overlayImage.lastIndexOf('.') >= 0) {

                            String filearr[] = new String[2];
                            filearr[0] = overlayImage.substring(0, overlayImage.lastIndexOf('.'));
                            filearr[1] = overlayImage.substring(overlayImage.lastIndexOf('.'));


                            if (PapyrusConst.DEVICE_DISPLAY_TYPE == null || PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("")) {
                                getDeviceDisplayType();
                            }

                            if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi")) {
                                overlayImage = filearr[0] + "@ldpi" + filearr[1];
                            } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxhdpi")) {
                                overlayImage = filearr[0] + "@xhdpi" + filearr[1];
                            } else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxxhdpi")) {
                                overlayImage = filearr[0] + "@" + PapyrusConst.DEVICE_DISPLAY_TYPE + filearr[1];
                                File image = new File(FileUtils.getSDCardPathOf(overlayImage));
                                if (!image.exists())
                                    overlayImage = filearr[0] + "@xhdpi" + filearr[1];
                            } else {
                                overlayImage = filearr[0] + "@" + PapyrusConst.DEVICE_DISPLAY_TYPE + filearr[1];
                            }
                        }
                    }

                    // For status 1, an item is kept only if "IncludeInSample" is absent or "true";
                    // status 0 applies the same test to "IncludeInFull"; any other status keeps
                    // every item. For example, status 1 with IncludeInSample="false" drops the
                    // item.
                    Boolean isValidComponent = false;
                    if(bookStatus == 1) {
                        if (item.containsKey("IncludeInSample"))
                            isValidComponent = Boolean.parseBoolean(item.get("IncludeInSample")) ? true : false;
                        else isValidComponent = true;

                    } else if(bookStatus == 0) {

                        if(item.containsKey("IncludeInFull"))
                            isValidComponent = Boolean.parseBoolean(item.get("IncludeInFull")) ? true : false;
                        else isValidComponent = true;

                    } else isValidComponent = true;

                    if(isValidComponent)
                        menuList.add(new MenuList(index, captionTrimWord,
                                bgImage, HomeComponentProperties.getInstance().getMainSectionCaptionbackground(),
                                HomeComponentProperties.getInstance().getButtonTextColor(),
                                item.get("Action"), actionParams,
                                item.get("InternalLink"), item.get("XmlFile"),overlayImage));


                }

                // Sorts ascending by order. Collections.sort is stable, so items with equal order
                // keep their XML order.
                Collections.sort(menuList);
            }



            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createMainItemsUI();
                }
            });
        }

    }
    
    /**
     * Maps PapyrusConst.DISPLAY_DENSITY to a bucket: below 1 is ldpi, exactly 1 is mdpi, up to 1.5
     * is hdpi, up to 2 is xhdpi, up to 3 is xxhdpi, and anything higher is xxxhdpi. A density of
     * 2.625 gives "xxhdpi" and 1.3 gives "hdpi". The "-large" tablet suffix is stripped before
     * storing, so tablets and phones store the same names.
     */
    private void getDeviceDisplayType(){
		String display_type = "";
		if ((PapyrusConst.IS_TABLET)) {
			display_type = PapyrusConst.DISPLAY_DENSITY < 1F ? "ldpi" + "-large"
							: PapyrusConst.DISPLAY_DENSITY == 1F ? "mdpi" + "-large"
									: PapyrusConst.DISPLAY_DENSITY <= 1.5F ? "hdpi" + "-large"
											: PapyrusConst.DISPLAY_DENSITY <= 2F ? "xhdpi" + "-large"
													: PapyrusConst.DISPLAY_DENSITY <= 3F ? "xxhdpi" + "-large"
															: "xxxhdpi" + "-large";
		} else {
			display_type = PapyrusConst.DISPLAY_DENSITY < 1F ? "ldpi"
							: PapyrusConst.DISPLAY_DENSITY == 1F ? "mdpi"
									: PapyrusConst.DISPLAY_DENSITY <= 1.5F ? "hdpi"
											: PapyrusConst.DISPLAY_DENSITY <= 2F ? "xhdpi"
													: PapyrusConst.DISPLAY_DENSITY <= 3F ? "xxhdpi"
															: "xxxhdpi";
		}
		PapyrusConst.DEVICE_DISPLAY_TYPE = display_type.replace("-large", "");
    }



    /**
     * Runs on the worker thread and hands the configured first-time popup URL to CustomWebClient;
     * nothing happens when the property is empty.
     */
    private void loadFirstTimePopup(){
        String firstTimeLaunchPopup = HomeComponentProperties.getInstance().getFirstTimePopup();

        if(!TextUtils.isEmpty(firstTimeLaunchPopup))
            CustomWebClient.getInstance().processUrl(mContext,firstTimeLaunchPopup,null,null);

    }

    private void loadStartUpComponent(String url){

        if(!TextUtils.isEmpty(url))
            CustomWebClient.getInstance().processUrl(mContext,url,null,null);
    }

    /**
     * Reads the per-book flag (key "HS_LOADING_FOR_FIRST_TIME_" plus the book id) from the
     * "FirstTime" preferences, defaulting to true, and writes false right away. The popup branch
     * is therefore taken only on the first launch of each book.
     */
    private void readToSharedPreferences(){

        SharedPreferences pre_data = mContext.getSharedPreferences("FirstTime", MODE_PRIVATE);
        forFirstTime = pre_data.getBoolean("HS_LOADING_FOR_FIRST_TIME_" + PapyrusConst.CURRENT_BOOK_ID,true);
        if(forFirstTime)  writeToSharedPreferences();


    }

    /**
     * commit() writes synchronously on the calling thread, here the main thread; any exception is
     * only printed.
     */
    private void writeToSharedPreferences(){

        SharedPreferences pre_data = mContext.getSharedPreferences("FirstTime", MODE_PRIVATE);
        try{
            pre_data
                    .edit()
                    .putBoolean("HS_LOADING_FOR_FIRST_TIME_" + PapyrusConst.CURRENT_BOOK_ID,false)
                    .commit();
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Resumes only when the last-read record belongs to this book, matching the id
     * case-insensitively; its context key is then passed to gotoComponenet.
     */
    private void navigateToComponent(){

        String bookId = Utils.getlastFFReadDetails(mContext, "bookId", null);

        if (bookId != null && bookId.equalsIgnoreCase(PapyrusConst.CURRENT_BOOK_ID)){
            String contextKey = Utils.getlastFFReadDetails(mContext, "contextkey", null);

            Utils.Logv("GloballastRead", "GloballastRead_componentInstanceId" + contextKey);

            if (contextKey != null && !contextKey.equals(""))
                gotoComponenet(contextKey);
        }
    }

    /**
     * Unlike the main items, app-bar entries get no density renaming, caption trimming, status
     * filtering or sorting. createAppBarItemsUI is posted even when doParseAppBarItems returns
     * false or the section is missing.
     */
    private void createAppBarListItems(){

        propertyMapAppBarItems = DataProcessor.parseProperties("/sections/section[@name='AppBar']/objects", componentData);

        if(doParseAppBarItems()) {

            if(propertyMapAppBarItems != null) {

                String appBarCaptionBG = HomeComponentProperties.getInstance().getAppBarCaptionBG();
                String buttonTextColor =	HomeComponentProperties.getInstance().getButtonTextColor();

               int  index = 0;

                for(HashMap<String, String> item : propertyMapAppBarItems){

                    String actionParams = item.get("ActionParameters");

                    // Uses the nine-argument constructor, so overLay stays null for app-bar
                    // entries.
                    appBarList.add(new MenuList(index, item.get("Caption"),
                            item.get("BgImage"), appBarCaptionBG, buttonTextColor
                            , item.get("Action"), actionParams,
                            item.get("InternalLink"), item.get("XmlFile")));

                    index++;
                }
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                createAppBarItemsUI();
            }
        });
    }

    /**
     * Called on the worker thread; returning false skips filling menuList.
     */
    protected abstract boolean doParseMainItems();

    /**
     * Called on the worker thread; returning false skips filling appBarList.
     */
    protected abstract boolean doParseAppBarItems();

    /**
     * Posted to the main thread once the properties are parsed, before the item hooks.
     */
    protected abstract void createComponentUI();

    /**
     * Runs on the main thread after menuList has been filled and sorted.
     */
    protected abstract void createMainItemsUI();

    /**
     * Runs on the main thread once appBarList is built, whether or not any entries were added.
     */
    protected abstract void createAppBarItemsUI();

    /**
     * Loads the background path from HomeComponentProperties into the view through
     * GlideUtils.setHomeScreenBG, using the activity as the context.
     */
    protected void setBackGroundImage(ImageView imgView) {
        Bundle parameters = new Bundle();
        parameters.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2);
        parameters.putString("Color", "#999999");
        Utils.Logv("BACKGROUND", HomeComponentProperties.getInstance().getBgImagePath());
        GlideUtils glideUtils = new GlideUtils();
        glideUtils.setHomeScreenBG(thisContext, HomeComponentProperties.getInstance().getBgImagePath(), imgView);
    }

    protected void setHSBackGroundImage(ImageView imgView) {

        Bundle parameters = new Bundle();
        parameters.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2);
        parameters.putString("Color", "#999999");

    }

    /**
     * Loads the configured header image into the view through a new GlideUtils instance, with no
     * extra options.
     */
    protected void setHeaderBackgroundImage(ImageView imgView) {
        GlideUtils glideUtils = new GlideUtils();
        glideUtils.setHomeScreenHeader(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(), imgView, null);

    }

    /**
     * Fetches the header image with GlideUtils.getBitmap while still on the worker thread and
     * stores it in the static BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE. When no header path
     * is set, the bitmap already stored there is left in place.
     */
    private void getBlurBmp() {

        Bundle parameters = new Bundle();

        if (HomeComponentProperties.getInstance().getHeaderImagePath() != null && !HomeComponentProperties.getInstance().getHeaderImagePath().equals("")) {
            BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = null;
            BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = GlideUtils.getBitmap(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(), true, null);

        }

        if (HomeComponentProperties.getInstance().getMainSectionCaptionbackground() != null && !HomeComponentProperties.getInstance().getMainSectionCaptionbackground().equals("")) {
        }
        if (HomeComponentProperties.getInstance().getBgImagePath() != null && !HomeComponentProperties.getInstance().getBgImagePath().equals("")) {
        }


    }

    /**
     * An app-bar value starting with "#" is used as a colour, so "#336699" becomes the background
     * colour. Any other value is resolved as a file on the SD card and loaded by GlideLib with the
     * screen width as its size, reporting back to this activity as its GlideListener.
     */
    protected void setFooterBackgroundImage(ImageView imgView) {
        Bundle parameters = new Bundle();
        parameters.putString("Color", "#cccccc");
        if (HomeComponentProperties.getInstance().getAppbarPath() != null && HomeComponentProperties.getInstance().getAppbarPath().startsWith("#"))
            imgView.setBackgroundColor(Color.parseColor(HomeComponentProperties.getInstance().getAppbarPath()));
        else {
            String path = FileUtils.getSDCardPathOf(HomeComponentProperties.getInstance().getAppbarPath());
            File footerfile = new File(path);
            new GlideLib(mContext, footerfile, PapyrusConst.SCREEN_WIDTH, parameters).loadImageInto(imgView, this);
        }
    }

    /**
     * Does nothing when no component properties were parsed, so the button keeps its laid-out
     * state.
     */
    protected void setInfoVisiblity(ImageButton infoImg) {

        if (mapComponentProperties != null) {
            String info = mapComponentProperties.get("Info");
            String infoImgPath = mapComponentProperties.get("InfoImage");
            // A missing "Info" entry hides the button. A
            // "#"-prefixed InfoImage is used as the background colour only when the button is
            // visible.
            int visibility = "visible".equalsIgnoreCase(info) ? View.VISIBLE : View.GONE;
            infoImg.setVisibility(visibility);
            if (visibility == View.VISIBLE && infoImgPath != null && !infoImgPath.equals("") && infoImgPath.startsWith("#"))
                infoImg.setBackgroundColor(Color.parseColor(infoImgPath));

        }
    }

    /**
     * Packs the action parameters, internal link and XML file into a Bundle and passes them with
     * the action to startComponent, with false as the last argument.
     */
    protected void openComponent(Context context, String caption, String action, String actionParams, String internalLink, String xmlFile) {

        Bundle parameters = new Bundle();
        parameters.putString("ActionParameters",actionParams);
        parameters.putString("InternalLink",internalLink);
        parameters.putString("XmlFile",xmlFile);
		startComponent(context, action, parameters, false);
    }

    /**
     * Opens the last-read component by context key off the main thread and logs how many
     * milliseconds NavigateToComponent took. The result is always null, and onPostExecute only
     * calls the superclass.
     */
    private class GoToComponentAsync extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            long timeDiff = System.currentTimeMillis();
            new NavigateToComponent().navigateToComponent(mContext,
                    params[0], false, null);
            Utils.Logd("time diff", "time diff  After navigating to component :"
                    + ((System.currentTimeMillis()) - timeDiff));
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }

    }

   }
