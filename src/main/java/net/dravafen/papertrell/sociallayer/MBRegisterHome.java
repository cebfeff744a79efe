/*
 * Drives the screen where a device user picks or confirms a display name before a social action
 * runs, or signs in through Facebook, Twitter or a separate register screen. onCreate wires the
 * views and then reads the launching intent. If no display name was passed, a background task
 * fetches the device's users from the social layer and fills in the first name found, or a random
 * one. Skip then registers a new or edited name, logs in the existing user by ID, or goes straight
 * to the pending action, which DoActionAsynch performs before the screen closes. Login state,
 * tokens and user IDs live in static MBConst fields, which this class both reads and writes.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.FacebookListener;
import net.dravafen.papertrell.fbshare.IDRequestListener;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MBRegisterHome extends MBBaseRegister implements View.OnClickListener, LoginButton.FBLoginListener,
		FacebookListener, TwitterListener {

	private final int BTN_FACEBOOK = 1;

	private final int BTN_TWITTER = 1;

	/**
	 * Also compared against doActionAfterSignIn in displayUserName, where the value 2 hides the
	 * skip row.
	 */
	private final int BTN_SIGN_IN = 2;
	private final int BTN_SIGN_UP = 3;
	private final int BTN_SKIP = 4;

	/**
	 * Set by GetUserNameAsynch when no usable name came back and a random one was generated;
	 * onSkip then registers without asking.
	 */
	private boolean isNewDisplayName = false;

	/**
	 * Set once onSkip starts registering or logging in; it makes finishActivity report RESULT_OK
	 * and stops onSkip's second branch.
	 */
	private boolean registeringUser = false;

	private FaceBookExt mFaceBook;
	private GlideLib glideLib;
	private Context mContext;
	private Button btnTwitter, btnSignUp;
	private TextView tvSignIn, tvSkip;
	private FrameLayout flTopBar;
	private ImageView ivHeader, ivBG;
	private String currUserName = "";

	public static final String INSTANCE_ID_KEY = "instanceIdKey";

	public static final String COMMENT_STRING_EXTRA = "commentStringExtra";

	/**
	 * Action code from the intent, -1 for none; doAction treats 2 as the comment action.
	 */
	private int doActionAfterSignIn = -1;

	private boolean hideSkip = false;

	private String instanceId, instanceParentId, commentId;

	private String contextName;

	private String commentExtra = "";

	/**
	 * First user returned by getUsersList, written on the background thread; onSkip logs in with
	 * its ID when the name is unchanged.
	 */
	private UserListData selectedUserData = null;

	private TwitterApp mTwitter = null;

	public static final String HIDE_SKIP = "";

	private ProgressDialog pdDialog;

	private AlertDialog.Builder alert_box = null;

	public static final String IS_EVERYONE_KEY = "isEveryOne";

	public static final String ACTION_TYPE = "";

	public static final String DO_ACTION_AFTER_SIGN_KEY = "doAction";

	public static final String DISPLAY_NAME_KEY = "userName";

	private boolean isEveryOne;

	private LoginButton btnFB;

	private EditText etDisplayName;

	/**
	 * Name shown when the screen opened, taken from the intent or the fetched list; onSkip
	 * compares the edited text against it case-insensitively.
	 */
	private String oldDisplayname;

	/**
	 * Every outcome, including a failed comment post, reports RESULT_OK and closes the screen.
	 */
	private DoActionListener actionListener = new DoActionListener() {

		@Override
		public void onLovePostExecute() {
			setResult(RESULT_OK);
			finishActivity();
		}

		@Override
		public void onLikePostExecute() {
			setResult(RESULT_OK);
			finishActivity();
		}

		@Override
		public void onCommentPosted(boolean isSuccess) {
			setResult(RESULT_OK);
			finishActivity();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity is closed instead of restored, so the intent-driven flow only runs
		// on a fresh launch.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.mb_register_home);


		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());
		// init must run first, because the later steps use the views and mContext it sets.
		init();
		displayUserName();
		configUI();
		setTextLinks();
		initListener();
	}

	private void initListener() {
		tvSignIn.setOnClickListener(this);
		tvSkip.setOnClickListener(this);
		btnSignUp.setOnClickListener(this);
		btnTwitter.setOnClickListener(this);

	}

	private void init() {
		mContext = this;
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		etDisplayName = (EditText) findViewById(R.id.etUsername);
		tvSkip = (TextView) findViewById(R.id.tvskip);
		btnSignUp = (Button) findViewById(R.id.btnSignUp);
		ivHeader = (ImageView) findViewById(R.id.img_header_bg);
		ivBG = (ImageView) findViewById(R.id.img_background);
		flTopBar = (FrameLayout) findViewById(R.id.fl_top_bar);
		btnFB = (LoginButton) findViewById(R.id.btnFb);
		btnTwitter = (Button) findViewById(R.id.btnTwitter);
		tvSignIn = (TextView) findViewById(R.id.tvSignIn);

		// Replacing the layout IDs with the BTN_ constants lets onClick switch on them; the
		// Facebook button gets no such ID and reports through the listener passed to btnFB.init.
		btnTwitter.setId(BTN_TWITTER);
		btnSignUp.setId(BTN_SIGN_UP);
		tvSignIn.setId(BTN_SIGN_IN);
		tvSkip.setId(BTN_SKIP);

		// With social logins disabled, mFaceBook stays null.
		if (getResources().getBoolean(R.bool.disableSocialLogins)) {
			findViewById(R.id.tvTopLable).setVisibility(View.INVISIBLE);
			btnFB.setVisibility(View.GONE);
			btnTwitter.setVisibility(View.GONE);
			findViewById(R.id.tv_or).setVisibility(View.GONE);

		} else {
			mFaceBook = new FaceBookExt(getResources().getString(R.string.facebook_api_key));
			btnFB.init(MBRegisterHome.this, mFaceBook, MBConst.FB_PERMS, this, true);
		}

		contextName = getIntent().getStringExtra("contextName");

	}

	private void displayUserName() {
		String displayName;
		Intent intent = getIntent();
		displayName = intent.getStringExtra(DISPLAY_NAME_KEY);

		doActionAfterSignIn = intent.getIntExtra(DO_ACTION_AFTER_SIGN_KEY, -1);

		hideSkip = intent.getBooleanExtra(HIDE_SKIP, false);

		commentExtra = intent.getStringExtra(COMMENT_STRING_EXTRA);
		instanceId = intent.getStringExtra("instnaceId");
		instanceParentId = intent.getStringExtra("instanceParentId");
		commentId = intent.getStringExtra("commentId");
		isEveryOne = intent.getBooleanExtra(IS_EVERYONE_KEY, true);

		// With no name in the intent, a spinner shows while GetUserNameAsynch fetches one, and
		// oldDisplayname is only set once that task has run.
		if (displayName == null) {
			showDialog(mContext.getResources().getString(R.string.str_please_wait), "");
			new GetUserNameAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			oldDisplayname = displayName;
			etDisplayName.setText(displayName);
		}

		// The skip row is hidden when the intent asks for it or when the requested action code
		// equals BTN_SIGN_IN (2).
		if (doActionAfterSignIn == BTN_SIGN_IN || hideSkip) {
			findViewById(R.id.llSkip).setVisibility(View.GONE);
			findViewById(R.id.tv_papertrell_text_1).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.llSkip).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_papertrell_text_1).setVisibility(View.GONE);
		}

	}

	private void showAlert() {

		// The builder is made once and reused; only the message is refreshed, so it always names
		// the current oldDisplayname.
		if (alert_box == null) {
			alert_box = new AlertDialog.Builder(mContext);
			alert_box.setTitle("papertrell");
			alert_box.setIcon(getResources().getDrawable(R.drawable.icon));
			alert_box.setPositiveButton(mContext.getResources().getString(R.string.str_yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming registers the name that was typed when Skip was pressed.
							registerUser(currUserName);
						}
					});
			alert_box.setNegativeButton(mContext.getResources().getString(R.string.str_no),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		alert_box.setMessage("You have Likes & Comments associated with '" + oldDisplayname
				+ "'. Do you want to create a new user?");
		alert_box.show();
	}

	private ArrayList<UserListData> getUsersList() {
		InputStream response;
		ArrayList<UserListData> userIDs = new ArrayList<UserListData>();

		// Without a network the list is empty, which GetUserNameAsynch treats as no existing user.
		if (!Utils.checkNetworkStatus(mContext))
			return userIDs;

		response = SocialLayer.getUsers(PapyrusConst.DEVICE_UNITQUE_ID);

		if (response != null) {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// Refusing DOCTYPE declarations keeps the parser from reading external entities; a
				// parser lacking the feature just proceeds without it.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// parser does not support this feature
			}
			DocumentBuilder dBuilder;
			try {
				dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(response);
				// Only the first UserValues element is read; each of its children is one user,
				// whose own children are name/value nodes.
				Node nodeUserValues = doc.getElementsByTagName("UserValues").item(0);
				NodeList nodeListUser = nodeUserValues.getChildNodes();

				for (int i = 0; i < nodeListUser.getLength(); i++) {
					Node nodeUser = nodeListUser.item(i);
					NodeList user = nodeUser.getChildNodes();
					String userName = null;
					String userId = null;
					for (int j = 0; j < user.getLength(); j++) {
						Node node = user.item(j);
						String name = node.getNodeName();
						String value = node.getTextContent();

						// the display name value follows its "Entityname" node
						if (name.equalsIgnoreCase("Entityname") && value.equalsIgnoreCase("DisplayName")) {
							node = user.item(j + 1);
							userName = node.getTextContent();
							j = j + 1;
						} else if (name.equalsIgnoreCase("UserID")) {
							userId = value;
						}
					}
					// Users without a display name are dropped; a user with a name but no UserID
					// node is kept with a null ID.
					if (userName != null) {
						userIDs.add(new UserListData(userId, userName));
					}
				}

				if (response != null) {
					response.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return userIDs;
	}

	private String getRandomUserName() {
		// For example, a random value of 42 yields user42.
		int rand = MathUtils.getRandomNumber(10000);
		return "user" + rand;
	}

	private void configUI() {

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
		// The header view is sized to the shared top-bar height before the image is loaded into
		// it.
		lp.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(lp);
		GlideUtils glideLib = new GlideUtils();
		glideLib.setHomeScreenBG(mContext, HomeComponentProperties.getInstance().getBgImagePath(), new ImageView(
			mContext));
		glideLib.setHomeScreenHeader(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(), ivHeader,
			null);

		Utils.setTypeFace((TextView) findViewById(R.id.tvTopLable), mContext, "fonts/Raleway-Medium.otf");
		Utils.setTypeFace((TextView) findViewById(R.id.tv_or), mContext, "fonts/Raleway-Medium.otf");
		Utils.setTypeFace((TextView) findViewById(R.id.tvNewUser), mContext, "fonts/Raleway-SemiBold.otf");
		Utils.setTypeFace(btnSignUp, mContext, "fonts/Raleway-SemiBold.otf");
		Utils.setTypeFace((TextView) findViewById(R.id.tv_skip_text), mContext, "fonts/Raleway-Medium.otf");
		Utils.setTypeFace(tvSkip, mContext, "fonts/Raleway-SemiBold.otf");
		Utils.setTypeFace((TextView) findViewById(R.id.tv_papertrell_text), mContext, "fonts/Raleway-Medium.otf");
		Utils.setTypeFace(btnFB, mContext, "fonts/Raleway-SemiBold.otf");
		Utils.setTypeFace(btnTwitter, mContext, "fonts/Raleway-SemiBold.otf");
		Utils.setTypeFace(tvSignIn, mContext, "fonts/Raleway-SemiBold.otf");

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void setTextLinks() {
		SpannableString spannableString = new SpannableString("Sign In");
		UnderlineSpan underlineSpan = new UnderlineSpan();
		// Underlines the whole label, from index 0 to its length.
		spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
		tvSignIn.setText(spannableString);
	}

	private void onSkip() {
		// Trimmed so that a name of only spaces counts as empty, in which case Skip does nothing.
		currUserName = etDisplayName.getText().toString().trim();

		// Offline, the screen just closes without registering or running the action.
		if (!Utils.checkNetworkStatus(mContext)) {
			finishActivity();
			return;
		}
		if (!currUserName.equals("")) {
			// A generated name registers straight away; an edited existing name asks first,
			// because the alert warns of likes and comments tied to the old name.
			if (isNewDisplayName || !oldDisplayname.equalsIgnoreCase(currUserName)) {
				registeringUser = true;
				if (isNewDisplayName) {
					registerUser(currUserName);
				} else {
					showAlert();
				}
			} else if (oldDisplayname.equalsIgnoreCase(currUserName) && selectedUserData != null) {
				showDialog(mContext.getResources().getString(R.string.str_please_wait), "");
				registeringUser = true;
				MBConst.USER_ID = selectedUserData.userID;
				new LoginUserAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedUserData.userID);
			}

		}
		// Reached only when nothing above started registering or logging in, e.g. an unchanged
		// name with no selected user; the action runs only while IS_STATS_ACCESS_TOKEN is false,
		// otherwise the screen closes.
		if (!currUserName.equals("") && !registeringUser) {

			if (!MBConst.IS_STATS_ACCESS_TOKEN) {
				showDialog(mContext.getResources().getString(R.string.str_please_wait), "");
				doAction();
			} else {
				finishActivity();
			}
		}
	}

	/**
	 * Runs the requested action once signed in; a comment (2) passes its text and context name. If
	 * no action was requested, the screen just closes.
	 */
	@Override
	public void doAction() {
		String[] extras = null;
		if (doActionAfterSignIn != -1) {
			if (doActionAfterSignIn == 2) {
				extras = new String[] { commentExtra, contextName };
			}
			// For actions other than 2, extras stays null and goes to the task as its whole
			// parameter array.
			new DoActionAsynch(mContext, instanceId, doActionAfterSignIn, actionListener, contextName, isEveryOne,
				instanceParentId, commentId)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, extras);
		} else {
			finishActivity();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so that a spinner still showing does not outlive the activity's window.
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back already logged in runs the pending action at once.
		if (MBConst.IS_LOGGED_IN) {
			showDialog(mContext.getResources().getString(R.string.str_please_wait), "");
			doAction();
		} else {
			try {
				// An FB_USER_ID of -1 is what onFBIDRequestError sets, so a still-valid Facebook
				// session is logged out; the catch also covers mFaceBook being null when social
				// logins are disabled.
				if (MBConst.FB_USER_ID.equals("-1")) {

					if (mFaceBook.isSessionValid() && Utils.checkNetworkStatus(mContext)) {
						Utils.Logd("facebookLogout", "facebookLogout");
						btnFB.logout();
						mFaceBook.logout(mContext);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void finishActivity() {
		// RESULT_OK is reported only if a registration or login was started here.
		if (registeringUser) {
			setResult(RESULT_OK);
		}
		hideDialog();
		finish();
	}

	private void showRegisterPage(boolean userStatus, int loginType, String fId) {
		Intent intent = new Intent(mContext, MBRegister.class);
		Bundle bundle = new Bundle();
		// loginType and displayName are only added when showScreen is true; Sign Up passes true
		// with -1 and an empty name, Sign In passes false.
		bundle.putBoolean("showScreen", userStatus);
		if (userStatus) {
			bundle.putInt("loginType", loginType);
			bundle.putString("displayName", fId);
		}
		intent.putExtra("bundleExtras", bundle);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		Bundle bundle;
		switch (v.getId()) {

		case BTN_TWITTER:
			onTwitterClicked();
			break;

		case BTN_SIGN_IN:
			bundle = new Bundle();
			bundle.putString("displayName", etDisplayName.getText().toString().trim());
			showRegisterPage(false, -1, "");
			break;

		case BTN_SIGN_UP:
			bundle = new Bundle();
			bundle.putString("displayName", etDisplayName.getText().toString().trim());
			showRegisterPage(true, -1, "");
			break;

		case BTN_SKIP:
			onSkip();
			break;
		}
	}

	private void onTwitterClicked() {

		if (mTwitter == null) {
			mTwitter = new TwitterApp(mContext, getResources().getString(R.string.twitter_api_key), getResources()
					.getString(R.string.twitter_api_key_secret));
			mTwitter.setListener(new TwitterDialogListener(mTwitter, MBRegisterHome.this));
		}

		// Each click drops the stored token and the saved Twitter values before deciding how to
		// sign in.
		mTwitter.resetAccessToken();
		MBlurbUtils.clearTwitterValues(mContext);

		// A Twitter user ID already in MBConst (not empty and not -1) completes at once; a token
		// with no ID only records the ID; otherwise the authorization flow starts.
		if (MBConst.T_USER_ID != null && !MBConst.T_USER_ID.equals("") && !MBConst.T_USER_ID.equals("-1")) {
			onTwDialogComplete(null);
		} else if (mTwitter.hasAccessToken()) {
			MBConst.T_USER_ID = mTwitter.getUserID();
		} else {
			mTwitter.authorize();
		}
	}

	@Override
	public void onTwDialogComplete(String value) {
		// 3 identifies Twitter to onSocialNetWorkAuthComplete; Facebook uses 2.
		onSocialNetWorkAuthComplete(3);
	}

	@Override
	public void onTwDialogError(String value) {
		Utils.showToast(mContext, mContext.getResources().getString(R.string.str_Twitter_sign_in_failed_err_msg));
	}

	@Override
	public void onFBIDRequestComplete() {
		onSocialNetWorkAuthComplete(2);
	}

	@Override
	public void onFBIDRequestError() {
		hideDialog();
		// Marks the Facebook ID as unknown; onResume logs out a lingering session when it sees
		// this value.
		MBConst.FB_USER_ID = "-1";
	}

	@Override
	public String getCurrentUserName() {
		return currUserName;
	}

	@Override
	public void onLoginSuccess(Facebook fb) {
		showDialog(mContext.getResources().getString(R.string.str_loader_loading_msg), "");
		AsyncFacebookRunner asyncFBRunner = new AsyncFacebookRunner(fb);
		// Requests the signed-in Facebook profile; IDRequestListener is handed this activity as
		// its callback target.
		asyncFBRunner.request("me", new IDRequestListener(mContext, this));
	}

	@Override
	public void onFBLoginFailed(String errorMsg) {
		hideDialog();
	}

	@Override
	public void onFBLoginBtnClicked() {
	}

	@Override
	public Facebook getFaceBook() {
		return mFaceBook;
	}

	@Override
	public TwitterApp getTwitter() {
		return mTwitter;
	}

	@Override
	public String getAppID() {
		return PapyrusConst.CURRENT_BOOK_ID;
	}

	/**
	 * Logs in as an existing user by ID and, on success, stores the resulting access token in
	 * MBConst and shared preferences before running the pending action.
	 */
	private class LoginUserAsynch extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream response;

			response = SocialLayer.loginWithUserID(params[0], PapyrusConst.DEVICE_UNITQUE_ID);

			if (response != null) {
				String[] nodes = { "Token", "UserId" };

				String[] values = XMLUtils.getDocNodeValue(response, nodes, false);

				// The Token node is exchanged for an access token; an empty or missing result at
				// either step counts as failure.
				if (values[0] != null && !values[0].equals("")) {
					String accessToken = MBlurbUtils.getAccessToken(values[0], PapyrusConst.DEVICE_UNITQUE_ID,
						mContext);

					if (accessToken != null && !accessToken.equals("")) {
						MBConst.MB_USERNAME_PASSWORD = PapyrusConst.DEVICE_UNITQUE_ID + ":" + "''";
						MBConst.ACCESS_TOKEN = accessToken;

						MBlurbUtils.updateUserSharedpref(mContext, MBConst.MB_USERNAME_PASSWORD);
						// Cleared after a successful login; onSkip checks this flag before running
						// an action directly.
						MBConst.IS_STATS_ACCESS_TOKEN = false;
						if (MBComponent.baseLibraryActivity != null && accessToken != null) {
							MBlurbUtils.updateAccessToken();
						}
						return true;
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				doAction();
			} else {
				// On failure the user ID set by onSkip is cleared and the screen closes.
				MBConst.USER_ID = "";
				finishActivity();
			}

		}
	}

	/**
	 * Picks the name to show when the intent gave none: the first user the server returns, or a
	 * random name marked as new. It writes oldDisplayname, selectedUserData and isNewDisplayName
	 * from the background thread, and the name reaches the text field only in onPostExecute.
	 */
	private class GetUserNameAsynch extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			String displayName = "";
			ArrayList<UserListData> listUserIDs;

			listUserIDs = getUsersList();

			if (listUserIDs.size() > 0) {
				selectedUserData = listUserIDs.get(0);
				displayName = selectedUserData.displayName;
			}

			// A name of -1 is treated the same as no name.
			if (displayName == null || displayName.equals("") || displayName.equals("-1")) {
				isNewDisplayName = true;
				displayName = getRandomUserName();
			}

			oldDisplayname = displayName;

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			hideDialog();
			etDisplayName.setText(oldDisplayname);
		}
	}
}
