/*
 * Shows the user's shelves in a list and switches the app to another shelf when one is tapped.
 * RefreshMyShelfves calls parseShelfAccountDetails on a worker thread. That method saves the
 * server response to myshelves.xml, or reads the cached file when offline, then removes duplicate
 * shelves into arrMyShelves, which ListItemAdapter then displays. A tap first calls mapShelfXml,
 * which fills selectedShelf and selectedShelfProperty. triggerAutoShelfSwitch then rewrites
 * app.xml from those two fields, waits for any image downloads counted in downloadCount, fetches a
 * shelf-specific access token, and restarts BookStoreActivity. Forced switches and post-login
 * switches reuse the same click path, with SHELF_AUTO_SWITCH set to skip the confirmation dialog.
 */
package net.dravafen.papertrell.bookshelf;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.customviews.CustomDialog;
import net.dravafen.papertrell.customviews.CustomLoaderView;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.TriangleBackgroundView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.MyShelfUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.SharedPref.BookShelfSharedPrefKeys;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import static android.os.AsyncTask.THREAD_POOL_EXECUTOR;
import static net.dravafen.papertrell.baselibrary.BookShelfTheme.BOOKSHELF_THEME_COLOUR;
import static net.dravafen.papertrell.baselibrary.BookShelfTheme.DEFAULT_BOOKSHELF_ID;
import static net.dravafen.papertrell.baselibrary.BookShelfTheme.NAV_MENU_BTN;
import static net.dravafen.papertrell.baselibrary.BookShelfTheme.SHELF_AUTO_SWITCH;
import static net.dravafen.papertrell.sociallayer.MBConst.ACCESS_TOKEN;
import static net.dravafen.papertrell.sociallayer.MBlurbUtils.mbIsUserLoggedIn;
import static net.dravafen.papertrell.sociallayer.MBlurbUtils.updateAccessToken;
import static net.dravafen.papertrell.sociallayer.MBlurbUtils.updateAccessTokenInPref;

public class MyShelvesActivity extends PapyrusBaseLibraryActivity {

    private CustomSlidingPanel mSlidingLayout;
    private SlideMenuButton btnOpenSlideMenu;
    private RelativeLayout rlContainer;
    private BookStoreSlideMenu slideMenu;

    private Context mContext;
    /**
     * Id of the shelf now in use, read from preferences. A tap on a row with a different id starts
     * a switch, and the row with this id gets the check mark; with the empty default, every tapped
     * row counts as a different shelf.
     */
    private String currBookshelfId = "";
    private ListView lvMyShelfs;
    private PTextView txtPublisherName;
    private FrameLayout fltopbar;
    /**
     * A ProgressBar, despite its name, shown as a spinner while the shelf list loads.
     */
    private ProgressBar pddialog;
    private ImageView ivHeaderBG;
    private PTextView tvRefreshMyShelf, tvEmpty;
    private ImageView ivBackground;

    /**
     * True while no shelf asset download is pending. downloadAssetsForShelf clears it,
     * DownloadFileFromURL sets it again once downloadCount falls to zero, and the switch thread
     * waits on it before going on.
     */
    private boolean downloadComplete = true;
    /**
     * Number of asset downloads started by updatePropertyNode that have not yet reached
     * onPostExecute.
     */
    private int downloadCount = 0;
    private ListItemAdapter mListItemAdapter;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_shelves);
        DisplayUtils.setScreenConfiguration(this);
        super.overridePendingTransition(R.animator.next_activity_in_1,
                R.animator.current_activity_out_1);

        mContext = this;

        // The empty default means no shelf has been recorded yet.
        currBookshelfId = SharedPref.getValueBookShelf(MyShelvesActivity.this, BookShelfSharedPrefKeys.BOOKSHELF_ID, "");

        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
            // Translucent status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // init must run first, because initExtras' loader, configUI and the list code below all
        // use the views it looks up.
        init();
        initExtras();
        // forceShelfSwitch comes from the intent extras. Creating custLoader here is also the
        // signal that makes RefreshMyShelfves.onPostExecute click the shelf named by shelfId
        // automatically.
        if (forceShelfSwitch) {
            custLoader = new CustomLoaderView(this, "", shelfName);
            custLoader.showPopup();
        }
        configUI();
        // When FROM_LOGIN is true, binding the last list row starts TriggerItemClick.
        if (getIntent().hasExtra("FROM_LOGIN")) {
            from_login = getIntent().getExtras().getBoolean("FROM_LOGIN");
        }

        /**
         * Getting the personalized shelf array from API
         */

        if (Utils.checkNetworkStatus(mContext)) {
            // Online, the list is always fetched again. The task runs on the shared thread pool or
            // on the default executor, depending on Utils.doExecuteOnExecutor.
            if (Utils.doExecuteOnExecutor()) {
                new RefreshMyShelfves(arrMyShelves).executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {

                new RefreshMyShelfves(arrMyShelves).execute();
            }

        } else {

            // Offline the spinner is shown first and hidden again only on the immediate-display
            // branch; on the task branch, RefreshMyShelfves hides it.
            pddialog.setVisibility(View.VISIBLE);
            tvRefreshMyShelf.setVisibility(View.INVISIBLE);

            // Offline, the cached myshelves.xml is parsed when arrMyShelves is empty and the file
            // exists; otherwise the list is shown from the in-memory list.
            if (!arrMyShelves.isEmpty() || !new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/myshelves.xml").exists()) {
                // arrMyShelves has not been filled yet at this point in onCreate, so this branch
                // is reached when the cache file is missing and ends with the empty message.
                mListItemAdapter = new ListItemAdapter(mContext, R.layout.my_shelves_item_view, arrMyShelves);
                lvMyShelfs.setAdapter(mListItemAdapter);
                if (arrMyShelves.size() <= 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    tvEmpty.setVisibility(View.GONE);

                }
                mListItemAdapter.notifyDataSetChanged();
                pddialog.setVisibility(View.GONE);
            } else {
                // With a cached file, the task still works offline, because
                // parseShelfAccountDetails checks the network itself and then reads the file.
                if (Utils.doExecuteOnExecutor()) {
                    new RefreshMyShelfves(arrMyShelves).executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else {
                    new RefreshMyShelfves(arrMyShelves).execute();
                }

            }

        }

        lvMyShelfs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // getItem is overridden in ListItemAdapter to read the adapter's own list, so this
                // is the tapped shelf's map.
                HashMap<String, String> hmShelfData = mListItemAdapter.getItem(position);
                final String currSelectedShelfId = hmShelfData.get("ShelfId");
                final String currSelectedShelfName = hmShelfData.get("ShelfName");
                // Called before the comparison so that selectedShelf and selectedShelfProperty
                // describe the tapped shelf. Rendering rows also calls mapShelfXml and overwrites
                // them, so this refresh is what updateAppXml relies on.
                mapShelfXml(currSelectedShelfId);
                if (!currSelectedShelfId.equals(currBookshelfId)) {

                    if (Utils.checkNetworkAndShowToast(mContext, true)) {
                        // SHELF_AUTO_SWITCH is set true only by the programmatic clicks in
                        // RefreshMyShelfves and TriggerItemClick. Both branches reset it, so the
                        // next manual tap shows the confirmation again.
                        if (SHELF_AUTO_SWITCH) {
                            // Auto shelf switch
                            SHELF_AUTO_SWITCH = false;
                            SharedPref.setValueBookShelf(mContext, BookShelfSharedPrefKeys.BOOKSHELF_NAME,
                                    currSelectedShelfName);
                            triggerAutoShelfSwitch(currSelectedShelfId, currSelectedShelfName);
                        } else {
                            // Ask the user to confirm the shelf change
                            SHELF_AUTO_SWITCH = false;
                            // Button index 0 is the OK label and index 1 is Cancel, in the order
                            // of this array.
                            new CustomDialog(mContext,
                                    new String[] {
                                            getResources().getString(R.string.bs_myshelves_ok),
                                            getResources().getString(R.string.bs_book_view_cancel)
                                    }, "",
                                    getResources().getString(R.string.bs_myshelves_shelf_change),
                                    new CustomDialog.CustomDialogListener() {

                                        @Override
                                        public boolean onBtnClicked(int index) {

                                            if (index == 0) {

                                                // Only the confirmed manual switch clears the
                                                // last-read title details; the automatic branch
                                                // above keeps them.
                                                Utils.clearlastFFReadeType(mContext, "titleType");
                                                Utils.clearlastFFReadDetails(mContext, "bookId");
                                                Utils.clearlastFFReadDetails(mContext, "contextkey");
                                                SharedPref.setValueBookShelf(mContext, BookShelfSharedPrefKeys.BOOKSHELF_NAME,
                                                        currSelectedShelfName);
                                                triggerAutoShelfSwitch(currSelectedShelfId, currSelectedShelfName);

                                            } else if (index == 1) {

                                                Utils.Logv("MyShelvesActivity", "onCancle");

                                            }
                                            return true;
                                        }
                                    }).show();

                        }
                    }

                } else {

                    // Tapping the shelf already in use performs no switch. It brings
                    // BookStoreActivity back with CLEAR_TOP and closes this screen.
                    Intent mInt = new Intent(mContext, BookStoreActivity.class);
                    mInt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mInt);
                    finish();

                }

            }
        });

    }

    /***************************************************  Redirecting to Particular Shelf ******************************************************/

    String shelfName = "", shelfId = "";
    Boolean forceShelfSwitch = false;
    /**
     * Passed on to BookStoreActivity as NAVIGATION_URL after a switch, when it is not empty.
     */
    String redirectUrl = "";

    /**
     * All values come from a nested bundle stored under "BundleExtra". Each key is read only when
     * present, so the field defaults above stay for any key that is missing.
     */
    private void initExtras() {
        if(getIntent().hasExtra("BundleExtra")){
            Bundle extras = getIntent().getBundleExtra("BundleExtra");
            if(extras.containsKey("SHELF_NAME")) {
                shelfName = extras.getString("SHELF_NAME");
                // Uri.decode turns percent escapes back into characters, so "My%20Shelf" becomes
                // "My Shelf".
                shelfName = Uri.decode(shelfName);
            }
            if(extras.containsKey("SHELF_ID")) {
                shelfId = extras.getString("SHELF_ID");
            }
            if(extras.containsKey("IS_SHELF_SWITCH")) {
                forceShelfSwitch = extras.getBoolean("IS_SHELF_SWITCH");
            }
            if(extras.containsKey("REDIRECTURL")) {
                redirectUrl = extras.getString("REDIRECTURL");
            }
        }
    }

    boolean from_login;
    /**
     * Deduplicated shelves, each a map with the keys ShelfId, ShelfName, AvailableTitles,
     * PurchasedTitles, LastUpdated, ShelfImage, templateId, componentName, instanceId and
     * PropertyXml.
     */
    ArrayList<HashMap<String, String>> arrMyShelves = new ArrayList<HashMap<String, String>>();
    /**
     * Map of the tapped shelf, set by mapShelfXml; it is null when no shelf id matched.
     */
    HashMap<String, String> selectedShelf = new HashMap<String, String>();
    /**
     * Property name to value for the selected shelf. updatePropertyNode removes each entry it
     * merges into app.xml, so only names that app.xml lacks are left to append.
     */
    HashMap<String, String> selectedShelfProperty = new HashMap<String, String>();
    MyShelfUtils myshelfutils = new MyShelfUtils();
    /**
     * Row matching currBookshelfId, recorded by getView and looked up by TriggerItemClick.
     */
    private HashMap<String, String> arrSelectedShelfData = new HashMap<String, String>();

    /**
     * Keeps the first map for each ShelfId and drops later ones, so ids [A, B, A, C] give [A, B,
     * C]. It clears and refills the activity's arrMyShelves and returns that same list, so callers
     * and the adapter share the field. Each insert scans all kept entries, which is quadratic in
     * the number of shelves.
     */
    private ArrayList<HashMap<String, String>> removeDuplicateShelf(ArrayList<HashMap<String, String>> shelves) {
        arrMyShelves.clear();
        for (HashMap<String, String> eachShelf : shelves) {
            String id = eachShelf.get("ShelfId");
            if (arrMyShelves.size() > 0) {
                boolean breakCondition = false;
                for (HashMap<String, String> eachMyShelf : arrMyShelves) {
                    if (eachMyShelf.get("ShelfId").equals(id)) {
                        breakCondition = true;
                        break;
                    }
                }
                if (breakCondition) {
                    continue;
                } else {
                    arrMyShelves.add(eachShelf);
                }

            } else {
                arrMyShelves.add(eachShelf);
            }

        }
        return arrMyShelves;
    }

    /**
     * Runs on a worker thread from RefreshMyShelfves. Parsing always goes through myshelves.xml,
     * whether online or offline. If any step throws, the catch blocks log it and the method
     * returns the shelves read so far without removing duplicates, and arrMyShelves is left
     * unchanged.
     */
    public ArrayList<HashMap<String, String>> parseShelfAccountDetails() {
        ArrayList<HashMap<String, String>> myShelfList = new ArrayList<>();
        myShelfList.clear();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        InputStream inputStream = null;
        BookShelfTheme.MY_SHELVES_PARSED = false;

        if (Utils.checkNetworkStatus(mContext)) {

            inputStream = SocialLayer.getAccountShelfDetails(ACCESS_TOKEN);
            String filePath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/myshelves.xml";
            try {
                if (inputStream != null) {
                    // A null response leaves the earlier cached file in place, so the reopen below
                    // parses the previous list.
                    FileUtils.writeToSDCard(inputStream, filePath);
                }
                // Reopens the saved copy instead of parsing the network stream, so the online and
                // offline cases parse the same file.
                inputStream = new FileInputStream(
                        PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/myshelves.xml");

            } catch (FileNotFoundException e) {
                Utils.Loge("MyShelvesActivity", e.getMessage());

            }

        } else {
            try {
                String filePath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/myshelves.xml";
                inputStream = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                Utils.Loge("MyShelvesActivity", e.getMessage());

            }
        }

        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            // A null stream, as when offline with no cache, throws here and is caught below,
            // giving an empty list.
            org.w3c.dom.Document doc = db.parse(inputStream);
            // Every Shelf element in document order becomes one map. A missing child element
            // throws on the null element and stops the loop, and the Throwable catch handles it.
            NodeList nodeList = doc.getElementsByTagName("Shelf");

            for (int index = 0; index < nodeList.getLength(); index++) {

                HashMap<String, String> hmShelf = new HashMap<String, String>();
                Element element = (Element) nodeList.item(index);
                Element e = (Element) element.getElementsByTagName("ShelfId").item(0);
                // ShelfId takes the first child node's value, while the other fields use the whole
                // text content.
                hmShelf.put("ShelfId", e.getFirstChild().getNodeValue());
                e = (Element) element.getElementsByTagName("ShelfName").item(0);
                hmShelf.put("ShelfName", e.getTextContent());
                e = (Element) element.getElementsByTagName("AvailableTitles").item(0);
                hmShelf.put("AvailableTitles", e.getTextContent());
                e = (Element) element.getElementsByTagName("PurchasedTitles").item(0);
                hmShelf.put("PurchasedTitles", e.getTextContent());
                e = (Element) element.getElementsByTagName("LastUpdated").item(0);
                hmShelf.put("LastUpdated", e.getTextContent());
                e = (Element) element.getElementsByTagName("ShelfImage").item(0);
                hmShelf.put("ShelfImage", e.getTextContent());
                MyShelfUtils.saveShelfImages(hmShelf.get("ShelfImage"));
                // Only the first component element of each shelf supplies templateId, name and
                // instanceId.
                Element element1 = (Element) element.getElementsByTagName("component").item(0);
                hmShelf.put("templateId", element1.getAttribute("templateId"));
                hmShelf.put("componentName", element1.getAttribute("name"));
                hmShelf.put("instanceId", element1.getAttribute("instanceId"));
                NodeList nodeList1 = element.getElementsByTagName("properties");
                // The properties elements are stored as a string and parsed again by
                // parsePropertytag when the shelf is selected.
                String strprofile = myshelfutils.convertNodeListToString(nodeList1);
                hmShelf.put("PropertyXml", strprofile);
                myShelfList.add(hmShelf);
            }

            myShelfList = removeDuplicateShelf(myShelfList);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return myShelfList;

    }

    /**
     * Non-null during a forced switch or a shelf switch. RefreshMyShelfves reads it to decide
     * whether to auto-click a shelf.
     */
    CustomLoaderView custLoader = null;
    /**
     * The work runs on a plain thread in a fixed order: set the global shelf id, rewrite app.xml
     * (which may start downloads), wait for the downloads, fetch the shelf's access token, and
     * finally start BookStoreActivity on the UI thread.
     */
    private void triggerAutoShelfSwitch(final String currSelectedShelfId, final String newShelfName) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage("Loading your new shelf. Please Wait!");
        // A loader created by onCreate for a forced switch is reused rather than shown twice.
        if (custLoader == null) {
            custLoader = new CustomLoaderView(this, "", newShelfName);
            custLoader.showPopup();
        }
        new Thread(new Runnable() {

            @SuppressWarnings("deprecation")
            @Override
            public void run() {

                // Set before app.xml is rewritten, so code reading the global shelf id during the
                // rewrite already sees the new shelf.
                PapyrusConst.BOOK_SHELF_ID = currSelectedShelfId;

                InputStream inputstream = myshelfutils.readAppXml();

                // Rewrite app.xml with the selected shelf's component and properties
                updateAppXml(inputstream);
                // Wait until the shelf image downloads are complete.
                while (!downloadComplete) {

                }
                downloadComplete = false;
                mSlidingLayout.closePane();
                try {
                    if (Utils.doExecuteOnExecutor()) {
                        // get() blocks this worker thread until the token request's background
                        // work has finished, so the activity change below comes after it.
                        new GetAcessToken().executeOnExecutor(THREAD_POOL_EXECUTOR, currSelectedShelfId).get();
                    } else {
                        new GetAcessToken().execute(currSelectedShelfId).get();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Clears the cached header bitmaps so the header is not reused for the new
                        // shelf.
                        BookShelfTheme.HEADER_BG_BITMAP = null;
                        BookShelfTheme.HEADER_FG_BITMAP = null;

                        if (custLoader == null)
                            dialog.dismiss();

                        Intent intent = new Intent(mContext, BookStoreActivity.class);
                        // Passes the redirect target only when one was given in the extras.
                        if (redirectUrl != null && !redirectUrl.equalsIgnoreCase("")) {
                            intent.putExtra("NAVIGATION_URL", Uri.parse(redirectUrl));
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("showSplashScreen", true);
                        // RESTART_ACTIVITY is set only for switches the user chose, not for forced
                        // ones.
                        if(!forceShelfSwitch)
                            LogoutActivity.RESTART_ACTIVITY = true;
                        startActivity(intent);
                        // The new shelf id is saved as the current one only after the switch work
                        // is complete.
                        SharedPref.setValueBookShelf(mContext, BookShelfSharedPrefKeys.BOOKSHELF_ID, currSelectedShelfId);
                        if (custLoader != null) {
                            custLoader.hidePopUp();
                        }
                        finish();

                    }
                });
            }
        }).start();

    }
    /**
     * This function deletes all the entries of the previous shelf items in the database
     */
    private void deletePrevShelfDbEntries() {
        booksViewModel.deleteByDownloadStatus(0);
        booksViewModel.deleteByDownloadStatus(1);
        booksViewModel.deleteByDownloadStatus(5);
        booksViewModel.deleteByDownloadStatus(3);
    }

    /**
     * Linear search by id. If nothing matches, selectedShelf stays null and selectedShelfProperty
     * keeps whatever an earlier call left in it.
     */
    private void mapShelfXml(String currSelectedShelfId) {
        selectedShelf = null;
        ArrayList<HashMap<String, String>> myShelfList = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> shelf : arrMyShelves) {
            String eachShelfId = shelf.get("ShelfId");
            if (eachShelfId != null && currSelectedShelfId != null && eachShelfId.equals(currSelectedShelfId)) {
                selectedShelf = shelf;
                String strXML = shelf.get("PropertyXml");
                InputStream inputStream = myshelfutils.convertStringToInputStream(strXML);
                // Turns the stored PropertyXml string back into a name-to-value map.
                selectedShelfProperty = parsePropertytag(inputStream);
                break;
            }

        }
    }

    /**
     * Each property element adds its name and value attributes to the map, and a repeated name
     * keeps the last value. On a parse error, the pairs collected so far are returned.
     */
    private HashMap<String, String> parsePropertytag(InputStream inputStream) {
        HashMap<String, String> hmProperty = new HashMap<String, String>();
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            org.w3c.dom.Document doc = dBuilder.parse(inputStream);

            NodeList nodeList = doc.getElementsByTagName("property");

            for (int index = 0; index < nodeList.getLength(); index++) {

                Element element = (Element) nodeList.item(index);
                hmProperty.put(element.getAttribute("name"), element.getAttribute("value"));

            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return hmProperty;
    }

    /**
     * Needs selectedShelf to be set by mapShelfXml first; if it is null, the resulting exception
     * is caught and app.xml is not written. The app's start attribute and the first component are
     * pointed at the selected shelf. Existing properties are merged through updatePropertyNode,
     * the leftover shelf properties are appended, and the result is written back through
     * copyFileAsset.
     */
    private void updateAppXml(InputStream inputstream) {
        myshelfutils.checkBookShelfPath();
        myshelfutils.createBookShelfFolder(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            org.w3c.dom.Document doc = db.parse(inputstream);
            Element element = (Element) doc.getElementsByTagName("app").item(0);
            element.removeAttribute("start");
            element.setAttribute("start", selectedShelf.get("instanceId"));
            Element element1 = (Element) doc.getElementsByTagName("component").item(0);
            element1.removeAttribute("templateId");
            element1.setAttribute("templateId", selectedShelf.get("templateId"));
            element1.removeAttribute("name");
            element1.setAttribute("name", selectedShelf.get("componentName"));
            element1.removeAttribute("instanceId");
            element1.setAttribute("instanceId", selectedShelf.get("instanceId"));
            NodeList nodeList = doc.getElementsByTagName("property");

            for (int index = 0; index < nodeList.getLength(); index++) {

                Element elementproperty = (Element) nodeList.item(index);
                String name = elementproperty.getAttribute("name");
                String value = elementproperty.getAttribute("value");
                // updatePropertyNode may start a download and removes the name from
                // selectedShelfProperty, so the append loop below only sees names this loop did
                // not handle.
                String value1 = updatePropertyNode(name, value);
                elementproperty.removeAttribute("name");
                elementproperty.removeAttribute("value");
                elementproperty.setAttribute("name", name);
                elementproperty.setAttribute("value", value1);

            }

            // Adding new nodes which are not present in app.xml
            Element elementProperties = (Element) doc.getElementsByTagName("properties").item(0);
            // Must run after the merge loop; any earlier and every shelf property would be
            // appended as a duplicate.
            Set<Map.Entry<String, String>> set = selectedShelfProperty.entrySet();
            for (Map.Entry<String, String> map : set) {

                Element element2 = doc.createElement("property");
                element2.setAttribute("name", map.getKey());
                element2.setAttribute("value", map.getValue());
                elementProperties.appendChild(element2);
            }

            // Serializes the edited DOM and writes it out, replacing the app.xml that readAppXml
            // returned.
            String strXml = myshelfutils.ConvertToString(doc);
            myshelfutils.copyFileAsset(strXml);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the value one app.xml property gets, given its current value and the selected
     * shelf's value for the same name. A name the shelf does not define keeps its current value.
     * Every branch that uses a shelf value removes the name from selectedShelfProperty and starts
     * a download when the shelf value is a URL.
     */
    private String updatePropertyNode(String name, String value) {

        String value1 = selectedShelfProperty.get(name);

        if (value1 != null) {
            // Current value is an image and the shelf gives a URL. The file is downloaded under
            // the name derived from the current value, and the current value is kept, so the
            // existing reference loads the new file.
            if (myshelfutils.checkIfItsImage(value) && myshelfutils.checkIfUrl(value1)) {
                downloadCount++;
                downloadAssetsForShelf(value, value1);
                selectedShelfProperty.remove(name);
                return value;
            } else if (myshelfutils.checkIfValidColor(value1)) {
                selectedShelfProperty.remove(name);
                return value1;
            } else if (myshelfutils.checkIfValidColor(value) && myshelfutils.checkIfUrl(value1)) {
                downloadCount++;
                downloadAssetsForShelf(value1, value1);
                selectedShelfProperty.remove(name);
                return "Media/" + myshelfutils.returnImageName(value1);
            } else if (myshelfutils.checkIfUrl(value1)) {
                downloadCount++;
                downloadAssetsForShelf(value1, value1);
                selectedShelfProperty.remove(name);
                return "Media/" + myshelfutils.returnImageName(value1);
            } else if (myshelfutils.checkIfUrl(value1)) {
                downloadCount++;
                downloadAssetsForShelf(value1, value1);
                selectedShelfProperty.remove(name);
                return "Media/" + myshelfutils.returnImageName(value1);
            } else {
                selectedShelfProperty.remove(name);
                return value1;
            }
        } else {
            return value;
        }

    }

    /**
     * Sets downloadComplete to false before the task starts, so the waiting switch thread cannot
     * pass before the task has begun. The saved file name comes from imageUrl, and the data is
     * fetched from value1.
     */
    private void downloadAssetsForShelf(String imageUrl, String value1) {

        downloadComplete = false;
        if (Utils.doExecuteOnExecutor()) {
            new DownloadFileFromURL(myshelfutils.returnImageName(imageUrl)).executeOnExecutor(THREAD_POOL_EXECUTOR, value1);
        } else {
            new DownloadFileFromURL(myshelfutils.returnImageName(imageUrl)).execute(value1);
        }

    }

    /**
     * Looks up every view used later and sets up the slide menu.
     */
    private void init() {
        if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
            View mlParent = findViewById(R.id.llMainParent);
            mlParent.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        }
        lvMyShelfs = (ListView) findViewById(R.id.lvmyshelf);
        txtPublisherName = (PTextView) findViewById(R.id.txtPublisherName);
        mSlidingLayout = (CustomSlidingPanel) findViewById(R.id.sliding_pane_layout);
        mSlidingLayout.setSliderFadeColor(Color.parseColor("#00000000"));
        rlContainer = (RelativeLayout) findViewById(R.id.rlcontainerview);
        btnOpenSlideMenu = (SlideMenuButton) findViewById(R.id.btnOpenSlideMenu);
        slideMenu = (BookStoreSlideMenu) findViewById(R.id.slideMenu);
        fltopbar = (FrameLayout) findViewById(R.id.flTopBar);
        ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);
        pddialog = (ProgressBar) findViewById(R.id.pddialog);
        ivBackground = (ImageView) findViewById(R.id.ivBackground);
        tvRefreshMyShelf = (PTextView) findViewById(R.id.tvRefreshMyShelf);
        tvEmpty = (PTextView) findViewById(R.id.tvEmpty);
        tvEmpty.setTypeFace(5);

        // A value of 0 means no menu icon was configured, so the default drawable is used.
        if (NAV_MENU_BTN == 0)
            NAV_MENU_BTN = R.drawable.navbutton_menu;
        btnOpenSlideMenu.setImageDrawable(getResources().getDrawable(NAV_MENU_BTN));

        slideMenu.initBookStoreSlideMenu(mContext, null, null);
        // The listener gives the menu a random book image when the panel closes and when an image
        // is requested.
        btnOpenSlideMenu.initMenu(mSlidingLayout, slideMenu, rlContainer, mbIsUserLoggedIn(mContext), new BookStoreSlideMenu.SlideViewListener() {

            @Override
            public void onPanelOpened() {

            }

            @Override
            public String[] onPanelClosed() {
                return CustomBookShelfUtils.getRandomBookImage();
            }

            @Override
            public String[] getImage() {
                return CustomBookShelfUtils.getRandomBookImage();
            }
        });

    }

    private void notifyDataSetChanged() {
        // The null check covers calls made before either load path has created an adapter.
        ListItemAdapter mListItemAdapter = this.mListItemAdapter;
        if (mListItemAdapter != null) {
            mListItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps its own reference to the list it was built with, and getItem reads that list directly.
     */
    class ListItemAdapter extends ArrayAdapter<HashMap<String, String>> {
        Context context;
        private LayoutInflater inflater;
        private int resourceid;
        private ArrayList<HashMap<String, String>> arrMyShelves;

        @Override
        public HashMap<String, String> getItem(int position) {
            return arrMyShelves.get(position);
        }

        public ListItemAdapter(Context mContext, int resourceid, ArrayList<HashMap<String, String>> arrMyShelves) {
            super(mContext, resourceid, arrMyShelves);
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = mContext;
            this.resourceid = resourceid;
            this.arrMyShelves = arrMyShelves;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            Viewholder viewHolder;
            HashMap<String, String> hmShelfData = arrMyShelves.get(position);
            String strShelfImageUrl = hmShelfData.get("ShelfImage");

            // When ShelfImage is empty or not a URL, the row uses the ShelfMailLogo property from
            // the shelf's PropertyXml. Looking it up calls mapShelfXml, which overwrites
            // selectedShelf and selectedShelfProperty while rows are being drawn.
            if (strShelfImageUrl.equalsIgnoreCase("") || !isValidUrl(strShelfImageUrl)) {
                mapShelfXml(hmShelfData.get("ShelfId"));
                strShelfImageUrl = selectedShelfProperty.get("ShelfMailLogo");

            }

            // Standard recycling: a new row is inflated and its child views are cached in a
            // Viewholder tag, and a recycled row reuses that cached holder.
            if (v == null) {

                v = inflater.inflate(resourceid, null);
                viewHolder = new Viewholder(
                        (ImageView) v.findViewById(R.id.shelfImage),
                        (PTextView) v.findViewById(R.id.tvMyshelf),
                        (PTextView) v.findViewById(R.id.tvAvailableTitles),
                        (TriangleBackgroundView) v.findViewById(R.id.ibCheckMark)

                );

                v.setTag(viewHolder);
            } else {
                viewHolder = (Viewholder) v.getTag();
            }
            viewHolder.ibCheckMark.setColor(BOOKSHELF_THEME_COLOUR);
            viewHolder.tvShelftitle.setText(hmShelfData.get("ShelfName"));
            viewHolder.tvShelftitle.setTypeFace(6);

            GlideLib glideLib = new GlideLib(mContext);
            glideLib.setTitleImgUrl(strShelfImageUrl);
            glideLib.loadImageInto(viewHolder.shelfImage, new GlideListener() {
                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingFailed(GlideException exception, Object model, Target target, boolean
                        isFirstResource, ImageView view) {

                }

                @Override
                public void onLoadingComplete(Bitmap loadedImage, int position, int total) {

                }
            });

            // The default shelf shows no purchase count.
            if (hmShelfData.get("ShelfId").equalsIgnoreCase(DEFAULT_BOOKSHELF_ID)) {

                viewHolder.tvAvailabletitle.setText("");
            } else {
                // Non-numeric or missing counts parse as 0. For example, "3" shows "3  titles
                // bought", "1" shows "1 title bought", and "0" or "abc" shows nothing.
                if (tryParse(hmShelfData.get("PurchasedTitles")) > 1) {
                    viewHolder.tvAvailabletitle.setText(tryParse(hmShelfData.get("PurchasedTitles")) + "  titles bought");

                } else if (tryParse(hmShelfData.get("PurchasedTitles")) < 1) {
                    viewHolder.tvAvailabletitle.setText("");

                } else {
                    viewHolder.tvAvailabletitle.setText(hmShelfData.get("PurchasedTitles") + " title bought");

                }
            }

            viewHolder.ibCheckMark.setVisibility(View.VISIBLE);
            // Besides marking the current shelf, this records its map for TriggerItemClick to
            // find.
            if (hmShelfData.get("ShelfId").equalsIgnoreCase(currBookshelfId)) {
                viewHolder.ibCheckMark.setVisibility(View.VISIBLE);
                arrSelectedShelfData = hmShelfData;
            } else {
                viewHolder.ibCheckMark.setVisibility(View.INVISIBLE);

            }

            // Binding the last row after a login starts the delayed auto-click in
            // TriggerItemClick.
            if (position + 1 == arrMyShelves.size() && from_login) {

                if (Utils.doExecuteOnExecutor()) {
                    new TriggerItemClick().executeOnExecutor(THREAD_POOL_EXECUTOR);
                } else {
                    new TriggerItemClick().execute();
                }
            }

            return v;
        }

        /**
         * Holds a row's child views so that recycled rows skip the lookups. Font and text colour
         * are applied once, when the holder is created.
         */
        class Viewholder {

            ImageView shelfImage;
            TriangleBackgroundView ibCheckMark;
            PTextView tvShelftitle, tvAvailabletitle;

            public Viewholder(ImageView shelfImage, PTextView tvShelftitle,
                              PTextView tvAvailabletitle, TriangleBackgroundView ibCheckMark) {

                this.shelfImage = shelfImage;
                this.tvShelftitle = tvShelftitle;
                this.tvAvailabletitle = tvAvailabletitle;
                this.ibCheckMark = ibCheckMark;

                formattextview(tvShelftitle);
                formattextview(tvAvailabletitle);

            }

            private void formattextview(PTextView txt) {

                txt.setTypeFace(5);
                txt.setTextColor(Color.BLACK);

            }

        }

    }

    /**
     * Loads the shelf list in the background and shows it. During a forced switch, it also clicks
     * the shelf given in the extras.
     */
    class RefreshMyShelfves extends AsyncTask<Void, Void, Void> {

        ArrayList<HashMap<String, String>> arrMyShelves = new ArrayList<>();
        ArrayList<HashMap<String, String>> myShelfList = new ArrayList<>();

        public RefreshMyShelfves(ArrayList<HashMap<String, String>> arrMyShelves) {
            this.arrMyShelves = arrMyShelves;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pddialog.setVisibility(View.VISIBLE);
            tvRefreshMyShelf.setVisibility(View.GONE);

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // When parsing succeeds, this is the activity's arrMyShelves list, because
            // removeDuplicateShelf returns that field.
            myShelfList = parseShelfAccountDetails();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // A new adapter is built on every refresh instead of updating the old one.
            mListItemAdapter = new ListItemAdapter(mContext, R.layout.my_shelves_item_view, myShelfList);
            lvMyShelfs.setAdapter(mListItemAdapter);
            if (myShelfList.size() <= 0) {
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                tvEmpty.setVisibility(View.GONE);

            }
            mListItemAdapter.notifyDataSetChanged();
            tvRefreshMyShelf.setVisibility(View.INVISIBLE);
            pddialog.setVisibility(View.GONE);

            // Only a forced switch has created custLoader at this point. After one second, the row
            // whose ShelfId equals the shelfId extra is clicked, with SHELF_AUTO_SWITCH true to
            // skip confirmation. If no row matches, the screen closes.
            if (custLoader != null) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        SHELF_AUTO_SWITCH = true;
                        int position = -1;

                        for (HashMap<String, String> shelf : myShelfList) {

                            if (shelf.containsKey("ShelfId")) {
                                String id = shelf.get("ShelfId");
                                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(shelfId) && TextUtils.equals(id, shelfId)) {

                                    position = myShelfList.indexOf(shelf);

                                    break;
                                }
                            }
                        }

                        if (position != -1) {
                            // performItemClick calls the listener set in onCreate, which runs the
                            // normal switch path.
                            View view = lvMyShelfs.getAdapter().getView(position, null, null);
                            lvMyShelfs.performItemClick(view, position, lvMyShelfs.getAdapter().getItemId(position));
                        } else {
                            finish();
                        }
                    }
                }, 1000);
            }

        }

    }

    // ===========================================================
    // File downloader method
    // ===========================================================

    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * File name under the Media folder that the download is saved as.
         */
        String imgName;

        public DownloadFileFromURL(String imgName) {
            this.imgName = imgName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // Rejects names that would place the file outside Media, such as "../x", before
                // any connection is made. The IOException is logged by the catch below.
                File mediaDir = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + "/Media");
                File outFile = new File(mediaDir, imgName);
                if (!isInsideFolder(mediaDir, outFile)) {
                    throw new IOException("Invalid image name: " + imgName);
                }

                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();

                conection.connect();

                conection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream(),
                        8192);

                // Output stream
                OutputStream output = new FileOutputStream(outFile, false);

                // Copies the stream in 1024-byte chunks until read returns -1.
                byte data[] = new byte[1024];

                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // Errors are only logged, and onPostExecute still runs, so a failed download still
                // lowers downloadCount and cannot block the switch thread.
                Utils.Loge("Error: ", e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            // Runs on the UI thread. When the last pending download finishes, the counter reaches
            // 0 and downloadComplete lets the switch thread go on.
            if (downloadCount > 0)
                downloadCount--;
            if (downloadCount == 0)
                downloadComplete = true;
        }

    }

    /**
     * Canonical paths resolve ".." segments before the comparison. The appended separator stops a
     * sibling folder such as "Media2" from passing as inside "Media".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * A string counts as valid only if it parses both as a URL and, in external form, as a URI.
     * Any exception, including for an empty string, returns false.
     */
    private boolean isValidUrl(String str) {
        try {
            new URI(new URL(str).toExternalForm());

            return true;
        } catch (MalformedURLException e) {

        } catch (URISyntaxException e) {
            // not a valid url

        } catch (Exception e2) {

        }
        return false;
    }

    /**
     * Returns 0 for null or non-numeric text, because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    public static Integer tryParse(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void configUI() {

        ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

        // The header image is three density-scaled pixels shorter than the top bar; a 168 px bar
        // at density 3.0 gives 168 - 9 = 159 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY)));

        ivHeaderBG.setLayoutParams(params);

        fltopbar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();

        // A value starting with "#" is parsed as a colour. Any other value is taken as a file path
        // under the bookshelf base directory and loaded at screen width.
        if (BookShelfTheme.SHELF_BACKGROUND!=null) {

            if(BookShelfTheme.SHELF_BACKGROUND.startsWith("#")){
                ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));
            }else{
                String bgImagePath = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+ File.separator+BookShelfTheme.SHELF_BACKGROUND;

                File bgImage = new File(bgImagePath);

                GlideLib image = new GlideLib(mContext,bgImage,PapyrusConst.SCREEN_WIDTH,null);
                image.loadImageInto(ivBackground, new GlideListener() {
                    @Override
                    public void onLoadingStarted() {
                    }

                    @Override
                    public void onLoadingFailed(GlideException exception, Object model, Target target, boolean
                            isFirstResource, ImageView view) {

                    }

                    @Override
                    public void onLoadingComplete(Bitmap loadedImage, int position, int total) {
                        if (loadedImage != null)
                            if (!loadedImage.isRecycled())
                                ;
                    }

                });
            }

        }
        ivBackground.setBackgroundColor(Color.WHITE);


        // The header is drawn by BookShelfTheme.SetHeader with the bitmaps cached there, which
        // triggerAutoShelfSwitch clears on a switch.
        BookShelfTheme.SetHeader(ivHeaderBG, null);
        txtPublisherName.setText(getResources().getString(R.string.bs_myshelves_my_shelves_text));
        txtPublisherName.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

    }

    /**
     * An open slide menu is closed first. Otherwise the screen closes with the reverse transition.
     */
    @Override
    public void onBackPressed() {

        if (mSlidingLayout.isOpen()) {
            if (mSlidingLayout.isOpen())
                mSlidingLayout.closePane();
            else if (mSlidingLayout.isOpen())
                mSlidingLayout.closePane();
        } else {
            finish();
            super.overridePendingTransition(R.animator.next_activity_in_2,
                    R.animator.current_activity_out_2);
        }

    }

    /**
     * Waits one second off the UI thread. Then, only when there are exactly two shelves and the
     * global shelf id is the default shelf, it clicks the other shelf automatically.
     */
    class TriggerItemClick extends AsyncTask<Void, Void, Void> {

        public TriggerItemClick() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                Thread.sleep(1000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (arrMyShelves.size() == 2) {
                getIntent().getExtras().remove("FROM_LOGIN");
                if (DEFAULT_BOOKSHELF_ID.equals(PapyrusConst.BOOK_SHELF_ID)) {
                    int itemToClick = -1;
                    // getPosition matches by map equality. When no row was recorded as current,
                    // the empty map gives -1, so row 0 is clicked; a current row at 0 makes row 1
                    // the click.
                    int position = mListItemAdapter.getPosition(arrSelectedShelfData);

                    if (position == 0) {
                        itemToClick = 1;
                    } else {
                        itemToClick = 0;
                    }

                    try {
                        // Set just before the click, so the item listener takes the
                        // no-confirmation path.
                        SHELF_AUTO_SWITCH = true;
                        View view = lvMyShelfs.getAdapter().getView(itemToClick, null, null);
                        lvMyShelfs.performItemClick(view, itemToClick, lvMyShelfs.getAdapter().getItemId(itemToClick));
                    } catch (Exception e) {
                        Utils.Loge("ShelfAutoClick", e.getMessage());
                    }

                }
            }
        }
    }

    /**
     * Exchanges the current access token for one tied to the chosen shelf. The parsed token is
     * applied on the UI thread in onPostExecute.
     */
    private class GetAcessToken extends AsyncTask<String, String, Integer> {
        String curSelectedShelfId = null;

        @Override
        protected Integer doInBackground(String... params) {
            Utils.Logv("ABCD", "inside async");
            curSelectedShelfId = params[0];
            // A null response skips parsing, leaving token with its previous value.
            InputStream inputStream = SocialLayer.getNewAccessTokenForShelf(ACCESS_TOKEN,
                    curSelectedShelfId);
            if (inputStream != null) {
                parserAccessTokenXml(inputStream);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer i) {
            super.onPostExecute(i);
            try {

                // An empty token leaves the stored and static access tokens unchanged.
                if (token != null && !token.equals("")) {

                    // The new token is saved to preferences and to the static ACCESS_TOKEN before
                    // updateAccessToken is called.
                    updateAccessTokenInPref(mContext, token, true);
                    ACCESS_TOKEN = token;
                    Utils.Logv("ABCD", "new accesstoken received");

                    updateAccessToken();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Written by parserAccessTokenXml on the background thread and read in
     * GetAcessToken.onPostExecute.
     */
    String token = "";
    String secret_token = "";

    /**
     * Expects TokenResult/Token and TokenResult/Secret; a missing node gives an empty string.
     */
    private void parserAccessTokenXml(InputStream inputstream) {

        XMLParser xmlParser = new XMLParser(inputstream);
        Node node = (Node) xmlParser.parse(
                "./TokenResult/Token",
                XPathConstants.NODE);

        token = node != null ? node.getText() : "";

        Utils.Logv("ABCD", "status ---> token parsed");

        node = (Node) xmlParser.parse(
                "./TokenResult/Secret",
                XPathConstants.NODE);

        secret_token = node != null ? node.getText() : "";

        Utils.Logv("ABCD", "statusCode ---> secret parsed");
    }
}
