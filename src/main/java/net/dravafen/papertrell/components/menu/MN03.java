/*
 * Shows a menu of items as a horizontal Gallery over a header and background image, and opens the
 * chosen item's content when it is tapped. setComponentUI draws the header and background.
 * setAdapter plays an intro in which up to three item images slide across an overlay FrameLayout,
 * then the overlay fades out and the Gallery takes over. resetLayoutParams derives the shared
 * mParamImage item size from the orientation and screen height, and both the intro and MenuAdapter
 * size their images from it. The canAnimateView and isAnimating flags let a back press or a
 * rotation cut the intro short.
 */
package net.dravafen.papertrell.components.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.HolderItemViews;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.LayoutHeightRatio;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MN03 extends MNBaseActivity {
	
	/**
	 * These ratios are passed to LayoutHeightRatio along with displayHeight and
	 * RATIO_CALCULATED_FOR. resetLayoutParams passes 1 in place of the footer ratio.
	 */
	private final int HEADER_HEIGHT_RATIO = 44;
	private final int CONTENT_HEIGHT_RATIO = 310;
	private final int FOOTER_HEIGHT_RATIO = 84;
	private final int RATIO_CALCULATED_FOR = 480;
	
	private int displayWidth;
	private int displayHeight;
	private int captionTextColor;
	
	/**
	 * Built in init from displayHeight, so setCurrentScreenDimensions must run first.
	 * resetLayoutParams does nothing while this is still null.
	 */
	private LayoutHeightRatio 					layoutHeightRatio;
	
	private ImageView ivheaderShadow,ivBackGround,img_header_bg ;
	private PTextView txtTitle;
	private Gallery gvContent;
	/**
	 * Item size and margins, recomputed by resetLayoutParams. Each call assigns a new object, so
	 * rows pick up the new size only when getView runs again.
	 */
	private android.widget.LinearLayout.LayoutParams mParamImage;
	private FrameLayout flAnimationContent;
	/**
	 * One Bundle is reused for every click on a generated item, and each click overwrites its
	 * structureContentExtra entry.
	 */
	private Bundle bundleStructured = new Bundle();
	private GlideLib glideLib;
	private GlideUtils glideUtils;
	private android.widget.LinearLayout.LayoutParams imageParams;
	
	
	private AdapterView.OnItemClickListener onMenuItemClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tracking reads menuList by position while the item comes from the adapter; both hold
			// the same list, since MenuAdapter is built with menuList.
			trackEvent(menuList.get(position).caption);
			MenuList menuItem = (MenuList)parent.getAdapter().getItem(position);

			// Generated items open FF01 by class name with structured content data, using the
			// item's guID with "_sc_" appended.
			if(menuItem.isGenerated){
				StructureContentData scData = new StructureContentData(menuItem.dataId,
					menuItem.guID+"_sc_",
					menuItem.caption,
					scTemplatePath,menuItem.dataSrc);
				bundleStructured.putSerializable("structureContentExtra", scData);
				PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,"net.dravafen.papertrell.components.freeflowcontent.FF01",bundleStructured);
			} else {
				// Other items start the component named by their action, passing action
				// parameters, caption, internal link and XML file as strings.
				Bundle params = new Bundle();
				params.putString("ActionParameters", menuItem.actionParams);
				params.putString("Caption", menuItem.caption);
				params.putString("InternalLink", menuItem.internalLink);
				params.putString("XmlFile", menuItem.xmlFile);
				PapyrusBaseLibraryActivity.startComponent(mContext, menuList.get(position).action,params,false);
			}
		}
	};

	/**
	 * Cleared by onBackPressed, so pending slide runnables and the hand-over listener stop once
	 * the user leaves.
	 */
	private boolean								canAnimateView		= true;
	/**
	 * True from the start of the intro until onHomeMainAnimEnd; onConfigurationChanged reads it to
	 * finish the intro at once.
	 */
	private boolean 							isAnimating 		= false;
	/**
	 * Attached only to the last item's slide. When that slide ends, it fades the overlay from 1 to
	 * 0 and the gallery from 0 to 1, 500 each, and the end of the fade-out calls
	 * onHomeMainAnimEnd.
	 */
	private Animation.AnimationListener mainItemAnimListener = new  Animation.AnimationListener() {

		public void onAnimationStart (Animation animation) {
		}

		public void onAnimationRepeat (Animation animation) {
		}

		public void onAnimationEnd (Animation animation) {
			if(!canAnimateView){
				return;
			}

			AlphaAnimation alphaAnim = GetAnimation.getAlphaAnimation(1, 0, 500);
			animation.setFillAfter(true);
			flAnimationContent.setAnimation(alphaAnim);

			AlphaAnimation alphaAnimCont = GetAnimation.getAlphaAnimation(0, 1, 500);
			animation.setFillAfter(true);
			gvContent.setAnimation(alphaAnimCont);

			alphaAnim.setAnimationListener(new  Animation.AnimationListener() {

				public void onAnimationStart (Animation animation) {
				}

				public void onAnimationRepeat (Animation animation) {
				}

				public void onAnimationEnd (Animation animation) {
					onHomeMainAnimEnd();
				}
			});
		}

	};

	private ArrayList<Bitmap> imageList = new ArrayList<Bitmap>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mn03);
		mContext = this;

		// A restored instance is closed rather than rebuilt, so the rest of the setup runs only on
		// a fresh start.
		if(savedInstanceState!=null){
			finish();
			return;
		}

		// The order matters: init needs displayHeight for LayoutHeightRatio, and the listener and
		// layout params need the views that init finds.
		setCurrentScreenDimensions();
		init();
		initListener();
		setLayoutParams();
	}

	private void init(){
		// The shared component data is kept here before setAdapter clears the global slot.
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		// This extra key must match the one used by whatever starts this activity.
		instanceId = getIntent().getStringExtra("instnaceId");

		layoutHeightRatio = new LayoutHeightRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO,
				FOOTER_HEIGHT_RATIO,displayHeight,RATIO_CALCULATED_FOR);

		ivBackGround = (ImageView) findViewById(R.id.ivBackGround);
		img_header_bg=(ImageView) findViewById(R.id.img_header_bg);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		txtTitle = (PTextView) findViewById(R.id.txtTitle);
		glideUtils = new GlideUtils();
		glideUtils.setheadershadowImg(mContext, ivheaderShadow);
		gvContent = (Gallery) findViewById(R.id.gvContent);
		flAnimationContent = (FrameLayout) findViewById(R.id.flAnimationContent);
		 
	} 

	private void initListener(){
		gvContent.setOnItemClickListener(onMenuItemClicked);

	}

	private void trackEvent(final String item) {
		Map<String, String> event = new HashMap<String,String>();
		// The event is keyed by this instance id, with the tapped caption as its value.
		event.put(instanceId, item);
		TrackEvent(event, mContext);
	}

	private void setCurrentScreenDimensions() {
		DisplayUtils.setCurrentScreenDimension(mContext);
		displayHeight = DisplayUtils.CURRENT_DISPLAY_HEIGHT;
		displayWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH;
	}

	private void setLayoutParams() {

		// The header background takes the app-wide top bar height.
		img_header_bg.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
	}


	private void renderHeader() {
		Bundle bundle = new Bundle();
		glideUtils = new GlideUtils();
		glideUtils.setHeaderImage(mContext, headerBackground, img_header_bg, bundle);
		if(showHeaderText){
			// Title width is limited to the display width less 150, and "#ffffff" is passed as the
			// fallback color.
			TextUtils.setTVValue(txtTitle,headerText, (DisplayUtils.CURRENT_DISPLAY_WIDTH-150));

			txtTitle.setTextColor(TextUtils.parseStringToColor(
					headerTextColor, "#ffffff"));
		}else {
			txtTitle.setVisibility(View.INVISIBLE);
		}
	}


	private void renderBackground() {
		txtTitle.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());

		Bundle bundle  = new Bundle();
		// Tablets allow a larger decoded width, 1100 instead of 900.
		bundle.putInt("maxWidth", PapyrusConst.IS_TABLET?1100:900);
		// A null or empty path falls back to the home background from HomeComponentProperties.
		if(bgImagePath == null || bgImagePath.equals("")) {
			bgImagePath = HomeComponentProperties.getInstance().getBgImagePath();
		}
		glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(mContext, bgImagePath, ivBackGround, bundle);

		//set caption color
		try {
			// Any exception from parsing, including a missing value, leaves the captions white.
			captionTextColor = Color.parseColor(textcolor);
		} catch (Exception e) {
			captionTextColor = Color.WHITE;
		}
	}

	private void setAnimation() {
		// The intro runs only with two or more items, so totalImageToAnimate in animateMainView is
		// always 2 or 3.
		if(menuList.size()>1){
			animateMainView();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set after super so that pending runnables and the hand-over listener see it and stop.
		canAnimateView =false;
	}

	private void animateMainView() {

		final int totalImageToAnimate = Math.min(menuList.size(), 3);
		final ArrayList<ImageView> arrAnimateIVs = new ArrayList<ImageView>();
		

		isAnimating = true;
		Bundle bundle= new Bundle();
		bundle.putInt("maxWidth", PapyrusConst.IS_TABLET?1000:700);

		// mParamImage must be computed here, before it is copied for the overlay images and read
		// in the slide offsets.
		resetLayoutParams(getCurrentOrientation());

		android.widget.LinearLayout.LayoutParams mtempParamImage = new android.widget.LinearLayout.LayoutParams(mParamImage.width, mParamImage.height);
		mtempParamImage.leftMargin = mParamImage.leftMargin;
		mtempParamImage.rightMargin = mParamImage.rightMargin;

		// The Gallery stays hidden until onHomeMainAnimEnd shows it.
		gvContent.setVisibility(View.INVISIBLE);

		final LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int index = 0; index < totalImageToAnimate; index++) {
			final View mView = inflater.inflate(R.layout.mn03adapteritem, null);
			final ImageView iv = (ImageView) mView.findViewById(R.id.ivCotnentItem);
			
			final String imagePath = FileUtils.getSDCardPathOf(menuList.get(index).iconImage);
			File imageURI = new File(imagePath);
		
			// The icon loads asynchronously; the callback sets the bitmap only when it is non-null
			// and not recycled.
			new GlideLib(mContext,imageURI,PapyrusConst.SCREEN_WIDTH,bundle).loadImageInto(iv, new GlideListener() {

				@Override
				public void onLoadingStarted() {
				}

				@Override
				public void onLoadingComplete(Bitmap image, int width,
						int height) {
					if(image!=null && !image.isRecycled()){
						iv.setImageBitmap(image);
						arrAnimateIVs.add(iv);
					}
					
				}

				@Override
				public void onLoadingFailed(GlideException cause, Object model,
						Target<Bitmap> target, boolean isFirstResource, ImageView iv) {
				}
			});

			arrAnimateIVs.add(iv);

			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setLayoutParams(mtempParamImage);

			// Each inflated item sits in the overlay FrameLayout, which onHomeMainAnimEnd later
			// empties.
			flAnimationContent.addView(mView);
			final PTextView tvCaption = (PTextView) mView.findViewById(R.id.tvCaption);
			tvCaption.setTextSize(20);

			// The delay is 0 for index 0, otherwise 250*((N-1)/index) with integer division. With
			// three items, index 1 waits 500 and index 2 waits 250, so later items start earlier.
			if (index > -1) {
				final int count = index;
				// each item slides to its slot; the last one starts the fade into the gallery
				mView.postDelayed(new Runnable() {

					@Override
					public void run() {

						if(!canAnimateView){
							return;
						}
						// Item 0 is given an offset of 0; the others get width*count plus both
						// margins. For example, width 408 with margins of 5 gives 418 for item 1
						// and 826 for item 2.
						TranslateAnimation tAnim = GetAnimation.getTranslateAnim(0, (count==0?0:(mParamImage.width*count)+mParamImage.leftMargin+mParamImage.rightMargin) , 0, 0, 1000, 0);
						tAnim.setFillAfter(true);
						mView.setAnimation(tAnim);
						mView.startAnimation(tAnim);
						// Only the last index gets the hand-over listener, so the fade starts when
						// its slide ends, whatever state the other items are in.
						if (count == totalImageToAnimate - 1) {
							tAnim.setAnimationListener(mainItemAnimListener);
						}
					}
				}, ((index) != 0 ? 250 * ((((totalImageToAnimate - 1) / (index)))) : 0));
			}
		}

		int imageLeftSpace = (PapyrusConst.SCREEN_WIDTH > 650) ? -mParamImage.leftMargin / 2
				: mParamImage.leftMargin / 2;
	}

	/**
	 * Also called from onConfigurationChanged to end the intro early. It empties the overlay,
	 * clears isAnimating and shows the Gallery.
	 */
	private void onHomeMainAnimEnd() {
		// gallery or gridview visiblity here
		flAnimationContent.removeAllViews();
		isAnimating = false;
		gvContent.setVisibility(View.VISIBLE);
		System.gc();
	}

	private void resetLayoutParams(int currentOrientation) {
		// Returns early if called before init has built the ratio helper.
		if (layoutHeightRatio == null) {
			return;
		}
		int width = 0;
		int height;
		float percentContentHeight = 1;
		// The footer ratio is 1 here rather than FOOTER_HEIGHT_RATIO, and the actual bar heights
		// then override the computed ones.
		layoutHeightRatio.resetRatio(HEADER_HEIGHT_RATIO, CONTENT_HEIGHT_RATIO, 1, displayHeight, RATIO_CALCULATED_FOR);
		layoutHeightRatio.setBottomBarHeight(PapyrusConst.layoutHeights.getBottomBarHeight());
		layoutHeightRatio.setTopBarHeight(PapyrusConst.layoutHeights.getTopBarHeight());

		// In landscape, items take 40 percent of the width and 90 percent of the content height;
		// in portrait, 85 percent of the width and the full height.
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			width = (int) (displayWidth * 0.4f);
			percentContentHeight = 0.9f;
		}  else { // for portrait orientation
			width = (int) (displayWidth * 0.85f);
			percentContentHeight = 1f; 
		}


		// This reduces to contentHeight*percentContentHeight. With a content height of 400,
		// landscape gives 360 and portrait gives 400; with displayWidth 480, portrait width is
		// 408.
		height = (int) (layoutHeightRatio.getContentHeight() -(layoutHeightRatio.getContentHeight() - layoutHeightRatio.getContentHeight()*percentContentHeight));
		mParamImage = new android.widget.LinearLayout.LayoutParams(width, height);
		// These margins also enter the slide offsets in animateMainView.
		mParamImage.leftMargin=5;
		mParamImage.rightMargin=5;
		
	}

	private int getCurrentOrientation() {
		return getResources().getConfiguration().orientation;
	}
	private void resetOnConfigChanged() {
		// notifyDataSetChanged reruns getView, so every visible row takes the new mParamImage.
		if(gvContent.getAdapter()!=null) {
			((BaseAdapter) gvContent.getAdapter()).notifyDataSetChanged();
			gvContent.setPadding(0, 0, 0, 0);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration params) {
		super.onConfigurationChanged(params);

		// Dimensions and item size are rebuilt only when rotation is allowed; an intro in progress
		// is ended either way.
		if(PapyrusConst.ALLOW_SCREEN_ROTATION){
			Utils.Logd("config changed : "+params.orientation,"loghs02");
			setCurrentScreenDimensions();
			resetLayoutParams(params.orientation);
			resetOnConfigChanged();
		}
		if(isAnimating){
			onHomeMainAnimEnd();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Views and the context are dropped here, and a collection is requested.
		ivBackGround=null;
		img_header_bg=null;
		txtTitle=null;
		gvContent=null;
		mContext = null;
		mParamImage=null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Binds each menu item to the adapter item layout, sizing its image from mParamImage and
	 * loading its icon asynchronously.
	 */
	class MenuAdapter extends ArrayAdapter<MenuList> {

		private int resourceId;
		private LayoutInflater inflater;
		private Bundle imageExtra;

		public MenuAdapter(Context context, int resource, List<MenuList> objects) {
			super(context, resource, objects);
			this.resourceId = resource;
			this.imageExtra = new Bundle();
			// Adapter icons decode at a smaller maximum width than the intro: 900 on tablets, 600
			// otherwise.
			imageExtra.putInt("maxWidth", PapyrusConst.IS_TABLET?900:600);
			this.inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Makes sure mParamImage exists even when the intro did not run, as with a single
			// item.
			resetLayoutParams(MN03.this.getCurrentOrientation());
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Reads from the outer menuList, which is the same list this adapter was built with.
			final MenuList item = menuList.get(position);
			 HolderItemViews views;

			// Caption styling is applied only when a row is inflated; recycled rows keep it and
			// are found again through the HolderItemViews tag.
			if (convertView == null) {
				convertView = inflater.inflate(resourceId, null);

				ImageView iv = (ImageView) convertView.findViewById(R.id.ivCotnentItem);
				PTextView tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
				views = new HolderItemViews(iv, tvCaption);

				tvCaption.setTextColor(captionTextColor);
				tvCaption.setTextSize(20);
				tvCaption.setPadding(0, 0, 0, 0);
				tvCaption.setVisibility(captionVisiblity);
				tvCaption.setBackgroundColor(captionBackground);
				convertView.setTag(views);
			} else {
				views = (HolderItemViews) convertView.getTag();
			}
			
			// Items with no icon path skip image loading.
			if (item.iconImage != null && item.iconImage.length() > 0) {
				final String imagePath = FileUtils.getSDCardPathOf(item.iconImage);
								
				File imageURI = new File(imagePath);
			
				final HolderItemViews viewHolder = views;
				new GlideLib(mContext,imageURI,PapyrusConst.SCREEN_WIDTH,imageExtra).loadImageInto(views.getIvOne(), new GlideListener() {

					@Override
					public void onLoadingStarted() {
					}

					@Override
					public void onLoadingComplete(Bitmap image, int width,
							int height) {
						// The decoded bitmap goes to the holder's getIvTwo view, and only when
						// that view exists and the bitmap is not recycled.
						if(viewHolder.getIvTwo()!=null && image!=null && !image.isRecycled()){
							viewHolder.getIvTwo().setImageBitmap(image);
						}
						
					}

					@Override
					public void onLoadingFailed(GlideException cause, Object model,
							Target<Bitmap> target, boolean isFirstResource, ImageView iv) {
					}
				});
			}

			// Applied on every bind, so a new mParamImage after rotation reaches recycled rows
			// too.
			views.getIvOne().setLayoutParams(mParamImage);

			views.gettvCaption().setText(item.caption);

			return convertView;
		}

	}

	@Override
	protected String getIconImageKey() {
		return "Source";
	}

	@Override
	protected void setComponentUI() {
		// renderBackground sets captionTextColor, which MenuAdapter reads whenever it inflates a
		// row.
		renderHeader();
		renderBackground();
	}
	@Override
	protected void setAdapter() {
		// The intro starts before the adapter is set; both call resetLayoutParams, so mParamImage
		// is current for each.
		setAnimation();		
		if(menuList.size() > 0) {
			gvContent.setAdapter(new MenuAdapter(mContext, R.layout.mn03adapteritem, menuList));
		}
		// Clears the global component data, since init already kept it in componentData.
		PapyrusConst.CURRENT_COMPONENT_DATA = null;
	}

}
