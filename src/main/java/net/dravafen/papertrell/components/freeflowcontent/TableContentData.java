/*
 * Mutable row with public fields. The constructor used decides which set of fields is filled, and
 * the other set stays null.
 */
package net.dravafen.papertrell.components.freeflowcontent;

/**
 * One row of the FF05 overlay: a table-of-contents entry (title, src) or a saved bookmark.
 */
public class TableContentData {

	public String title;
	public String src;

	public String bookmarktitle;
	public String bookmarktext;
	public String bookmarktime;
	public String bookmarklocation;
	public String bookmarkcomponentId;
	/**
	 * Boxed Float, so a row built as a contents entry has null here rather than 0.
	 */
	public Float bookmarkpercent;

	public TableContentData(String title, String src) {
		this.title = title;
		this.src = src;
	}

	public TableContentData(String bookmarktitle, String bookmarktext,
			String bookmarktime, String bookmarklocation,
			String bookmarkcomponentId, Float bookmarkpercent) {
		this.bookmarktitle = bookmarktitle;
		this.bookmarktext = bookmarktext;
		this.bookmarktime = bookmarktime;
		this.bookmarklocation = bookmarklocation;
		this.bookmarkcomponentId = bookmarkcomponentId;
		this.bookmarkpercent = bookmarkpercent;
	}
}
