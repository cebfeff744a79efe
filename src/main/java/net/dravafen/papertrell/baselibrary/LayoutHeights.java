/*
 * Computes fixed pixel sizes for bars, menu rows and icons once, in the constructor, from dp
 * constants, the display density and whether the device is a tablet. Font sizes are picked from
 * the same device flags. Every setter is private, so values change only by building a new
 * instance.
 */
package net.dravafen.papertrell.baselibrary;

public class LayoutHeights 
{
	/**
	 * Base sizes in dp for phones; the constructor multiplies each by the density and, on tablets,
	 * also by 1.3.
	 */
	private static final int TOPBAR_HEIGHT_SMALL         = 44;
	private static final int BOTTOMBAR_HEIGHT_SMALL      = 84;
	private static final int MENUCOMPONENT_MENU_HEIGHT_SMALL      = 60;
	private static final int HS05_MENU_ICON_HEIGHT_SMALL      = 60;
	private static final int NORMAL_LIST_ITEM_HEIGHT_SMALL = 48;
	private static final int HOME_APP_MENU_ICON_HEIGHT_SMALL = 46;
	
	private int topBarHeight;
	private int contentHeight;
	private int bottomBarHeight;
	
	private int menuComponentItemHeight;
	private int normalListItemHeight;
	private int menuFontSize;
	private int bookNameFontSize;
	private int appBarMenuIconSize;
	private int HS05iconsize;
	
	public LayoutHeights() {
		setMenuFontSize();
		setBookNameFontSize();
		
		// Example: a tablet with density 2.0 gets a top bar of (int)(1.3*44*2.0) = 114 px, and a
		// phone with density 1.5 gets a bottom bar of (int)(84*1.5) = 126 px. The int cast
		// truncates rather than rounds.
		float scale = PapyrusConst.IS_TABLET ? 1.3f : 1.0f;
		
		setTopBarHeight((int)(scale*TOPBAR_HEIGHT_SMALL*PapyrusConst.DISPLAY_DENSITY));
		setBottomBarHeight((int)(scale*BOTTOMBAR_HEIGHT_SMALL*PapyrusConst.DISPLAY_DENSITY));
		setMenuComponentItemHeight((int)(scale*MENUCOMPONENT_MENU_HEIGHT_SMALL*PapyrusConst.DISPLAY_DENSITY));
		setNormalListItemHeight((int)(scale*NORMAL_LIST_ITEM_HEIGHT_SMALL*PapyrusConst.DISPLAY_DENSITY));
		setAppBarIconSize((int)(scale*HOME_APP_MENU_ICON_HEIGHT_SMALL*PapyrusConst.DISPLAY_DENSITY));
		setHS05IconSize((int)(scale*HS05_MENU_ICON_HEIGHT_SMALL*PapyrusConst.DISPLAY_DENSITY));
		
	}
	
	private void setTopBarHeight(int topBarHEight)
	{
		this.topBarHeight = topBarHEight;
	}

	private void setContentHeight(int contentHeight) {
		this.contentHeight = contentHeight;
	}

	private void setBottomBarHeight(int bottomPanelHeight) {
		this.bottomBarHeight = bottomPanelHeight;
	}

	private void setMenuComponentItemHeight(int menuItemHeight) {
		this.menuComponentItemHeight = menuItemHeight;
	}

	private void setNormalListItemHeight(int height2) {
		this.normalListItemHeight = height2;
	}
	
	private void setMenuFontSize(){
		// Tablets get 25, or 18 when the extra-high-resolution flag is also set; phones always get
		// 15.
		menuFontSize = (PapyrusConst.IS_TABLET) ? 
					   (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION?18:25):15 ;
	}
	
	public int getMenuFontSize(){
		return menuFontSize;
	}
	
	private void setBookNameFontSize(){
		// Book name size is 25 on tablets and 17 otherwise, whatever the resolution.
		bookNameFontSize = (PapyrusConst.IS_TABLET) ?  25 :17;
	}

	private void setAppBarIconSize(int size){
		this.appBarMenuIconSize = size;
	}
	private void setHS05IconSize(int size){
		this.HS05iconsize = size;
	}
	
	public int getTopBarHeight() {
		return topBarHeight;
	}
	
	public int getContentHeight() {
		return contentHeight;
	}
	
	public int getBottomBarHeight() {
		return bottomBarHeight;
	}
	
	public int getMenuComponenentItemHeight() {
		return menuComponentItemHeight;
	}
	
	public int getBookNameFontSize() {
		return bookNameFontSize;
	}
	
	public int getNormalListItemHeight() {
		return normalListItemHeight;
	}
	
	public int getAppBarIconSize(){
		return appBarMenuIconSize;
	}
	
	public int getHS05IconSize(){
		return HS05iconsize ;
	}
	
}
