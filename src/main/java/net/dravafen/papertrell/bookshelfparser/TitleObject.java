/*
 * Holds one title's catalogue, price, purchase and local download data, and implements
 * Serializable so instances can go through Java serialization. The three constructors fill
 * different subsets of fields; TitleXmlHandler uses the widest one and then adds list price and
 * expiry text through setters. After construction the download fields (status, URL, progress, zip
 * path and status) change through setters. The price getters turn empty values into defaults and
 * keep the replaced value in the field.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.io.Serializable;
import java.util.HashMap;

import net.dravafen.papertrell.purchase.PurchaseStates;
import net.dravafen.papertrell.utils.Utils;

public class TitleObject implements Serializable
{

	/**
	 * Java serialization compares this value on read; a stream written under a different value
	 * fails with InvalidClassException.
	 */
	private static final long serialVersionUID = 1l;
	private int id;
	private String altTier = "";
	private String productIdentifier;
	private String titleName;
	private String titleImage;
	private String cdnTitleImage = null;
	private String titleID;
	private String titleAuthorName;
	private String bookChecksum;
	private String imageChecksum;
	/**
	 * Starts as an empty string, not null, so getISBN returns "" until setISBN is called.
	 */
	private String isbn = "";
	private String SampleTitleChecksum = null;
	private String isSampleTitleExist = null;
	private String bookVersion;
	private String bookDownloadedDate;
	private String bookSize;
	//For book download
	private int downloadStatus;
	private String bookDownloadUrl;
	private String unzipLocation;
	private int progress;
	private PurchaseStates titlePurchaseState;
	private int purchasedUnderSubscription;
	private String zipFilePath;
	/**
	 * Stays -1 until setZipStatus is called, because no constructor sets it.
	 */
	private int ZipStatus = -1; //default

	/**
	 * Constructors keep the caller's map object itself, so later changes to that map show up
	 * through getMapTags.
	 */
	private HashMap<String, Boolean> mapTags;
	private String price;
	private String titleSubscribedPrice = "";	      
	private String listPrice;  
	private String expiryMessage = "";
	private String shareUrl = "";
	private String shareText = "";
	private int order = 0 ;

	private String shelfId = "";
	/**
	 * Stays 1 unless the shelf-aware constructor or setTitleType sets it.
	 */
	private int titleType = 1;
	private String shelfName = "";

	/**
	 * The only constructor that takes the local id and a download status. The int purchase status
	 * becomes a PurchaseStates through PurchaseStates.getValue. Version, download date, size,
	 * sample checksum, subscribed price and shelf fields keep their defaults.
	 */
	public TitleObject(int id, String titleID, String titleName, String titleImage, String productIdentifier, String bookChecksum,
			String imageChecksum, HashMap<String, Boolean> mapTags, String bookDownloadUrl, int downloadStatus, String price,
			int purchase_status, String isSampleTitleExist, String cdnTitleImage)
	{


		this.id = id;
		this.titleID = titleID;
		this.titleName = titleName;
		this.titleImage = titleImage;
		this.titleAuthorName = titleAuthorName;
		this.productIdentifier = productIdentifier;
		this.bookChecksum = bookChecksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.downloadStatus = downloadStatus;
		this.setBookDownloadUrl(bookDownloadUrl);
		this.titlePurchaseState = PurchaseStates.getValue(purchase_status);
		this.price = price;
		this.isSampleTitleExist = isSampleTitleExist;
		this.cdnTitleImage = cdnTitleImage;


	}

	/**
	 * Leaves id and downloadStatus at 0, and the shelf fields at "", "" and type 1.
	 */
	public TitleObject(String titleID, String titleName, String titleImage, String titleAuthorName,
			String productIdentifier, String bookChecksum, String imageChecksum, HashMap<String, Boolean> mapTags,
			String price, int purchase_status, String bookVersion, String bookDownloadedDate, String bookSize,
			String isSampleTitleExist, String SampleTitleChecksum, String titleSubscribedPrice, int purchased_under_subscription, String cdnTitleImage)
	{
		this.titleID = titleID;
		this.titleName = titleName;
		this.titleImage = titleImage;
		this.titleAuthorName = titleAuthorName;
		this.productIdentifier = productIdentifier;
		this.bookChecksum = bookChecksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.price = price;
		this.titlePurchaseState = PurchaseStates.getValue(purchase_status);
		this.bookVersion = bookVersion;
		this.bookDownloadedDate = bookDownloadedDate;
		this.bookSize = bookSize;
		this.isSampleTitleExist = isSampleTitleExist;
		this.SampleTitleChecksum = SampleTitleChecksum;
		this.titleSubscribedPrice = titleSubscribedPrice;
		this.purchasedUnderSubscription = purchased_under_subscription;
		this.cdnTitleImage = cdnTitleImage;
	}
	/**
	 * Same as the constructor above, plus shelf id, title type and shelf name. TitleXmlHandler
	 * builds each parsed title through this one.
	 */
	public TitleObject(String titleID, String titleName, String titleImage, String titleAuthorName,
			String productIdentifier, String bookChecksum, String imageChecksum, HashMap<String, Boolean> mapTags,
			String price, int purchase_status, String bookVersion, String bookDownloadedDate, String bookSize,
			String isSampleTitleExist, String SampleTitleChecksum, String titleSubscribedPrice, int purchased_under_subscription, 
			String cdnTitleImage, String shelfId, int titleType, String shelfName)
	{
		this.titleID = titleID;
		this.titleName = titleName;
		this.titleImage = titleImage;
		this.titleAuthorName = titleAuthorName;
		this.productIdentifier = productIdentifier;
		this.bookChecksum = bookChecksum;
		this.imageChecksum = imageChecksum;
		this.mapTags = mapTags;
		this.price = price;
		this.titlePurchaseState = PurchaseStates.getValue(purchase_status);
		this.bookVersion = bookVersion;
		this.bookDownloadedDate = bookDownloadedDate;
		this.bookSize = bookSize;
		this.isSampleTitleExist = isSampleTitleExist;
		this.SampleTitleChecksum = SampleTitleChecksum;
		this.titleSubscribedPrice = titleSubscribedPrice;
		this.purchasedUnderSubscription = purchased_under_subscription;
		this.cdnTitleImage = cdnTitleImage;
		this.shelfId = shelfId;
		this.titleType = titleType;
		this.shelfName = shelfName;
	}

	/**
	 * @return the order
	 */
	public int getOrder()
	{
		return order;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(int order)
	{
		this.order = order;
	}

	public String getTitleAuthorName()
	{
		return titleAuthorName;
	}
	public String getTitleID()
	{
		return titleID;
	}
	public String getTitleName()
	{
		return titleName;
	}
	public String getTitleImage()
	{
		return titleImage;
	}
	public String getCdnTitleImage() {
		return cdnTitleImage;
	}
	public String getProductIdentifier()
	{
		return productIdentifier;
	}
	public String getBookChecksum()
	{
		return bookChecksum;
	}
	public String getImageChecksum()
	{
		return imageChecksum;
	}

	public String getBookVersion(){
		return bookVersion;
	}

	public String getBookDownloadedDate(){
		return bookDownloadedDate;
	}

	public String getBookSize(){
		return bookSize;
	}
	public String getSampleTitleChecksum(){
		return SampleTitleChecksum;
	}
	
	public void setSampleTitleChecksum(String sampleTitleChecksum){
		SampleTitleChecksum=sampleTitleChecksum;
	}
	
	public String getIsSampleTitleExist(){
		return isSampleTitleExist;
	}
	
	public void SetIsSampleTitleExist(String isSampleTitleExist){
		this.isSampleTitleExist=isSampleTitleExist;
	}

	/**
	 * Takes no argument and changes nothing. It returns bookVersion just as getBookVersion does,
	 * and the two methods below do the same for their fields.
	 */
	public String setBookVersion(){
		return bookVersion;
	}

	public String setBookDownloadedDate(){
		return bookDownloadedDate;
	}

	public String setBookSize(){
		return bookSize;
	}
	
	public void setBookChecksum(String bookChecksum)
	{
		this.bookChecksum = bookChecksum;
	}

	public HashMap<String, Boolean> getMapTags()
	{
		return mapTags;
	}
	/**
	 * A null or empty price is replaced by "0.0" and written back to the field, so later calls and
	 * getPriceFloat see "0.0" as well.
	 */
	public String getPrice(){
		if(price == null || price.equals("")){
			price = "0.0";
		}
		return price;
	}

	/**
	 * Null or "" becomes "0.0", and "0.00" in any case becomes "FREE". The result is stored in the
	 * field and logged on every call. For example, "0.00" turns into "FREE", and a second call
	 * keeps "FREE" because it is neither empty nor "0.00". A stored "0.0" is returned as it is.
	 */
	public String gettitleSubscribedPrice(){

		if(titleSubscribedPrice == null || titleSubscribedPrice.equals("")){
			titleSubscribedPrice = "0.0";
		
		}
		
		else if(titleSubscribedPrice.equalsIgnoreCase("0.00")){
			titleSubscribedPrice= "FREE";
		}
		
		Utils.Logv("Checking_dev", "Checking_dev "+titleSubscribedPrice);
		return titleSubscribedPrice;
	}

	/**
	 * Also true when the price is empty, because getPrice makes it "0.0". It is also true when the
	 * price is not numeric, because getPriceFloat then returns 0.
	 */
	public boolean isFreeTitle(){
		return getPriceFloat() == 0;
	}

	/**
	 * The parse goes through getPrice, so it never sees null. Text that is not numeric, such as
	 * "abc", throws NumberFormatException, which is printed and yields 0.
	 */
	public float getPriceFloat(){
		try{
			float floatPrice = Float.parseFloat(getPrice());
			return floatPrice;
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	public void setPrice(String price){
		this.price = price;
	}

	public void settitleSubscribedPrice(String titleSubscribedPrice){
		this.titleSubscribedPrice = titleSubscribedPrice;
	}
	
	public int getDownloadStatus()
	{

		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus)
	{
		this.downloadStatus = downloadStatus;
	}

	public String getBookDownloadUrl()
	{
		return bookDownloadUrl;
	}

	public void setBookDownloadUrl(String bookDownloadUrl)
	{
		this.bookDownloadUrl = bookDownloadUrl;
	}
	public String getUnzipLocation()
	{
		return unzipLocation;
	}

	public void setUnzipLocation(String unzipLocation)
	{
		this.unzipLocation = unzipLocation;
	}
	public int getProgress()
	{
		return progress;
	}

	public int getZipStatus() {
		return ZipStatus;
	}

	public void setZipStatus(int zipStatus) {
		ZipStatus = zipStatus;
	}

	public void setProgress(int progress)
	{
		this.progress = progress;
	}

	public String getZipFilePath() {
		return zipFilePath;
	}

	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}
	/**
	 * @return the id
	 */
	public int getId()
	{
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	public String getShelfId(){
		return shelfId;
	}
	public int getTitleType() {
		return titleType;
	}

	public void setTitleType(int titleType) {
		this.titleType = titleType;
	}

	public String getShelfName(){
		return shelfName;
	}
	public String getListPrice() {
		return listPrice;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getShareText() {
		return shareText;
	}

	public void setListPrice(String listPrice) {
		this.listPrice = listPrice;
	}

	public String getExpiryMessage() {
		return expiryMessage;
	}


	public void setExpiryMessage(String expiryMessage) {
		this.expiryMessage = expiryMessage;
	}

	/**
	 * Set from the int status in every constructor; setTitlePurchaseState replaces it directly
	 * with no conversion.
	 */
	public PurchaseStates getTitlePurchaseState()
	{
		return titlePurchaseState;
	}

	public int getpurchasedUnderSubscription() {
		return purchasedUnderSubscription;
	}

	public void setTitleName(String titleName) {
		this.titleName = titleName;
	}

	public void setTitleImage(String titleImage) {
		this.titleImage = titleImage;
	}

	public void setTitleID(String titleID) {
		this.titleID = titleID;
	}

	public void setImageChecksum(String imageChecksum) {
		this.imageChecksum = imageChecksum;
	}

	public void setTitlePurchaseState(PurchaseStates titlePurchaseState) {
		this.titlePurchaseState = titlePurchaseState;
	}

	public void setpurchasedUnderSubscription(int purchased_under_subscription) {
		this.purchasedUnderSubscription = purchased_under_subscription;
	
	}
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}


	public void setShareText(String shareText) {
		this.shareText = shareText;
	}
	
	public String getISBN() {
		return isbn;
	}

	public void setISBN(String isbn) {
		this.isbn = isbn;
	}

	
	public String getAltTier() {
		return altTier;
	}

	
	public void setAltTier(String altTier) {
		this.altTier = altTier;
	}

}
