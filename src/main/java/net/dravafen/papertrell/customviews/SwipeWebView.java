/*
 * A JavaScript-enabled WebView that reports single taps and vertical drags to a listener while
 * keeping normal WebView touch handling. Touches go through a GestureDetector first, and its
 * callbacks forward events to the WebViewScrollListener set by setListener.
 */
package net.dravafen.papertrell.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import net.dravafen.papertrell.utils.Utils;

/**
 * The Class SwipeWebView.
 */
public class SwipeWebView extends WebView {
	WebViewScrollListener webListener = null;
	Context mContext;
	/**
	 * Of these limits, only SWIPE_MAX_OFF_PATH is used, by onScroll.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 10;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**Detects swipe gestures and converts them to events*/
	final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector()) ;
	
	public SwipeWebView(Context context) {
		super(context);
		mContext=context;
		this.getSettings().setJavaScriptEnabled(true);
	}
	public SwipeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext=context;
		this.getSettings().setJavaScriptEnabled(true);
	}

	public void setListener(WebViewScrollListener webListener){
	       this.webListener = webListener;
	}
	/* (non-Javadoc)
	 * @see android.webkit.WebView#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		 
		if(ev.getAction()==MotionEvent.ACTION_DOWN){
			final int scrollx = getScrollX();
            final int scrolly = getScrollY();
            // Moves the content down one pixel and straight back on each press, so the visible
            // position ends unchanged.
            scrollTo(getScrollX(), getScrollY()+1);
            scrollTo(scrollx,scrolly);
			
		}
		
		 // Every callback below returns false, so touches still reach the WebView's own scrolling
		 // and clicking.
		 if (gestureDetector.onTouchEvent(ev)) {
			 
	            return true;
	        }


	        return super.onTouchEvent(ev);
		
	}
	
	
	  class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		   @Override
		   public boolean onSingleTapConfirmed(MotionEvent e) {
			   Utils.Logd("swipe onSingleTapConfirmed","swipe onSingleTapConfirmed");
			  if(webListener!=null) webListener.onSingleTap();
			   return super.onSingleTapConfirmed(e);
		   }
		   @Override
		   public boolean onDown(MotionEvent e) {
			 
		    // Returning false here does not stop the detector from reporting later scroll and tap
		    // events.
		    return false;
		   }
		    
		   @Override
		   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		    
		    if(e1!=null&&e2!=null){
		     // Fires on every move event once the finger is more than 10 px from the press point,
		     // up or down. For example, a press at y=500 and a move to 488 gives 12, which calls
		     // onScrollup.
		     if(Math.abs(e1.getY() - e2.getY())>SWIPE_MAX_OFF_PATH && webListener!=null){
		    	 webListener.onScrollup();
		     }
		     
		    }
		    
		    
		   return false;
		  }
		   @Override
		   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
			
			   return false;
		   }
		  }
	
	/**
	 * The listener interface for receiving scroll and single tap events
	 * of this web view. It is registered with setListener.
	 */
	public interface WebViewScrollListener{ 
	        public void onScrollup(); 
	        public void onSingleTap(); 
	        	        
	        
	} 

}
