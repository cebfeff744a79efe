package com.syrazo.pdf.utils;

import java.io.File;

/**
 * File helpers of the PDF reader.
 */
public class FileUtils {

    /** Size of the file in bytes; 0 when it does not exist or is not a plain file. */
    public static long getFileSize(File file) {
        if (file == null || !file.isFile()) {
            return 0;
        }
        return file.length();
    }
}
