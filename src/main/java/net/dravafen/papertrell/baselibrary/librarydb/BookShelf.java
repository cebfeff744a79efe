/*
 * Holds one bookshelf record: its id, a downloaded checksum, an access token, a numeric
 * subscription status, and subscription start and expiry dates kept as strings. BookShelfDao_Impl
 * writes these getters to, and fills these setters from, table columns of the same names.
 */
package net.dravafen.papertrell.baselibrary.librarydb;

public class BookShelf {
    /**
     * The key that the DAO's delete, update and lookup match rows on.
     */
    private String BookShelfId;


    private String DownloadedChecksum;


    private String AccessToken;

    /**
     * A primitive int, so it is 0 until set and is always written to the table as a number, never
     * as NULL.
     */
    private int SubscriptionStatus;

    private String SubscriptionExpiryDate;

    private String SubscriptionStartDate;

    public String getBookShelfId() {
        return BookShelfId;
    }

    public void setBookShelfId(String bookShelfId) {
        BookShelfId = bookShelfId;
    }

    public String getDownloadedChecksum() {
        return DownloadedChecksum;
    }

    public void setDownloadedChecksum(String downloadedChecksum) {
        DownloadedChecksum = downloadedChecksum;
    }

    public String getAccessToken() {
        return AccessToken;
    }

    public void setAccessToken(String accessToken) {
        AccessToken = accessToken;
    }

    public int getSubscriptionStatus() {
        return SubscriptionStatus;
    }

    public void setSubscriptionStatus(int subscriptionStatus) {
        SubscriptionStatus = subscriptionStatus;
    }

    public String getSubscriptionExpiryDate() {
        return SubscriptionExpiryDate;
    }

    public void setSubscriptionExpiryDate(String subscriptionExpiryDate) {
        SubscriptionExpiryDate = subscriptionExpiryDate;
    }

    public String getSubscriptionStartDate() {
        return SubscriptionStartDate;
    }

    public void setSubscriptionStartDate(String subscriptionStartDate) {
        SubscriptionStartDate = subscriptionStartDate;
    }
}
