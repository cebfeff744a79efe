/*
 * Turns an in-app link into a social-layer action. The single shared handler first checks the
 * link, then stores the context, web view, query map, image URL, instance ID and title in fields,
 * and builds an MBParams. It then picks a path by the link type: "open" shows a home, newsletter
 * or sign-in screen, "stats" prepares the component, and "create" runs a like, comment or share.
 * The private helpers read only those stored fields, so they act on whatever the latest call to
 * processMblurbInternalLink left there.
 */
package net.dravafen.papertrell.utils;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.HashMap;

import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.sociallayer.MBComponentDialog;
import net.dravafen.papertrell.sociallayer.MBParams;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

public class MblurbInternalLinkHandler {

	private static final String TAG = "mb internal link" ;
	/**
	 * Eager singleton behind a private constructor; every caller shares the fields below, and each
	 * call overwrites them.
	 */
	private static MblurbInternalLinkHandler instance = new MblurbInternalLinkHandler();
	private MBParams mbParams = null;
	private Context mContext;
	private WebView webView;
	private HashMap<String, Object> mapQuery;
	/**
	 * imageUrl stays "" until the first call assigns it; instanceID and title start null.
	 */
	private String imageUrl = "", instanceID, title;
	private MblurbInternalLinkHandler(){
		
	}
	
	public static MblurbInternalLinkHandler getInstance(){		
		return instance;		
	}
		
	public void processMblurbInternalLink(final Context context, WebView webView,
			String type, HashMap<String, Object> mapQuery, String imageUrl,
			String instanceID, String title) {

		// A null type or instanceID is only let through when mapQuery carries a non-empty "type"
		// entry; otherwise the link is dropped. When type itself is null, the link is not
		// dispatched.
		if (type == null || instanceID == null) {
			
			if (mapQuery != null) {
				if(mapQuery.containsKey("type") && mapQuery.get("type").toString() != null && 
						!TextUtils.isEmpty(mapQuery.get("type").toString()))
					;//do nothing perfom together all the tasks	
				else
					return;
			}else{
				return;
			}					
		}
		// The fields are stored before the null-type check below, so a dropped link still replaces
		// the state from the previous call.
		mbParams = MBParams.getInstance(mapQuery, webView, type);
		mContext = context;
		this.webView = webView;
		this.instanceID = instanceID;		
		this.title = title;
		this.mapQuery = mapQuery;
		this.imageUrl = imageUrl;
		
		if(type == null)
			return;
		
		if(type.equalsIgnoreCase("open")){
			
			if(mapQuery != null){
				// The map's "type" entry picks the screen; for example, link type "open" with map
				// type "comments" reaches startMBHomeScreen(3, null).
				if(mapQuery.containsKey("type") && mapQuery.get("type").toString() != null)
					openMBDialog(mapQuery.get("type").toString());
				else
					return;					
			}
			
		}else if(type.equalsIgnoreCase("stats")){
			
			// The boolean result is ignored; the component is only built or re-initialised when
			// the map holds both "type" and "onSuccess".
			getMblurbStats();
			
		}else if(type.equalsIgnoreCase("create")){
			
			// A null map or a map without a "type" entry is dropped.
			if(mapQuery != null && mapQuery.get("type") != null)
				doMblurbAction(mapQuery.get("type").toString(), mapQuery.containsKey("text")? mapQuery.get("text").toString() : "");
			else
				return;
		}
		

	}

	/**
	 * Returns false for a null map or when either key is missing, and true once getMBComponent has
	 * run.
	 */
	private boolean getMblurbStats() {

		if(mapQuery == null)
			return false;
		String type = mapQuery.containsKey("type") ? mapQuery.get("type").toString() : null;
		String onSuccess = mapQuery.containsKey("onSuccess") ? mapQuery.get("onSuccess").toString() : null;
		
		if(type != null && onSuccess != null){
			getMBComponent();
			return true;
		}else
			return false;
		
	}

	private boolean openMBDialog(String type){

		boolean isSuccess = true;
		
		// Names match case-insensitively to home screens 1 to 4; an unknown name returns false and
		// opens nothing.
		if (type.equalsIgnoreCase("likes")) {
			getMBComponent().startMBHomeScreen(1, null);
		} else if (type.equalsIgnoreCase("loves")) {
			getMBComponent().startMBHomeScreen(2, null);
		} else if (type.equalsIgnoreCase("comments")) {
			getMBComponent().startMBHomeScreen(3, null);
		} else if (type.equalsIgnoreCase("commentpost")) {
			getMBComponent().startMBHomeScreen(4, null);
		} else if (type.equalsIgnoreCase("newslettersignup")) {
			// Newsletter sign-up needs an email login; otherwise the sign-in screen opens with the
			// current params.
			if (MBlurbUtils.isLoggedInWithEmail(mContext)){
				getMBComponent().startNewsLetterSignUp(mContext, "");
			}else{
				getMBComponent().startSignInScreen(mbParams);
			}
		}else
			isSuccess = false;

		return isSuccess;

	}

	private boolean doMblurbAction(String type, String paramText){
		
		// The dialog is looked up or created and initialised for every type, even those that then
		// use only the component.
		MBComponentDialog mbDialog = getMBDialog();
		
		boolean isSuccess = true;
		
		if (type.equalsIgnoreCase("likes")) {
			mbDialog.createLike();
		} else if (type.equalsIgnoreCase("loves")) {
			// loves has no action here but still counts as handled
		} else if (type.equalsIgnoreCase("comments") || type.equalsIgnoreCase("comment")) {
			// Both "comments" and "comment" open home screen 4 and pass the link's "text" value,
			// or "" when there is none.
			getMBComponent().startMBHomeScreen(4, paramText);
		} else if (type.equalsIgnoreCase("share") || type.equalsIgnoreCase("share")) {
			// Share gets the whole query map plus the stored image URL and web view.
			getMBComponent().showCustomShareSelector(mapQuery, imageUrl, webView);
		}else
			isSuccess = false;

		return isSuccess;

	}
	
	//init the mb component
		private MBComponent getMBComponent(){
			// The existing component for this instance ID is reused and re-initialised with the
			// current context, title and params, so stale values are replaced.
			MBComponent mbComponent = MBComponent.getCurrentInstance(instanceID, mbParams);
			if(mbComponent == null){
				Utils.Logd(TAG, "mb internal link create new mbdialog"); 
				mbComponent = new MBComponent(mContext, instanceID, title, mbParams);
			}else{
				mbComponent.initMBComponent(mContext, instanceID, title, mbParams);
			}
			return mbComponent;
		}
		
		private MBComponentDialog getMBDialog(){
			// initMBDialog runs on both reused and new dialogs, so each one carries the current
			// context and title.
			MBComponentDialog mbDialog = MBComponentDialog.getCurrentInstance(instanceID);
			if(mbDialog == null){
				mbDialog = new MBComponentDialog();
			}
			mbDialog.initMBDialog(mContext, instanceID, title);
			return mbDialog;
		}

}
