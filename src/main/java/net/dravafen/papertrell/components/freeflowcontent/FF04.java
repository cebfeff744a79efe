/*
 * Shows a component's pages in a ViewPager, with a SeekBar and previous/next buttons for
 * navigation and a header that shows the current page's details. onCreate runs a fixed order of
 * steps. init binds the views, setExtraParams reads the intent and renderHeader applies the
 * content properties (looping, random start, header text and colour, orientation). renderPages
 * then loads the page list and the start page before the adapter is built. Two fields hold the
 * position: pageNo is the raw pager position, and currIndex is that position modulo the page
 * count. loadPage, onPageSelected and the seek and button handlers keep them in step and refresh
 * the header and page label for each move.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.EnumForcedOrientations;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.SwipeWebView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class FF04 extends PapyrusBaseLibraryActivity {
	private ComponentData componentData = null;
	private String contentFile = null;
	private String componentInstanceID = null;
	private ViewPager viewPager;
	private SeekBar seekBar;
	private Drawable dr_slide_point_normal;
	private Drawable dr_slide_point_touch;
	private String instanceId;
	private String headerText;
	private int headerTextVisiblity;
	private int headerTextColor;
	private String forcedOrientations;
	private boolean randomizeStart = false;

	private ExtraParamsData extraParamsData = null;
	/**
	 * One map per page, replaced as a whole by renderPages; every index-based lookup in this class
	 * depends on its size.
	 */
	private ArrayList<HashMap<String, String>> arrPageList = new ArrayList<HashMap<String, String>>();
	private ImageView ivheaderShadow;
	private PTextView t_switchPageLabel;

	/**
	 * Set from the "Loop" property in renderHeader and forced to false in onCreate when there are
	 * fewer than two pages.
	 */
	private boolean isLooping = true;

	/**
	 * Page index into arrPageList, set to pageNo modulo the page count by loadPage and
	 * onPageSelected.
	 */
	private int currIndex = 0;
	private EnumForcedOrientations fOrientations;

	/**
	 * Given to the buttons in init in place of their layout ids, so onClickListener can switch on
	 * them; both "next" buttons share one id and both "prev" buttons share the other.
	 */
	private static final int BTN_NEXT_ID = 0;
	private static final int BTN_PREV_ID = 1;
	private static final int GALLERY_ID = 2;
	private RelativeLayout llSettings;
	private boolean canShowBar;
	/**
	 * Adapter position. When looping it starts far from zero, so it can be much larger than the
	 * page count.
	 */
	private int pageNo;
	private ImageButton btnNext;
	private ImageButton btnPrev;
	private ImageButton btnpageNext;
	private ImageButton btnpagePrev;
	private Context mContext;

	private FreeFlowHeader ffHeader;
	private SwipeWebView  prevWebView = null;
	private boolean isSkip = false;
	/**
	 * -1 means no start page is known yet; renderPages sets it from the one-based start page it
	 * parses.
	 */
	private int firstPageIndex = -1;
	int indexNo;
	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A restored instance state closes the activity rather than rebuilding its views from that
		// state.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.ff04);
			DisplayUtils.setScreenConfiguration(FF04.this);

			// setExtraParams runs before renderHeader, so a content file from the intent wins over
			// the "ContentFile" property. renderPages comes later because it reads contentFile and
			// fills arrPageList, which the adapter needs.
			init();
			setExtraParams();
			initListener();
			renderHeader();
			renderBackground();
			renderPages();

			// Keeps two pages on each side of the current one alive in the pager.
			viewPager.setOffscreenPageLimit(2);
			if (arrPageList != null && arrPageList.size() > 0) {
				FF04PagerAdapter adapter = new FF04PagerAdapter(mContext,
						arrPageList, extraParamsData, wvScrollListener,
						isLooping, instanceId, contentFile, componentInstanceID);
				viewPager.setAdapter(adapter);

				// A large base position leaves room to swipe backwards. With 4 pages, pageNo = 200
				// and 200 % 4 = 0, so position 200 shows page 0 with 200 positions before it.
				if (isLooping) {
					pageNo = 50 * arrPageList.size();
					pageNo -= pageNo % arrPageList.size();
				} else {
					pageNo = 0;
				}

				seekBar.setMax(arrPageList.size() - 1);
				// With one page, canShowBar stays false, so showBar and hideBar return at once and
				// the bar never appears.
				if (arrPageList.size() <= 1) {
					canShowBar = false;
					isLooping = false;
				} else {
					canShowBar = true;
					llSettings.setVisibility(View.VISIBLE);
					showBar();
				}

				// No start page came from the content, so FFUtils picks one from the navigation
				// index and file path.
				if (firstPageIndex < 0) {
					firstPageIndex = FFUtils.getFirstPageIndex(
							extraParamsData.getNavigateToIndex(),
							arrPageList,
							extraParamsData.getFilePath());
				}
				// A random start only applies when the screen was not reached through navigation.
				if (randomizeStart && !extraParamsData.isFromNavigation()) {
					firstPageIndex = (int) (Math.random()
							* arrPageList.size() - 1);
				}

				FFUtils
				.setMblurbDetails(
						mContext,
						ffHeader,
						firstPageIndex,
						arrPageList,
						instanceId, true);

				// Adds the start index to the base position. With a base of 200, 4 pages and index
				// 2, loadPage(202) shows page 202 % 4 = 2.
				if (firstPageIndex != -1) {
					seekBar.setProgress(firstPageIndex);
					pageNo += firstPageIndex;
					loadPage(pageNo);
					setSeekProgress(firstPageIndex);
				}
			}
		}
	}

	private void init() {

		// The activity itself serves as the context; renderHeader and the header listener cast it
		// back to Activity.
		mContext = FF04.this;
		// Reads the component data from a static holder, which must be filled before this activity
		// starts.
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		componentInstanceID = componentData.getInstanceID();
		instanceId = getIntent().getStringExtra("instnaceId");

		viewPager = (ViewPager) this.findViewById(R.id.viewSwitcher);
		seekBar = (SeekBar) this.findViewById(R.id.seekBar);

		btnPrev = (ImageButton) this.findViewById(R.id.btnPrev);
		btnNext = (ImageButton) this.findViewById(R.id.btnNext);
		btnpagePrev = (ImageButton) this.findViewById(R.id.btnpagePrev);
		btnpageNext = (ImageButton) this.findViewById(R.id.btnpageNext);

		ivheaderShadow = (ImageView) this.findViewById(R.id.ivheaderShadow);
		t_switchPageLabel = (PTextView) this.findViewById(R.id.btnPageLabel);

		btnNext.setId(BTN_NEXT_ID);
		btnPrev.setId(BTN_PREV_ID);
		btnpageNext.setId(BTN_NEXT_ID);
		btnpagePrev.setId(BTN_PREV_ID);

		dr_slide_point_normal = getResources().getDrawable(R.drawable.slide_point);
		dr_slide_point_touch = getResources().getDrawable(R.drawable.slide_point_ontouch);

		llSettings = (RelativeLayout) findViewById(R.id.llSettings);
		ffHeader = (FreeFlowHeader) findViewById(R.id.llHeader);

		// canShowBar is still false here, so this call returns without doing anything.
		showBar();

		new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);


		t_switchPageLabel.setText("1");
		t_switchPageLabel.setText("");

		Animation animationShow = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		Animation animationHide = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
		animationShow.setDuration(100);
		animationHide.setDuration(100);

		AndroidBug5497Workaround.assistActivity(FF04.this);

	}

	/**
	 * Steps back one position and clamps at 0 only when not looping. When looping, the large base
	 * position keeps pageNo from going negative.
	 */
	private void gotoPrevPage(boolean isLoadPage) {
		Utils.Logd("swipe gotoPrevPage", "swipe gotoPrevPage :"
				+ currIndex + ": isLooping:" + isLooping);
		pageNo -= 1;
		if (isLooping == false && pageNo < 0)
			pageNo = 0;
		if (isLoadPage) {
			loadPage(pageNo);
		}
	}

	/**
	 * Steps forward one position, clamped to the last index when not looping. With 3 pages,
	 * position 2 stays at 2.
	 */
	private void gotoNextPage(boolean isLoadPage) {
		Utils.Logd("swipe gotoNextPage", "swipe gotoNextPage :"
				+ currIndex + ": isLooping:" + isLooping);
		pageNo += 1;
		if (isLooping == false && pageNo >= arrPageList.size())
			pageNo = arrPageList.size() - 1;
		if (isLoadPage) {
			loadPage(pageNo);
		}
	}

	/**
	 * The parameter shadows the field. The page index is the position modulo the page count, and
	 * setCurrentItem jumps to the position without a smooth scroll.
	 */
	private void loadPage(int pageNo) {
		currIndex = pageNo % arrPageList.size();
		Utils.Logd("swipe loadPage", "swipe loadPage pageIndex:" + currIndex + ": isLooping:" + isLooping);

		FFUtils.setMblurbDetails(mContext, ffHeader, currIndex, arrPageList, instanceId, false);

		setSeekProgress(currIndex);
		viewPager.setCurrentItem(pageNo, false);
	}

	private void setExtraParams() {
		extraParamsData = FFUtils.getExtraParams(getIntent());

		contentFile = extraParamsData.getContentFile();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared web client at the application context each time the screen comes back.
		CustomWebClient.getInstance().setContext(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases shared audio and the header's resources, and blanks the stored web view if one
		// was set.
		CustomWebClient.releaseAudio();

		if (ffHeader != null) {
			ffHeader.onDestroy();
		}

		if (prevWebView != null){
			prevWebView.loadUrl("");
		}
	}

	private void initListener() {
		// The seek bar, all four buttons and the pager each report back to one of the listener
		// fields below.
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		btnNext.setOnClickListener(onClickListener);
		btnPrev.setOnClickListener(onClickListener);
		btnpageNext.setOnClickListener(onClickListener);
		btnpagePrev.setOnClickListener(onClickListener);

		viewPager.setOnPageChangeListener(pageChangeListener);
	}

	/**
	 * The hide animation is built once, cached in taHideBar and reused; a new AnimListener is
	 * attached on each call. The seek bar, the two bar buttons and the panel are then disabled so
	 * a hidden bar takes no input.
	 */
	private void hideBar() {

		if (!canShowBar)
			return;

		Utils.Logd("barHide", "barHide");
		isSliderVisible = false;

		if (taHideBar == null) {
			taHideBar = GetAnimation.getTranslateAnim(0, 0, 0, 1, 300, 1);
			taHideBar.setFillAfter(true);
		}
		taHideBar.setAnimationListener(new AnimListener(
				AnimListener.ANIM_HIDE_BAR));
		llSettings.setAnimation(taHideBar);
		llSettings.startAnimation(taHideBar);

		seekBar.setEnabled(false);
		seekBar.setClickable(false);

		btnNext.setEnabled(false);
		btnNext.setClickable(false);
		btnPrev.setEnabled(false);
		btnPrev.setClickable(false);

		llSettings.setEnabled(false);
		llSettings.setClickable(false);

	}

	/**
	 * Makes the panel visible first, because a hide leaves it INVISIBLE, then plays the cached
	 * show animation and re-enables the same controls.
	 */
	private void showBar() {

		if (!canShowBar)
			return;
		Utils.Logd("barShow", "barShow");
		isSliderVisible = true;

		llSettings.setVisibility(View.VISIBLE);

		if (taShowBar == null) {
			taShowBar = GetAnimation.getTranslateAnim(0, 0, 1, 0, 300, 1);
			taShowBar.setFillAfter(true);
		}

		llSettings.setAnimation(taShowBar);
		llSettings.startAnimation(taShowBar);

		seekBar.setEnabled(true);
		seekBar.setClickable(true);

		btnNext.setEnabled(true);
		btnNext.setClickable(true);
		btnPrev.setEnabled(true);
		btnPrev.setClickable(true);

		llSettings.setEnabled(true);
		llSettings.setClickable(true);
	}

	/**
	 * Ignores indexes outside the list, such as -1. Otherwise the second element of the page
	 * details becomes both the header text and the page label.
	 */
	private void setSeekProgress(int index) {
		if(index>=0 && index<arrPageList.size()) {

			seekBar.setProgress(index);
			String[] currPageDetails=FFUtils.getCurrPageDetails(arrPageList.get(index),instanceId);
			ffHeader.setHeaderText(currPageDetails[1],headerTextColor,headerTextVisiblity);
			t_switchPageLabel.setText(currPageDetails[1]);
		}
	}

	/**
	 * Acts only when an animation starts, and only for the hide-bar and fade-out-label types; the
	 * other types do nothing here.
	 */
	private class AnimListener implements Animation.AnimationListener {

		public static final int ANIM_HIDE_BAR = 0;
		public static final int ANIM_FADE_OUT_LABEL = 1;
		public static final int ANIM_SHOW_GALLERY = 2;
		public static final int ANIM_SHOW_COVERFLOW = 3;

		private int animType = 0;

		public AnimListener(int animType) {
			super();
			this.animType = animType;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Sets the panel INVISIBLE and disabled when the hide starts, so it takes no taps
			// while it slides away.
			if (animType == ANIM_HIDE_BAR) {
				llSettings.setVisibility(View.INVISIBLE);
				llSettings.setEnabled(false);

			} else if (animType == ANIM_FADE_OUT_LABEL) {
				t_switchPageLabel.setVisibility(View.INVISIBLE);
			}
		}

	}

	private TranslateAnimation taShowBar = null;
	private TranslateAnimation taHideBar = null;

	/**
	 * pageDetails holds the page list, an optional instance id, and a one-based start page. A
	 * start value of 3 becomes index 2, and 0 becomes -1, meaning no start page.
	 */
	private void renderPages() {
		Object[] pageDetails = FFUtils.getArrayPagesList(contentFile, componentData.getXmlParser());
		arrPageList = (ArrayList<HashMap<String, String>>) pageDetails[0];
		if(pageDetails[1]!=null){
			instanceId = (String) pageDetails[1];}

		firstPageIndex = ((Integer)pageDetails[2]).intValue()-1;

		ffHeader.setHeaderListener(new FreeFlowHeader.FreeFlowHeaderListener() {
			@Override
			public void finishActivity() {
				((Activity) mContext).finish();
			}

			@Override
			public WebView getWebView() {
				// Finds the current page's web view by the tag "pager_" plus the adapter position,
				// so the adapter must tag its pages the same way.
				return (WebView) viewPager.findViewWithTag("pager_"+ viewPager.getCurrentItem());
			}

		});

	}

	/**
	 * A single tap inside a page toggles the bar, and scrolling up hides it if it is showing.
	 */
	private SwipeWebView.WebViewScrollListener wvScrollListener = new SwipeWebView.WebViewScrollListener() {
		@Override
		public void onSingleTap() {
			isSliderVisible = !isSliderVisible;
			if (isSliderVisible) {
				showBar();
			} else {
				hideBar();
			}
		}

		@Override
		public void onScrollup() {
			if (isSliderVisible) {
				hideBar();
			}
		}
	};

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		// Keeps pageNo and currIndex in step after a swipe. With 4 pages, position 203 gives page
		// index 3.
		@Override
		public void onPageSelected(int position) {
			pageNo = position;
			int pageIndex = pageNo % arrPageList.size();
			currIndex = pageIndex;
			setSeekProgress(pageIndex);
			Utils.Logd("swipe loadPage", "swipe loadPage pageIndex:" + currIndex + ": isLooping:" + isLooping);

			FFUtils.setMblurbDetails(mContext, ffHeader, pageIndex, arrPageList, instanceId, false);
		}
	};

	// Catch the seekBar events
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// Only drags by the user update the header while moving; the page itself loads when the
		// drag ends.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (!fromUser)
				return;

			setSeekProgress(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// On API level 11 and above, the thumb shows the touch drawable while dragging and the
			// normal one after.
			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				seekBar.setThumb(dr_slide_point_touch);
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (PapyrusConst.DEVICE_API_LEVEL >= 11) {
				seekBar.setThumb(dr_slide_point_normal);
			}
			// Shifts pageNo by the same amount the bar moved, so the looping base is kept. With
			// pageNo 201 (index 1) and progress 3, pageNo becomes 203.
			if (seekBar.getProgress() > currIndex) {
				pageNo += seekBar.getProgress() - currIndex;
			}
			if (seekBar.getProgress() < currIndex) {
				pageNo -= currIndex - seekBar.getProgress();
			}
			loadPage(pageNo);
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Switches on the ids set in init; next and prev load the new page at once.
			switch (view.getId()) {
			case BTN_NEXT_ID:
				gotoNextPage(true);
				break;
			case BTN_PREV_ID:
				gotoPrevPage(true);
				break;
			case GALLERY_ID:
				isSliderVisible = !isSliderVisible;
				if (isSliderVisible) {
					showBar();
				} else {
					hideBar();
				}
				break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isSliderVisible = false;

	/**
	 * Only the first property set under the content section is read. When there is none, the
	 * defaults in the fields stay in place.
	 */
	private void renderHeader() {
		String properties = "/sections/section[@name='content']/properties";
		ArrayList<HashMap<String, String>> arrProps = DataProcessor
				.parseProperties(properties, componentData);
		if (arrProps != null && arrProps.size() > 0) {
			HashMap<String, String> propsSet = arrProps.get(0);
			String headerbackground = Utils.getKeyValue(propsSet,
					"HeaderBackground", "");
			headerText = Utils.getKeyValue(propsSet, "HeaderText",
					"");
			// Loop defaults to "True". parseBoolean accepts "true" in any case and treats any
			// other text as false.
			isLooping=Boolean.parseBoolean(Utils.getKeyValue(propsSet, "Loop", "True"));

			if (!headerbackground.equals("")) {
				Bundle rotationDirection = new Bundle();
				ffHeader.setHeaderImage(headerbackground);
			}

			randomizeStart = Boolean.parseBoolean(Utils.getKeyValue(
					propsSet, "RandomizeStart", "False"));

			boolean showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(
					propsSet, "ShowHeaderText",
					"False"));
			headerTextVisiblity = (showHeaderText) ? View.VISIBLE : View.GONE;

			// Falls back to white when the property is absent or cannot be parsed.
			headerTextColor = TextUtils.parseStringToColor(Utils.getKeyValue(
					propsSet, "HeaderTextColor",
					"#ffffff"),
					"#ffffff");

			forcedOrientations = Utils.getKeyValue(propsSet,
					"ForcedOrientations", "");

			// onCreate already runs on the UI thread, so this runnable runs at once and not later.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (forcedOrientations.equals(null)
							|| forcedOrientations.equals("")) {
						DisplayUtils.setScreenConfiguration((Activity) mContext);
					} else {
						fOrientations = EnumForcedOrientations.getEnum(forcedOrientations);
						DisplayUtils.setScreenForcedOrientations(fOrientations, ((Activity) mContext));
					}
					ffHeader.setHeaderText(headerText,headerTextColor,headerTextVisiblity);
				}
			});
			// The "ContentFile" property is used only when the intent gave no content file.
			if (contentFile == null && propsSet.get("ContentFile") != null) {
				contentFile = propsSet.get("ContentFile");
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes configuration changes on to the header so it can adjust itself.
		ffHeader.onConfigurationChanged();
	}

	private void renderBackground() {
	}
}
