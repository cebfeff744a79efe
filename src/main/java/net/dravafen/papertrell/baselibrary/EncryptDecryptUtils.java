/*
 * Encrypts and decrypts book content files in place on device storage using two schemes. The first
 * is a javax AES/CBC cipher keyed by the static encriptedKey, used for HTML, text and MP3 files.
 * The second is a com.facebook.crypto Crypto stream whose Entity text comes from that same key,
 * used for PDFs, images and single files. Recursive walkers descend directories and pick files by
 * extension and by a "_<titleId>" name tag that marks encrypted copies. The key is shared static
 * state, so readToSharedPreferences or generateKey must run before any encode, decode or stream
 * call. Decrypted output comes back as byte arrays, sibling files, cache files or
 * WebResourceResponse objects for a WebView.
 */
package net.dravafen.papertrell.baselibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.dravafen.papertrell.utils.BlurBuilder;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Each instance holds its own Context and Crypto object, but the AES key is static, so every
 * instance encrypts and decrypts with the same key.
 */
public class EncryptDecryptUtils {
    private Context mContext;
    Crypto crypto;
    public EncryptDecryptUtils(Context context){
       this.mContext = context;
        // The key chain stores the Crypto object's key material in the context's shared
        // preferences. The Entity strings built later from encriptedKey must match between
        // encrypting and decrypting.
        crypto = new Crypto(
                new SharedPrefsBackedKeyChain(mContext),
                new SystemNativeCryptoLibrary());

    }
    /**
     * COPY is only handled by getHtmlFiles; in both walkers any operation other than ENCRYPT just
     * decrypts the tagged files it finds.
     */
    public enum CipherOperation {
        ENCRYPT, DECRYPT, COPY
    }

    /**
     * Walks dir depth first. Each recursive call has its own try, so a failure in one subfolder
     * does not stop its siblings. If dir is not a directory, listFiles returns null and the loop
     * throws, which the catch below swallows.
     */
    public void getHtmlFiles(File dir, CipherOperation opr, String titleId) {
        try {
            File[] files = dir.listFiles();
            for (File file : files) {

                if (file.isDirectory()) {
                    getHtmlFiles(file, opr, titleId);
                } else {
                    // The suffix test is case sensitive, so "CH1.HTML" is skipped; ".txt" files
                    // pass the filter, but only names ending in ".html" get renamed on encryption.
                    if(file.getName().endsWith(".html") || file.getName().endsWith(".htm") || file.getName().endsWith(".xhtml")
                            || file.getName().endsWith(".xht") || file.getName().endsWith(".jhtml") || file.getName().endsWith(".shtml")
                            || file.getName().endsWith(".stm") || file.getName().endsWith(".shtm") || file.getName().endsWith(".txt"))
                    {
                        // COPY moves every matching file, including blank.html, into the app's
                        // files directory.
                        if (opr.equals(CipherOperation.COPY)) {
                            copyHTMLFiles(file,titleId);
                        } else if (!file.getName().equalsIgnoreCase("blank.html")) {
                            // With titleId "42" and ENCRYPT, "ch1.html" is encrypted and renamed
                            // "ch1_42.html", while an existing "ch1_42.html" falls to the branch
                            // below and is decrypted back to "ch1.html". With DECRYPT, untagged
                            // files are left alone.
                            if (opr.equals(CipherOperation.ENCRYPT) && !file.getName().contains("_" + titleId + ".html")) {
                                encryptHtmlFiles(file,titleId);
                            } else if (file.getName().contains("_" + titleId + ".html") && !file.getName().equalsIgnoreCase("blank.html")) {
                                decryptHtmlfiles(file,titleId);
                            }

                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads and decrypts the whole file in memory, then writes the plaintext next to it under the
     * untagged name; the tagged ciphertext file is kept. If decryption fails, decodeFile returns
     * null and nothing is written.
     */
    private void decryptHtmlfiles(File file, String titleId) {

        byte[] decodedfile = decodeFile(file.getAbsolutePath(), null);
        if (decodedfile == null) {
            return;
        }
        try {
        // For "ch1_42.html" with titleId "42" this gives "ch1.html". A name without the tag is
        // unchanged, so the plaintext would be written over the input file itself.
        String fileName = file.getName().replace("_" + titleId + ".html", ".html");
        FileOutputStream fileoutput = new FileOutputStream(new File(file.getParentFile() + File.separator + fileName));
        fileoutput.write(decodedfile);
        fileoutput.close();
    } catch (IOException e) {
        e.printStackTrace();
    }
    }

    /**
     * Loads the whole file into one array sized by file.length(), which is cast to int. It then
     * encrypts the bytes with encodeFile and writes the ciphertext back over the same path before
     * tagging the name. The bytes pass through a String in the platform default charset before
     * encryption.
     */
    public void  encryptHtmlFiles(File file, String titleId){
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            String contents = new String(bytes);
            byte[] encryptedBytes = encodeFile(contents.getBytes());

            BufferedOutputStream output = null;

            // Opening the FileOutputStream truncates the original, so from here on the plaintext
            // exists only in memory.
            output = new BufferedOutputStream(new FileOutputStream(file));
            output.write(encryptedBytes);

            String src = file.getName(); //getting source

            String fname = src;

            // "page.html" with titleId "7" becomes "page_7.html". Names without ".html", such as
            // ".htm" or ".txt" files, are unchanged, so they stay encrypted under their old name.
            if (!src.contains("_" + titleId + ".html")) {
                fname = src.replace(".html", "_" + titleId + ".html"); //creating filename with replacing
            }

            if (!fname.equals(src)) {
                // After a successful rename the old path no longer exists and delete does nothing.
                // If the rename fails, delete removes the encrypted file at the old path.
                file.renameTo(new File(file.getParentFile() + File.separator + fname)); //setting new filename to file to be encripted
                file.delete();
            }

            buf.close();
            output.flush();
            output.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /* deletes html files that are not tagged with the current book id */

    public void deleteTempBookFile(File directory){
        // Only names that also contain ".html" are deleted, so ".htm", ".xhtml" and ".txt" files
        // survive. With CURRENT_BOOK_ID 42, "ch1.html" and "ch1_17.html" are deleted and
        // "ch1_42.html" is kept. There is no try here, so a null listFiles result throws to the
        // caller.
        File[] allFiles = directory.listFiles();
        for (File file : allFiles) {
            if (file.isDirectory()) {
                deleteTempBookFile(file);
            } else {
                if(file.getName().endsWith(".html") || file.getName().endsWith(".htm") || file.getName().endsWith(".xhtml")
                        || file.getName().endsWith(".xhtml") || file.getName().endsWith(".xht") || file.getName().endsWith(".jhtml")
                        || file.getName().endsWith(".shtml") || file.getName().endsWith(".stm") || file.getName().endsWith(".shtm") || file.getName().endsWith(".txt")){
                    if (!file.getName().equalsIgnoreCase("blank.html") && file.getName().contains(".html") && !file.getName().contains("_" + PapyrusConst.CURRENT_BOOK_ID + ".html")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Combines readFile and the AES decrypt. Any exception, such as a wrong key or a bad padding,
     * turns into a null result, which both callers test before writing anything.
     */
    public  byte[] decodeFile(String absolutepath,Context mContext){
        byte[] decodedData =null;
        try {
            decodedData = readFile(absolutepath,mContext);
            decodedData = decodeFile(decodedData);
        } catch (Exception e) { e.printStackTrace(); decodedData = null; }

        return decodedData;

    }

    /**
     * The returned array always has the length reported by file.length(). A missing file reports
     * length 0, so the caller gets an empty array rather than an exception.
     */
    public byte[] readFile(String fileName,Context mContext) {
        File file = new File(fileName);

        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf;
            buf = new BufferedInputStream(new FileInputStream(file));
            try {

                buf.read(bytes, 0, bytes.length);
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return bytes;
    }


    static String algorithm = "AES";
    // Plain "AES" means ECB, which takes no IV; the IV passed at init needs CBC
    static String transformation = algorithm + "/CBC/PKCS5Padding";
     /**
      * Holds the one AES key for all instances. It stays null until generateKey or
      * readToSharedPreferences sets it, and every cipher or Entity call below dereferences it.
      */
     static SecretKey encriptedKey;

    /**
     * Uses an IV of getBlockSize() zero bytes (16 for AES), the same IV encodeFile and
     * getCipherInputStream use, so data encrypted by one decrypts in the others. The output is the
     * input minus the PKCS5 padding.
     */
    public static byte[] decodeFile(byte[] fileData) throws Exception {
        Cipher c = Cipher.getInstance(transformation);
        c.init(Cipher.DECRYPT_MODE, encriptedKey, new IvParameterSpec(new byte[c.getBlockSize()]));
        byte[] decodedValue = c.doFinal(fileData);
        return decodedValue;
    }

    /**
     * Derives a 256-bit key from the passphrase and salt with 1000 PBE iterations. The result is
     * only returned; unlike the no-argument overload, it does not replace encriptedKey.
     */
    public static SecretKey generateKey(char[] passphraseOrPin, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Number of hardening rounds to use. Larger values increase
        // computation time.
        final int iterations = 1000;

        // Generate a 256-bit key
        final int outputKeyLength = 256;

        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
        KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, iterations, outputKeyLength);
        SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
        return secretKey;
    }

    /**
     * Each call draws a fresh random 256-bit key and replaces the static key. Data encrypted under
     * the previous key can only be decrypted after that key is restored.
     */
    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        // Generate a 256-bit key
        final int outputKeyLength = 256;

        SecureRandom secureRandom = new SecureRandom();
        // Do *not* seed secureRandom! Automatically seeded from system entropy.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(outputKeyLength, secureRandom);
        encriptedKey = keyGenerator.generateKey();
        return encriptedKey;
    }

    /**
     * Rebuilds a SecretKeySpec from the static key's raw bytes. PKCS5 padding rounds the output up
     * to the next multiple of 16, so 100 bytes become 112 and 32 bytes become 48.
     */
    public static byte[] encodeFile( byte[] fileData) throws Exception{
        byte[] data = encriptedKey.getEncoded();
        SecretKeySpec secretKeySpec = new SecretKeySpec(data, 0, data.length, algorithm);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        byte[] encryptedBytes = cipher.doFinal(fileData);
        return encryptedBytes;
    }

    /**
     * Creates a new key and persists it as Base64 under "PapyruSkey" in the preferences file named
     * after the package. apply() writes in the background, but the static key is usable at once.
     */
    private void writeToSharedPreferences(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
        try {
          encriptedKey = generateKey();
          String encodedString = Base64.encodeToString(encriptedKey.getEncoded(),Base64.DEFAULT);
          sharedPreferences.edit().putString("PapyruSkey",encodedString).apply();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the stored key, or creates and stores one when the preference is absent. This must
     * run before any encrypt or decrypt call.
     */
    public void readToSharedPreferences(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(),Context.MODE_PRIVATE);
        String key = sharedPreferences.getString("PapyruSkey","");
        if(!key.equalsIgnoreCase("")){
            // Base64.DEFAULT output contains line breaks, and decoding with the same flag accepts
            // them, so the stored text round-trips to the original key bytes.
            byte[] data = Base64.decode(key,Base64.DEFAULT);
            encriptedKey = new SecretKeySpec(data, 0, data.length, "AES");
        }else {
            writeToSharedPreferences(context);
        }

    }

    /**
     * Moves a file into the app's files directory, keeping the part of its path after titleid. For
     * "/sdcard/books/42/OEBPS/ch1.html" with titleid "42", split yields "/OEBPS/ch1.html" at index
     * 1, giving filesDir/42/OEBPS/ch1.html. split treats titleid as a regex. If titleid is absent
     * from the path, index 1 throws and the file is neither copied nor deleted.
     */
    public void copyHTMLFiles(File file, String titleid){
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            String path = mContext.getFilesDir().getAbsolutePath();
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            String contents = new String(bytes);
            File newdir = new File(path + File.separator + titleid + file.getPath().split(titleid)[1]);

            // Creates the parent folders first, then rebuilds the full path for the file itself.
            newdir = new File(newdir.getParent());
            newdir.mkdirs();

            newdir = new File(path + File.separator + titleid + file.getPath().split(titleid)[1]);
            FileOutputStream fos = new FileOutputStream(newdir);
            fos.write(contents.getBytes());

            buf.close();
            fos.close();
            // The source is deleted only after the copy is written and closed, so the operation
            // acts as a move.
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by substring, not suffix. The ".htm" test already matches ".html" and ".xhtml"
     * paths, and files of other types are ignored.
     */
    public void decryptIndividualFile(String filePath, String titleId) {
        if(filePath.contains(".html") || filePath.contains(".htm") || filePath.contains(".xhtml")) {
            decryptHtmlfiles(new File(filePath),titleId);
        }else if (filePath.contains(".mp3")) {
            decodeMp3Files(new File(filePath),titleId);
        }
    }

    /**
     * Mirrors getHtmlFiles for ".mp3" files. Untagged files are encrypted only under ENCRYPT,
     * while files tagged "_<titleId>.mp3" are decrypted under any operation.
     */
    public void getMP3Files(File dir,CipherOperation opr,String titleId){
        try {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    getMP3Files(file, opr, titleId);
                } else {
                    if (file.getName().endsWith(".mp3")) {
                        if (opr.equals(CipherOperation.ENCRYPT) && !file.getName().contains("_" + titleId + ".mp3")) {
                            encryptMp3Files(file, titleId);
                        } else if (file.getName().contains("_" + titleId + ".mp3")) {
                            decodeMp3Files(file, titleId);
                        }

                    }
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the whole file in memory and writes the ciphertext back to the same path; the file
     * keeps its current name.
     */
    public void encryptMp3Files(File file, String titleId){
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            try {
                buf.read(bytes, 0, bytes.length);
                // Encryption happens before the output stream is opened, because opening it
                // truncates the file being read.
                byte[] encryptedbytes = encryptmp3Bytes(bytes);
                BufferedOutputStream output = null;

                String fname = file.getName();

                if (!fname.contains("_" + titleId + ".mp3")) {
                    fname = file.getName().replace(".mp3", "_" + titleId + ".mp3");
                }

                output = new BufferedOutputStream(new FileOutputStream(file));
                output.write(encryptedbytes);
                output.flush();
                output.close();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null instead of throwing when encryption fails.
     */
    public byte[] encryptmp3Bytes(byte[] data){
        byte[] encData = null;
        try {
            encData = encodeFile(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encData;
    }

    /**
     * Writes the decrypted audio beside the tagged file under the untagged name, for example
     * "song_42.mp3" becomes "song.mp3". The finally block closes the stream even when the write
     * fails.
     */
    public void decodeMp3Files(File file ,  String titleid){
        byte[] data_encod = decodeFile(file.getAbsolutePath(), null);
        if (data_encod == null) {
            return;
        }

        FileOutputStream fileoutput = null;
        try {
            String fname = file.getName().replace("_" + titleid + ".mp3", ".mp3");
            fileoutput = new FileOutputStream(new File(file.getParentFile() + File.separator + fname));
            fileoutput.write(data_encod);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileoutput != null) {
                try {
                    fileoutput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a stream that decrypts the AES/CBC file as it is read, using the same zero IV as
     * decodeFile, and leaves closing to the caller. Any setup failure, including a missing file,
     * is logged and yields null.
     */
    public CipherInputStream getCipherInputStream(File file){
        try {
            Cipher c = Cipher.getInstance(transformation);
            c.init(Cipher.DECRYPT_MODE, encriptedKey, new IvParameterSpec(new byte[c.getBlockSize()]));
            CipherInputStream in = new CipherInputStream(
                    new FileInputStream(file), c);
            return in;
        } catch (InvalidKeyException e) {
            Utils.Loge("EDUTILS","failed to create input stream",e);
        } catch (NoSuchAlgorithmException e) {
            Utils.Loge("EDUTILS","failed to create input stream",e);
        } catch (NoSuchPaddingException e) {
            Utils.Loge("EDUTILS","failed to create input stream",e);
        } catch (InvalidAlgorithmParameterException e) {
            Utils.Loge("EDUTILS","failed to create input stream",e);
        }catch (Exception e)
        {
            Utils.Loge("EDUTILS","failed to create input stream",e);
        }
        return null;
    }



    /**
     * Asks MimeTypeMap for the type of the URL's extension, with spaces removed first, so
     * "ch1.html" gives "text/html". If no type is found, it falls back to the raw suffix including
     * the dot, so "track.xyz" gives ".xyz". A name with no dot, or a dot only at index 0, gives
     * null.
     */
    public static String getMimeType(String url)
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url.replace(" ",""));

        if(extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (TextUtils.isEmpty(type))
        {
            int index = url.lastIndexOf('.');

            if (index > 0)
                type = url.substring(index, url.length());
        }

        return type;
    }


    /**
     * Serves a local file to a WebView without decrypting it, reading through a 12288-byte buffer
     * with no declared encoding. It returns null when the file does not exist or cannot be opened.
     */
    public WebResourceResponse returnWebResponse(String newurl) {
        String url = newurl.replace("file://", "");
        File file = new File(url);
        if (file.exists()) {
            String mimeType = getMimeType(file.getName());
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(file), 12288);
                WebResourceResponse response = new WebResourceResponse(mimeType, null, inputStream);
                return response;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Blurs every .jpg, .jpeg or .png file under directory, matched case-insensitively. Errors end
     * only the walk of the folder where they occur.
     */
    public void getImageFiles(Context context,File directory, String titleId) {
        try {
            File[] allFiles = directory.listFiles();
            for (File file : allFiles) {
                if (file.isDirectory()) {
                    getImageFiles(context, file, titleId);
                } else {
                    if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".jpeg") || file.getName().toLowerCase().endsWith(".png"))
                        BlurBuilder.blur(context, file.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts in place, through encryptFile, every HTML variant anywhere under directory and
     * every image whose path contains "content" in any case. Unlike getHtmlFiles, ".txt" files are
     * not included.
     */
    public void syncFilesToOldFolder(File directory,String titleId,boolean isUsernameLinked){
        try {
            File[] allFiles = directory.listFiles();
            for (File file : allFiles) {
                if (file.isDirectory()) {
                    syncFilesToOldFolder(file, titleId, isUsernameLinked);
                } else {
                    if(file.getName().endsWith(".html") || file.getName().endsWith(".htm") || file.getName().endsWith(".xhtml")
                            || file.getName().endsWith(".xht") || file.getName().endsWith(".jhtml") || file.getName().endsWith(".shtml")
                            || file.getName().endsWith(".stm") || file.getName().endsWith(".shtm")){
                        syncExistingFiles(file,titleId,isUsernameLinked);
                    }
                    if(file.getPath().toLowerCase().contains("content")) {
                        if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".png") || file.getName().toLowerCase().endsWith(".jpeg")) {
                            syncExistingFiles(file,titleId, isUsernameLinked);
                        }
                    }
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts every file ending in exactly ".pdf" or ".PDF" with the Crypto stream; other casings
     * such as ".Pdf" are skipped.
     */
    public void encryptPdfFiles(File directory,boolean isUsernameLinked){
        try {
            File[] allFiles = directory.listFiles();
            for (File file : allFiles) {
                if (file.isDirectory()) {
                    encryptPdfFiles(file, isUsernameLinked);
                } else {
                    if(file.getName().endsWith(".pdf") || file.getName().endsWith(".PDF")){
                        encryptFile(file);
                    }
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts a single file with the Crypto stream; missing paths and directories are ignored.
     */
    public void encryptMp3File(File file){
        if (file.exists()) {
            if(file.isFile()) {
                encryptFile(file);
            }
        }
    }

    /**
     * Copies the plaintext to the cache directory, deletes the original, then streams the cache
     * copy through the Crypto cipher into the original path. keepCache is true only between the
     * delete and a completed write. An IOException in that window leaves the plaintext backup in
     * the cache instead of losing it, while success or a failed delete removes the backup.
     */
    private void encryptFile(File file){
        File cacheFile = new File(mContext.getCacheDir(),file.getName());
        boolean keepCache = false;
        try {
            FileUtils.copy(file,cacheFile);
            if(file.delete()) {
                keepCache = true;
                try {
                    BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    OutputStream cipherOutputStream = crypto.getCipherOutputStream(
                            outputStream,
                            new Entity(Base64.encodeToString(encriptedKey.getEncoded(),Base64.DEFAULT)));
                    // Reads in 4096-byte chunks, so large PDFs and audio files are never held in
                    // memory at once.
                    byte[] buffer = new byte[4096];
                    int n;
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(cacheFile));
                    while ((n = bufferedInputStream.read(buffer)) != -1) {
                        cipherOutputStream.write(buffer, 0, n);
                    }
                    bufferedInputStream.close();
                    cipherOutputStream.close();
                    keepCache = false;
                }catch (KeyChainException | CryptoInitializationException e) {
                    e.printStackTrace();
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            if(!keepCache && cacheFile.exists()){
                cacheFile.delete();
            }
        }
    }
    /**
     * Runs encryptFile but also catches runtime exceptions, such as a null key, so the calling
     * walk moves on to the next file.
     */
    private void syncExistingFiles(File file, String titleId, boolean usernameLinked) {
        try {
            encryptFile(file);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads a fixed file in the external storage root and encrypts it in place through
     * concealEncryptData. Every exception is swallowed, so a missing file does nothing.
     */
    public void setUpConceal(){
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/test12.txt");
        // get bytes from file
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            String contents = new String(bytes);
            concealEncryptData(bytes,file);
        } catch (Exception e) {
        }
    }

    /**
     * Leaves the file untouched when the Crypto library reports it is unavailable; otherwise it
     * overwrites the file with the ciphertext.
     */
    private void concealEncryptData(byte[] bytes,File file){
        if(!crypto.isAvailable()){
            return;
        }

        try {
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            OutputStream cipherOutputStream = crypto.getCipherOutputStream(
                    outputStream,
                    new Entity(Base64.encodeToString(encriptedKey.getEncoded(),Base64.DEFAULT)));
            cipherOutputStream.write(bytes);
            cipherOutputStream.flush();
            cipherOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decrypts a whole Crypto-format buffer in memory with the same Entity text used for
     * encryption, returning null if decryption fails.
     */
    public byte[] concealDecryptByteArray(byte[] inputBytes) {
        byte[] bytes = null;
        try {
            bytes =  crypto.decrypt(inputBytes,new Entity(Base64.encodeToString(encriptedKey.getEncoded(),Base64.DEFAULT)) );
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Decryption happens lazily as the WebView reads the returned stream. Only failures while
     * opening the file are caught here, and those return null.
     */
    public WebResourceResponse concealDecryptData(File file){
        try {
            InputStream inputStream = getDecryptedStream(file);
            String mimeType = getMimeType(file.getName());
            WebResourceResponse resourceResponse = new WebResourceResponse(mimeType, null, inputStream);

            return resourceResponse;

        } catch (IOException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Writes the decrypted contents of cipherFile into cacheFile. try-with-resources closes the
     * output stream and the finally block closes the input stream. Data written before a read
     * error stays in cacheFile.
     */
    public void concealDecryptFile(File cipherFile, File cacheFile){
        try {
            InputStream inputStream = getDecryptedStream(cipherFile);
            try {
                try (OutputStream outputStream = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, n);
                    }
                    outputStream.flush();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller owns and must close the returned stream. The Entity is the Base64 text of the
     * static key, so encriptedKey must be set and must match the key used when the file was
     * encrypted.
     */
    public InputStream getDecryptedStream(File file) throws IOException, KeyChainException, CryptoInitializationException {
        FileInputStream fileInputStream = new FileInputStream(file);
        return crypto.getCipherInputStream(
                fileInputStream,
                new Entity(Base64.encodeToString(encriptedKey.getEncoded(),Base64.DEFAULT)));
    }
}
