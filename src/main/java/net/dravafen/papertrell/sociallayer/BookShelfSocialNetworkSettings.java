/*
 * Runs the account settings screen: the user's display name and email, Facebook and Twitter
 * connection toggles with profile pictures, analytics and debug-log switches, sign-out, account
 * deletion and links to terms and privacy pages. onCreate calls init to bind views and give them
 * fixed IDs, and initListener to attach shared click listeners that dispatch on those IDs. It then
 * starts GetProfileDetailsAsynch, which fills the static MBConst profile fields that configUI
 * renders. Connect and disconnect run as AsyncTasks and end in configUI again, so the static
 * MBConst fields are the single source of truth for what the toggles show. The field count drives
 * a hidden volume-key gesture, and nameUpdated decides whether back returns RESULT_OK.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.dravafen.papertrell.analytics.GoogleAnalyticsTracking;
import net.dravafen.papertrell.analytics.GoogleTagManager;
import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.DatabaseHelper;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.CustomToast;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.customviews.RoundedImageView;
import net.dravafen.papertrell.customviews.ShowMessage;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.FacebookListener;
import net.dravafen.papertrell.fbshare.IDRequestListener;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomLog;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Besides being the screen, the activity is the callback target for the Facebook login button, the
 * Twitter authorize dialog, the Facebook "me" request and Glide image loads, so SDK results come
 * back through the overridden methods below.
 */
public class BookShelfSocialNetworkSettings extends Activity implements LoginButton.FBLoginListener, TwitterListener, FacebookListener, GlideListener
{
	/**
	 * init assigns these values to views with setId, replacing their layout IDs, and the click
	 * listeners switch on them. The values must stay unique within each listener's switch; IDs 0
	 * and 1 are only ever seen by onToggleClickListener.
	 */
	private final int ID_FACEBOOK = 0;
	private final int ID_TWITTER = 1;
	private final int BTN_SIGN_OUT = 2;
	private final int BTN_TERMS_AND_CONDITIONS = 3;
	private final int BTN_PRIVACY_POLICY = 4; 
	private final int BTN_SEND_REPORT = 5;
	private final int BTN_CLEAR_REPORT = 6;
	private final int BTN_BOOKSHELF_SETTING = 7;
	private final int ID_GOOGLE_ANALYTICS = 8;

    private final int BTN_DELETE_ACCOUNT = 9;
	
	/**
	 * IDs given to the Done and Cancel buttons of the rename dialog, matched only by
	 * onalertButtonsClicked; they are kept well away from the small values above.
	 */
	private final int BTN_CANCEL = 0X00FF0011;
	private final int BTN_DONE = 0X00FF0022;

	private LoginButton btnFBLogin;
	private PTextView btnDone;
	private PTextView btnCancel;

	private LinearLayout llGoogleAnalytics;
	
	private PTextView tvDisplayName;
	private PTextView tvSettingsEmail;
	private PTextView tvTitle;
	
	private PTextView tvFBName;
	private PTextView tvTwitterName;
	private PTextView tvSignOut;

	private ToggleButton toggleFB;
	private ToggleButton toggleTwitter;
	private ToggleButton toggleAnalytics;

	private RoundedImageView ivFB;
	private RoundedImageView ivTwitter;

	private EditText etEditeddisplayname;

	/**
	 * Volume-key presses still needed before the hidden server settings button appears. Starting
	 * from 2, presses take it to 1 and then 0, and the third counted press reveals the button. It
	 * is reset to 2 in onCreate, on clearing the report and when logging is switched off.
	 */
	private int count = 2;

	private PTextView tvtermsncondtns;

	private PTextView tvprivacypolicy;

	private TwitterApp mTwitter;

	private Context mContext;
	private FaceBookExt mFaceBook;

	private ProgressDialog pdDialog;
	private AlertDialog alert;
	private AlertDialog.Builder alert_box;

	private LinearLayout llLogo;
	
	private ImageView ivLogo;
	private FrameLayout fltopbar;

	private Animation fadeInAnimation = null;
	
	/**
	 * Written on the UI thread when Done is tapped, then read by UpdateDisplayNameAsynch both in
	 * the background and in onPostExecute, so it must not be changed while an update is running.
	 */
	private String editedDisplayName = "";

	private ProgressBar pdloader;
	private LinearLayout llCustomLog = null;
	private ToggleButton toggleCustomLog;
	private Button btnBookShelfSetting;
	private Button btnSendReport;
	private Button btnClearReport;

    private Button btndeleteAccount;
	private ImageView ivHeaderBg;
	private Bundle imgExtra = new Bundle();
	private PTextView txtloginHeader;
	private ImageView ivInnerheaderImageview;

	private GlideLib glideLib;
	/**
	 * Set after a successful rename or a social connect; onBackPressed then returns RESULT_OK so
	 * the caller knows to refresh.
	 */
	private boolean nameUpdated = false;
	private ScrollView svbg;

	/**
	 * Taken from the launching intent. AUTO_LOGIN_FACEBOOK (100) or AUTO_LOGIN_TWITTER (200)
	 * triggers a click on the matching toggle at the end of onCreate, and SocialConnectAsync
	 * closes the screen after such an automatic connect.
	 */
	private int autoLogin;

	/**
	 * Network name stored by SocialDisconnectAsync in the background and reused when the
	 * set-password dialog starts SetPasswordAsync.
	 */
	private String socialnetworktype ="";
	private BookShelfChangePassword dialogChangePassword = null;
	public static int AUTO_LOGIN_FACEBOOK = 100;
	public static int AUTO_LOGIN_TWITTER = 200;
	public static String AUTO_LOGIN_TO = "auto_login_to_";
	/**
	 * Static, so it survives this instance. SubmitDelete sets it for non-standalone apps, and
	 * finishActivity then opens the store activity instead of doing a plain logout.
	 */
	public static boolean RESTART_ACTIVITY = false;
	private ImageView ivBackground;
	/**
	 * Records which toggle was tapped last; showAlert(int) turns it into the network name sent to
	 * the disconnect request.
	 */
	private int currToggleId = -1;
	private Drawable defaultImage;

	/**
	 * Handles the rename dialog. Done closes the dialog when the trimmed name matches the current
	 * one ignoring case. An empty name or no network leaves the dialog open with no message;
	 * otherwise a progress dialog is shown and UpdateDisplayNameAsynch sends the name.
	 */
	private View.OnClickListener onalertButtonsClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId())
			{
				case BTN_CANCEL:
				{
					cancelDialog();
					break;
				}
				case BTN_DONE:
				{
					String oldDispName = tvDisplayName.getText().toString();
					editedDisplayName = etEditeddisplayname.getText().toString().trim();
					
					// Because the comparison ignores case, changing "reader" to "Reader" counts as
					// unchanged and is never sent.
					if(oldDispName.equalsIgnoreCase(editedDisplayName))
						cancelDialog();
					else
					{
						if (editedDisplayName.equals("") || !Utils.checkNetworkStatus(mContext))
							break;
						showDialog("Updating...");
						AsyncTaskExecutor.executeConcurrently(new UpdateDisplayNameAsynch(), new Void[] {});
					}
					
					break;
				}
			}
		}
	};

	/**
	 * Dispatches taps on the views whose IDs init reassigned. The display name view keeps its
	 * layout ID, so it falls into the default branch, which opens the rename dialog; any other
	 * unmatched view registered here would do the same.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case BTN_BOOKSHELF_SETTING:
				{
					PapyrusBaseLibraryActivity.startActivityWithClassName(BookShelfSocialNetworkSettings.this, "net.dravafen.papertrell.baselibrary.ServerSettings", null);
					break;
				}
				case BTN_CLEAR_REPORT:
				{
					// Returns the screen to the logging-off state: counter back to 2, both kinds
					// of log files deleted, report panel hidden, send disabled and the server
					// settings button hidden again.
					count = 2;
					llCustomLog.setVisibility(View.GONE);
					CustomLog.deleteCustomLogFile();
					CustomLog.deleteLogFiles();
					toggleCustomLog.setChecked(false);
					btnSendReport.setEnabled(false);
					btnBookShelfSetting.setVisibility(View.INVISIBLE);
					break;
				}
				case BTN_SEND_REPORT:
				{
					sendLogAsEmail();
					break;
				}
				case BTN_SIGN_OUT:
				{
					// Offline sign-out is refused with a toast and no session data is cleared.
					if (!Utils.checkNetworkStatus(mContext))
					{
						Toast.makeText(mContext, mContext.getResources().getString(R.string.str_no_network_msg), Toast.LENGTH_LONG).show();
						break;
					}
					
					// Clears the login flag, social and profile preferences and the access token,
					// saves the empty credentials and pushes the token change before returning
					// RESULT_OK. finishActivity repeats this same sequence, so the two must be
					// kept in step.
					MBConst.IS_LOGGED_IN = false;
					MBlurbUtils.clearSocialnetworkValus(mContext);
					MBlurbUtils.clearProfileSharedPref(mContext);
					MBConst.ACCESS_TOKEN = "-1";
					MBConst.IS_STATS_ACCESS_TOKEN = true;
					MBConst.MB_USERNAME_PASSWORD = "";
					MBlurbUtils.updateUserSharedpref(BookShelfSocialNetworkSettings.this,MBConst.MB_USERNAME_PASSWORD);
					MBlurbUtils.updateAccessToken();
					setResult(Activity.RESULT_OK);
					finish();
					break;
				}
				case BTN_TERMS_AND_CONDITIONS:
				{
					showAboutPage(2);
					break;
				}
				case BTN_PRIVACY_POLICY:
				{
					showAboutPage(3);
					break;
				}
				case BTN_DELETE_ACCOUNT:
				{
					showDeleteAlert();
					break;
				}
				default:
				{
					showAlert();
					break;
				}
			}
		}
	};

	/**
	 * Android has already flipped the toggle when onClick runs, so isChecked is the state the user
	 * is asking for. currToggleId is set before the network check so that a later disconnect knows
	 * which network was meant.
	 */
	private View.OnClickListener onToggleClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			ToggleButton btnToggle = (ToggleButton) v;
			boolean toggleState = btnToggle.isChecked();

			switch (v.getId())
			{
				case ID_FACEBOOK:
				{
					currToggleId = ID_FACEBOOK;
					
					if(!processToggleChange(btnToggle))
						return;
					
					if (toggleState)
					{
						MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_FB_CONNECT, "", mContext);
						// Starts the Facebook login through the login button; the outcome arrives
						// in onLoginSuccess or onFBLoginFailed.
						btnFBLogin.onBtnClick();
					}
					else
					{
						// Asks the server to disconnect. The toggle stays unchecked meanwhile; if
						// the server requires a password and the user cancels, the dialog listener
						// checks it again.
						showAlert(ID_FACEBOOK);
					}
					
					break;
				}
				case ID_TWITTER:
				{
					currToggleId = ID_TWITTER;
					
					if(!processToggleChange(btnToggle))
						return;
					
					if (toggleState)
					{
						MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_T_CONNECT, "", mContext);
						// Clears stored Twitter values and replaces the client built in init with
						// a new one whose token is reset, so authorization always starts fresh;
						// results come back through onTwDialogComplete or onTwDialogError.
						MBlurbUtils.clearTwitterValues(mContext);
						mTwitter = new TwitterApp(mContext, getResources().getString(R.string.twitter_api_key), getResources().getString(R.string.twitter_api_key_secret));
						mTwitter.setListener(new TwitterDialogListener(mTwitter, BookShelfSocialNetworkSettings.this));
						mTwitter.resetAccessToken();
						mTwitter.authorize();
					}
					else
					{
						showAlert(ID_TWITTER);
					}
					break;
				}
			}
		}
	};
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.animator.next_activity_in_1,R.animator.current_activity_out_1);
		setContentView(R.layout.social_network_setting);
		// A restored instance finishes at once instead of rebuilding, so the screen is only ever
		// shown from a fresh launch.
		if (savedInstanceState != null) 
		{
			finish();
			return;
		}
		if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
		}
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(BookShelfSocialNetworkSettings.this);
		
		this.count = 2;
		
		init();
		
		initListener();
		
		Bundle args = new Bundle();
		
		// Runs the profile fetch in parallel; the pdloader spinner stays visible until its
		// onPostExecute hides it.
		AsyncTaskExecutor.executeConcurrently(new GetProfileDetailsAsynch(), new String[]{});
		
		// performClick goes through onToggleClickListener exactly like a user tap, including the
		// network check. The profile fetch's onPostExecute later calls configUI, which sets both
		// toggles from MBConst again.
		if(autoLogin == AUTO_LOGIN_FACEBOOK){
			toggleFB.performClick();
		} else if(autoLogin == AUTO_LOGIN_TWITTER){
			toggleTwitter.performClick();
		}
	}

	private void init()
	{
		mContext = BookShelfSocialNetworkSettings.this;
		if (PapyrusConst.IS_STATUSBAR_VISIBLE) {
			findViewById(R.id.llMain).setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}
		// Reads the auto-login extra using the key defined on SocialNetworkSettings; the default 0
		// matches neither auto-login value, so nothing is clicked.
		this.autoLogin = getIntent().getIntExtra(SocialNetworkSettings.AUTO_LOGIN_TO,0);
		defaultImage = getResources().getDrawable(R.drawable.user);
		txtloginHeader=(PTextView) findViewById(R.id.txtloginHeader);
		txtloginHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);
		
		alert_box = new AlertDialog.Builder(this);
		
		ivHeaderBg = (ImageView)findViewById(R.id.img_header_bg);
		
		this.ivLogo = (ImageView)findViewById(R.id.ivLogo);

		this.tvtermsncondtns = (PTextView) findViewById(R.id.tvtermsncondnts);
		tvtermsncondtns.setText(Html.fromHtml("<u>" + "Terms &amp; Conditions" + "</u>"));

		this.tvprivacypolicy = (PTextView) findViewById(R.id.tvprivacypolicy);
		tvprivacypolicy.setText(Html.fromHtml("<u>" + "Privacy Policy" + "</u>"));
		
		this.pdloader = (ProgressBar)findViewById(R.id.pdloader);
		this.toggleCustomLog = (ToggleButton) findViewById(R.id.toggleCustomLog);
		this.toggleFB = (ToggleButton) findViewById(R.id.toggleFB);
		this.toggleTwitter = (ToggleButton) findViewById(R.id.toggleTweet);
		this.toggleAnalytics = (ToggleButton) findViewById(R.id.toggleAnalytics);

		this.btndeleteAccount = (Button) findViewById(R.id.deleteBtn);

		this.llGoogleAnalytics =(LinearLayout)findViewById(R.id.llGoogleAnalytics);
		
		this.tvDisplayName = (PTextView) findViewById(R.id.tvSettingsDisplayName);
		this.tvSettingsEmail = (PTextView) findViewById(R.id.tvSettingsEmail);

		this.tvFBName = (PTextView) findViewById(R.id.tvFBName);
		this.tvTwitterName = (PTextView) findViewById(R.id.tvTwitterName);

		this.ivFB = (RoundedImageView) findViewById(R.id.ivFB);
		this.ivTwitter = (RoundedImageView) findViewById(R.id.ivTwitter);
		this.tvSignOut = (PTextView) findViewById(R.id.tvSignOut);
		this.fltopbar=(FrameLayout) findViewById(R.id.flTopBar);
		this.llLogo=(LinearLayout) findViewById(R.id.llLogo);
		this.svbg=(ScrollView)findViewById(R.id.svbg);
		ivBackground = (ImageView)findViewById(R.id.ivBackground);
		this.llCustomLog = (LinearLayout) findViewById(R.id.reportLayout);
		this.btnBookShelfSetting = (Button) findViewById(R.id.btnBookShelfSetting);
		
		btnSendReport = (Button) findViewById(R.id.btnSendReport);
		btnClearReport = (Button) findViewById(R.id.btnClearReport);
		
		// The analytics row is shown only when the feature is enabled, and its toggle mirrors the
		// stored tracking preference, which is also copied into the global flag.
		if(PapyrusConst.ENABLE_GOOGLE_ANALYTICS)
		{
			llGoogleAnalytics.setVisibility(View.VISIBLE);
			PapyrusConst.GOOGLE_SET_USER_TRACKING = Utils.getGoogleTrackingStatus(mContext);
			if(PapyrusConst.GOOGLE_SET_USER_TRACKING)
				toggleAnalytics.setChecked(true);
			else
				toggleAnalytics.setChecked(false);
		}
		else
			llGoogleAnalytics.setVisibility(View.GONE);
		
		// The presence of TrellLog.txt at the external storage root is what marks debug logging as
		// on. When it exists the toggle is checked, sending is enabled and a start marker is
		// appended; otherwise the report panel is hidden.
		File externalStorageDir = new File(Environment.getExternalStorageDirectory() + "/TrellLog.txt");
		if (externalStorageDir.exists()) 
		{
			toggleCustomLog.setChecked(true);
			btnSendReport.setEnabled(true);
			File logDir = new File(Environment.getExternalStorageDirectory() + "/Android");
			CustomLog.writeCustomLog("***** LOG STARTS ******");
		} 
		else 
		{
			toggleCustomLog.setChecked(false);
			llCustomLog.setVisibility(View.GONE);
		}
		
		if(fadeInAnimation==null){
			fadeInAnimation=AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
			
		}
		
		Utils.getBundleImageExtra();
		
		// A value starting with "#" is parsed as a colour; any other non-empty value is a file
		// name under the bookshelf base directory loaded with Glide. An empty string shows the
		// view without loading anything, and null leaves the background hidden.
		if(BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE!=null) {
			if(BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.startsWith("#"))
				ivBackground.setBackgroundColor(Color.parseColor(BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE));
			else if (!BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE.equals("")){
				glideLib=new GlideLib(mContext);
				glideLib.setTitleImgUrl(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY+File.separator+BookShelfTheme.LOGIN_SCREEN_BACKGROUND_iMAGE);
				glideLib.loadImageInto(ivBackground,this);
			}
			ivBackground.setVisibility(View.VISIBLE);
			ivBackground.startAnimation(fadeInAnimation);
		}
		
		ivInnerheaderImageview = (ImageView)findViewById(R.id.ivHeaderInnerView);
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(PapyrusConst.layoutHeights.getTopBarHeight()-3*PapyrusConst.DISPLAY_DENSITY));
		
		// Bookshelf-type apps take their header from the theme. Other app types use the home
		// component header image and pick the sign-out text colour from the header text
		// brightness: white above 130, black otherwise.
		if(getResources().getString(R.string.curr_app_type).equalsIgnoreCase(getResources().getString(R.string.app_type_book_shelf)))
		{
			BookShelfTheme.SetHeader(ivHeaderBg, ivInnerheaderImageview);
		}
		else
		{
			GlideUtils glideUtils = new GlideUtils();
			glideUtils.setHomeScreenHeader(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(), ivHeaderBg, null);
			if(ColorUtils.getBrightness(HomeComponentProperties.getInstance().getHeaderTextColor()) > 130) {
				tvSignOut.setTextColor(Color.WHITE!=-1? Color.WHITE:Color.parseColor("#ffffff"));
			} else {
				tvSignOut.setTextColor(Color.BLACK!=-1? Color.BLACK:Color.parseColor("#ffffff"));
			}
		}
		
		// Standalone apps hide the terms and privacy links entirely.
		boolean isStandalone = getResources().getString(R.string.curr_app_type).equalsIgnoreCase(getResources().getString(R.string.app_type_stand_alone));
		if(isStandalone)
		{
			findViewById(R.id.llTermsContainer).setVisibility(View.GONE);
		}
		if (!PapyrusConst.IS_STANDALONE_APP && !PapyrusConst.IS_LOGIN_SKIPPED) {
			this.tvSignOut.setVisibility(View.INVISIBLE);
		}

		if (!PapyrusConst.IS_STANDALONE_APP && !PapyrusConst.IS_LOGIN_SKIPPED) {
			this.tvSignOut.setVisibility(View.INVISIBLE);
		}
		// These setId calls must come after every findViewById that uses the layout IDs of these
		// views; from here on the views are reached only through their fields.
		this.toggleFB.setId(this.ID_FACEBOOK);
		this.toggleTwitter.setId(this.ID_TWITTER);
		this.tvSignOut.setId(this.BTN_SIGN_OUT);
		this.tvtermsncondtns.setId(this.BTN_TERMS_AND_CONDITIONS);
		this.tvprivacypolicy.setId(this.BTN_PRIVACY_POLICY);
		this.btndeleteAccount.setId(this.BTN_DELETE_ACCOUNT);
		this.btnSendReport.setId(this.BTN_SEND_REPORT);
		this.btnClearReport.setId(this.BTN_CLEAR_REPORT);
		this.btnBookShelfSetting.setId(this.BTN_BOOKSHELF_SETTING);
		// A single non-cancelable progress dialog is shared by every task on this screen;
		// showDialog replaces its message and hideDialog dismisses it.
		this.pdDialog = new ProgressDialog(mContext);
		this.pdDialog.setCancelable(false);

		this.btnFBLogin = (LoginButton) findViewById(R.id.btnFBLogin);
		// Creates the Facebook and Twitter clients once per screen. The Twitter toggle path
		// replaces mTwitter later, so code holding the old instance would not see the new token.
		this.mFaceBook = new FaceBookExt(getResources().getString(R.string.facebook_api_key));
		this.btnFBLogin.init(BookShelfSocialNetworkSettings.this, mFaceBook, MBConst.FB_PERMS, BookShelfSocialNetworkSettings.this, false);

		this.mTwitter = new TwitterApp(mContext, getResources().getString(R.string.twitter_api_key), getResources().getString(R.string.twitter_api_key_secret));
		this.mTwitter.setListener(new TwitterDialogListener(mTwitter, BookShelfSocialNetworkSettings.this));

		fltopbar.getLayoutParams().height=PapyrusConst.layoutHeights.getTopBarHeight();

		if(PapyrusConst.IS_TABLET){
			
			((RelativeLayout.LayoutParams)((LinearLayout)findViewById(R.id.llayoutcontainer)).getLayoutParams()).setMargins(10, 50, 10, 10);
	    	
		}
		
		this.tvDisplayName.setTextColor(Color.parseColor("#6D41D1"));
		
		if(!isStandalone) {
		llLogo.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
	    	if (BookShelfTheme.SHOW_PAPERTRELL_BRAND!= null && this.ivLogo!=null) {
	    		if(BookShelfTheme.SHOW_PAPERTRELL_BRAND.equalsIgnoreCase("true")) {
	    			this.ivLogo.setVisibility(View.VISIBLE);
	    		} else {
	    			this.ivLogo.setVisibility(View.INVISIBLE);
	    		}
	    	} else if(this.ivLogo!=null) {
	    		this.ivLogo.setVisibility(View.INVISIBLE);
	    	}
		}
		
		//Hiding social network tabs.
		if (mContext.getResources().getBoolean(R.bool.disableSocialLogins)){
			findViewById(R.id.llTwitter).setVisibility(View.GONE);
			findViewById(R.id.llFacebook).setVisibility(View.GONE);
		}
	}

	/**
	 * "-1" is the sentinel for "not connected", set by GetProfileDetailsAsynch and the clear
	 * helpers. Toggles and names are derived from MBConst, so calling this after any connect,
	 * disconnect or failure brings the UI back in line with the stored state.
	 */
	private void configUI()
	{
		toggleFB.setChecked(!MBConst.FB_USER_ID.equals("-1"));
		toggleTwitter.setChecked(!MBConst.T_USER_ID.equals("-1"));
		
		tvFBName.setText((MBConst.FB_USER_NAME.equals("-1")) ? TextUtils.getStringFromRes(mContext, R.string.bs_social_networking_not_signed_in) : MBConst.FB_USER_NAME);
		tvTwitterName.setText((MBConst.T_USER_NAME.equals("-1")) ? TextUtils.getStringFromRes(mContext, R.string.bs_social_networking_not_signed_in): MBConst.T_USER_NAME);

		tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
		tvSettingsEmail.setText(MBConst.MB_EMAIL_ID);
	}
	
	/**
	 * Only the social toggles and the clickable text and buttons are registered here. The
	 * analytics and custom log toggles are handled by the public View-argument methods
	 * onToggleAnalytics and onToggleClicked, which this method does not attach.
	 */
	private void initListener()
	{
		toggleTwitter.setOnClickListener(this.onToggleClickListener);
		toggleFB.setOnClickListener(this.onToggleClickListener);
		tvSignOut.setOnClickListener(this.onClickListener);
		tvDisplayName.setOnClickListener(this.onClickListener);
		tvtermsncondtns.setOnClickListener(this.onClickListener);

		btndeleteAccount.setOnClickListener(this.onClickListener);

		tvprivacypolicy.setOnClickListener(this.onClickListener);
		
		btnSendReport.setOnClickListener(this.onClickListener);
		btnClearReport.setOnClickListener(this.onClickListener);
		btnBookShelfSetting.setOnClickListener(this.onClickListener);
	}

	/**
	 * AboutActivity receives the page to show as "nodeValue": 2 for terms and conditions, 3 for
	 * the privacy policy.
	 */
	private void showAboutPage(int nodeValue) 
	{
		Intent aboutPage = new Intent(mContext, AboutActivity.class);
		aboutPage.putExtra("nodeValue", nodeValue);
		startActivity(aboutPage);
	}

	private void showDialog(String msg)
	{
		pdDialog.setMessage(msg);
		pdDialog.show();
	}

	/**
	 * Posting to the UI thread lets background callbacks, such as the SDK listeners, close the
	 * progress dialog.
	 */
	private final void hideDialog()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				pdDialog.dismiss();
			}
		});
	}
	
	/**
	 * The rename dialog is inflated and built on the first call only and reused after that. Every
	 * call refills the edit field with the name currently shown, so text left from a cancelled
	 * edit does not reappear.
	 */
	private void showAlert()
	{
		if(alert == null)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int deviceHeight = metrics.heightPixels;
			if (!PapyrusConst.IS_TABLET) {
				deviceHeight = deviceHeight / 2;
			}
			int deviceWidth = metrics.widthPixels / 2;
			
			LayoutInflater li = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = li.inflate(R.layout.editdisplayname, null);
			view.findViewById(R.id.txtMessage).setVisibility(View.GONE);
			tvTitle = (PTextView)view.findViewById(R.id.txtTitle);
			etEditeddisplayname = (EditText) view.findViewById(R.id.etDisplayName);
			
			btnDone = (PTextView) view.findViewById(R.id.btnDone);
			btnCancel = (PTextView) view.findViewById(R.id.btnCancel);
			
			btnDone.setTypeFace(10);
			btnCancel.setTypeFace(5);
			tvTitle.setTypeFace(10);
			
			btnDone.setId(this.BTN_DONE);
			btnCancel.setId(this.BTN_CANCEL);
			
			btnDone.setOnClickListener(this.onalertButtonsClicked);
			btnCancel.setOnClickListener(this.onalertButtonsClicked);
			
			AlertDialog.Builder b = new AlertDialog.Builder(mContext);
			b.setView(view);
			
			this.alert = b.create();
		}
		
		etEditeddisplayname.setText(tvDisplayName.getText().toString());
		alert.show();
	}

	private void cancelDialog()
	{
		if (alert != null)
			alert.cancel();
	}

	/**
	 * When offline, the click has already toggled the button, so it is set back to its previous
	 * state and a toast is shown. Returning false tells the caller to do nothing further.
	 */
	private boolean processToggleChange(ToggleButton btnToggle)
	{
		if(Utils.checkNetworkStatus(mContext))
			return true;
		
		btnToggle.setChecked(!btnToggle.isChecked());
		showToast(mContext.getResources().getString(R.string.str_no_network_msg));
		return false;
	}
	
	/**
	 * An ID of "-1" or empty shows the default avatar. With fromFile true the cached
	 * profileFacebook.jpg is loaded; with false the picture is fetched again from its URL.
	 */
	private void setFBProfilePic(boolean fromFile)
	{
		if(MBConst.FB_USER_ID.equals("-1") || MBConst.FB_USER_ID.equals("")){
			setDefaultProfileImage(ivFB);
		} else {
			setImage(ivFB, MBlurbUtils.getFacebookProfileImageUrl(MBConst.FB_USER_ID),fromFile,"profileFacebook.jpg");
		}
	}
	
	private void setTwitterProfilePic(boolean fromFile)
	{
		if(MBConst.T_USER_ID.equals("-1") || MBConst.T_USER_ID.equals("")){
			setDefaultProfileImage(ivTwitter);
		} else {
			setImage(ivTwitter, TwitterSession.getInstance(mContext).getProfileImageUrl(),fromFile,"profileTwitter.jpg");
		}
	}
	
	/**
	 * The URL path only runs when a network is available; offline the image view keeps whatever it
	 * showed before.
	 */
	private void setImage(ImageView imageView, String url,boolean fromFile,String imgName){
			if(fromFile){
				File pictureFile = new File(MBlurbUtils.getProfilePicturePath(mContext, imgName));
					new GlideLib(mContext, pictureFile,0,null).loadImageInto(imageView, this);
			} else {
				if (Utils.checkNetworkStatus(mContext)){
					GlideLib glideLib = new GlideLib(mContext);
					glideLib.setTitleImgUrl(url);
					glideLib.loadImageInto(imageView, this);
				}	
			}
	}
	
	/**
	 * A null bitmap falls back to the default avatar, and a recycled one is ignored so that a dead
	 * bitmap is never drawn.
	 */
	private void setProfileBitmap(Bitmap imgBitmap,ImageView imageView){
		if (imgBitmap == null){
			setDefaultProfileImage(imageView);
		} else if (imgBitmap != null && !imgBitmap.isRecycled())  {
			imageView.setImageBitmap(imgBitmap);
		}
	}
	
	private void setDefaultProfileImage(ImageView profileImage){
		profileImage.setImageDrawable(defaultImage);
	}
	
	private void showToast(String text) 
	{
		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows no alert; it starts the server disconnect for the network chosen by currToggleId, and
	 * an empty name is sent if neither toggle set it. Utils.doExecuteOnExecutor decides whether
	 * the task uses the thread pool or the default serial execute.
	 */
	private void showAlert(final int profileType) 
	{
		String socialNetwork = "";
		if(currToggleId == ID_FACEBOOK)
			socialNetwork = "Facebook";
		else if(currToggleId == ID_TWITTER)
			socialNetwork = "Twitter";
		
		if(Utils.doExecuteOnExecutor()){
			(new SocialDisconnectAsync(profileType, MBConst.MB_EMAIL_ID)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,socialNetwork);
		} else {
			(new SocialDisconnectAsync(profileType, MBConst.MB_EMAIL_ID)).execute(socialNetwork);
		}
	}
	
	/**
	 * loginType is added to the bundle only when the screen is to be shown, while the email is
	 * always passed as "signInUserName".
	 */
	private void showRegisterPage(boolean screen,int loginType,String emailId){
		Intent intentRegister = new Intent(mContext,BookShelfRegister.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("showScreen", screen);
		if (screen){
			bundle.putInt("loginType", loginType);
		}
		bundle.putString("signInUserName", emailId);
		intentRegister.putExtra("bundleExtras", bundle);
		startActivity(intentRegister);
	}
	
	/**
	 * After the SDK login succeeds, a Graph "me" request is made with this activity as the
	 * listener, and the progress dialog stays up until onFBIDRequestComplete or onFBIDRequestError
	 * closes it.
	 */
	@Override
	public void onLoginSuccess(Facebook fb) 
	{
		MBlurbUtils.TrackEvent(MBFlurryParams.SIGNUP_BUTTONS_PG_FB_SUCCESS, "", mContext);
		showDialog("Loading..");
		AsyncFacebookRunner async = new AsyncFacebookRunner(fb);
		async.request("me", new IDRequestListener(mContext, this));
	}
	
	@Override
	public void onFBLoginBtnClicked()
	{
	}

	/**
	 * On failure configUI resets the toggle from MBConst, which unchecks it while no Facebook ID
	 * is stored.
	 */
	@Override
	public void onFBLoginFailed(String error) 
	{
			hideDialog();
			configUI();
	}
	
	/**
	 * Both tasks are started on the UI thread and run concurrently, so the server connect
	 * (loginType 3) and the saved Twitter ID can finish in either order. An empty email is passed
	 * for Twitter.
	 */
	@Override
	public void onTwDialogComplete(String id) 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AsyncTaskExecutor.executeConcurrently(new SocialConnectAsync(MBConst.T_USER_ID,MBConst.T_USER_NAME, "Twitter", MBConst.ACCESS_TOKEN,"", 3), new Void[] {});
				AsyncTaskExecutor.executeConcurrently(new SaveSocialNetworkAsynch(), new String[] { "TwitterId", MBConst.T_USER_ID,MBConst.ACCESS_TOKEN });
				nameUpdated = true;
			}
		});
	}

	@Override
	public void onTwDialogError(String id) 
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				configUI();
			}
		});
	}

	/**
	 * Runs once the "me" request has completed; the connect request uses loginType 2 and includes
	 * the Facebook email, and the Facebook ID is saved alongside.
	 */
	@Override
	public void onFBIDRequestComplete() 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AsyncTaskExecutor.executeConcurrently(new SocialConnectAsync(MBConst.FB_USER_ID,MBConst.FB_USER_NAME, "Facebook", MBConst.ACCESS_TOKEN, MBConst.FB_EMAIL_ID, 2), new Void[] {});
				AsyncTaskExecutor.executeConcurrently(new SaveSocialNetworkAsynch(), new String[] { "FacebookId", MBConst.FB_USER_ID, MBConst.ACCESS_TOKEN });
				nameUpdated = true;
				hideDialog();
			}
		});
	}

	@Override
	public void onFBIDRequestError() 
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				hideDialog();
				configUI();
			}
		});
	}
	
	/**
	 * RESULT_OK is set before super finishes the activity, because the result is only taken into
	 * account if it is set before finishing.
	 */
	@Override
	public void onBackPressed() 
	{
		if (nameUpdated == true)
		{
			setResult(Activity.RESULT_OK);
		}
		super.onBackPressed();
		overridePendingTransition(R.animator.next_activity_in_2,R.animator.current_activity_out_2);
	}
	
	@Override
	protected void onDestroy() 
	{
		// Dismissing the dialogs here keeps them from outliving the destroyed window.
		super.onDestroy();
		if(pdDialog != null)
			pdDialog.dismiss();
		if (alert != null)
			alert.dismiss();
		System.gc();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The analytics session is started and ended with the visible lifetime of the screen, in
		// onStart and onStop.
		PapyrusBaseLibraryActivity.startFlurrySession(this, PapyrusConst.FLURRY_KEY);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Orientation changes are passed to the Twitter and Facebook dialogs only when the app
		// allows rotation.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION == true)
		{
			if(mTwitter!=null)
				mTwitter.onConfigChanged(newConfig.orientation);
			if (mFaceBook != null)
				mFaceBook.onConfigChange(newConfig.orientation);
		}
	}

	/**
	 * Stored values are cleared first so that configUI shows "not signed in" even if logout
	 * throws. The SDK logout runs in the background and unchecks the toggle when it is done; any
	 * exception is only logged, so the UI refresh below always runs.
	 */
	private void disconnectFB()
	{
		MBlurbUtils.clearFaceBookValues(mContext);
		
		try {
				MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_FB_DISCONNECT, "", mContext);
				btnFBLogin.logout();
				if(Utils.doExecuteOnExecutor()){
					(new FacebookLogoutAsynch()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else{
					(new FacebookLogoutAsynch()).execute();
					}
			} catch (Exception e) {e.printStackTrace();	}
		configUI();
		setFBProfilePic(false);
	}
	
	/**
	 * mFaceBook.logout declares IOException, so it runs off the UI thread; the toggle is unchecked
	 * in onPostExecute once the call has returned.
	 */
	private class FacebookLogoutAsynch extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mFaceBook.logout(mContext);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			toggleFB.setChecked(false);
		}
	}

	/**
	 * A purely local disconnect: the token is reset, the stored values are cleared and the UI
	 * falls back to the default avatar and an unchecked toggle, with no network call.
	 */
	private void disconnectTwitter()
	{
		MBlurbUtils.TrackEvent(MBFlurryParams.SETTINGS_T_DISCONNECT, "", mContext);
		mTwitter.resetAccessToken();
		MBlurbUtils.clearTwitterValues(mContext);
		configUI();
		setTwitterProfilePic(false);
		toggleTwitter.setChecked(false);
	}

	/**
	 * Sets the global tracking flag, logs an enabled or disabled event with the access token to
	 * both analytics and tag manager, and then persists the preference.
	 */
	public void onToggleAnalytics(View v) 
	{
		boolean on = ((ToggleButton) v).isChecked();
		GoogleAnalyticsTracking gaTracking = new GoogleAnalyticsTracking(mContext);
		GoogleTagManager gtManager = new GoogleTagManager(mContext);
		if (on)
		{
			toggleAnalytics.setChecked(true);
			PapyrusConst.GOOGLE_SET_USER_TRACKING=true;
			gaTracking.setAnalyticsParameters("UserSetting", "USER_TRACKING", "ENABLED GOOGLE USER TRACKING", "", 0l, MBConst.ACCESS_TOKEN);
			gtManager.pushEvent("ENABLED GOOGLE USER TRACKING");
			
		} else {
			toggleAnalytics.setChecked(false);
			PapyrusConst.GOOGLE_SET_USER_TRACKING=false;
			gaTracking.setAnalyticsParameters("UserSetting", "USER_TRACKING", "DISABLED GOOGLE USER TRACKING", "", 0l, MBConst.ACCESS_TOKEN);
			gtManager.pushEvent("DISABLED GOOGLE USER TRACKING");
		}
		Utils.setGoogleTrackingStatusPreferences(mContext);
		

	}
	
	/**
	 * Turning logging on creates the log file, writes a start marker, starts the file listing and
	 * shows the report panel. Turning it off deletes only the custom log file, not the other log
	 * files that clear report removes, and resets the volume-key counter.
	 */
	public void onToggleClicked(View v) 
	{
		boolean on = ((ToggleButton) v).isChecked();
		if (on) {
			CustomLog.createCustomLogFile();
			btnSendReport.setEnabled(true);
			CustomLog.writeCustomLog("***** LOG STARTS ******");
			CustomLog.startListingFiles(mContext);
			llCustomLog.setVisibility(View.VISIBLE);

		} else {
			count = 2;
			btnBookShelfSetting.setVisibility(View.INVISIBLE);
			llCustomLog.setVisibility(View.GONE);
			CustomLog.deleteCustomLogFile();
		}
	}
	
	/**
	 * Runs on a plain thread because it exports the database and writes a zip. The message starts
	 * as "Connectivity Error", but the three SDK branches cover every API level and build the same
	 * device report, so it is always replaced.
	 */
	public void sendLogAsEmail() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				ArrayList<String> listFiles = new ArrayList<String>();
				String message = "Connectivity Error";
				String subject = "Report " + PapyrusConst.BOOK_SHELF_NAME + " - " + android.os.Build.MANUFACTURER + " - " + android.os.Build.MODEL;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					message = "\n\n Manufacturer :" + Build.MANUFACTURER + "\n\n Device Model : " + Build.MODEL + "\n\n ID : " + Build.ID + "\n\n Display : " + Build.DISPLAY + "\n\n Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT + "\n\n Build.VERSION.RELEASE : "
							+ Build.VERSION.RELEASE + "\n\n Build.VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL + "\n\n Build.VERSION.HOST : " + Build.HOST + "\n\n Build.VERSION.BRAND : " + Build.BRAND + "\n\n Total Device Ram : " + Utils.getTotalRam(mContext)
							+ "\n\n Total Internal Storage : " + Utils.getTotalInternalMemorySize() + "\n\n Available Internal Storage : " + Utils.getAvailableInternalMemorySize() + "\n\n Total External Storage : " + Utils.getTotalExternalMemorySize()
							+ "\n\n Available External Storage : " + Utils.getAvailableExternalMemorySize() + "\n\n Build.VERSION.HOST : " + Build.HOST;
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					message = "\n\n Manufacturer :" + Build.MANUFACTURER + "\n\n Device Model : " + Build.MODEL + "\n\n ID : " + Build.ID + "\n\n Display : " + Build.DISPLAY + "\n\n Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT + "\n\n Build.VERSION.RELEASE : "
							+ Build.VERSION.RELEASE + "\n\n Build.VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL + "\n\n Build.VERSION.HOST : " + Build.HOST + "\n\n Build.VERSION.BRAND : " + Build.BRAND + "\n\n Total Device Ram : " + Utils.getTotalRam(mContext)
							+ "\n\n Total Internal Storage : " + Utils.getTotalInternalMemorySize() + "\n\n Available Internal Storage : " + Utils.getAvailableInternalMemorySize() + "\n\n Total External Storage : " + Utils.getTotalExternalMemorySize() + "\n\n Available External Storage : "
							+ Utils.getAvailableExternalMemorySize() + "\n\n Build.VERSION.HOST : " + Build.HOST;
				} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					message = "\n\n Manufacturer :" + Build.MANUFACTURER + "\n\n Device Model : " + Build.MODEL + "\n\n ID : " + Build.ID + "\n\n Display : " + Build.DISPLAY + "\n\n Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT + "\n\n Build.VERSION.RELEASE : "
							+ Build.VERSION.RELEASE + "\n\n Build.VERSION.INCREMENTAL : " + Build.VERSION.INCREMENTAL + "\n\n Build.VERSION.HOST : " + Build.HOST + "\n\n Build.VERSION.BRAND : " + Build.BRAND + "\n\n Total Device Ram : " + Utils.getTotalRam(mContext)
							+ "\n\n Total Internal Storage : " + Utils.getTotalInternalMemorySize() + "\n\n Available Internal Storage : " + Utils.getAvailableInternalMemorySize() + "\n\n Total External Storage : " + Utils.getTotalExternalMemorySize() + "\n\n Available External Storage : "
							+ Utils.getAvailableExternalMemorySize() + "\n\n Build.VERSION.HOST : " + Build.HOST;
				}

				// The email intent is started only when the log file exists and is readable;
				// otherwise the thread ends with no visible result.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@bookapp.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.setType("application/zip");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				File f = new File(Environment.getExternalStorageDirectory() + "/TrellLog.txt");
				if (f.exists() && f.canRead()) {

					// The database is exported first so that its backup file can be added to the
					// zip when it exists; the zip then holds the log and, if present, the database
					// backup.
					exportDbToSdCard();
					listFiles.add(Environment.getExternalStorageDirectory() + "/TrellLog.txt");
					if (new File(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db")).exists()) {
						listFiles.add(FileUtils.getSDCardPathWithoutChecksumOf("PapyrusDb_backup.db"));
					}

					zipContents(listFiles, Environment.getExternalStorageDirectory() + "/TrellLog.zip");

					// The attachment URI comes from Utils.getFileUri for the zip just written.
					emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Utils.getFileUri(mContext,Environment.getExternalStorageDirectory() + "/TrellLog.zip"));
					startActivity(emailIntent);
				}
			}
		}).start();

	}
	
	private void exportDbToSdCard() {
		DatabaseHelper.exportDbToPath(mContext);
	}
	
	/**
	 * Each file is copied in 2048-byte chunks into an entry named after the part after the last
	 * "/", so "/storage/x/TrellLog.txt" becomes "TrellLog.txt". Any exception is only printed, and
	 * the zip may then be incomplete.
	 */
	private void zipContents(ArrayList<String> _files, String zipFileName) {
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipFileName);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[2048];

			for (int i = 0; i < _files.size(); i++) {
				FileInputStream fi = new FileInputStream(_files.get(i));
				origin = new BufferedInputStream(fi, 2048);
				ZipEntry entry = new ZipEntry(_files.get(i).substring(
						_files.get(i).lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				// This local count shadows the volume-key counter field; it only holds the number
				// of bytes read.
				int count;
				while ((count = origin.read(data, 0, 2048)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Repeated volume key presses reveal the hidden server settings button.
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		// Volume up is counted when the key is released and volume down when it is pressed, so one
		// press of either key counts once. Both keys are consumed by returning true, so the system
		// volume does not change on this screen.
		int action = event.getAction();
	    int keyCode = event.getKeyCode();
		switch (keyCode) 
		{
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP) 
			{
				if (this.count > 0) 
				{
					this.count--;
				} else 
				{
					btnBookShelfSetting.setVisibility(View.VISIBLE);
				}
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) 
			{
				if (this.count > 0) 
				{
					this.count--;
				} else 
				{
					btnBookShelfSetting.setVisibility(View.VISIBLE);
				}
			}
			return true;
		default:
			return super.dispatchKeyEvent(event);
		}
	}

	/**
	 * Returns "true" on success and an error text otherwise: a null response gives a generic
	 * message, and an empty or "failed" Status gives the server Message. On failure the stored
	 * display name is blanked, a toast is shown and the rename dialog stays open.
	 */
	private class UpdateDisplayNameAsynch extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			InputStream response = SocialLayer.updateDisplayName(editedDisplayName, MBConst.ACCESS_TOKEN);
			if (response == null)
				return "Some error occured!";
			else
			{
				// The returned array follows the order of the requested node names: [0]
				// StatusCode, [1] Status, [2] Message.
				String result[] = XMLUtils.getDocNodeValue(response, new String[] { "StatusCode", "Status", "Message" }, false);
				if (result[1].equals("") || result[1].equals("failed"))
					return result[2];
			}
			return "true";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			hideDialog();

			if (result.equals("true"))
			{
				MBConst.MB_DISPLAY_NAME = editedDisplayName;
				tvDisplayName.setText(editedDisplayName);
				cancelDialog();
				nameUpdated = true;
			}
			else
			{
				MBConst.MB_DISPLAY_NAME = "";
				showToast(result);
			}
		}
	}
	
	/**
	 * Every profile and social field is reset to "-1" before the request, so if the request or
	 * parsing fails the screen shows "not connected". Each Connected entry fills the Facebook or
	 * Twitter fields; other networks are ignored, and a later entry for the same network
	 * overwrites an earlier one.
	 */
	private class GetProfileDetailsAsynch extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... params)
		{
			MBConst.MB_DISPLAY_NAME = "-1";
			MBConst.MB_EMAIL_ID = "-1";
			
			MBConst.T_USER_ID = "-1";
			MBConst.T_USER_NAME = "-1";
			MBConst.T_EMAIL_ID = "-1";
			
			MBConst.FB_USER_ID = "-1";
			MBConst.FB_USER_NAME = "-1";
			MBConst.FB_EMAIL_ID = "-1";
			
			InputStream response = SocialLayer.getUserProfileDetails(MBConst.ACCESS_TOKEN);

			if (response != null)
			{
				SAXReader reader = new SAXReader();
				try
				{
					Document document = reader.read(response);
					if(document != null)
					{
						// DisplayName fills the display name and UserName fills the email; a
						// missing node leaves the "-1" value.
						if (document.selectSingleNode("//DisplayName") != null)
							MBConst.MB_DISPLAY_NAME = document.selectSingleNode("//DisplayName").getText();
						if (document.selectSingleNode("//UserName") != null)
							MBConst.MB_EMAIL_ID = document.selectSingleNode("//UserName").getText();
					}

					Node settings = document.selectSingleNode("//Settings");
					if(settings != null)
					{
						@SuppressWarnings("unchecked")
						List<Node> list = settings.selectNodes("Connected");
						for (int i = 0; i < list.size(); i++)
						{
							Node temp = list.get(i);
							// ScreenName and EmailId are optional and default to "", while
							// SocialNetwork and SocialNetworkUserId are read without a null check.
							String socialNetworkType = temp.selectSingleNode("SocialNetwork/text()").getText().toLowerCase();
							String socialNetworkUserId = temp.selectSingleNode("SocialNetworkUserId/text()").getText();
							Node screenNameNode = temp.selectSingleNode("ScreenName/text()");
							Node emailIDNode = temp.selectSingleNode("EmailId/text()");
							String emailId = "";
							String screenName = "";
							if (emailIDNode != null)
								emailId = temp.selectSingleNode("EmailId/text()").getText();
							if (screenNameNode != null)
								screenName = temp.selectSingleNode("ScreenName/text()").getText();

							if (socialNetworkType.equalsIgnoreCase("twitter"))
							{
								MBConst.T_USER_ID = socialNetworkUserId;
								MBConst.T_USER_NAME = screenName;
								MBConst.T_EMAIL_ID = emailId;
							}
							else if (socialNetworkType.equalsIgnoreCase("facebook"))
							{
								MBConst.FB_USER_ID = socialNetworkUserId;
								MBConst.FB_USER_NAME = screenName;
								MBConst.FB_EMAIL_ID = emailId;
							}
						}
					}

					document.selectSingleNode("//Value");
				}
				catch (DocumentException e) 
				{
					e.printStackTrace();
				}
				// The stream is closed whether or not parsing succeeded.
				try 
				{
					response.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}

			return null;
		}

		/**
		 * Pictures are loaded from the cached files (fromFile true), and the spinner shown since
		 * onCreate is hidden.
		 */
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
			configUI();
			setFBProfilePic(true);
			setTwitterProfilePic(true);
			pdloader.setVisibility(View.GONE);
		}
	}

	/**
	 * Registers a social account with the server. StatusCode "1" is handled as a refused
	 * connection: the matching local session is cleared in the background and the server Title and
	 * Message are shown. Any other code refreshes the profile picture from its URL and ends an
	 * automatic connect by finishing the screen.
	 */
	private class SocialConnectAsync extends AsyncTask<Void, Void, String[]> 
	{
		private String userID = "";
		private String displayName = "";
		private String socialNetworkType = "";
		private String accesstoken = "";
		private String emailID = "";
		private int loginType =0;

		public SocialConnectAsync(String userID, String displayName, String socialNetworkType, String accesstoken,String emailID,int loginType) 
		{
			this.userID = userID;
			this.displayName = displayName;
			this.socialNetworkType = socialNetworkType;
			this.accesstoken = accesstoken;
			this.emailID = emailID;
			this.loginType = loginType;
			
		}

		@Override
		protected String[] doInBackground(Void... text)
		{
			// This local shadows the displayName field. The server receives "email:name", for
			// example ":reader" for Twitter, where the email is empty.
			String displayName = this.emailID+":"+this.displayName;
			InputStream response = SocialLayer.userConnect(this.userID,displayName,this.socialNetworkType, MBConst.ACCESS_TOKEN);
			String result[] = XMLUtils.getDocNodeValue(response, new String[] { "StatusCode", "Status","Message","Title" }, false);
			if (result[0].equals("1"))
			{
				// loginType 3 is Twitter and 2 is Facebook, as passed by onTwDialogComplete and
				// onFBIDRequestComplete.
				if (this.loginType == 3) {
					mTwitter.resetAccessToken();
					MBlurbUtils.clearTwitterValues(mContext);
				} else if (this.loginType == 2) {
					btnFBLogin.logout();
					try {

						MBlurbUtils.clearFaceBookValues(mContext);
						mFaceBook.logout(mContext);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		return result;
		}

		@Override
		protected void onPostExecute(String[] result)
		{
			super.onPostExecute(result);
			
			if (result[0].equals("1")) {
				new ShowMessage(mContext,result[3], result[2]).show();
			} else {
				if(autoLogin ==AUTO_LOGIN_TWITTER || autoLogin ==AUTO_LOGIN_FACEBOOK){
					finish();
				}
				if(this.loginType ==2){
					setFBProfilePic(false);
				} else if(this.loginType ==3){
					setTwitterProfilePic(false);
				}
			}
			configUI();
		}
	}
	
	/**
	 * Sets a password so that a social account can be disconnected. The password is encrypted with
	 * TextUtils.getEncryptedData before sending, and the result is null if the call throws or
	 * returns no stream. Only a "success" Status goes on to the local disconnect; otherwise the
	 * toggle stays as it was.
	 */
	private class SetPasswordAsync extends AsyncTask<String, Void, String[]>
	{
		private String newchangedPassword ="";
		private String socialnetworktype ="";
		private int networkTypeID;
		private String emailID = "";
		
		public SetPasswordAsync(String emailID,String password, String socialnetwork, int networkTypeToDisconnect ) 
		{
			this.newchangedPassword =  password;
			this.socialnetworktype = socialnetwork;
			this.networkTypeID = networkTypeToDisconnect;
			this.emailID = emailID;
		}

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			showDialog("Setting Password...");
		}
		
		@Override
		protected String[] doInBackground(String... params) 
		{
			InputStream inputStream = null;
			String returnValue[] = null;
			try {
				inputStream = SocialLayer.setpassword(this.emailID,TextUtils.getEncryptedData(this.newchangedPassword), this.socialnetworktype, MBConst.ACCESS_TOKEN);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(inputStream!=null)
				returnValue =XMLUtils.getDocNodeValue(inputStream, new String[] { "StatusCode", "Status", "Value",	"Message" }, false)
				;
			return returnValue;
		}
		
		@Override
		protected void onPostExecute(String[] result) 
		{
			super.onPostExecute(result);
			hideDialog();
			// The set-password dialog is closed here, whether or not the request succeeded.
			if (dialogChangePassword != null) {
				dialogChangePassword.dismiss();
			}

			if (result != null && result[1].equalsIgnoreCase("success")) {
				if (this.networkTypeID == ID_TWITTER) {
					disconnectTwitter();
				} else if (this.networkTypeID == ID_FACEBOOK) {
					disconnectFB();
				}
			}
		}
	}
	
	/**
	 * Saves a social ID with the server; credentials are [key name, user ID, access token].
	 * onPreExecute and onPostExecute already run on the UI thread, so runOnUiThread simply runs
	 * their code right away.
	 */
	private class SaveSocialNetworkAsynch extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hideDialog();
				}
			});
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showDialog("Loading...");
				}
			});
		}

		@Override
		protected Void doInBackground(String... credentials)
		{
			SocialLayer.saveSocialNetworkId(credentials[0], credentials[1], credentials[2]);
			return null;
		}
	}
	
	/**
	 * Asks the server to disconnect one network. The array is [StatusCode, Status, Value, Message,
	 * Title]. A null stream means the progress dialog is only hidden and nothing else changes.
	 */
	private class SocialDisconnectAsync extends AsyncTask<String, Void, String[]>
	{
		private String emailID = "";
		private int networkTypeId = 0;

		public SocialDisconnectAsync(int networkType, String emailID) 
		{
			this.networkTypeId = networkType;
			this.emailID = emailID;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("Disconnecting...");
		}
		
		@Override
		protected String[] doInBackground(String... params) 
		{
			socialnetworktype = params[0];
			InputStream is = SocialLayer.disconnectSocialNetwork(socialnetworktype, MBConst.ACCESS_TOKEN);

			if (is != null)
			{
				String returnValue[] = XMLUtils.getDocNodeValue(is, new String[] { "StatusCode", "Status", "Value",	"Message", "Title" }, false)
				;
				return returnValue;
			}
			return null;
		}
        
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			hideDialog();

			if (result == null)
				return;
			
			// "success" disconnects locally. The other condition reduces to both Status and Value
			// being non-empty: Status "failed" with Value "setpassword" opens the password dialog,
			// while an empty Status does nothing.
			if (result[1].equalsIgnoreCase("success"))
			{
				if (this.networkTypeId == ID_TWITTER) {
					disconnectTwitter();
				} else if (this.networkTypeId == ID_FACEBOOK) {
					disconnectFB();
				}
			} else if ((!result[1].equals("") || result[1].equalsIgnoreCase("failed"))
					&& (!result[2].equals("") || result[2].equalsIgnoreCase("setpassword")))
			{
				// The server Title replaces the default heading when it is non-empty, and Message
				// becomes the dialog text.
				String title = "Set a Password";
				if (!result[4].equals(""))
					title = result[4];
				dialogChangePassword = new BookShelfChangePassword(mContext, title, result[3], this.emailID, new BookShelfChangePassword.ChangePasswordListener() {

					@Override
					public void onBtnCancelClick(
							String changedPassword) {
						// Cancelling means no disconnect happened, so the toggle the user
						// unchecked is checked again.
						if (networkTypeId == ID_TWITTER) {
							toggleTwitter.setChecked(true);
						} else if (networkTypeId == ID_FACEBOOK) {
							toggleFB.setChecked(true);
						}

					}

					@Override
					public boolean onBtnDoneClick(
							String changedPassword, String emailID) {
						if(Utils.doExecuteOnExecutor()){
						(new SetPasswordAsync(emailID, changedPassword, socialnetworktype,networkTypeId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
						} else {
						(new SetPasswordAsync(emailID, changedPassword, socialnetworktype,networkTypeId)).execute( new String[]{});
						}
						// The dialog is dismissed by SetPasswordAsync.onPostExecute, not here.
						return false;
					}

				});
				dialogChangePassword.show();
			}
		}
		
	}

	/**
	 * Deletes the account on the server. This mContext field shadows the activity's own, though
	 * the same activity is passed in.
	 */
	private class SubmitDelete extends AsyncTask<String, Void, String[]>
	{
		private Context mContext;
		private String _password = "";
		
		public SubmitDelete(Context mContext,String password) 
		{
			this.mContext = mContext;
			this._password = password;
		}
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			showDialog("Deleting..");
		}

		@Override
		protected String[] doInBackground(String... arg0) 
		{
			return MBlurbUtils.deleteAccount(mContext,MBConst.ACCESS_TOKEN,MBConst.MB_EMAIL_ID,_password);
		}
		
		@Override
		protected void onPostExecute(String[] arrResult) 
		{
			super.onPostExecute(arrResult);
			// StatusCode "1" with Status "success" shows the server message. For non-standalone
			// apps it deletes the base directory, clears the previous user's data when a different
			// user is signed in, and calls CustomBookShelfUtils.logoutUser by reflection. A
			// reflection failure is only logged, and it skips finishActivity because that call
			// sits inside the same try.
			if(arrResult[0].equalsIgnoreCase("1") && arrResult[1].equalsIgnoreCase("success"))
			{
				CustomToast.makeText(mContext, arrResult[2].toString(), Toast.LENGTH_SHORT).show();
				// The current credentials string is compared with the saved
				// "Previous_user_details"; when they match, the previous user's shelf data is
				// kept.
				boolean isSamePreviousUser = MBConst.MB_USERNAME_PASSWORD.equals(Utils.getDetails(mContext, "Previous_user_details",""));
				try
				{
					File file=new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY);
					if (!PapyrusConst.IS_STANDALONE_APP) {
						if (file.exists()) {
							FileUtils.deleteDirectory(file);
						}

						if (MBComponent.baseLibraryActivity!=null && !isSamePreviousUser) {
							Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps, MBComponent.baseLibraryActivity);
						}
						Class<?>	cls=Class.forName("net.dravafen.papertrell.bookshelf.CustomBookShelfUtils");
						Object method = cls.getDeclaredMethod("logoutUser",Context.class).invoke(null, mContext);
						RESTART_ACTIVITY = true;
					}
					finishActivity();
				} catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				} catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				} catch (IllegalAccessException e)
				{
					e.printStackTrace();
				} catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				
			}
			// StatusCode "0" closes the delete dialog and shows the server message; the progress
			// dialog is always hidden afterwards.
			if(arrResult[0].equalsIgnoreCase("0"))
			{
				dialog.dismiss();
				CustomToast.makeText(mContext, arrResult[2].toString(), Toast.LENGTH_LONG).show();
			}
			hideDialog();
		}
	}

	/**
	 * Replaced each time showDeleteAlert runs; submitDelete reads the password from deleteEditText
	 * and SubmitDelete dismisses dialog.
	 */
	public EditText deleteEditText;
	public Dialog dialog;
	
	/**
	 * Builds a new dialog with a transparent window background on every call. The close icon only
	 * dismisses it, and submit starts the delete.
	 */
	private void showDeleteAlert(){
		
		LayoutInflater li = LayoutInflater.from(mContext);
		View view = li.inflate(R.layout.custom_delete_account, null,false);
		final ImageView ivClose = (ImageView) view.findViewById(R.id.close_image);
		final Button submit = (Button) view.findViewById(R.id.btnDelete);
		deleteEditText = (EditText) view.findViewById(R.id.etPassword);
		dialog = new Dialog(BookShelfSocialNetworkSettings.this);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(view);
		dialog.show();
		ivClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});

		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitDelete();
			}

		});
		
	}
	
	/**
	 * Reads the trimmed password, or "" if the field is missing, and refuses with a toast when
	 * offline. Otherwise SubmitDelete is started on the pool or serially, as
	 * Utils.doExecuteOnExecutor decides.
	 */
	private void submitDelete(){
		
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				String strPassword = "";
				if (deleteEditText != null)
				{
					strPassword = deleteEditText.getText().toString().trim();
				}
				if(!Utils.checkNetworkStatus(mContext))
				{
					showToast(mContext.getResources().getString(R.string.str_no_network_msg));
				}
				else
				{
				if(Utils.doExecuteOnExecutor()){
					(new SubmitDelete(mContext, strPassword)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{});
				} else	{
					(new SubmitDelete(mContext, strPassword)).execute(new String[]{});
				}
				}
			}
		});
		
	}
	
	/**
	 * Resets the newsletter flags in the "<package>.newsletter" preferences so the prompt can be
	 * shown again. With RESTART_ACTIVITY set, the store activity is launched from the application
	 * context and this screen is not finished here; otherwise the same logout as sign-out runs and
	 * the screen closes.
	 */
	private void finishActivity()
	{
		SharedPreferences preferenceNewsLetterDetails = mContext.getSharedPreferences(mContext.getPackageName() + ".newsletter", Context.MODE_PRIVATE);
		SharedPreferences.Editor newsLetterEditDetails = preferenceNewsLetterDetails.edit();
		newsLetterEditDetails.putBoolean("News_Letter_SignedUp", false);
		newsLetterEditDetails.putBoolean("ALREADY_SHOWN_NEWSLETTER", false);
		newsLetterEditDetails.commit();
		
		if (RESTART_ACTIVITY)
			PapyrusBaseLibraryActivity.startActivityWithClassName(mContext.getApplicationContext(), "net.dravafen.papertrell.bookshelf.BookStoreActivity", null);
		else
		{		
			MBConst.IS_LOGGED_IN = false;
			MBlurbUtils.clearSocialnetworkValus(mContext);
			MBlurbUtils.clearProfileSharedPref(mContext);
			MBConst.ACCESS_TOKEN = "-1";
			MBConst.IS_STATS_ACCESS_TOKEN = true;
			MBConst.MB_USERNAME_PASSWORD = "";
			MBlurbUtils.updateUserSharedpref(BookShelfSocialNetworkSettings.this,MBConst.MB_USERNAME_PASSWORD);
			MBlurbUtils.updateAccessToken();
			setResult(Activity.RESULT_OK);
			finish();
			overridePendingTransition(R.animator.next_activity_in_2,R.animator.current_activity_out_2);
		}
	}

	//Code for Glide
	@Override
	public void onLoadingStarted() {

	}

	/**
	 * The Glide callbacks are left empty; nothing on this screen reacts to a load starting,
	 * failing or completing.
	 */
	@Override
	public void onLoadingFailed(GlideException failedReason, Object model, Target<Bitmap> target, boolean isFirstResource,ImageView imageView) {
	}

	@Override
	public void onLoadingComplete(Bitmap imgBitmap, final int imgWidth,	final int imgHeight) {
	}
}
