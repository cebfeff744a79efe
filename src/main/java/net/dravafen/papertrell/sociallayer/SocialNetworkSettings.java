/*
 * Runs the settings screen where a user connects or disconnects Facebook and Twitter, views and
 * edits the display name, and signs out. onCreate calls init to bind views and build the Facebook
 * and Twitter clients, then configUI to fill the toggles, names and email from the static MBConst
 * values, then initListener. The login, ID-request and image-load callbacks update those shared
 * MBConst values and call configUI again to redraw. An intent extra can start a login on its own,
 * and the nameUpdated flag decides whether the back press returns RESULT_OK.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.InputStream;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.fbshare.FaceBookExt;
import net.dravafen.papertrell.fbshare.FacebookListener;
import net.dravafen.papertrell.fbshare.IDRequestListener;
import net.dravafen.papertrell.fbshare.LoginButton;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterDialogListener;
import net.dravafen.papertrell.twitter.TwitterListener;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

public class SocialNetworkSettings extends Activity implements LoginButton.FBLoginListener,
		TwitterListener, FacebookListener, GlideListener {

	/**
	 * Values for the AUTO_LOGIN_TO extra: onCreate clicks the matching toggle, and the matching
	 * completion callback finishes the screen.
	 */
	public static int AUTO_LOGIN_FACEBOOK = 100;
	public static int AUTO_LOGIN_TWITTER = 200;
	/**
	 * Intent extra key read in init; a missing extra gives 0, which matches neither auto-login
	 * value.
	 */
	public static String AUTO_LOGIN_TO = "auto_login_to_";

	/**
	 * Small ids given to views with setId in init so the shared click listeners can switch on
	 * them; after init those views no longer carry their layout ids.
	 */
	private final int ID_FACEBOOK = 0;
	private final int ID_TWITTER = 1;
	private final int BTN_SIGN_OUT = 2;
	private final int BTN_CUSTOM_LOG = 3;

	private Context mContext;

	private FaceBookExt mFaceBook;
	private TwitterApp mTwitter = null;

	private PTextView tvDisplayName;

	private MBButton btnDone;
	private MBButton btnCancel;

	private ToggleButton toggleFB;
	private ToggleButton toggleTwitter;
	private ToggleButton toggleCustomLog;

	private ImageView ivFB;
	private ImageView ivTwitter;

	private PTextView tvFBName;
	private PTextView tvTwitterName;

	private PTextView tvSignOut;
	private PTextView tvSettingsEmail;

	private EditText etEditeddisplayname;

	private GlideLib glideLib;
	private Drawable defaultImage;

	private LinearLayout llCustomLog = null;

	private int autoLogin;

	private ProgressBar pdloader;

	private AlertDialog.Builder alert_box;
	private ProgressDialog pdDialog;
	private LoginButton btnFBLogin;

	private Bundle imgExtra = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.social_network_setting);

		// A screen recreated from saved state closes at once instead of being rebuilt, so none of
		// the setup below runs for it.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);

        // Order matters: configUI and initListener use the views that init binds.
        init();
        configUI();
        initListener();

		// performClick flips the toggle before the listener reads it. An unconnected account
		// therefore starts a login, while a connected one is unchecked and opens the disconnect
		// confirmation.
		if (autoLogin == AUTO_LOGIN_FACEBOOK) {
			toggleFB.performClick();
		} else if (autoLogin == AUTO_LOGIN_TWITTER) {
			toggleTwitter.performClick();
		}
		pdloader.setVisibility(View.GONE);
	}

	/**
	 * Perform initialization of all fields.
	 */
	private void init() {

		mContext = this;
		// Stays 0 unless the extra is present, so the checks in onCreate and the callbacks do
		// nothing by default.
		autoLogin = getIntent().getIntExtra(AUTO_LOGIN_TO, 0);

		defaultImage = getResources().getDrawable(
				R.drawable.user);

		alert_box = new AlertDialog.Builder(this);

		toggleFB = (ToggleButton) findViewById(R.id.toggleFB);
		toggleTwitter = (ToggleButton) findViewById(R.id.toggleTweet);
		toggleCustomLog = (ToggleButton) findViewById(R.id.toggleCustomLog);

		tvDisplayName = (PTextView) findViewById(R.id.tvSettingsDisplayName);
		tvSettingsEmail = (PTextView) findViewById(R.id.tvSettingsEmail);

		tvFBName = (PTextView) findViewById(R.id.tvFBName);
		tvTwitterName = (PTextView) findViewById(R.id.tvTwitterName);

		ivFB = (ImageView) findViewById(R.id.ivFB);

		ivTwitter = (ImageView) findViewById(R.id.ivTwitter);

		tvSignOut = (PTextView) findViewById(R.id.tvSignOut);
		pdloader = (ProgressBar) findViewById(R.id.pdloader);

		llCustomLog = (LinearLayout) findViewById(R.id.reportLayout);

		// INVISIBLE hides the sign-out label but keeps its space in the layout.
		if (!PapyrusConst.IS_STANDALONE_APP && !PapyrusConst.IS_LOGIN_SKIPPED) {
			tvSignOut.setVisibility(View.INVISIBLE);
		}

		// Replaces the layout ids so the switch statements in the listeners can match these
		// constants.
		toggleFB.setId(ID_FACEBOOK);
		toggleTwitter.setId(ID_TWITTER);
		tvSignOut.setId(BTN_SIGN_OUT);
		toggleCustomLog.setId(BTN_CUSTOM_LOG);

		pdDialog = new ProgressDialog(mContext);

		// Not cancelable by the user; only hideDialog or onDestroy dismisses it.
		pdDialog.setCancelable(false);

		btnFBLogin = (LoginButton) findViewById(R.id.btnFBLogin);
		mFaceBook = new FaceBookExt(getResources().getString(
				R.string.facebook_api_key));

		// Registers this activity as the FBLoginListener, so onLoginSuccess and onFBLoginFailed
		// receive the result of btnFBLogin.onBtnClick.
		btnFBLogin.init(this, mFaceBook, MBConst.FB_PERMS, this, false);
		mTwitter = new TwitterApp(mContext, getResources().getString(
				R.string.twitter_api_key), getResources().getString(
				R.string.twitter_api_key_secret));
		// Passes this activity as the TwitterListener for the Twitter login dialog.
		mTwitter.setListener(new TwitterDialogListener(mTwitter, this));

		// true loads the copies stored on the device rather than fetching from the network.
		setFBProfilePic(true);
		setTwitterProfilePic(true);

		// A resource flag hides both social rows, leaving only the display name, email and
		// sign-out.
		if (this.mContext.getResources().getBoolean(R.bool.disableSocialLogins)) {

			this.findViewById(R.id.llTwitter).setVisibility(View.GONE);
			this.findViewById(R.id.llFacebook).setVisibility(View.GONE);

		}
	}

	/**
	 * Set the field based on login details.
	 */
	private void configUI() {

		if (PapyrusConst.IS_TABLET) {
			((RelativeLayout.LayoutParams) ((LinearLayout) this
					.findViewById(R.id.llayoutcontainer)).getLayoutParams())
					.setMargins(10, 50, 10, 10);
		}

		tvDisplayName.setTextColor(Color.parseColor("#6D41D1"));
		// "-1" marks a network with no stored account, so its toggle shows unchecked and its name
		// shows the not-signed-in text.
		toggleFB.setChecked(MBConst.FB_USER_ID.equals("-1") ? false : true);
		toggleTwitter
				.setChecked(MBConst.T_USER_ID.equals("-1") ? false : true);
		toggleCustomLog.setChecked(false);
		tvFBName.setText(MBConst.FB_USER_NAME.equals("-1") ? mContext
				.getResources().getString(R.string.str_not_signed_in)
				: MBConst.FB_USER_NAME);
		tvTwitterName.setText(MBConst.T_USER_NAME.equals("-1") ? mContext
				.getResources().getString(R.string.str_not_signed_in)
				: MBConst.T_USER_NAME);

		// Returns the part of the stored credential string selected by 0. It is shown as the email
		// and used as the key for fetching the profile.
		String emailOrPassword = TextUtils.getUserNameOrPassWord(
				MBConst.MB_USERNAME_PASSWORD, 0);

		// With no cached display name, the name is fetched in the background and written to the
		// label in onPostExecute. Because configUI runs after every callback, a new fetch starts
		// each time the name is still empty.
		if (MBConst.MB_DISPLAY_NAME == null
				|| MBConst.MB_DISPLAY_NAME.equals("")) {
			AsyncTaskExecutor.executeConcurrently(
					new GetProfileDetailsAsynch(), emailOrPassword);
		} else {
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
		}

		tvSettingsEmail.setText(emailOrPassword);

	}

	@Override
	public void onLoadingStarted() {

	}

	/**
	 * A failed Glide load falls back to the default user drawable for whichever view was being
	 * filled.
	 */
	@Override
	public void onLoadingFailed(GlideException failReason, Object model,
			Target target, boolean isFirstResource, ImageView imageView) {

		setDefaultProfileImage(imageView);

	}

	@Override
	public void onLoadingComplete(Bitmap loadedImage, int beforeWidth,
			int beforeHeight) {

	}

	/**
	 * Initialize required listener to control UI events.
	 */
	private void initListener() {
		toggleTwitter.setOnClickListener(onToggleClickListener);
		toggleFB.setOnClickListener(onToggleClickListener);
		// The display-name label keeps its layout id, so in onDisplayNameClicked it reaches the
		// default branch and opens the edit dialog.
		tvSignOut.setOnClickListener(onDisplayNameClicked);
		tvDisplayName.setOnClickListener(onDisplayNameClicked);
	}

	/**
	 * shows the overlay(dialog).
	 * 
	 * @param value
	 *            status message value.
	 */
	private void showDialog(String value) {
		// Must run on the UI thread. hideDialog posts to the UI thread instead, so background
		// callbacks can call it.
		pdDialog.setMessage(value);
		pdDialog.show();
	}

	/**
	 * Hide the overlay
	 */
	private final void hideDialog() {
		SocialNetworkSettings.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pdDialog.dismiss();
			}
		});
	}

	/**
	 * used for edit displayname
	 */
	private View.OnClickListener onDisplayNameClicked = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {
			int id = clickedView.getId();
			switch (id) {
			// Sign-out needs a network connection. It resets the static login state and stored
			// preferences, sets the token to "-1", returns RESULT_OK and closes the screen.
			case BTN_SIGN_OUT:
				if (!Utils.checkNetworkStatus(mContext)) {
					showToast(mContext.getResources().getString(
							R.string.str_no_network_msg));
				} else {
					MBConst.IS_LOGGED_IN = false;
					MBlurbUtils.clearSocialnetworkValus(mContext);
					MBlurbUtils.clearProfileSharedPref(mContext);
					MBConst.ACCESS_TOKEN = "-1";
					MBConst.IS_STATS_ACCESS_TOKEN = true;
					MBConst.MB_USERNAME_PASSWORD = "";
					MBlurbUtils.updateUserSharedpref(mContext, "");
					MBlurbUtils.updateAccessToken();
					SocialNetworkSettings.this.setResult(RESULT_OK);
					SocialNetworkSettings.this.finish();
				}
				break;

			case BTN_CUSTOM_LOG:
				llCustomLog.setVisibility(View.VISIBLE);
				break;

			// Any other id, which here means the display-name label, opens the edit dialog.
			default:
				showAlert();
			}
		}
	};

	/**
	 * Ids given to the dialog's Done and Cancel buttons so onalertButtonsClicked can tell them
	 * apart.
	 */
	private final int BTN_CANCEL = 0x00ff0011;
	private final int BTN_DONE = 0x00ff0022;
	private AlertDialog alert = null;
	private String editedDisplayName = "";

	/**
	 * Show a alert box.
	 */
	private void showAlert() {

		// The dialog and its views are built only on the first call and reused afterwards.
		if (alert == null) {

			int screenHeight, screenWidth;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Tablets get a fixed minimum height of 450 px; phones get half the screen. For
			// example, a 1080×1920 phone gets a minimum size of 540×960.
			screenHeight = PapyrusConst.IS_TABLET ? 450 : dm.heightPixels / 2;
			screenWidth = dm.widthPixels / 2;

			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = li.inflate(R.layout.editdisplayname, null);

			view.setMinimumHeight(screenHeight);
			view.setMinimumWidth(screenWidth);

			etEditeddisplayname = (EditText) view
					.findViewById(R.id.etDisplayName);
			btnDone = (MBButton) view.findViewById(R.id.btnDone);
			btnCancel = (MBButton) view.findViewById(R.id.btnCancel);

			btnDone.setId(BTN_DONE);
			btnCancel.setId(BTN_CANCEL);

			btnDone.setOnClickListener(onalertButtonsClicked);
			btnCancel.setOnClickListener(onalertButtonsClicked);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setView(view);
			AlertDialog alert = builder.create();
			this.alert = alert;
		}

		// setting currently used user name.
		etEditeddisplayname.setText(tvDisplayName.getText().toString());

		// Refers to the field; the local alert exists only inside the if block.
		alert.show();
	}

	/**
	 * Close the alert box.
	 */
	private void cancelDialog() {
		if (alert != null) {
			alert.cancel();
		}
	}

	private View.OnClickListener onalertButtonsClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case BTN_CANCEL:
				cancelDialog();
				break;
			case BTN_DONE:
				// The label text is compared with the trimmed input.
				String currentName = tvDisplayName.getText().toString();
				editedDisplayName = etEditeddisplayname.getText().toString()
						.trim();

				// The comparison ignores case, so changing "anna" to "Anna" closes the dialog
				// without sending a request. Empty input and no network both return silently and
				// leave the dialog open.
				if (currentName.equalsIgnoreCase(editedDisplayName)) {
					cancelDialog();
					return;
				} else if (editedDisplayName.equals("")) {
					return;
				} else if (!Utils.checkNetworkStatus(mContext)) {
					return;
				}

				// UpdateDisplayNameAsynch reads editedDisplayName from the field, so it must be
				// set before the task starts.
				showDialog(mContext.getResources().getString(
						R.string.str_loader_updating_msg));

				AsyncTaskExecutor.executeConcurrently(
						new UpdateDisplayNameAsynch());
			}

		}
	};

	/**
	 * make an async call for updating the Display Name in Server.
	 * 
	 */
	private class UpdateDisplayNameAsynch extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {

			// A null stream gives a generic error string. Otherwise the response's StatusCode,
			// Status and Message nodes are read.
			InputStream is = SocialLayer.updateDisplayName(editedDisplayName,
					MBConst.ACCESS_TOKEN);

			if (is == null) {
				return mContext.getResources().getString(
						R.string.str_some_error_occurred_msg);

			} else {
				String[] docNodeValue = XMLUtils.getDocNodeValue(is,
						new String[] { "StatusCode", "Status", "Message" },
						false);

				// An empty or "failed" status code returns the server message for a toast. Any
				// other code returns the literal "true", which onPostExecute treats as success.
				if (docNodeValue[0].equals("")
						|| docNodeValue[0].equals("failed")) {
					return docNodeValue[2];
				} else {
					return "true";
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			hideDialog();

			// Success stores the name globally, updates the label, closes the dialog and sets
			// nameUpdated so back returns RESULT_OK. Failure clears MB_DISPLAY_NAME, so the next
			// configUI fetches the name again.
			if (result.equals("true")) {
				// success
				MBConst.MB_DISPLAY_NAME = editedDisplayName;
				tvDisplayName.setText(editedDisplayName);
				cancelDialog();
				nameUpdated = true;
			} else {
				MBConst.MB_DISPLAY_NAME = "";
				showToast(result);
			}
		}

	}

	/**
	 * Asynch class used for getting displayname from Server.
	 * 
	 */
	private class GetProfileDetailsAsynch extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the value configUI passes. The parse result is discarded here, and
			// onPostExecute shows whatever MBConst.MB_DISPLAY_NAME holds afterwards.
			String userName = params[0];
			MBComponent.getDocNodeValue(SocialLayer.getProfileDetails(userName));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			tvDisplayName.setText(MBConst.MB_DISPLAY_NAME);
		}
	}

	/**
	 * Used to validate network change while the social network toggle value
	 * changed.
	 * 
	 * @param toggleBtn
	 *            object holding which button is clicked currently.
	 * @return boolean value denoting, whether valid to process current toggle
	 *         press
	 */
	private boolean processToggleChange(ToggleButton toggleBtn) {

		// The click has already flipped the toggle, so when offline it is flipped back to its
		// previous state before the toast.
		if (!Utils.checkNetworkStatus(mContext)) {
			toggleBtn.setChecked(!toggleBtn.isChecked());
			SocialNetworkSettings.this.showToast(mContext.getResources()
					.getString(R.string.str_no_network_msg));
			return false;
		} else {
			return true;
		}

	}

	/**
	 * used to set profile image for facebook.
	 * 
	 * @param getImageFromLocal
	 *            status of getImage local.
	 */
	private void setFBProfilePic(boolean getImageFromLocal) {

		// With no Facebook account, the default image is shown and no load is attempted.
		if (MBConst.FB_USER_ID.equals("-1")) {
			setDefaultProfileImage(ivFB);
		} else {
			setImage(ivFB, MBlurbUtils.getFacebookProfileImageUrl(MBConst.FB_USER_ID),
					getImageFromLocal, "profileFacebook.jpg");
		}

	}

	/**
	 * used to set profile image for twitter.
	 * 
	 * @param getImageFromLocal
	 *            status of getImage local.
	 */
	private void setTwitterProfilePic(boolean getImageFromLocal) {

		if (MBConst.T_USER_ID.equals("-1")) {
			setDefaultProfileImage(ivTwitter);
		} else {
			// The URL comes from the Twitter session and is ignored when the local copy is loaded.
			setImage(ivTwitter, TwitterSession.getInstance(mContext)
					.getProfileImageUrl(), getImageFromLocal,
					"profileTwitter.jpg");
		}

	}

	/**
	 * Used to set profile image.
	 * 
	 * @param ivProfile
	 *            ImageView to which the new Image is set.
	 * @param url
	 *            url of the image to be loaded.
	 * @param getImageFromLocal
	 *            if true the kept local image is set.
	 * @param imgName
	 *            it specifies the name of the image.
	 */
	private void setImage(ImageView ivProfile, String url,
			boolean getImageFromLocal, String imgName) {

		// The local path loads the named file from the profile picture folder. The network path
		// loads the URL and then records it through storeProfileImagePath.
		if (getImageFromLocal) {
			String path = MBlurbUtils.getProfilePicturePath(mContext, imgName);
			File file = new File(path);
			new GlideLib(mContext, file, 0, null).loadImageInto(ivProfile,
					SocialNetworkSettings.this);
		} else {
			GlideLib glide = new GlideLib(mContext);
			glide.setTitleImgUrl(url);
			glide.loadImageInto(ivProfile, this);
			MBlurbUtils.storeProfileImagePath(mContext, url, false);
		}

	}

	/**
	 * Used to set a default bitmap as a profile image.
	 * 
	 * @param iv
	 *            ImageView to which the new Image is set.
	 */

	private void setDefaultProfileImage(ImageView iv) {
		iv.setImageDrawable(defaultImage);
	}

	/**
	 * Used to toast a message in popup.
	 * 
	 * @param msg
	 *            message to be loaded in toast as a string.
	 */
	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Remembers which toggle last opened the disconnect dialog; its Yes and No handlers read it
	 * because one shared builder serves both networks.
	 */
	private int currToggleId = -1;

	private View.OnClickListener onToggleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View clickedView) {

			ToggleButton btn = (ToggleButton) clickedView;
			// Read after the click, so this is the new state: checked starts a login, unchecked
			// asks to disconnect.
			boolean isChecked = btn.isChecked();

			switch (btn.getId()) {
			case ID_FACEBOOK:
				currToggleId = ID_FACEBOOK;
				if (processToggleChange(btn)) {
					if (isChecked) {
						MBlurbUtils.TrackEvent(
								MBFlurryParams.SETTINGS_FB_CONNECT, "",
								mContext);
						btnFBLogin.onBtnClick();
					} else {
						showAlert(ID_FACEBOOK);
					}
				}

				break;
			case ID_TWITTER:
				currToggleId = ID_TWITTER;
				if (processToggleChange(btn)) {
					if (isChecked) {

						MBlurbUtils.TrackEvent(
								MBFlurryParams.SETTINGS_T_CONNECT, "",
								mContext);

						// Clears stored Twitter values and builds a fresh client with a new
						// listener, and resets its token before authorize, so each connect starts
						// a new login.
						MBlurbUtils.clearTwitterValues(mContext);

						mTwitter = new TwitterApp(mContext,
								getResources().getString(
										R.string.twitter_api_key),
								getResources().getString(
										R.string.twitter_api_key_secret));

						mTwitter.setListener(new TwitterDialogListener(
								mTwitter, SocialNetworkSettings.this));
						mTwitter.resetAccessToken();
						mTwitter.authorize();
					} else {
						showAlert(ID_TWITTER);
					}
				}
				break;
			}
		}
	};

	/**
	 * Custom Alert for disconnect.
	 * 
	 * @param buttonPressed
	 *            specify which social network toggle the alert is shown for
	 */
	private void showAlert(final int buttonPressed) {

		// The same builder is reused, so each call overwrites the icon, title, message and both
		// buttons. The message is the generic logout text followed by the network-specific suffix.
		alert_box.setIcon((buttonPressed == ID_FACEBOOK) ? R.drawable.facebook_icon
				: R.drawable.twitter_icon);
		alert_box.setTitle(mContext.getResources().getString(
				(buttonPressed == ID_FACEBOOK) ? R.string.str_confirm_fb_logout_title
						: R.string.str_confirm_twitter_logout_title));
		alert_box.setMessage(mContext
				.getResources()
				.getString(R.string.str_confirm_social_network_logout_msg)
				.concat(mContext
						.getResources()
						.getString(
								(buttonPressed == ID_FACEBOOK) ? R.string.str_from_fb
										: R.string.str_from_twitter)));
		alert_box.setPositiveButton(
				mContext.getResources().getString(R.string.str_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						if (currToggleId == ID_FACEBOOK) {

							MBlurbUtils.clearFaceBookValues(mContext);

							// The logout calls sit in a try block, so an exception there is
							// printed and the screen still refreshes.
							try {

								MBlurbUtils.TrackEvent(
										MBFlurryParams.SETTINGS_FB_DISCONNECT,
										"", mContext);

								btnFBLogin.logout();

								mFaceBook.logout(mContext);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Redraws from the cleared values, then reloads the picture from the
							// network path, which shows the default image if the id is now "-1".
							configUI();
							setFBProfilePic(false);
						} else if (currToggleId == ID_TWITTER) {
							MBlurbUtils.TrackEvent(
									MBFlurryParams.SETTINGS_T_DISCONNECT, "",
									mContext);
							// Resets the Twitter token and clears stored values before redrawing,
							// so configUI sees the signed-out state.
							mTwitter.resetAccessToken();
							MBlurbUtils.clearTwitterValues(mContext);
							configUI();
							setTwitterProfilePic(false);
						}
					}
				});
		alert_box.setNegativeButton(
				mContext.getResources().getString(R.string.str_no),
				new DialogInterface.OnClickListener() {

					// Declining re-checks the toggle, because the click that opened the dialog had
					// unchecked it.
					public void onClick(DialogInterface dialog, int which) {
						if (currToggleId == ID_FACEBOOK) {
							toggleFB.setChecked(true);
						} else if (currToggleId == ID_TWITTER) {
							toggleTwitter.setChecked(true);
						}
					}
				});

		alert_box.show();
	}

	/**
	 * fire back when onLoginSuccess.
	 * 
	 * @param fbInstance
	 *            holds the facebook object instance.
	 */
	@Override
	public void onLoginSuccess(Facebook fbInstance) {

		MBlurbUtils.TrackEvent(MBFlurryParams.SIGNUP_BUTTONS_PG_FB_SUCCESS, "",
				mContext);
		// The loader stays up until onFBIDRequestComplete or onFBIDRequestError hides it.
		showDialog(mContext.getResources().getString(
				R.string.str_loader_loading_msg));
		AsyncFacebookRunner aFBRunner = new AsyncFacebookRunner(fbInstance);
		// Requests the "me" profile, with this activity as the listener for the ID callbacks.
		aFBRunner.request("me", new IDRequestListener(mContext, this));
	}

	/**
	 * fires back when onFBLoginFailed.
	 * 
	 * @param value
	 *            string representing the error description.
	 */
	@Override
	public void onFBLoginFailed(String value) {
		// configUI resets the toggle to the stored state, undoing the checked state left by the
		// click.
		hideDialog();
		configUI();
	}

	/**
	 * Set after a display-name update or a successful connect; onBackPressed then returns
	 * RESULT_OK.
	 */
	private boolean nameUpdated = false;

	/**
	 * Fire back when twitter got signing completed.
	 * 
	 * @param value
	 *            holds response of login process.
	 */
	@Override
	public void onTwDialogComplete(String value) {

		// Sends the Twitter id with the access token. UI changes are posted to the UI thread, so
		// this callback may arrive on another thread.
		SocialLayer.saveSocialNetworkId("TwitterId",
				MBConst.T_USER_ID, MBConst.ACCESS_TOKEN);

		SocialNetworkSettings.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				nameUpdated = true;
				setTwitterProfilePic(false);
				configUI();
			}
		});
		
		// During a Twitter auto-login the screen closes as soon as sign-in completes.
		if (autoLogin == AUTO_LOGIN_TWITTER) {
			SocialNetworkSettings.this.finish();
		}

	}

	/**
	 * Fire back when twitter sign on is unsuccessfull.
	 * 
	 * @param value
	 *            description of the error.
	 */
	@Override
	public void onTwDialogError(String value) {
		SocialNetworkSettings.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				configUI();
			}
		});
	}

	/**
	 * Fires back when retriving facebook id is completed.
	 */
	@Override
	public void onFBIDRequestComplete() {

		// Sends the Facebook id with the access token, then refreshes the picture, loader and
		// toggles on the UI thread.
		SocialLayer.saveSocialNetworkId("FacebookId",
				MBConst.FB_USER_ID, MBConst.ACCESS_TOKEN);

		SocialNetworkSettings.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				nameUpdated = true;
				setFBProfilePic(false);
				hideDialog();
				configUI();
				// During a Facebook auto-login the screen closes once the id is saved.
				if(autoLogin == AUTO_LOGIN_FACEBOOK){
					SocialNetworkSettings.this.finish();
				}
			}
		});
	}

	/**
	 * Fires back when retrieving the facebook id failed.
	 */
	@Override
	public void onFBIDRequestError() {

		SocialNetworkSettings.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Hides the loader shown in onLoginSuccess and redraws from the stored state.
				hideDialog();
				configUI();
			}
		});
	}

	@Override
	public void onFBLoginBtnClicked() {
	}

	@Override
	public void onBackPressed() {

		// The caller gets RESULT_OK only if a name or account changed on this screen.
		if (nameUpdated) {
			SocialNetworkSettings.this.setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses any open dialogs as the activity is destroyed.
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
		if (alert != null) {
			alert.dismiss();
		}
		System.gc();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Each start opens an analytics session, and onStop ends it.
		PapyrusBaseLibraryActivity.startFlurrySession(SocialNetworkSettings.this,
				PapyrusConst.FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		PapyrusBaseLibraryActivity.endFlurrySession(SocialNetworkSettings.this);

	}

	/**
	 * get twitter profile image based upon the url
	 * 
	 * @param url
	 *            holds the profile image url
	 * @return the retrived profile pic as bitmap
	 */
	public static Bitmap getTwitterProfileImg(String url) {
		// Downloads and decodes the image, returning null if the fetch or decode throws. The
		// stream is closed in finally, and errors from close are ignored.
		InputStream is = null;
		Bitmap profile_png = null;
		try {

			is = SocialLayer.getTwitterProfileImage(url);
			profile_png = BitmapFactory.decodeStream(is);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {

				try {
					is.close();
				} catch (Exception e2) {
				}
			}
		}
		return profile_png;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation changes reach the Twitter and Facebook dialogs only when screen rotation is
		// allowed.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {

			if (mTwitter != null) {
				mTwitter.onConfigChanged(newConfig.orientation);
			}

			if (mFaceBook != null) {
				mFaceBook.onConfigChange(newConfig.orientation);
			}
		}
	}
    
    public void onToggleClicked(View view) {

        // Shows the custom log layout while the toggle is checked. Otherwise the layout is set to
        // GONE, so it takes no space.
        ToggleButton toggleBtn = (ToggleButton) view;

        boolean isEnabled = toggleBtn.isChecked();

        if (isEnabled) {
            llCustomLog.setVisibility(View.VISIBLE);
        } else {
            llCustomLog.setVisibility(View.GONE);
        }
    }

}
