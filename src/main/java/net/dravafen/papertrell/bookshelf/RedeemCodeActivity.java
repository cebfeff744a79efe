/*
 * Lets a logged-in user type or scan a redeem code and redeem it through SocialLayer. onCreate
 * reads any code passed in the "BundleExtra" bundle; a user who is not logged in goes to the login
 * screen with that code and this class as the activity to start on success, and this screen
 * finishes. Otherwise the views are bound, sized and themed, and the submit button starts
 * RedeemTitleAsync. Its background step parses the XML reply into the status, message and title
 * fields, which its onPostExecute uses to open the library, show the server's message or ask for
 * login.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Node;

public class RedeemCodeActivity extends Activity {

	static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
	private TextView qrTxtView;
	private EditText qrEditView;
	private Button qrBtnSubmit;
	private ImageView ivHeaderBG;
	private Context mContext;
	private FrameLayout flTopBar;
	private ImageView ivBack;
	private PTextView tvHeader;
	private ImageView ivBG;
	private String pagetypeDisplayText = "Redeem";
	ProgressDialog progressDialog;
	/**
	 * These fields are filled by parseReedemXML on the background thread and read by
	 * RedeemTitleAsync.onPostExecute; titles are added only when the status code is 0.
	 */
	ArrayList<String> titlesList = new ArrayList<String>();
	String status = "";
	String statusCode = "";
	String message = "";
	/**
	 * The lower-cased code last submitted, passed on to the login screen when the server answers
	 * with code 2.
	 */
	String EnteredRedeemcode = "";
	String returncode = "";
	Bundle extras = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.animator.next_activity_in_1, R.animator.current_activity_out_1);
		mContext = this;
		Utils.setHardWareFlags(getWindow());

		DisplayUtils.setScreenConfiguration(this);
		setContentView(R.layout.redeem_code);
		DisplayUtils.setCurrentScreenDimension(mContext);
		Intent intent = getIntent();

		// The bundle and its "RedeemCode" key are both optional; Bundle.getString returns null for
		// a missing key.
		if (intent.hasExtra("BundleExtra")) {

			extras = intent.getBundleExtra("BundleExtra");

			if (extras != null) {
				if (extras.containsKey("RedeemCode")) {
					returncode = extras.getString("RedeemCode");
				}
			}

			if (extras != null) {
				returncode = extras.getString("RedeemCode");
			}
		}

		// The code goes into the login extras with this class name, so the login screen knows
		// which activity to start on success.
		if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
			extras = new Bundle();
			extras.putString("startActivityOnSuccess", mContext.getClass().getName());
			extras.putString("RedeemCode", returncode);
			CustomBookShelfUtils.showLoginScreen(mContext, extras);
			finish();
		} else {
			init();
			configUI();
			setUI();
		}

	}

	public void init() {

		ivHeaderBG = (ImageView) findViewById(R.id.ivheaderbg);
		ivBG = (ImageView) findViewById(R.id.ivbg);
		qrTxtView = (TextView) findViewById(R.id.qrTxtView);
		qrEditView = (EditText) findViewById(R.id.qreditCode);
		qrBtnSubmit = (Button) findViewById(R.id.qrBtnSubmit);

		tvHeader = (PTextView) findViewById(R.id.tvheadertext);
		tvHeader.setTextColor(BookShelfTheme.HEADER_TEXT_COLOR);

		flTopBar = (FrameLayout) findViewById(R.id.fltopbar);

		ivBack = (ImageView) findViewById(R.id.ivheaderback);

		qrBtnSubmit.setOnClickListener(redeemCodeListener);

		qrEditView.setText(returncode);

		// A transparent rectangle with a 2-pixel border in the theme colour replaces the field's
		// default background.
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(Color.TRANSPARENT);
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setStroke(2, BookShelfTheme.BOOKSHELF_THEME_COLOUR);

		qrEditView.setBackground(shape);

	}

	private void configUI() {

		// The header image is 3 density-independent pixels shorter than the top bar; a 150 px bar
		// at density 2.0 gives a 144 px image.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (PapyrusConst.layoutHeights.getTopBarHeight() - (3 * PapyrusConst.DISPLAY_DENSITY)));
		ivHeaderBG.setLayoutParams(params);

		flTopBar.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
		tvHeader.setText(pagetypeDisplayText);
		qrBtnSubmit.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

	}

	private void setUI() {

		// Setting theme
		BookShelfTheme.SetHeader(ivHeaderBG, null);

		// SHELF_BACKGROUND is either a colour string starting with "#", or a file name under the
		// bookshelf base directory that Glide loads at screen width; when it is null the layout's
		// background stays.
		if (BookShelfTheme.SHELF_BACKGROUND != null) {
			if (BookShelfTheme.SHELF_BACKGROUND.startsWith("#")) {

				ivBG.setBackgroundColor(Color.parseColor(BookShelfTheme.SHELF_BACKGROUND));

			} else {

				String bookUrl = PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator + BookShelfTheme.SHELF_BACKGROUND;
				final File file = new File(bookUrl);
				GlideLib glide = new GlideLib(mContext, file, PapyrusConst.SCREEN_WIDTH, null);
				glide.loadImageInto(ivBG, new GlideListener() {

					@Override
					public void onLoadingStarted() {
					}

					@Override
					public void onLoadingFailed(GlideException failReason, Object source, Target target, boolean isFirstResource, final ImageView imageView) {
					}

					@Override
					public void onLoadingComplete(Bitmap loadedImage, int uniqueKey, int bitmapWidth) {
					}
				});

			}
		}
	}

	private View.OnClickListener redeemCodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			Utils.Logv("ABCD", "Clicked apply button");
			// Offline, the click does nothing. Online, a progress dialog that cannot be cancelled
			// stays up until RedeemTitleAsync.onPostExecute dismisses it.
			if (Utils.checkNetworkStatus(mContext)) {
				progressDialog = ProgressDialog.show(mContext, "", "Please wait..", true, false, null);

				// Retrieves the redeem code entered if connection available

				Utils.Logv("ABCD", "Opening ReedemTitle Async");
				// The code is lower-cased before sending, so "AB12cd" is submitted as "ab12cd".
				EnteredRedeemcode = qrEditView.getText().toString().toLowerCase();
					if (Utils.doExecuteOnExecutor()) {
						new RedeemTitleAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, EnteredRedeemcode);
					} else {
						new RedeemTitleAsync().execute(EnteredRedeemcode);
					}

			}

		}

	};

	/**
	 * Starts the ZXing scanner in QR mode with request code 0, which onActivityResult checks; if
	 * no app handles the action, a toast asks the user to install one.
	 */
	public void scanQR(View v) {
		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, 0);

		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(mContext, "Scanner app not found. Please download it from store.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The positive button opens a store search for the scanner package and ignores the error if no
	 * app can open the market URI; the negative button only closes the dialog.
	 */
	private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
		AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
		downloadDialog.setTitle(title);
		downloadDialog.setMessage(message);
		downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					act.startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
				}
			}
		});
		downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		return downloadDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a successful result for request 0 is used; its SCAN_RESULT text replaces the
		// field's contents.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			intent.getStringExtra("SCAN_RESULT_FORMAT");

			qrEditView.setText(contents, TextView.BufferType.EDITABLE);
		}
	}

	/**
	 * doInBackground leaves its results in the activity's fields and returns null, so
	 * onPostExecute reads those fields, not its argument.
	 */
	public class RedeemTitleAsync extends AsyncTask<String, Void, String> {
		
		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			super.onPostExecute(result);

			// An empty statusCode keeps code at -1, which matches no branch, so only the progress
			// dialog closes. Code 0 opens LibraryActivity with the parsed titles, or the login
			// screen if the user is no longer logged in; 1 shows the server's message; 2 sends the
			// user to login with the entered code and this class to start afterwards.
			int code = -1;
			if (statusCode != null) {
				if (statusCode.length() > 0) {
					code = Integer.parseInt(statusCode);
				}

				Utils.Logv("ABCD", "redeem code--->" + code);

				if (code == 0) {
					if (!MBlurbUtils.mbIsUserLoggedIn(mContext)) {
						Toast.makeText(mContext, "You need to be logged in to redeem", Toast.LENGTH_LONG).show();
						Bundle extras = new Bundle();
						extras.putString("startActivityOnSuccess", LibraryActivity.class.getCanonicalName());
						CustomBookShelfUtils.showLoginScreen(mContext, extras);
					} else {
						Intent myIntent = new Intent(mContext, LibraryActivity.class);
						myIntent.putStringArrayListExtra("title_list", titlesList);
						myIntent.putExtra("activityType", 16711681);
						myIntent.putExtra("FROM_REDEEM", true);
						startActivity(myIntent);
					}
				} else if (code == 1) {
					showAlertDialog(message, mContext);
				} else if (code == 2) { 
					Bundle extras = new Bundle();
					extras.putString("startActivityOnSuccess", RedeemCodeActivity.class.getCanonicalName());
					extras.putString("RedeemCode", EnteredRedeemcode);
					extras.putString("FromActivity", "RedeemCodeActivity");
					CustomBookShelfUtils.showLoginScreen(mContext, extras);
				}
			}

		}

		@Override
		protected String doInBackground(String... arg0) {
			Utils.Logv("ABCD", "entered code" + EnteredRedeemcode);
			// Without a stream, parsing is skipped and the fields keep their earlier values; on a
			// first attempt statusCode is still empty, so onPostExecute only closes the dialog.
			InputStream redeemCodeParser = SocialLayer.validateRedeemCouponCode(MBConst.ACCESS_TOKEN, EnteredRedeemcode, "en-es");

			if (redeemCodeParser != null) {

				parseReedemXML(redeemCodeParser);
			}
			return null;
		}
	}

	/**
	 * A node whose text is null leaves the matching field at its previous value. The Message node
	 * is read only for a status code other than "0".
	 */
	private void parseReedemXML(InputStream inputStream) {
		XMLParser xmlParser = new XMLParser(inputStream);
		Utils.Logv("ABCD", "redeemCodeParser not null ---> ");
		Node nds;
		List<Node> nl;
		nds = (Node) xmlParser.parse("./Result/Status", XPathConstants.NODE);
		if (nds.getText() != null) {
			status = nds.getText();
		}
		Utils.Logv("ABCD", "status ---> " + status);

		nds = (Node) xmlParser.parse("./Result/StatusCode", XPathConstants.NODE);
		if (nds.getText() != null) {
			statusCode = nds.getText();
		}
		Utils.Logv("ABCD", "statusCode ---> " + statusCode);
		/**
		 * If status code is not equal to 0 that indicates it has an error
		 * message
		 * */
		if (!statusCode.equals("0")) {
			nds = (Node) xmlParser.parse("./Result/Message", XPathConstants.NODE);
			if (nds.getText() != null) {
				message = nds.getText();
			}
			Utils.Logv("ABCD", "message ---> " + message);
		} else {
			/** otherwise fetched the titlenames **/
			nl = (List<Node>) xmlParser.parse("/Result/RedeemableTitles/RedeemableTitle", XPathConstants.NODESET);
			nds = null;
			Utils.Logv("ABCD", "titles.size() --> " + nl.size());

			for (int i = 0; i < nl.size(); i++) {
				nds = nl.get(i);
				String titleName = nds.getStringValue();
				String[] splitStr = titleName.split("\\s+");
				Utils.Logv("ABCD", "splitStr.length --> " + splitStr.length);
				if (splitStr.length > 0) {
					for (int j = 0; j < splitStr.length; j++) {
						Utils.Logv("ABCD", "splitStr.length --> " + splitStr[j]);
						titlesList.add(splitStr[j]);
					}
				}

			}

		}
	}

	/**
	 * The activity finishes whenever it is paused, so it is not kept behind an activity that
	 * covers it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.next_activity_in_2, R.animator.current_activity_out_2);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Lines are joined with no separator, so "a\nb" becomes "ab"; on an IOException the text read
	 * so far is returned, and the reader is closed in every case.
	 */
	private static String getStringFromInputStream(InputStream stream) {

		BufferedReader readerObj = null;
		StringBuilder sb = new StringBuilder();

		try {
			readerObj = new BufferedReader(new InputStreamReader(stream));

			String line;
			while ((line = readerObj.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (readerObj != null) {
				try {
					readerObj.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();

	}

	/**
	 * The dialog ignores back presses and outside taps; only its OK button closes it.
	 */
	private static void showAlertDialog(String message, Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
