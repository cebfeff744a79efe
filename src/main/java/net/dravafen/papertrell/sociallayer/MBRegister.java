/*
 * Hosts a sign-in form and a sign-up form in one layout and switches between them with two tab
 * buttons. onCreate reads the caller's bundle, binds the views, sets the listeners and picks the
 * starting form, then checks whether the root layout is shorter than the recorded screen height to
 * decide how the status bar is shown. The sign-up form first downloads custom field definitions,
 * XML that wraps a JSON array, on a background task and adds a view for each field. Submitting
 * validates the built-in and custom fields, turns the custom values into an XML string and
 * registers on a worker thread. Sign-in and forgot-password also run their network calls as
 * AsyncTasks; one ProgressDialog is shown before each call and hidden in onPostExecute, and
 * success sets MBConst.IS_LOGGED_IN and finishes the activity.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.CustomSelector;
import net.dravafen.papertrell.customviews.CustomSignUpView;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.utils.XMLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Both forms live in one layout and are switched by visibility; several fields below carry form
 * values from the UI thread to the background tasks that read them.
 */
public class MBRegister extends Activity implements ViewSwitcher.ViewFactory {

	/**
	 * Custom view ids given in init to the two tab buttons, the forgot-password link and the two
	 * submit buttons, so the single onClickListener can switch on v.getId(); they must stay
	 * distinct from one another.
	 */
	private static final int SIGN_UP = 0xFF0000;
	private static final int SIGN_IN = 0xFF0001;
	private static final int FORGOT_PASSWORD = 0xFF0007;
	private static final int SUBMIT_SIGN_IN = 0xFF0004;
	private static final int SUBMIT_SIGN_UP = 0xFF0005;
	/**
	 * Key of the Bundle extra in the starting intent that carries the SHOW_SIGNUP_SCREEN,
	 * SIGN_UP_TYPE_KEY, DISPLAY_NAME_KEY and SIGN_IN_USERNAME entries.
	 */
	public static final String BUNDLE_EXTRA_KEY = "bundleExtras";

	private LinearLayout llSignInContent;
	private LinearLayout llSignUpContent;
	private LinearLayout llMain;
	private EditText etSignInEmail;
	private EditText etSignInPassword;
	private EditText etSignUpEmail;
	private EditText etSignUpPassword;
	private EditText etSignUpCfrmPassword;
	private ImageView ivHeader;
	private ImageView ivImage;
	private GlideUtils glideUtils;
	private PTextView tvForgotPassword;
	private PTextView btnSignIn;
	private PTextView btnSignup;
	private PTextView btnSubmitSignIn;
	private PTextView btnSubmitSignUp;
	private ProgressDialog pdDialog;
	private GlideLib glideLib;
	/**
	 * Chooses the starting form; stays true unless the bundle sets it to false.
	 */
	private boolean showSignUpScreen = true;
	public static final String SHOW_SIGNUP_SCREEN = "showScreen";
	public static final String SIGN_IN_USERNAME = "signInUserName";
	public static final String DISPLAY_NAME_KEY = "displayName";
	ProgressBar progressBar;

	/**
	 * Trimmed email last read from the sign-in field; written on the UI thread just before a
	 * sign-in or forgot-password task starts, and read by that task in the background.
	 */
	private String currentSignInEmail = "";
	/**
	 * enteredEmail and pwd are filled by validateForm, then read by processSignUp on a worker
	 * thread and by showAlert.
	 */
	private String enteredEmail;
	private String pwd;
	Snackbar snackbar = null;
    /**
     * Both come from the bundle; displayName is later overwritten by validateForm with the sign-up
     * field text.
     */
    String userName, displayName;

	/**
	 * Social Sign Up type, Initialized as "no social signup"
	 */
	private int currLoginType = -1;

	public static final String SIGN_UP_TYPE_KEY = "loginType";
	private Context mContext;
	private EditText etSingUpDisplayName;
	/**
	 * True while the custom field definitions are not loaded. GetCustomSignUp sets it to false as
	 * soon as the server returns a stream, and showScreen and the SIGN_UP click start a new
	 * download while it is still true.
	 */
	boolean closeSignUpData = true;
	private LinearLayout llCustomViews;
	/**
	 * Built in onSubmitSignUp only when customViewList exists; otherwise it stays null when passed
	 * to registerAndSetAccessToken.
	 */
	private String customFields;
	/**
	 * Replaced with a new list on every GetCustomSignUp run, then filled by parseJson on the
	 * worker thread.
	 */
	private ArrayList<CustomSignUpView> customViewList;
	/**
	 * Stays -1 until the first showScreen call. showScreen uses it to ignore a request for the
	 * form already shown, and onSubmitSignUp acts only while it equals SIGN_UP.
	 */
	private int currentShowingScreen = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance with saved state finishes at once instead of rebuilding the forms.
		if(savedInstanceState != null)
		{
			finish();
			return;
		}
		setContentView(R.layout.bookshelf_register);
		DisplayUtils.setScreenConfiguration(this);
		Utils.setHardWareFlags(getWindow());

		// Reset the display name.
		MBConst.MB_DISPLAY_NAME = "";

		// The bundle must be read first, because updateViews and configUI use showSignUpScreen,
		// displayName, userName and currLoginType. init must run before the next three calls,
		// since they use the views it binds.
		extractBundleVal();

		init();
		updateViews();
		initListener();
		// configUI calls showScreen, which on the sign-up form starts the custom-field download.
		configUI();

		// This code is for checking whether the device is a notch present one.
		// If present then we make it as a notchy device by setting a flag.
		checkScreenVisivility();

	}

	/** This method is used for checking the visibilty of the screen.
	 * here we are getting the instance of ViewTreeObserver and adding a GlobalLayoutListener
	 * and we are comparing the parent's height and screen's height.
	 * If parent's height is less than  screen height. it means that screen is notch present. 	 */
	private void checkScreenVisivility() {
		// The listener is installed only while the stored flag is false; once a short layout has
		// been recorded, later launches skip both branches below.
		if(!SharedPref.isNotchPresent(SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT)) {

			final RelativeLayout rlParent = (RelativeLayout) findViewById(R.id.rlParent);
			rlParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on the first layout pass, so the comparison and
					// the preference write happen once. Example: a measured height of 2200 against
					// a SCREEN_HEIGHT of 2340 stores true and shows the status bar; an equal or
					// larger height stores false.
					int viewHeight = rlParent.getMeasuredHeight();
					rlParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					if (viewHeight < PapyrusConst.SCREEN_HEIGHT) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						PapyrusConst.IS_STATUSBAR_VISIBLE = true;
						SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, true);
						setStatusbarVisible();
					} else {
						PapyrusConst.IS_STATUSBAR_VISIBLE = false;
						SharedPref.setValueBookShelf(mContext, SharedPref.BookShelfSharedPrefKeys.IS_NOTCH_PRESENT, false);
					}

				}
			});
		}
	}
	/**
	 * Used for setting color for statusbar.
	 */
	private void setStatusbarVisible(){
		// Clearing fullscreen makes the status bar appear, the theme colour tints it, and the
		// translucent-status flag is then set over it.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setStatusBarColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	/**
	 * Turns each array element into one CustomSignUpView and appends it to customViewList, which
	 * GetCustomSignUp must already have created. A JSONException on one element stops the loop but
	 * keeps the entries added before it.
	 */
	private void parseJson(JSONArray jsonarray) throws JSONException {
		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject record = jsonarray.getJSONObject(i);
				CustomSignUpView customSignUpView = new CustomSignUpView(mContext, record);
				customViewList.add(customSignUpView);
		}
	}

	private void init() {

		mContext = MBRegister.this;
		tvForgotPassword = (PTextView) findViewById(R.id.tvForgotPassword);
		// The leading <u> tag underlines the whole label.
		tvForgotPassword.setText(Html.fromHtml("<u>" + mContext.getResources().getString(R.string.str_forgot_password)));
		// One dialog shared by all network tasks; it cannot be cancelled, so it stays up until a
		// task's onPostExecute hides it.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
		pdDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		llMain = (LinearLayout) findViewById(R.id.llMain);
		llCustomViews = (LinearLayout) findViewById(R.id.llCustomViews);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		etSignInEmail = (EditText) findViewById(R.id.etSignInEmail);
		etSingUpDisplayName = (EditText) findViewById(R.id.etSignUpDisplayName);
		ivHeader = (ImageView) findViewById(R.id.img_header_bg);
		llSignUpContent = (LinearLayout) findViewById(R.id.llSignUpContent);
		llSignInContent = (LinearLayout) findViewById(R.id.llSignInContent);
		etSignUpEmail = (EditText) findViewById(R.id.etSignUpEmail);
		etSignUpPassword = (EditText) findViewById(R.id.etSignUpPassword);
		etSignUpCfrmPassword = (EditText) findViewById(R.id.etSignUpCfrmPassword);
		etSignInPassword = (EditText) findViewById(R.id.etSignInPassword);
		btnSignup = (PTextView) findViewById(R.id.btnSignup);
		btnSignIn = (PTextView) findViewById(R.id.btnSignIn);
		btnSubmitSignIn = (PTextView) findViewById(R.id.btnSubmitSignIn);
		btnSubmitSignUp = (PTextView) findViewById(R.id.btnSubmitSignUp);

		btnSubmitSignIn.setBackgroundColor(Color.BLACK);
		btnSubmitSignUp.setBackgroundColor(Color.BLACK);

		// Both submit buttons get a black selector whose second colour is black at opacity 99.
		CustomSelector.setSelector(btnSubmitSignUp, Color.BLACK,
				Color.parseColor(ColorUtils.getintColorWithOpacity(99, Color.BLACK)), 0);
		
		CustomSelector.setSelector(btnSubmitSignIn, Color.BLACK,
				Color.parseColor(ColorUtils.getintColorWithOpacity(99, Color.BLACK)), 0);

		
		// The views are re-numbered only after every findViewById call, because a lookup by the
		// layout ids would no longer find them.
		btnSignup.setId(SIGN_UP);
		btnSignIn.setId(SIGN_IN);
		tvForgotPassword.setId(FORGOT_PASSWORD);
		btnSubmitSignIn.setId(SUBMIT_SIGN_IN);
		btnSubmitSignUp.setId(SUBMIT_SIGN_UP);

	}

	private void extractBundleVal() {

		// With no bundle, the sign-up form is shown, currLoginType stays -1 and both names stay
		// null.
		Bundle bun = getIntent().getBundleExtra(BUNDLE_EXTRA_KEY);
		if (bun != null) {
			showSignUpScreen = bun.getBoolean(SHOW_SIGNUP_SCREEN, true);
			
			// getInt gives 0 when the key is missing, so 0 is mapped to -1 and a missing type
			// means the same as no social sign-up.
			currLoginType = bun.getInt(SIGN_UP_TYPE_KEY);

			if (currLoginType == 0) {
				currLoginType = -1;
			}

			displayName = bun.getString(DISPLAY_NAME_KEY);
			userName = bun.getString(SIGN_IN_USERNAME);

		} else {
			showSignUpScreen = true;
		}
	}

	/**
	 * Pre-fills the display name or the sign-in email, treating null as empty, and colours the
	 * active tab black with white text. showScreen later applies the same tab colours again.
	 */
	private void updateViews() {

		if (showSignUpScreen) {
			etSingUpDisplayName.setText((displayName != null) ? displayName : "");
			btnSignIn.setTextColor(Color.BLACK);
			btnSignup.setTextColor(Color.WHITE);
			btnSignup.setBackgroundColor(Color.BLACK);
			btnSignIn.setBackgroundColor(Color.WHITE);
		} else {
			// The sign-in form needs no download, so the spinner is hidden and the content is
			// shown straight away.
			progressBar.setVisibility(View.GONE);
			llMain.setVisibility(View.VISIBLE);
			etSignInEmail.setText((userName != null) ? userName : "");
			btnSignup.setTextColor(Color.BLACK);
			btnSignIn.setTextColor(Color.WHITE);
			btnSignIn.setBackgroundColor(Color.BLACK);
			btnSignup.setBackgroundColor(Color.WHITE);
		}
	}

	private void initListener() {

		btnSignup.setOnClickListener(onClickListener);
		btnSignIn.setOnClickListener(onClickListener);
		btnSubmitSignUp.setOnClickListener(onClickListener);
		btnSubmitSignIn.setOnClickListener(onClickListener);
		tvForgotPassword.setOnClickListener(onClickListener);

	}

	private void configUI() {
		// The header is sized to the top-bar height before its image is loaded into it.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
		params.height = PapyrusConst.layoutHeights.getTopBarHeight();

		ivHeader.setLayoutParams(params);
		glideUtils = new GlideUtils();
		glideUtils.setHomeScreenHeader(mContext, HomeComponentProperties.getInstance().getHeaderImagePath(),
				ivHeader, null);

		// On the first call currentShowingScreen is -1, so the requested form always opens; for
		// SIGN_UP this also starts the download, because closeSignUpData starts as true.
		showScreen(showSignUpScreen ? SIGN_UP : SIGN_IN);

		/**
		 * Set the profile Image and email for facebook (2) and Twitter (3) login
		 */
		switch (currLoginType) {
		case 2:

			setPrefilledValues(MBConst.FB_EMAIL_ID,
					MBlurbUtils.getProfilePicturePath(mContext, "profileFacebook.jpg"));
			break;
		case 3:

			setPrefilledValues("", MBlurbUtils.getProfilePicturePath(mContext, "profileTwitter.jpg"));
			break;
		}
	}

	/**
	 * Sets the prefilled email and the profile image.
	 */
	private void setPrefilledValues(String emailId, String profileImgPath) {

		// The email fills the sign-up email field. A path starting with '#' is parsed as a colour
		// for the header background; any other path is loaded as a file into the header at screen
		// width, and a failed load falls back to the default bitmap.
		etSignUpEmail.setText(emailId);

		if (ivImage != null) {
			ivImage.setVisibility(View.VISIBLE);
		}

		Bundle bun = new Bundle();

		String newFileString = FileUtils.getSDCardPathOf(profileImgPath);

		if (profileImgPath.startsWith("#")) {
			ivHeader.setBackgroundColor(Color.parseColor(profileImgPath));
		} else {
			File file = new File(newFileString);

			glideLib = new GlideLib(this, file, PapyrusConst.SCREEN_WIDTH, null);
			glideLib.loadImageInto(ivHeader, new GlideListener() {

				@Override
				public void onLoadingStarted() {
				}

				@Override
				public void onLoadingFailed(GlideException e, Object model, Target target,
						boolean isFirstResource, ImageView imageView) {
					glideLib.getDefaultBitmap(ivHeader);
				}

				@Override
				public void onLoadingComplete(Bitmap loadedImage, int resourceWidth, int resourceHeght) {
				}

			});

		}
	}

	private void onForgotPassword() {

		// Forgot-password reuses the sign-in email field. loginValidation returns an empty string
		// for a valid email and an error message otherwise, and that message is shown on the
		// field.
		currentSignInEmail = etSignInEmail.getText().toString().trim();

		String emailErr = Utils.loginValidation(currentSignInEmail);
		if (!emailErr.equals("")) {
			etSignInEmail.setError(emailErr);
		} else {
			processForgotPassword(currentSignInEmail);
		}

	}

	private void processForgotPassword(String emailId) {
		// The network check comes before the dialog, so an offline attempt only shows a toast and
		// no dialog is left open.
		if (!Utils.checkNetworkStatus(mContext)) {
			showToast(mContext.getResources().getString(R.string.str_no_network_msg));
		} else {
			showDialog(mContext.getResources().getString(R.string.str_loader_processing_msg), "");
			// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead of
			// queueing it on the default serial executor.
			new ProcessForgotPasswordAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, emailId);
		}
	}

	private void showAlertMessage(String alertMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(alertMsg);
		builder.setPositiveButton(mContext.getResources().getString(R.string.str_btn_Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.show();
	}

	/**
	 * Only an exactly empty string counts, with no trimming, so a field of spaces passes. The
	 * error is set on the field as a side effect.
	 */
	private boolean isEmpty(EditText etText) {
		if (etText.getText().toString().equals("")) {
			etText.setError(mContext.getResources().getString(R.string.str_Empty_field));
			return true;
		}
		return false;
	}

	/**
	 * Both fields are checked before returning, so both errors can appear in one attempt; the
	 * password is trimmed before use.
	 */
	private void onSubmitSignIn() {
		currentSignInEmail = etSignInEmail.getText().toString().trim();
		String pwd = etSignInPassword.getText().toString().trim();

		String emailErr = Utils.loginValidation(currentSignInEmail);

		boolean loginFlag = true;

		if (pwd.equals("")) {
			etSignInPassword
					.setError(mContext.getResources().getString(R.string.str_password_cannot_be_empty_err_msg));
			loginFlag = false;
		}

		if (!emailErr.equals("")) {
			etSignInEmail.setError(emailErr);
			loginFlag = false;
		}

		if (loginFlag) {
			// Only the password is passed; the task reads the email from currentSignInEmail.
			processSignIn(pwd);
		}

	}

	private void processSignIn(String pwd) {
		if (!Utils.checkNetworkStatus(mContext)) {
			showToast(mContext.getResources().getString(R.string.str_no_network_msg));
		} else {
			showDialog(mContext.getResources().getString(R.string.str_loader_signing_in_msg), "");
			new ProcessSignInAsynch().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pwd);
		}
	}

	/**
	 * loginMerge is expected to return an array whose element 0 is a Boolean success flag and
	 * element 1 a String message. An exception or a null result gives false with an empty toast
	 * message.
	 */
	private class ProcessSignInAsynch extends AsyncTask<String, Void, Boolean> {
		private String loginResponseError = "";

		@Override
		protected Boolean doInBackground(String... params) {
			Object[] loginResponse = null;
			try {
				loginResponse = MBlurbUtils.loginMerge(mContext, currentSignInEmail, params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (loginResponse == null) {
				loginResponseError = "";
				return false;
			}

			loginResponseError = (String) loginResponse[1];
			return (Boolean) loginResponse[0];

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hideDialog();

			// On success the activity finishes and returns to its caller; on failure the form
			// stays open with the server message.
			if (result) {
				MBConst.IS_LOGGED_IN = true;
				finish();
			} else {
				MBConst.IS_LOGGED_IN = false;
				Toast.makeText(mContext, loginResponseError, Toast.LENGTH_LONG).show();
			}

		}

	}

	private class ProcessForgotPasswordAsynch extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String codeVal;
			String errorMsg;
			// getDocNodeValue returns values in the order of the requested names, so index 0 is
			// StatusCode and index 3 is Message. An empty StatusCode returns null; any other code,
			// null included, returns the message.
			String[] retVal = XMLUtils.getDocNodeValue(SocialLayer.getForgotPassword(currentSignInEmail),
					new String[] { "StatusCode", "Status", "Value", "Message" }, false);
			codeVal = retVal[0];
			errorMsg = retVal[3];

			if (codeVal != null && codeVal.equals("")) {
				return null;
			} else {
				return errorMsg;
			}

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideDialog();
			showAlertMessage(result);

		}
	}

	private class GetCustomSignUp extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {

			// A new list on each run, so entries from an earlier download are not kept in the
			// list.
			customViewList = new ArrayList<CustomSignUpView>();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references are not expanded in the downloaded XML
			dbf.setExpandEntityReferences(false);
			InputStream xml = SocialLayer.getCustomSignUpData();

			try {
				if (xml != null) {
					// Marked as loaded as soon as a stream arrives, before parsing, so a parse
					// failure still shows the sign-up form with whatever views were built.
					closeSignUpData = false;

					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse(xml);
					// The text of each CustomSignupFieldsJson element is parsed as a JSON array;
					// the entries of all such elements are added to the same list.
					NodeList aa = doc.getElementsByTagName("CustomSignupFieldsJson");

					for (int i = 0; i < aa.getLength(); i++) {
						Element element = (Element) aa.item(i);
						String jsonstring = element.getTextContent();
						JSONArray arr = new JSONArray(jsonstring);
						parseJson(arr);
					}

				} else
					closeSignUpData = true;

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException exception) {
				exception.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// With no stream the user gets a toast and is moved to the sign-in form.
			if(closeSignUpData) {
				Utils.showToast(mContext, "Unable to SignUp. Please Tray Again!");
				showScreen(SIGN_IN);
			}else{
				/**
				 * Adding custom views in sign up screen
				 */
				if (customViewList != null) {
					for (CustomSignUpView customView : customViewList) {
						if (customView.getView() != null) {
							// Only fields that produced a view are added to the layout.
							llCustomViews.addView(customView.getView());
						}
					}
				}

				// This can be a no-op when the sign-up form is already current, so the two lines
				// below restore the content and hide the spinner on both paths.
				showScreen(SIGN_UP);
			}
			progressBar.setVisibility(View.GONE);
			llMain.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Adds one marker per failed check instead of returning early, so every invalid field shows
	 * its error in one pass. Returns true only when no marker was added. Example: an empty display
	 * name plus a matching 4-character password gives two markers and false.
	 */
	private boolean validateForm() {

		List<Boolean> invalidField = new ArrayList<>();
		enteredEmail = etSignUpEmail.getText().toString().trim();
		pwd = etSignUpPassword.getText().toString().trim();
		String confirmPwd = etSignUpCfrmPassword.getText().toString();
		String emailErr = Utils.loginValidation(enteredEmail);
		// Stored untrimmed, unlike the email and the password.
		displayName = etSingUpDisplayName.getText().toString();

		if (isEmpty(etSingUpDisplayName)){
			invalidField.add(true);
		}
		if (!isEmpty(etSignUpEmail)) {

			if (!emailErr.equals("")) {
				invalidField.add(true);
				etSignUpEmail.setError(emailErr);
			}
		}else{
			invalidField.add(true);
		}

		// The password is trimmed but the confirmation is not, so "abc123" against "abc123 "
		// counts as a mismatch. When the confirmation is empty, the short-circuit skips the empty
		// check on the password, but the length check below still flags it.
		if (isEmpty(etSignUpCfrmPassword) || isEmpty(etSignUpPassword)) {
			invalidField.add(true);
		} else if (!pwd.equals(confirmPwd)) {
			invalidField.add(true);
			etSignUpCfrmPassword
					.setError(mContext.getResources().getString(R.string.str_passwords_donot_match_err_msg));
		}
		// Measured after trimming: "  abc12 " trims to 5 characters and fails.
		if (pwd.length() < 6) {
			invalidField.add(true);
			etSignUpPassword.setError(mContext.getResources().getString(
					R.string.str_password_must_be_atleast_6_characters_err_msg));
		}

		if (customViewList != null) {
			for (CustomSignUpView customSignUpView : customViewList) {
				if (customSignUpView != null) {
					if (!customSignUpView.isValid()) {
						// A failed checkbox-group marks its checkbox when getValues() is null or
						// at most one character long, and marks its header otherwise.
						if (customSignUpView.getType().equalsIgnoreCase("checkbox-group")) {
							if (customSignUpView.getValues() == null || customSignUpView.getValues().length() <= 1)
								customSignUpView.setCheckBoxError(customSignUpView.getCheckBox());
							else
								customSignUpView.setHeaderError(customSignUpView.getTvHeader(),"Must be checked");
						}

						if (customSignUpView.getType().equalsIgnoreCase("radio-group"))
							customSignUpView.setHeaderError(customSignUpView.getTvHeader(),"Must be checked");

						// Text-like field types mark their EditText; every failed field, whatever
						// its type, adds a marker below.
						if (customSignUpView.getType().equalsIgnoreCase("textarea")
								|| customSignUpView.getType().equalsIgnoreCase("text")
								|| customSignUpView.getType().equalsIgnoreCase("number")
								|| customSignUpView.getType().equalsIgnoreCase("header")
								|| customSignUpView.getType().equalsIgnoreCase("date"))
							customSignUpView.setEditableError(customSignUpView.getEditText());

						invalidField.add(true);
					}
				}
			}
		}
		return invalidField.size() > 0 ? false : true;
	}

	/**
	 * authenName and socialId stay empty unless the login type is 2 or 3. The email, password and
	 * display name are joined with colons into loginParam. Any exception returns null, which
	 * SignUpAsynchronous handles by hiding the dialog with no message.
	 */
	private Object[] processSignUp() {
		try {

			String loginParam = "";
			String nameDisplay = displayName;
			String authenName = "", socialId = "";
			// 2: Facebook login, 3: Twitter login
			if (currLoginType == 2) {
				authenName = "FacebookId";
				socialId = MBConst.FB_USER_ID;
			} else if (currLoginType == 3) {
				authenName = "TwitterId";
				socialId = MBConst.T_USER_ID;
			}

			loginParam = enteredEmail + ":" + pwd + ":" + nameDisplay;

			return MBlurbUtils.registerAndSetAccessToken(mContext, loginParam, nameDisplay,
					PapyrusConst.DEVICE_UNITQUE_ID, authenName, socialId, true, customFields);

		}

		catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	private class SignUpAsynchronous extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {

			return processSignUp();
		}

		@Override
		protected void onPostExecute(Object[] signUpResult) {
			super.onPostExecute(signUpResult);
			hideDialog();

			// A null result only hides the dialog; the user sees no message.
			if (signUpResult == null)
				return;

			boolean signUpResponse = (Boolean) signUpResult[0];

			if (signUpResponse) {
				MBConst.IS_LOGGED_IN = true;
				finish();
			} else {
				String errStrResponse = (String) signUpResult[1];

				MBConst.IS_LOGGED_IN = false;
				// Any failure message containing "exist" offers to switch to sign-in with the same
				// email; other messages are shown as a toast.
				if (errStrResponse.contains("exist")) {
					showAlert();
				} else {
					showToast(errStrResponse);
				}

			}

		}
	}

	private void onSubmitSignUp() {
		// Ignored unless the sign-up form is current.
		if(currentShowingScreen==SIGN_UP){
		if (validateForm()) {

			if (!Utils.checkNetworkStatus(mContext)) {
				showToast(mContext.getResources().getString(R.string.str_no_network_msg));
			} else {
				// Each field with a view becomes {"type","id"} plus a "values" array of {id,value}
				// pairs for group fields, or a single "value" otherwise. The group test uses
				// getKeyType while "type" is written from getType. A field that throws
				// JSONException is left out and the rest are kept.
				if (customViewList != null) {
					JSONArray jSonArry = new JSONArray();
					for (CustomSignUpView customSignUpView : customViewList) {
						if (customSignUpView.getView() != null) {


							JSONObject jsonobject = new JSONObject();
							try {
								jsonobject.put("type", customSignUpView.getType());
								jsonobject.put("id", customSignUpView.getKeyId());
								if (customSignUpView.getKeyType().equalsIgnoreCase("checkbox-group")
										|| customSignUpView.getKeyType().equalsIgnoreCase("radio-group")) {

									HashMap<String, String>  checkBoxMap = customSignUpView.getCheckBoxMap();
									// A null or empty map leaves out the "values" key for that
									// field.
									if (checkBoxMap != null && checkBoxMap.size() > 0) {
										JSONArray jSonArryCheckBox = new JSONArray();

										Set<String> set = checkBoxMap.keySet();
										Iterator<String> iterator = set.iterator();
										while (iterator.hasNext()) {
											JSONObject jsonobjectCheckBox = new JSONObject();
											String key = iterator.next();

											jsonobjectCheckBox.put("id", key);
											jsonobjectCheckBox.put("value", checkBoxMap.get(key));

											jSonArryCheckBox.put(jsonobjectCheckBox);
										}
										jsonobject.put("values", jSonArryCheckBox);
									}
								} else {

									jsonobject.put("value", customSignUpView.getValue());
								}
								jSonArry.put(jsonobject);
							} catch (JSONException exception) {
								exception.printStackTrace();
							}

						}

					}

					// Wrapped in the same CustomSignupFieldsJson tag that GetCustomSignUp reads,
					// inside a User element.
					customFields = "<User>\n <CustomSignupFieldsJson>" + jSonArry.toString()
							+ " </CustomSignupFieldsJson>\n</User>";

				}

				showDialog(mContext.getResources().getString(R.string.str_loader_signing_up_msg), "");

				new SignUpAsynchronous().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// The field errors are already set by validateForm; the snackbar adds a general prompt
			// whose OK action dismisses it.
			snackbar = Snackbar.make(llMain, "Fill all the required fields!", Snackbar.LENGTH_LONG).setAction("OK", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					snackbar.dismiss();
				}
			});

			View sbView = snackbar.getView();
			snackbar.setActionTextColor(Color.RED);
			sbView.setBackgroundColor(Color.parseColor("#99303333"));
			TextView textView = (TextView) sbView.findViewById(com.google.android.material.R.id.snackbar_text);
			TextView tvAction = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Raleway-Regular.otf");
			textView.setTypeface(tf);
			tvAction.setTypeface(tf);
			textView.setTextColor(Color.YELLOW);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setTextSize(18);
			tvAction.setTextSize(18);
			// This replaces LENGTH_LONG, so the snackbar shows for 800 ms.
			snackbar.setDuration(800);

			llMain.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			snackbar.show();
		}
	}
	}

	/**
	 * Returns early for the form already shown, so repeated taps do not start another download.
	 * For sign-up without loaded data it hides the content and starts GetCustomSignUp on the
	 * serial executor, and still switches the panes at once; the content reappears in
	 * onPostExecute.
	 */
	private void showScreen(int showFlag) {
		if(currentShowingScreen==showFlag){
			return;
		}
		currentShowingScreen = showFlag;
		if (showFlag == SIGN_UP) {
			if(closeSignUpData ){
				progressBar.setVisibility(View.VISIBLE);
				llMain.setVisibility(View.GONE);
				new GetCustomSignUp().execute();


			}
			llSignInContent.setVisibility(View.GONE);
			llSignUpContent.setVisibility(View.VISIBLE);
			btnSignup.setTextColor(Color.WHITE);
			btnSignIn.setTextColor(Color.BLACK);
			btnSignup.setBackgroundColor(Color.BLACK);

			btnSignIn.setBackgroundColor(Color.parseColor("#ffffff"));


		} else {
			// The sign-in branch always hides the spinner and shows the content, which also undoes
			// a sign-up download that is still pending.
			progressBar.setVisibility(View.GONE);
			llMain.setVisibility(View.VISIBLE);
			llSignInContent.setVisibility(View.VISIBLE);
			llSignUpContent.setVisibility(View.GONE);
			btnSignup.setTextColor(Color.BLACK);
			btnSignIn.setTextColor(Color.WHITE);

			btnSignIn.setBackgroundColor(Color.BLACK);

			btnSignup.setBackgroundColor(Color.parseColor("#ffffff"));
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case SIGN_UP:
				// While the data is not loaded, this starts the download without changing
				// currentShowingScreen; GetCustomSignUp.onPostExecute then calls showScreen to
				// switch forms.
				if(closeSignUpData){
					progressBar.setVisibility(View.VISIBLE);
					llMain.setVisibility(View.GONE);
					new GetCustomSignUp().execute();
				}else
				showScreen(SIGN_UP);
				break;
			case SIGN_IN:
				showScreen(SIGN_IN);
				break;
			case FORGOT_PASSWORD:
				onForgotPassword();
				break;
			case SUBMIT_SIGN_IN:
				onSubmitSignIn();
				break;
			case SUBMIT_SIGN_UP:
				onSubmitSignUp();
				break;
			}
		}
	};

	/**
	 * OK copies the trimmed sign-up email into the sign-in field and switches forms; Cancel leaves
	 * the sign-up form as it is.
	 */
	private void showAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Sorry, it looks like " + enteredEmail
				+ " belongs to an existing account. Would you like to sign in with this account?");
		builder.setPositiveButton(mContext.getResources().getString(R.string.str_btn_Ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						etSignInEmail.setText(etSignUpEmail.getText().toString().trim());
						showScreen(SIGN_IN);
					}
				});

		builder.setNegativeButton(mContext.getResources().getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		builder.show();
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * An exception from show() is printed and ignored, so the caller goes on and its task still
	 * starts. Every caller passes an empty title.
	 */
	private void showDialog(String message, String title) {

		try {
			pdDialog.setTitle(title);
			pdDialog.setMessage(message);
			pdDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called from the onPostExecute of each network task to close the shared dialog.
	 */
	private void hideDialog() {
		pdDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog window from outliving the activity when it is destroyed
		// during a request.
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	/**
	 * ViewSwitcher.ViewFactory callback: each call returns a new MBTextView with white 40sp text,
	 * centred horizontally and aligned to the top.
	 */
	@Override
	public View makeView() {

		MBTextView tvContent = new MBTextView(this);
		tvContent.setTextColor(Color.WHITE);
		tvContent.setGravity(Gravity.CENTER | Gravity.TOP);
		tvContent.setTextSize(40f);
		return tvContent;
	}
}
