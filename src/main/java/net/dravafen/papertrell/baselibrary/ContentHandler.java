/*
 * SAX handler that turns a content XML document into ContentData entries and, for folder elements,
 * MenuItem groups. When includeFolder is true, each group or folder start swaps in a fresh
 * contentlist, item and page elements append to the current list, and each folder end wraps that
 * list in a MenuItem. setIncludeFolder must be called before parsing to change the default of
 * true.
 */
package net.dravafen.papertrell.baselibrary;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ContentHandler extends DefaultHandler {
 
    ArrayList<ContentData> contentlist = new ArrayList<ContentData>();
    ArrayList<MenuItem> menuItemlist = new ArrayList<MenuItem>();
    String foldername = "";
    String groupname = "";
    MenuItem menuItem;
    ContentData content;
    private Boolean includeFolder = true;
    ArrayList<HashMap<String, String>> contentData;
    public void setIncludeFolder( Boolean value){
        this.includeFolder = value;
    }
    /**
     * Returns the list filled last, so after a document with folders it holds only the final
     * folder's entries; earlier ones live in their MenuItems.
     */
    public ArrayList<ContentData> getContentData() {
        return contentlist;
    }
 
    public ArrayList<MenuItem> getParsedData() {
        return menuItemlist;
    }
 
    @Override
    public void startDocument() throws SAXException {
        contentData = new ArrayList<HashMap<String, String>>();
    }
 
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
    	
    	String duration = "";
        String UID = "";
        String checksum = "";
        String thumbNail = "";
    	
    	// With includeFolder off, a group only becomes a group ContentData held in content, and
    	// items keep going into the same list.
    	if (localName.equalsIgnoreCase("group")) {
    		groupname = atts.getValue("name");
    		if(includeFolder){
    			foldername = atts.getValue("name");
                contentlist = new ArrayList<ContentData>();
    		} else{
    			content = new ContentData(groupname,true);
    		}
        } else if (localName.equalsIgnoreCase("folder")) {
            if(includeFolder){
            	foldername = atts.getValue("name");
                contentlist = new ArrayList<ContentData>();
            }            
        } else if(localName.equalsIgnoreCase("item") || localName.equalsIgnoreCase("video") || localName.equalsIgnoreCase("audio")){
            if(localName.equalsIgnoreCase("item")){
                int order = 0;
                // A missing or non-numeric order makes parseInt throw, which falls back to 0.
                try{
                    order  =Integer.parseInt(atts.getValue("order"));
                }catch( Exception e){
                    order = 0;
                }

            duration = "";
                // getValue returns null rather than throwing for an absent attribute, so duration,
                // UID and checksum can end up null instead of empty.
                try{
                    duration = atts.getValue("duration");
                }catch( Exception e){
                    duration = "";
                }

                UID = "";
                try{
                    UID = atts.getValue("UID");
                }catch( Exception e){
                    UID = "";
                }
                
                checksum = "";
                 try{
                    checksum = atts.getValue("checksum");
                }catch( Exception e){
                    checksum = "";
                }

                // An empty or missing thumbnail falls back to the albumart attribute.
                thumbNail = atts.getValue("thumbnail");
                if (TextUtils.isEmpty(thumbNail)) {
                    thumbNail = atts.getValue("albumart");
                }
                
                contentlist.add(new ContentData(atts.getValue("caption"), atts.getValue("subcaption"), atts.getValue("url"), atts.getValue("height"), atts.getValue("width"),thumbNail,atts.getValue("downloadurl"), order,duration,UID,checksum));
                
            }
        } else if(localName.equalsIgnoreCase("page")){
            int order = 0;
			try{
			    order  =Integer.parseInt(atts.getValue("order"));
			}catch( Exception e){
			    order = 0;
			}
        	
            // Pages become menu-style entries built from name, url and order.
            contentlist.add(new ContentData(atts.getValue("name"), atts.getValue("url"), order));
        }
    }
 
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Only folder ends close a group; a group element's entries are never wrapped in a
        // MenuItem.
        if (localName.equalsIgnoreCase("folder")){
            if(includeFolder){
                menuItem = new MenuItem(foldername,contentlist,false);
                menuItemlist.add(menuItem);
            }            
        }
    }
 
    @Override
    public void endDocument() throws SAXException {
        // Nothing to do
    }
 
}
