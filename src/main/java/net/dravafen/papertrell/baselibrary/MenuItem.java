/*
 * Plain data holder for a menu entry: an ordered action item, a folder of content, or a group
 * heading. Each of the three constructors fills a different set of fields and leaves the rest null
 * or 0.
 */
package net.dravafen.papertrell.baselibrary;

import java.util.ArrayList;

public class MenuItem
{	
	public int         order;	
	public String      caption;
	public String      action;
	public ArrayList<ContentData> contentlist;
	public String      groupName;
	public String folderName;
	
	public Boolean isGroup;
	public MenuItem(int order, String caption, String action) {
		this.caption = caption;
		this.action  = action;
		this.order   = order;
	}
	public MenuItem(String foldername, ArrayList<ContentData> contentList,Boolean isGroup ) {
		this.folderName = foldername;
		this.contentlist = contentList;
		this.isGroup   = isGroup;
	}
	public MenuItem(String groupname,Boolean isGroup ) {
		this.groupName = groupname;
		this.isGroup   = isGroup;
	}
	
	
}
