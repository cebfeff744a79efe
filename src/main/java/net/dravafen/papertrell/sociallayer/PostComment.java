/*
 * Screen where a signed-in user writes a comment on a content instance and posts it, optionally
 * also sharing it to Facebook and Twitter. onCreate reads the target ids from the launching intent
 * in init and wires the views. It also sets up the Facebook and Twitter clients, and may redirect
 * to a login or registration screen depending on app type and login state. Tapping save runs
 * PostAsynchronouse, which checks the user may act, posts through SocialLayer and shares.
 * onCommentPosted closes the screen with RESULT_OK on success; the progress dialog shown before
 * the task is closed by both onPostExecute and onCommentPosted.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ToggleButton;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.fbshare.SessionStore;
import net.dravafen.papertrell.twitter.T4JTwitterFunctions;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public class PostComment extends Activity implements SocialLayer.SocialLayerListener,TwitterListener {

	/**
	 * Intent extra key for text that prefills the comment box; read in init.
	 */
	public static final String MBLURB_USER_ACTION_TEXT = "userActionText";

	private PTextView btnCancel;
	private PTextView btnSave;

	private ToggleButton tbfacebook;
	private ToggleButton tbtwitter;
	private EditText etBookmarkDescription;

	private String instanceId;
	private String contextName;
	private String instanceParentId;
	/**
	 * Ids given to the buttons in initListener, replacing their layout ids, so the click and
	 * toggle listeners can switch on them.
	 */
	private final int BTN_CANCEL = 0;
	private final int BTN_SAVE = 1;
	private final int TB_FACEBOOK = 2;
	private final int TB_TWITTER = 3;
	/**
	 * Request code for the registration screen started by startRegisterHome; matched in
	 * onActivityResult.
	 */
	private static final int REGISTER_ACTIVITY= 0xff0000;
	
	private Context mContext;
	private ProgressDialog pdLoader;
	private String userActionText;
	private String commentId;
	private FaceBookExt mFaceBook;
	private TwitterApp mTwitter = null;
	private boolean isBookShelf = false;
	/**
	 * Network to log in to automatically, passed to the settings screen; set in showAlertDialog
	 * and read later in that dialog's OK handler, so it holds the last network asked about.
	 */
	private int autoLogin;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Canceled or failed results end here without reaching super or changing this screen.
		if (resultCode != RESULT_OK)//if not Success return
		{
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
		// A successful registration finishes this screen with RESULT_OK, the same outcome the
		// caller sees for a posted comment.
		if(requestCode == REGISTER_ACTIVITY)
		{
			setResult(Activity.RESULT_OK);
			finishActivity();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postcomment);
		// A recreated instance closes at once; the comment screen is never restored from saved
		// state.
		if(null != savedInstanceState){
			finish();
			return;
		}
		DisplayUtils.setScreenConfiguration(this);
		overridePendingTransition(R.animator.slide_up,R.animator.slide_down);
		mContext = this;
		// App type is compared through resource strings; bookshelf builds take a different login
		// path below.
		if (mContext.getResources ().getString (R.string.curr_app_type).equals(mContext.getResources().getString(R.string.app_type_book_shelf)))
		{
			isBookShelf = true;
		}
		
		if (PapyrusConst.IS_STATUSBAR_VISIBLE){
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		
		showKeyboard();
		// init must run before initListener, which sets ids on the views init finds. It must also
		// run before the redirect intents below, which forward the ids init reads from the intent.
		init();
		initListener();
		
		LoginButton mLoginButton = new LoginButton(this);
		mFaceBook = new FaceBookExt (getResources().getString(R.string.facebook_api_key));
		mFaceBook.setAccessToken(SessionStore.getValue (this, "fb_access_token"));
		// The stored expiry must parse as a long, otherwise parseLong throws and onCreate fails.
		mFaceBook.setAccessExpires(Long.parseLong (SessionStore.getValue(this, "fb_expires_in")));
		mLoginButton.init(this, mFaceBook, MBConst.FB_PERMS,null, true); 
		
		mTwitter = new TwitterApp(mContext, getResources().getString(R.string.twitter_api_key),getResources().getString(R.string.twitter_api_key_secret));
		mTwitter.setListener(new TwitterDialogListener(mTwitter,this));
		// Bookshelf: a logged-in user without email login goes to BookShelfRegister, while a user
		// who is not logged in, or any user when social logins are disabled, goes to
		// LoginLandingPage. Other app types go to MBRegisterHome when email login is missing. Each
		// redirect forwards doAction 2 and the same target ids.
		if (isBookShelf)
		{
			if (MBlurbUtils.mbIsUserLoggedIn(this) && !this.mContext.getResources ().getBoolean (R.bool.disableSocialLogins))
			{
				if(!MBlurbUtils.isLoggedInWithEmail(this))
				{
					Intent intent = new Intent (this, BookShelfRegister.class);
					Bundle bundle = new Bundle ();
					bundle.putBoolean ("", true);
					intent.putExtra ("BundleExtra", bundle);
					intent.putExtra("doAction", 2);
					intent.putExtra("instnaceId", instanceId);
					intent.putExtra("instanceParentId", instanceParentId);
					intent.putExtra("contextName", contextName);
					mContext.startActivity(intent);
				}
			}
			else
			{
				Intent intent = new Intent (this, LoginLandingPage.class);
				intent.putExtra("doAction", 2);
				intent.putExtra("instnaceId", instanceId);
				intent.putExtra("instanceParentId", instanceParentId);
				intent.putExtra("contextName", contextName);
				mContext.startActivity (intent);
			}
		}
		else
		{
			if(!MBlurbUtils.isLoggedInWithEmail(this))
			{
				Intent intent = new Intent(this, MBRegisterHome.class);
				intent.putExtra("doAction", 2);
				intent.putExtra("instnaceId", instanceId);
				intent.putExtra("instanceParentId", instanceParentId);
				intent.putExtra("contextName", contextName);
				mContext.startActivity(intent);
			}
		}
	}
	
	private void init()
	{
		if (PapyrusConst.IS_STATUSBAR_VISIBLE){
			findViewById (R.id.llMain).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}
		// The key is spelled instnaceId here and in every intent this class builds, so senders
		// must use that spelling.
		instanceId =  getIntent().getStringExtra("instnaceId");
		userActionText = getIntent().getStringExtra(MBLURB_USER_ACTION_TEXT);
		commentId = getIntent().getStringExtra("commentId");
		instanceParentId = getIntent ().getStringExtra("instanceParentId");
		contextName= getIntent ().getStringExtra("contextName");
		// A missing context name becomes an empty string before it is forwarded to SocialLayer and
		// the redirect intents.
		if(contextName==null)
		{
			contextName ="";
		}
		etBookmarkDescription = (EditText)findViewById(R.id.etBookmarkDescription);		
		tbfacebook = (ToggleButton)findViewById(R.id.tbFacebook);
		tbtwitter = (ToggleButton)findViewById(R.id.tbTwitter);
		// Hides the share toggles when the build disables social logins.
		if (this.mContext.getResources ().getBoolean (R.bool.disableSocialLogins))
		{
			tbfacebook.setVisibility (View.GONE);
			tbtwitter.setVisibility (View.GONE);
		}
		if(userActionText != null)
		{
			etBookmarkDescription.setText(userActionText );
		}
		btnCancel = (PTextView) findViewById(R.id.btnCancel);
		btnSave = (PTextView) findViewById(R.id.btnSave);
		btnSave.setTypeFace(10);
		btnCancel.setTypeFace(5);
		
		// Non-cancelable progress dialog, shown by onSaveClicked.
		pdLoader = new ProgressDialog(this);
		pdLoader.setTitle("");
		pdLoader.setMessage(mContext.getResources().getString(R.string.str_loader_posting_msg));
		pdLoader.setIndeterminate(true);
		pdLoader.setCancelable(false);
		
		
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// The toggles follow the current Facebook and Twitter login state each time the screen
		// returns, for example from the settings screen opened in showAlertDialog. setChecked may
		// fire onCheckedChang, which prompts only when that network is logged out.
		tbfacebook.setChecked(MBlurbUtils.isFbLoggedIn());
		tbtwitter.setChecked(MBlurbUtils.isTwitterLoggedIn());
		
		// Closes the screen when the user comes back from a login redirect still without an email
		// login.
		if(!MBlurbUtils.isLoggedInWithEmail(mContext))
		{
			finish();
		}
	}
	private void initListener()
	{
		// setId replaces the layout ids with the constants above, and the listeners switch on
		// these. After this, findViewById with the original R.id values no longer finds these
		// views.
		btnCancel.setId(BTN_CANCEL);
		btnSave.setId(BTN_SAVE);
		btnSave.setOnClickListener(onBtnClicked);
		btnCancel.setOnClickListener(onBtnClicked);
		
		tbfacebook.setId(TB_FACEBOOK);
		tbtwitter.setId(TB_TWITTER);
		tbfacebook.setOnCheckedChangeListener(onCheckedChang);
		tbtwitter.setOnCheckedChangeListener(onCheckedChang);
		
	}
	private void showKeyboard()
	{
    	// Asks for the keyboard to stay visible whenever this window has focus.
    	this.getWindow().setSoftInputMode(
    		      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	private View.OnClickListener onBtnClicked = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) 
			{
				case BTN_CANCEL:
					{
						// Both buttons log an analytics event with the instance id before acting.
						MBlurbUtils.TrackEvent(MBFlurryParams.POST_PG_CANCEL,instanceId,mContext);
						onCancelClicked();
						break;
					}
				case BTN_SAVE:
					{
						MBlurbUtils.TrackEvent(MBFlurryParams.POST_PG_POST,instanceId,mContext);
						onSaveClicked();
						break;
					}
				
				default:
					break;
			}
		}
	};
	
	private void onCancelClicked() 
	{
		setResult(RESULT_CANCELED);
		finishActivity();
	}
	
	private void onSaveClicked() 
	{
		// Save stops with a toast when offline. It stops silently when instanceId is missing or
		// the trimmed text is empty.
		if(!Utils.checkNetworkStatus(mContext))
		{
			showToast(mContext.getResources().getString(R.string.str_no_network_msg));
			return;
		}
		if (instanceId == null)
		{
			return;
		}
		String commentstring = etBookmarkDescription.getText().toString().trim();
		
		if(commentstring.length()>0)
		{
			pdLoader.show();
			// The trimmed text reaches the task as params[0].
			new PostAsynchronouse().execute(commentstring);
		}
	}
	
	private void showToast(final String msg)
	{
		// Posts the toast to the UI thread so it can be called from the background task, as
		// postToFbWall and onCommentPosted do.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
	private void startRegisterHome(String commentStr) 
	{
		// Empty text launches nothing; onPostExecute passes the trimmed editor text.
		if(commentStr.equals(""))
		{
			return;
		}
		Intent intent = new Intent(mContext, MBRegisterHome.class);
		intent.putExtra("doAction", 2);
		intent.putExtra("commentStringExtra", commentStr);
		intent.putExtra("contextName", contextName);
		intent.putExtra("instanceParentId", instanceParentId);
		intent.putExtra("instnaceId", instanceId);
		// Started for a result so onActivityResult can close this screen after a successful
		// registration.
		startActivityForResult(intent,REGISTER_ACTIVITY);
	}
	
	/**
	 * Called from doInBackground, so the requests run off the UI thread and the result toasts go
	 * through showToast. A null, empty or "false" response, or any exception, shows the failure
	 * toast; any other response shows the success toast.
	 */
	public void postToFbWall(final String bookmarkDesc) 
	{
		Bundle parameters = new Bundle ();
		String access_token = SessionStore.getValue (this, "fb_access_token"); 
		parameters.putString("message", bookmarkDesc);
		parameters.putString("access_token", access_token);
		parameters.putString("link", MBlurbUtils.getAppUrl());
		try 
		{
			mFaceBook.request ("me");
			String response = mFaceBook.request ("me/feed", parameters, "POST");
			Utils.Logd("Tests", "got response: " + response);
			if(response==null||response.equals("")||response.equals("false"))
			{
				showToast(mContext.getResources().getString(R.string.str_loader_post_to_facebook_failed_msg));
			}
			else
			{

				showToast(mContext.getResources().getString(R.string.str_loader_post_to_facebook_sucess_msg));
			}
		} 
		catch (Exception exception) 
		{
			showToast(mContext.getResources().getString(R.string.str_loader_post_to_facebook_failed_msg));
			exception.printStackTrace ();
		}
	}
	private void showAlertDialog(String socialNetworkType ,final CompoundButton tbView)
	{
		// Alert text is the network name placed between two resource strings.
		String alertStr = mContext.getResources().getString(R.string.str_social_network_settings_post_comment)+socialNetworkType+mContext.getResources().getString(R.string.str_post_comment_would_u_like_to_login);
		
		// Only "Facebook" or "Twitter", in any case, set autoLogin; any other name keeps the
		// previous value.
		if (socialNetworkType.equalsIgnoreCase ("Facebook"))
			autoLogin = SocialNetworkSettings.AUTO_LOGIN_FACEBOOK;
		else if (socialNetworkType.equalsIgnoreCase ("Twitter"))
			autoLogin = SocialNetworkSettings.AUTO_LOGIN_TWITTER;
		
		new ShowAlert(mContext, alertStr,mContext.getResources().getString(R.string.str_btn_Ok), mContext.getResources().getString(R.string.str_caps_cancel), "",
				new ShowAlert.ShowAlertListener() {
					@Override
					public void onPositiveBtnClicked() 
					{
						// Hides the keyboard before leaving for the settings screen, since this
						// window asks for it to stay visible.
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(etBookmarkDescription.getWindowToken(), 0);
						
						Intent intent = null;
						
						// Bookshelf apps open BookShelfSocialNetworkSettings and stand-alone apps
						// open SocialNetworkSettings; either is told which network to log in to
						// through AUTO_LOGIN_TO.
						if (mContext.getResources().getString(R.string.curr_app_type).equalsIgnoreCase(mContext.getResources().getString(R.string.app_type_book_shelf)))
						{
							intent = new Intent (mContext, BookShelfSocialNetworkSettings.class);
						}
						else if (mContext.getResources().getString(R.string.curr_app_type).equalsIgnoreCase(mContext.getResources().getString(R.string.app_type_stand_alone)))
						{
							intent = new Intent (mContext, SocialNetworkSettings.class);
						}
						
						intent.putExtra (SocialNetworkSettings.AUTO_LOGIN_TO, autoLogin);
						startActivity (intent);
					}
					@Override
					public void onNegativeBtnClicked() 
					{
						// Declining unchecks the toggle, so nothing is shared to that network.
						tbView.setChecked(false);
					}
				});
	}
	
	@Override
	public void onCommentPosted(final boolean status) 
	{
		Utils.Logd("Status "+ status,"logcomment");
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				pdLoader.cancel();
				if(!status)
				{
					showToast(mContext.getResources().getString(R.string.str_some_error_occurred_msg));
				}
				else
				{
					showToast(mContext.getResources().getString(R.string.str_comment_posted));
					setResult(RESULT_OK);
					finishActivity();
				}
			}
		});
		
	}
	
	private void finishActivity()
	{
		finish();
		// Replaces the default exit animation; it must follow finish.
		overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Dismisses the dialog so it does not outlive the window.
		if (pdLoader != null)
		{
			pdLoader.dismiss();
		}
	}
	@Override
	public void onBackPressed() 
	{
		// Back behaves like the cancel button.
		setResult(RESULT_CANCELED);
		finishActivity();
	}
	/**
	 * A true result means canDoAction allowed action 2, not that the comment was stored; the post
	 * outcome arrives through onCommentPosted.
	 */
	private class PostAsynchronouse extends AsyncTask<String, Void , Boolean >
	{
		@Override
		protected Boolean  doInBackground(String... params) 
		{
			// Action code 2 matches the doAction extra passed in the login redirects.
			Boolean isSucess =MBlurbUtils.canDoAction(mContext, 2);
			if(isSucess)
			{
				SocialLayer mSocialLayer = new SocialLayer(PostComment.this);
				// Posts with the converted instance id and the ids read in init; this activity, a
				// SocialLayerListener, is handed to SocialLayer.
				mSocialLayer.postComment(MBlurbUtils.getInstaceId(instanceId), params[0], MBConst.ACCESS_TOKEN,contextName,PapyrusConst.CURRENT_BOOK_ID,instanceParentId,commentId);
				
				// Toggle state and editor text are read on the background thread. Both networks
				// get the untrimmed editor text, and the Twitter post has the app url appended
				// after a space.
				if(tbfacebook.isChecked())
				{
					postToFbWall(etBookmarkDescription.getText().toString());
				}
				if(tbtwitter.isChecked())
				{
					T4JTwitterFunctions.postToTwitter(mContext, mTwitter,etBookmarkDescription.getText().toString() + " " + MBlurbUtils.getAppUrl(), new T4JTwitterFunctions.TwitterPostResponse () {
						// The Twitter post result is not acted on.
						@Override
						public void OnResult(Boolean status) {}
					});
				}
			}
			return isSucess;
		}
		
		@Override
		protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			pdLoader.dismiss();
			// When canDoAction refuses, each of the two checks below that holds opens the
			// registration screen with the typed text.
			if(!result)
			{			if(PapyrusConst.IS_STANDALONE_APP || PapyrusConst.IS_LOGIN_SKIPPED)
						{
				        	startRegisterHome(etBookmarkDescription.getText().toString().trim());
						}
						
						if(!(PapyrusConst.IS_STANDALONE_APP && MBlurbUtils.isLoggedInWithEmail(mContext)))
						{
							startRegisterHome(etBookmarkDescription.getText().toString().trim());
						}
			}
		}
	}
	/**
	 * Prompts only when a toggle is turned on while its network is logged out; turning a toggle
	 * off does nothing.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChang = new CompoundButton.OnCheckedChangeListener() 
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
		{
			if(isChecked)
			{
				switch (buttonView.getId()) 
				{
					case TB_FACEBOOK:
					{
						if(!MBlurbUtils.isFbLoggedIn())
						{
							showAlertDialog("Facebook",tbfacebook);
						}
						break;
					}
					case TB_TWITTER:
					{
						if (!MBlurbUtils.isTwitterLoggedIn())
						{
							showAlertDialog("Twitter",tbtwitter);
						}
						break;
					}
					
					default:
						break;
				}
			}
			
		}
	};
	/**
	 * Twitter dialog callbacks take no action here.
	 */
	@Override
	public void onTwDialogComplete (String value) 
	{}
	@Override
	public void onTwDialogError (String value) 
	{}
	@Override
	protected void onStart() 
	{
		super.onStart();
		// The analytics session spans onStart to onStop.
		PapyrusBaseLibraryActivity.startFlurrySession(this, PapyrusConst.FLURRY_KEY);
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(this);
	}
}
