/*
 * Holds one push notification's title, message, navigation URL and sound file, set by either
 * constructor. The badge count stays 0 unless the five-argument constructor or setBadge sets it,
 * and the image URL stays null unless setImageUrl is called. Getters and setters read and replace
 * fields without checks, and the package-private fields can also be written directly by code in
 * the same package.
 */
package net.dravafen.papertrell.baselibrary;

public class PushNotificationObject {

    String title, message, navigate_url, soundFile, imageUrl;

    int badge = 0;

    public PushNotificationObject(String title, String message, String navigate_url, String soundFile) {
        super();
        this.title = title;
        this.message = message;
        this.navigate_url = navigate_url;
        this.soundFile = soundFile;
    }

    /**
     * Same as the four-argument constructor plus the badge, which is stored as given with no range
     * check, so a negative count is kept.
     */
    public PushNotificationObject(String title, String message, String navigate_url, String soundFile, int badge) {
        super();
        this.title = title;
        this.message = message;
        this.navigate_url = navigate_url;
        this.soundFile = soundFile;
        this.badge = badge;
    }

    public void setImageUrl(String imageUrl){
        this.imageUrl = imageUrl;
    }

    public String getImageUrl(){
        return this.imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNavigate_url() {
        return navigate_url;
    }

    public void setNavigate_url(String navigate_url) {
        this.navigate_url = navigate_url;
    }

    public String getSoundFile() {
        return soundFile;
    }

    public void setSoundFile(String soundFile) {
        this.soundFile = soundFile;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }
}
