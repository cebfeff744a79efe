/*
 * Bundles one group's attribute map with its item maps; both are public, held by reference and
 * carry no logic.
 */
package net.dravafen.papertrell.components.microapp.common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One checklist group read from a checklist file or a script call, with its items. A null group
 * means the items belong to a group that already exists.
 */
public class MA04ExternalData
{
	public HashMap<String, String> mapGroup;
	public ArrayList<HashMap<String, String>> arrItems;

	public MA04ExternalData(HashMap<String, String> mapGroup, ArrayList<HashMap<String, String>> arrItems)
	{
		this.mapGroup = mapGroup;
		this.arrItems = arrItems;
	}
}
