package com.ns.ack;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

import org.apache.commons.codec.binary.Hex;
import org.dom4j.Node;

/**
 * Opens the one book bundled in the assets, as the app of a single book. The book is either
 * Books/Book.zip (a book zip as the store downloads it, with app.xml at its root) or, unzipped,
 * Books/Book.xml (the book's app.xml) with its files beside it. A Books/Book.xml whose root is
 * PapertrellApplication instead describes the zipped book (ApplicationId, ApplicationName,
 * Checksum). The book is put in place once, under <Books folder>/<id>/<checksum>/, and opened the
 * way the store opens a downloaded book: app.xml is loaded and the home component started.
 */
public class StandaloneApp extends PapyrusBaseLibraryActivity {

    private static final String TAG = "StandaloneApp";
    private static final String BOOK_ASSET_FOLDER = "Books";
    private static final String BOOK_ZIP = "Book.zip";
    private static final String BOOK_XML = "Book.xml";
    private static final String DEFAULT_BOOK_ID = "Book";

    private ProgressDialog pdLoader;
    private boolean isBookOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        PapyrusConst.IS_STANDALONE_APP = true;

        // started without the launcher (a fresh process): set up what the launcher sets up
        if (PapyrusConst.layoutHeights == null) {
            PapyrusConst.assetManager = getAssets();
            setCurrentBuildVersion();
            setScreenDimensions();
            setWebserviceURL(mContext);
        }
        createBaseDirectory(mContext);

        pdLoader = Utils.getNewProgressDialog(mContext, getResources().getString(R.string.loader_opening_book), false, false);
        if (pdLoader != null) {
            pdLoader.show();
        }
        new OpenBundledBookAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the book's screens replace this one
        if (isBookOpened) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (pdLoader != null) {
            pdLoader.dismiss();
        }
        super.onDestroy();
    }

    private boolean isZippedBook() {
        if (!FileUtils.fileExistsInAsset(mContext, BOOK_ASSET_FOLDER, BOOK_ZIP)) {
            return false;
        }
        InputStream input = null;
        try {
            input = getAssets().open(BOOK_ASSET_FOLDER + "/" + BOOK_ZIP);
            return input.available() > 1024;
        } catch (IOException e) {
            return false;
        } finally {
            Utils.closeInputStream(input);
        }
    }

    private XMLParser getBookXmlParser() {
        if (!FileUtils.fileExistsInAsset(mContext, BOOK_ASSET_FOLDER, BOOK_XML)) {
            return null;
        }
        try {
            return new XMLParser(getAssets().open(BOOK_ASSET_FOLDER + "/" + BOOK_XML));
        } catch (IOException e) {
            return null;
        }
    }

    private static String getNodeText(XMLParser parser, String xPath, String defaultValue) {
        Object node = parser.parse(xPath, XPathConstants.NODE);
        if (node instanceof Node) {
            String text = ((Node) node).getText();
            if (text != null && text.trim().length() > 0) {
                return text.trim();
            }
        }
        return defaultValue;
    }

    private String getAssetMd5(String assetPath) throws IOException {
        InputStream input = new BufferedInputStream(getAssets().open(assetPath));
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
            return new String(Hex.encodeHex(md.digest()));
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        } finally {
            input.close();
        }
    }

    /**
     * Unpacks the zip into bookDir; entries that would land outside it are skipped.
     */
    private void unzipAsset(String assetPath, File bookDir) throws IOException {
        String bookDirPath = bookDir.getCanonicalPath() + File.separator;
        ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(getAssets().open(assetPath)));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zipInput.getNextEntry()) != null) {
                File target = new File(bookDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(bookDirPath)) {
                    Utils.Loge(TAG, "skipped zip entry " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream output = new FileOutputStream(target);
                int read;
                while ((read = zipInput.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                output.close();
            }
        } finally {
            zipInput.close();
        }
    }

    /**
     * Copies the unzipped book (assets Books/) into bookDir, Book.xml becoming app.xml.
     */
    private void copyAssetBook(String assetPath, File target) throws IOException {
        String[] children = getAssets().list(assetPath);
        if (children != null && children.length > 0) {
            target.mkdirs();
            for (String child : children) {
                if (assetPath.equals(BOOK_ASSET_FOLDER) && child.equals(BOOK_ZIP)) {
                    continue;
                }
                String targetName = assetPath.equals(BOOK_ASSET_FOLDER) && child.equals(BOOK_XML) ? "app.xml" : child;
                copyAssetBook(assetPath + "/" + child, new File(target, targetName));
            }
            return;
        }
        InputStream input = getAssets().open(assetPath);
        OutputStream output = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            output.close();
            input.close();
        }
    }

    private class OpenBundledBookAsync extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            boolean isZipped = isZippedBook();
            XMLParser bookXmlParser = getBookXmlParser();
            Object rootNode = bookXmlParser != null ? bookXmlParser.parse("/*", XPathConstants.NODE) : null;
            String rootName = rootNode instanceof Node ? ((Node) rootNode).getName() : "";
            boolean hasBookInfo = "PapertrellApplication".equalsIgnoreCase(rootName);

            String bookId = DEFAULT_BOOK_ID;
            String bookName = getResources().getString(R.string.app_name);
            String checksum = "";
            if (hasBookInfo) {
                bookId = getNodeText(bookXmlParser, "/PapertrellApplication/ApplicationId", bookId);
                bookName = getNodeText(bookXmlParser, "/PapertrellApplication/ApplicationName", bookName);
                checksum = getNodeText(bookXmlParser, "/PapertrellApplication/Checksum", "");
            }

            try {
                if (!isZipped && !"app".equalsIgnoreCase(rootName)) {
                    Utils.Loge(TAG, "no bundled book in the assets");
                    return null;
                }
                if (checksum.length() == 0) {
                    checksum = isZipped ? getAssetMd5(BOOK_ASSET_FOLDER + "/" + BOOK_ZIP)
                            : "content" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                }
                File bookDir = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + bookId
                        + File.separator + checksum);
                File appXml = new File(bookDir, "app.xml");
                if (!appXml.exists()) {
                    bookDir.mkdirs();
                    if (isZipped) {
                        unzipAsset(BOOK_ASSET_FOLDER + "/" + BOOK_ZIP, bookDir);
                    } else {
                        copyAssetBook(BOOK_ASSET_FOLDER, bookDir);
                    }
                }
                if (!appXml.exists()) {
                    Utils.Loge(TAG, "the bundled book has no app.xml");
                    return null;
                }

                PapyrusConst.CURRENT_BOOK_ID = bookId;
                PapyrusConst.APP_NAME = bookName;
                PapyrusConst.CURRENT_BOOK_NAME = bookName;
                PapyrusConst.CURRENT_BOOK_CHECKSUM = checksum;
                PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = checksum;

                SharedPreferences.Editor openedBooks = getSharedPreferences("openedBooks", Context.MODE_PRIVATE).edit();
                openedBooks.clear();
                openedBooks.commit();

                CreateXMLDoc(appXml.getAbsolutePath());
                String startComponent = getStartingComponent(mContext);
                PapyrusConst.IS_EPUB_BOOK = startComponent != null && startComponent.equalsIgnoreCase("FF05");
                Utils.storeCurrBookDetails(mContext, PapyrusConst.CURRENT_BOOK_ID, PapyrusConst.APP_NAME,
                        PapyrusConst.CURR_BOOK_XML_LOC, true);
                return getHomeComponentProperties(mContext);
            } catch (Exception e) {
                Utils.Loge(TAG, "bundled book not opened :- " + e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, String>> homeComponentProperties) {
            if (pdLoader != null) {
                pdLoader.dismiss();
            }
            if (homeComponentProperties != null && !homeComponentProperties.isEmpty()) {
                isBookOpened = true;
                startHomeComponent(mContext, homeComponentProperties);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.standalone_open_failed), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
