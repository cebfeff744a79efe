/*
 * Turns a book's preset file into a list of text maps and writes them into the MA07 table.
 * parseMorseCodeXML resolves the path, parses the file with DOM and walks the tree through
 * collectPresets. storeData then replaces the book presets in the table and records the version in
 * settings. Every map uses the single key "text", which storeData reads back.
 */
package net.dravafen.papertrell.components.microapp.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.components.microapp.MA07;
import net.dravafen.papertrell.utils.FileUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the Morse code presets a book ships and stores them in the MA07 table.
 */
public class MA07Utils
{
	/** Key of each parsed preset's message text. */
	private static final String KEY_TEXT = "text";

	/**
	 * Parses the preset file at the given book-relative path. A preset is any element with a
	 * "text" attribute, or an "item" or "preset" element holding the message as its text, e.g.
	 * &lt;presets&gt;&lt;item text="SOS"/&gt;&lt;preset&gt;HELLO&lt;/preset&gt;&lt;/presets&gt;. Empty messages are
	 * skipped. On a read or parse error the presets found so far are returned.
	 */
	public static ArrayList<HashMap<String, String>> parseMorseCodeXML(String strMorseCodeXMLPath)
	{
		ArrayList<HashMap<String, String>> arrPresets = new ArrayList<HashMap<String, String>>();
		// A null path gives an empty list.
		if (strMorseCodeXMLPath == null)
		{
			return arrPresets;
		}

		// The book-relative path is resolved through FileUtils.getSDCardPathOf before parsing.
		File file = new File(FileUtils.getSDCardPathOf(strMorseCodeXMLPath));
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
			// The walk starts at the document's children, so the root element itself can be a
			// preset.
			collectPresets(doc.getChildNodes(), arrPresets);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return arrPresets;
	}

	private static void collectPresets(NodeList nodeList, ArrayList<HashMap<String, String>> arrPresets)
	{
		for (int i = 0; i < nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			// Text, comment and other non-element nodes are passed over.
			if (node.getNodeType() != Node.ELEMENT_NODE)
			{
				continue;
			}

			Element element = (Element) node;
			String text = null;
			// The attribute wins over element text. An element with an empty or blank text
			// attribute falls through to its children.
			if (element.hasAttribute(KEY_TEXT))
			{
				text = element.getAttribute(KEY_TEXT);
			} else if ((element.getNodeName().equalsIgnoreCase("item") || element.getNodeName().equalsIgnoreCase("preset"))
					&& !hasChildElements(element))
			{
				// Only a leaf item or preset element is read as text. One with child elements is
				// searched instead, so an item that holds a preset element with text A yields A
				// once.
				text = element.getTextContent();
			}

			if (text != null && !text.trim().equals(""))
			{
				HashMap<String, String> mapPreset = new HashMap<String, String>();
				// Stored trimmed, so "  SOS " becomes "SOS".
				mapPreset.put(KEY_TEXT, text.trim());
				arrPresets.add(mapPreset);
			} else
			{
				collectPresets(element.getChildNodes(), arrPresets);
			}
		}
	}

	private static boolean hasChildElements(Element element)
	{
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the book's presets (the rows marked editable 'false') with the given ones and
	 * records the version under MA07.VERSION_KEY in the settings table. Presets the user saved
	 * are kept.
	 */
	public static void storeData(ArrayList<HashMap<String, String>> arrPresets, String strVersion, DBProcessor dbManager)
	{
		// Opens the database if needed and leaves it open for the caller.
		dbManager.openDbIfClosed();
		SQLiteDatabase db = dbManager.getDatabaseObject();
		if (db == null)
		{
			return;
		}

		// Matches the same text 'false' that the inserts below write, so a repeated call replaces
		// rather than duplicates the book presets.
		db.delete("'" + MA07.MA07_TABLE_NAME + "'", "editable = ?", new String[] { "false" });

		for (HashMap<String, String> mapPreset : arrPresets)
		{
			ContentValues values = new ContentValues();
			values.put("text", mapPreset.get(KEY_TEXT));
			values.put("editable", "false");
			dbManager.insert("'" + MA07.MA07_TABLE_NAME + "'", null, values);
		}

		ContentValues versionValues = new ContentValues();
		versionValues.put("value", strVersion);
		// Tries an update first; when no row has the key, the value is inserted together with the
		// key.
		if (db.update("settings", versionValues, "key = ?", new String[] { MA07.VERSION_KEY }) <= 0)
		{
			versionValues.put("key", MA07.VERSION_KEY);
			dbManager.insert("settings", null, versionValues);
		}
	}
}
