/*
 * Bridges a WebView page and a SQLite key-value table of global variables. The three-argument
 * string constructor serves native callers: it stores a key and value, ensures the table exists,
 * and setKeyValue or getKeyValue then writes or reads one row. The WebView constructor parses a
 * request URL, whose path names an action and whose query supplies parameters, and installs a
 * ChromeClient. process then dispatches to set, get, clear, clear-all, getfile or savefile, and
 * answers the page by running JavaScript callbacks. Large values travel through window properties
 * or alert dialogs, which ChromeClient intercepts and either stores in the table or writes to a
 * file.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;

public class GlobalVariableProcessor {

    /**
     * Action names are compared case-insensitively with the URL path after every slash has been
     * removed.
     */
    private static final String ACTION_CLEAR_ALL = "clearallkeys";
    private static final String ACTION_CLEAR = "clear";
    private static final String ACTION_SET = "set";
    private static final String ACTION_GET = "get";
    private static final String ACTION_GET_FILE = "getfile";
    private static final String ACTION_SAVE_FILE = "savefile";
    private static final String TABLE_NAME_GLOBAL_VARIABLE = "globalvariables";


    /**
     * Set by the constructor or from the "key" query parameter; ChromeClient reads it to decide
     * whether an intercepted alert holds a variable value (non-null) or file data (null).
     */
    private String globalVariableKey;
    private WebView wv;
    private Context mContext;
    private ChromeClient chromeClient = new ChromeClient();
    private DBProcessor dbProcessor;
    private String globalVariableValue;
    /**
     * Query parameters of the request URL; stays null when the WebView is null or the URL fails to
     * parse, and process then does nothing.
     */
    private Map mapExtras;
    private String createTableQuery;
    private String action;

    /**
     * Keys whose values were requested from the page through an alert; entries are only ever
     * appended.
     */
    private ArrayList<String> alertGlobalVariableKey = new ArrayList<>();


    public GlobalVariableProcessor(Context mContext, String key, String value) {
        this.mContext = mContext;
        this.globalVariableValue = value;
        this.globalVariableKey = key;
        // The key column is UNIQUE, so the INSERT OR REPLACE statements overwrite an existing row
        // for a key instead of adding a second one.
        createTableQuery = "CREATE TABLE   IF NOT EXISTS 'globalvariables' ('key' TEXT NOT NULL  UNIQUE , 'data' TEXT, 'AccessLevel' INTEGER DEFAULT 0)";
        dbProcessor = new DBProcessor(this.mContext, 1);
        dbProcessor.executeDBManagement(createTableQuery);
    }

    /**
     * Does not touch the database; process creates the DBProcessor only for the set, get, clear
     * and clear-all actions.
     */
    public GlobalVariableProcessor(WebView wv, Context mContext, String url) {
        this.mContext = mContext;
        this.wv = wv;
        if (wv != null) {
            wv.setWebChromeClient(chromeClient);
            try {
                URI uri = new URI(url);
                // URI.getQuery returns the query already percent-decoded, so the map holds decoded
                // keys and values.
                mapExtras = MapUtils.convertToMap(uri.getQuery());
                action = uri.getPath();
                if (action != null) {
                    action = action.replace("/", "");
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    public void setKeyValue() {
        dbProcessor = new DBProcessor(mContext, 1);
        // The value is URI-encoded before storage, and single quotes in key and value are doubled
        // to stay inside the SQL string literals.
        String query = "INSERT OR REPLACE INTO  " + TABLE_NAME_GLOBAL_VARIABLE + "(key,data,accesslevel) values (" + "'" + String.valueOf(globalVariableKey).replace("'", "''") + "','" + String.valueOf(Uri.encode(globalVariableValue)).replace("'", "''") + "'" + "," + 0 + ");";
        dbProcessor.executeDBManagement(query);
    }


    public String getKeyValue() {
        dbProcessor = new DBProcessor(mContext, 1);
        // Returns the stored data column as it is, still URI-encoded when written by setKeyValue,
        // or an empty string when no row matches.
        String query = "SELECT * FROM globalvariables " + " WHERE key = '" + String.valueOf(globalVariableKey).replace("'", "''") + "'";
        Cursor cursor = dbProcessor.executeQuery(query);
        if (cursor != null && cursor.moveToFirst()) {
            String data = cursor.getString(cursor.getColumnIndex("data"));
            cursor.close();
            return data;
        }
        return "";
    }

    public void process() {
        // At least one query parameter is required, except for clearallkeys, which also runs with
        // an empty map; a null map always stops here.
        if (action != null && (mapExtras != null && (mapExtras.size() > 0 || action.equalsIgnoreCase(ACTION_CLEAR_ALL)))) {
            if (action.equalsIgnoreCase(ACTION_SAVE_FILE)) {
                saveFile();
            } else if (action.equalsIgnoreCase(ACTION_GET_FILE)) {
                globalVariableKey = (String) mapExtras.get("key");
                getFile();
            } else {
                globalVariableKey = (String) mapExtras.get("key");
                // For set, get and clear a missing "key" parameter ends the request without any
                // callback.
                if (globalVariableKey != null || action.equalsIgnoreCase(ACTION_CLEAR_ALL)) {
                    dbProcessor = new DBProcessor(mContext, 1);
                    // The table is created before each action so that a first get or clear on a
                    // fresh database still finds it.
                    createTableQuery = "CREATE TABLE   IF NOT EXISTS 'globalvariables' ('key' TEXT NOT NULL  UNIQUE , 'data' TEXT, 'AccessLevel' INTEGER DEFAULT 0)";
                    dbProcessor.executeDBManagement(createTableQuery);

                    if (action.equalsIgnoreCase(ACTION_SET)) {
                        setVariables();
                    } else if (action.equalsIgnoreCase(ACTION_GET)) {
                        getVariables();
                    } else if (action.equalsIgnoreCase(ACTION_CLEAR)) {
                        clearVariable();
                    } else if (action.equalsIgnoreCase(ACTION_CLEAR_ALL)) {
                        clearAllVariables();
                    }
                    // The connection is closed once the chosen action returns.
                    dbProcessor.closeDB();
                }
            }
        }
    }

    public boolean setVariables() {
        String key = (String) mapExtras.get("key");
        // Without a data parameter the value is pulled from the page: the script alerts the key
        // followed by window[key], and ChromeClient strips the key prefix from that message and
        // stores the rest asynchronously.
        if (!mapExtras.containsKey("data")) {
            String callback = "javascript:alert('" + key + "'+window['" + globalVariableKey + "'])";
            alertGlobalVariableKey.add(globalVariableKey);
            Utils.callJavascript(wv, callback);
            return true;
        }
        String data = (String) mapExtras.get("data");
        // Apostrophes become %27 so the value cannot end the SQL string literal early.
        data = data.replace("'", "%27");

        String accessLevel = "0";
        if (mapExtras.containsKey("accessLevel")) {
            accessLevel = (String) mapExtras.get("accessLevel");
        }
        // The access level is placed in the SQL unquoted, so only an optionally signed integer is
        // kept; "abc" or a missing value becomes 0.
        if (accessLevel == null || !accessLevel.matches("-?\\d+")) {
            accessLevel = "0";
        }

        String query = "INSERT OR REPLACE INTO " + TABLE_NAME_GLOBAL_VARIABLE + " (key,data,accesslevel) values (" + "'" + String.valueOf(key).replace("'", "''") + "','" + data + "'" + "," + accessLevel + ");";
        Utils.Logd("global variable", "global variable set:" + query);
        // Returns whatever DBProcessor reports for the write.
        return dbProcessor.executeDBManagement(query);
    }

    public void getVariables() {
        String query = "SELECT * FROM globalvariables " + " WHERE key = '" + String.valueOf(globalVariableKey).replace("'", "''") + "'";
        Cursor cursor = dbProcessor.executeQuery(query);
        String data = "";
        if (cursor != null && cursor.moveToFirst()) {
            data = cursor.getString(cursor.getColumnIndex("data"));
            cursor.close();
        }
        if (data == null) {
            data = "";
        }
        // Decoding then encoding gives one fully percent-encoded form whether the value was stored
        // encoded or raw: "a b" and "a%20b" both come out as "a%20b". Uri.encode leaves
        // apostrophes alone, hence the extra replace.
        data = Uri.decode(data);
        data = Uri.encode(data);
        data = data.replace("'", "%27");
        String callback = (String) mapExtras.get("callback");
        String callbackString = "";
        // Values longer than 2048 characters are not passed as an argument; they are assigned to
        // window[key] and the callback receives an empty second argument, so the page must read
        // window[key] itself.
        if (data.length() > 2048) {
            String jsquery = "javascript:window['" + globalVariableKey + "']='" + data + "'";
            Utils.callJavascript(wv, jsquery);
            callbackString = "javascript:" + callback + "('" + globalVariableKey + "','')";

        } else {
            callbackString = "javascript:" + callback + "('" + globalVariableKey + "','" + data + "')";

        }
        Utils.Logd("global variable", "global variable get query:" + query + " callback:" + callbackString);
        Utils.callJavascript(wv, callbackString);

    }

    public void clearAllVariables() {
        // Removes every row, whatever its key or access level.
        String query = "DELETE FROM globalvariables";
        Boolean result = dbProcessor.executeDBManagement(query);
    }

    public void clearVariable() {
        // Removes only the row whose key matches the request's key.
        String query = "DELETE FROM globalvariables " + " WHERE key = '" + String.valueOf(globalVariableKey).replace("'", "''") + "'";
        Boolean result = dbProcessor.executeDBManagement(query);
    }

    public void saveFile() {
        String data = "";
        // Without data the page alerts window[filename]; globalVariableKey is not set on the
        // savefile path, so ChromeClient sends that message to createPdfFile.
        if (!mapExtras.containsKey("data")) {
            String key = (String) mapExtras.get("filename");
            String callback = "javascript:alert(window['" + key + "'])";
            Utils.callJavascript(wv, callback);
        } else {
            data = (String) mapExtras.get("data");
            createPdfFile(data);

        }
    }

    public void createPdfFile(String data) {
        String filename = (String) mapExtras.get("filename");
        String mimetype = "";
        String extension = "";
        // For "data:application/pdf;base64,JVBE..." the header is "data:application/pdf;base64";
        // the substring keeps the colon, giving ":application/pdf", and the part after "/" yields
        // extension "pdf".
        String type = data.split(",")[0];
        mimetype = type.substring(type.lastIndexOf(":"));
        mimetype = mimetype.split(";")[0];
        extension = mimetype.split("/")[1];

        String base64String = "data:application/pdf;base64,";
        // Removes the PDF data-URL header so only the base64 payload reaches the decoder.
        base64String = data.replace(base64String, "");
        byte[] imageData = Base64.decode(base64String, Base64.DEFAULT);
        // Files go into a Userdata folder under the base directory and the current book id.
        String directoryPath = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID + File.separator + "Userdata";
        if (imageData != null) {
            File dir = new File(directoryPath);
            if (!dir.exists()) {
                // mkdir creates only the last folder, so the book folder must already exist.
                dir.mkdir();
            }
            try {
                File filepath = new File(directoryPath + File.separator + filename + "." + extension);
                // The canonical-path check rejects a filename such as "../x" that would land
                // outside Userdata; such a request ends with neither callback nor toast.
                if (!isWithin(directoryPath, filepath)) {
                    return;
                }
                // An existing file is deleted first so the new bytes never mix with old content.
                if (filepath.exists()) {
                    filepath.delete();
                }
                filepath.createNewFile();
                FileOutputStream fos = new FileOutputStream(filepath);
                fos.write(imageData);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Success is judged by the file existing afterwards; the callback receives the
            // filename and the full path.
            if (new File(directoryPath + File.separator + filename + "." + extension).exists()) {

                String callback = (String) mapExtras.get("callback");
                String path = directoryPath + File.separator + filename + "." + extension;
                if (callback != null) {
                    callback = "javascript:" + callback + "('" + filename + "'" + "," + "'" + path + "'" + ")";
                    Utils.callJavascript(wv, callback);
                }
            } else {
                Toast.makeText(mContext, "file not found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Intercepts every alert raised by the page, so none is shown to the user; confirm lets the
     * page script continue, and returning true marks the alert as handled.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            if (globalVariableKey == null) {
                Utils.Logd("LogTag", message);
                result.confirm();

                // Without a key the alert carries base64 file data
                createPdfFile(message);
            } else {
                // The value is saved off the UI thread, and window[key] is then deleted so the
                // page no longer holds the large value.
                new saveGlobalVariableAsync(message, "", "").execute();
                result.confirm();
                String callback = "javascript:delete window['" + globalVariableKey + "']";
                Utils.callJavascript(wv, callback);
            }
            return true;
        }
    }

    private static boolean isWithin(String baseDirectory, File file) {
        try {
            String base = new File(baseDirectory).getCanonicalPath();
            // Appending the separator makes the test strict: the base folder itself or a sibling
            // such as "Userdata2" does not count as inside. Any IOException counts as outside.
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getMimeType(String uri) {
        String mimeType = null;
        // The extension is taken from the URL text and looked up in the platform table; the result
        // is null when it is unknown.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        if (extension != null)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }

    public void getFile() {
        String data = "";
        String callback = (String) mapExtras.get("callback");
        if (mapExtras.containsKey("path")) {
            // The path is relative to content/SC inside the folder of the open book's checksum.
            String path = mapExtras.get("path").toString();
            String contentDirectory = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID + File.separator + PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM + File.separator + "content/SC";
            String filepath = contentDirectory + "/" + path;
            File file = new File(filepath);
            // A missing file or one outside the content folder produces no callback at all.
            if (file.exists() && isWithin(contentDirectory, file)) {
                data = Utils.getContentFromFile(file);

                data = Uri.encode(data);
                data = data.replace("'", "%27");
                String callbackScript = "";
                // The same 2048-character rule as getVariables decides between passing data
                // directly and through window[key].
                if (data.length() > 2048) {
                    String jsquery = "javascript:window['" + globalVariableKey + "']='" + data + "'";
                    Utils.callJavascript(wv, jsquery);
                    callbackScript = "javascript:" + callback + "('" + globalVariableKey + "','')";
                } else {
                    callbackScript = "javascript:" + callback + "('" + globalVariableKey + "','" + data + "')";
                }
                Utils.callJavascript(wv, callbackScript);
            }
        } else {
            // Without a path the callback still runs, with empty data.
            String script = "javascript:" + callback + "('" + globalVariableKey + "','')";
            Utils.callJavascript(wv, script);
        }

    }

    /**
     * Stores a value that ChromeClient received through an alert.
     */
    private class saveGlobalVariableAsync extends AsyncTask<Void, Void, Void> {

        private String message;
        private String data;
        private String accessLevel;

        public saveGlobalVariableAsync(String message, String data, String accessLevel) {
            this.message = message;

            // Only a message beginning with the key is stored; for key "theme" the message
            // "themedark" yields data "dark". Otherwise data and accessLevel stay null and
            // doInBackground writes nothing.
            if (message.startsWith(globalVariableKey)) {

                this.data = message.substring(globalVariableKey.length());
                this.data = this.data.replace("'", "%27");

                if (mapExtras.containsKey("accessLevel"))
                    this.accessLevel = (String) mapExtras.get("accessLevel");

                else
                    this.accessLevel = "0";

                if (this.accessLevel == null || !this.accessLevel.matches("-?\\d+"))
                    this.accessLevel = "0";
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            // The same prefix test guards the write, so an unrelated alert never reaches the
            // database.
            if (message.startsWith(globalVariableKey)) {

                String query = "INSERT OR REPLACE INTO " + TABLE_NAME_GLOBAL_VARIABLE + " (key,data,accesslevel) values (" + "'" + globalVariableKey.replace("'", "''") + "','" + data + "'," + accessLevel + ");";


                // Writes through the outer class's dbProcessor from the background thread.
                dbProcessor.executeDBManagement(query);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
