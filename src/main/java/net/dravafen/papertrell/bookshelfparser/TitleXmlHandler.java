/*
 * A SAX handler that turns a titles XML document into a LinkedHashMap of TitleObject keyed by
 * title id, in document order. Text of each child element is buffered and stored in a pending
 * field when that element ends. When a Title element ends, one TitleObject is built from the
 * pending fields and merged with stored download state from the map given to the constructor, then
 * the fields are reset. getTitles is read after parsing ends.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.utils.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TitleXmlHandler extends DefaultHandler{

	/**
	 * Null until startDocument, so getTitles returns null before a parse starts.
	 */
	private LinkedHashMap<String, TitleObject> mapTitles = null;
	/**
	 * Keyed by title id to a numeric download status string. Keys of the form id + "_zipstatus"
	 * and id + "_checksum" hold the zip status and the stored book checksum.
	 */
	private HashMap<String, String> mapBooksFromDB = null;

	/**
	 * Collects text across several characters callbacks and is emptied at every end tag. Text read
	 * before a child's start tag also ends up in that child's value, which is why values are
	 * trimmed.
	 */
	private StringBuffer curCharValue = new StringBuffer();

	private String titleID = "";
	private String titleName = null;
	private String titleImage = null;
	private String cdnTitleImage = null;
	private String titleAuthorName = null;
	private String productIdentifier = null;
	private String bookChecksum = null;
	private String imageChecksum = null;
	private String isSampleTitleExist = null;
	private String price = null;
	private String listPrice = null;
	private String titleSubscribedPrice = null;
	private int titlePurchaseStatus;
	private int purchasedUnderSubscription;
	/**
	 * Each built TitleObject keeps this map object, so a new map must be created before the next
	 * title's tags are added. Both the Tags start tag and clearValues do this.
	 */
	private HashMap<String, Boolean> mapTags = null;
	/**
	 * Restricts name elements to tag names; a name element outside Tags is ignored.
	 */
	private boolean isTagNode = false;
	private String shelfId = "";
	private int titleType = 1;
	private String shelfName = "";
	private String priceExpiryText = "";

	/**
	 * A null map is replaced by an empty one, so no stored state is merged and the lookups below
	 * need no null checks.
	 */
	public TitleXmlHandler(HashMap<String, String> mapBooksFromDB){

		this.mapBooksFromDB = mapBooksFromDB;

		if (this.mapBooksFromDB == null){

			this.mapBooksFromDB = new HashMap<String, String>();
		}
	}

	public LinkedHashMap<String , TitleObject> getTitles(){
		return mapTitles;
	}

	public void startDocument() throws SAXException{

		mapTitles = new LinkedHashMap<String, TitleObject>();
		mapTags = new HashMap<String, Boolean>();
	}

	public void startElement(String uri,
			String localName, String qName, Attributes attributes)
					throws SAXException{


		// A fresh map here keeps this title's tags apart from any map that an earlier TitleObject
		// already holds.
		if(localName.equalsIgnoreCase("Tags")){
			mapTags = new LinkedHashMap<String, Boolean>();
			isTagNode = true;
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException{
		curCharValue.append(new String(ch, start, length).toString());
	}

	public void endElement(String uri,
			String localName, String qName)
					throws SAXException{

		if(localName.equalsIgnoreCase("Title")){

			int bookStatus = 0;
			String bookCheckSumKey ="";
			
			// Pending values from earlier child elements are used as they stand, so fields a Title
			// lacks keep the defaults left by clearValues. Version, download date, size and sample
			// checksum are passed as null.
			TitleObject title = new TitleObject(titleID, titleName, titleImage, titleAuthorName, 
					productIdentifier, bookChecksum, imageChecksum, mapTags, price, 
					titlePurchaseStatus, null, null, null, isSampleTitleExist, 
					null, titleSubscribedPrice, purchasedUnderSubscription, cdnTitleImage,
					shelfId,  titleType, shelfName);
			title.setPrice(price);
			title.setListPrice(listPrice);

			title.setExpiryMessage(priceExpiryText);
			isSampleTitleExist = null;
			
		
			if(mapBooksFromDB.containsKey(titleID)){
				// The status and zip status entries must be numeric. A missing zipstatus entry for
				// a known id makes Integer.parseInt throw NumberFormatException, which ends the
				// parse.
				bookStatus = Integer.parseInt(mapBooksFromDB.get(titleID)); 
				int zipStatus;
				bookCheckSumKey =titleID+ "_checksum";
				String zipStatusKey = titleID+"_zipstatus";
				
				zipStatus=Integer.parseInt(mapBooksFromDB.get(zipStatusKey));
				
				// A stored checksum that differs from the server's marks the downloaded copy as outdated
				if(mapBooksFromDB.containsKey(bookCheckSumKey)){
					// For example, stored status 2, zip status 0, stored checksum "a" and server
					// checksum "b" give status 4. With zip status 1 or matching checksums, the
					// status stays 2.
					if(mapBooksFromDB.get(bookCheckSumKey) != null && !mapBooksFromDB.get(bookCheckSumKey).equalsIgnoreCase(bookChecksum) && bookStatus ==2 && zipStatus!=1){
						Utils.Logv("dev_sample", "dev_sample_bookCheckSumKey"+bookCheckSumKey);
						bookStatus=4;
					}
				}
				title.setDownloadStatus(bookStatus);

			}
			// A repeated id replaces the earlier object but keeps that id's first position in the
			// map.
			mapTitles.put(titleID, title);
			clearValues();
		} else if(localName.equalsIgnoreCase("TitleId")){
			// Trimmed text passes through Utils.getBookIDWithISBN first, so the key used for the
			// map and for the stored-state lookups is that method's result.
			titleID = Utils.getBookIDWithISBN(curCharValue.toString().trim());
		} else if(localName.equalsIgnoreCase("TitleName")){
			titleName = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("TitleImage")){
			titleImage = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("TitleImageCDN")){
			cdnTitleImage = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("TitleSubHeading")){
			titleAuthorName = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("ProductIdentifier")){
			productIdentifier = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("Checksum")){
			bookChecksum = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("TitleImageChecksum")){
			imageChecksum = curCharValue.toString().trim();
		} else if(isTagNode && localName.equalsIgnoreCase("name")){
			mapTags.put(curCharValue.toString().trim(), true);
		} else if(localName.equalsIgnoreCase("Tags")){
			isTagNode = false;
		} else if(localName.equalsIgnoreCase("TitlePrice")){
			price = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("TitlePurchaseStatus")){
			// Integer.parseInt throws NumberFormatException on text that is not numeric; here, for
			// PurchasedUnderSubscription and for TitleType, that aborts the whole parse.
			titlePurchaseStatus = Integer.parseInt(curCharValue.toString().trim());
		} else if(localName.equalsIgnoreCase("SampleTitleExists")){
			isSampleTitleExist = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("TitleSubscribedPrice")){
			titleSubscribedPrice = curCharValue.toString().trim();
		} else if(localName.equalsIgnoreCase("PurchasedUnderSubscription")){
			purchasedUnderSubscription = Integer.parseInt(curCharValue.toString().trim());
		} else if(localName.equalsIgnoreCase("ShelfId")){
			shelfId = curCharValue.toString().trim();
		}  else if(localName.equalsIgnoreCase("TitleType")){
			titleType = Integer.parseInt(curCharValue.toString().trim());
		} else if(localName.equalsIgnoreCase("ShelfName")){
			shelfName = curCharValue.toString().trim();
		} 
		else if(localName.equalsIgnoreCase("ListPrice")) {
			listPrice = curCharValue.toString().trim();

		} 
		else if(localName.equalsIgnoreCase("PriceExpiry")) {
			priceExpiryText = curCharValue.toString().trim();
		} 
		
		curCharValue = new StringBuffer();
	}

	public void endDocument() throws SAXException{
		Utils.Logd("xml parse end doc custombook xml", "xml parse end doc custombook xml");
	}

	/**
	 * Restores the per-title defaults, so a field that one Title omits does not carry over from
	 * the previous Title.
	 */
	private void clearValues(){
		titleID = "";
		titleName = null;
		titleImage = null;
		cdnTitleImage = null;
		titleAuthorName = null;
		productIdentifier = null;
		bookChecksum = null;
		imageChecksum = null;
		isSampleTitleExist = null;
		price = null;
		titleSubscribedPrice = null;
		titlePurchaseStatus = 0;
		purchasedUnderSubscription = 0;
		shelfId = "";
		titleType = 1;
		shelfName = "";
		listPrice = null;
		priceExpiryText = "";
		mapTags = new LinkedHashMap<String, Boolean>();

	}
}
