/*
 * Keeps an opt-in debug log on external storage, where the log file's own existence is the on/off
 * switch and the only state. Every writer checks that the file is there before touching it. Each
 * entry opens the file in append mode, writes one stamped line and closes it again, all under a
 * shared lock, so callers of this class do not interleave partial lines. The listing helpers walk
 * the app's storage tree and feed each path through that same single-line writer. A separate
 * cleanup removes the report archive and the per-package log folder.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Debug log kept in TrellLog.txt at the root of external storage. Logging is on while that file
 * exists: createCustomLogFile turns it on, deleteCustomLogFile turns it off, and writeCustomLog
 * only appends to a file that is already there. The support screens zip and send the file.
 */
public class CustomLog {

    public static final String LOG_FILE_NAME = "TrellLog.txt";
    public static final String LOG_ZIP_NAME = "TrellLog.zip";

    /**
     * Guards every check-then-act on the log file so that create, delete and append do not race
     * one another inside this class.
     */
    private static final Object LOCK = new Object();

    private static File getLogFile() {
        // The path is rebuilt on each call, not cached, so it follows whatever external storage
        // directory the platform reports at that moment.
        return new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
    }

    /**
     * Appends one time-stamped line, when logging is on.
     */
    public static void writeCustomLog(String text) {
        synchronized (LOCK) {
            File logFile = getLogFile();
            // Logging is off here: nothing is written, and the FileWriter below is never reached,
            // since it would otherwise create the file and switch logging on.
            if (!logFile.exists()) {
                return;
            }
            BufferedWriter writer = null;
            try {
                // The true flag opens the file in append mode so earlier entries survive. A fresh
                // writer per line means each entry is flushed by the close in finally.
                writer = new BufferedWriter(new FileWriter(logFile, true));
                // String.valueOf turns a null text into the word "null" instead of throwing.
                writer.append(Utils.returnDateTimeString()).append(" : ").append(String.valueOf(text));
                writer.newLine();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeWriter(writer);
            }
        }
    }

    /**
     * Turns logging on: creates the log file (an existing one is kept) with a header naming the
     * device.
     */
    public static void createCustomLogFile() {
        synchronized (LOCK) {
            File logFile = getLogFile();
            // An existing file is left as it is, so a second call neither truncates the log nor
            // adds a second header.
            if (logFile.exists()) {
                return;
            }
            File parent = logFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try {
                // createNewFile returns false when the file appeared in the meantime; returning
                // then skips the header, so only the call that created the file writes one.
                if (!logFile.createNewFile()) {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        // Written after the lock is released and through writeCustomLog, so the header goes
        // through the same existence check and append path as any other entry.
        writeCustomLog("Log created. Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    }

    /**
     * Turns logging off by deleting the log file.
     */
    public static void deleteCustomLogFile() {
        synchronized (LOCK) {
            File logFile = getLogFile();
            if (logFile.exists()) {
                logFile.delete();
            }
        }
    }

    /**
     * Deletes the report archive and the folder of logs written by Utils.appendLog.
     */
    public static void deleteLogFiles() {
        File zip = new File(Environment.getExternalStorageDirectory(), LOG_ZIP_NAME);
        if (zip.exists()) {
            zip.delete();
        }
        // Without a package name the folder path cannot be built, so only the archive is removed.
        if (PapyrusConst.APP_PACKAGE_NAME != null) {
            File logsDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                    + PapyrusConst.APP_PACKAGE_NAME + "/.logs");
            if (logsDir.exists()) {
                FileUtils.deleteDirectory(logsDir);
            }
        }
    }

    /**
     * Writes a listing (path and size) of every file under the app's storage folders (books,
     * shelves, image cache) into the log, when logging is on.
     */
    public static void startListingFiles(Context context) {
        // Checked up front so a disabled log skips the whole directory walk, not just each write.
        if (!getLogFile().exists()) {
            return;
        }
        writeCustomLog("***** FILE LISTING START *****");
        String basePath = PapyrusConst.APP_BASE_PATH;
        // Falls back to the app's external files folder, or to internal storage when
        // getExternalFilesDir returns null because external storage is unavailable.
        if (basePath == null && context != null) {
            basePath = context.getExternalFilesDir(null) != null
                    ? context.getExternalFilesDir(null).getAbsolutePath()
                    : context.getFilesDir().getAbsolutePath();
        }
        if (basePath != null) {
            listFiles(new File(basePath), 0);
        }
        writeCustomLog("***** FILE LISTING END *****");
    }

    private static void listFiles(File dir, int depth) {
        File[] files = dir.listFiles();
        // listFiles returns null for a path that is not a readable directory, so a missing base
        // folder lists nothing.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                writeCustomLog("[DIR] " + file.getAbsolutePath());
                // keep the listing bounded on very deep trees
                if (depth < 12) {
                    // Depth starts at 0 for the base folder, so contents are listed down to depth
                    // 12. A folder found at depth 12 still gets its [DIR] line but is not opened.
                    listFiles(file, depth + 1);
                }
            } else {
                writeCustomLog(file.getAbsolutePath() + " (" + file.length() + " bytes)");
            }
        }
    }

    /**
     * Close errors are only printed, so a failed close never escapes writeCustomLog.
     */
    private static void closeWriter(BufferedWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
