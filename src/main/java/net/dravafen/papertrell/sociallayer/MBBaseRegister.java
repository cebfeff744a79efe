/*
 * An abstract activity base that finishes sign-in after a Facebook or Twitter login, or registers
 * a user by device ID. A subclass calls onSocialNetWorkAuthComplete. That starts a background
 * profile-image fetch and an ExecuteSocialNetworkSignIn task, whose result array decides the next
 * step. On success the login type is stored and finishActivity runs. A request for an email opens
 * an email prompt that retries the sign-in. Other errors open a confirm alert whose No button
 * signs the user out again. User IDs, names and tokens come from static MBConst fields, and
 * onCreate must run first because it creates the shared progress dialog.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.android.Facebook;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.fbshare.SessionStore;
import net.dravafen.papertrell.twitter.TwitterApp;
import net.dravafen.papertrell.twitter.TwitterSession;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

public abstract class MBBaseRegister extends Activity {
	
	/**
	 * Set to this activity in onCreate; every dialog and resource lookup goes through it.
	 */
	private Context mContext;
	/**
	 * Alert types for showAlert: on Yes, type 1 registers the user and type 2 opens the register
	 * page in sign-in mode.
	 */
	private static final int ALERT_REGISTER_USER = 1;
	private static final int ALERT_SIGN_IN_USER = 2;
	public String classToStartAfterSuccess=null;
	/**
	 * Built once and reused, so each showAlert call resets the title, both buttons and the
	 * message, and the last call's listeners apply.
	 */
	private AlertDialog.Builder alert_box=null;
	/**
	 * Not cancelable, so the user cannot dismiss it while a background call runs; hideDialog
	 * closes it.
	 */
	protected ProgressDialog pdDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Created here, so showDialog and hideDialog work only after onCreate has run.
		pdDialog = new ProgressDialog(mContext);
		pdDialog.setCancelable(false);
	}
	
	protected void showDialog(String p_message, String p_title) {
		// Any exception from showing the dialog is printed and swallowed rather than thrown to the
		// caller.
		try {
			pdDialog.setTitle(p_title);
			pdDialog.setMessage(p_message);
			pdDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void hideDialog() {
		// Dismissal is posted to the UI thread, so this can be called from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				pdDialog.dismiss();
			}
		});
	}
	
	public void showAlert(final int alertType, String message, final String emailToFill, final int loginType) {
		if(alert_box == null) {		
			alert_box = new AlertDialog.Builder(mContext);
			alert_box.setCancelable(false);
		}
		
		// Yes acts on alertType only; any type other than 1 or 2 just closes the alert. loginType
		// is used only by the No button.
		alert_box.setTitle(mContext.getResources().getString(R.string.str_alert_confirm_title));
		
		alert_box.setPositiveButton(mContext.getResources().getString(R.string.str_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				if(alertType  == ALERT_REGISTER_USER) {
					registerUser(getCurrentUserName());					
				}
				else if(alertType  == ALERT_SIGN_IN_USER) {
					showRegisterPage(false, loginType, emailToFill);
				}
			}
		});
		
		// Declining signs the user out of the social network again (2 = Facebook, 3 = Twitter)
		alert_box.setNegativeButton(mContext.getResources().getString(R.string.str_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if(loginType == 2)
					try {
						getFaceBook().logout(mContext);
					} catch (Exception e) {
						e.printStackTrace();
					}
				else if(loginType == 3) {
					getTwitter().resetAccessToken();
					MBlurbUtils.clearTwitterValues(mContext);
				}
			}});
		alert_box.setMessage(message);
		alert_box.show();
	}
	
	private void showRegisterPage(boolean showSignUpScreen, int signUpType, String emailToFill)  {
		Intent registerIntent = null;
		// The target screen depends on the curr_app_type resource: BookShelfRegister when it
		// matches app_type_book_shelf, otherwise MBRegister.
		if(mContext.getResources().getString(R.string.curr_app_type).equals(mContext.getResources().getString(R.string.app_type_book_shelf)))
			registerIntent = new Intent(mContext,BookShelfRegister.class);
		else
			registerIntent = new Intent(mContext,MBRegister.class);
		
		Bundle b = new Bundle();
		b.putBoolean("showScreen", showSignUpScreen);
		// loginType is sent only when the sign-up screen is requested, so the sign-in path from
		// showAlert passes just the flag and the email.
		if(showSignUpScreen)
			b.putInt("loginType", signUpType);
		b.putString("signInUserName", emailToFill);
		registerIntent.putExtra("bundleExtras", b);
		startActivity(registerIntent);	
	}
	
	// -----------------------------------------------------------------------
	// ABSTRACT METHODS
	// -----------------------------------------------------------------------

	public abstract void doAction();
	/**
	 * Subclass hooks: getCurrentUserName supplies the name when Yes registers, doAction runs after
	 * registration finishes, getTwitter and getFaceBook are used for sign-out, getAppID feeds the
	 * first sign-in, and finishActivity runs after a successful sign-in.
	 */
	public abstract String getCurrentUserName();
	public abstract TwitterApp getTwitter();
	public abstract Facebook getFaceBook();
	public abstract String getAppID();
	public abstract void finishActivity();
	
	// -----------------------------------------------------------------------
	// PUBLIC METHODS
	// -----------------------------------------------------------------------

	public void onSocialNetWorkAuthComplete(int loginType) {
		// loginType 3 means Twitter and 2 means Facebook. The profile image download runs
		// concurrently and does not depend on the sign-in result; Twitter sign-in sends an empty
		// email.
		ExecuteSocialNetworkSignIn executeSocialNetworkSignIn = null;
		if(loginType== 3) {
			StoreProfileImageAsynch getAndStoreTwitterProfileImage = new StoreProfileImageAsynch("profileTwitter.jpg", MBConst.T_USER_ID, 3);
			AsyncTaskExecutor.executeConcurrently(getAndStoreTwitterProfileImage);
			executeSocialNetworkSignIn = new ExecuteSocialNetworkSignIn(MBConst.T_USER_ID, MBConst.T_USER_NAME, "twitter", MBConst.ACCESS_TOKEN, DisplayUtils.getDeviceUniqueId(mContext), getAppID(), 3, "");
		}
		else if(loginType== 2){
			StoreProfileImageAsynch getAndStoreFacebookProfileImage = new StoreProfileImageAsynch("profileFacebook.jpg", MBConst.FB_USER_ID, 2);
			AsyncTaskExecutor.executeConcurrently(getAndStoreFacebookProfileImage);
			// "-1" marks a Facebook e-mail that is not known
			String emailId=MBConst.FB_EMAIL_ID!=null && !MBConst.FB_EMAIL_ID.equals("-1")?MBConst.FB_EMAIL_ID:"";
			executeSocialNetworkSignIn = new ExecuteSocialNetworkSignIn(MBConst.FB_USER_ID, MBConst.FB_USER_NAME, "facebook", MBConst.ACCESS_TOKEN, DisplayUtils.getDeviceUniqueId(mContext), getAppID(), 2, emailId );
		}
		// The task takes no execute arguments because the constructor holds all its inputs.
		if(Utils.doExecuteOnExecutor())
			executeSocialNetworkSignIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			executeSocialNetworkSignIn.execute();
	}
	
	public void registerUser(String userName) {
		
		// Shows a wait dialog, then registers on the thread pool; doAction runs when the task
		// ends.
		showDialog(mContext.getResources().getString(R.string.str_please_wait), "");
		RegisterUserAsynch registerUserAsynch = new RegisterUserAsynch();
		registerUserAsynch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,userName);
	}
	
	// -----------------------------------------------------------------------
	// INNERCLASSES
	// -----------------------------------------------------------------------

	private class RegisterUserAsynch extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The first argument joins the device ID and user name around ":'':". For example,
				// device "abc" and user "ann" give "abc:'':ann".
				MBlurbUtils.registerAndSetAccessToken(mContext, PapyrusConst.DEVICE_UNITQUE_ID + ":'':" + params[0], params[0],PapyrusConst.DEVICE_UNITQUE_ID,"","",false,null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs even when registration threw, because doInBackground only prints the exception.
			doAction();
		}
	}

	/**
	 * Expects the result array to hold "true" or "false" at index 0, an error message at 1 and an
	 * error type at 2. It is null when the call throws.
	 */
	protected class ExecuteSocialNetworkSignIn extends AsyncTask<String, Void,String[]> {

		private String userID;
		private String displayName;
		private String socialNetworkType;
		private String emailID;
		private int loginType;
		private String deviceId;
		private String appId;
		
		private boolean isprevioususer;

		public ExecuteSocialNetworkSignIn(String userID, String displayName, String socialNetworkType,String accesstoken,String deviceId,String appId,int logintype,String emailId) {
			this.userID = userID;
			this.displayName = displayName;
			this.socialNetworkType = socialNetworkType;
			this.emailID=emailId;
			this.loginType=logintype;
			this.deviceId=deviceId;
			this.appId=appId;
		}

		@Override
		protected String[] doInBackground(String... params) {
			try {
				return MBlurbUtils.loginUsingSocialNetwork(mContext, userID, displayName, socialNetworkType,deviceId, appId,emailID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// The dialog is hidden before the null check, so a failed call still clears the
			// progress dialog, with no message shown.
			hideDialog();
			if(result == null)
				return;

			// parseBoolean gives true only for "true", in any case; any other value, including
			// null, takes the failure path.
			boolean isSuccess = Boolean.parseBoolean(result[0]);
			// The user counts as previous in a standalone app, or when the stored
			// "Previous_user_details" equals MBConst.MB_USERNAME_PASSWORD. Only a user who is not
			// previous, with a library activity present, triggers clearPrevUserData.
			isprevioususer=PapyrusConst.IS_STANDALONE_APP?true:MBConst.MB_USERNAME_PASSWORD.equals(Utils.getDetails(mContext, "Previous_user_details",""))?true:false;
			
			if(isSuccess) {
				if(MBComponent.baseLibraryActivity!=null && !isprevioususer)
					Utils.clearPrevUserData(BookShelfTheme.arrShelfBundleApps,MBComponent.baseLibraryActivity);
				MBlurbUtils.storeLoginType(mContext, loginType);
				finishActivity();
			}
			else {
				
				String error = result[1];
				String type = result[2];
				String emailAlertTitle = getResources().getString(R.string.bs_login_landing_set_email_title);
				
				// The type "setemailaddress", in any case, asks for an email. Otherwise a
				// non-empty error offers the sign-in alert prefilled with this task's email, and
				// an empty error gives a toast.
				if(type.equalsIgnoreCase("setemailaddress")){
					showEnterEmailAlert(emailAlertTitle, error, loginType);
				}
				else{
					if(error != null && !error.equals(""))
						showAlert(ALERT_SIGN_IN_USER, error, emailID, loginType);
					else
						Utils.showToast(mContext,mContext.getResources().getString(R.string.str_unable_to_sign_in));
				}
			}
		}
	}
	
	protected class UserListData {
		public String userID = null;
		public String displayName = null;

		public UserListData(String userID, String displayName) {
			this.userID = userID;
			this.displayName = displayName; 
		}
	}
	
	/**
	 * Fire-and-forget download of the user's profile image to the file name that the caller picks
	 * for each network.
	 */
	private class StoreProfileImageAsynch extends AsyncTask<Void , Void , Void > {
		
		private String profileImageName;
		private String userId;
		private int loginType;		
		
		public StoreProfileImageAsynch(String profileImageName,String userId,int loginType) {
			this.profileImageName = profileImageName;
			this.userId = userId;
			this.loginType = loginType;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			MBlurbUtils.getAndStoreProfileImage(profileImageName, userId, loginType, mContext);
			return null;
		}
	}
	
	
	private void showEnterEmailAlert(String title, String message,  final int loginType) {
		
		// The done handler returns true after starting the retry and false after showing the
		// validation message.
		EditDialog editDialog = new EditDialog(mContext, title, message, mContext.getResources().getString(R.string.str_email_Id), new EditDialog.EditDialogListener() {
			@Override
			public boolean onBtnDoneClick(String etstring) {
				
				ExecuteSocialNetworkSignIn executeSocialNetworkSignIn = null;
				// loginValidation returns "" for acceptable input; any other value is the message
				// shown in the toast.
				String isValidEmail = Utils.loginValidation(etstring);
				// The retry's app ID comes from PapyrusConst: the current book ID for a standalone
				// app, otherwise the book shelf ID, rather than from getAppID().
				String appID=PapyrusConst.IS_STANDALONE_APP?PapyrusConst.CURRENT_BOOK_ID:PapyrusConst.BOOK_SHELF_ID;
				if(isValidEmail.equals(""))
				{
					if(loginType == 3)
					{
						// The email is kept in MBConst and in the Twitter session, so later
						// sign-ins can reuse it.
						MBConst.T_EMAIL_ID =etstring;
						TwitterSession twitterSession= new TwitterSession(MBBaseRegister.this.mContext);
						twitterSession.storeEmailID(etstring);
						executeSocialNetworkSignIn = new ExecuteSocialNetworkSignIn(MBConst.T_USER_ID, MBConst.T_USER_NAME, "twitter", MBConst.ACCESS_TOKEN, DisplayUtils.getDeviceUniqueId(MBBaseRegister.this.mContext),appID, 3,etstring);
					}
					else if(loginType == 2)
					{
						// The email is kept in MBConst and saved under "fb_email_id" in
						// SessionStore.
						MBConst.FB_EMAIL_ID =etstring;
						SessionStore.saveData(MBBaseRegister.this.mContext,"fb_email_id",MBConst.FB_EMAIL_ID);
						executeSocialNetworkSignIn = new ExecuteSocialNetworkSignIn(MBConst.FB_USER_ID, MBConst.FB_USER_NAME, "facebook", MBConst.ACCESS_TOKEN, DisplayUtils.getDeviceUniqueId(MBBaseRegister.this.mContext),appID, 2, etstring);
					}
					// The onPostExecute of ExecuteSocialNetworkSignIn hides this loading dialog.
					showDialog(MBBaseRegister.this.mContext.getResources().getString(R.string.str_loader_loading_msg), "");
					if(Utils.doExecuteOnExecutor())
						executeSocialNetworkSignIn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					else
						executeSocialNetworkSignIn.execute();
					return true;
				}
				else{
					Utils.showToast(MBBaseRegister.this.mContext, isValidEmail);
					return false;
				}
			}
			
			@Override
			public void onBtnCancelClick(String etstring) {
				// Cancel undoes the social login: for Twitter it resets the token and clears the
				// stored values, and for Facebook it clears the stored values and the session
				// store.
				if(loginType == 3)
				{
					MBBaseRegister.this.getTwitter().resetAccessToken();
					MBlurbUtils.clearTwitterValues(MBBaseRegister.this.mContext);
				}
				else if(loginType == 2)
				{
					MBlurbUtils.clearFaceBookValues(mContext);
					SessionStore.clear(MBBaseRegister.this.mContext);
				}
			}
			
		});
		editDialog.show();
	}
}
