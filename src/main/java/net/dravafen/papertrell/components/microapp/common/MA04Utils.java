/*
 * Turns checklist definitions, read from an XML file under the SD card path or from JSON method
 * payloads, into MA04ExternalData entries. Each entry pairs an optional group attribute map with
 * item attribute maps. storeData then writes these as rows of MA04.MA04_TABLE_NAME and records a
 * version in settings. Both parsers clear and refill one static list and return that same
 * instance, so a later parse empties a list an earlier caller still holds. Only name, uid,
 * canedit, candelete and ischecked attributes are kept, and every value except name is
 * upper-cased.
 */
package net.dravafen.papertrell.components.microapp.common;

import android.content.ContentValues;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.components.microapp.MA04;
import net.dravafen.papertrell.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MA04Utils
{

	public static final String METHOD_ADD_ITEM = "addItem";
	public static final String METHOD_ADD_GROUP = "addGroup";
	public static final String METHOD_CEHCK_ITEM = "checkItem";
	public static final String METHOD_UNCHECK_ITEM = "uncheckItem";
	public static final String METHOD_CEHCK_ITEMS = "checkItems";
	public static final String METHOD_UPDATE_ITEM = "updateItem";
	public static final String METHOD_UPDATE_GROUP = "updateGroup";
	public static final String METHOD_UNCHECK_ITEMS = "uncheckItems";
	/**
	 * Shared result list: cleared at the start of each parse and returned itself rather than a
	 * copy.
	 */
	private static ArrayList<MA04ExternalData> arrCheckListXMLData = new ArrayList<MA04ExternalData>();
	/**
	 * Group map currently being filled; setCheckListData reads its uid to stamp GroupID on the
	 * items that follow.
	 */
	private static HashMap<String, String> mapCurrGroup;
	
	/**
	 * Any exception is printed and swallowed, so the caller gets whatever entries were collected
	 * before the failure, or an empty list if the file could not be read.
	 */
	public static ArrayList<MA04ExternalData> parseCheckListXML(String strCheckListXMLPath)
	{
		arrCheckListXMLData.clear();
		
		File file = new File(FileUtils.getSDCardPathOf(strCheckListXMLPath));

		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// keep external entities out of the parsed document
				domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e)
			{
				// the parser does not support these features
			}
			DocumentBuilder builder = domFactory.newDocumentBuilder();
            Document doc = builder.parse(file);
            Node rootNode = doc;
            NodeList rootNodeChilds = rootNode.getChildNodes();
            setCheckListData(rootNodeChilds);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return arrCheckListXMLData;
	}
	
	/**
	 * Only addItem and addGroup are handled; any other method name returns the cleared, empty
	 * list. A missing required key throws JSONException to the caller.
	 */
	public static ArrayList<MA04ExternalData> parseCheckListJson(String strFunctionName, JSONObject json) throws JSONException
	{
		arrCheckListXMLData.clear();
		
		if (strFunctionName.equalsIgnoreCase(METHOD_ADD_ITEM))
		{
			String strGroupID = json.getString("groupID");
			ArrayList<HashMap<String, String>> arrJsonItems = parseJsonItems(json.getJSONObject("items"), strGroupID);
			// addItem yields one entry with a null group, so storeData inserts only its items,
			// each carrying the given groupID as GroupID.
			arrCheckListXMLData.add(new MA04ExternalData(null, arrJsonItems)); 
			
		}else if(strFunctionName.equalsIgnoreCase(METHOD_ADD_GROUP))
		{
			// The parent groupID is optional; when it is non-empty, it becomes each new group's
			// GroupID.
			String strGroupID = json.has("groupID") ? json.getString("groupID") : "";
			JSONArray groups = json.getJSONObject("groups").getJSONArray("group");
			int length = groups.length();
			for(int iCount =0; iCount<length; iCount++)
			{
				JSONObject group = groups.getJSONObject(iCount);
				mapCurrGroup = convertJsonAttrToHash(group, strGroupID);
				// Items of each new group are tied to that group's UID or uid key.
				ArrayList<HashMap<String, String>> arrJsonItems = parseJsonItems(group.getJSONObject("items"), getUid(mapCurrGroup));
				arrCheckListXMLData.add(new MA04ExternalData(mapCurrGroup, arrJsonItems));
			}
		}
		return arrCheckListXMLData;
	}

	private static ArrayList<HashMap<String, String>> parseJsonItems(JSONObject jsonObject, String strGroupID) throws JSONException
	{
		ArrayList<HashMap<String, String>> arrItemsHash = new ArrayList<HashMap<String,String>>();
		JSONArray items = jsonObject.getJSONArray("item");
		int length = items.length();
		for(int iInnerCount = 0; iInnerCount<length; iInnerCount++)
		{
			JSONObject itemJson = items.getJSONObject(iInnerCount);
			HashMap<String, String> mapCurrItem = convertJsonAttrToHash(itemJson, strGroupID);
			arrItemsHash.add(mapCurrItem);
		}
		return arrItemsHash;
	}
	
	/**
	 * Depth-first walk. A group element opens a new entry, and its children are walked while it is
	 * current. An item is appended to the most recent entry, so an item after a group element but
	 * before the next one still joins that group. An item seen before any group makes get(size-1)
	 * throw, and parseCheckListXML catches this, ending the parse.
	 */
	private static void setCheckListData(NodeList nodelist)
	{
		for (int i = 0; i < nodelist.getLength(); i++)
		{
			// get the current node
			Node node = nodelist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				String strCurrentNodeName = node.getNodeName();
				if (strCurrentNodeName.equals("group"))
				{
					mapCurrGroup = convertAttrToHash(node.getAttributes());
					arrCheckListXMLData.add(new MA04ExternalData(mapCurrGroup, new ArrayList<HashMap<String,String>>()));
					setCheckListData(node.getChildNodes());
				} else if (strCurrentNodeName.equals("item"))
				{
					HashMap<String, String> mapCurrItem = convertAttrToHash(node.getAttributes());
					arrCheckListXMLData.get(arrCheckListXMLData.size()-1).arrItems.add(mapCurrItem);
					// GroupID comes from the lower-case uid key that convertAttrToHash produces; a
					// group without a uid attribute gives its items a null GroupID.
					mapCurrItem.put("GroupID", mapCurrGroup.get("uid"));
				} else
				{
					setCheckListData(node.getChildNodes());
				}
			} else if (node.hasChildNodes())
			{
				setCheckListData(node.getChildNodes());
			}
		}
	}
	
	/**
	 * Returns only the result of the last group insert; item insert results are ignored. A list
	 * with no group maps, such as an addItem result, returns false. The version is written after
	 * all rows whatever the outcome.
	 */
	public static boolean storeData(ArrayList<MA04ExternalData> arrData, String strVersion, DBProcessor dbManager)
	{
		boolean status = false;
		int arrCheckListXMLDatasize = arrData.size();
		for(int iCount = 0; iCount<arrCheckListXMLDatasize; iCount++)
		{
			MA04ExternalData currData = arrData.get(iCount);
			HashMap<String,String> mapCurrGroup = currData.mapGroup;
			if(mapCurrGroup != null)
			{
				mapCurrGroup.put("IsGroup", "TRUE");
				status = insertDataToDB(mapCurrGroup, dbManager);
			}
			
			ArrayList<HashMap<String, String>> arrCurrGroupItems = currData.arrItems;
			int arrCurrGroupItemsSize = arrCurrGroupItems.size();
			for(int jCount = 0; jCount<arrCurrGroupItemsSize; jCount++)
			{
				HashMap<String, String> mapCurrItem = arrCurrGroupItems.get(jCount);
				insertDataToDB(mapCurrItem, dbManager);
			}
		}
		
		updateCheckListVersion(strVersion, dbManager);
		return status;
	}
	
	/**
	 * Tries to insert the version as a new settings row; on a negative insert result, it updates
	 * the value of the existing MA04.VERSION_KEY row instead.
	 */
	private static void updateCheckListVersion(String strVersion, DBProcessor dbManager)
	{
		long status = 0;
		ContentValues arrCVValues = new ContentValues();
		arrCVValues.put("key", MA04.VERSION_KEY);
		arrCVValues.put("value", strVersion);
		status = dbManager.insert("settings", null, arrCVValues);
		if(status < 0)
		{
			String sql = "update settings set 'value' = '" + escapeSql(strVersion) + "' where key ='" + MA04.VERSION_KEY + "'";
			dbManager.executeDBManagement(sql);
		}
	}
	
	/**
	 * Builds one INSERT from the map, walking it once so columns and values stay paired. For
	 * example, {uid=A1, name=O'Neil} gives insert into 'T' ('uid','name') values
	 * ('A1','O''Neil'), with column order following the HashMap. A null value is appended as the
	 * text null.
	 */
	private static boolean insertDataToDB(HashMap<String,String> mapData,DBProcessor dbProcessor)
	{
		StringBuilder strbColumn = new StringBuilder("(");
		StringBuilder strbValues = new StringBuilder("(");
		for (Map.Entry<String, String> entry : mapData.entrySet()) {
			strbColumn.append("'").append(entry.getKey()).append("',");
			strbValues.append("'").append(escapeSql(entry.getValue())).append("',");
		}
		strbColumn.deleteCharAt(strbColumn.length() - 1);
		strbValues.deleteCharAt(strbValues.length() - 1);
		strbColumn.append(")");
		strbValues.append(")");

		StringBuilder strbSql = new StringBuilder("insert into '").append(MA04.MA04_TABLE_NAME).append("' ").append(strbColumn).append(" values  ").append(strbValues);
		return dbProcessor.executeDBManagement(strbSql.toString());
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}

	// Returns the identifier stored under either the upper-case or the lower-case key
	private static String getUid(HashMap<String, String> map)
	{
		String uid = map.get("UID");
		return (uid == null || uid.equals("")) ? map.get("uid") : uid;
	}

	/**
	 * Keeps whitelisted keys with their original spelling, so a key spelled "Uid" is stored but
	 * not seen by getUid. Example: {"Name":"Milk","canEdit":"true","Color":"red"} with group G1
	 * gives {GroupID=G1, Name=Milk, canEdit=TRUE, uid=random UUID}.
	 */
	private static HashMap<String, String> convertJsonAttrToHash(JSONObject currGroup, String strGroupID) throws JSONException
	{
		boolean isGroup = strGroupID != null && !strGroupID.equals("");
		HashMap<String,String> mapData = new HashMap<String,String>();
		JSONObject jObjAttr = currGroup.getJSONObject("@attributes");
		if(isGroup)
		{
			mapData.put("GroupID", strGroupID);
		}
		Iterator<String> iterKeys = jObjAttr.keys();
		while(iterKeys.hasNext())
		{
			String strCurrKey = iterKeys.next();
			if(jObjAttr.has(strCurrKey))
			{
				String value = jObjAttr.getString(strCurrKey);	
				
				if(strCurrKey.equalsIgnoreCase("name") || strCurrKey.equalsIgnoreCase("uid") || strCurrKey.equalsIgnoreCase("canedit") || strCurrKey.equalsIgnoreCase("candelete") || strCurrKey.equalsIgnoreCase("ischecked")) 
				{				
					if(!strCurrKey.equalsIgnoreCase("name"))
					{
						value = value.toUpperCase();
					}
					mapData.put(strCurrKey, value);
				}
			}
		}
		
		String uid = getUid(mapData);
		
		// Without a UID or uid key, a random UUID is stored so the row still has an identifier.
		if(uid == null || uid.equals(""))
		{
			UUID generateuid = UUID.randomUUID();
			mapData.put("uid", generateuid.toString());
		}
		return mapData;		
	}

	/**
	 * Unlike the JSON path, this lower-cases names before the whitelist check and adds no GroupID
	 * or generated uid; UID="ab12" Color="red" yields {uid=AB12}.
	 */
	private static HashMap<String, String> convertAttrToHash(NamedNodeMap namedNodeMap)
	{
		HashMap<String, String> hashData = new HashMap<String, String>();

		for (int attribCnt = 0; attribCnt < namedNodeMap.getLength(); attribCnt++)
		{
			String strAttrVal = namedNodeMap.item(attribCnt).getNodeValue();
			String strAttrName = namedNodeMap.item(attribCnt).getNodeName();
			strAttrName = strAttrName.toLowerCase();
			String strAttrValuePair;
			
			if(strAttrName.equals("name") || strAttrName.equals("uid") || strAttrName.equals("canedit") || strAttrName.equals("candelete") || strAttrName.equals("ischecked")) 
			{				
				if(!strAttrName.equals("name"))
				{
					strAttrVal = strAttrVal.toUpperCase();
				}
				strAttrValuePair = strAttrVal;				
			}
			else
			{
				continue;
			}
			
			hashData.put(strAttrName, strAttrValuePair);
		}
		
		return hashData;

	}
	
}
