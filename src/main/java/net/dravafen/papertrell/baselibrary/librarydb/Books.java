/*
 * Holds one book's stored record as a mutable bean: identifiers, download and unzip locations,
 * status codes, checksums, pricing and ordering, each reached through a plain getter and setter.
 * Sizes, prices and dates are kept as text, and ApplicationType and isStatsAccessToken are boxed
 * so they can be null. updateDataFromDb is the only method with logic. It looks up the stored row
 * with the same BookID through LibraryDB and merges it into this object, so an instance built from
 * fresh data can be completed with values only the database holds.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

import android.content.Context;
import android.text.TextUtils;

public class Books {
    private int pk;
    private String BookID;
    private String CdnUrl;
    private String BookRootPath;
    private String BookName;
    private String BookVersion;
    /**
     * Integer status code. BooksViewModel.createQuery treats -2 as "leave this column unchanged";
     * the 0 a new instance starts with is written like any other value.
     */
    private int DownloadStatus;
    private String DownloadedChecksum;
    private String Size;
    private String SplashImage;
    private String accessToken;
    /**
     * Boxed so it can be null. An update skips this column when it is null or -2, so a plain new
     * instance never overwrites it.
     */
    private Integer isStatsAccessToken;
    private String DownloadedDateTime;
    private int Purchased;
    private String ImgUrl;
    private String BookImageCheckSum;
    private int BookOrder;
    private Integer ApplicationType;
    private String ZipUrl;
    private String FlurryAPIKey;
    private String TitlePrice;
    private int TitlePurchaseStatus;
    /**
     * Same -2 "leave unchanged" convention as DownloadStatus when the object is passed to
     * BooksViewModel.updateBook.
     */
    private int ZipStatus;
    private String Unzippath;
    private int TitleType;


    /*Empty constructor for Dao*/
    public Books() {
    }

    public int getPk() {
        return pk;
    }

    public void setPk(int pk) {
        this.pk = pk;
    }


    public String getBookID() {
        return BookID;
    }

    public void setBookID(String bookID) {
        BookID = bookID;
    }


    public String getBookRootPath() {
        return BookRootPath;
    }

    public void setBookRootPath(String bookRootPath) {
        BookRootPath = bookRootPath;
    }

    public String getBookName() {
        return BookName;
    }

    public void setBookName(String bookName) {
        BookName = bookName;
    }

    public String getBookVersion() {
        return BookVersion;
    }

    public void setBookVersion(String bookVersion) {
        BookVersion = bookVersion;
    }

    public Integer getApplicationType() {
        return ApplicationType;
    }

    public void setApplicationType(Integer applicationType) {
        ApplicationType = applicationType;
    }

    public int getDownloadStatus() {
        return DownloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        DownloadStatus = downloadStatus;
    }


    public String getDownloadedChecksum() {
        return DownloadedChecksum;
    }

    public void setDownloadedChecksum(String downloadedChecksum) {
        DownloadedChecksum = downloadedChecksum;
    }


    public String getDownloadedDateTime() {
        return DownloadedDateTime;
    }

    public void setDownloadedDateTime(String downloadedDateTime) {
        DownloadedDateTime = downloadedDateTime;
    }

    public int getPurchased() {
        return Purchased;
    }

    public void setPurchased(int purchased) {
        Purchased = purchased;
    }

    public String getImgUrl() {
        return ImgUrl;
    }

    public void setImgUrl(String imgUrl) {
        ImgUrl = imgUrl;
    }

    public String getCdnUrl() {
        return CdnUrl;
    }

    public void setCdnUrl(String cdnURL) {
        CdnUrl = cdnURL;
    }

    public String getZipUrl() {
        return ZipUrl;
    }

    public void setZipUrl(String zipUrl) {
        ZipUrl = zipUrl;
    }

    public String getUnzippath() {
        return Unzippath;
    }

    public void setUnzippath(String unzippath) {
        Unzippath = unzippath;
    }

    public String getSplashImage() {
        return SplashImage;
    }

    public void setSplashImage(String splashImage) {
        SplashImage = splashImage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Integer getIsStatsAccessToken() {
        return isStatsAccessToken;
    }

    public void setIsStatsAccessToken(Integer statsAccessToken) {
        isStatsAccessToken = statsAccessToken;
    }


    public String getBookImageCheckSum() {
        return BookImageCheckSum;
    }

    public void setBookImageCheckSum(String bookImageCheckSum) {
        BookImageCheckSum = bookImageCheckSum;
    }

    public int getBookOrder() {
        return BookOrder;
    }

    public void setBookOrder(int bookOrder) {
        BookOrder = bookOrder;
    }

    public String getFlurryAPIKey() {
        return FlurryAPIKey;
    }

    public void setFlurryAPIKey(String flurryAPIKey) {
        FlurryAPIKey = flurryAPIKey;
    }

    public String getTitlePrice() {
        return TitlePrice;
    }

    public void setTitlePrice(String titlePrice) {
        TitlePrice = titlePrice;
    }

    public int getTitlePurchaseStatus() {
        return TitlePurchaseStatus;
    }

    public void setTitlePurchaseStatus(int titlePurchaseStatus) {
        TitlePurchaseStatus = titlePurchaseStatus;
    }

    public String getSize() {
        return Size;
    }

    public void setSize(String size) {
        Size = size;
    }

    public int getZipStatus() {
        return ZipStatus;
    }

    public void setZipStatus(int zipStatus) {
        ZipStatus = zipStatus;
    }

    public int getTitleType() {
        return TitleType;
    }

    public void setTitleType(int titleType) {
        TitleType = titleType;
    }

    /**
     * Fills gaps in this object from the row stored under the same BookID and returns this so
     * calls can be chained. pk is always taken from the row. Five text fields are copied only when
     * the local value is null or empty, so non-empty local values win. The two status codes are
     * copied only when their flag is true. With an empty BookID, or no stored row, nothing changes
     * and the object comes back as it was.
     */
    public Books updateDataFromDb(Context mContext, boolean updateDownloadStatusFromDb, boolean updateZipStatusFromDb){
        if (!TextUtils.isEmpty(getBookID())) {
            Books dbBook = LibraryDB.getLibraryDB(mContext).getBooksDao().getBookById(getBookID());
            if (dbBook != null) {
                setPk(dbBook.getPk());
                // For example, a local CdnUrl of "" and ImgUrl of "a.png" against a row holding
                // "cdn" and "b.png" ends with CdnUrl "cdn" and ImgUrl "a.png".
                if(TextUtils.isEmpty(getCdnUrl()))
                    setCdnUrl(dbBook.getCdnUrl());
                if(TextUtils.isEmpty(getImgUrl()))
                    setImgUrl(dbBook.getImgUrl());
                if(TextUtils.isEmpty(getBookImageCheckSum()))
                    setBookImageCheckSum(dbBook.getBookImageCheckSum());
                if(TextUtils.isEmpty(getDownloadedChecksum()))
                    setDownloadedChecksum(dbBook.getDownloadedChecksum());
                if(TextUtils.isEmpty(getTitlePrice()))
                    setTitlePrice(dbBook.getTitlePrice());

                // Without the flag the in-memory status is kept even when it differs from the
                // stored one, e.g. a local 0 stays 0 against a stored 2.
                if(updateDownloadStatusFromDb)
                    setDownloadStatus(dbBook.getDownloadStatus());

                if(updateZipStatusFromDb)
                    setZipStatus(dbBook.getZipStatus());
            }
        }
        return this;
    }
}
