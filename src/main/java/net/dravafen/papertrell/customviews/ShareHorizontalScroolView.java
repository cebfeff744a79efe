/*
 * A horizontal row of share targets, one image button per package name, each opening that app's
 * ACTION_SEND screen. Share data comes from mapQuery (text, imageurl, shareurl, onSuccess). The
 * optional WebView is told through a JavaScript callback once the share activity has been started.
 * Only the constructor that takes the lists fills the row. The two constructors with attributes
 * leave it empty.
 */
package net.dravafen.papertrell.customviews;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class ShareHorizontalScroolView extends LinearLayout{
	
	/**
	 * packages and resInfosNew are read by the same index, so they must be equal-length parallel
	 * lists.
	 */
	List<String> packages = new ArrayList<String>();
	List<ResolveInfo> resInfosNew = new ArrayList<ResolveInfo>();
	HashMap<String, Object> mapQuery;
	PackageManager mPm;
	Context mContext;
	WebView webView = null;
	/**
	 * These keep their values between taps, so a key missing from mapQuery leaves the previous
	 * tap's value in place.
	 */
	String userActionText = "", imageUrl = "", shareUrl = "", callback = "";
	private LayoutInflater inflater;
	File imageUri;
	
	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public ShareHorizontalScroolView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	/**
	 * @param context
	 * @param attrs
	 */
	public ShareHorizontalScroolView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	/**
	 * @param context
	 */
	public ShareHorizontalScroolView(Context context, List<String> packages, List<ResolveInfo> resInfos, HashMap<String, Object> mapQuery, WebView webView) {
		super(context);
		mContext = context;
		this.packages = packages;
		this.resInfosNew = resInfos;
		this.mapQuery = mapQuery;
		this.webView = webView;
		
		bindItems();
	}

	/**
	 * Binds the list item
	 */
	private void bindItems(){
		mPm = mContext.getPackageManager();
		
		try{
			// The first package that cannot be found ends the loop through the catch below, so
			// later packages get no button.
			for(String packageName: packages){
				inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
				LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.share_scroll_item, null);
				
				ImageButton ibButton = (ImageButton)itemView.findViewById(R.id.ibButton);
				
				// The "More" entry, matched ignoring case, gets a fixed icon instead of an app
				// icon.
				if(packageName.equalsIgnoreCase("More")){
					ibButton.setImageDrawable(getResources().getDrawable(R.drawable.bs_ic_more_light));
				}
				
				else{
					ApplicationInfo appInfo = mPm.getApplicationInfo(packageName, 0);
					mPm.getApplicationLabel(appInfo);
					
					ibButton.setImageDrawable(mPm.getApplicationIcon(packageName));
				}
				
				// The tag is the list index. For a duplicate name, indexOf gives the first
				// occurrence, so both buttons open the same entry.
				ibButton.setTag(packages.indexOf(packageName));
				ibButton.setOnClickListener(onClick);
				
				addView(itemView);
			}
		}catch(PackageManager.NameNotFoundException nnfe){
			nnfe.printStackTrace();
		}
	}
	
	private OnClickListener onClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// getTag returns the Integer stored in bindItems, and it is read back through its
			// string form.
			int position = Integer.parseInt(v.getTag().toString());
			
			invokeApplication(packages.get(position), resInfosNew.get(position));
		}
	};
	
	private void invokeApplication(String packageName, ResolveInfo resolveInfo){
		if(mapQuery.containsKey("text")) userActionText = mapQuery.get("text").toString();
		if(mapQuery.containsKey("imageurl")){
			String host = mapQuery.get("imageurl").toString();
			imageUrl = host;
			// Paths containing "userdata", in any case, have every "../" removed and are turned
			// into a storage path.
			if(host.toLowerCase().contains("userdata")){
				host = host.replace("../", "");
				imageUrl = FileUtils.getSDCardPathWithoutChecksumOf(host);
			}else{
				File imageFile = new File(host);
				if(!imageFile.exists()){
					// An image path that is not a local file is replaced by its cached copy when
					// one exists. It is written back to mapQuery so later taps reuse it.
					imageUrl = GlideUtils.getCachedUrlIfExists(host, "");
					mapQuery.put("imageurl", imageUrl);
				}
			}
		}
		if(mapQuery.containsKey("shareurl")) shareUrl = mapQuery.get("shareurl").toString();
		if(mapQuery.containsKey("onSuccess")) callback = mapQuery.get("onSuccess").toString();
  		
		Intent intent = new Intent();
		
	    // With no ResolveInfo, as for "More", the intent has no target and the system chooses the
	    // handler.
	    if(resolveInfo != null){
	    	intent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
	    	
	    	intent.setPackage(packageName);
	    }
	    
		intent.setAction(Intent.ACTION_SEND);
		
		// The share goes out as an image stream only when imageUrl names an existing file.
		// Otherwise only text is sent.
		if(new File(imageUrl).exists()){
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Utils.getFileUri(mContext, imageUrl));
		}else{
			intent.setType("text/plain");
		}
		
		intent.putExtra(Intent.EXTRA_TITLE, userActionText);
		// The text and link are joined on separate lines, for example "Read this" and a link
		// become "Read this\n" followed by the link.
		intent.putExtra(Intent.EXTRA_TEXT, userActionText + "\n" + shareUrl );
		intent.putExtra(Intent.EXTRA_SUBJECT, userActionText);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);
		
		// The callback runs right after startActivity returns, not when the target app finishes
		// sharing.
		if(webView != null && !TextUtils.isEmpty(callback)){
			Utils.callJavascript(webView, "javascript:" + callback + "();");
		}
	}
}
