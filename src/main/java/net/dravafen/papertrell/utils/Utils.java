package net.dravafen.papertrell.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.customviews.CustomToast;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public final class Utils {




    public static boolean doExecuteOnExecutor() {
        return true;
    }

    /**
     * Get the Heap size
     */
    public static long HEAP_SIZE = 0L;


    private static Bundle imageBundleExtra = new Bundle();



    private final static Map<String, String> COMPONENT_MAP = createComponentMapp();


    /**
     * <p>
     * Function to the Bunble Extra which is used to pass the value between
     * activity Because each activity will have its seperate bundle it was done
     * in this way
     * </p>
     *
     * @return Bundle
     */
    public static Bundle getBundleImageExtra() {
        imageBundleExtra.clear();
        return imageBundleExtra;
    }

    /**
     * Setting the memory usage stats
     */
    public static void setMemoryDetails() {

        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        String memoryFmtStr =
                String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB",
                        memoryInfo.getTotalPss() / 1024.0,
                        memoryInfo.getTotalPrivateDirty() / 1024.0,
                        memoryInfo.getTotalSharedDirty() / 1024.0);

        Utils.Logd("private mem " + memoryInfo.getTotalPrivateDirty(), "logmem");
        Utils.Logd("logmemmsg " + memoryFmtStr, "logmemmsg");

        HEAP_SIZE = memoryInfo.getTotalPrivateDirty() * 1024;

        Logd("Total Memory :: " + Runtime.getRuntime().totalMemory(),
                "logmem");
        Logd("freeMemory :: " + Runtime.getRuntime().freeMemory(),
                "logmem");
        Logv("maxMemory :: "
                        + Runtime.getRuntime().maxMemory(),
                "logmem");
        Logv("heap free :: "
                        + Debug.getNativeHeapFreeSize(),
                "logmem");

        Logd("Heap size    :: " + HEAP_SIZE, "logmem");

    }

    /**
     * Getting the momory details
     */
    public static void getMemoryDetails() {

        Runtime.getRuntime().gc();
        long maxMemory = Runtime.getRuntime().maxMemory();
        long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        long availableMemory = Runtime.getRuntime().maxMemory() - usedMemory;

        Logv("MEMORY", "START*****");
        Logv("MEMORY", "maxMemory --> " + formatFileSize(maxMemory));
        Logv("MEMORY", "usedMemory --> " + formatFileSize(usedMemory));
        Logv("MEMORY", "availableMemory --> " + formatFileSize(availableMemory));

    }

    /**
     * To format the size to show in the logs
     *
     * @param size : size in bytes
     *
     * @return String
     */
    public static String formatFileSize(long size) {
        double fileSizeInBytes = size;
        double fileSizeInKB = fileSizeInBytes / 1024;
        // Convert the KB to MegaBytes (1 MB = 1024 KBytes)
        double fileSizeInMB = fileSizeInKB / 1024;
        // Convert the MB to GigaBytes (1 GB = 1024 MBytes)
        double fileSizeInGB = fileSizeInMB / 1024;
        // Convert the GB to TeraBytes (1 TB = 1024 GBytes)
        double fileSizeInTB = fileSizeInGB / 1024;

        DecimalFormat dec = new DecimalFormat("0.00");
        String output = "";
        if (fileSizeInTB > 1) {
            output = dec.format(fileSizeInTB).concat(" TB");
        } else if (fileSizeInGB > 1) {
            output = dec.format(fileSizeInGB).concat(" GB");
        } else if (fileSizeInMB > 1) {
            output = dec.format(fileSizeInMB).concat(" MB");
        } else if (fileSizeInKB > 1) {
            output = dec.format(fileSizeInKB).concat(" KB");
        } else {
            output = dec.format(fileSizeInBytes).concat(" Bytes");
        }
        return output;
    }

    /**
     * <p>
     * Get the value from HashMap. It return defaultValue if the specified key or keyValue
     * is absent otherwise it will return the value of key "key".
     * </p>
     *
     * @param mapPropertyList : Hashmap in which key need to be searched.
     * @param key             : key which need to be searched.
     * @param defaultValue    : default value, which will be return if key is not found.
     */
    public static final String getKeyValue(final HashMap<String, String> mapPropertyList,
                                           final String key, final String defaultValue) {

        String str = "";

        if ((mapPropertyList != null) && (key != null)) {
            str = mapPropertyList.get(key);
        }
        // value cannot be empty or null
        return (str != null) ? str : defaultValue;
    }

    /**
     * <p>
     * Get the value from HashMap. It return defaultValue if the specified key or keyValue
     * is absent otherwise it will return the value of key "key".
     * </p>
     *
     * @param mapPropertyList : Hashmap in which key need to be searched.
     * @param key             : key which need to be searched.
     * @param defaultValue    : default value, which will be return if key is not found.
     */
    public static final String getKeyValue(final HashMap<String, String> mapPropertyList,
                                           final String key, final String defaultValue, boolean checkDefaultValueOnEmpty) {

        String str = mapPropertyList.get(key);

        if (checkDefaultValueOnEmpty) {
            return ((str != null) && (!str.equals(""))) ? str : defaultValue;
        } else {
            return (str != null) ? str : defaultValue;
        }
    }

    /**
     * <p>
     * It is used to apply custom TypeFace over TextView
     * </p>
     *
     * @param mTV       : TextView
     * @param mContext  : Context
     * @param pathTTF   : Path of TTF file
     */
    public static void setTypeFace(TextView mTV, Context mContext, String pathTTF) {
        mTV.setTypeface(Typeface.createFromAsset(mContext.getAssets(), pathTTF));
    }

    /**
     * <p>
     * It is used to apply custom TypeFace over Button.
     * </p>
     *
     * @param mTV       : Button
     * @param mContext  : Context
     * @param pathTTF   : Path of TTF file
     */
    public static void setTypeFace(Button mTV, Context mContext, String pathTTF) {

        mTV.setTypeface(Typeface.createFromAsset(mContext.getAssets(), pathTTF));
    }

    /**
     * <p>
     * Get bundle from string
     * </p>
     *
     * @param mUrl      : Query string
     * @param imagePath : Image Path
     *
     * @return Bundle
     */
    public static Bundle getHashMapWithQueryString(String mUrl, String imagePath) {

        HashMap<String, Object> query_map = getQueryStringMap(mUrl);
        Bundle bunble = new Bundle();
        query_map.put("processimage=", imagePath);
        bunble.putSerializable("hashMapExtra", query_map);
        return bunble;
    }

    /**
     * <p>
     * Split the query-string and form the key-value pairs in HashMap that
     * will be returned.
     * </p>
     *
     * @param url
     *            : URL which is used to form the hashmap using the query string
     *            part of that URL
     *
     * @return Key Value of the hashmap as key is the attribute name and the
     *         value is the value associated with that attribute
     */
    public static HashMap<String, Object> getQueryStringMap(String url) {
        if ((url != null) && (url.length() >= 1)) {
            HashMap<String, Object> mStrHashMap = new HashMap<String, Object>();
            String[] query_params = url.split("&");
            for (String pair : query_params) {
                int indexOfEqual = pair.indexOf("=");
                if (indexOfEqual == -1) {
                    continue;
                }
                String key = pair.substring(0, indexOfEqual);
                String value = "";
                boolean connotEncodeValue = false;
                try {
                    value = URLDecoder.decode(pair.substring(indexOfEqual + 1),
                            "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    connotEncodeValue = true;
                }

                if (connotEncodeValue) {
                    value = pair.substring(indexOfEqual + 1);
                }
                mStrHashMap.put(key.trim(), value.trim());
            }
            return mStrHashMap;
        } else {
            return null;
        }
    }

    public static String getQueryStringFromImageUri(String bannerImagePath) {

        Logv("bannerImage", "bannerImage_uriPath "+bannerImagePath);
        String[] params = bannerImagePath.split("\\?");

        Logv("bannerImage", "bannerImage_params "+params[0]);
        String _uriPath = null;
        if (params.length > 1) {
            _uriPath = params[1];
        } else {
            _uriPath = params[0];
        }
        return _uriPath;
    }

    /**
     * Method to release the resources used by the InputStream
     *
     * @param in : InputStream to close
     */
    public static void closeInputStream(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Method to free up memory
     */
    public static void GarbageCollect() {

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * <p>
     * Method to be called when the component is displayed as a Separate APK
     * </p>
     *
     * @param mContext : Context
     *
     */
    public static void startStandaloneComponent(final Context mContext) {

        CustomWebClient.getInstance().processUrl(mContext, PapyrusConst.appNavExtradata, null, null);
        PapyrusConst.appNavExtradata = null;
    }

    /**
     * Map of the component short codes to the package names of the components
     */
    private static Map<String, String> createComponentMapp() {
        Map<String, String> nameMap = new HashMap<String, String>();
        nameMap.put("HS", "homescreen");
        nameMap.put("FF", "freeflowcontent");
        nameMap.put("MN", "menu");
        nameMap.put("MG", "mediagallery");
        nameMap.put("QZ", "quiz");
        nameMap.put("MA", "microapp");
        return Collections.unmodifiableMap(nameMap);
    }

    /**
     * Used to get the PackageName for particular component
     *
     * @param componentname : Component name used to get the Path
     *
     * @return String : The path of the component
     */
    public static String getPackageName(String componentname) {
        return COMPONENT_MAP.get(componentname);
    }

    /**
     * <p>
     * Used to check internet connection status
     * </p>
     */
    public static boolean checkNetworkStatus(final Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetworkInfo() == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Check the Network and Shoe a ToastMessage if not available
     *
     * @param mContext: The Context
     */
    public static boolean checkNetworkAndShowToast(final Context mContext, boolean forceShowToast) {

        if (checkNetworkStatus(mContext)) {
            return true;
        } else {

            if (forceShowToast) {
                PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME = System.currentTimeMillis();
                Utils.showToast(mContext, mContext.getResources()
                        .getString(R.string.str_wifi_disconnected_msg));
            } else {

                if (System.currentTimeMillis() > PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME + 900000L) {
                    PapyrusConst.CHECK_INTERNET_TOAST_LAST_SEEN_TIME = System.currentTimeMillis();
                }
            }
        }

        return false;
    }

    /**
     * It can be used to show toast
     *
     * @param mContext the context to for which the toast have to be shown
     * @param result   the text to be shown inside the toast
     */
    public static void showToast(final Context mContext, String result) {

        CustomToast.makeText(mContext, result, Toast.LENGTH_LONG).show();
    }

    public static void showSuccessToast(final Context mContext, String result) {

        CustomToast.makeText(mContext, result, Toast.LENGTH_LONG, Color.parseColor("#00A988")).show();
    }


    /**
     * @param mContext            :
     * @param strProgressMessage  : Progress Message
     * @param isDialogCancelable  : A Boolean variable to check whether the dialog is cancelable
     * @param setTransparentFlag  : whether dialog should be transparent
     *
     * @return ProgressDialog
     */
    public static ProgressDialog getNewProgressDialog(final Context mContext,
                                                       final String strProgressMessage, final boolean isDialogCancelable,
                                                       boolean setTransparentFlag) {
        ProgressDialog mProgressDialog = null;
        try {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCancelable(isDialogCancelable);
            mProgressDialog.setMessage("" + strProgressMessage);
            // Do not dim the content behind the dialog
            if (setTransparentFlag) {
                mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            mProgressDialog = null;
        }
        return mProgressDialog;
    }

    /**
     * It can be used to storing data SharedPreference
     *
     * @param mcontext    Context
     * @param keyName     key to store the value under
     * @param value       value to store
     */
    public static void saveDetails(final Context mcontext, final String keyName,
                                    final String value) {

        SharedPreferences sp;
        SharedPreferences.Editor ed;

        sp = mcontext.getSharedPreferences("SharedPreference",
                Context.MODE_PRIVATE);
        ed = sp.edit();
        ed.putString(keyName, value);
        ed.commit();
    }

    public static void saveProductJsonInfo(final Context mcontext, final String keyName,
                                            final String skudetails) {
        SharedPreferences sp;
        SharedPreferences.Editor ed;

        sp = mcontext.getSharedPreferences("prodInfoSharedPreference",
                Context.MODE_PRIVATE);
        ed = sp.edit();
        ed.putString(keyName, skudetails);
        ed.commit();
    }

    /**
     * It can be used to retrieving data to SharedPreference
     *
     * @param mcontext  Context
     * @param key       key of the stored value
     * @param defvalue  by specifing default value
     *
     * @return String
     */
    public static String getProductJsonInfo(final Context mcontext, final String key,
                                             final String defvalue) {

        SharedPreferences sp;
        sp = mcontext.getSharedPreferences("prodInfoSharedPreference",
                Context.MODE_PRIVATE);
        return sp.getString(key, defvalue);
    }

    /**
     * It can be used to retrieving data to SharedPreference
     *
     * @param mcontext  Context
     * @param key       key of the stored value
     * @param defvalue  by specifing default value
     *
     * @return String
     */
    public static String getDetails(final Context mcontext, final String key,
                                     final String defvalue) {
        SharedPreferences sp;
        sp = mcontext.getSharedPreferences("SharedPreference",
                Context.MODE_PRIVATE);
        return sp.getString(key, defvalue);
    }

    public static boolean setHardWareFlags(Window window) {

        if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
            Logd("setting hardware accelerated ", "logversion");

            try {

                window.setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;

        } else {
            return false;
        }

    }

    public static void fixJellyBeanWebviewIssues(WebView WV) {
        // Pages loaded from files may not read other origins
        try {
            WV.getSettings().setAllowUniversalAccessFromFileURLs(false);
        } catch (Exception e) {
            System.out.println(e.toString());
        } catch (java.lang.NoSuchMethodError nsme) {
            nsme.printStackTrace();
        }
    }

    public static boolean canEnableHardwareFlag() {
        if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <p>
     * To convert Inpustream to String
     * </p>
     *
     * @param is : inputstream to be converted
     *
     * @return : String value of inputStream
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * <p>
     * getDateTime() method will return the current date with a specified format
     * </p>
     */
    public static final String getDateNow() {
        final CharSequence df = DateFormat
                .format("yyyy-MM-dd'T'hh:mm:ss", new Date());
        return df.toString();
    }

    /**
     * <p>
     * Used to validate the user login (on email format)
     * </p>
     */
    public static final String loginValidation(final String emailStr) {
        final String strEmamil = emailStr.trim();
        final Pattern pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
                Pattern.CASE_INSENSITIVE);

        if (strEmamil.equals("")) {
            return "Email cannot be empty";
        } else if (pattern.matcher(strEmamil).matches()) {
            return "";
        } else {
            return "Email is invalid";
        }
    }

	/*
     *************************SHARED PREFERENCES FOR SETTING EVERY BOOK DETAILS**************************************
	 */

    /**
     * <p>
     * Store the Current Book details in Shared Preference which are required to
     * use in all other places
     * </p>
     *
     * @param mContext      : Context
     * @param bookId        : Book Id
     * @param bookName      : Book Name
     * @param appXMLLoc     : app.xml path
     */
    public static final void storeCurrBookDetails(final Context mContext,
                                                  final String bookId, final String bookName, final String appXMLLoc,
                                                  final boolean isStandALoneAppParam) {

        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(bookId
                        + "_currentBookShared",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.putString("bookID", bookId);
        edit.putString("bookName", bookName);
        edit.putString("appXMLLoc", appXMLLoc);
        edit.putBoolean("isStandAloneApp", isStandALoneAppParam);
        edit.putBoolean("isSkipped", PapyrusConst.IS_LOGIN_SKIPPED);

        edit.commit();

    }

    /**
     * <p>
     * Store the startId in Shared Preference which are usedin all other places
     * </p>
     *
     * @param mContext : Context
     * @param startID  : Start ID
     */
    public static final void storeBookStartID(final Context mContext, final String startID) {

        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(PapyrusConst.CURRENT_BOOK_ID
                        + "_currentBookShared",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.putString("startID", startID);
        edit.commit();
    }

    /**
     * <p>
     * Set the current Book details in all pre defined places
     * </p>
     *
     * @param mContext : Context
     * @return String : Start id
     */
    public static final String setCurrBookDetails(final Context mContext) {

        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(PapyrusConst.CURRENT_BOOK_ID
                        + "_currentBookShared",
                Context.MODE_PRIVATE);
        PapyrusConst.CURRENT_BOOK_ID = mCurrentBookSharedPreferences.getString(
                "bookID", "");
        PapyrusConst.APP_NAME = mCurrentBookSharedPreferences.getString(
                "bookName", "");
        PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;
        PapyrusConst.CURR_BOOK_XML_LOC = mCurrentBookSharedPreferences
                .getString("appXMLLoc", "");
        PapyrusConst.FLURRY_KEY = mCurrentBookSharedPreferences.getString(
                "flurryKey", "");

        PapyrusConst.IS_STANDALONE_APP = mCurrentBookSharedPreferences
                .getBoolean("isStandAloneApp", true);
        PapyrusConst.IS_LOGIN_SKIPPED = mCurrentBookSharedPreferences
                .getBoolean("isSkipped", false);

        PapyrusConst.assetManager = mContext.getAssets();

        return mCurrentBookSharedPreferences.getString("startID", "");
    }

	/*
     * Stores the Flurry key in the current book's Shared Preference
	 */
    public static String storeFlurryKey(final Context mContext, final String key) {
        // Store the Flurry key
        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(PapyrusConst.CURRENT_BOOK_ID
                        + "_currentBookShared",
                Context.MODE_PRIVATE);
        mCurrentBookSharedPreferences.edit();
        final SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.putString("flurryKey", key);
        edit.commit();
        return key;
    }

    // Logged Methods
    public static void Logd(String tag, String msg) {

        if (PapyrusConst.IS_DEBUG_MODE == true) {

            CustomLog.writeCustomLog(msg);
            Log.d(tag, msg);
        }
    }

    public static void Logi(String tag, String msg) {
    }

    public static void Logd(String tag, String msg, Throwable tr) {

        if (PapyrusConst.IS_DEBUG_MODE == true) {
            CustomLog.writeCustomLog(msg);
            Log.d(tag, msg, tr);
        }
    }

    public static void Logv(String tag, String msg) {

        if (PapyrusConst.IS_DEBUG_MODE == true) {
            CustomLog.writeCustomLog(msg);
            Log.v(tag, msg);
        }
    }

    public static void Loge(String tag, String msg) {

        if (PapyrusConst.IS_DEBUG_MODE == true) {
            CustomLog.writeCustomLog(msg);
            Log.e(tag, msg);
        }
    }

    public static void Loge(String tag, String msg, Throwable tr) {

        if (PapyrusConst.IS_DEBUG_MODE == true) {
            CustomLog.writeCustomLog(msg);
            Log.e(tag, msg,tr);
        }
    }

    /**
     * <p>method        : SEttings table  query
     **/
    public static final String getSettingsTableQuery() {

        return "CREATE  TABLE  IF NOT EXISTS  'settings'" +
                " ('key' TEXT NOT NULL , " +
                "'value' TEXT)";

    }

    /**
     * <p>
     *     Generate a content file with template replaced with data into
     *     the generated folder of content directory. If a file with the given
     *     name exists, the file will be returned instead of file creation.
     * </p>
     *
     * @param dataID          : Name of Content file either ID or url
     * @param datasrcUrl      : Name of file inside data folder from where data will be taken.
     * @param templatepath    : Name of template file inside template folder.
     *
     * @return String : Absolute path for generated file
     */
    public static String getStructureContentFile(String dataID, String datasrcUrl,
                                                 String templatepath) {

        // Get the base directory for the book content
        String bookContentDir = PapyrusConst.PAPYRUS_BASE_DIRECTORY
                + File.separator + PapyrusConst.CURRENT_BOOK_ID
                + File.separator + PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM
                + File.separator + "content";

        //Get the template name without extension
        String templateName = getTemplateFileName(templatepath);

        //Generate actual template name for generated file
        String generatedFile_actualPath = bookContentDir + File.separator +
                "generated" + File.separator + templateName + "_" + dataID + ".html";
        File generatedFile = new File(generatedFile_actualPath);

        //Check whether the given file exists
        //If exists then load the file in web view
        if (generatedFile.exists()) {
            return "file://" + generatedFile_actualPath;
        }

        //Check the existence of template file if exists load it
        String template = TextUtils.getStringData(FileUtils.getSDCardPathOf(templatepath));
        if (template == null) {
            return null;
        }

        //Compile the taken template
        Template structTemplate = Mustache.compiler().escapeHTML(false).compile(template);

        //Extract data from the speciifed source file
        HashMap<String, Object> contextMap = new HashMap<String, Object>();
        String jsonData;
        try {
            jsonData = TextUtils.getStringData(FileUtils.getSDCardPathOf(datasrcUrl));
            MapUtils.toJavaMap(new JSONObject(jsonData), contextMap);

            // Check the existence of generated
            File dir = new File(bookContentDir + File.separator + "generated" + File.separator);
            if (!dir.exists()) {
                dir.mkdir();
            }

            FileUtils.writeTextToFile(structTemplate.execute(contextMap), generatedFile);
            return "file://" + generatedFile_actualPath;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns name of template from template file path removing all files
     * before File separator and extension. For example the for given input
     * "template/test.html" the output will be "test" return.
     *
     * @param templatePath  : Template file path
     * @return : Name of template file
     */
    private static String getTemplateFileName(String templatePath) {
        int startIndex = templatePath.lastIndexOf(".html");
        if (startIndex != -1) {
            return templatePath.substring(
                    templatePath.lastIndexOf("/") + 1, startIndex);
        }
        return templatePath.substring(templatePath.lastIndexOf("/") + 1);
    }


    /**
     * Clear  previous data when new user  login.
     */
    public static void clearPrevUserData( String[] arrBundledApps, PapyrusBaseLibraryActivity baseLibrary) {


        String bookID = "";
        if(arrBundledApps != null && arrBundledApps.length>0){
            // delete for bundled apps only

            String deleteBooks ="";
            for (int i = 0, l = arrBundledApps.length; i < l; i++) {
                arrBundledApps[i] = Utils.getBookIDWithISBN(arrBundledApps[i]);
                deleteBooks += "BookID != '" + arrBundledApps[i] + "'";
                bookID = bookID + arrBundledApps[i] + ":";
                if(i!=l-1){
                    deleteBooks += " AND ";
                }
            }

            baseLibrary.booksViewModel.deleteByID(deleteBooks);

        }
        else {
            // delete for all apps
            baseLibrary.booksViewModel.deleteAll();
            Utils.clearlastFFReadDetails(baseLibrary, "bookId");
            Utils.clearlastFFReadDetails(baseLibrary, "contextkey");
            bookID = null;
        }

        Utils.Logv("Check_skip_user", "Check_skip_user_clearPrevUserData");
        PapyrusBaseLibraryActivity.deleteBaseDirectory(bookID, null, null);
        baseLibrary.bookShelfViewModel.deleteAll();

        SharedPref.setValueBookShelf(baseLibrary, SharedPref.BookShelfSharedPrefKeys.BOOK_EXTRACTED_STATE, false);

    }

    public final static int GET_USERNAME = 0;
    public final static int GET_PASSWORD = 1;

    public static final String getValue(String strValue, String defaultValue) {
        return strValue == null ? defaultValue : strValue;
    }

    /**
     * Adds the ISBN if it is a small mobile isbn or otherwise
     * @param checksum
     *
     * @return checksum : updated checksum
     */
    public static final String getBookIDWithISBN(String checksum) {

        if (!checksum.startsWith("81")) {
            checksum = "81" + checksum;
        }

        return checksum;
    }

    public static final String removeISBN_COUNTRYCODE(String checksum) {

        if (checksum.startsWith("81") && checksum.indexOf("81") == 0) {
            checksum = checksum.substring(2, checksum.length());
        }
        if(checksum.endsWith(PapyrusConst.ANDROID_BOOK_ID_INDICATOR)){
            checksum = checksum.substring(0, checksum.lastIndexOf(PapyrusConst.ANDROID_BOOK_ID_INDICATOR));
        }else if(checksum.endsWith(PapyrusConst.ANDROID_SAMPLE_BOOK_ID_INDICATOR)){
            checksum = checksum.substring(0, checksum.lastIndexOf(PapyrusConst.ANDROID_SAMPLE_BOOK_ID_INDICATOR));
        }else if(checksum.endsWith(PapyrusConst.ANDROID_DEVELOPMENT_BOOK_ID_INDICATOR)){
            checksum = checksum.substring(0, checksum.lastIndexOf(PapyrusConst.ANDROID_DEVELOPMENT_BOOK_ID_INDICATOR));
        }


        return checksum;
    }


    public static String getISBNBookId(String bookID){
        String returnVal = bookID;
                if((returnVal.substring(bookID.length()-3)).equals(PapyrusConst.ANDROID_BOOK_ID_INDICATOR) ||
                        (returnVal.substring(bookID.length()-3)).equals(PapyrusConst.ANDROID_SAMPLE_BOOK_ID_INDICATOR) ||
                        (returnVal.substring(bookID.length()-3)).equals(PapyrusConst.ANDROID_DEVELOPMENT_BOOK_ID_INDICATOR)){

                    returnVal = bookID;
                }else{
                    returnVal = bookID+PapyrusConst.ANDROID_BOOK_ID_INDICATOR;
                }

        return returnVal;
    }

    public static void storehideAlertvalue(Context mContext, String hidealert) {

        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(
                        "hide_alert", Context.MODE_PRIVATE);
        mCurrentBookSharedPreferences.edit();
        final SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.putString(
                "hideAlert", hidealert);
        edit.commit();

    }

    public static String getalertAction(Context mContext, String key,
                                         String defvalue) {
        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(
                        "hide_alert", Context.MODE_PRIVATE);

        return mCurrentBookSharedPreferences.getString(key, defvalue);
    }

    public static void storelastFFReadDetails(Context mContext, String bookId,
                                               String bookName, String bookContextKey, boolean isEpub, String lastreadLocation, String lastreadPercentage) {

        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences("Global_LastRead_values",
                        Context.MODE_PRIVATE);
        mCurrentBookSharedPreferences.edit();
        final SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.putString(
                "bookId", bookId);
        edit.putString(
                "bookName", bookName);
        edit.putBoolean(
                "isEpub", isEpub);
        edit.putString(
                "contextkey", bookContextKey);
        edit.putInt(
                "titleType", PapyrusConst.CURRENT_TITLE_TYPE);
        if(isEpub){
        edit.putString(
                "location", lastreadLocation);
        edit.putString(
                "percent", lastreadPercentage);
        }
        edit.commit();
    }
    public static void storeMbratingbarvalue(Context mContext, boolean fromRating) {

        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(
                        "from_ratingBar", Context.MODE_PRIVATE);
        mCurrentBookSharedPreferences.edit();
        final SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.putBoolean(
                "fromRating", fromRating);
        edit.commit();

    }

    public static boolean getlastMbratingbarvalue(Context mContext, String key,
                                                   boolean defvalue) {
        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(
                        "from_ratingBar", Context.MODE_PRIVATE);

        return mCurrentBookSharedPreferences.getBoolean(key, defvalue);
    }

    public static void clearlastMbratingbarvalue(Context mContext, String Key) {
        SharedPreferences mCurrentBookSharedPreferences;
        mCurrentBookSharedPreferences = mContext.getSharedPreferences(
                "from_ratingBar", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.remove(Key);
        edit.commit();
    }


    public static String getlastFFReadDetails(Context mContext, String key,
                                               String defvalue) {
        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(
                        "Global_LastRead_values", Context.MODE_PRIVATE);

        return mCurrentBookSharedPreferences.getString(key, defvalue);
    }

    public static int getlastFFReadTitleType(Context mContext, String key) {
        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences(
                        "Global_LastRead_values", Context.MODE_PRIVATE);

        return mCurrentBookSharedPreferences.getInt(key, 0);
    }

    public static void clearlastFFReadeType(Context mContext, String Key) {

        SharedPreferences mCurrentBookSharedPreferences;
        mCurrentBookSharedPreferences = mContext.getSharedPreferences(
                "Global_LastRead_values", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        if (mCurrentBookSharedPreferences.contains(Key)) {
            edit.remove(Key);
            edit.commit();
        }
    }

    public static void clearlastFFReadDetails(Context mContext, String Key) {
        SharedPreferences sharedPreferences;
        sharedPreferences = mContext.getSharedPreferences(
                "Global_LastRead_values", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        Utils.Logv("GloballastRead", "GloballastRead_clear");
        if (sharedPreferences.contains(Key)) {

            edit.remove(Key);
            edit.commit();
        }
    }

    /**
     * Function to return the downloaded checksum of the book
     * if its zip status is 1
     *
     * @param checksum : Checksum Used to check
     *
     * @return String : Downloaded checksum if the zip status is 1, else null
     */
    public static String isSampleChecksumfolder(Context mContext, String checksum) {
        String result = null;

        String[] checkSumArray = getDownloadedBooksZipStatus(mContext, checksum);

        if (checkSumArray[0].equals("1")) {
            result = checkSumArray[1];
        }

        return result;
    }

    /**
     * <p>
     * Perform the query on DB to check the existence <br>
     * of the book with given checksum and if exist then <br>
     * return [zipStaus "," DownloadedChecksum]
     * <p>
     *
     * @param checkSum : Checksum to check in DB
     *
     * @return String[] : String array of containing the two values<br>
     * [zipStaus "," DownloadedChecksum]
     */
    public static String[] getDownloadedBooksZipStatus(Context mContext, String checkSum) {
        final String[] results = {"", ""};

        try {

            Books book = LibraryDB.getLibraryDB(mContext).getBooksDao().getBookById(checkSum);

            if (book != null) {
                results[0] = String.valueOf(book.getZipStatus());
                results[1] = book.getDownloadedChecksum();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }



    public static File[] getDirectoryList(String folderPath){
        File f = new File(folderPath);
        return f.listFiles();
    }

    /**
     * To parse the color code for Gridview background color/ DefaultImage Color for
     * PapyrusMedia api
     * @param colorCode: cooorCode Used to parse
     *
     * @return String
     */
    public static String validateColor(String colorCode){
        String validColor = colorCode;
        if(colorCode!=null){
        if(colorCode.startsWith("http")){

            validColor = colorCode;

        }else if(colorCode.startsWith("#") ){

            validColor = colorCode;

        }else{
            try {
                Color.parseColor("#"+colorCode);
                validColor = "#"+colorCode;

            } catch (Exception e) {

                if(android.text.TextUtils.isEmpty(colorCode)){
                    colorCode = "#E35656";
                }
                validColor = colorCode;
            }
        }

        }
        return validColor;
    }

    public static boolean isValidXML(String storeXML)  {

        try {

            ByteArrayInputStream response2 = new ByteArrayInputStream(storeXML.getBytes());
            SAXReader reader = new SAXReader();
            // Resolve external entities to empty content
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            org.dom4j.Document dom = null;
            dom = reader.read(response2);

            Node nodeError = dom.selectSingleNode("/Error");

            return (nodeError==null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /*
    * Parsing the App.xml/sampleApp.xml to the BookShelf Globals
    * Read Properties and parse it to the Globals
    * return hashmap properties
    * */
    public static HashMap<String,String> parseBookShelfAppXML(boolean isSampleExist,String shelfSettingXmlLocation,Context mContext, Boolean readProperties)
    {

        XMLParser parser = null;

        if(shelfSettingXmlLocation.contains(".xml")) {
            parser = new XMLParser(shelfSettingXmlLocation);
        } else {

            if(!isSampleExist)
                parser = new XMLParser(shelfSettingXmlLocation+"/app.xml");
             else
                parser = new XMLParser(shelfSettingXmlLocation+"/sampleapp.xml");

        }

        String startId = (String) parser.parse("/app/@start",XPathConstants.STRING);
        //if the app.xml/sampleapp.xml was zipped changed the nodepath
        if(android.text.TextUtils.isEmpty(startId)){
            startId = (String) parser.parse("/Shelf/ShelfXml/app/@name",XPathConstants.STRING);
        }

        HashMap<String, String> retComponentProperties = null;
        String _startId = "/app/components/component[@instanceId='" + startId + "']";
        try {

                Node node = DataProcessor.parseXMLNode(_startId, parser);
                //if the app.xml/sampleapp.xml was zipped changed the nodepath
                if (node==null){
                    _startId = "/Shelf/ShelfXml/app/components/component[@instanceId='" + startId + "']";
                    node = DataProcessor.parseXMLNode(_startId,parser);
                }

                if (node!= null) {
                    String parserId = "ComponentProperties";
                    String pathExpression = "/sections/section[@name='ComponentProperties']/properties";
                    ArrayList<HashMap<String, String>> componentProperties = DataProcessor
                            .parseProperties(node, parserId, pathExpression);

                    if(componentProperties!=null && componentProperties.size()>0) {
                        retComponentProperties = componentProperties.get(0);


                            if (readProperties) {


                        if (getKeyValue(retComponentProperties,
                                "ShowLogin",
                                "10").matches("[0-9]+")) {
                            PapyrusConst.FORCE_LOGIN_TYPE = Integer
                                    .parseInt(getKeyValue(retComponentProperties,
                                            "ShowLogin",
                                            "10"));
                        } else {
                            PapyrusConst.FORCE_LOGIN_TYPE = 10;
                        }


                        PapyrusConst.SUPPORT_EMAILS = getKeyValue(
                                retComponentProperties,
                                "SupportEmails",
                                "support@mail.example");


                        if (getKeyValue(retComponentProperties,
                                "HomeScreen",
                                "10")
                                .matches("[0-9]+")) {
                            PapyrusConst.BOOKSHELF_HOMESCREEN = Integer
                                    .parseInt(getKeyValue(retComponentProperties,
                                            "HomeScreen",
                                            "10"));
                        } else {
                            PapyrusConst.BOOKSHELF_HOMESCREEN = 10;
                        }


                        if (getKeyValue(retComponentProperties,
                                "BookImageGridType",
                                "0").matches("[0-9]+")) {
                            BookShelfTheme.BOOK_IMAGE_GRID_TYPE = Integer
                                    .parseInt(getKeyValue(retComponentProperties,
                                            "BookImageGridType",
                                            "0"));
                        } else {
                            BookShelfTheme.BOOK_IMAGE_GRID_TYPE = 0;
                        }

                        BookShelfTheme.SHOW_SIGNUP = Boolean.parseBoolean(
                                getKeyValue(retComponentProperties,
                                        "ShowSignUp",
                                        "true"));

                        if (getKeyValue(retComponentProperties,
                                "TitleClick",
                                "2")
                                .matches("[0-9]+")) {
                            BookShelfTheme.TITLE_CLICK_ACTION = BookShelfTheme.EnumClickAction
                                    .getValue(Integer
                                            .parseInt(getKeyValue(
                                                    retComponentProperties,
                                                    "TitleClick",
                                                    "2")));

                        } else {
                            BookShelfTheme.TITLE_CLICK_ACTION = BookShelfTheme.EnumClickAction.getValue(2);
                        }

                        // The title click action is always forced to the default
                        BookShelfTheme.TITLE_CLICK_ACTION = BookShelfTheme.EnumClickAction.getValue(2);


                        if (getKeyValue(retComponentProperties,
                                "BannerClick",
                                "1")
                                .matches("[0-9]+")) {
                            BookShelfTheme.BANNER_CLICK_ACTION = BookShelfTheme.EnumClickAction
                                    .getValue(Integer
                                            .parseInt(getKeyValue(
                                                    retComponentProperties,
                                                    "BannerClick",
                                                    "1")));

                        } else {
                            BookShelfTheme.BANNER_CLICK_ACTION = BookShelfTheme.EnumClickAction.getValue(1);
                        }

                        BookShelfTheme.ABOUT_CONTENT_URL = getKeyValue(
                                retComponentProperties,
                                "AboutContent",
                                "");

                        BookShelfTheme.PRICE_SECTION_VISIBILITY = getKeyValue(retComponentProperties, "VisiblePriceSection", "false").equalsIgnoreCase("true");


                        BookShelfTheme.SHOW_LIBRARY = Boolean.parseBoolean(getKeyValue(
                                retComponentProperties,
                                "ShowLibrary",
                                "true"));

                        BookShelfTheme.ENABLE_LAST_READ = Boolean.parseBoolean(getKeyValue(
                                retComponentProperties,
                                "EnableLastRead",
                                "true"));


                        BookShelfTheme.SHOW_ALL_TITLES = Boolean.parseBoolean(getKeyValue(
                                retComponentProperties,
                                "ShowAllTitles",
                                "true"));

                        BookShelfTheme.ENABLE_INAPPPURCHASE = Boolean.parseBoolean(getKeyValue(
                                retComponentProperties,
                                "EnableInAppPurchase",
                                "true"));

                        if(mContext.getResources().getString(R.string.curr_app_store_type).equals(mContext.getResources().getString(R.string.app_store_type_kindle)) && (mContext.getResources().getBoolean(R.bool.kindle_side_load))){

                            BookShelfTheme.ENABLE_INAPPPURCHASE = false;
                        }

                        BookShelfTheme.ENABLE_SUBSCRIPTION = Boolean.parseBoolean(getKeyValue(retComponentProperties, "EnableSubscription", "false"));

                        boolean ISONLINEMODE = Boolean.parseBoolean(getKeyValue(retComponentProperties, "EnabledShelfOnline", "false"));
                        boolean SHELFONLINEMODE = Boolean.parseBoolean(getKeyValue(retComponentProperties, "ShelfOnlineMode", "false"));

                        if (ISONLINEMODE || SHELFONLINEMODE)
                            BookShelfTheme.IS_ONLINE = true;

                        BookShelfTheme.IS_CATEGORY_ENABLED = Boolean
                                .parseBoolean(getKeyValue(
                                        retComponentProperties,
                                        "EnableCategory",
                                        "false"));

                        //Get whether to switch the view when logged out or logged in.
                        BookShelfTheme.AUTO_SHELF_SWITCH = Boolean.parseBoolean(getKeyValue(
                                retComponentProperties,
                                "AutoShelfSwitch",
                                "false"));

                        //Get the sample more option
                        BookShelfTheme.SAMPLE_MORE_OPTION_TOGGLE = getKeyValue(
                                retComponentProperties,
                                "SampleMoreOption",
                                "details").toString();

                        //get ebook share text
                        BookShelfTheme.EBOOK_SHARE_TEXT = getKeyValue(
                                retComponentProperties,
                                "eBookShareText",
                                "").toString();

                        // get start up title
                        BookShelfTheme.START_UP_TITLE = getKeyValue(retComponentProperties, "StartUpTitle", "").toString();

                        // get enable ebook
                        BookShelfTheme.ENABLE_EBOOK = Boolean.parseBoolean(getKeyValue(retComponentProperties,"EnableEbook", "true"));

                        // get enable audio title
                        BookShelfTheme.ENABLE_AUDIO_TITLE = Boolean.parseBoolean(getKeyValue(retComponentProperties,"EnableAudioTitle", "false"));

                        // get enable interactive title
                        BookShelfTheme.ENABLE_INTERACTIVE_TITLE = Boolean.parseBoolean(getKeyValue(retComponentProperties,"EnableInteractiveTitle", "false"));


                        // get enable search
                        BookShelfTheme.ENABLE_SEARCH = Boolean.parseBoolean(getKeyValue(retComponentProperties,"EnableSearch", "true"));

                        // get enable Mblurb
                        BookShelfTheme.ENABLE_MBLURB = Boolean.parseBoolean(getKeyValue(retComponentProperties,"EnableMBlurb", "true"));

                        if(mContext.getResources().getBoolean(R.bool.kindle_side_load)){

                            BookShelfTheme.ENABLE_MBLURB = false;
                        }

                        // get enable skip home screen
                        BookShelfTheme.SKIP_TITLE_HOME_SCREEN = Boolean
                                .parseBoolean(getKeyValue(
                                        retComponentProperties,
                                        "SkipHomeScreen",
                                        "false"));

                        BookShelfTheme.HEADER_FOREGROUND_IMAGE = getKeyValue(retComponentProperties, "AppNavBarLogo", "");

                        // get enable redeem option
                        BookShelfTheme.ENABLE_REDEEM = Boolean.parseBoolean(getKeyValue(retComponentProperties,"EnableRedeem", "false"));

                        // get Newsletter Signup
                        BookShelfTheme.ENABLE_NEWSLETTER_SIGNUP = Boolean.parseBoolean(getKeyValue(retComponentProperties, "EnableNewsletterSignup", "false"));

                        if (!android.text.TextUtils.isEmpty(BookShelfTheme.USER_COUNTRY)) {
                            String strPurchaseCountries = getKeyValue(retComponentProperties, "PurchaseCountries", "").toLowerCase();
                            if (!android.text.TextUtils.isEmpty(strPurchaseCountries)) {
                                // Debug builds also allow the "in" country code
                                if (PapyrusConst.IS_DEBUG_MODE)
                                    strPurchaseCountries = strPurchaseCountries.concat(",in");

                                if (strPurchaseCountries.contains(",")) {
                                    String[] arrPurchaseCountries = strPurchaseCountries.split("\\,");
                                    List<String> arrCountryCodes = new ArrayList<String>(Arrays.asList(arrPurchaseCountries));
                                    if (!arrCountryCodes.contains(BookShelfTheme.USER_COUNTRY.toLowerCase())) { //User country not found in list
                                        BookShelfTheme.ENABLE_INAPPPURCHASE = false;
                                    }
                                } else if (!strPurchaseCountries.equals(BookShelfTheme.USER_COUNTRY.toLowerCase())) { //User country not found in list
                                    BookShelfTheme.ENABLE_INAPPPURCHASE = false;
                                }
                            }
                        }

                        if (BookShelfTheme.ENABLE_NEWSLETTER_SIGNUP) {
                            BookShelfTheme.NEWSLETTER_SIGNUP_TEXT = getKeyValue(retComponentProperties, "NewsletterSignupText", "");
                        }

                        if (retComponentProperties.containsKey("InappPurchaseableItems")) {
                            String strInappPurchaseList = (String) retComponentProperties
                                    .get("InappPurchaseableItems");

                            try {
                                JSONArray jsonArray = new JSONArray(strInappPurchaseList);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    if (jsonObject != null) {
                                        Iterator<String> keys = jsonObject.keys();
                                        while (keys.hasNext()) {
                                            String prodId = keys.next();
                                            JSONArray jsonArray_priceListArray = jsonObject.getJSONArray(prodId);

                                            if (jsonArray_priceListArray != null) {
                                                for (int j = 0; j < jsonArray_priceListArray.length(); j++) {
                                                    JSONObject jsonObject_priceObject = jsonArray_priceListArray.getJSONObject(j);
                                                    if (jsonObject_priceObject != null) {
                                                        String cCode = jsonObject_priceObject.getString("currency");
                                                        String sPrice = jsonObject_priceObject.getString("strikedPrice");
                                                        SharedPref.setValueSubscriptions(mContext, prodId + "_" + cCode, sPrice);
                                                    }
                                                }
                                            }

                                        }
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                        }

                    }



        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return retComponentProperties;
    }


    public static boolean getGoogleTrackingStatus(Context mContext)
    {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "google_enable_user_tracking",
                Context.MODE_PRIVATE);
        if(!sharedPreferences.contains("google_enable_user_tracking"))
        {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(
                    "google_enable_user_tracking", PapyrusConst.GOOGLE_SET_USER_TRACKING);
            edit.commit();
        }
        return sharedPreferences.getBoolean("google_enable_user_tracking", PapyrusConst.GOOGLE_SET_USER_TRACKING);
    }

    public static void setGoogleTrackingStatusPreferences(Context mContext) {

        final SharedPreferences mCurrentBookSharedPreferences = mContext
                .getSharedPreferences("google_enable_user_tracking", Context.MODE_PRIVATE);
        mCurrentBookSharedPreferences.edit();
        final SharedPreferences.Editor edit = mCurrentBookSharedPreferences.edit();
        edit.putBoolean(
                "google_enable_user_tracking", PapyrusConst.GOOGLE_SET_USER_TRACKING);
        edit.commit();
    }


    /**
     * To check if we need to have the permission check.
     * */
    public static boolean checkIfPermissionCheckNeeded(){
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
            return true;
        }
        return false;
    }


    /* To call JavaScript Function */
    public static void callJavascript(final WebView _WV,final String methodName) {

        if (_WV != null) {
            _WV.evaluateJavascript(methodName, null);
        }
    }

    public static void startCamera(Context mContext) {
        Utils.Logd("asdasdas", "asdasdasdasd INSIDE START CAMERA");
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        ((Activity) mContext).startActivityForResult(cameraIntent, PapyrusBaseLibraryActivity.REQUEST_CAMERA);
    }

    public static void startGallery(Context mContext) {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        ((Activity) mContext).startActivityForResult(
                Intent.createChooser(intent, "Select File"),
                PapyrusBaseLibraryActivity.SELECT_FILE);
    }


    public static String getTotalRam(Context mContext){



        if(PapyrusConst.DEVICE_API_LEVEL >= 16) {
            try {
                ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                long totalMemory = memInfo.totalMem;
                return formatSize(totalMemory);

            } catch (Exception e) {
                Utils.Logd("TOTAL RAM", e.getMessage());
                return e.getMessage();
            }
        }else{
            Utils.Logd("API LEVEL","Current Api level is := "+PapyrusConst.DEVICE_API_LEVEL);

            return "Couldnt retreive the ram metrics";
        }

    }

    /** Method to check whether external media is mounted */

    public static boolean externalMemoryAvailable() {
        try {
            return android.os.Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            return false;
        }
    }


    /** Method to get the available internal memory size */

    public static String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        return getAvailableMemoryResult(path);
    }


    /** Method to get the total internal memory size */

    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        return getTotalMemoryResult(path);
    }


    /** Method to get the available external memory size */

    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            return getAvailableMemoryResult(path);
        } else {
            return "External Not Available";
        }
    }


    /** Method to get the total external memory size */

    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            return getTotalMemoryResult(path);
        } else {
            return "External Not Available";
        }
    }


    /** Method to calculate total memory **/

    public static String getTotalMemoryResult(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }


    /** Method to calculate available memory **/

    public static String getAvailableMemoryResult(File path) {
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = (long) stat.getAvailableBlocks();
        return formatSize(availableBlocks * blockSize);
    }


    /** Method to format memory sizes */

    public static String formatSize(long size) {
        String suffix = null;
        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }
        if (suffix != null)
            resultBuffer.append(suffix);
        return resultBuffer.toString();
    }


    public static long getCurrentTiem() {
        return System.currentTimeMillis();
    }


    public static String getContentFromFile(File fileToReadFrom) {

        String content = null;

        try {
            BufferedReader br = new BufferedReader(new FileReader(fileToReadFrom));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line + "\n");

                line = br.readLine();
            }

            br.close();
            content = sb.toString();

        } catch (Exception e) {
            Utils.Logd("UTILS getContentFromFile","getContentFromFile :- "+e.getMessage());
            content = null;
        }
        return content;
    }

    public static Uri getFileUri(Context mContext,String file) {

        Uri providerURi = null;

        try {

            File tempFile = new File(file);

            providerURi = FileProvider.getUriForFile(mContext,
                    mContext.getApplicationContext().getPackageName() + ".provider", tempFile);
        } catch (Exception e) {
            providerURi = null;
        }
        return providerURi;

    }



    public static void logData(String tag, String actualFunctionString,String methodname) {
        android.text.TextUtils.isEmpty(actualFunctionString);
    }


    public static void onHSDestroy(){
    }

    public static class RecyleItems {
        public RecyleItems(String _calssName, Bitmap _bitmap) {
            mBitmap = _bitmap;
            mClassName= _calssName;
        }
        public Bitmap   mBitmap = null;
        public String   mClassName = null;

    }


    /**
     * <p>method        : returns AppDataPath
     * @param           : Context mContext
     **/
    public static String getAppDataPath( Context mContext){
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + mContext.getPackageName();
    }

    /**
     * <p>method        : Return DateTime string in the format of dd-MM HH:mm:ss a
     **/
    public static String returnDateTimeString(){
        Date timenow = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm:ss a");
        return sdf.format(timenow);
    }


    /**
     * <p>method        : AppendLogs text to path specified
     * @param           : String text, String filename, Context mcontext
     **/
    public static void appendLog(String text, String filename, Context mcontext)
    {
        String mLogPath = getAppDataPath(mcontext);
        String nowTime = returnDateTimeString();
        String path = mLogPath + "/.logs/"+filename+".txt";
        File logFile = new File(path);
        File parentLogFile = logFile.getParentFile();

        if(!parentLogFile.exists())
            parentLogFile.mkdirs();
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            //BufferedWriter for performance, true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append("---------------LOG TIME :- "+ nowTime + "---------------");
            buf.newLine();
            buf.append(text);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * <p/>
     * Google Service availability is checked
     */
    public static boolean checkGooglePlayServiceAvailability(Context context, int VersionCode) {
        boolean isGpsAvailable = false;

        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS &&
                GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE >= VersionCode)
            isGpsAvailable = true;
        return isGpsAvailable;
    }

    public static void storeFirebaseToken(Context mContext, String token) {
        final SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(),
                Context.MODE_PRIVATE);
        final String registeredUser = prefs.getString("TOKEN", null);

        if (registeredUser == null || !registeredUser.equals(token)) {
            prefs.edit().putString("TOKEN", token).apply();


            SharedPref.getBookShelfSharedPref(mContext).edit()
                    .putBoolean("storePnsUpdateValue", false).apply();
        }
    }

    public static String getFirebaseToken(Context mContext) {


        final SharedPreferences prefs = mContext.getSharedPreferences(
                mContext.getPackageName(),
                Context.MODE_PRIVATE);
        return prefs.getString("TOKEN", "");
    }
}
