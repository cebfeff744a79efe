package net.dravafen.papertrell.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

public final class FileUtils {

	/** boolean permission for external storage */
	public static boolean getExternalStorageState(String permission) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return ("readwrite".equals(permission) ? false : true);
		}
		return false;

	}

	/** get SDCardPath for the concatenated pathname */
	public static String getSDCardPathOf(String appendStr) {
		// Depends on the current book id and checksum set globally in PapyrusConst.
		return PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + File.separator + appendStr;
	}

	public static String getSDCardPathWithoutChecksumOf(String appendStr) {
		if (appendStr.equalsIgnoreCase("")) {
			return PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID + File.separator;

		}
		else {
			return PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID + File.separator + appendStr;

		}
	}

	/** get directory name for the concatenated path */
	public static String getDirectoryName(String pathStr) {
		// Expects a '/' in the path; without one, lastIndexOf returns -1 and substring throws.
		return pathStr.substring(0, pathStr.lastIndexOf("/"));
	}


	/** concatenate the filename with base SDcard path */
	public static String getBaseSdCardPath(String foldername, String filename) {
		return PapyrusConst.APP_BASE_PATH + File.separator + foldername + File.separator + filename;
	}

	/** get the file name to the concatenated filepath String */
	public static String getFileName(String htmlPath) {
		// With no '/', the whole string is returned.
		return htmlPath.substring(htmlPath.lastIndexOf("/") + 1);
	}

	/** creates new file and appends the text to file */
	public static void writeTextToFile(String str, File dest) throws IOException {
		dest.createNewFile();

		// Overwrites any existing content and adds a trailing newline.
		BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dest), "UTF-8"));
		buf.append(str);
		buf.newLine();
		buf.close();
	}

	/** get data from the inputstream to write it into the concatenated file filepath */
	public static boolean writeToSDCard(InputStream is, String filename) {
		boolean status = false;
		OutputStream inputStream = null;
		try {
			inputStream = new BufferedOutputStream(new FileOutputStream(filename));
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = is.read(buffer)) != -1) {
				inputStream.write(buffer, 0, read);
			}
			inputStream.close();
			status = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/** create directory at external/inernal storage location */
	public static final String createDirectory(Context mContext, String mediatype, String dirpath) {
		File dir;
		// A storage choice already saved takes precedence, so the location stays the same across
		// calls even if the SD card state changes.
		String location = Utils.getDetails(mContext, "bookStorageLocation", (isSdPresent() ? "external" : "internal"));
		Utils.Logd("storage location", "storage :" + location);
		Utils.Logd("storage", "storage external:" + mContext.getExternalFilesDir(mediatype));
		Utils.Logd("storage", "storage internal:" + mContext.getFilesDir());
		// hide the directory outside debug mode
		if(!PapyrusConst.IS_DEBUG_MODE && !dirpath.equalsIgnoreCase("")){
			dirpath ="."+ dirpath;
		}
		if ((location.equals("external"))) {
			dir = new File(mContext.getExternalFilesDir(mediatype), dirpath);
		}
		else {
			dir = new File(mContext.getFilesDir(), dirpath);
		}
		Utils.Logd("storage", "storage basedirectory:" + dir);
		Utils.saveDetails(mContext, "bookStorageLocation", location);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/** get the storage location type whether external or internal */
	public static final String getStorageLocation() {
		String storageLocation;
		// Values are compared as strings holding the reduced sizes, so KB and MB counts can be
		// compared as if they were the same unit.
		if (externalMemoryAvailable() && (Integer.valueOf(getAvailableExternalMemorySize()) >= (Integer.valueOf(getAvailableInternalMemorySize())))) {
			storageLocation = "external";
		}
		else {
			storageLocation = "internal";
		}
		return storageLocation;
	}

	/** boolean to check if external memory is avialable */
	public static boolean externalMemoryAvailable() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/** get available Internal storage size */
	public static String getAvailableInternalMemorySize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return formatSize(availableBlocks * blockSize);
	}

	/** get available External storage size */
	public static String getAvailableExternalMemorySize() {

		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return formatSize(availableBlocks * blockSize);

	}

	/** format size of the blocks */
	public static String formatSize(long size) {
		// Divides by 1024 at most twice without keeping the unit, e.g. 5,000,000 bytes becomes 4
		// (MB) and 2048 bytes becomes 2 (KB).
		if (size >= 1024) {
			size /= 1024;
			if (size >= 1024) {
				size /= 1024;
			}
		}

		StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
		return resultBuffer.toString();
	}

	/** get location of book thumb */
	public static final String getBooksThumbLocation(Context mContext) {
		String location = Utils.getDetails(mContext, "bookStorageLocation", (isSdPresent() ? "external" : "internal"));
		if ((location.equals("external"))) {
			return mContext.getExternalFilesDir(Environment.DIRECTORY_DCIM) + File.separator + "books" + File.separator + "bookimg" + File.separator;
		}
		return mContext.getFilesDir().getAbsolutePath() + File.separator + "books" + File.separator + "bookimg" + File.separator;
	}

	/** boolean to check if sdcard is available */
	public static boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}

	/** deletes the file, recursing into directories */
	public static void deleteFile(File f) {
		if (f.isDirectory()) {
			// listFiles can return null for unreadable directories, which throws here.
			for (File child : f.listFiles()) {
				deleteFile(child);
			}

		}
		boolean result = f.delete();
		Utils.Logd("deleteresult", "deleteresult" + result + " :" + f.getAbsolutePath());
	}

	/** delete the directory and files */
	public static void deleteDir(File deleteDir, File baseDirectory, String exceptionFolder) {
		// Does not descend into excluded folders, and the base directory itself is kept.
		if ((deleteDir != null) && deleteDir.isDirectory() && !isExcludedFolder(deleteDir.getName(), exceptionFolder) && deleteDir.length() > 0) {
			for (File child : deleteDir.listFiles()) {
				deleteDir(child, baseDirectory, exceptionFolder);
			}

		}
		if (!(deleteDir.getAbsolutePath().equalsIgnoreCase(baseDirectory.getAbsolutePath()) || isExcludedFolder(deleteDir.getName(), exceptionFolder))) {
			deleteDir.delete();
		}
	}

	/** delete the directory and files from title */
	public static void deleteTitleDir(File deleteDir, File base) {
		if (deleteDir.isDirectory()) {
			for (File child : deleteDir.listFiles()) {
				deleteTitleDir(child, base);
			}

		}

		if (!(deleteDir.getAbsolutePath().equalsIgnoreCase(base.getAbsolutePath()))) {
			deleteDir.delete();
		}
	}

	/** check for exception directories */
	private static boolean isExcludedFolder(String deleteDirName, String exceptionFolder) {
		if (exceptionFolder == null) {
			return false;
		}
		else if (exceptionFolder.contains(deleteDirName)) {
			return true;
		}
		else {
			return false;
		}
	}

	/** get contentPath and concatenate with the specific filename */
	public static String getContentPath(Context mcontext, String pathStr) {
		CustomLog.writeCustomLog("getContentPath, file://" + new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator, PapyrusConst.CURRENT_BOOK_ID + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + File.separator + pathStr).getAbsolutePath());

		// Uses CURRENT_OPEN_BOOK_CHECKSUM, while the log line above prints CURRENT_BOOK_CHECKSUM.
		return "file://" + new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator, PapyrusConst.CURRENT_BOOK_ID + File.separator + PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM + File.separator + pathStr).getAbsolutePath();
	}

	/** create the directory if it does not exist */
	public static void dirChecker(String dirPath) {
		File f = new File(dirPath);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}

	/** check whether certain file exists in the asset directory */
	public static boolean fileExistsInAsset(Context mContext, String HTMLfolderName, String filepath) {
		boolean existsInAsset = false;
		try {
			String[] assetFiles = mContext.getResources().getAssets().list(HTMLfolderName);
			List<String> assetList = Arrays.asList(assetFiles);
			if (assetList.contains(filepath)) {
				existsInAsset = true;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return existsInAsset;
	}

	/** check existence of the the filepath in system hierarchy */
	public static boolean fileExists(String filePathName) {
		File f = new File(filePathName);
		if (f.exists()) {
			return true;
		}
		else {
			return false;
		}
	}

	/** get html file path for the given page details */
	public static final String getFFHtmlFilePath(Context mContext, HashMap<String, String> hashMap) {
		String HtmlFileName = "";
		if (hashMap != null) {
			String contentType = hashMap.get("type");

			if (contentType == null) {
				HtmlFileName = getContentPath(mContext, hashMap.get("url"));
			}
			else if (contentType.equalsIgnoreCase("FCItem")) {
				HtmlFileName = FileUtils.getContentPath(mContext, hashMap.get("Url"));
			}
			else if (contentType.equalsIgnoreCase("SCItem")) {
				// Returns an empty string for a null map or an unrecognised type.
				HtmlFileName = Utils.getStructureContentFile(hashMap.get("DataID"), hashMap.get("DataSrc"), hashMap.get("Template"));
			}
		}
		CustomLog.writeCustomLog("HTML Path --> " + HtmlFileName);
		return HtmlFileName;
	}

	/** copy file from source to destination */
	public static void copy(File src, File dst) throws IOException {
		try (InputStream in = new FileInputStream(src)) {
			try (OutputStream out = new FileOutputStream(dst)) {

				byte[] buf = new byte[4096];
				int len;
				// Truncates dst first; both streams are closed even if the copy throws.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		}
	}

	/**
	 * Delete the given directory and the files present in it
	 * 
	 * @param filePath
	 *        , The file path which reqire to delete the file/folder
	 */

	public static boolean deleteDirectory(File filePath) {
		// Returns false if the path is missing or any leftover child blocks deleting the
		// directory.
		if (filePath.exists()) {
			File[] files = filePath.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectory(file);
					}
					else {
						file.delete();
					}
				}
			}
		}

		return (filePath.delete());
	}
}
