/*
 * Builds and runs the side navigation menu for the bookshelf and store screens, and turns taps on
 * its items into activity launches. The host first calls initBookStoreSlideMenu, which inflates
 * the layout, hooks up the list click listener, sizes the panel and fills two item lists: one for
 * logged-in users and one for logged-out users. setContainerLayout then attaches the sliding pane,
 * the dimming overlay and a background listener; the pane callbacks keep the overlay and scroll
 * flag in step with the open or closed state. setAdapter chooses which list to show from the
 * current login state each time it runs. openSlideMenu and closeSlideMenu move the panel and
 * content themselves, using animations and margins.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.AboutActivity;
import net.dravafen.papertrell.sociallayer.BookShelfSocialNetworkSettings;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class BookStoreSlideMenu extends FrameLayout
{

	/**
	 * Second host screen, used for the last-read entry and for opening a book whenever
	 * storeActivity is null or reports no last read.
	 */
	private LibraryActivity libraryActivity;

	private boolean onResumelastread;
	/**
	 * Item ids that the click switch matches on. The order in which items appear is set by
	 * initMenus, not by these values.
	 */
	private static final int MENU_HOME_ID = 0;

	private static final int MENU_MY_APPS_ID = 1;

	private static final int MENU_MY_PROFILE_ID = 2;

	private static final int MENU_SETTINGS_ID = 3;

	private static final int MENU_ABOUT_ID = 4;

	private static final int MENU_LOGOUT_ID = 5;

	private static final int MENU_ALL_TITLES_ID = 6;

	private static final int MENU_LIBRARY_ID = 7;

	private static final int MENU_MY_SHELF = 8;

	private static final int MENU_LAST_READ = 9;

	private static final int MENU_REDEEM_CODE = 10;

	private static final int MENU_SUBSCRIPTION = 11;

	private static final int MENU_HELP_ID = 12;

	private static final int MENU_RESTORE_ID = 13;

	private Context mContext;

	private ListView lvSlideMenu;

	private BookStoreSlideMenuAdapter slideMenuAdapter;

	private AlphaAnimation fadeIn, fadeOut;

	private TranslateAnimation openSlideMenuAnim, closeSlideMenuAnim;

	private TranslateAnimation slideBookshelfRightAnim, slideBookshelfLeftAnim;

	/**
	 * Distance the content container is shifted by openSlideMenu and closeSlideMenu; set to four
	 * fifths of the screen width in setSlideMenuParam.
	 */
	private int rlSlideMenuWidth;

	/**
	 * Overlay over the content. It is visible and clickable while the pane is open or being
	 * dragged, so a tap on it closes the pane through onClick.
	 */
	private FrameLayout lightBox;

	private FrameLayout rlSlideMenu;

	private RelativeLayout containerView;

	private ViewGroup.MarginLayoutParams rlContainerParam;

	/**
	 * Keeps openSlideMenu and closeSlideMenu from running twice in a row; a repeated open or close
	 * does nothing.
	 */
	boolean isSlideMenuShowing = false;

	/**
	 * Set by initBookStoreSlideMenu, so getSlideMenuInstance returns the most recently initialised
	 * menu, or null before any init.
	 */
	static BookStoreSlideMenu _this;

	/**
	 * slideMenuWidth is the measured width of one menu row and becomes the panel width;
	 * currentDisplayWidth caches the screen width used for rlSlideMenuWidth.
	 */
	private int slideMenuWidth, currentDisplayWidth;

	private ImageView ivBackground;

	/**
	 * Login state as of the last time the pane opened; onResume compares it with the current state
	 * to decide whether to rebind the list.
	 */
	public boolean isUserloggedIn = false;

	/**
	 * Filled by initMenus, emptied by onDestroy; setAdapter shows one of the two lists depending
	 * on whether the user is logged in.
	 */
	private ArrayList<SlideMenuItem> arrLoggedInMenus = new ArrayList<SlideMenuItem>();

	private ArrayList<SlideMenuItem> arrLoggedOutMenus = new ArrayList<SlideMenuItem>();

	private CustomSlidingPanel mSlidingLayout;

	private SlideViewListener slideViewListener = null;

	/**
	 * Keeps the overlay, the scroll flag, the login snapshot and the background image in step with
	 * the sliding pane's state.
	 */
	private SlidingPaneLayout.PanelSlideListener panelSlideListener = new SlidingPaneLayout.PanelSlideListener()
	{

		@Override
		public void onPanelSlide(android.view.View view, float v)
		{
			// The overlay appears and takes taps as soon as a drag begins, before the pane is
			// fully open.
			lightBox.setVisibility(View.VISIBLE);
			lightBox.setClickable(true);
		}

		@Override
		public void onPanelOpened(android.view.View view)
		{
			// On open, the host is notified, and background preparation starts only if no bitmap
			// has been prepared yet.
			if (slideViewListener != null)
			{
				slideViewListener.onPanelOpened();
				if (bmpNextBG == null)
				{
					prepareNextBg(slideViewListener.getImage());
				}
			}
			mSlidingLayout.setCanScroll(true);
			lightBox.setVisibility(View.VISIBLE);
			lightBox.setClickable(true);
			isUserloggedIn = MBlurbUtils.mbIsUserLoggedIn(mContext);
		}

		@Override
		public void onPanelClosed(android.view.View view)
		{
			// On close, the host returns the paths for the next background; prepareNextBg ignores
			// a null result.
			if (slideViewListener != null)
			{
				prepareNextBg(slideViewListener.onPanelClosed());
			}
			// Reverses the open state: scrolling is turned back off, and the overlay is hidden and
			// stops taking taps.
			mSlidingLayout.setCanScroll(false);
			lightBox.setVisibility(View.INVISIBLE);
			lightBox.setClickable(false);
		}
	};

	public BookStoreSlideMenu(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The order matters. init inflates the views that initListener and setSlideMenuParam use. init
	 * also creates the adapter while both lists are still empty, and initMenus then fills them and
	 * calls notifyDataSetChanged.
	 */
	public void initBookStoreSlideMenu(Context context, BookStoreActivity bookStoreActivity, LibraryActivity libraryActivity)
	{
		this.mContext = context;
		this.storeActivity = bookStoreActivity;
		this.libraryActivity = libraryActivity;
		_this = this;
		init();
		initListener();
		setSlideMenuParam();
		initMenus();
	}

	/**
	 * Returns null until some instance has run initBookStoreSlideMenu.
	 */
	public static BookStoreSlideMenu getSlideMenuInstance()
	{
		return _this;
	}

	public void closeActivity()
	{
		Utils.Logv("TEST", "Close Activity ******");
		((Activity) mContext).finish();
	}

	/**
	 * Call after initBookStoreSlideMenu and before the pane is used: the pane listener, the
	 * overlay click and the open/close methods all read the references stored here.
	 */
	public void setContainerLayout(CustomSlidingPanel mSlidingLayout, RelativeLayout rlContainer, FrameLayout lightBox, boolean isSignedIn, SlideViewListener slideViewListener)
	{
		this.containerView = rlContainer;
		this.lightBox = lightBox;
		this.isSignedIn = isSignedIn;
		this.mSlidingLayout = mSlidingLayout;
		this.slideViewListener = slideViewListener;
		mSlidingLayout.setPanelSlideListener(panelSlideListener);

		lightBox.setOnClickListener(onClick);

		if (slideViewListener != null)
		{
			prepareNextBg(slideViewListener.getImage());
		}
	}

	private void setBackground(Bitmap bmpBG)
	{
	    ivBackground.setBackgroundColor(Color.BLACK);
	}

	/**
	 * The arrays from onPanelClosed and getImage are read by prepareNextBg, which uses their first
	 * two entries. A non-null array therefore needs at least two elements.
	 */
	public interface SlideViewListener
	{
		public String[] onPanelClosed();

		public void onPanelOpened();

		public String[] getImage();
	}

	private Bitmap bmpNextBG = null;
	private boolean isImageProcessing = false;

	/**
	 * Returns at once on null. isBGSet records whether a bitmap was already prepared, and that
	 * bitmap is shown only if it has not been recycled. A background task is then started unless
	 * isImageProcessing is set.
	 */
	private void prepareNextBg(String bookshelfBG[])
	{
		if (bookshelfBG == null)
		{
			return;
		}
		isBGSet = bmpNextBG != null ? true : false;
		if (bmpNextBG != null)
		{
			if (bmpNextBG != null && !bmpNextBG.isRecycled())
			{
				ivBackground.setImageBitmap(bmpNextBG);
			}
		}
		
		if (!isImageProcessing)
			new ProcessNextBGAsynch().execute(new String[] { bookshelfBG[0], bookshelfBG[1] });
		return;
	}

	private boolean isBGSet = false;

	/**
	 * The background step returns null. onPostExecute runs on the UI thread, applies the
	 * background through setBackground and clears isImageProcessing.
	 */
	private class ProcessNextBGAsynch extends AsyncTask<String, Void, Void>
	{

		@Override
		protected Void doInBackground(String... params)
		{
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			setBackground(bmpNextBG);
			isImageProcessing = false;
		}

	}

	/**
	 * The layout is inflated with this view as its root, so findViewById on this view and on
	 * rlSlideMenuParent search the same tree.
	 */
	private void init()
	{
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		FrameLayout rlSlideMenuParent = (FrameLayout) mInflater.inflate(R.layout.book_store_slide_menu, this);

		this.rlSlideMenu = (FrameLayout) rlSlideMenuParent.findViewById(R.id.rlSlideMenu);
		ivBackground = (ImageView) findViewById(R.id.ivSlideMenuBackground);
		lvSlideMenu = (ListView) rlSlideMenuParent.findViewById(R.id.lvSlideMenu);

		// update (app) version name on slideout menu
		( (PTextView) findViewById( R.id.tvAppVersion)
		).setText("version: " + mContext.getString(R.string.app_version));


		// At this point both lists are empty, so the adapter is created with an empty list and
		// gets its items later in initMenus.
		setAdapter();
	}

	/**
	 * Picks the list from the login state at call time. For a logged-in user it first makes sure a
	 * last-read entry is present. The first call creates the adapter, but only when mContext is
	 * set; later calls hand the chosen list to the existing adapter and notify it.
	 */
	public void setAdapter()
	{
		ArrayList<SlideMenuItem> menues;
		if (MBlurbUtils.mbIsUserLoggedIn(mContext))
		{
			getlastreadvalue();
			menues = arrLoggedInMenus;
		}
		else
		{
			menues = arrLoggedOutMenus;
		}

		if (slideMenuAdapter == null)
		{
			if (mContext != null)
			{
				slideMenuAdapter = new BookStoreSlideMenuAdapter(mContext, R.layout.book_store_slide_menu_item, menues);
				lvSlideMenu.setAdapter(slideMenuAdapter);
			}
		}
		else
		{
			slideMenuAdapter.notifyDataSetChanged(menues);
			slideMenuAdapter.notifyDataSetChanged();
		}

	}

	private BookStoreActivity storeActivity;

	/**
	 * Inserts a Last read item at index 3 of the logged-in list when the store screen, or failing
	 * that the library screen, reports a last read. It is skipped when the list is empty, for
	 * example after onDestroy. Each insert replaces menulastread, so the contains check compares
	 * against the item added most recently.
	 */
	private void getlastreadvalue()
	{

		if (storeActivity != null && storeActivity.lastreadExist())
		{

			if (!arrLoggedInMenus.contains(menulastread) && !arrLoggedInMenus.isEmpty())
			{
				menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read), R.drawable.store_menuicon_lastread);

				// add(3, …) needs at least three entries. Lists built by initMenus always have
				// Home, Help, Settings, About and Logout, which is five entries.
				arrLoggedInMenus.add(3, menulastread);
			}
		}
		else if (libraryActivity != null && libraryActivity.lastreadExist())
		{

			if (!arrLoggedInMenus.contains(menulastread) && !arrLoggedInMenus.isEmpty())
			{
				menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read), R.drawable.store_menuicon_lastread);

				arrLoggedInMenus.add(3, menulastread);
			}
		}
	}

	private void initListener()
	{
		lvSlideMenu.setOnItemClickListener(this.onSlideMenuItemClick);
	}

	/**
	 * Example: with SCREEN_WIDTH 1080, rlSlideMenuWidth is 1080 * 4 / 5 = 864. The panel width
	 * comes from a measured menu row instead: a row that measures 300 becomes 600 on a tablet.
	 */
	private void setSlideMenuParam()
	{
		currentDisplayWidth = PapyrusConst.SCREEN_WIDTH;

		rlSlideMenuWidth = currentDisplayWidth * 4 / 5;

		LayoutParams rlSlidemenuParam = (LayoutParams) rlSlideMenu.getLayoutParams();
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PTextView tvSlideMenuItem = (PTextView) mInflater.inflate(R.layout.book_store_slide_menu_item, null);

		// Plain pixel values passed as MeasureSpecs have zero mode bits, which means UNSPECIFIED,
		// so the row reports its preferred width.
		tvSlideMenuItem.measure(PapyrusConst.SCREEN_WIDTH, PapyrusConst.SCREEN_HEIGHT);
		slideMenuWidth = tvSlideMenuItem.getMeasuredWidth();
		if (DisplayUtils.isTabletDevice(mContext))
			slideMenuWidth *= 2;
		rlSlidemenuParam.width = slideMenuWidth;
		rlSlideMenu.setLayoutParams(rlSlidemenuParam);
		rlSlideMenu.setVisibility(VISIBLE);
	}

	/**
	 * Logged-in order: Home, All titles, Library, Restore, Last read, Redeem, Help, Settings,
	 * Subscription, About, Logout. Logged-out order: Home, All titles, Library, Restore, Redeem,
	 * Subscription, Help, Settings, About. Entries after Home, other than Help, Settings, About
	 * and Logout, depend on theme flags or state. Called again by invalidate after the lists are
	 * cleared.
	 */
	private void initMenus()
	{

		SlideMenuItem menuHome = new SlideMenuItem(MENU_HOME_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_home), R.drawable.store_menuicon_home);
		SlideMenuItem menuAllTitles = new SlideMenuItem(MENU_ALL_TITLES_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_all_titles), R.drawable.store_menuicon_alltitles);
		SlideMenuItem menuLibrary = new SlideMenuItem(MENU_LIBRARY_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_library), R.drawable.store_menu_myapps);
		SlideMenuItem menuRestore = new SlideMenuItem(MENU_RESTORE_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_restore), R.drawable.menuicon_restore);
		SlideMenuItem menuSupport = new SlideMenuItem(MENU_HELP_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_help), R.drawable.store_menu_help);
		if (storeActivity != null && storeActivity.lastreadExist())
			menulastread = new SlideMenuItem(MENU_LAST_READ, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Last_read), R.drawable.store_menuicon_lastread);

		SlideMenuItem menuSettings = null;
		// The Settings label and icon are chosen once, at build time, from whether the user signed
		// in with email; the click handler checks login again on every tap.
		if (MBlurbUtils.isLoggedInWithEmail(mContext))
		{
			menuSettings = new SlideMenuItem(MENU_SETTINGS_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_settings), R.drawable.store_menu_settings);
		}
		else
		{
			menuSettings = new SlideMenuItem(MENU_SETTINGS_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_signupsigin), R.drawable.menuicon_signin);
		}

		menuMyShelf = new SlideMenuItem(MENU_MY_SHELF, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_My_Shelf), R.drawable.menuicon_myshelf);

		SlideMenuItem menuAbout = new SlideMenuItem(MENU_ABOUT_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_About), R.drawable.store_menu_about);
		SlideMenuItem menuRedeemCode = new SlideMenuItem(MENU_REDEEM_CODE, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Redeem_Code), R.drawable.menuicon_redeem);
		SlideMenuItem menuSubscription = new SlideMenuItem(MENU_SUBSCRIPTION, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_Subscription), R.drawable.menuicon_subscription);

		SlideMenuItem menuLogout = new SlideMenuItem(MENU_LOGOUT_ID, TextUtils.getStringFromRes(mContext, R.string.bs_slide_menu_item_logout), R.drawable.store_menu_logout);

		arrLoggedInMenus.add(menuHome);
		if (BookShelfTheme.SHOW_ALL_TITLES)
		{
			arrLoggedInMenus.add(menuAllTitles);
		}

		if (BookShelfTheme.SHOW_LIBRARY)
		{
			arrLoggedInMenus.add(menuLibrary);
		}

		// Restore is listed only when the showRestoreScreen resource is true, the side-load
		// resource is false, and the stored RESTORED_SUBSCRIPTION flag is not yet true.
		if (mContext.getResources()
				.getBoolean(R.bool.showRestoreScreen)
				&& !mContext.getResources()
						.getBoolean(R.bool.kindle_side_load)
				&& !SharedPref.getValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.RESTORED_SUBSCRIPTION, false))
		{
			arrLoggedInMenus.add(menuRestore);
		}

		if (storeActivity != null && storeActivity.lastreadExist())
		{
			arrLoggedInMenus.add(menulastread);
		}

		if (BookShelfTheme.ENABLE_REDEEM)
			arrLoggedInMenus.add(menuRedeemCode);

		arrLoggedInMenus.add(menuSupport);
		arrLoggedInMenus.add(menuSettings);

		if (BookShelfTheme.ENABLE_SUBSCRIPTION)
			arrLoggedInMenus.add(menuSubscription);
		arrLoggedInMenus.add(menuAbout);
		arrLoggedInMenus.add(menuLogout);

		arrLoggedOutMenus.add(menuHome);

		if (BookShelfTheme.SHOW_ALL_TITLES)
			arrLoggedOutMenus.add(menuAllTitles);

		if (BookShelfTheme.SHOW_LIBRARY)
			arrLoggedOutMenus.add(menuLibrary);

		if (mContext.getResources()
				.getBoolean(R.bool.showRestoreScreen)
				&& !mContext.getResources()
						.getBoolean(R.bool.kindle_side_load)
				&& !SharedPref.getValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.RESTORED_SUBSCRIPTION, false))
		{
			arrLoggedOutMenus.add(menuRestore);
		}

		if (BookShelfTheme.ENABLE_REDEEM)
		{
			arrLoggedOutMenus.add(menuRedeemCode);
		}

		if (BookShelfTheme.ENABLE_SUBSCRIPTION)
			arrLoggedOutMenus.add(menuSubscription);
		arrLoggedOutMenus.add( menuSupport );
		arrLoggedOutMenus.add(menuSettings);
		arrLoggedOutMenus.add(menuAbout);

		// My Shelf goes into the logged-in list at index 3, ahead of later entries, and only when
		// that list has more than three items.
		if (!BookShelfTheme.IS_STANDALONE_SHELF && BookShelfTheme.MY_SHELF_EXISTS)
		{
			addMyShelf(true);
		}
		if (slideMenuAdapter != null)
		{
			slideMenuAdapter.notifyDataSetChanged();
		}
	}

	private SlideMenuItem menuMyShelf = null;

	private SlideMenuItem menulastread = null;

	/**
	 * Overlay tap handler: closes the sliding pane if one is attached.
	 */
	private OnClickListener onClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mSlidingLayout != null)
			{
				mSlidingLayout.closePane();
			}
		}
	};

	/**
	 * Does nothing when the My Shelf item is already in the logged-in list. Otherwise, with check
	 * true, it inserts the item at index 3 only if the list has more than three entries. It then
	 * rebinds through setAdapter.
	 */
	public void addMyShelf(boolean check)
	{
		if (!arrLoggedInMenus.contains(menuMyShelf))
		{
			if (check)
			{
				if (arrLoggedInMenus.size() > 3)
				{
					arrLoggedInMenus.add(3, menuMyShelf);
				}
			}
			else
			{
				arrLoggedInMenus.remove(menuMyShelf);

			}
			setAdapter();
		}

	}

	/**
	 * This override does not call super, so calling invalidate on this view rebuilds both menu
	 * lists instead of requesting a redraw. It does nothing until the adapter exists.
	 */
	@Override
	public void invalidate()
	{
		if (mContext != null && slideMenuAdapter != null)
		{
			onDestroy();
			slideMenuAdapter.notifyDataSetChanged();
			initMenus();
		}
	}

	/**
	 * Holds the id of the last tapped item and starts at -1 before any tap.
	 */
	private int prevId = -1;

	/**
	 * Taps are acted on only while the sliding pane is open; taps on a closed pane are ignored,
	 * although prevId is still updated.
	 */
	private AdapterView.OnItemClickListener onSlideMenuItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView< ? > parent, View view, int position, long id)
		{
			SlideMenuItem selected = (SlideMenuItem) parent.getAdapter()
					.getItem(position);
			int id1 = selected.getId();
			int tempId = prevId;
			prevId = id1;
			if (mSlidingLayout.isOpen())
			{
				switch (id1)
				{
					// Offline builds use LibraryActivity in all-titles mode; online builds use
					// AllTitlesActivity. If the current screen is that activity in library mode,
					// it is finished and reopened in all-titles mode. If it is already in
					// all-titles mode, the pane just closes.
					case MENU_ALL_TITLES_ID:
					{
						if (!BookShelfTheme.IS_ONLINE)
						{
							// Screens are identified by comparing canonical class names, ignoring
							// case, so a subclass of the target activity does not count as a
							// match.
							if (mContext.getClass()
									.getCanonicalName()
									.equalsIgnoreCase(LibraryActivity.class.getCanonicalName()))
							{

								if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY)
								{
									((Activity) mContext).finish();
									openAllTitles();
								}

								if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES)
								{
									if (mSlidingLayout != null)
									{
										mSlidingLayout.closePane();
									}
								}
							}
							else
							{
								openAllTitles();
							}
						}
						else
						{
							if (mContext.getClass()
									.getCanonicalName()
									.equalsIgnoreCase(AllTitlesActivity.class.getCanonicalName()))
							{

								if (AllTitlesActivity.activityType == AllTitlesActivity.ACTIVITY_TYPE_LIBRARY)
								{
									((Activity) mContext).finish();
									openAllTitlesWithInfiniteScroll();
								}

								if (AllTitlesActivity.activityType == AllTitlesActivity.ACTIVITY_TYPE_ALL_TITLES)
								{
									if (mSlidingLayout != null)
									{
										mSlidingLayout.closePane();
									}
								}
							}
							else
							{
								openAllTitlesWithInfiniteScroll();
							}
						}
						break;
					}

					case MENU_RESTORE_ID:
					{
						showRestoreScreen(mContext);
						if (mSlidingLayout != null)
						{
							mSlidingLayout.closePane();
						}
						break;
					}
					case MENU_LIBRARY_ID:
					{
						navigateTOLibrary();
						break;
					}
					case MENU_LOGOUT_ID:

						mContext.startActivity(new Intent(mContext, LogoutActivity.class));
						break;
					case MENU_ABOUT_ID:
						mContext.startActivity(new Intent(mContext, AboutActivity.class));
						break;
					// Without a network the pane just closes. A user logged in with email goes to
					// social settings. Everyone else gets the login screen, with a bundle asking
					// it to start the store screen on success.
					case MENU_SETTINGS_ID:

						if (Utils.checkNetworkAndShowToast(mContext, false))
						{
							if (MBlurbUtils.mbIsUserLoggedIn(mContext))
							{
								if (!MBlurbUtils.isLoggedInWithEmail(mContext))
								{
									Utils.Logv("SkipUser", "SkipUser_inside_else_condition");
									Bundle bundle = new Bundle();
									bundle.putString("startActivityOnSuccess", BookStoreActivity.class.getCanonicalName());
									bundle.putBoolean("FROM_MENU_SETTINGS", true);
									bundle.putBoolean("", true);

									CustomBookShelfUtils.showLoginScreen(mContext, bundle);
								}
								else
								{
									Utils.Logv("SkipUser", "SkipUser_inside_else_else_condition");
									mContext.startActivity(new Intent(mContext, BookShelfSocialNetworkSettings.class));
								}
							}
							else
							{
								Utils.Logv("SkipUser", "SkipUser_inside_if_condition : startActivityOnSuccess");
								Bundle bundle = new Bundle();
								bundle.putString("startActivityOnSuccess", BookStoreActivity.class.getCanonicalName());
								bundle.putBoolean("FROM_MENU_SETTINGS", true);
								bundle.putBoolean("", true);

								CustomBookShelfUtils.showLoginScreen(mContext, bundle);
							}
						}
						else
						{
							if (mSlidingLayout != null)
							{
								mSlidingLayout.closePane();
							}
						}

						break;
					case MENU_HOME_ID:

						// On the store screen, the pane closes and the page refreshes only when
						// the network is up and no book is downloading. On other screens, when the
						// home-screen constant equals 20, Home acts like the Library entry.
						// Otherwise the current screen finishes and the store screen is restarted
						// with its splash screen.
						if (mContext.getClass()
								.getCanonicalName()
								.equalsIgnoreCase(BookStoreActivity.class.getCanonicalName()))
						{
							if (mSlidingLayout != null)
							{
								mSlidingLayout.closePane();
							}
							if (storeActivity != null)
							{
								if (Utils.checkNetworkAndShowToast(mContext, false))
								{

									if (!storeActivity.anyBooksDownloading())
									{
										// Only Refresh when !anyBooksDownloading
										storeActivity.refreshPage(false, false, true);
									}
								}
							}
						}
						else
						{
							if (PapyrusConst.BOOKSHELF_HOMESCREEN == 20)
							{
								if (mContext.getClass()
										.getCanonicalName()
										.equalsIgnoreCase(LibraryActivity.class.getCanonicalName()))
								{
									if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES)
									{
										((Activity) mContext).finish();
										openLibrary();
									}
									if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY)
									{
										if (mSlidingLayout != null)
										{
											mSlidingLayout.closePane();
										}
									}
								}
								else
								{
									openLibrary();
								}
							}
							else
							{

								((Activity) mContext).finish();
								Intent intent = new Intent(mContext, BookStoreActivity.class);
								// CLEAR_TOP removes any activities above an existing store
								// activity in the task instead of stacking a new copy on top of
								// them.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("showSplashScreen", true);
								mContext.startActivity(intent);
								((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
							}
						}
						break;
					case MENU_MY_SHELF:

						if (mContext.getClass()
								.getCanonicalName()
								.equalsIgnoreCase(MyShelvesActivity.class.getCanonicalName()))
						{
							if (mSlidingLayout != null)
							{
								mSlidingLayout.closePane();
							}
						}
						else
						{
							mContext.startActivity(new Intent(mContext, MyShelvesActivity.class));
							((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
						}
						break;

					case MENU_REDEEM_CODE:
						// Anyone not logged in with email is sent to login first, with the redeem
						// screen as the page to open on success and a fromRedeem marker in the
						// bundle.
						if (MBlurbUtils.mbIsUserLoggedIn(mContext))
						{
							if (!MBlurbUtils.isLoggedInWithEmail(mContext))
							{
								Bundle bundle = new Bundle();
								bundle.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
								bundle.putBoolean("fromRedeem", true);
								CustomBookShelfUtils.showLoginScreen(mContext, bundle);
							}
							else
							{
								mContext.startActivity(new Intent(mContext, RedeemCodeActivity.class));
							}
						}
						else
						{
							Bundle bundle = new Bundle();
							bundle.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
							bundle.putBoolean("fromRedeem", true);
							CustomBookShelfUtils.showLoginScreen(mContext, bundle);

						}
						break;
					case MENU_SUBSCRIPTION:
						mContext.startActivity(new Intent(mContext, SubscriptionActivity.class));
						break;
					case MENU_HELP_ID:
						if (mContext.getClass()
								.getCanonicalName()
								.equalsIgnoreCase(SupportActivity.class.getCanonicalName()))
						{
							if (mSlidingLayout != null)
							{
								mSlidingLayout.closePane();
							}
						}
						else
						{
							mContext.startActivity(new Intent(mContext, SupportActivity.class));
							((Activity) mContext).overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
						}
						break;
					// The store screen takes precedence over the library screen; if neither is
					// set, the tap does nothing.
					case MENU_LAST_READ:

						if (storeActivity != null)
						{
							storeActivity.navigateToBook(true);
						}
						else if (libraryActivity != null)
						{
							libraryActivity.navigateToBook();
						}
						break;

				}
			}
		}
	};

	/**
	 * A manual open path, separate from the sliding pane, that needs the container and overlay
	 * from setContainerLayout. The list is rebound first. The panel then slides in from minus its
	 * own width while the container slides right by rlSlideMenuWidth, both over 400 ms, and the
	 * overlay fades in.
	 */
	public void openSlideMenu()
	{
		setAdapter();
		if (isSlideMenuShowing)
		{

		}
		else
		{
			isSlideMenuShowing = true;
			rlSlideMenu.setVisibility(VISIBLE);
			rlContainerParam = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();

			openSlideMenuAnim = GetAnimation.getTranslateAnim(-1f, 0, 0, 0, 400, TranslateAnimation.RELATIVE_TO_SELF);
			openSlideMenuAnim.setFillAfter(false);

			slideBookshelfRightAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, rlSlideMenuWidth, TranslateAnimation.ABSOLUTE, 1,
					TranslateAnimation.ABSOLUTE, 1);
			slideBookshelfRightAnim.setDuration(400);
			slideBookshelfRightAnim.setFillAfter(false);

			lightBox.setVisibility(VISIBLE);
			fadeIn = GetAnimation.getAlphaAnimation(0, 1, 400);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			lightBox.setAnimation(fadeIn);
			lightBox.startAnimation(fadeIn);
			lightBox.setClickable(true);

			slideBookshelfRightAnim.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// With fillAfter false the translation is dropped when the animation ends, so
					// setting the left margin to the same distance keeps the content shifted.
					rlContainerParam.leftMargin = rlSlideMenuWidth;
					containerView.clearAnimation();
					containerView.setLayoutParams(rlContainerParam);
					containerView.requestLayout();
				}
			});
			containerView.setAnimation(slideBookshelfRightAnim);
			containerView.startAnimation(slideBookshelfRightAnim);
			rlSlideMenu.setAnimation(openSlideMenuAnim);
			rlSlideMenu.startAnimation(openSlideMenuAnim);

		}
	}

	/**
	 * Does nothing unless the menu is showing. With animation, the left margin is reset to 0 at
	 * once, and the container is then animated from rlSlideMenuWidth back to 0 so it does not
	 * visibly jump. rlContainerParam is only set in openSlideMenu, and the isSlideMenuShowing
	 * guard ensures that call happened first.
	 */
	public void closeSlideMenu(boolean isAnimate)
	{
		if (isSlideMenuShowing)
		{
			isSlideMenuShowing = false;
			if (isAnimate)
			{
				rlSlideMenu.setVisibility(INVISIBLE);

				fadeOut = GetAnimation.getAlphaAnimation(1, 0, 400);
				fadeOut.setInterpolator(new DecelerateInterpolator());
				lightBox.setAnimation(fadeOut);
				lightBox.startAnimation(fadeOut);
				lightBox.setVisibility(INVISIBLE);
				lightBox.setClickable(false);

				closeSlideMenuAnim = GetAnimation.getTranslateAnim(0, -1f, 0, 0, 400, TranslateAnimation.RELATIVE_TO_SELF);
				closeSlideMenuAnim.setFillAfter(false);

				rlContainerParam.leftMargin = 0;
				containerView.setLayoutParams(rlContainerParam);
				containerView.requestLayout();

				// The vertical offsets are equal, so the animation moves the container only
				// horizontally.
				slideBookshelfLeftAnim = new TranslateAnimation(TranslateAnimation.ABSOLUTE, rlSlideMenuWidth, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 2,
						TranslateAnimation.ABSOLUTE, 2);
				slideBookshelfLeftAnim.setDuration(400);
				slideBookshelfLeftAnim.setFillAfter(false);

				slideBookshelfLeftAnim.setAnimationListener(new Animation.AnimationListener()
				{

					@Override
					public void onAnimationStart(Animation animation)
					{

					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						containerView.clearAnimation();

					}
				});
				containerView.setAnimation(slideBookshelfLeftAnim);
				containerView.startAnimation(slideBookshelfLeftAnim);

				rlSlideMenu.setAnimation(closeSlideMenuAnim);
				rlSlideMenu.startAnimation(closeSlideMenuAnim);

			}
			else
			{
				// The instant path applies the same end state as the animated one: panel hidden,
				// margin 0, overlay hidden.
				rlSlideMenu.setVisibility(INVISIBLE);

				rlContainerParam.leftMargin = 0;
				containerView.setLayoutParams(rlContainerParam);
				containerView.requestLayout();

				lightBox.setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * Turns a bookshelf-relative path into a file URL and starts the browser activity by its class
	 * name, passing the URL under browserUrl.
	 */
	private void startExternalBrowser(String strURL)
	{
		Bundle bundle = new Bundle();
		bundle.putString("browserUrl", "file://" + CustomBookShelfUtils.getBookShelfFileUrl(strURL));
		PapyrusBaseLibraryActivity.startActivityWithClassName(mContext, "net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser", bundle);
	}

	/**
	 * Posts the work to a Handler bound to the calling thread's Looper, so it must be called from
	 * a thread that has one, such as the UI thread. When it runs, it checks the restore resources
	 * again and shows the dialog only if the context is a PapyrusBaseLibraryActivity that has not
	 * been destroyed.
	 */
	public static void showRestoreScreen(final Context mContext)
	{
		Handler handler = new Handler();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				if (mContext.getResources().getBoolean(R.bool.showRestoreScreen) &&
						 !mContext.getResources().getBoolean(R.bool.kindle_side_load))
				 { 

		        if(mContext instanceof PapyrusBaseLibraryActivity){

					FragmentTransaction ft = ((PapyrusBaseLibraryActivity)mContext)
							.getFragmentManager().beginTransaction();
					final RestoreScreen restoreScreen = new RestoreScreen();
					restoreScreen.setContext(mContext);
					restoreScreen.setListener( new RestoreScreen.ClickListener()
					{
						@Override
						public void onClick( boolean openRestore )
						{
							// Choosing restore starts the restore flow first. Either choice then
							// dismisses the dialog.
							if( openRestore )
							{
								BookStoreSlideMenu.processInappRestore( mContext );
							}
							
							restoreScreen.dismiss();
							ft.remove( restoreScreen );
						}
					} );

					if (!((Activity)mContext).isDestroyed()){
						restoreScreen.show(ft, "restoreScreen");
					}
				}
			}
		 }
		});
	}

	/**
	 * Goes through login first when forced login applies to opening the library, with the restore
	 * screen as the page to open on success; otherwise it opens the restore screen directly.
	 */
	public static void processInappRestore( Context context )
	{
		if( CustomBookShelfUtils.doShowFoceLogin( context, EnumForceLogin.OPENLIBRARY ) )
		{
			Bundle bundle = new Bundle();
			bundle.putString( "startActivityOnSuccess", RestoreActivity.class.getCanonicalName() );

			CustomBookShelfUtils.showLoginScreen( context, bundle );
		}
		else
		{
			context.startActivity( new Intent( context, RestoreActivity.class ) );
		}
	}

	/**
	 * Same forced-login check as restore. The current screen is reused or swapped in the same way
	 * as All titles, but in the other direction: a LibraryActivity in all-titles mode is finished
	 * and reopened in library mode.
	 */
	public void navigateTOLibrary()
	{
		if (CustomBookShelfUtils.doShowFoceLogin(mContext, EnumForceLogin.OPENLIBRARY))
		{
			Bundle bundle = new Bundle();

			bundle.putString("startActivityOnSuccess", LibraryActivity.class.getCanonicalName());

			CustomBookShelfUtils.showLoginScreen(mContext, bundle);
		}
		else
		{
			if (mContext.getClass()
					.getCanonicalName()
					.equalsIgnoreCase(LibraryActivity.class.getCanonicalName()))
			{
				if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_ALL_TITLES)
				{
					((Activity) mContext).finish();
					openLibrary();
				}
				if (LibraryActivity.activityType == LibraryActivity.ACTIVITY_TYPE_LIBRARY)
				{
					if (mSlidingLayout != null)
					{
						mSlidingLayout.closePane();
					}
				}
			}
			else
			{
				openLibrary();
			}
		}

	}

	/**
	 * LibraryActivity and AllTitlesActivity each serve two modes, chosen by the activityType extra
	 * set in these helpers.
	 */
	private void openLibrary()
	{
		Intent intent = new Intent(mContext, LibraryActivity.class);
		intent.putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_LIBRARY);
		mContext.startActivity(intent);
	}

	private void openAllTitles()
	{
		Intent intent = new Intent(mContext, LibraryActivity.class);
		intent.putExtra("activityType", LibraryActivity.ACTIVITY_TYPE_ALL_TITLES);
		mContext.startActivity(intent);
	}

	private void openLibraryWithInfiniteScroll()
	{
		Intent intent = new Intent(mContext, AllTitlesActivity.class);
		intent.putExtra("activityType", AllTitlesActivity.ACTIVITY_TYPE_LIBRARY);
		mContext.startActivity(intent);
	}

	private void openAllTitlesWithInfiniteScroll()
	{

		Intent intent = new Intent(mContext, AllTitlesActivity.class);
		intent.putExtra("activityType", AllTitlesActivity.ACTIVITY_TYPE_ALL_TITLES);
		mContext.startActivity(intent);

	}

	/**
	 * The condition parses as (!isUserloggedIn) == current state, so it is true when the stored
	 * snapshot differs from the current login state. In that case the list is rebound, but only
	 * while the pane is open.
	 */
	public void onResume()
	{
		if (!isUserloggedIn == MBlurbUtils.mbIsUserLoggedIn(getContext()))
		{
			if (mSlidingLayout != null && mSlidingLayout.isOpen())
				setAdapter();
		}

	}

	/**
	 * Empties both lists. Calling invalidate afterwards rebuilds them, and getlastreadvalue skips
	 * the logged-in list while it is empty.
	 */
	public void onDestroy()
	{
		if (arrLoggedInMenus != null)
			arrLoggedInMenus.clear();

		if (arrLoggedOutMenus != null)
			arrLoggedOutMenus.clear();
	}

	private boolean isSignedIn;

	@Override
	protected void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);

	}
}
