/*
 * A toolbar image button that opens a full-width drop-down menu built from a fixed layout. The
 * popup window and its views are made once when the button is constructed. Rows are added later
 * through addMenuItems. Each tap on the button measures the menu, then shifts the menu box and its
 * up-arrow so the arrow points at the button's center and the box stays on screen. A tapped row
 * reports its position to the registered MenuClickListener and closes the menu.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.utils.DisplayUtils;

public class PopUpButton extends ImageButton{

	/**
	 * Kept from the constructor because init, addMenuItems and the click handler all inflate views
	 * or read display metrics through it.
	 */
	private Context context;
	private LayoutInflater inflater;
	private View popUpView;
	private ImageView ivArrowUp;
	private PopupWindow popUpWindow;
	private PTextView tvPopUpwindowItem;
	private LinearLayout llPopUp,llArrowUp,llParent;
	private MenuClickListener listener;
	/**
	 * Rows take this color only when addMenuItems creates them, so setmenubgColour must be called
	 * before addMenuItems.
	 */
	private int menuItembgColor=Color.parseColor("#222222");
	private View rootView;
	private int xOffset=0,yOffset=0;
	/**
	 * The arrow and box geometry is recomputed on every tap, so these values hold only the most
	 * recent tap.
	 */
	private int btnCenterX,llPopUpwidth,arrowViewwidth=0;
	private float arrowposition;
	
	
	/**
	 * constructor
	 * @param invokeCtx
	 */
	public PopUpButton(Context invokeCtx) {
		super(invokeCtx);
		this.context	= invokeCtx;
		init();
	}
	/**
	 * constructor
	 * @param invokeCtx
	 * @param attributeSet
	 */
	public PopUpButton(Context invokeCtx, AttributeSet attributeSet) {
		super(invokeCtx,attributeSet);
		this.context = invokeCtx;
		init();
	}

	private void init()
	{
		// The popup is built before the button's own icon and click handler are set, so the
		// handler never sees a null window.
		inflater 		= (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		popUpView 		= inflater.inflate(R.layout.menu_layout, null, false);
		ivArrowUp		= (ImageView) popUpView.findViewById(R.id.ivArrowUp);
		llPopUp			= (LinearLayout) popUpView.findViewById(R.id.llPopUp);
		llArrowUp		= (LinearLayout) popUpView.findViewById(R.id.llArrowUp);
		llParent		= (LinearLayout) popUpView.findViewById(R.id.llParent);
		// Taps on the backdrop that rows do not consume fall through to this parent and close the
		// menu.
		llParent.setClickable(true);
		llParent.setOnClickListener(new OnClickListener() {
			
			public void onClick(View arg0) {
				hidePopupMenu();
			}
		});
		initShowPopup(popUpView);
		this.setImageDrawable(context.getResources().getDrawable(R.drawable.actionbarmenu));
		this.setOnClickListener(PopupClickListener);
		popUpWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.transparent_small));
		
	}
	
	public interface MenuClickListener{
		public void onMenuClick(int id);
	}
	
	/**
	 * To add the menu items to the popup menu
	 * @param menuitemNames string[] menu item name
	 */
	public void addMenuItems(MenuClickListener listener,String[] menuitemNames)
	{
		// Calling this again appends more rows, and their ids start again at 0. The newest
		// listener replaces the old one for every row, because rows read the field when they are
		// clicked.
		inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		this.listener = listener;
		LinearLayout llMenuHolder = (LinearLayout) popUpView.findViewById(R.id.llMenuHolder);
		for(int i = 0;i < menuitemNames.length;i++){
			 LinearLayout llMenuItem = (LinearLayout) inflater.inflate(R.layout.menu_row_layout, null, false);
			 LinearLayout llDivider 	= (LinearLayout) llMenuItem.findViewById(R.id.llDivider);
			 // Only the last row hides its divider, so no line is drawn under the bottom item.
			 if(i==menuitemNames.length-1)
			 {
			 	llDivider.setVisibility(View.GONE);
			 }
			llMenuItem.setBackgroundColor(menuItembgColor);
			// The view id is the row's index in menuitemNames. The listener receives it: the first
			// name gives 0, the third gives 2.
			llMenuItem.setId(i);
			llMenuItem.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					PopUpButton.this.listener.onMenuClick(v.getId());
					hidePopupMenu();
				}
			});
			llMenuHolder.addView(llMenuItem);
			tvPopUpwindowItem = (PTextView) llMenuItem.findViewById(R.id.tvmenuitem);
			tvPopUpwindowItem.setTypeFace(6);
			tvPopUpwindowItem.setText(menuitemNames[i]);
		}
	}
	
	
	
	public void initShowPopup(View menuView)
	{
		popUpWindow	= new PopupWindow(context);
		popUpWindow.setTouchable(true);
		popUpWindow.setFocusable(true);
		popUpWindow.setOutsideTouchable(true);
		
		// ACTION_OUTSIDE reaches this interceptor when the user touches outside the popup.
		// Returning true there consumes the touch after the menu is dismissed.
		popUpWindow.setTouchInterceptor(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					hidePopupMenu();
					return true;
				}
				return false;
			}
		});
		 
		// MATCH_PARENT width lets the menu box be placed anywhere across the screen by its left
		// margin.
		popUpWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		popUpWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		popUpWindow.setOutsideTouchable(false);
		popUpWindow.setContentView(popUpView);

	}
	public void hidePopupMenu()
	{
		popUpWindow.dismiss();
	}
	
	private OnClickListener PopupClickListener = new OnClickListener() {

		
		public void onClick(View v) {
			
			DisplayUtils.setCurrentScreenDimension(context);
			
			final int[] pos = new int[2];
			v.getLocationInWindow(pos);
	        // arrowposition is stored but never read by any code here.
	        arrowposition	= v.getLeft();
	        // Uses the button's window x, not getLeft, so the center is measured in the same space
	        // as the screen width.
	        btnCenterX		= pos[0]+(v.getWidth()/2);
			popUpView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	        LinearLayout.LayoutParams layoutParamsLlPopUp = (LinearLayout.LayoutParams) llPopUp.getLayoutParams();
	        LinearLayout.LayoutParams layoutParamsArrwoUp = (LinearLayout.LayoutParams) llArrowUp.getLayoutParams();
	        // Reset first so a margin left over from the previous tap does not affect this layout.
	        layoutParamsLlPopUp.leftMargin=0;
	        //On the kindle in landscape mode the popup is positioned within a reduced width
        	int intBaseWidth=DisplayUtils.CURRENT_DISPLAY_WIDTH;
        	if(PapyrusConst.IS_KINDLE)
        	{
        		if(DisplayUtils.CURRENT_DISPLAY_WIDTH>DisplayUtils.CURRENT_DISPLAY_HEIGHT)
        		{
        			intBaseWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 122; 
        		}else{
        			intBaseWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
        		}
        	}
	        
	        // The screen size is passed directly as the measure specs, and the resulting width is
	        // used for centering.
	        llPopUp.measure(DisplayUtils.CURRENT_DISPLAY_WIDTH, DisplayUtils.CURRENT_DISPLAY_HEIGHT);
	        llPopUpwidth = llPopUp.getMeasuredWidth();
	        // Example with intBaseWidth 1080 and a menu box 200 wide. A button centered at 300
	        // gets margin 300-100=200, so the box is centered. Centered at 1030, only 50 is left
	        // on the right, so the margin is 1080-200=880 and the box sits flush right. Centered
	        // at 80, the margin is 0 and the box is flush left.
	        if(btnCenterX > (llPopUpwidth/2))
	        {
	        	if((intBaseWidth-btnCenterX) > (llPopUpwidth/2))
	        	{
	        		layoutParamsLlPopUp.leftMargin = btnCenterX-(llPopUpwidth/2);
	        	}else{
	        		layoutParamsLlPopUp.leftMargin = intBaseWidth - llPopUpwidth;
	        	}
	        }
	        
	        else{
	        	layoutParamsLlPopUp.leftMargin=0;
	        }
	        
	        // Centers the arrow on the button inside the shifted box. In the examples with a
	        // 20-wide arrow: 300-200-10=90, and 1030-880-10=140.
	        layoutParamsArrwoUp.leftMargin =btnCenterX-layoutParamsLlPopUp.leftMargin - (llArrowUp.getMeasuredWidth()/2) ;
	    	popUpWindow.showAsDropDown(v, xOffset, yOffset);
	    	
		}
	};
	public void setMenuOffSet(int x,int y)
	{
		xOffset=x;
		yOffset=y;
	}
	
	/**
	 * To set the background colour of menuitems within popupMenu
	 * @param menuitemBgColour int background colour of menu item
	 */
	public void setmenubgColour(int menuitemBgColour) {
		this.menuItembgColor = menuitemBgColour;		
	}
}
