/*
 * Holds the data for one comment: text, author display name, date, like and reply counts, id,
 * nested sub-comments, context key and name, profile image URL, parent id and an author flag. The
 * full constructor fills every field except BookmarkTitle and the single SubComment, which only
 * their setters fill. contextKey, contextName, profileImageUrl and the SubComments list have no
 * setters. The no-argument constructor leaves strings null, counts at 0, the flag false and the
 * list empty.
 */
package net.dravafen.papertrell.sociallayer;

import java.util.ArrayList;

public class CommentListData {
    private String CommentText;										//comment which users provides
    private String BookmarkTitle;									//Bookmark Title of comment
    private String DisplayName;										//Displayname which user is entered for commenting
    private String CreatedDate;									//Date of comment posting
    private int LikeCount = 0; 											//Likecount of commenting
    private int CommentCount = 0;
    private String Commentid;
    /**
     * A single sub-comment set separately from the SubComments list; setting one does not change
     * the other.
     */
    private SubComment SubComment;
    private String contextKey;
    private String contextName;
    private String profileImageUrl;
    private String instanceParentId;

    private boolean isAuthorValue;

    public boolean isAuthorValue() {
        return isAuthorValue;
    }

    public void setAuthorValue(boolean isAuthorValue) {
        this.isAuthorValue = isAuthorValue;
    }

    /**
     * Starts as an empty list; the full constructor replaces it with the caller's list reference,
     * so a null argument leaves it null.
     */
    private ArrayList<SubComment> SubComments = new ArrayList<>();

    public CommentListData() {
    }

    /**
     * Parameter order matters: the id comes first, and the two ints are likes and then replies.
     */
    public CommentListData(String commentId, String commentText, String displayName, String createdDate, int likeCount, int commentCount, ArrayList<SubComment> arraysubcomment, String contextKey, String contextName, String profileImageUrl, String instanceParentId, boolean isAuthorValue) {
        setCommentid(commentId);
        setCommentText(commentText);
        setDisplayName(displayName);
        setCreatedDate(createdDate);
        setLikeCount(likeCount);
        setCommentCount(commentCount);
        this.Commentid = commentId;
        this.SubComments = arraysubcomment;
        this.contextKey = contextKey;
        this.contextName = contextName;
        this.profileImageUrl = profileImageUrl;
        this.instanceParentId = instanceParentId;
        this.isAuthorValue = isAuthorValue;
    }


    public void setCommentid(String p_commentid) {
        this.Commentid = p_commentid;
    }

    public String getCommentid() {
        return Commentid;
    }

    public void setCommentText(String p_commenttext) {
        this.CommentText = p_commenttext;
    }
    
    public String getInstanceParentId() {
		return instanceParentId;
	}

	public void setInstanceParentId(String instanceParentId) {
		this.instanceParentId = instanceParentId;
	}

	public String getCommentText() {
        return CommentText;
    }

    public void setBookmarkTitle(String p_bookmarktitle) {
        this.BookmarkTitle = p_bookmarktitle;
    }

    public String getBookmarkTitle() {
        return BookmarkTitle;
    }

    public void setDisplayName(String p_displayname) {
        this.DisplayName = p_displayname;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setCreatedDate(String p_createddate) {
        this.CreatedDate = p_createddate;
    }

    public String getCreatedDate() {
        return CreatedDate;
    }

    public void setLikeCount(int p_likecount) {
        this.LikeCount = p_likecount;
    }

    public int getLikeCount() {
        return LikeCount;
    }

    public void setCommentCount(int p_commentcount) {
        this.CommentCount = p_commentcount;
    }

    public int getCommentCount() {
        return CommentCount;
    }

    public void setSubComment(SubComment p_subcomment) {
        this.SubComment = p_subcomment;
    }

    public net.dravafen.papertrell.sociallayer.SubComment getSubComment() {
        return SubComment;
    }

    public String getContextKey() {
        return contextKey;
    }

    public String getContextName() {
        return contextName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
