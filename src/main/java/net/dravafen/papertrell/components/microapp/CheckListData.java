/*
 * Holds one checklist entry's name, id, group and flags, with each flag stored as a "TRUE" or
 * "FALSE" string.
 */
package net.dravafen.papertrell.components.microapp;

public class CheckListData {

	public String name;
	public String isGroup;
	public String UID;
	public String isChecked;
	public String groupID;
	public String canEdit;
	public String canDelete;

	/**
	 * A new entry defaults to unchecked, editable, deletable and not a group, and groupID is left
	 * null.
	 */
	public CheckListData(String UID, String name) {
		this.isChecked = "FALSE";
		this.canEdit = "TRUE";
		this.canDelete= "TRUE";
		this.isGroup= "FALSE";
		this.UID = UID;
		this.name = name;
	}

	public CheckListData(String UID, String name, String groupID, String isChecked, String canEdit, String canDelete, String isGroup) {
		this.UID = UID;
		this.name = name;
		this.groupID = groupID;
		this.isChecked = isChecked;
		this.canEdit = canEdit;
		this.canDelete= canDelete;
		this.isGroup= isGroup;
	}


}
