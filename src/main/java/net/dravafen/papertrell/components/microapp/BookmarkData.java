/*
 * Holds one bookmark's title, subtitle, internal link, timestamp and owning ids as public strings,
 * with the group, edit and delete flags also kept as strings rather than booleans.
 */
package net.dravafen.papertrell.components.microapp;

public class BookmarkData {
    public String bookmarkTitle;
    public String bookmarkSubTitle;
    public String papertrellInternalLink;
    public String bookmarkDateTime;
    public String uID;
    public String componentID;
    public String canEdit;
    public String canDelete;
    public String isGroup;
    public String groupID;

    /**
     * Parameters come in a different order from the fields: isGroup and groupID precede canDelete,
     * then canEdit, and the date-time comes last.
     */
    public BookmarkData(String uID, String componentID, String bookmarkTitle, String bookmarkSubTitle, String papertrellInternalLink, String isGroup, String groupID, String canDelete, String canEdit, String bookmarkDateTime) {
        this.uID = uID;
        this.componentID = componentID;
        this.bookmarkTitle = bookmarkTitle;
        this.bookmarkSubTitle = bookmarkSubTitle;
        this.papertrellInternalLink = papertrellInternalLink;
        this.isGroup = isGroup;
        this.groupID = groupID;
        this.canDelete = canDelete;
        this.canEdit = canEdit;
        this.bookmarkDateTime=bookmarkDateTime;
    }
}
