/*
 * Scales three design-time bar heights onto a real screen height, where findRatioOf is the design
 * height they were measured against. The constructor and resetRatio both store the inputs and
 * recompute at once. The setters overwrite a computed height directly until the next reset.
 */
package net.dravafen.papertrell.baselibrary;

public class LayoutHeightRatio {
	
	private float newTopHeight;
	private float newContentHeight;
	private float newBottomHeight;
	
	private float topBarHeight;
	private float contentHeight;
	private float bottomBarHeight;
	private float screenHeight;
	private float findRatioOf;

	public LayoutHeightRatio(int topBarHeight,   int contentHeight, 
						  	 int bottomBarHeight,int screenHeight,int findRatioOf ) {
		this.topBarHeight	= topBarHeight;
		this.contentHeight	= contentHeight;
		this.bottomBarHeight= bottomBarHeight;
		this.screenHeight	= screenHeight;
		this.findRatioOf	= findRatioOf;
		calculateRatio();
	}
	
	public void resetRatio(int topBarHeight,int contentHeight,int bottomBarHeight,int screenHeight,int findRatioOf){
		this.topBarHeight	= topBarHeight;
		this.contentHeight	= contentHeight;
		this.bottomBarHeight= bottomBarHeight;
		this.screenHeight	= screenHeight;
		this.findRatioOf	= findRatioOf;
		calculateRatio();
	}
	
	/**
	 * All fields are float, so the division keeps fractions: top 44, findRatioOf 480 and screen
	 * 800 give 44/480*800 ≈ 73.3, which the getter truncates to 73. A findRatioOf of 0 makes each
	 * result infinite or NaN.
	 */
	private void calculateRatio(){
		newTopHeight	 = (topBarHeight/findRatioOf)*screenHeight;
		newContentHeight = (contentHeight/findRatioOf)*screenHeight;
		newBottomHeight  = (bottomBarHeight/findRatioOf)*screenHeight;
	}
	
	public int getTopBarHeight() {
		return (int)newTopHeight;
	}

	public int getContentHeight() {
		return (int)newContentHeight;
	}

	public int getBottomBarHeight() {
		return (int)newBottomHeight;
	}
	
	public void setTopBarHeight(int newTopHeight) {
		this.newTopHeight = newTopHeight;
	}

	public void setContentHeight(int newContentHeight) {
		this.newContentHeight = newContentHeight;
	}

	public void setBottomBarHeight(int newBottomHeight) {
		this.newBottomHeight = newBottomHeight;
	}
	
	
}
