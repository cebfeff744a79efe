/*
 * Holds one menu entry: its caption, target action or internal link, parameters, nesting level
 * and, for structured entries, the data id, data source and guid. The shorter full constructor
 * delegates to the longer one with level 1, so entries are items unless a group level is given.
 * MN04 indents and styles rows by that level.
 */
package net.dravafen.papertrell.components.menu;

public class MenuList {
	public String caption, action, iconImage,bgImage,captionBackground, actionParams,internalLink,xmlFile;
	public int order,level;
	public boolean isGenerated=false;
	public String dataSrc="",dataId="",guID="";

	public MenuList()
	{
		this.actionParams = null;
	}

	public MenuList(int sequence, String menuCaption, String imageUrl,
			String templateName, boolean isStructured , String dataSrc, String dataId, String guID,
			String actionparams,String intLink, String xmlFl)
	{
		// Level 1 marks a plain item, while level 0 marks a group heading.
		this(sequence, menuCaption, imageUrl, templateName, isStructured, dataSrc, dataId, guID, actionparams, intLink, xmlFl, 1);
	}
		
	public MenuList(int sequence, String menuCaption, String imageUrl,
			String templateName, boolean isStructured , String dataSrc, String dataId, String guID,
			String actionparams,String intLink, String xmlFl, int groupLevel)
	{

		this.caption = menuCaption;
		this.action = templateName;
		this.iconImage = imageUrl;
		this.order = sequence;
		this.isGenerated = isStructured;
		this.dataSrc = dataSrc;
		this.dataId = dataId;
		this.guID = guID;
		this.actionParams=actionparams;
		this.internalLink=intLink;
		this.xmlFile=xmlFl;
		this.level = groupLevel;
	}
	
	
}
