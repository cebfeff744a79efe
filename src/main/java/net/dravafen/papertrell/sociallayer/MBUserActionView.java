/*
 * A LinearLayout panel that lists who loved or liked an item and offers a round toggle to
 * love/like it or undo that. The host passes data to showLoveScreen or showLikeScreen. Each
 * records currentScreen, updates the toggle label and empty-state art, and attaches one of four
 * cached MBUserActionAdapter instances chosen by love/like and by everyone/you. Tapping the toggle
 * shows a progress dialog and runs LoveCommentAsynch or LikeCommentAsynch, which call SocialLayer
 * off the main thread and report back through MBActionViewListener. The tasks read instanceID and
 * contextName, and item clicks and pull-to-refresh call the listener, so the setters should run
 * first.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.Utils;

public class MBUserActionView extends LinearLayout {

	private Context mContext;
	private PullToRefreshListView lvItems;
	private ImageView ivToggle;
	/**
	 * Static, so one SocialLayer is shared by every instance of this view.
	 */
	private static SocialLayer socialLayer = new SocialLayer();
	/**
	 * Public and static: init overwrites it with 50 dp in pixels, so the 60 dp value holds only
	 * until the first view is built, and each later init resets it for all readers.
	 */
	public static int toggleBtnDim = (int) (60 * PapyrusConst.DISPLAY_DENSITY);

	private ProgressDialog pdDialog;
	private String instanceID = "";
	/**
	 * Four adapter caches, one per screen (love/like) and audience (everyone/you). Each is built
	 * on first show and reused until the matching onRefresh method sets it to null.
	 */
	private MBUserActionAdapter loveAdapterEveryOne;
	private MBUserActionAdapter loveAdapterYou;


	private MBUserActionAdapter likeadapterEveryOne;
	private MBUserActionAdapter likeadapterYou;
	private Drawable likeEmptyDrawable;
	private Drawable loveEmptyDrawable;

	private Drawable drawableLikeOn;
	private Drawable drawableLikeOff;
	private Drawable drawableLoveOff;
	private Drawable drawableLoveOn;

	private ImageView ivActionEmptyView;
	private RelativeLayout rlActionEmptyView;
	private TextView tvEmptyView;
	private PTextView switcher;

	private MBActionViewListener listener = null;

	private int desTextSize;
	/**
	 * currentScreen is 1 for the love screen, 0 for the like screen, and -1 before either is
	 * shown. With -1 the toggle starts no task and closes the dialog again.
	 */
	private int currentScreen = -1;
	private boolean isAllComments = false;
	private String contextName = "";


	/**
	 * Set only through getIsEveryOne, so it is false unless isAllComments is true. The empty view,
	 * getDescText and startRegisterHome read it.
	 */
	private boolean isEveryOne;

	public MBUserActionView(Context context, AttributeSet AS) {
		super(context, AS);

		mContext = context;
		init();
	}

	private void init() {

		
		// The dialog cannot be cancelled by the user and does not dim the screen; only hideDialog
		// or onDestroy closes it.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		Resources r =getResources();
		likeEmptyDrawable =r.getDrawable(R.drawable.like_bethefirst);
		loveEmptyDrawable=r.getDrawable(R.drawable.love_bethefirst);
		
		drawableLikeOn = r.getDrawable(R.drawable.iconsocial_med_like_normal);
		drawableLikeOff = r.getDrawable(R.drawable.iconsocial_med_like_on);
		drawableLoveOff =r.getDrawable(R.drawable.iconsocial_med_love_on);
		drawableLoveOn =r.getDrawable(R.drawable.iconsocial_med_love_normal);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.mb_user_action_view, this);
		lvItems = (PullToRefreshListView) findViewById(R.id.lvUserList);
		ivToggle = (ImageView) findViewById(R.id.ivtoggle);

		// Both the circle container and its overlay get this size so the two circles match; at
		// density 2.0 that is 100 px square.
		toggleBtnDim = (int) (50 * PapyrusConst.DISPLAY_DENSITY);

		RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) findViewById(R.id.rel).getLayoutParams();
		rlp.width = toggleBtnDim;
		rlp.height = toggleBtnDim;
		findViewById(R.id.rel).setLayoutParams(rlp);

		FrameLayout.LayoutParams frmP= (android.widget.FrameLayout.LayoutParams)findViewById(R.id.overlay).getLayoutParams();
		frmP.width = toggleBtnDim;
		frmP.height = toggleBtnDim;
		findViewById(R.id.overlay).setLayoutParams(frmP);

		// Background colour precedence: theme colour when a header foreground image is set, else a
		// non-empty caption background colour string, else black.
		if(BookShelfTheme.CURRENT_HEADER_FOREGROUND_IMAGE != null){
			createToggleBG(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}
		else if((HomeComponentProperties.getInstance().getMainSectionCaptionbackground() != null) && (!HomeComponentProperties.getInstance().getMainSectionCaptionbackground().equals(""))){
			createToggleBG(Color.parseColor(HomeComponentProperties.getInstance().getMainSectionCaptionbackground()));
		}
		else{
			createToggleBG(Color.BLACK);
		}

		ivActionEmptyView = (ImageView) findViewById(R.id.ivEmptyView);
		rlActionEmptyView = (RelativeLayout) findViewById(R.id.rlEmptyView);
		tvEmptyView = (TextView) findViewById(R.id.tvEmptyView);

		// 4 is View.INVISIBLE; the empty-state image and text stay hidden until setEmptyViewImage
		// runs.
		ivActionEmptyView.setVisibility(4);
		tvEmptyView.setVisibility(RelativeLayout.INVISIBLE);

		switcher = (PTextView) findViewById(R.id.tvSwitcher);
		switcher.setTypeFace(6);
		// 28 by default, 20 on extra-high-resolution screens.
		desTextSize = 28;
		if(PapyrusConst.IS_EXTRA_HIGH_RESOLUTION) {
			desTextSize = 20;
		}
		Animation in = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_out);
		switcher.setAnimation(in);
		switcher.startAnimation(in);

		ivToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!Utils.checkNetworkStatus(mContext)) {
					Utils.showToast(
							mContext,
							mContext.getResources().getString(
									R.string.str_no_network_msg));
				}

				// The dialog is shown before the switch; each task's onPostExecute, or the default
				// branch, closes it.
				showDialog("Loading..");


				switch (currentScreen) {
				case 1:
					LoveCommentAsynch loveCommentAsynch=new LoveCommentAsynch();
					// THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of in
					// the default serial queue.
					loveCommentAsynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case 0:
					LikeCommentAsynch likeCommentAsynch=new LikeCommentAsynch();
					likeCommentAsynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					break;

				default:
					hideDialog();
					break;
				}

			}
		});

		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The item is read from the adapter that the clicked AdapterView holds, so
				// position is matched against the same adapter the list uses.
				UserActionData data = (UserActionData) parent.getAdapter().getItem(
						position);
				listener.onItemClicked(data);
			}
		});

		lvItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {


			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh is delegated to the host, which should call refreshComplete to stop the
				// pull indicator.
				listener.refreshUserActionList();

			}
		});

	}

	/**
	 * A zero-duration AlphaAnimation with fillAfter holds the view at its end alpha: 0.5 when the
	 * user has already acted, 1.0 otherwise. Only the drawn alpha changes, not the view's alpha
	 * property.
	 */
	private void setAlphaState(ImageView iv, boolean isActive) {
		AlphaAnimation anim1 = new AlphaAnimation(1.0f, 1.0f);

		
		if (isActive) {
			anim1 = new AlphaAnimation(1.0f, 0.5f);
		} else {
			anim1 = new AlphaAnimation(1.0f, 1.0f);
		}

		anim1.setDuration(0);
		anim1.setFillAfter(true);
		iv.startAnimation(anim1);

	}

	/**
	 * Fills the toggle circle with the given colour and lays a translucent black circle over it.
	 */
	private void createToggleBG(int color) {

		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		ShapeDrawable overlayCircle = new ShapeDrawable(new OvalShape());
		circle.getPaint().setColor(color);
		overlayCircle.getPaint().setColor(Color.parseColor("#66000000"));
		findViewById(R.id.rel).setBackground(circle);
		findViewById(R.id.overlay).setBackground(overlayCircle);

	}

	public void setListener(MBActionViewListener l) {
		listener = l;
	}

	public void setIsAllComments(boolean isAllComments) {
		this.isAllComments = isAllComments;
	}


	public void setInstanceID(String instanceID) {

		this.instanceID = instanceID;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public RelativeLayout getActionView() {

		return (RelativeLayout) findViewById(R.id.rlActionView);

	}

	/**
	 * With no entries (totSize ≤ 0), shows the love or like "be the first" image. Text is added
	 * only when isEveryOne is true. For example, love with everyone shows str_be_the_first
	 * followed by str_to_love_this. With entries, both image and text are hidden.
	 */
	private void  setEmptyViewImage(boolean isLove,int totSize) {

		if(totSize<=0){

			ivActionEmptyView.setVisibility(0);
			ivActionEmptyView.setImageDrawable(isLove?loveEmptyDrawable:likeEmptyDrawable);
			if(isEveryOne){
				tvEmptyView.setVisibility(0);
				if(!isLove){
					tvEmptyView.setText(mContext.getResources().getString(R.string.str_be_the_first)+mContext.getResources().getString(R.string.str_to_like_this));
				}else{
					tvEmptyView.setText(mContext.getResources().getString(R.string.str_be_the_first)+mContext.getResources().getString(R.string.str_to_love_this));
				}
			}else{
				tvEmptyView.setVisibility(4);
				tvEmptyView.setText("");
			}
		}else{
			ivActionEmptyView.setVisibility(4);
			tvEmptyView.setVisibility(4);
		}



	}

	/**
	 * The label and dimming follow the shared MBConst.IS_LOVE_USER_ACTIVE / IS_LIKE_USER_ACTIVE
	 * flags. When the flag is true, the label offers the undo action and the toggle is drawn at
	 * half alpha.
	 */
	private void setIconsUI(boolean isLove) {

		if(isLove){
			switcher.setText( MBConst.IS_LOVE_USER_ACTIVE?mContext.getResources().getString(R.string.str_unlove_this):mContext.getResources().getString(R.string.str_love_this));
			createToggleBG(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			setAlphaState(ivToggle, MBConst.IS_LOVE_USER_ACTIVE);
			ivToggle.setImageDrawable(drawableLoveOff);
		}else{
			createToggleBG(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			switcher.setText(MBConst.IS_LIKE_USER_ACTIVE ? mContext.getResources().getString(R.string.str_unlike_this) : mContext.getResources().getString(R.string.str_like_this));
			setAlphaState(ivToggle, MBConst.IS_LIKE_USER_ACTIVE);
			ivToggle.setImageDrawable(drawableLikeOff);
		}
	}

	
	
	/**
	 * Outside all-comments mode, and in all-comments mode with everyone, it returns a phrase. With
	 * isActive true and text "love", that is "You and others who love this". In all-comments mode
	 * without everyone, it returns an empty string.
	 */
	private final String getDescText(boolean isActive,String text) {
		if (!isAllComments) {
			return (isActive?"You and others who ":"Others who ")+text+" this";
		}
		if(!isEveryOne){
			return "";
		}	
		return (isActive?"You and others who ":"Others who ")+text+" this";
	
	}
	
	/**
	 * currentScreen is set first so a later toggle tap starts the love task. A null list is
	 * treated as empty. The adapter is built from the first list given for its audience, and later
	 * lists are not used until onRefreshLove clears it. The cache is chosen by the isEveryOne
	 * parameter, while the adapter receives the field value from getIsEveryOne.
	 */
	public void showLoveScreen(ArrayList<UserActionData> arrLoveList,boolean isEveryOne,String serverGMT) {

		if(mContext==null || switcher==null){
			return;
		}

	
		currentScreen = 1;
	

		this.isEveryOne = getIsEveryOne(isEveryOne);

		setIconsUI(true);


		if(arrLoveList == null) {
			arrLoveList = new ArrayList<UserActionData>();
		}
		
		setEmptyViewImage(true,arrLoveList.size());

		if (isEveryOne) {

			if (loveAdapterEveryOne == null) {
				loveAdapterEveryOne = new MBUserActionAdapter(mContext,
						R.layout.mb_user_action_view, arrLoveList,true,serverGMT,this.isEveryOne,isAllComments);
			}

		} else {

			if (loveAdapterYou == null) 
				loveAdapterYou = new MBUserActionAdapter(mContext,
						R.layout.mb_user_action_view, arrLoveList,true,serverGMT,this.isEveryOne,isAllComments);

		}


		lvItems.setAdapter(isEveryOne ? loveAdapterEveryOne : loveAdapterYou);

	}

	/**
	 * Everyone mode applies only in all-comments mode; with isAllComments false, input true still
	 * returns false.
	 */
	private boolean getIsEveryOne(boolean isEveryOne) {

		return (!isAllComments) ? false : isEveryOne;
	}


	/**
	 * Mirrors showLoveScreen for likes: currentScreen 0 makes the toggle run LikeCommentAsynch.
	 */
	public void showLikeScreen(ArrayList<UserActionData> arrLikeList, boolean isEveryOne,String serverGMT) {
		
		if(mContext==null || switcher==null){
			return;
		}

		currentScreen = 0;
		this.isEveryOne = getIsEveryOne(isEveryOne);
		setIconsUI(false);

		if(arrLikeList == null) {
			arrLikeList = new ArrayList<UserActionData>();
		}
		
		setEmptyViewImage(false,arrLikeList.size());

		if (isEveryOne) {

			if (likeadapterEveryOne == null) {
				likeadapterEveryOne = new MBUserActionAdapter(mContext,
						R.layout.mb_user_action_view, arrLikeList,false,serverGMT,this.isEveryOne,isAllComments);
			}

		} else {

			if (likeadapterYou == null) 
				likeadapterYou = new MBUserActionAdapter(mContext,
						R.layout.mb_user_action_view, arrLikeList,false,serverGMT,this.isEveryOne,isAllComments);

		}
		

		lvItems.setAdapter(isEveryOne ? likeadapterEveryOne : likeadapterYou);
	}

	/**
	 * Drops the cached love adapter so the next showLoveScreen builds one from the new list; the
	 * list view keeps its current adapter until then.
	 */
	public void onRefreshLove(boolean loveEveryOne) {
		if (loveEveryOne) {

			loveAdapterEveryOne = null;

		} else {

			loveAdapterYou = null;
		}

	}

	public void onRefreshLike(boolean likeEveryOne) {
		if (likeEveryOne) {

			likeadapterEveryOne = null;

		} else {

			likeadapterYou = null;
		}

	}

	/**
	 * Re-applies the toggle state from the MBConst flags; a currentScreen of 0 or -1 both give the
	 * like icons.
	 */
	public void changeIconUI() {

		boolean isLove=(currentScreen == 1)?true:false;
		setIconsUI(isLove);

	}

	/**
	 * Callbacks to the host: item taps, task completion, pull-to-refresh and the registration flow
	 * when an action is not allowed.
	 */
	interface MBActionViewListener {
		public void onItemClicked(UserActionData data);

		public void onLikeComplete();

		public void onLoveComplete();

		public void refreshUserActionList();

		public void startRegisterHome(int requestCoder, String instanceId,
				String contextname, boolean otherwho);

	}

	/** like and unlike operation **/
	private class LikeCommentAsynch extends AsyncTask<Void, Void, Boolean> {

		/**
		 * canDoAction with 0 gates the whole like flow; if it refuses, no network call is made and
		 * false is returned. Otherwise the shared IS_LIKE_USER_ACTIVE flag picks delete or create.
		 * The result reports only whether the attempt was allowed, not what SocialLayer did.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			
			
			boolean isCanDoAction = MBlurbUtils.canDoAction(mContext, 0);
			if (isCanDoAction) {

				MBlurbUtils.getAllCommentsCount(instanceID,
						MBConst.ACCESS_TOKEN, isAllComments ? isEveryOne
								: true);
				
				
				
				if (MBConst.IS_LIKE_USER_ACTIVE) {

					socialLayer.deleteLike(
							MBlurbUtils.getInstaceId(instanceID),
							MBConst.ACCESS_TOKEN, instanceID,PapyrusConst.CURRENT_BOOK_ID);


				} else {

					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LIKE_CLICKED, instanceID, mContext);
					socialLayer.createLike(
							MBlurbUtils.getInstaceId(instanceID),
							MBConst.ACCESS_TOKEN, contextName,PapyrusConst.CURRENT_BOOK_ID);
				}
				
				


			} else {
				return false;
			}

			return true;
		}

		/**
		 * Runs on the main thread: closes the dialog, then notifies the host. On a refused action
		 * in a standalone or login-skipped build, it asks the host to register with request code
		 * 0.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			
			hideDialog();

			if (result) {

				if(listener!=null){

					listener.onLikeComplete();
				}

			} else {

				if(PapyrusConst.IS_STANDALONE_APP||PapyrusConst.IS_LOGIN_SKIPPED)
					startRegisterHome(0);


			}

		}

	}

	/** lovecomment asych class**/
	private class LoveCommentAsynch extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Same flow as LikeCommentAsynch with code 1 for canDoAction and startRegisterHome, using
		 * IS_LOVE_USER_ACTIVE to choose deleteLove or createLove.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean isCanDoAction = MBlurbUtils.canDoAction(mContext,
					1);
			if (isCanDoAction) {

				MBlurbUtils.getAllCommentsCount(instanceID,
						MBConst.ACCESS_TOKEN, isAllComments ? isEveryOne
								: true);

				if (MBConst.IS_LOVE_USER_ACTIVE) {

					socialLayer.deleteLove(
							MBlurbUtils.getInstaceId(instanceID),
							MBConst.ACCESS_TOKEN, instanceID,PapyrusConst.CURRENT_BOOK_ID);
				} else {
					MBlurbUtils.TrackEvent(MBFlurryParams.DD_LOVE_CLICKED, instanceID, mContext);
					socialLayer.createLove(
							MBlurbUtils.getInstaceId(instanceID),
							MBConst.ACCESS_TOKEN, contextName,PapyrusConst.CURRENT_BOOK_ID);
				}

			} else {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideDialog();
			if (result) {
				if(listener!=null){
					listener.onLoveComplete();
				}
			}
			else 
			{
				if(PapyrusConst.IS_STANDALONE_APP||PapyrusConst.IS_LOGIN_SKIPPED)
					startRegisterHome(1);



			}
		}
	}

	/**
	 * Closes the progress dialog so it does not outlive the host window.
	 */
	public void onDestroy() {
		pdDialog.dismiss();
	}

	/**
	 * Shows the progress dialog with the given message.
	 * 
	 * @param msg
	 *            the message.
	 */
	private void showDialog(String msg) {
		// show() can throw if the host window is gone; the exception is printed and the toggle
		// flow goes on to start its task.
		try {
			
			pdDialog.setMessage(msg);
			pdDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hides the progress dialog.
	 */
	private void hideDialog() {
		pdDialog.dismiss();
	}

	/**
	 * Request code 0 comes from the like task and 1 from the love task; the current instanceID,
	 * contextName and isEveryOne are passed along.
	 */
	private void startRegisterHome(int requestCode) {
		if(listener!=null){
			listener.startRegisterHome(requestCode, instanceID, contextName, isEveryOne);
		}
	}

	/**
	 * Ends the pull-to-refresh indicator after the host has reloaded the list.
	 */
	public void refreshComplete() {
		
		lvItems.onRefreshComplete();

	}

}
