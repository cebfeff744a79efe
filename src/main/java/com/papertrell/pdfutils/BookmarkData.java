package com.papertrell.pdfutils;

/**
 * A bookmarked page of a PDF file.
 */
public class BookmarkData {
    public String filePath;
    public String bookName;
    public String markName;
    public String addTime;
    /** Zero-based page index. */
    public int page;
}
