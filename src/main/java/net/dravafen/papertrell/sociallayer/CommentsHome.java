/*
 * Shows the likes, loves and comments of one content instance, or of all content when the intent
 * carries no instance id, in three action tabs plus Everyone/You tabs. onCreate reads the intent
 * in init, sizes a comments page from a measured row, styles the header and then selects the
 * starting tab through onClick(int). Tab selection sets currentScreenType and calls
 * loadScreenData, which either redraws a cached list through showScreen or starts an AsyncTask
 * (GetUserActionList for likes and loves, BindCommentList for comments) whose onPostExecute calls
 * showScreen on the UI thread. The static SCREEN_ACTIVE flag decides whether finished tasks may
 * touch the views. Nulling a cached list forces the next load to fetch it again, and child
 * activities return through onActivityResult, which clears caches and reloads.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.PopUpButton;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Receives callbacks from MBUserActionView for like/love completion, item clicks, sign-in requests
 * and refreshes; the GlideListener callbacks at the end have empty bodies.
 */
public class CommentsHome extends Activity implements MBUserActionView.MBActionViewListener,GlideListener {

	/**
	 * EVERYONE_ID and YOU_ID are the tags of the two audience tab buttons and are passed to
	 * onClick(int) alongside the action tab indices 0 to 2, so one switch serves both kinds of
	 * tab; the values differ from 0, 1 and 2 so the cases cannot collide.
	 */
	private final int EVERYONE_ID = 65348;
	private final int YOU_ID = 65365;
	/**
	 * ENTER_TEXT_ID and SIGN_IN_ID are set as view ids in init and matched by onBtnClickListener.
	 */
	private final int ENTER_TEXT_ID = 16771583;
	private final int SETTINGS_ID = 16771376;
	private final int SIGN_IN_ID = 16771380;

	private static final int ACTION_ID_REFRESH = 5;
	/**
	 * Used as the runtime view id of the back button so onBtnClickListener can switch on it.
	 */
	public static final int BTN_BACK = 6;

	/**
	 * Values of the SCREEN_TYPE_KEY intent extra, kept in currentScreenType; a missing extra
	 * defaults to SCREEN_LIKE.
	 */
	public static final int SCREEN_LIKE = 1;
	public static final int SCREEN_LOVE = 2;
	public static final int SCREEN_COMMENT = 3;
	public static final int SCREEN_COMMENT_POST = 4;
	public static final int SIGN_IN_SCREEN = 5;

	/**
	 * Multipliers for the comment page size: screen height times this constant divided by one
	 * row's height, e.g. a 1920 px phone screen with 160 px rows gives 1920 * 3 / 160 = 36 rows.
	 */
	public static final int PAGESIZE_CONSTANT_TABLET = 2;
	public static final int PAGESIZE_CONSTANT_MOBILE = 3;

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to choose between
	 * reloading comments and resetting every list.
	 */
	public static final int COMMENT_ACTIVITY_RESULT = 65331;
	private static final int REGISTER_ACTIVITY_RESULT = 65332;
	private static final int SETTINGS_ACTIVITY_RESULT = 65333;
 
	public static final String SCREEN_TYPE_KEY = "screenType";
	/**
	 * True from onCreate/onResume until onPause/onDestroy; AsyncTask callbacks check it before
	 * redrawing. Being static, it is shared by every instance of this activity.
	 */
	public static boolean SCREEN_ACTIVE = false;

	/**
	 * Background colours for the action tabs: NORMAL_BG for the comments tab, and the active and
	 * inactive shades for the like and love tabs.
	 */
	private static final int NORMAL_BG = Color.parseColor("#f2ffffff");
	private static final int TAB_ACTIVE_BG = Color.parseColor("#e5ffffff");
	private static final int TAB_INACTIVE_BG = Color.parseColor("#ccffffff"); 

	/**
	 * One record per action tab holding its index, icon resources and icon view; init rebuilds
	 * them, and mbPrevControlData points at the last selected one so its icon can be reset.
	 */
	private static MBControlData likeMBControlData;
	private static MBControlData loveMBControlData;
	private static MBControlData commentsMBControlData;

	private String pageTitle;
	private String contextName;

	/**
	 * True when no instance id was passed; only then are the Everyone/You tabs shown and list
	 * items clickable, and elsewhere the expression isAllComments ? isEveryOne : true forces the
	 * Everyone query for a single instance.
	 */
	private boolean isAllComments = false;

	/**
	 * Comment caches per audience tab; null means not loaded, which makes loadScreenData fetch
	 * again.
	 */
	private ArrayList<CommentListData> arrCommentsListEveryOne = null;
	private ArrayList<CommentListData> arrCommentsListYou = null;
	private boolean isEveryOne = true;
	private MBContentHelper parser;

	private String instanceID;
	private PTextView tvTitle;

	private Context mContext;

	private PTextView tvLikeCount, tvLoveCount, tvCommentCount;

	private EditText etComment;

	private PullToRefreshListView lvComments;
	/**
	 * Server time reported with the last comment fetch; it is handed to CommentsAdapter.
	 */
	private String serverGMT;
	private SocialLayer socialLayer;

	private Resources mResources;

	private ImageView ivEmptyView;
	private TextView tvEmptyView;
	private RelativeLayout rlEmptyView;

	private CommentsAdapter commentAdapter;

	private ProgressDialog pdDialog;

	private ImageView ivLikeIcon, ivLoveIcon, ivCommentIcon;

	private PTextView btnEveryone, btnYou;

	private int TEXT_COLOR_NORMAL = Color.parseColor("#666666");
	private int TEXT_COLOR_ACTIVE = Color.parseColor("#000000");

	private Drawable commentEmptyDrawable;

	private LinearLayout llBottomContent, llTabBtnContent;

	private RelativeLayout rlActionView = null;
	private PopUpButton btnAction;
	private MBUserActionView mbUserActionView;

	private RelativeLayout llLike, llLove, llComment;

	private LinearLayout llLikeSeperator, llLoveSeperator, llCommentSeperator;

	private FrameLayout flTopBar;

	private ImageView ivHeaderBG;

	public GlideUtils glideUtils;

	private PTextView tvSignIn;
	
	private int currentScreenType;
	
	private RelativeLayout blurbg;
	
	private Bitmap headerbmp;
	
	private GlideLib glideLib ;

	/**
	 * Registered only in all-comments mode; it records a tracking event and opens the content that
	 * the tapped comment belongs to through its context key.
	 */
	private AdapterView.OnItemClickListener onCommentsItemClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			MBlurbUtils.TrackEvent(MBFlurryParams.COMMENT_PG_LIST_ITEM,
					instanceID, mContext);

			CommentListData commentData = (CommentListData) parent
					.getAdapter().getItem(position);
			gotoComponenet(commentData.getContextKey());

		}
	};

	private int pageno;

	/**
	 * Builds the screen; the order matters because configUI, resizeIconSize, initListener and
	 * setFontStyles all use views looked up in init.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Whenever a saved state is present the activity closes instead of rebuilding its screen.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		// Set before any task starts so their callbacks are allowed to draw.
		SCREEN_ACTIVE = true;

		mContext = this;
		DisplayUtils.setCurrentScreenDimension(this);

		setContentView(R.layout.commentscreen);
		
		// With a visible status bar the window leaves full screen, takes the theme colour and uses
		// a translucent status bar.
		if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setStatusBarColor(
					BookShelfTheme.BOOKSHELF_THEME_COLOUR);

			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		init();

		// A sample comment row is inflated off-screen and measured only to learn its height for
		// the page-size formula.
		LayoutInflater inflator = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View commentView = inflator.inflate(R.layout.comment_item_view, null);
		commentView.measure(PapyrusConst.SCREEN_WIDTH,
				PapyrusConst.SCREEN_WIDTH);
		int height = commentView.getMeasuredHeight();
		int pageSize;
		if (PapyrusConst.IS_TABLET)
			pageSize = (PapyrusConst.SCREEN_HEIGHT * PAGESIZE_CONSTANT_TABLET)
					/ height;
		else
			pageSize = (PapyrusConst.SCREEN_HEIGHT * PAGESIZE_CONSTANT_MOBILE)
					/ height;

		// Published in a static field so other code reading MBConst.COMMENTS_PAGE_SIZE uses the
		// same page size.
		MBConst.COMMENTS_PAGE_SIZE = pageSize;

		configUI();

		resizeIconSize();

		initListener();

		setFontStyles();

		// Shows the totals already held in MBConst until a count task refreshes them.
		setTVCounts();

		// In post mode the PostComment screen opens right away with the passed text, and
		// onActivityResult then finishes this activity. Otherwise the screen type is mapped to a
		// tab index: SCREEN_LIKE gives 0, SCREEN_LOVE gives 1 and anything else gives 2, e.g. an
		// extra of 2 selects tab 1 and loads loves.
		if (currentScreenType == SCREEN_COMMENT_POST) {
			startPostComment(getIntent().getStringExtra("userActionText"));
		} else {
			int type = SCREEN_COMMENT;
			
			if(currentScreenType == SCREEN_LIKE) {
				type = 0;
			} else if(currentScreenType == SCREEN_LOVE) {
				type = 1;
			} else {
				type = 2;
			}
			onClick(type);
		}

		// Header popup menu: index 0 refreshes the current screen, and index 1 opens settings for
		// an email login or otherwise the register or login landing screen, chosen by the
		// disableSocialLogins resource flag.
		String[] menuItems = { "Refresh", "Settings" };
		btnAction.setMenuOffSet(0, 22);
		btnAction.addMenuItems(new PopUpButton.MenuClickListener() {

			@Override
			public void onMenuClick(int index) {
				if (index == 0) {
					onRefresh(isAllComments ? isEveryOne : true);
				} else if (index == 1) {

					if (MBlurbUtils.isLoggedInWithEmail(mContext)) {
						startActivityForResult(new Intent(mContext,
								BookShelfSocialNetworkSettings.class),
								SETTINGS_ACTIVITY_RESULT);
					} else {
						Bundle data = new Bundle();
						data.putBoolean("", true);
						if (mContext.getResources().getBoolean(
								R.bool.disableSocialLogins)) {
							PapyrusBaseLibraryActivity.startActivityWithClassName(
									mContext,"net.dravafen.papertrell.sociallayer.BookShelfRegister", data);
						} else {
							PapyrusBaseLibraryActivity.startActivityWithClassName(
									mContext,"net.dravafen.papertrell.sociallayer.LoginLandingPage", data);
						}
					}

				}
			}
		}, menuItems);

	}

	/**
	 * Runs the task on the thread-pool executor when Utils.doExecuteOnExecutor allows it, so it
	 * can run alongside other tasks; otherwise it uses the default execute. The two helpers below
	 * use the same pattern.
	 */
	private void executeGetUserActionList(boolean isEveryOne) {
		if (Utils.doExecuteOnExecutor()) {
			new GetUserActionList().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, isEveryOne);
		} else {
			new GetUserActionList().execute(isEveryOne);
		}

	}

	private void executeGetAllCommentsCount() {
		if (Utils.doExecuteOnExecutor()) {
			new GetAllCommentsCount().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new GetAllCommentsCount().execute();
		}
	}

	private void executeBindCommentList() {
		if (Utils.doExecuteOnExecutor()) {
			new BindCommentList().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new BindCommentList().execute();
		}
	}

	/**
	 * Only when rotation is allowed are the screen dimensions re-read and the popup menu closed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayUtils.setCurrentScreenDimension(mContext);
			btnAction.hidePopupMenu();
		}
	}

	/**
	 * Builds a row animation that fades each row in and slides it down from one row height above,
	 * both over 250 ms, with each row delayed by 0.40 of the animation length.
	 */
	private void setListViewAnimation() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250);

		set.addAnimation(animation);
		animation = GetAnimation.getTranslateAnim(0.0f, 0.0f, -1.0f, 0.0f, 250,
				Animation.RELATIVE_TO_SELF);

		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.40f);
		set.setInterpolator(new LinearInterpolator());

		lvComments.setLayoutAnimation(controller);

	}

	/**
	 * Reads the intent, looks up every view and sets the default tab state. The extra key is
	 * spelled "instnaceId" here and in every intent this class builds, so those spellings must
	 * stay identical.
	 */
	private void init() {
		Intent intent = this.getIntent();
	 	 
		currentScreenType = intent.getIntExtra(SCREEN_TYPE_KEY, SCREEN_LIKE);

		flTopBar = (FrameLayout) findViewById(R.id.flTopBar);
		ivHeaderBG = (ImageView) findViewById(R.id.img_header_bg);

		llLike = (RelativeLayout) findViewById(R.id.llLike);
		llLove = (RelativeLayout) findViewById(R.id.llLove);
		llComment = (RelativeLayout) findViewById(R.id.llComment);

		llLikeSeperator = (LinearLayout) findViewById(R.id.lllikeseperator);
		llLoveSeperator = (LinearLayout) findViewById(R.id.llloveseperator);
		llCommentSeperator = (LinearLayout) findViewById(R.id.llcommentseperator);
		blurbg = (RelativeLayout)findViewById(R.id.blurbg);
		
		btnBack = (ImageButton) findViewById(R.id.btnBack);

		if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
			findViewById(R.id.llMain)
					.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}

		instanceID = intent.getStringExtra("instnaceId");

		// Without an instance id the Everyone tab starts selected, otherwise You; with an id the
		// tabs are hidden anyway.
		if (instanceID == null || instanceID.equals("")) {
			isEveryOne = true;
			prevSelectedTabId = EVERYONE_ID;// default selected
		} else {
			isEveryOne = false;
			prevSelectedTabId = YOU_ID;// default selected
		}

		pageTitle = intent.getStringExtra("pageTitle");

		contextName = intent.getStringExtra("contextName");

		if (pageTitle == null) {
			pageTitle = " ";
		}

		if (contextName == null) {
			contextName = "";
		}

		if (instanceID == null) {
			instanceID = "";
		}

		// Computed after instanceID has been replaced by "" when null, so a missing extra and an
		// empty one both mean all-comments mode.
		isAllComments = instanceID.equals("") ? true : false;

		// The action view renders the like and love lists and reports back through this activity's
		// listener methods.
		mbUserActionView = (MBUserActionView) findViewById(R.id.mbUserActionView);
		mbUserActionView.setListener(this);
		mbUserActionView.setIsAllComments(isAllComments);
		mbUserActionView.setInstanceID(instanceID);
		mbUserActionView.setContextName(contextName);
		rlActionView = mbUserActionView.getActionView();

		// Non-cancelable so the user cannot leave a load half done; dimming is cleared so the
		// screen stays visible behind it.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		

		mResources = mContext.getResources();
		commentEmptyDrawable = mResources
				.getDrawable(R.drawable.comment_bethefirst);
		socialLayer = new SocialLayer();
		parser = new MBContentHelper();

		tvTitle = (PTextView) findViewById(R.id.txtTitle);
		tvLikeCount = (PTextView) findViewById(R.id.tvLikeCount);
		tvLoveCount = (PTextView) findViewById(R.id.tvLoveCount);
		tvCommentCount = (PTextView) findViewById(R.id.tvCommentCount);
		btnAction = (PopUpButton) findViewById(R.id.btnAction);
		etComment = (EditText) findViewById(R.id.etcomment);
		lvComments = (PullToRefreshListView) findViewById(R.id.lvComments);
		ivEmptyView = (ImageView) findViewById(R.id.ivComments);
		tvEmptyView = (TextView) findViewById(R.id.tvView);
		rlEmptyView = (RelativeLayout) findViewById(R.id.rlView);

		ivEmptyView.setVisibility(View.INVISIBLE);
		ivLikeIcon = (ImageView) findViewById(R.id.ivLikeIcon);
		ivLoveIcon = (ImageView) findViewById(R.id.ivLoveIcon);
		ivCommentIcon = (ImageView) findViewById(R.id.ivCommentIcon);
		tvSignIn = (PTextView) findViewById(R.id.tvSignIn);

		llBottomContent = (LinearLayout) findViewById(R.id.llBottomContent);
		llTabBtnContent = (LinearLayout) findViewById(R.id.llTabBtnContent);

		// Typeface codes 5 and 10 are the same pair that onClick toggles between the inactive and
		// active audience tabs.
		tvLikeCount.setTypeFace(5);
		tvLoveCount.setTypeFace(5);
		tvCommentCount.setTypeFace(5);

		btnEveryone = (PTextView) findViewById(R.id.btnEveryOne);
		btnYou = (PTextView) findViewById(R.id.btnYou);
		btnEveryone.setTextSize(18);
		btnYou.setTextSize(18);

		btnEveryone.setTag(EVERYONE_ID);
		btnYou.setTag(YOU_ID);

		if (isEveryOne) {
			btnEveryone.setTextColor(TEXT_COLOR_ACTIVE);
			btnEveryone.setTypeFace(10);
			btnYou.setTextColor(TEXT_COLOR_NORMAL);
			btnYou.setTypeFace(5);
		} else {
			btnEveryone.setTextColor(TEXT_COLOR_NORMAL);
			btnEveryone.setTypeFace(5);
			btnYou.setTextColor(TEXT_COLOR_ACTIVE);
			btnYou.setTypeFace(10);
		}

		if (!isAllComments) {
			llTabBtnContent.setVisibility(View.GONE);
		}

		ivEmptyView.setVisibility(View.INVISIBLE);

		// Each action tab gets the same drawable for both icon arguments; selection is shown by
		// setAlphaState and the tab backgrounds.
		likeMBControlData = new MBControlData(0,
				R.drawable.icon_cmt_tab_likenormal,
				R.drawable.icon_cmt_tab_likenormal, ivLikeIcon);
		loveMBControlData = new MBControlData(1,
				R.drawable.icon_cmt_tab_lovenormal,
				R.drawable.icon_cmt_tab_lovenormal, ivLoveIcon);
		commentsMBControlData = new MBControlData(2,
				R.drawable.icon_cmt_tab_cmtnormal,
				R.drawable.icon_cmt_tab_cmtnormal, ivCommentIcon);

		// These tags are read by onControlsClicked and passed to onClick as tab indices.
		llLike.setTag(0);
		llLove.setTag(1);
		llComment.setTag(2);

		// The views get new ids so onBtnClickListener can switch on getId; after this,
		// findViewById with their layout ids no longer finds them.
		etComment.setId(ENTER_TEXT_ID);
		tvSignIn.setId(SIGN_IN_ID);
		btnBack.setId(BTN_BACK);
		
	} 

	/**
	 * Styles the header by app type. Book-shelf apps use the theme's header bitmaps, and
	 * stand-alone apps treat a header path starting with "#" as a colour and load anything else
	 * through GlideUtils. A header text colour with brightness above 130 gets white sign-in text
	 * and the white settings icon, otherwise black ones.
	 */
	private void configUI() {

		BookShelfTheme.CURRENT_HEADER_IMAGE = BookShelfTheme.HEADER_BG_BITMAP;
		BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE = BookShelfTheme.HEADER_FG_BITMAP;

		flTopBar.getLayoutParams().height = PapyrusConst.layoutHeights
				.getTopBarHeight();
		if (getResources().getString(R.string.curr_app_type).equals(
				getResources().getString(R.string.app_type_book_shelf))) {
			ImageView ivHeaderInnerView = (ImageView) findViewById(R.id.ivHeaderInnerView);

			FrameLayout.LayoutParams llParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					PapyrusConst.layoutHeights.getTopBarHeight());

			ivHeaderBG.setLayoutParams(llParams);
			ivHeaderInnerView.setLayoutParams(llParams);

			// A recycled bitmap cannot be drawn, so it is skipped and the header keeps its layout
			// background.
			if (BookShelfTheme.CURRENT_HEADER_IMAGE != null
					&& !BookShelfTheme.CURRENT_HEADER_IMAGE.isRecycled()) {
				ivHeaderBG.setImageBitmap(BookShelfTheme.CURRENT_HEADER_IMAGE);
			}

			if (BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE != null) {

				setPageTitle();

				if (ColorUtils.getBrightness(BookShelfTheme.HEADER_TEXT_COLOR) > 130) {
					tvSignIn.setTextColor(Color.WHITE);
					btnAction
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.settingsserver_white));
				} else {
					tvSignIn.setTextColor(Color.BLACK);
					btnAction.setImageDrawable(getResources().getDrawable(
							R.drawable.settingsserver));
				}

			} else {

				if (ColorUtils.getBrightness(HomeComponentProperties
						.getInstance().getHeaderTextColor()) > 130) {
					tvSignIn.setTextColor(Color.WHITE);
					btnAction
							.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.settingsserver_white));
				} else {
					tvSignIn.setTextColor(Color.BLACK);
					btnAction.setImageDrawable(getResources().getDrawable(
							R.drawable.settingsserver));
				}
			}
		}

		else if (getResources().getString(R.string.curr_app_type).equals(
				getResources().getString(R.string.app_type_stand_alone))) {

			if (HomeComponentProperties.getInstance().getHeaderImagePath()
					.startsWith("#")) {
				ivHeaderBG.setBackgroundColor(Color
						.parseColor(HomeComponentProperties.getInstance()
								.getHeaderImagePath()));
			} else {
				glideUtils=new GlideUtils();
			}
			
			if (glideUtils != null) {
				glideUtils.setHomeScreenHeader(
						mContext,
						HomeComponentProperties.getInstance()
								.getHeaderImagePath(), ivHeaderBG, null);
			}

			if (ColorUtils.getBrightness(HomeComponentProperties.getInstance()
					.getHeaderTextColor()) > 130) {
				tvSignIn.setTextColor(Color.WHITE);
				btnAction.setImageDrawable(getResources().getDrawable(
						R.drawable.settingsserver_white));
			} else {
				tvSignIn.setTextColor(Color.BLACK);
				btnAction.setImageDrawable(getResources().getDrawable(
						R.drawable.settingsserver));
			}
		}

	}

	/**
	 * With no comments the placeholder image shows, and the invitation text appears only on the
	 * Everyone tab; with at least one comment both are hidden.
	 */
	private void setEmptyViewImage(int totSize) {
		if (totSize <= 0) {
			ivEmptyView.setVisibility(View.VISIBLE);
			if (isEveryOne) {
				tvEmptyView.setText("Be the first to comment on this ");
				tvEmptyView.setVisibility(View.VISIBLE);
			} else {
				tvEmptyView.setVisibility(View.INVISIBLE);
				tvEmptyView.setText("");
			}
		} else {
			ivEmptyView.setVisibility(View.INVISIBLE);
			tvEmptyView.setVisibility(View.INVISIBLE);
			tvEmptyView.setText("");
		}

	}

	/**
	 * The title width is the display width minus 200 px on tablets or minus 140 px on phones, e.g.
	 * 1080 - 140 = 940 px passed to TextUtils.setTVValue.
	 */
	private void setPageTitle() {

		tvTitle.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
		int variableWidth;
		if (PapyrusConst.IS_TABLET) {
			variableWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 200;
		} else {
			variableWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 140;
		}

		TextUtils.setTVValue(tvTitle, pageTitle, variableWidth);
	}

	/**
	 * Redraws for currentScreenType from cached data and always dismisses the loading dialog.
	 * Likes and loves hide the comment views and hand the chosen audience's list and server time
	 * to the action view, while comments show the list and input bar and rebuild through
	 * setAdapter; any other type only hides the dialog.
	 */
	private void showScreen(boolean isEveryOne) {
		hideDialog();

		switch (currentScreenType) {
		case SCREEN_LIKE:
			rlEmptyView.setVisibility(View.INVISIBLE);
			ivEmptyView.setVisibility(View.INVISIBLE);
			tvEmptyView.setVisibility(View.INVISIBLE);
			lvComments.setVisibility(View.INVISIBLE);
			if (llBottomContent.getVisibility() == View.VISIBLE) {
				llBottomContent.setVisibility(View.GONE);
			}
			mbUserActionView.showLikeScreen(isEveryOne ? arrLikeEveryOne
					: arrLikeYou, isEveryOne, userActionServerGMT);
			mbUserActionView.setVisibility(View.VISIBLE);
			break;
		case SCREEN_LOVE:
			rlEmptyView.setVisibility(View.INVISIBLE);
			lvComments.setVisibility(View.INVISIBLE);
			ivEmptyView.setVisibility(View.INVISIBLE);
			tvEmptyView.setVisibility(View.INVISIBLE);
			if (llBottomContent.getVisibility() == View.VISIBLE) {
				llBottomContent.setVisibility(View.GONE);
			}
			mbUserActionView.showLoveScreen(isEveryOne ? arrLoveEveryOne
					: arrLoveYou, isEveryOne, userActionServerGMT);
			mbUserActionView.setVisibility(View.VISIBLE);
			break;
		case SCREEN_COMMENT:
			rlEmptyView.setVisibility(View.VISIBLE);
			ivEmptyView.setVisibility(View.INVISIBLE);
			llBottomContent.setVisibility(View.VISIBLE);
			mbUserActionView.setVisibility(View.INVISIBLE);
			tvEmptyView.setVisibility(View.VISIBLE);
			lvComments.setVisibility(View.VISIBLE);
			setAdapter();
			break;
		default:
			break;
		}
	}

	/**
	 * Without a network it returns before showing the dialog. Otherwise a null cache for the
	 * chosen audience starts a fetch, and a filled one is drawn at once; comments go through
	 * resetComments, which clears both comment caches.
	 */
	private void loadScreenData(boolean isEveryOne) {
		if (!Utils.checkNetworkStatus(mContext)) {

			return;
		}
		showDialog("Loading", "");
		switch (currentScreenType) {
		case SCREEN_LIKE:
			if ((isEveryOne) ? (arrLikeEveryOne == null) : (arrLikeYou == null))
				executeGetUserActionList(isEveryOne);
			else
				showScreen(isEveryOne);
			break;
		case SCREEN_LOVE:
			if (isEveryOne ? (arrLoveEveryOne == null)
					: (arrLoveYou == null))
				executeGetUserActionList(isEveryOne);
			else
				showScreen(isEveryOne);
			break;
		case SCREEN_COMMENT:
			if (isEveryOne ? (arrCommentsListEveryOne == null)
					: (arrCommentsListYou == null))
				resetComments();
			else
				showScreen(isEveryOne);
			break;
		default:
			break;
		}
	}

	/**
	 * Fetches likes (type 0) or loves (type 1) on a worker thread. The parameter only chooses
	 * which cache field receives the list; the query's audience is read from isAllComments and
	 * isEveryOne when the task runs.
	 */
	private class GetUserActionList extends
			AsyncTask<Boolean, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// list type 0 = likes, 1 = loves
			switch (currentScreenType) {
			case SCREEN_LIKE:
				if ((params[0]))
					arrLikeEveryOne = getUserList(
							0,
							isAllComments ? isEveryOne : true);
				else
					arrLikeYou = getUserList(0,
							isAllComments ? isEveryOne : true);
				break;
			case SCREEN_LOVE:
				if (params[0])
					arrLoveEveryOne = getUserList(
							1,
							isAllComments ? isEveryOne : true);
				else
					arrLoveYou = getUserList(1,
							isAllComments ? isEveryOne : true);
				break;
			default:
				break;
			}
			// Returning the audience flag lets onPostExecute redraw the same tab that was fetched.
			return params[0];
		}

		/**
		 * Stops both refresh indicators even when the screen is inactive; only the redraw depends
		 * on SCREEN_ACTIVE.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideDialog();
			lvComments.onRefreshComplete();
			mbUserActionView.refreshComplete();
			if (SCREEN_ACTIVE)
				showScreen(result);
		}

	}

	/**
	 * Navigates to the content for a context key off the UI thread and logs the elapsed
	 * milliseconds; onPostExecute closes the dialog that gotoComponenet opened.
	 */
	private class GoToComponentAsync extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			long renderStartTime = System.currentTimeMillis();

			NavigateToComponent.getInstance().navigateToComponent(mContext,
					params[0], false,null);
			Utils.Logd("time diff", "time diff  After navigating to component :"
					+ (System.currentTimeMillis() - renderStartTime));

			return null;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideDialog();
		}

	}

	/**
	 * Exceptions from show, such as a window that is no longer valid, are printed instead of
	 * crashing the screen.
	 */
	private void showDialog(String msg, String title) {
		try {
			pdDialog.setTitle(title);
			pdDialog.setMessage(msg);
			pdDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideDialog() {
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	/**
	 * Tablets keep the layout sizes, normal phones only get icon padding, and small screens also
	 * get 42 px icons and a 20 px high comment box with 10 sp text.
	 */
	private void resizeIconSize() {
		if (PapyrusConst.IS_TABLET) {
			return;
		} else if (!PapyrusConst.IS_SMALL_SCREEN) {
			setIVPadding();
		} else {
			ivLikeIcon.getLayoutParams().height = 42;
			ivLoveIcon.getLayoutParams().height = 42;
			ivCommentIcon.getLayoutParams().height = 42;
			setIVPadding();

			etComment.setTextSize(10);
			etComment.getLayoutParams().height = 20;
		}

	}

	private void setIVPadding() {

		ivLikeIcon.setPadding(4, 6, 0, 6);
		ivLoveIcon.setPadding(4, 6, 0, 6);
		ivCommentIcon.setPadding(4, 6, 0, 6);
	}

	/**
	 * Each call adds a new placeholder image view to the list's parent and returns it.
	 */
	private ImageView getEmptyView() {
		ImageView ivOut = new ImageView(mContext);
		ivOut.setImageDrawable(mResources
				.getDrawable(R.drawable.comment_bethefirst));
		ivOut.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		((ViewGroup) this.lvComments.getParent()).addView(ivOut);

		return ivOut;
	}

	/**
	 * Both audience tabs share onControlsClicked with the action tabs, and pull-to-refresh reloads
	 * the current screen for the selected audience.
	 */
	private void initListener() {
		llLike.setOnClickListener(onControlsClicked);
		llLove.setOnClickListener(onControlsClicked);
		llComment.setOnClickListener(onControlsClicked);
		etComment.setOnClickListener(onBtnClickListener);
		tvSignIn.setOnClickListener(onBtnClickListener);
		btnBack.setOnClickListener(onBtnClickListener);
		
		btnEveryone.setOnClickListener(onControlsClicked);
		btnYou.setOnClickListener(onControlsClicked);

		lvComments.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				CommentsHome.this.onRefresh(isAllComments ? isEveryOne : true);
			}
		});

		if (isAllComments)
			lvComments.setOnItemClickListener(onCommentsItemClicked);
	}

	/**
	 * Navigation only happens in all-comments mode; with an instance id the user is already on
	 * that content. A null or empty key does nothing.
	 */
	private void gotoComponenet(final String contextKey) {

		if (!instanceID.equals(""))
			return;

		if ((contextKey != null) && (!contextKey.equals(""))) {

			showDialog("Loading..", "");
			if (Utils.doExecuteOnExecutor()) {
				new GoToComponentAsync().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, contextKey);
			} else {
				new GoToComponentAsync().execute(contextKey);
			}
		}
	}

	/**
	 * Shows a toast and ignores the tap when offline; otherwise the view's Integer tag is the id
	 * passed to onClick.
	 */
	private View.OnClickListener onControlsClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!checkNetworkStatus())
				return;

			int id = (Integer) v.getTag();
			CommentsHome.this.onClick(id);
		}
	};

	private void startRegisterHome() {

		Intent intent = new Intent(mContext, MBRegisterHome.class);
		intent.putExtra("instnaceId", instanceID);
		startActivityForResult(intent, REGISTER_ACTIVITY_RESULT);

	}

	/**
	 * Dispatches on the ids assigned in init: the text box opens PostComment with no text, sign-in
	 * opens registration, and back behaves like the system back key.
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!checkNetworkStatus()) {
				return;
			}
			switch (v.getId()) {
			case ENTER_TEXT_ID:
				startPostComment(null);
				MBlurbUtils.TrackEvent(MBFlurryParams.COMMENT_PG_COMMENT_TXTBOX,
						instanceID, mContext);
				break;

			case SIGN_IN_ID:
				startRegisterHome();
				break;
			case BTN_BACK:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * prevSelectedTab remembers the last action tab index (0 to 2) so repeated taps are ignored;
	 * reloadWebView becomes true after any action tab is chosen and makes GetAllCommentsCount
	 * reload the web view.
	 */
	private int prevSelectedTabId;
	private RelativeLayout llPrevView = null;
	private MBControlData mbPrevControlData = null;
	private int prevClickedTabID = -1;
	private boolean reloadWebView = false;
	ImageButton btnBack;
	/**
	 * Like and love caches per audience; null means not loaded, and getUserList stores an empty
	 * list rather than null when the fetch gives no stream.
	 */
	private ArrayList<UserActionData> arrLoveEveryOne = null;
	private ArrayList<UserActionData> arrLoveYou = null;
	private ArrayList<UserActionData> arrLikeEveryOne = null;
	private ArrayList<UserActionData> arrLikeYou = null;
	private String userActionServerGMT = "";
	private int prevSelectedTab = -1;

	/**
	 * Handles both kinds of tab. EVERYONE_ID and YOU_ID change only the audience and reload
	 * whatever screen type is current, while 0, 1 and 2 restyle the action tabs and switch the
	 * screen type.
	 */
	private void onClick(int id) {

		// prevSelectedTab only ever holds 0 to 2, so this guard never blocks the audience tabs,
		// e.g. tapping Comments twice ignores the second tap but tapping Everyone twice reloads
		// twice.
		if (prevSelectedTab == id)
			return;

		// Before switching action tabs, the previous tab's background and icon are reset.
		if (!((id == EVERYONE_ID) || (id == YOU_ID))) {
			if (llPrevView != null) {
				llPrevView.setBackgroundColor(NORMAL_BG);
			}
			if (mbPrevControlData != null) {
				mbPrevControlData.ivHolder.setImageDrawable(mResources
						.getDrawable(mbPrevControlData.iconDrawable));
			}
		}

		switch (id) {
		// Both audience cases start the list load and a count refresh; these cases return instead
		// of breaking so the action-tab code below is skipped.
		case EVERYONE_ID:
			prevSelectedTabId = id;
			isEveryOne = true;
			loadScreenData(isEveryOne);
			executeGetAllCommentsCount();
			btnEveryone.setTextColor(TEXT_COLOR_ACTIVE);
			btnEveryone.setTypeFace(10);
			btnYou.setTypeFace(5);
			btnYou.setTextColor(TEXT_COLOR_NORMAL);
			return;
		case YOU_ID:
			prevSelectedTabId = id;
			isEveryOne = false;
			executeGetAllCommentsCount();
			loadScreenData(isEveryOne);

			btnEveryone.setTextColor(TEXT_COLOR_NORMAL);
			btnEveryone.setTypeFace(5);
			btnYou.setTextColor(TEXT_COLOR_ACTIVE);
			btnYou.setTypeFace(10);

			return;
		// Like tab: highlights it, dims the other icons, and onLikeClicked sets SCREEN_LIKE and
		// loads.
		case 0:
			reloadWebView = true;
			llPrevView = llLike;
			prevSelectedTab = id;
			mbPrevControlData = likeMBControlData;
			llLoveSeperator.setBackgroundColor(Color.TRANSPARENT);
			llLikeSeperator.setBackgroundColor(TAB_ACTIVE_BG);
			llCommentSeperator.setBackgroundColor(Color.TRANSPARENT);
			llLike.setBackgroundColor(TAB_ACTIVE_BG);
			llComment.setBackgroundColor(TAB_INACTIVE_BG);
			llLove.setBackgroundColor(TAB_INACTIVE_BG);

			setAlphaState(ivLoveIcon, false);
			setAlphaState(ivCommentIcon, false);
			setAlphaState(ivLikeIcon, true);

			ivLikeIcon.setImageDrawable(mResources
					.getDrawable(likeMBControlData.iconUserActiveDrawable));
			onLikeClicked();
			break;
		case 1:
			reloadWebView = true;
			llPrevView = llLove;
			prevSelectedTab = id;
			mbPrevControlData = loveMBControlData;
			llLoveSeperator.setBackgroundColor(TAB_ACTIVE_BG);
			llLikeSeperator.setBackgroundColor(Color.TRANSPARENT);
			llCommentSeperator.setBackgroundColor(Color.TRANSPARENT);
			llLike.setBackgroundColor(TAB_INACTIVE_BG);
			llComment.setBackgroundColor(TAB_INACTIVE_BG);
			llLove.setBackgroundColor(TAB_ACTIVE_BG);

			setAlphaState(ivLikeIcon, false);
			setAlphaState(ivCommentIcon, false);
			setAlphaState(ivLoveIcon, true);

			ivLoveIcon.setImageDrawable(mResources
					.getDrawable(loveMBControlData.iconUserActiveDrawable));

			onLoveClicked();
			break;
		// The comments tab sets currentScreenType itself because it has no click helper, hides the
		// action view and loads the comments.
		case 2:
			reloadWebView = true;
			llPrevView = llComment;
			prevSelectedTab = id;
			currentScreenType = SCREEN_COMMENT;
			mbPrevControlData = commentsMBControlData;
			llLoveSeperator.setBackgroundColor(Color.TRANSPARENT);
			llLikeSeperator.setBackgroundColor(Color.TRANSPARENT);
			llCommentSeperator.setBackgroundColor(NORMAL_BG);
			llLike.setBackgroundColor(TAB_INACTIVE_BG);
			llComment.setBackgroundColor(NORMAL_BG);
			llLove.setBackgroundColor(TAB_INACTIVE_BG);

			mbUserActionView.setVisibility(View.INVISIBLE);
			setAlphaState(ivLikeIcon, false);
			setAlphaState(ivLoveIcon, false);
			setAlphaState(ivCommentIcon, true);

			ivCommentIcon.setImageDrawable(mResources
					.getDrawable(commentsMBControlData.iconUserActiveDrawable));

			rlEmptyView.setVisibility(View.VISIBLE);
			loadScreenData(isAllComments ? isEveryOne : true);
			break;

		default:
			break;
		}
	}

	/**
	 * A zero-length animation with fill-after holds the icon at full opacity when selected or half
	 * opacity otherwise; the first AlphaAnimation is always replaced.
	 */
	private void setAlphaState(ImageView ivHolder, boolean selected) {
		AlphaAnimation alpha = new AlphaAnimation(1.0F, 1.0F);
		if (selected)
			alpha = new AlphaAnimation(1.0F, 1.0F);
		else
			alpha = new AlphaAnimation(1.0F, 0.5F);

		alpha.setDuration(0);
		alpha.setFillAfter(true);
		ivHolder.startAnimation(alpha);
	}

	/**
	 * Shows the no-network toast when offline so callers can simply return.
	 */
	private boolean checkNetworkStatus() {
		if (Utils.checkNetworkStatus(mContext)) {
			return true;
		} else {
			showToast(mContext.getResources().getString(
					R.string.str_no_network_msg));
			return false;
		}
	}

	/**
	 * Opens PostComment with the instance, context name and optional prefilled text; the result
	 * comes back as COMMENT_ACTIVITY_RESULT.
	 */
	private void startPostComment(String prevText) {

		if (!checkNetworkStatus()) {
			return;
		}

		Intent intent = new Intent(mContext, PostComment.class);
		intent.putExtra("instnaceId", instanceID);
		intent.putExtra("contextName", contextName);
		intent.putExtra("userActionText", prevText);
		startActivityForResult(intent, COMMENT_ACTIVITY_RESULT);
	}

	private void onLikeClicked() {

		if (!checkNetworkStatus())
			return;
		currentScreenType = SCREEN_LIKE;
		loadScreenData(isAllComments ? isEveryOne : true);

	}

	private void onLoveClicked() {

		if (!checkNetworkStatus())
			return;
		
		currentScreenType = SCREEN_LOVE;
		loadScreenData(isAllComments ? isEveryOne : true);

	}

	/**
	 * Drops the cache for the given audience so loadScreenData has to fetch it again; the action
	 * view is also told to reset that list. For comments, loadScreenData then runs resetComments,
	 * which drops both comment caches.
	 */
	private void onRefresh(boolean st) {

		switch (currentScreenType) {
		case SCREEN_LIKE:
			if (st) {
				arrLikeEveryOne = null;
			} else {
				arrLikeYou = null;
			}
			mbUserActionView.onRefreshLike(st);
			loadScreenData(st);
			break;
		case SCREEN_LOVE:
			if (st) {
				arrLoveEveryOne = null;
			} else {
				arrLoveYou = null;
			}
			mbUserActionView.onRefreshLove(st);
			loadScreenData(st);
			break;
		case SCREEN_COMMENT:
			if (st) {
				arrCommentsListEveryOne = null;
			} else {
				arrCommentsListYou = null;
			}
			loadScreenData(st);
			break;
		default:
			break;
		}

	}

	/**
	 * Replaces an access token that is "" or "-1" with the one returned by
	 * MBlurbUtils.setAccessToken(true).
	 */
	private static String getAccessTokenIfEmpty(String accessToken) {
		if (accessToken.equals("") || accessToken.equals("-1")) {
			accessToken = MBlurbUtils.setAccessToken(true);
		}
		return accessToken;
	}

	/**
	 * Runs on BindCommentList's worker thread. It fetches comments for the current audience,
	 * parses them into the matching cache and records serverGMT; on any exception the cache stays
	 * null, so setAdapter later shows the empty view.
	 */
	private void bindComments() {
		if (instanceID == null) {
			return;
		}
		InputStream is;
		try {
			getAccessTokenIfEmpty(MBConst.ACCESS_TOKEN);
			is = socialLayer
					.getComments(
							instanceID,
							MBConst.ACCESS_TOKEN,
							isAllComments ? isEveryOne : true,
							PapyrusConst.CURRENT_BOOK_ID);
			if (isEveryOne) {
				if (arrCommentsListEveryOne != null)
					arrCommentsListEveryOne.clear();
				arrCommentsListEveryOne = parser.parseContent(is);
			} else {
				if (arrCommentsListYou != null)
					arrCommentsListYou.clear();
				arrCommentsListYou = parser.parseContent(is);
			}
			serverGMT = parser.getServerGMT();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the totals held in MBConst; the tasks that call this first run
	 * MBlurbUtils.getAllCommentsCount.
	 */
	private void setTVCounts() {
		tvCommentCount.setText("" + MBConst.tot_comments_count);
		tvLikeCount.setText("" + MBConst.tot_like_count);
		tvLoveCount.setText("" + MBConst.tot_love_count);

	}

	/**
	 * Shows the empty view for no comments, otherwise the list. An adapter is built only when
	 * commentAdapter is null, which resetComments arranges before every reload; an existing
	 * adapter is kept and the method returns.
	 */
	private void setAdapter() {

		ArrayList<CommentListData> commentData = isEveryOne ? arrCommentsListEveryOne
				: arrCommentsListYou;
		if (commentData == null) {
			commentData = new ArrayList<CommentListData>();
		}

		try {
			if (commentData.size() <= 0 && (currentScreenType == SCREEN_COMMENT)) {
				setEmptyViewImage(commentData.size());
				ivEmptyView.setImageDrawable(commentEmptyDrawable);
				ivEmptyView.setVisibility(View.VISIBLE);
				tvEmptyView.setVisibility(View.VISIBLE);
				rlEmptyView.setVisibility(View.VISIBLE);
				lvComments.setVisibility(View.INVISIBLE);

			} else {

				ivEmptyView.setVisibility(View.INVISIBLE);
				tvEmptyView.setVisibility(View.INVISIBLE);
				lvComments.setVisibility(View.VISIBLE);
				Utils.Logd("total", "total " + commentData.size());
				if (commentAdapter != null)
					return;

				commentAdapter = new CommentsAdapter(mContext,
						R.layout.comment_item_view, commentData, serverGMT,
						isAllComments, instanceID);
				lvComments.setAdapter(commentAdapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The blurred theme bitmap becomes the screen background only when it exists and is not
	 * recycled.
	 */
	private void setFontStyles() {
		tvTitle.setTypeFace(7);
		
		if (BookShelfTheme.BLURR_BITMAP != null
				&& !BookShelfTheme.BLURR_BITMAP.isRecycled()) {
			blurbg.setBackground(new BitmapDrawable(mContext.getResources(),
					BookShelfTheme.BLURR_BITMAP));
		}
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Clears the adapter and both comment caches so the next bind builds a new adapter, and
	 * switching audience afterwards also fetches again.
	 */
	private void resetComments() {
		commentAdapter = null;
		arrCommentsListEveryOne = null;
		arrCommentsListYou = null;
		executeBindCommentList();

	}

	/**
	 * Loads comments and then the totals in the background. Afterwards it stops pull-to-refresh
	 * and, if the screen is still active, redraws the screen and the counts.
	 */
	private class BindCommentList extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			bindComments();
			MBlurbUtils.getAllCommentsCount(instanceID, MBConst.ACCESS_TOKEN,
					isAllComments ? isEveryOne : true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();
			lvComments.onRefreshComplete();
			if (CommentsHome.SCREEN_ACTIVE) {
				showScreen(isEveryOne);
				setTVCounts();
			}
		}
	}

	/**
	 * Refreshes the totals when online. Afterwards it dismisses the dialog, reloads the web view
	 * once an action tab has been chosen, and updates the counts and action icons if the screen is
	 * active.
	 */
	private class GetAllCommentsCount extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Utils.checkNetworkStatus(mContext)) {
				MBlurbUtils.getAllCommentsCount(instanceID,
						MBConst.ACCESS_TOKEN,
						isAllComments ? isEveryOne : true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();
			if (reloadWebView) {
				MBComponent.reloadWebView();
			}
			
			 
			if (CommentsHome.SCREEN_ACTIVE) {
				setTVCounts();
				mbUserActionView.changeIconUI();
			}

		}
	}

	/**
	 * If MBlurbUtils.canDoAction allows action 1, it refreshes the totals first and then deletes
	 * or creates the love based on MBConst.IS_LOVE_USER_ACTIVE; the counts are fetched again
	 * afterwards while the screen is active.
	 */
	private class DoLoveCommentAsynch extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (MBlurbUtils.canDoAction(mContext, 1)) {
				MBlurbUtils.getAllCommentsCount(instanceID,
						MBConst.ACCESS_TOKEN,
						isAllComments ? isEveryOne : true);
				// toggles the love state depending on whether the user already loved it
				if (MBConst.IS_LOVE_USER_ACTIVE) {
					socialLayer.deleteLove(
							MBlurbUtils.getInstaceId(instanceID),
							MBConst.ACCESS_TOKEN, instanceID,
							PapyrusConst.CURRENT_BOOK_ID);
				} else {
					MBlurbUtils.TrackEvent(MBFlurryParams.COMMENT_PG_LOVE,
							instanceID, mContext);
					socialLayer.createLove(
							MBlurbUtils.getInstaceId(instanceID),
							MBConst.ACCESS_TOKEN, contextName,
							PapyrusConst.CURRENT_BOOK_ID);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (CommentsHome.SCREEN_ACTIVE) {
				executeGetAllCommentsCount();
			}
		}
	}

	/**
	 * In post mode this activity finishes after any result, including a cancelled one. Only
	 * RESULT_OK triggers reloads: a posted comment reloads comments, and registration or settings
	 * reset every list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (currentScreenType == SCREEN_COMMENT_POST) {
			finish();
		}

		if (resultCode != RESULT_OK) {
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == COMMENT_ACTIVITY_RESULT) {
			resetComments();
		} else if (requestCode == REGISTER_ACTIVITY_RESULT) {
			resetAllListView();
		} else if (requestCode == SETTINGS_ACTIVITY_RESULT) {
			resetAllListView();
		}

	}

	/**
	 * A login change can alter every list, so all six caches are dropped and both audiences of the
	 * action view reset before the current screen and the totals reload.
	 */
	private void resetAllListView() {
		arrLikeEveryOne = null;
		arrLikeYou = null;
		arrLoveEveryOne = null;
		arrLoveYou = null;
		arrCommentsListEveryOne = null;
		arrCommentsListYou = null;
		mbUserActionView.onRefreshLike(true);
		mbUserActionView.onRefreshLike(false);
		mbUserActionView.onRefreshLove(false);
		mbUserActionView.onRefreshLove(true);

		onRefresh(isAllComments ? isEveryOne : true);
		executeGetAllCommentsCount();
	}

	/**
	 * Clearing the flag stops pending tasks from drawing; errors from closing the dialog or the
	 * action view are ignored.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	 
		SCREEN_ACTIVE = false;
		try {
			pdDialog.dismiss();
			mbUserActionView.onDestroy();
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Results that arrive while paused still fill the caches but are not drawn.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		hideDialog();
		SCREEN_ACTIVE = false;
	}

	/**
	 * A stored user name that is empty or equal to the device id counts as signed out and shows
	 * the sign-in text; non-standalone apps whose login was not skipped always show the settings
	 * button. The totals are then refreshed with the default executor.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SCREEN_ACTIVE = true;

		String email = TextUtils.getUserNameOrPassWord(MBConst.MB_USERNAME_PASSWORD, 0);
		if (email.equals("") || email.equals(PapyrusConst.DEVICE_UNITQUE_ID)) {
			showHeaderBtn(false);
		} else {
			showHeaderBtn(true);
		}

		if (!PapyrusConst.IS_STANDALONE_APP
				&& !PapyrusConst.IS_LOGIN_SKIPPED) {
			showHeaderBtn(true);
		}
		new GetAllCommentsCount().execute();
	}

	/**
	 * Book-shelf apps ignore the argument, always hide sign-in, and show settings only when
	 * MBlurbUtils reports a logged-in user.
	 */
	private void showHeaderBtn(boolean login) {

		if (mContext
				.getResources()
				.getString(R.string.curr_app_type)
				.equals(mContext.getResources().getString(
						R.string.app_type_book_shelf))) {
			tvSignIn.setVisibility(View.INVISIBLE);

			if (MBlurbUtils.mbIsUserLoggedIn(mContext)) {
				btnAction.setVisibility(View.VISIBLE);
			} else {
				btnAction.setVisibility(View.INVISIBLE);
			}

		} else {
			if (login) {
				tvSignIn.setVisibility(View.INVISIBLE);
				btnAction.setVisibility(View.VISIBLE);
			} else {
				tvSignIn.setVisibility(View.VISIBLE);
				btnAction.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Fetches the like (0) or love (1) list. A null stream returns an empty list, which is stored
	 * as a filled cache and is not fetched again until a refresh clears it.
	 */
	private ArrayList<UserActionData> getUserList(int action, boolean isEveryOne) {
		InputStream is;
		ArrayList<UserActionData> arrUserActionList = new ArrayList<UserActionData>();

		String accessToken = MBlurbUtils.getAccessTokenIfEmpty(MBConst.ACCESS_TOKEN);
		is = socialLayer.getUserActionList(instanceID, accessToken, action,
				isEveryOne, PapyrusConst.CURRENT_BOOK_ID);

		if (is != null) {
			arrUserActionList = parser.parseUserActionContent(is);
			userActionServerGMT = parser.getUserActionServerGMT();
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return arrUserActionList;
	}

	/**
	 * Starts the analytics session here; onStop ends it, so the two stay paired.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		PapyrusBaseLibraryActivity.startFlurrySession(CommentsHome.this, PapyrusConst.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(this);
	}

	/**
	 * Called by the action view after a like; both like caches are cleared, then the current
	 * screen and the totals reload.
	 */
	@Override
	public void onLikeComplete() {
		arrLikeEveryOne = null;
		arrLikeYou = null;
		mbUserActionView.onRefreshLike(true);
		mbUserActionView.onRefreshLike(false);
		onRefresh(isAllComments ? isEveryOne : true);
		executeGetAllCommentsCount();
	}

	/**
	 * Same as onLikeComplete but for the love caches.
	 */
	@Override
	public void onLoveComplete() {
		arrLoveEveryOne = null;
		arrLoveYou = null;
		mbUserActionView.onRefreshLove(true);
		mbUserActionView.onRefreshLove(false);
		onRefresh(isAllComments ? isEveryOne : true);
		executeGetAllCommentsCount();
	}

	@Override
	public void onItemClicked(UserActionData userActionData) {
		gotoComponenet(userActionData.contextKey);
	}

	/**
	 * Opens registration with the pending action index, instance, context name and audience; a
	 * RESULT_OK return resets every list.
	 */
	@Override
	public void startRegisterHome(int index, String instanceId,
			String contentName, boolean isEveryOne) {
		Intent intent = new Intent(mContext, MBRegisterHome.class);
		intent.putExtra("doAction", index);
		intent.putExtra("instnaceId", instanceId);
		intent.putExtra("contextName", contentName);
		intent.putExtra("isEveryOne", isEveryOne);
		startActivityForResult(intent, REGISTER_ACTIVITY_RESULT);
	}

	/**
	 * Reloads the current screen for the effective audience when the action view asks.
	 */
	@Override
	public void refreshUserActionList() {
		onRefresh(isAllComments ? isEveryOne : true);
	}

	/**
	 * The Glide loading callbacks have no body here.
	 */
	@Override
	public void onLoadingStarted() {

	}

	@Override
	public void onLoadingComplete(Bitmap loadedImage, int targetWidth,
			int targetHeight) {

	}

	@Override
	public void onLoadingFailed(GlideException failReason, Object model,
			Target target, boolean isFirstResource,
			ImageView imageView) {

	}

}
