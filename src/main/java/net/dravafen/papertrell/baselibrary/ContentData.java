/*
 * Describes one content entry, such as a file, menu page, group, image or media item, through
 * public fields that each constructor fills only in part, and orders entries by their order value
 * so lists sort ascending.
 */
package net.dravafen.papertrell.baselibrary;

public class ContentData implements Comparable<ContentData> {
	 
	public String name;
	public String caption;
	public String subcaption;
	public String url;
	public String downloadUrl;
    public int height = 0;
    public int width = 0;
    public String thumbnail;
    public String groupName;
    public Boolean isGroup = false;
    public int order = 0;
    public String duration = "";
    public String dbDuration = "";
    public String UID = "";
    public String checksum = "";
    public String blurred_thumbnail = "";
    public int downloaded = 0;
    public int progress = 0;
    public String bookPath = "";
    public DBProcessor dbProcessor;
    public String bookId = "";
    public int downloadingStatus = DOWNLOAD_NOT_STARTED;
    /**
     * The status codes are mutable statics; DOWNLOAD_STARTED has no initializer and so is 0, and
     * downloadingStatus takes the current DOWNLOAD_NOT_STARTED value (4) as each object is built.
     */
    public static int DOWNLOAD_INPROGRESS = 1;
    public static int DOWNLOAD_STARTED;
    public static int DOWNLOAD_COMPLETED = 3;
    public static int DOWNLOAD_NOT_STARTED = 4;
    public boolean updateExists = false;
    public String tableName = "";
    public String instanceId = "";
 
    //For files
    public ContentData(String _name, String _url) {
        this.caption = _name;
        this.url = _url;
    }
    //For menu
    public ContentData(String name, String _url, int order) {
        // Menu entries keep their label in name, unlike files.
        this.name = name;
        this.url = _url;
        this.order = order;
    }
    //for groups
    public ContentData(String groupname, Boolean _public) {
        this.groupName = groupname;
        this.isGroup = _public;
    }
    
    //For images
    public ContentData(String _caption, String _url, String _height, String _width,String thumbnail,String downloadurl, int order)
    {
    		this.caption = _caption;
            this.url = _url;
            this.thumbnail= thumbnail;
            this.downloadUrl = downloadurl;
            this.order = order;
            // A null or empty size string leaves the dimension at 0; a non-numeric one such as
            // "12px" makes Integer.parseInt throw NumberFormatException out of the constructor.
            if( _height != null && !_height.equals("") ){
               int h= Integer.parseInt(_height);
                this.height = h;
            }
            if( _width != null &&  !_width.equals("")){
               int w=Integer.parseInt(_width);
                this.width = w;
            }
    }
    
    //For Video/Audio
    public ContentData(String _caption,String subcaption, String _url, String _height, String _width,String thumbnail,String downloadurl, int order, String duration, String UID, String checksum)
    {
        this.caption = _caption;
        this.subcaption = subcaption;
        this.url = _url;
        this.thumbnail= thumbnail;
        this.downloadUrl = downloadurl;
        this.order = order;
        if( _height != null && !_height.equals("") ){
            int h=Integer.parseInt(_height);
            this.height = h;
        }
        if( _width != null && !_width.equals(""))
        {
            int w=Integer.parseInt(_width);
            this.width = w;
        }
        this.duration = duration;
        this.UID = UID;
        this.checksum = checksum;
    }

	/**
	 * Ascending by order: with this.order 2 and the other's 5 it returns -1, so Collections.sort
	 * puts this entry first; equal orders return 0 and keep their relative order, as that sort is
	 * stable.
	 */
	@Override
	public int compareTo(ContentData orders) {
	
		if(orders.order > this.order)
			return -1;
		else if( orders.order == this.order)
			return 0;
		else
			return 1;
	}

	
	
}
