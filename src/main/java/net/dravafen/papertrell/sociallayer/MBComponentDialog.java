/*
 * Shows a pop-up panel with the like, love and comment counts for one content instance, and lets
 * the user toggle a like or love, write a comment or open the full lists. onCreate reads the
 * instance ID and context name from the launching intent, builds the views and resets the shared
 * MBConst totals to zero. It then starts a background fetch: GetAllCounts refreshes those totals,
 * and updateCommentsUI copies them and the user's active flags into the count texts and icons.
 * Like and love taps run a background task that creates or deletes the user's reaction, depending
 * on the current MBConst flag, then chain into the same count refresh while a progress dialog is
 * shown. Other taps open CommentsHome, PostComment or MBRegisterHome with the same instance
 * extras, and back or cancel plays a closing animation before the activity finishes.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class MBComponentDialog extends Activity {

	/**
	 * Small view IDs assigned at runtime in initListener so one click listener can tell the views
	 * apart; they replace the layout IDs of those views.
	 */
	private static final int TV_LIKE_ID = 0;
	private static final int TV_LOVE_ID = 1;
	private static final int TV_COMMENT_ID = 2;
	private static final int IV_LIKE_ID = 3;
	private static final int IV_LOVE_ID = 4;
	private static final int IV_COMMENT_ID = 5;
	private static final int IV_SHOW_ALL = 6;
	private static final int RL_BG = 7;
	private static final int BTN_CANCEl = 8;

	/**
	 * Returned by getCurrentInstance only when its instanceID matches the caller's ID.
	 */
	private static MBComponentDialog instance;
	/**
	 * Shared by every instance of this screen and created lazily in init or initMBDialog, so the
	 * background tasks find one whichever entry point ran.
	 */
	private static SocialLayer socialLayer;
	/**
	 * Created once in initListener and kept across instances; each pairs a control type with its
	 * normal and user-active icon.
	 */
	private static MBControlData controlDataLove;
	private static MBControlData controlDataComment;
	private static MBControlData controlDataLike;

	private Context mContext;
	private Resources mResource;
	private ProgressDialog pdDialog = null;

	private PTextView tvLikeCount;
	private PTextView tvLoveCount;
	private PTextView tvCommentCount;
	private PTextView btnCancel;

	private FrameLayout fPanel;

	private ImageView ivLike;
	private ImageView ivLove;
	private ImageView ivComment;

	private PTextView btnShowall;

	private PTextView tvLikeText;
	private PTextView tvLoveText;
	private PTextView tvCommentText;

	private LinearLayout llCommentCount;
	private LinearLayout llLikeCount;
	private LinearLayout llLoveCount;
	private LinearLayout llBtnContent;

	private String instanceID = "";
	private String contextName = "";

	/**
	 * Set to true only in onCreate; until then updateCommentsUI does nothing, because the views
	 * have not been found yet.
	 */
	private boolean isActivityOpened = false;

	/**
	 * Request code used when opening PostComment; onActivityResult matches it to open the comments
	 * list afterwards.
	 */
	private static final int PAGE_POST_COMMENT = 16724787;

	private View.OnClickListener onTextClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Closing taps are handled before the network check so the panel can be dismissed
			// while offline.
			if (v.getId() == RL_BG) {
				onBackPressed();
				return;
			}

			if (v.getId() == BTN_CANCEl) {
				onBackPressed();
				return;
			}

			// Every other action needs the network; when offline, checkNetworkStatus shows a toast
			// and the tap is dropped.
			if (!checkNetworkStatus())
				return;

			switch (v.getId()) {

			case TV_COMMENT_ID:
				startCommentsHome(3);
				break;

			// Show all opens the same list as the like count, screen type 1.
			case IV_SHOW_ALL:
			case TV_LIKE_ID:
				startCommentsHome(1);
				break;

			case TV_LOVE_ID:
				startCommentsHome(2);
				break;

			case IV_COMMENT_ID:
				/**
				 * Creating comments
				 * */
				Intent intent = new Intent(mContext, PostComment.class);
				// The key is spelled instnaceId here, in init and in every other intent this class
				// builds, so all of them must stay spelled alike.
				intent.putExtra("instnaceId", instanceID);
				intent.putExtra("contextName", contextName);

				// The result comes back through onActivityResult, which opens the comments list on
				// success.
				startActivityForResult(intent, PAGE_POST_COMMENT);
				break;

			case IV_LIKE_ID:
				showDialog(
						mContext.getResources().getString(
								R.string.str_loader_processing_msg), "");
				// The progress dialog stays up until GetAllCounts or the task's failure branch
				// hides it.
				createLike();
				break;
			case IV_LOVE_ID:
				// The task runs on the thread pool executor, so it does not wait behind other
				// AsyncTasks on the default serial executor.
				showDialog(
						mContext.getResources().getString(
								R.string.str_loader_processing_msg), "");
				(new LoveCommentAsynch()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Set by the first back press and never cleared, so the closing animation runs only once per
	 * activity.
	 */
	private boolean backPressed = false;
	/**
	 * Set by a successful like or love so that the next GetAllCounts result also reloads the
	 * MBComponent web view.
	 */
	private boolean reloadWebView = false;

	/**
	 * Returns the static instance only when it exists and its instanceID equals parentInstanceID;
	 * otherwise returns null.
	 */
	public static MBComponentDialog getCurrentInstance(String parentInstanceID) {
		if (instance != null && instance.instanceID.equals(parentInstanceID))
			return instance;
		else
			return null;
	}

	/**
	 * Stores the context and IDs and marks the screen as not opened, so updateCommentsUI stays
	 * inactive, then builds a progress dialog on the given context.
	 */
	public void initMBDialog(Context context, String parentInstanceID,
			String contextName) {
		this.mContext = context;
		this.instanceID = parentInstanceID;
		this.contextName = contextName;
		this.isActivityOpened = false;

		initLoader();

		if (socialLayer == null)
			socialLayer = new SocialLayer();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mbcomponenetdialog);

		// When Android recreates this activity from saved state, it finishes at once instead of
		// rebuilding the panel.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(MBComponentDialog.this);

		this.mContext = MBComponentDialog.this;
		this.isActivityOpened = true;

		// The totals are zeroed so the panel first shows 0 for each count until GetAllCounts fills
		// them in.
		MBConst.tot_like_count = 0;
		MBConst.tot_love_count = 0;
		MBConst.tot_comments_count = 0;

		// Order matters: init finds the views that configUI, initListener and the text setters
		// use, and initListener creates the control data that updateCommentsUI reads.
		init();
		configUI();
		initListener();

		setUserActionCounts();
		setFontStyles();

		startAnimation();
		// Counts are fetched only when online; offline, the panel keeps showing the zeros.
		if (Utils.checkNetworkStatus(mContext))
			executeGetAllCount();
	}

	private void initLoader() {
		// The dialog is non-cancelable so the user cannot dismiss it while a task runs, and the
		// dim flag is cleared so the panel stays visible behind it.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	private void init() {
		// These intent values override any passed to initMBDialog; either may be null if the extra
		// is absent.
		instanceID = getIntent().getStringExtra("instnaceId");
		contextName = getIntent().getStringExtra("contextName");

		if (socialLayer == null)
			socialLayer = new SocialLayer();

		mResource = getResources();

		initLoader();

		ivLike = (ImageView) findViewById(R.id.ivLike);
		ivLove = (ImageView) findViewById(R.id.ivLove);
		ivComment = (ImageView) findViewById(R.id.ivComment);

		fPanel = (FrameLayout) findViewById(R.id.fpanel);

		btnShowall = (PTextView) findViewById(R.id.btnShowall);
		btnCancel = (PTextView) findViewById(R.id.btnCancel);

		tvLikeCount = (PTextView) findViewById(R.id.tvLikeCountDialog);
		tvLoveCount = (PTextView) findViewById(R.id.tvLoveCountDialog);
		tvCommentCount = (PTextView) findViewById(R.id.tvCommentCountDialog);

		tvLikeText = (PTextView) findViewById(R.id.tvLikeText);
		tvLoveText = (PTextView) findViewById(R.id.tvLoveText);
		tvCommentText = (PTextView) findViewById(R.id.tvCommentText);

		llBtnContent = (LinearLayout) findViewById(R.id.llBtnContent);
		llLikeCount = (LinearLayout) findViewById(R.id.llLikeCount);
		llLoveCount = (LinearLayout) findViewById(R.id.llLoveCount);
		llCommentCount = (LinearLayout) findViewById(R.id.llCommentCount);

		// The buttons stay hidden until the opening animation ends.
		llBtnContent.setVisibility(View.INVISIBLE);
		btnShowall.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);

		tvLikeText.setTypeFace(5);
		tvLoveText.setTypeFace(5);
		tvCommentText.setTypeFace(5);
		tvLikeCount.setTypeFace(10);
		tvLoveCount.setTypeFace(10);
		tvCommentCount.setTypeFace(10);

		btnShowall.setTypeFace(7);
		btnCancel.setTypeFace(7);
	}

	private void configUI() {
		// On tablets the button area takes the full screen height and 60 percent of the width; for
		// example, a width of 1280 gives 768. The params object is changed in place.
		if (PapyrusConst.IS_TABLET) {
			FrameLayout.LayoutParams frmLayoutParams = (FrameLayout.LayoutParams) llBtnContent
					.getLayoutParams();
			frmLayoutParams.height = PapyrusConst.SCREEN_HEIGHT;
			frmLayoutParams.width = (int) (PapyrusConst.SCREEN_WIDTH * 0.60);
		}
	}

	private void initListener() {
		// Once replaced, these IDs mean the views can no longer be found by their R.id values.
		llLikeCount.setId(TV_LIKE_ID);
		llLoveCount.setId(TV_LOVE_ID);
		llCommentCount.setId(TV_COMMENT_ID);
		ivLike.setId(IV_LIKE_ID);
		ivLove.setId(IV_LOVE_ID);
		ivComment.setId(IV_COMMENT_ID);

		llLikeCount.setOnClickListener(onTextClicked);
		llLoveCount.setOnClickListener(onTextClicked);
		llCommentCount.setOnClickListener(onTextClicked);

		ivLike.setOnClickListener(onTextClicked);
		ivLove.setOnClickListener(onTextClicked);
		ivComment.setOnClickListener(onTextClicked);

		// This is the same view as fPanel; taps that reach the background close the panel.
		FrameLayout rlBg = (FrameLayout) findViewById(R.id.fpanel);
		rlBg.setId(RL_BG);
		rlBg.setOnClickListener(onTextClicked);

		// control types: 0 = like, 1 = love, 2 = comment
		if (controlDataComment == null)
			controlDataComment = new MBControlData(2,
					R.drawable.iconsocial_big_comment_normal,
					R.drawable.iconsocial_big_comment_on);

		if (controlDataLove == null)
			controlDataLove = new MBControlData(1,
					R.drawable.iconsocial_big_love_normal,
					R.drawable.iconsocial_big_love_on);

		if (controlDataLike == null)
			controlDataLike = new MBControlData(0,
					R.drawable.iconsocial_big_like_normal,
					R.drawable.iconsocial_big_like_on);

		btnShowall.setId(IV_SHOW_ALL);
		btnShowall.setOnClickListener(onTextClicked);
		btnCancel.setId(BTN_CANCEl);
		btnCancel.setOnClickListener(onTextClicked);
	}

	/**
	 * screenType picks the list: 1 from the like count and show all, 2 from love, 3 from comments
	 * and after posting.
	 */
	private void startCommentsHome(int screenType) {
		/**
		 * View Comments requestScreen
		 * */
		Intent intent = new Intent(mContext, CommentsHome.class);
		intent.putExtra("contextName", contextName);
		intent.putExtra("pageTitle", contextName);
		intent.putExtra("screenType", screenType);
		intent.putExtra("instnaceId", instanceID);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes counts and icons when returning from another screen, using whatever totals
		// MBConst holds at that moment.
		updateCommentsUI();
	}

	public void createLike() {
		showDialog(
				mContext.getResources().getString(
						R.string.str_loader_processing_msg), "");
		(new LikeCommentAsynch()).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results return early without calling super.
		if (resultCode != RESULT_OK)
			return;

		super.onActivityResult(requestCode, resultCode, data);
		// After a comment is posted, the comments list opens on screen type 3.
		if (requestCode == PAGE_POST_COMMENT)
			startCommentsHome(3);
	}

	private boolean checkNetworkStatus() {
		if (Utils.checkNetworkStatus(mContext))
			return true;

		Utils.showToast(mContext, mContext.getResources().getString(
				R.string.str_no_network_msg));
		return false;
	}

	private void startAnimation() {
		// Scales the panel vertically from 7 percent to full height around its center over 500 ms;
		// fill-after keeps the final size.
		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 0.07f, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setFillAfter(true);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		fPanel.startAnimation(animation);

		Animation.AnimationListener animListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ScaleAnimation nextAnim = new ScaleAnimation(1.0f, 1.0f,
						0.07f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);

				// Once the panel reaches full size, the buttons appear and the button area fades
				// in over 700 ms.
				llBtnContent.setVisibility(View.VISIBLE);
				btnShowall.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);

				AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
				alphaAnim.setFillAfter(true);
				alphaAnim.setDuration(700);
				llBtnContent.startAnimation(alphaAnim);

				Animation.AnimationListener animListener1 = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						btnShowall.setVisibility(View.VISIBLE);
						llBtnContent.setVisibility(View.VISIBLE);
						btnCancel.setVisibility(View.VISIBLE);

						AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
						alphaAnim.setFillAfter(true);
						alphaAnim.setDuration(700);
						llBtnContent.startAnimation(alphaAnim);
					}
				};

				nextAnim.setAnimationListener(animListener1);
			}
		};
		animation.setAnimationListener(animListener);
	}

	/**
	 * Html.fromHtml turns each number into text; right after onCreate each count shows 0.
	 */
	private void setUserActionCounts() {
		tvLikeCount
				.setText(Html.fromHtml("" + MBConst.tot_like_count));
		tvLoveCount
				.setText(Html.fromHtml("" + MBConst.tot_love_count));
		tvCommentCount.setText(Html.fromHtml(""
				+ MBConst.tot_comments_count));
	}

	private class LikeCommentAsynch extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// canDoAction with type 0 decides whether the like may proceed; when it refuses, the
			// task returns false and onPostExecute may open registration.
			if (MBlurbUtils.canDoAction(mContext, 0)) {
				MBlurbUtils.setTotalLikes(instanceID, MBConst.ACCESS_TOKEN);

				InputStream inpStrm = null;
				// The like toggles: if MBConst says the user already likes this instance, the like
				// is deleted; otherwise one is created and an analytics event is logged.
				if (MBConst.IS_LIKE_USER_ACTIVE) {

					inpStrm = socialLayer.deleteLike(instanceID,
							MBConst.ACCESS_TOKEN, instanceID,
							PapyrusConst.CURRENT_BOOK_ID);

				} else {

					/** Flurry Analytics */
					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LIKE_CLICKED,
							instanceID, mContext);

					inpStrm = socialLayer.createLike(instanceID,
							MBConst.ACCESS_TOKEN, contextName,
							PapyrusConst.CURRENT_BOOK_ID);
				}

				// Only the response stream is closed; its content is not read here.
				if (inpStrm != null) {
					try {
						inpStrm.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// True means a request was made, not that it succeeded, so the counts are
				// refreshed afterwards in every such case.
				return true;
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success chains into GetAllCounts, which hides the dialog later; failure hides it
			// right here.
			if (result) {
				reloadWebView = true;
				executeGetAllCount();
			} else {
				hideDialog();
				// Together the two checks open registration with doAction 0 whenever the user is
				// not logged in with email, in either app mode.
				if (PapyrusConst.IS_STANDALONE_APP
						&& !MBlurbUtils.isLoggedInWithEmail(mContext))
					startRegisterHome(0);
				if (!PapyrusConst.IS_STANDALONE_APP
						&& !MBlurbUtils.isLoggedInWithEmail(mContext))
					startRegisterHome(0);
			}
		}
	}

	private class GetAllCounts extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Fetches the counts for this instance; onPostExecute then has updateCommentsUI read
			// the MBConst values.
			MBlurbUtils.getAllCommentsCount(instanceID, MBConst.ACCESS_TOKEN,
					true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The flag is cleared first so that a later count refresh without a new action does
			// not reload the web view again.
			if (reloadWebView) {
				reloadWebView = false;
				MBComponent.reloadWebView();
			}

			hideDialog();
			updateCommentsUI();
		}
	}

	/**
	 * Mirrors LikeCommentAsynch for love, using action type 1 and IS_LOVE_USER_ACTIVE to choose
	 * between delete and create.
	 */
	private class LoveCommentAsynch extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			if (MBlurbUtils.canDoAction(mContext, 1)) {

				MBlurbUtils.setTotalLove(instanceID, MBConst.ACCESS_TOKEN);

				if (MBConst.IS_LOVE_USER_ACTIVE)
					socialLayer.deleteLove(instanceID, MBConst.ACCESS_TOKEN,
							instanceID, PapyrusConst.CURRENT_BOOK_ID);
				else {
					/** Flurry Analytics */
					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LOVE_CLICKED,
							instanceID, mContext);

					socialLayer.createLove(instanceID, MBConst.ACCESS_TOKEN,
							contextName, PapyrusConst.CURRENT_BOOK_ID);
				}

				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				reloadWebView = true;
				executeGetAllCount();
			} else {
				hideDialog();
				// Registration opens with doAction 1 whenever the user is not logged in with
				// email, in either app mode.
				if (PapyrusConst.IS_STANDALONE_APP
						&& !MBlurbUtils.isLoggedInWithEmail(mContext))
					startRegisterHome(1);

				if (!PapyrusConst.IS_STANDALONE_APP
						&& !MBlurbUtils.isLoggedInWithEmail(mContext))
					startRegisterHome(1);
			}
		}
	}

	private void setFontStyles() {
		tvLikeCount
				.setTextSize(32.0f);
		tvLoveCount
				.setTextSize(32.0f);
		tvCommentCount
				.setTextSize(32.0f);

		btnShowall.setTextSize(18.0f);
		btnCancel.setTextSize(18.0f);
	}

	/**
	 * Any exception from showing the dialog is printed and ignored, so the tap still goes on to
	 * start its task.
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
		if (pdDialog != null)
			pdDialog.dismiss();
	}

	private void startRegisterHome(int doAction) {
		Intent intent = new Intent(mContext, MBRegisterHome.class);
		// doAction tells the register screen which action was attempted: 0 for like, 1 for love.
		intent.putExtra("doAction", doAction);
		intent.putExtra("instnaceId", instanceID);
		intent.putExtra("contextName", contextName);
		mContext.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the loader so it does not outlive the activity window.
		if (pdDialog != null)
			pdDialog.dismiss();
	}

	@Override
	public void onBackPressed() {
		// Ignores repeated presses while the closing animation runs.
		if (backPressed)
			return;

		backPressed = true;

		AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
		alphaAnim.setFillAfter(true);
		alphaAnim.setDuration(700);
		llBtnContent.startAnimation(alphaAnim);

		btnShowall.setVisibility(View.INVISIBLE);
		llBtnContent.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);

		// Collapses the panel vertically to zero height around its center over 500 ms; the
		// listener finishes the activity when the animation ends.
		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		animation.setFillAfter(true);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		fPanel.startAnimation(animation);

		Animation.AnimationListener animListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				finish();
			}
		};
		animation.setAnimationListener(animListener);
	}

	private void setImageIcon(ImageView ivIcon, MBControlData controlData) {
		// Control types 0, 1 and 2 read the like, love or comment flag to choose the active or
		// normal icon; 3 always shows the normal icon, and other values leave the image unchanged.
		switch (controlData.controlType) {
		case 0:
			ivIcon.setImageDrawable(getDrawableForId(MBConst.IS_LIKE_USER_ACTIVE ? controlData.iconUserActiveDrawable
					: controlData.iconDrawable));
			break;
		case 1:
			ivIcon.setImageDrawable(getDrawableForId(MBConst.IS_LOVE_USER_ACTIVE ? controlData.iconUserActiveDrawable
					: controlData.iconDrawable));
			break;
		case 2:
			ivIcon.setImageDrawable(getDrawableForId(MBConst.IS_COMMENT_USER_ACTIVE ? controlData.iconUserActiveDrawable
					: controlData.iconDrawable));
			break;
		case 3:
			ivIcon.setImageDrawable(getDrawableForId(controlData.iconDrawable));
			break;
		default:
			break;
		}
	}

	private Drawable getDrawableForId(int id) {
		return mResource.getDrawable(id);
	}

	/**
	 * Runs on the thread pool executor, like the action tasks.
	 */
	private void executeGetAllCount() {
		(new GetAllCounts()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[0]);
	}

	private void updateCommentsUI() {
		// Skipped until onCreate has run, for example after initMBDialog alone.
		if (isActivityOpened) {

			tvCommentCount.setText(Html.fromHtml(""
					+ MBConst.tot_comments_count));
			tvLikeCount.setText(Html.fromHtml(""
					+ MBConst.tot_like_count));
			tvLoveCount.setText(Html.fromHtml(""
					+ MBConst.tot_love_count));

			setImageIcon(ivComment, controlDataComment);
			setImageIcon(ivLike, controlDataLike);
			setImageIcon(ivLove, controlDataLove);
		}
	}

	@SuppressWarnings("unused")
	private boolean showActiveIcon(int count) {
		return (count > 0);
	}
}
