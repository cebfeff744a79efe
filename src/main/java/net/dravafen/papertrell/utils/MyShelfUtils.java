/*
 * File and XML helpers for the bookshelf: they check whether values are URLs, image names or hex
 * colours, serialise DOM nodes or documents to strings, and read or write app.xml under
 * PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY. checkBookShelfPath rewrites that global
 * directory, so app.xml calls made before and after it use different folders. copyFileAsset
 * creates the directory tree before it writes. saveShelfImages downloads an image on a background
 * AsyncTask and hands the bitmap to the Glide cache; it returns before the download ends.
 */
package net.dravafen.papertrell.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Patterns;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.glide.GlideUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MyShelfUtils {

    /**
     * A "#" followed by exactly 3 or 6 hex digits: "#FFF" and "#1a2B3c" match, but "#FFFF" and
     * "FFF" do not.
     */
    private static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

    /**
     * Static, so checkIfFileExists shares it across all instances.
     */
    private static File file;

    /**
     * Extensions tested as suffixes of the lowercased URL by checkIfItsImage.
     */
    private final String[] okFileExtensions =  new String[] {"jpg", "png", "gif","jpeg"};

    public boolean checkIfUrl(String url){

        // matches() needs the whole string to be a web URL, not just a part of it.
        return Patterns.WEB_URL.matcher(url).matches();
    }
    //convert the node list to an xml string
    public String convertNodeListToString(NodeList propertyNodeList) throws TransformerException {

        StringWriter writer = new StringWriter();

        TransformerFactory tf = TransformerFactory.newInstance();
        // The transformer is created outside the try, so a failure here reaches the caller as a
        // TransformerException.
        Transformer transformer = tf.newTransformer();

        try {

            // Each node is written in order into the same writer, so the result is their
            // concatenation; any failed node discards everything and returns "".
            for (int i = 0; i < propertyNodeList.getLength(); i++) {

                transformer.transform(new DOMSource(propertyNodeList.item(i)), new StreamResult(writer));
            }

        } catch (TransformerException e) {

            e.printStackTrace();
            return "";
        }



        return writer.toString();
    }

    public InputStream convertStringToInputStream(String x){

        InputStream instream = null;

        try {
            // Returns null if the conversion fails, so callers must check before reading.
            instream = new ByteArrayInputStream(x.getBytes("UTF-8"));

        } catch (Exception e) {
            Utils.Loge("String-InputStream",e.getMessage());
        }

        return instream;
    }
    //check if the app.xml file exists
    public boolean checkIfFileExists(){
        file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+"/app.xml");

        if(file.exists()){
            return true;
        }
        else return false;
    }
    // checks if the file is image or not
    public boolean checkIfItsImage(String url){
        boolean bOpened=false;

        for (String fileExtension: okFileExtensions){
            // The test is on the lowercased suffix: "COVER.JPG" passes, but "cover.jpg?w=2" fails
            // because of the query string.
            if(url.toLowerCase().endsWith(fileExtension)){
                bOpened=true;
                break;
            }
        }

        return bOpened;
    }
    // returns the image name
    public String returnImageName(String url){
int slashIndex=0;
         slashIndex = url.lastIndexOf('/');
        if(slashIndex>0 && slashIndex<url.length()-1){
            url = url.substring(slashIndex+1).toLowerCase();

        }

        return url;
    }
    //read the app.xml file into input stream
    public InputStream readAppXml(){
        FileInputStream fIs=null;
        try {
            // Returns null when app.xml is missing; the caller owns the returned stream and has to
            // close it.
            if(checkIfFileExists())
                 fIs = new FileInputStream(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+"/app.xml");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return fIs;
    }

    // convert the dom doc to string
    public String ConvertToString(Document document) throws Throwable {
        // Returns "" on any failure instead of throwing; on success it also logs the whole XML
        // text.
        try {
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            Utils.Logv("JORDN", "XML IN STRING " + writer.toString());

            return writer.toString();

        } catch(TransformerException ex) {
            ex.printStackTrace();
            return "";
        }
        catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
    // write the given string to app.xml in the bookshelf directory
    public void copyFileAsset(String poppulatedString){
        File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+"/app.xml"); // destination
        try {
            // Creates the base, Media and content folders first, so FileOutputStream can open the
            // file, and then replaces any existing app.xml.
            createBookShelfFolder(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY);
            InputStream fs = new ByteArrayInputStream(poppulatedString.getBytes("UTF-8"));
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1.
            int read = fs.read(buffer);
            while(read != -1){
                out.write(buffer, 0, read);
                read = fs.read(buffer);
            }
            out.close();
            fs.close();
        }
        catch (IOException ex) {
            // Write errors are only logged, so callers cannot tell that the write failed.
            Utils.Logv("Jordan","ERROR:_"+ex.getMessage());}
    }
// check if the given hex color is a valid color

    public boolean checkIfValidColor(String _hexColor){
        boolean result=false;

        // The pattern is compiled again on every call.
        Pattern pattern = Pattern.compile(HEX_PATTERN);
        Matcher matcher = pattern.matcher(_hexColor);
        if (matcher.matches()){
            result=true;
        }


        return result;
    }

    //create the given directory with its Media and content subdirectories

    public void createBookShelfFolder(String fileDirectory){
        File file = new File(fileDirectory);
        // if the directory does not exist, create it
        if (!file.exists()) {

            // mkdirs also creates missing parents; its result is ignored, so a failed creation
            // only shows up later, when the file is written.
            file.mkdirs();
        }
        File dir = new File(fileDirectory + File.separator + "Media/");
        // if the directory does not exist, create it
        if (!dir.exists()) {

            dir.mkdirs();
        }


        File contentFile=new File(fileDirectory + File.separator + "content/");
        if (!contentFile.exists()) {

            contentFile.mkdirs();
        }
    }

    public void checkBookShelfPath(){
        // Example with ID "42": "/sdcard/.BookShelf" becomes "/sdcard/.BookShelf/42", and
        // "/sdcard/.BookShelf/7" becomes "/sdcard/.BookShelf/42" because the last segment is
        // swapped.
        String[] shelfPathArr=PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.split("/");
        if(shelfPathArr[shelfPathArr.length-1]!=null && PapyrusConst.BOOK_SHELF_ID != null) {
            if (shelfPathArr[shelfPathArr.length - 1].equals("BookShelf") || shelfPathArr[shelfPathArr.length - 1].equals(".BookShelf")) {
                // Ending in BookShelf or .BookShelf means no shelf ID is there yet, so the ID is
                // appended.
                PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + PapyrusConst.BOOK_SHELF_ID;
            } else {
                shelfPathArr[shelfPathArr.length - 1] = PapyrusConst.BOOK_SHELF_ID;
                int slash = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.lastIndexOf("/");
                if (slash != -1) {
                    // Drops the last segment so the ID can take its place.
                    PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY.substring(0, slash);

                    PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + PapyrusConst.BOOK_SHELF_ID;
                }
            }
        }
    }



    public static void saveShelfImages(final String url){
        // Fire-and-forget: nothing reports success or failure back to the caller.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {

                    // Skips null or empty URLs and images already in the Glide cache under the ""
                    // key.
                    if (url!=null && !url.equals("") && !GlideUtils.isImageCached(url, "")) {

                        Bitmap bitmap = null;
                        HttpURLConnection  con= (HttpURLConnection) new URL(url).openConnection();;
                        con.setReadTimeout(5000);
                        con.addRequestProperty("Accept-Language","en-US,en;q=0.8");
                        con.addRequestProperty("User-Agent","Mozilla");
                        con.addRequestProperty("Referer","google.com");
                        int code =  con.getResponseCode();;

                        // A 200 falls through; 302, 301 and 303 follow one hop through the
                        // Location header; any other code still goes on to read the body.
                        if(code == HttpURLConnection.HTTP_OK){
                        }
                        else if(code ==  HttpURLConnection.HTTP_MOVED_TEMP ||
                                code == HttpURLConnection.HTTP_MOVED_PERM ||
                                code == HttpURLConnection.HTTP_SEE_OTHER){
                            String newUrl = con.getHeaderField("Location");

                            // open a new connection and proceed

                            if (!GlideUtils.isImageCached(url, "")) {
                              con = (HttpURLConnection) new URL(newUrl).openConnection();

                            }
                        }

                        con.connect();

                        // An error status makes getInputStream throw IOException, which the catch
                        // below logs.
                        bitmap = BitmapFactory.decodeStream(con.getInputStream());
                        // The bitmap is cached under the original URL, even when a redirect
                        // supplied the bytes.
                        GlideUtils.cacheImage(bitmap, url, "");

                    }
                } catch (IOException  ex) {
                    Utils.Loge("JORDAN", "CACHING IMAGE -----> " + ex.getMessage());
                }
                return null;
            }

        }.execute();

    }

}
