/*
 * Two statics shared by the reader and its overlay: the bookmark table name and the database
 * processor, which stays null until the reader assigns it.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import net.dravafen.papertrell.baselibrary.DBProcessor;

/**
 * Template FF05, the paged reader. Only the part its contents/bookmarks overlay
 * (FF05TableContent) reads is here: the bookmark table (Location, ChapterTitle, BookmarkText,
 * ComponentId, Percent, DateTime in ms) and the database holding it, which the reader opens
 * before it starts the overlay.
 */
public class FF05 {

	public static String FF05_TABLE_NAME = "FF05_Bookmarks";

	public static DBProcessor dbProcessor;
}
