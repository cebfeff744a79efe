/*
 * Menu screen that lists menu entries under a top title bar with a header image, over a full
 * background image. Views are looked up and the title bar is sized in onCreate, which also
 * installs a staggered fade and slide animation for the list rows. The overridden hooks
 * setComponentUI and setAdapter load the images and bind menuList through ListItemAdapter, which
 * builds one row per entry with alternating stripes. A tapped entry either opens a
 * structured-content screen, started by class name with a serialized StructureContentData, or
 * starts the component named by the entry's action with its fields passed in a Bundle.
 */
package net.dravafen.papertrell.components.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.LayoutHeights;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.StructureContentData;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MN02 extends MNBaseActivity
{
	private ListView lvContent;
	private ImageView ivHeaderBG;
	private ImageView ivBG;
	private PTextView tvTitle;
	private FrameLayout flTitleContainer;
	private ImageView ivheaderShadow;
	/**
	 * One Bundle is reused for every generated-item click, so each click overwrites the
	 * "structureContentExtra" value put there by the previous one.
	 */
	private Bundle bundleStructured = new Bundle();
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mn02);
		// A restored instance finishes instead of rebuilding, and the return skips view lookup and
		// animation setup; the layout is already set at this point.
		if (savedInstanceState != null)
		{
			finish();
			return;
		}
		init();
		Utils.Logd("mn02 starting ","logmn02");
		setListViewAnimation();
	}

	private void init()
	{
		this.lvContent = (ListView) this.findViewById(R.id.lvContent);
		ivHeaderBG = (ImageView) this.findViewById(R.id.ivHeaderBG);
		ivBG = (ImageView) this.findViewById(R.id.ivBG);
		ivheaderShadow=(ImageView)this.findViewById(R.id.ivheaderShadow);
		tvTitle = (PTextView) this.findViewById(R.id.tvTitle);
		flTitleContainer = (FrameLayout) findViewById(R.id.flTitleContainer);
		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setheadershadowImg(mContext, ivheaderShadow);
		// The item click listener is attached only when the layout contains the list.
		if (this.lvContent != null)
			this.lvContent.setOnItemClickListener(this.onItemClick);

		// The cast requires the title container's parent to be a RelativeLayout; any other parent
		// would throw ClassCastException here.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flTitleContainer
				.getLayoutParams();
		
		// The shared LayoutHeights is created on first use so the top bar height can be read;
		// ListItemAdapter also reads it for font size and row height.
		if (PapyrusConst.layoutHeights == null)
			PapyrusConst.layoutHeights = new LayoutHeights();

		params.height = PapyrusConst.layoutHeights.getTopBarHeight();
		flTitleContainer.setLayoutParams(params);
	}

	private void setListViewAnimation()
	{
		
		// Passing true shares the set's interpolator with both child animations, so the linear
		// interpolator set below applies to the fade and the slide alike.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250));
		set.addAnimation(GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 250,Animation.RELATIVE_TO_SELF));
		// Each row starts 0.4 of the animation's duration after the previous one, e.g. 0.4 × 250
		// ms = about 100 ms between rows.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.4f);
		// Setting the interpolator after building the controller still works because the
		// controller holds this same set object.
		set.setInterpolator(new LinearInterpolator());
		if (this.lvContent != null)
			this.lvContent.setLayoutAnimation(controller);

	}

	private void renderHeader()
	{
		try {
			/*set the top bar background image*/
			 Bundle data = new Bundle();
			 GlideUtils glideUtils = new GlideUtils();	
			 glideUtils.setHeaderImage(mContext, 
					 headerBackground, ivHeaderBG, null); 
			 
			DisplayUtils.setCurrentScreenDimension(mContext);
			//set the title text to the topbar		
			int padding = 150;
			// The title is capped at display width minus 150 px, e.g. 1080 − 150 = 930 px on a
			// 1080 px wide screen.
			int maxSize = DisplayUtils.CURRENT_DISPLAY_WIDTH - padding;
			
			if (showHeaderText) {
				TextUtils.setTVValue(tvTitle, menuTitle, maxSize);
				// A header colour that cannot be parsed falls back to the default white passed
				// here.
				tvTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
			}
			else
				tvTitle.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			// Any failure while rendering the header is logged and swallowed, so the background
			// and list still get set up.
			Utils.Logd("ttitile",e.getMessage());
		}
	}

	private void renderBackgroud() {
		DisplayUtils.setCurrentScreenDimension(this);
		/*set the background image*/
		Bundle data = new Bundle();
		// The background loader receives the current display width under "maxWidth".
		data.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH);
		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(mContext, bgImagePath, ivBG, data);

		// The list selector is replaced only when the base class supplies a drawable.
		if (lvContent != null && getSelectedItemDrawable() != null)
			lvContent.setSelector(getSelectedItemDrawable());
	}
	

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			MenuList item = (MenuList) parent.getAdapter().getItem(position);
			Utils.Logd("time beforeClick","time beforeClick : "+System.currentTimeMillis());
			if (item.isGenerated)
			{
				// The StructureContentData gets the entry's guID with "_sc_" appended, together
				// with its data id, caption, template path and data source.
				bundleStructured.putSerializable("structureContentExtra", new StructureContentData(
						item.dataId, item.guID+"_sc_", item.caption,
						scTemplatePath,item.dataSrc));
				PapyrusBaseLibraryActivity.startActivityWithClassName(mContext,
						"net.dravafen.papertrell.components.freeflowcontent.FF01",
						bundleStructured);
			}
			else
			{
				// menuList.get(position) is taken to be the same entry as item, which holds
				// because setAdapter builds the adapter from menuList in the same order.
				trackEvent(menuList.get(position).caption);
				Bundle bundle = new Bundle();
				bundle.putString("ActionParameters", item.actionParams);
				bundle.putString("Caption", menuList.get(position).caption);
				bundle.putString("Caption", menuList.get(position).caption);
				bundle.putString("InternalLink", menuList.get(position).internalLink);
				bundle.putString("XmlFile", menuList.get(position).xmlFile);
				// The non-generated path passes the entry's action parameters, caption, internal
				// link and XML file as string extras to the component named by item.action.
				PapyrusBaseLibraryActivity.startComponent(mContext, item.action, bundle, false);
			}
			Utils.Logd("time afterClick","time afterClick : "+System.currentTimeMillis());

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (PapyrusConst.ALLOW_SCREEN_ROTATION)
		{
		}
	}
	
	/**
	 * Records a single-entry event keyed by this component's instanceId, with the tapped caption
	 * as its value.
	 */
	private void trackEvent(String id) {
		Map<String, String> pairs = new HashMap<String, String>();
		pairs.put(instanceId, id);
		TrackEvent(pairs,mContext);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Utils.GarbageCollect();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
	}
	@Override
	protected void onDestroy()
	{
		// After the base teardown, view and data references are dropped and garbage collection is
		// requested.
		super.onDestroy();
		lvContent=null;
		ivHeaderBG=null;
		ivBG = null;
		tvTitle = null;
		flTitleContainer = null;
		mContext = null;
		menuList = null;
		componentData = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	
	/**
	 * Builds the menu rows from a layout resource and caches each row's views in a
	 * MenuItemViewHolder.
	 */
	class ListItemAdapter extends ArrayAdapter<MenuList>
	{

	
		private int resourceid;
	
		private List<MenuList> mMenuList;
		private LayoutInflater inflater;
		private Drawable itemBgDrawable ;
		private Drawable arrowImageDrawable ;
		private int itemHeight;
		private int tabArrowImageHeight;
		private int mobArrowImageHeight;
		private RelativeLayout.LayoutParams ivBGParam;
		private int fontSize;
		private int captionTextColor;

		ListItemAdapter(Context context, int resource, List<MenuList> objects)
		{

			super(context, resource, objects);
			Bundle b = new Bundle();
			 if (btnBackground!=null)
				 btnBackground.startsWith("#");
				 
			this.resourceid = resource;
			this.mMenuList = objects;
			inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			fontSize = PapyrusConst.layoutHeights.getMenuFontSize();

			
			try {
				// A null or malformed textcolor makes parseColor throw, so captions fall back to
				// black.
				captionTextColor = Color.parseColor(textcolor);
			} catch (Exception e) {
				captionTextColor = Color.parseColor("#000000");
			}

			initValues();

		}

		private void initValues() {
			itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
			// Arrow sizes are 20 dp on tablets and 15 dp on phones, converted to pixels, e.g.
			// density 2.0 gives 40 and 30 px.
			tabArrowImageHeight = (int)(PapyrusConst.DISPLAY_DENSITY * 20f);
			mobArrowImageHeight = (int)(PapyrusConst.DISPLAY_DENSITY * 15f);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MenuList item = mMenuList.get(position);

			MenuItemViewHolder holder;
			// A new row is styled once here (height, typeface, arrow size, colours, background)
			// and its holder is stored as the tag; recycled rows skip this and only get their
			// caption and stripe updated.
			if (convertView == null)
			{
				convertView = (RelativeLayout) inflater.inflate(resourceid, null);
				holder = new MenuItemViewHolder();
	
				ImageView ivBackground = (ImageView) convertView.findViewById(R.id.ivBackground);
				holder.tvCaption = (PTextView) convertView.findViewById(R.id.tvCaption);
				holder.falternateColors = (FrameLayout) convertView.findViewById(R.id.falternateColors);

				ivBGParam = (RelativeLayout.LayoutParams) ivBackground.getLayoutParams();
				ivBGParam.height = itemHeight;
				ivBackground.setLayoutParams(ivBGParam);
				// The background image and the stripe share one LayoutParams object, so both take
				// itemHeight.
				holder.falternateColors.setLayoutParams(ivBGParam);
				
				holder.tvCaption.setTypeFace(5);
				((ImageView)convertView.findViewById(R.id.ivArrow)).setImageDrawable(arrowImageDrawable);
				if(PapyrusConst.IS_TABLET)
				{
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().height = tabArrowImageHeight;
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().width = tabArrowImageHeight;
				}
				else
				{
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().height = mobArrowImageHeight;
					((ImageView)convertView.findViewById(R.id.ivArrow)).getLayoutParams().width = mobArrowImageHeight;
				}
				 
				holder.tvCaption.setTextColor(captionTextColor);
				holder.tvCaption.setTextSize(fontSize);
				ivBackground.setBackgroundColor(menuItembgColor);
				ivBackground.setImageDrawable(itemBgDrawable);

				convertView.setTag(holder);
	
			}
			else
				holder = (MenuItemViewHolder) convertView.getTag();

			holder.tvCaption.setText(item.caption.toString());
			// The stripe overlay is hidden on even positions and shown on odd ones, e.g. row 0
			// plain, row 1 striped.
			holder.falternateColors.setVisibility((position % 2 == 0)?View.GONE:View.VISIBLE);
			return convertView;

		}

	}
	@Override
	protected String getIconImageKey()
	{
		return "IconImage";
	}
	@Override
	protected void setComponentUI()
	{
		// The header is rendered before the background and list selector.
		renderHeader();
		renderBackgroud();		
	}

	@Override
	protected void setAdapter()
	{
		if (lvContent != null)
		{
			lvContent.setAdapter(
					new ListItemAdapter(mContext,R.layout.mn02listviewitems, menuList));
			// Shared component data is cleared only after the adapter has been bound, and only
			// when the list exists.
			PapyrusConst.CURRENT_COMPONENT_DATA = null;
		}

	}
}
