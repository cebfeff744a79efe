/*
 * Shows a menu as an animated list under a header band and over a background image, and opens the
 * chosen entry's screen when a row is tapped. onCreate finds the views and sets up the row
 * animation. The overridden setComponentUI and setAdapter hooks draw the header and background and
 * bind a ListItemAdapter over menuList. The adapter styles each row by its level: level 0 for
 * group headings and level 1 for items. It shows an arrow only on rows that have an action or an
 * internal link. A tap either opens FF01 with structured-content data or starts the component
 * named by the item's action.
 */
package net.dravafen.papertrell.components.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class MN04 extends MNBaseActivity {

	private ListView lvContent;
	private ImageView ivHeaderBG, ivBG, ivheaderShadow;
	private PTextView tvTitle;
	private FrameLayout flTitleContainer;
	/**
	 * Kept as a field, so every structured-item tap overwrites the same "structureContentExtra"
	 * key before FF01 is started.
	 */
	private Bundle bundleStructured = new Bundle();
	private GlideLib glideLib;
	private GlideUtils glideUtils;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mn04);
		// A recreated instance (saved state present) is closed rather than rebuilt, so the views
		// are never set up twice from restored state.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			// init must run first because setListViewAnimation uses the lvContent that init looks
			// up.
			init();
			setListViewAnimation();
		}

	}

	private void init() {
		lvContent = (ListView) findViewById(R.id.lvContent);
		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		ivBG = (ImageView) findViewById(R.id.ivBG);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		tvTitle = (PTextView) findViewById(R.id.tvTitle);
		flTitleContainer = (FrameLayout) findViewById(R.id.flTitleContainer);
		glideUtils = new GlideUtils();
		glideUtils.setheadershadowImg(mContext, ivheaderShadow);
		// A 1-pixel divider separates the rows.
		lvContent.setDividerHeight(1);
		lvContent.setOnItemClickListener(onItemClick);

		// Fix the header area's height to the top bar height
		RelativeLayout.LayoutParams flTitleContainerParams = (RelativeLayout.LayoutParams) flTitleContainer
                .getLayoutParams();
		// The header band always has the app-wide top bar height, whatever height the layout file
		// gives it.
		flTitleContainerParams.height = PapyrusConst.layoutHeights
                .getTopBarHeight();
		flTitleContainer.setLayoutParams(flTitleContainerParams);
	}

	private void setListViewAnimation() {
		final AnimationSet set = new AnimationSet(true);
		set.addAnimation(GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250));
		set.addAnimation(GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f,
                250, 1));
		// The 0.4 delay is a fraction of the animation's duration, so each row starts 0.4 of that
		// duration after the one above it. With a 250 ms set, rows start 100 ms apart and fade in
		// one after another.
		LayoutAnimationController controller = new LayoutAnimationController(
                set, 0.4f);
		set.setInterpolator(new LinearInterpolator());
		lvContent.setLayoutAnimation(controller);
	}

	/**
	 * Sets the attributes of header
	 */
	private void renderHeader() {
		Bundle bundle = new Bundle();
		glideUtils = new GlideUtils();
		glideUtils.setHeaderImage(mContext, headerBackground, ivHeaderBG, null);
		DisplayUtils.setCurrentScreenDimension(mContext);
		// Leaves 150 px free beside the title, so on a 1080 px wide screen the title gets at most
		// 930 px.
		int dispWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 150;
		if (showHeaderText) {
			TextUtils.setTVValue(tvTitle, menuTitle, dispWidth);
			// "#ffffff" is passed as the default colour for when headerTextColor cannot be used.
			tvTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor,
                    "#ffffff"));
		} else {
			if (tvTitle != null) {
				// INVISIBLE keeps the title's space in the header, so the layout does not shift
				// when the text is hidden.
				tvTitle.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Sets the background image for component
	 */
	private void renderBackgroud() {

		DisplayUtils.setCurrentScreenDimension(this);
		Bundle bundle = new Bundle();
		// Caps the background load at the current screen width.
		bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH);
		glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(mContext, bgImagePath, ivBG, bundle);

		Drawable selectedItemDrawable = getSelectedItemDrawable();
		// The list keeps its default selector when no custom drawable is configured.
		if (selectedItemDrawable != null && lvContent != null) {
			lvContent.setSelector(selectedItemDrawable);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

			final MenuList menuItem = (MenuList) parent.getAdapter()
                    .getItem(position);

			// Rows with neither an action nor an internal link are headings only, and a tap on
			// them does nothing. getView hides the arrow on these same rows.
			if ((menuItem.action == null || menuItem.action.equals(""))
                    && (menuItem.internalLink == null || menuItem.internalLink
                    .equals(""))) {
				return;
			}

			Utils.Logd("time beforeClick",
                    "time beforeClick : " + System.currentTimeMillis());

			boolean isStructured = menuItem.isGenerated;

			if (isStructured) {
				String dataId = menuItem.dataId;
				String dataSrc = menuItem.dataSrc;
				// Builds the section id from the item's guID, so a guID of "abc" gives "abc_sc_".
				String sectionguid = menuItem.guID + "_sc_";
				String menuTitle = menuItem.caption;
				bundleStructured
                        .putSerializable(
                                "structureContentExtra",
                                new StructureContentData(
                                        dataId, sectionguid, menuTitle,
                                        scTemplatePath, dataSrc));
				// Structured items always open FF01, whatever the item's action says. The item's
				// data id, data source, caption and the template path travel inside
				// StructureContentData.
				PapyrusBaseLibraryActivity
                        .startActivityWithClassName(
                                mContext,
                                "net.dravafen.papertrell.components.freeflowcontent.FF01",
                                bundleStructured);
			} else {

				/** Track the selected item */
				trackEvent(menuList.get(position).caption);

				// setAdapter builds the adapter over menuList itself, so menuList.get(position) is
				// the same item as menuItem here.
				Bundle bundle = new Bundle();
				bundle.putString("ActionParameters", menuItem.actionParams);
				bundle.putString("Caption", menuList.get(position).caption);
				bundle.putString("Caption", menuList.get(position).caption);
				bundle.putString("InternalLink",
                        menuList.get(position).internalLink);
				bundle.putString("XmlFile", menuList.get(position).xmlFile);
				// Starts the component named by the item's action, passing the action parameters,
				// caption, internal link and XML file name as extras.
				PapyrusBaseLibraryActivity.startComponent(mContext,
                        menuItem.action, bundle, false);
			}

			Utils.Logd("time afterClick",
                    "time afterClick : " + System.currentTimeMillis());

		}
	};

	/**
	 * To track the event
	 */
	private void trackEvent(String movetoItem) {

		// The event map has one entry, keyed by this component's instanceId, whose value is the
		// tapped caption.
		Map<String, String> eventParams = new HashMap<String, String>();
		eventParams.put(instanceId, movetoItem);
		TrackEvent(eventParams, mContext);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A collection is requested each time the screen leaves the foreground.
		Utils.GarbageCollect();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		/** Release all objects to avoid memory leak */

		if (pdLoader != null)
			pdLoader.dismiss();

		// The loader is dismissed before its reference is cleared, so a visible dialog is not left
		// attached to a destroyed activity.
		pdLoader = null;
		lvContent = null;
		ivHeaderBG = null;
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
	 * Builds menu rows from a list of MenuList items. It also receives the image-load callbacks
	 * for the arrow and row-background images it loads.
	 */
	class ListItemAdapter extends ArrayAdapter<MenuList> implements
            GlideListener {

		private LayoutInflater inflater;
		private int resourceid;
		private int itemFontSize, grpFontSize;
		private int captionTextColor;
		private List<MenuList> mMenuList;
		private int itemHeight;
		private RelativeLayout.LayoutParams captionParam, menuItemParam;
		private int grpCaptionLeftMargin, itemCaptionLeftMargin;
		private int mobArrowImageHeight, tabArrowImageHeight;

		ListItemAdapter(Context context, int resource, List<MenuList> objects) {
			super(context, resource, objects);
			Bundle bundle = new Bundle();
			if (btnBackground != null) {
				if (btnBackground.startsWith("#")) {

				} else {

				}
			}

			resourceid = resource;
			mMenuList = objects;
			inflater = (LayoutInflater) MN04.this.getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemFontSize = PapyrusConst.layoutHeights.getMenuFontSize();
			// Group headings are 2 dp larger than items. For example, a 14 px item font at density
			// 2.0 gives 14 + 4 = 18.
			grpFontSize = (int) (itemFontSize + (2 * PapyrusConst.DISPLAY_DENSITY));
			// A missing or unparsable textcolor falls back to black instead of crashing the
			// adapter.
			try {
				captionTextColor = Color.parseColor(textcolor);
			} catch (Exception e) {
				captionTextColor = Color.BLACK;
			}

			initValues();
		}

		/** To initiate memory values and also initial layout param settings */
		private void initValues() {

			itemHeight = PapyrusConst.layoutHeights
                    .getMenuComponenentItemHeight();
			// At density 2.0 group captions are indented 20 px and item captions 20 + 30 = 50 px.
			// The arrow is 40 px square on tablets and 30 px on phones.
			grpCaptionLeftMargin = (int) (10 * PapyrusConst.DISPLAY_DENSITY);
			itemCaptionLeftMargin = (int) (grpCaptionLeftMargin
                    + 15 * PapyrusConst.DISPLAY_DENSITY);
			tabArrowImageHeight = (int) (20 * PapyrusConst.DISPLAY_DENSITY);
			mobArrowImageHeight = (int) (15 * PapyrusConst.DISPLAY_DENSITY);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			MenuList menuItem = null;
			menuItem = mMenuList.get(position);
			MenuItemViewHolder holder;
			// Inflation, sizing and image loading run only for new rows. Recycled rows reuse the
			// holder stored in the tag, and only their caption text, indent, font and arrow
			// visibility are updated below.
			if (convertView == null) {
				convertView = (RelativeLayout) inflater.inflate(resourceid, null);
				holder = new MenuItemViewHolder();

				ImageView ivBackground = (ImageView) convertView
                        .findViewById(R.id.ivBackground);

				// One LayoutParams object with the item height is shared by the background image
				// and the alternate-colour frame, so both get the same height.
				menuItemParam = (RelativeLayout.LayoutParams) ivBackground
                        .getLayoutParams();
				menuItemParam.height = itemHeight;
				ivBackground.setLayoutParams(menuItemParam);

				holder.tvCaption = (PTextView) convertView
                        .findViewById(R.id.tvCaption);
				/*
				 * Alternate color support for Group Caption
				 */
				holder.falternateColors = (FrameLayout) convertView
                        .findViewById(R.id.falternateColors);
				holder.falternateColors.setLayoutParams(menuItemParam);

				ImageView ivArrow = (ImageView) convertView
                        .findViewById(R.id.ivArrow);
				// arrowImage is either a "#" colour, which paints the arrow's background, or a
				// file name resolved to SD card storage and loaded through Glide.
				if (arrowImage.startsWith("#")) {
					ivArrow.setBackgroundColor(Color.parseColor(arrowImage));
				} else {
					String arrowImageFilePath = FileUtils
                            .getSDCardPathOf(arrowImage);
					File arrowImageFile = new File(arrowImageFilePath);
					glideLib = new GlideLib(mContext, arrowImageFile,
                            DisplayUtils.CURRENT_DISPLAY_WIDTH, null);
					glideLib.loadImageInto(ivArrow, this);
				}

				if (PapyrusConst.IS_TABLET) {
					((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().height = tabArrowImageHeight;
					((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().width = tabArrowImageHeight;
				} else {
					((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().height = mobArrowImageHeight;
					((ImageView) convertView.findViewById(R.id.ivArrow))
                            .getLayoutParams().width = mobArrowImageHeight;
				}

				holder.tvCaption.setTextColor(captionTextColor);
				// When btnBackground is a "#" colour, the next call replaces this default row
				// colour. A file-based btnBackground is loaded as the image while this colour
				// stays behind it.
				ivBackground.setBackgroundColor(menuItembgColor);

				// This sets the row's background view ivBackground, and it runs once for
				// every newly inflated row.
				if (btnBackground.startsWith("#")) {
					ivBackground.setBackgroundColor(Color.parseColor(btnBackground));
				} else {
					String btnBackgroundImageFilePath = FileUtils
                            .getSDCardPathOf(btnBackground);
					File btnBackgroundImageFile = new File(
                            btnBackgroundImageFilePath);
					glideLib = new GlideLib(mContext,
                            btnBackgroundImageFile,
                            DisplayUtils.CURRENT_DISPLAY_WIDTH, null);
					glideLib.loadImageInto(ivBackground, this);

				}

				convertView.setTag(holder);

			} else {
				holder = (MenuItemViewHolder) convertView.getTag();
			}

			// The remaining steps run for new and recycled rows alike, because a recycled row may
			// have shown an item of a different level.
			holder.tvCaption.setText(menuItem.caption.toString());

			captionParam = ((RelativeLayout.LayoutParams) holder.tvCaption
                    .getLayoutParams());

			/*
			 * Alternate color support for Group Caption
			 */
			if (menuItem.level == 0) {
				// Level 0 rows are group headings: less indented, larger font, typeface 6 and the
				// alternate-colour strip shown. Level 1 rows use the item indent, typeface 5 and
				// no strip.
				captionParam.leftMargin = grpCaptionLeftMargin;
				holder.tvCaption.setTextSize(grpFontSize);
				holder.tvCaption.setTypeFace(6);
				holder.falternateColors.setVisibility(View.VISIBLE);
			} else if (menuItem.level == 1) {
				captionParam.leftMargin = itemCaptionLeftMargin;
				holder.tvCaption.setTextSize(itemFontSize);
				holder.tvCaption.setTypeFace(5);
				holder.falternateColors.setVisibility(View.GONE);

			}
			holder.tvCaption.setLayoutParams(captionParam);

			// Setting the arrow depending on the action
			if ((menuItem.action != null && !menuItem.action.equals(""))
					|| (menuItem.internalLink != null && !menuItem.internalLink
							.equals(""))) {
				((ImageView) convertView.findViewById(R.id.ivArrow))
						.setVisibility(View.VISIBLE);
			} else {
				((ImageView) convertView.findViewById(R.id.ivArrow))
						.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public void onLoadingStarted() {

		}

		@Override
		public void onLoadingFailed(GlideException e, Object model,
                Target target, boolean isFirstResource, ImageView view) {

		}

		@Override
		public void onLoadingComplete(Bitmap loadedImage, int width, int height) {

		}

	}

	@Override
	protected String getIconImageKey() {

		// Key under which the base activity looks up this component's icon image.
		return "IconImage";
	}

	@Override
	protected void setComponentUI() {
		// The header is drawn before the background. Each creates its own GlideUtils, which
		// replaces the glideUtils field.
		renderHeader();
		renderBackgroud();
	}

	@Override
	protected void setAdapter() {

		lvContent.setAdapter(new ListItemAdapter(mContext,
                R.layout.mn04listviewitems, menuList));
		// The shared component data is cleared once the list is bound, so it is not carried into
		// the next component that opens.
		PapyrusConst.CURRENT_COMPONENT_DATA = null;

	}

}
