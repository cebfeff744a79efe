/*
 * Parses an XML response with SAX into a list of UserActionData, one per EntityInstanceDTO
 * element, and records the server's CurrentGMT value. startElement raises a flag for the field
 * being read, characters appends text to that field, and endElement lowers the flag and builds an
 * entry at the end of each EntityInstanceDTO. Fields held in generic Value elements are identified
 * by the text of a preceding Entityname element. Callers read arrUserACtionList and getServerGMT
 * once parsing ends.
 */
package net.dravafen.papertrell.sociallayer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class MBActionHandler extends DefaultHandler
{
	public ArrayList<UserActionData> arrUserACtionList = new ArrayList<UserActionData>();

	private boolean isInstanceID;
	private boolean isContextKey;
	private boolean isDateModified;
	private boolean isUserID;
	private boolean isContextName;
	private boolean isEntityName;
	private boolean isDisplayName;
	private boolean insideUserValues;
	private boolean isProfileUrl;
	private boolean isGMT;

	/**
	 * Values of the entry being built; text is appended to them chunk by chunk.
	 */
	private String serverGMT = "";
	private String instanceID = "";
	private String contextKey = "";
	private String DateModified;
	private String UserID;
	private String displayName = "";
	private String profileUrl = "";
	private String contextName = "";

	/**
	 * The most recent text chunk, trimmed; startElement reads it to tell which field a Value
	 * element holds.
	 */
	private String _tmpValue = "";

	public String getServerGMT()
	{
		return serverGMT;
	}

	public void startElement(String namespaceURI, String localName, String qName,
			Attributes attributes) throws SAXException
	{
		if (localName.equalsIgnoreCase("InstanceID"))
		{
			isInstanceID = true;
		}
		else if (localName.equalsIgnoreCase("ContextKey"))
		{
			isContextKey = true;
		}
		else if (localName.equalsIgnoreCase("DateModified"))
		{
			isDateModified = true;
			DateModified = "";
		}
		else if (localName.equalsIgnoreCase("UserValues"))
		{
			insideUserValues = true;
		}
		else if (localName.equalsIgnoreCase("UserID"))
		{
			isUserID = true;
			UserID = "";
		}
		else if (localName.equalsIgnoreCase("Entityname"))
		{
			isEntityName = true;
		}
		else if (localName.equalsIgnoreCase("Value"))
		{
			// A Value is captured only after an Entityname whose text is DisplayName or
			// ProfileImageUrl; for any other name no flag is raised and the value is ignored.
			if (isEntityName)
			{
				// the preceding entity name tells which value follows
				if (_tmpValue.equalsIgnoreCase("DisplayName"))
				{
					isDisplayName = true;
					displayName = "";
				}
				else if (_tmpValue.equalsIgnoreCase("ProfileImageUrl"))
				{
					isProfileUrl = true;
					profileUrl = "";
				}
			}
		}
		else if (localName.equalsIgnoreCase("ContextName"))
		{
			isContextName = true;
		}
		else if (localName.equalsIgnoreCase("CurrentGMT"))
		{
			isGMT = true;
		}
	}

	public void endDocument() throws SAXException
	{
	}

	public void startDocument() throws SAXException
	{
	}

	public void characters(char ch[], int start, int length) throws SAXException
	{
		// A SAX parser may deliver one element's text in several calls, hence the appends. Only
		// the first raised flag, in this order, gets the chunk. DateModified, UserID and
		// displayName take raw text and are trimmed at their end tags, while the other fields
		// append already-trimmed chunks.
		_tmpValue = new String(ch, start, length).trim();

		if (isInstanceID)
		{
			instanceID += _tmpValue;
		}
		else if (isContextKey)
		{
			contextKey += _tmpValue;
		}
		else if (isDateModified)
		{
			DateModified += new String(ch, start, length);
		}
		else if (isUserID)
		{
			UserID += new String(ch, start, length);
		}
		else if (isDisplayName)
		{
			displayName += new String(ch, start, length);
		}
		else if (isProfileUrl)
		{
			profileUrl += _tmpValue;
		}
		else if (isUserID)
		{
			UserID = _tmpValue;
		}
		else if (isContextName)
		{
			contextName += new String(ch, start, length);
		}
		else if (isGMT)
		{
			// The flag is dropped right away, so only the first text chunk of CurrentGMT is kept.
			serverGMT = _tmpValue;
			isGMT = false;
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{

		if (localName.equalsIgnoreCase("EntityInstanceDTO"))
		{
			// Four fields are reset here; displayName, UserID and DateModified are reset instead
			// when their own start tags appear.
			UserActionData userEntry = new UserActionData(instanceID, contextKey, DateModified, UserID,
					displayName, profileUrl, contextName);
			contextKey = "";
			contextName = "";
			profileUrl = "";
			instanceID = "";
			arrUserACtionList.add(userEntry);
		}
		else if (localName.equalsIgnoreCase("InstanceID"))
		{
			isInstanceID = false;
		}
		else if (localName.equalsIgnoreCase("ContextKey"))
		{
			isContextKey = false;
		}
		else if (localName.equalsIgnoreCase("UserValues"))
		{
			insideUserValues = false;
		}
		else if (localName.equalsIgnoreCase("UserID"))
		{
			isUserID = false;
			UserID = UserID.trim();
		}
		else if (localName.equalsIgnoreCase("Value"))
		{
			// Ending a Value clears isEntityName, so the next Value is captured only after a new
			// Entityname.
			isEntityName = false;
			if (isDisplayName)
			{
				isDisplayName = false;
				displayName = displayName.trim();
			}
			else if (isProfileUrl)
			{
				isProfileUrl = false;
			}
		}
		else if (localName.equalsIgnoreCase("DateModified"))
		{
			isDateModified = false;
			DateModified = DateModified.trim();
		}
		else if (localName.equalsIgnoreCase("ContextName"))
		{
			isContextName = false;
		}
	}
}
