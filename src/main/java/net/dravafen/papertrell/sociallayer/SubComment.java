/*
 * Holds one comment for display: id, text, author display name, creation date as a string, like
 * and reply counts, and a list of nested SubComment replies, so replies form a tree.
 */
package net.dravafen.papertrell.sociallayer;

import java.util.ArrayList;

public class SubComment
{
	/**
	 * Fields are package-private, so code in this package can read them directly besides using the
	 * accessors.
	 */
	String Commentid;
	String CommentText;
	String DisplayName;
	String CreatedDate;
	int LikeCount;
	int CommentCount;
	/**
	 * The constructor replaces this default empty list with its argument, so the list is whatever
	 * the caller passed, null included.
	 */
	ArrayList<SubComment> subComments = new ArrayList<SubComment>();
	
	public SubComment(String Commentid, String CommentText, String DisplayName, String CreatedDate, int LikeCount, int CommentCount, ArrayList<SubComment> subComments)
	{
		this.Commentid = Commentid;
		this.CommentText = CommentText;
		this.DisplayName = DisplayName;
		this.CreatedDate = CreatedDate;
		this.LikeCount = LikeCount;
		this.CommentCount = CommentCount;
		this.subComments = subComments;
	}
	
	//getters and setters
	public void setCommentid (String Commentid)
	{
		this.Commentid = Commentid;
	}	
	public String getCommentid()
	{
		return Commentid;
	}
	public void setCommentText (String CommentText)
	{
		this.CommentText = CommentText;
	}	
	public String getCommentText()
	{
		return CommentText;
	}
	public void setDisplayName (String DisplayName)
	{
		this.DisplayName = DisplayName;
	}
	public String getDisplayName()
	{
		return DisplayName;
	}
	public void setCreatedDate (String CreatedDate)
	{
		this.CreatedDate = CreatedDate;
	}
	public String getCreatedDate()
	{
		return CreatedDate;
	}
	public void setLikeCount (int LikeCount)
	{
		this.LikeCount = LikeCount;
	}
	public int getLikeCount()
	{
		return LikeCount;
	}
	public void setCommentCount (int CommentCount)
	{
		this.CommentCount = CommentCount;
	}
	public int getCommentCount()
	{
		return CommentCount;
	}
}
