/*
 * Shows a book's splash screen for splashWait milliseconds and then moves on to the book's first
 * screen. onCreate calls loadSplashImage, which picks a density variant of the splash image,
 * records it on the book row and passes it to setSplashScreen. setSplashScreen paints a colour or
 * loads the file from the book's folder with GlideLib. If that load returns an unusable bitmap,
 * setWelcomeImg shows a bundled image instead. A delayed runnable, or an earlier tap on the image,
 * then opens the component described by parseHomeScreenButtons when it returns a map, or otherwise
 * starts the home activity through bringHomeScreen.
 */
package net.dravafen.papertrell.components.homescreen;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.BlurBuilder;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class PapyrusBookSplash extends PapyrusBaseLibraryActivity {
	/**
	 * Delay in milliseconds before splashRunnble fires; a tap on the image can end the wait
	 * sooner.
	 */
	private int splashWait = 2000;
	private boolean isSampling;
	private ImageView splashImage;
	private ImageView blurSplashImage;
	/**
	 * bringHomeScreen and onDestroy set this to null, and a null handler makes later
	 * bringHomeScreen calls return at once, so it also serves as a run-once flag.
	 */
	private Handler splashHandler = new Handler();
	private RelativeLayout rlSplashParent;
	private String strHomeComponentXPath;
	private Resources mResources;
	private Context thisContext;
	/**
	 * Holds the SplashScreenMode property; "fill" makes the image fill the parent and stops
	 * setSplashScreen from setting the blurred backdrop.
	 */
	private String scaleType = "";
	private XMLParser parser;
	/**
	 * Last colour parsed from a splash value starting with '#'; being static, it outlives this
	 * activity.
	 */
	public static int splashImageColor;
	private Runnable splashRunnble = new Runnable() {

		@Override
		public void run() {
			// A non-null map names the component to open; null sends the user to the home screen
			// instead.
			HashMap<String, String> hmapHomeScreenButtons = parseHomeScreenButtons();
			if (hmapHomeScreenButtons != null) {
				String actionParameters = hmapHomeScreenButtons.get("ActionParameters");
				String internalLink = hmapHomeScreenButtons.get("InternalLink");
				String action = hmapHomeScreenButtons.get("Action");
				String caption = hmapHomeScreenButtons.get("Caption");
				// The caption is shortened by TextUtils.addDotOnLengthExceeds with a limit of 28
				// on tablets and 18 otherwise.
				caption = TextUtils.addDotOnLengthExceeds(caption, PapyrusConst.IS_TABLET ? 28 : 18);
				String xmlFile = hmapHomeScreenButtons.get("XmlFile");
				openComponent(mContext, caption, action, actionParameters, internalLink, xmlFile);
				finish();
			} else {
				bringHomeScreen();
			}
		}
	};
	/**
	 * Only setWelcomeImg assigns this, so non-null means the bundled image is showing;
	 * onConfigurationChanged relies on that.
	 */
	private Bitmap bmpSplash = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored instance finishes at once instead of showing the splash and posting the
		// runnable a second time.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		setContentView(R.layout.splashscreen);
		mResources = getResources();
		DisplayUtils.setScreenConfiguration(this);
		Utils.Logd("heap size on spalsh create : " + Debug.getNativeHeapAllocatedSize(), "loge");
		rlSplashParent = (RelativeLayout) findViewById(R.id.rlSplashParent);

		Intent extras = getIntent();
		strHomeComponentXPath = extras.getStringExtra("xpath");
		splashImage = (ImageView) findViewById(R.id.imgSplash);
		blurSplashImage = (ImageView) findViewById(R.id.imgBlurSplash);

		thisContext = this;
		// Must follow the findViewById calls, because setSplashScreen writes into both image
		// views.
		loadSplashImage();
		// A tap skips the wait and cancels the posted runnable.
		splashImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dropping the listener makes further taps do nothing, so the component or home
				// screen is opened once from this path.
				splashImage.setOnClickListener(null);
				if (splashHandler != null)
					splashHandler.removeCallbacks(splashRunnble);
				HashMap<String, String> hmapHomeScreenButtons = parseHomeScreenButtons();
				if (hmapHomeScreenButtons != null) {
					String actionParameters = hmapHomeScreenButtons.get("ActionParameters");
					String internalLink = hmapHomeScreenButtons.get("InternalLink");
					String action = hmapHomeScreenButtons.get("Action");
					String caption = hmapHomeScreenButtons.get("Caption");
					caption = TextUtils.addDotOnLengthExceeds(caption, PapyrusConst.IS_TABLET ? 28 : 18);
					String xmlFile = hmapHomeScreenButtons.get("XmlFile");
					openComponent(mContext, caption, action, actionParameters, internalLink, xmlFile);
				} else {
					bringHomeScreen();
				}
			}
		});

		// Starts the countdown; the tap handler, bringHomeScreen and onDestroy each remove this
		// post.
		splashHandler.postDelayed(splashRunnble, splashWait);
	}
	protected void openComponent(Context mContext, String strCaption, String strAction, String strActionParameters,
			String internalLink2, String xmlFile) {

		// The three button values are packed under the same keys they had in the map before
		// startComponent opens the action; the splash then finishes.
		Bundle extras = new Bundle();
		extras.putString("ActionParameters", strActionParameters);
		extras.putString("InternalLink", internalLink2);
		extras.putString("XmlFile", xmlFile);

		startComponent(mContext, strAction, extras, false);
		finish();
	}

	private void setSplashScreen(String splashImage) {
		// Only fill mode sets this, and the blur in onLoadingComplete runs only when it is false,
		// so fill mode gets no blurred backdrop from the file path.
		boolean isBlurRequired = false;

		if (scaleType != null && scaleType.equalsIgnoreCase("fill")) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.setMargins(0, 0, 0, 0);
			this.splashImage.setLayoutParams(params);
			this.splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			isBlurRequired = true;
		}
		// Runs after the fill branch and replaces its layout params, so standalone apps always get
		// full width with wrapped height, centre-cropped.
		if (PapyrusConst.IS_STANDALONE_APP) {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 0, 0);
			this.splashImage.setLayoutParams(params);
			this.splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		}

		blurSplashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// A null name, from a missing SplashImage property, leaves both views as the layout made
		// them. An empty name, from absent properties, builds the book folder's own path, which
		// fails the isFile check and loads nothing.
		if (splashImage == null) {
			return;
		} else if (splashImage.startsWith("#")) {
			// "#ffffff" is passed to parseStringToColor as its default value.
			splashImageColor = TextUtils.parseStringToColor(splashImage, "#ffffff");
			this.splashImage.setBackgroundColor(splashImageColor);
		} else {
			String imageURL = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator + PapyrusConst.CURRENT_BOOK_ID + File.separator + PapyrusConst.CURRENT_BOOK_CHECKSUM + File.separator + splashImage;

			File imgLoc = null;
			try {

				imgLoc = new File(imageURL);
				if (imgLoc.exists() && imgLoc.isFile()) {
					Utils.Logd("File exists ", "loge");
					final boolean finalIsBlurRequired = isBlurRequired;

					Bundle glideOptions = new Bundle();
					glideOptions.putInt("maxWidth", PapyrusConst.SCREEN_HEIGHT);
					new GlideLib(mContext, imgLoc, PapyrusConst.SCREEN_WIDTH, glideOptions).loadImageInto(this.splashImage, new GlideListener() {
						@Override
						public void onLoadingStarted() {
						}

						@Override
						public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView imageView) {
						}

						@Override
						public void onLoadingComplete(Bitmap resource, int offsetWidth, int offsetHeight) {
							// A null or recycled bitmap falls back to the bundled image for the
							// current orientation.
							if (resource != null && !resource.isRecycled()) {
								PapyrusBookSplash.this.splashImage.setImageBitmap(resource);
								if (!finalIsBlurRequired) {
									Bitmap blurredBitmap = BlurBuilder.blur(mContext, resource);
									blurSplashImage.setImageBitmap(blurredBitmap);

								}
							} else {
								setWelcomeImg(PapyrusBookSplash.this.getResources().getConfiguration().orientation);
							}
						}
					});
				}

			} catch (OutOfMemoryError e) {

				// Only OutOfMemoryError is caught; the views keep whatever was set before it, and
				// the gc calls only ask the runtime to collect.
				Utils.Logd("heap size on error : " + Debug.getNativeHeapAllocatedSize(), "loge");
				e.printStackTrace();
				Runtime.getRuntime().gc();
				System.gc();
			}
			imgLoc.deleteOnExit();
		}

	}

	private void setWelcomeImg(int orientation) {

		Drawable drawable;

		// Orientation 1 is Configuration.ORIENTATION_PORTRAIT; tablets get a portrait or landscape
		// image, phones one image for both.
		if (PapyrusConst.IS_TABLET) {
			if (orientation == 1) {
				drawable = mResources.getDrawable(R.drawable.papertrell_splash_tab_portrait);

			} else {
				drawable = mResources.getDrawable(R.drawable.papertrell_splash_tab_landscape);

			}
		} else {
			drawable = mResources.getDrawable(R.drawable.papertrell_splash_mobile);

		}
		// A BitmapDrawable's bitmap is used as it is; any other drawable is drawn into a new
		// ARGB_8888 bitmap at its intrinsic size.
		if (drawable instanceof BitmapDrawable) {
			bmpSplash = ((BitmapDrawable) drawable).getBitmap();
		} else {

			if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				bmpSplash = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			} else {
				// Drawables with no intrinsic size, such as a colour that reports -1, are drawn
				// into a 1x1 bitmap instead.
				bmpSplash = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}

			if (bmpSplash != null && !bmpSplash.isRecycled()) {
				Canvas canvas = new Canvas(bmpSplash);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}
		}

		if (bmpSplash != null && !bmpSplash.isRecycled()) {
			splashImage.setImageBitmap(bmpSplash);
			// Unlike the file path, this sets the blurred backdrop whatever the scale mode is.
			Bitmap blurredBitmap = BlurBuilder.blur(mContext, bmpSplash);
			blurSplashImage.setImageBitmap(blurredBitmap);
		}
	}

	private void loadSplashImage() {
		String splashImage = "";
		// Only the first property entry is read; a null or empty list leaves splashImage as "" and
		// scaleType as "".
		ArrayList<HashMap<String, String>> componentProperties = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", PapyrusConst.CURRENT_COMPONENT_DATA);
		if (componentProperties != null && !componentProperties.isEmpty()) {
			this.scaleType = componentProperties.get(0).get("SplashScreenMode");
		}
		if (componentProperties != null && !componentProperties.isEmpty()) {
			splashImage = componentProperties.get(0).get("SplashImage");
			// contains takes a literal, so this branch runs when the name holds a dot.
			if (PapyrusConst.DEVICE_DISPLAY_TYPE != null && splashImage != null && splashImage.contains(".")) {
				String[] imageSet = splashImage.split("\\.");
				if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("mdpi")) {
					splashImage = String.format("%s@ldpi.%s", imageSet[0], imageSet[1]);
				} else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xxhdpi")) {
					splashImage = String.format("%s@xxhdpi.%s", imageSet[0], imageSet[1]);
				} else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("hdpi")) {
					splashImage = String.format("%s@hdpi.%s", imageSet[0], imageSet[1]);
				} else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("ldpi")) {
					splashImage = String.format("%s@lhdpi.%s", imageSet[0], imageSet[1]);
				} else if (PapyrusConst.DEVICE_DISPLAY_TYPE.equalsIgnoreCase("xhdpi")) {
					splashImage = String.format("%s@xhdpi.%s", imageSet[0], imageSet[1]);
				}
				// A variant that the book does not hold falls back to the named image.
				if (!new File(FileUtils.getSDCardPathOf(splashImage)).exists())
					splashImage = componentProperties.get(0).get("SplashImage");
			}
			// Runs whenever properties exist, even with a null name, and writes the chosen name to
			// the current book's row.
			Books book = new Books();
			book.setBookID(PapyrusConst.CURRENT_BOOK_ID);
			book.setSplashImage(splashImage);
			// Only the splash image is updated; the other fields are marked to be left unchanged
			book.setBookImageCheckSum("NoUpdate");
			book.setDownloadedChecksum("NoUpdate");
			book.setDownloadedDateTime("NoUpdate");
			book.setTitlePrice("NoUpdate");
			book.setImgUrl("NoUpdate");
			book.setCdnUrl("NoUpdate");
			book.setBookName("NoUpdate");
			book.setZipUrl("NoUpdate");
			book.setDownloadStatus(-2);
			book.setZipStatus(-2);
			book.setTitlePurchaseStatus(-2);

			booksViewModel.updateBook(book);

		}
		setSplashScreen(splashImage);
	}

	private void bringHomeScreen() {
		// A null handler means this already ran or the activity was destroyed, so the home
		// activity is started at most once.
		if (splashHandler == null)
			return;
		else {
			if (splashHandler != null) {
				splashHandler.removeCallbacks(splashRunnble);
				splashHandler = null;
			}
			// finish only takes effect after this call returns, so startActivity and the
			// transition below still run.
			PapyrusBookSplash.this.finish();
			try {
				// The class is resolved by name from the component's template ID. If it cannot be
				// loaded, the exception is printed and the splash closes with nothing started.
				Intent intent = new Intent(thisContext, Class.forName(getClassName(PapyrusConst.CURRENT_COMPONENT_DATA.getTemplateID())));
				intent.putExtra("xpath", strHomeComponentXPath);
				// The receiving activity must read the instance ID under this exact key.
				intent.putExtra("instnaceId", PapyrusConst.CURRENT_COMPONENT_DATA.getInstanceID());
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			PapyrusBookSplash.this.overridePendingTransition(R.animator.fadein, R.animator.fadeout);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bmpSplash = null;
		parser = null;
		rlSplashParent = null;
		splashImage = null;
		// Removing the pending runnable stops it from opening a screen after the splash is gone;
		// the null handler also makes later bringHomeScreen calls return.
		if (splashHandler != null)
			splashHandler.removeCallbacks(splashRunnble);
		splashHandler = null;
		thisContext = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

	private void unbindDrawables(View view) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			// The bundled image is drawn on rotation only if it is not already showing. It then
			// covers any book image or colour that was set.
			if (bmpSplash != null)
				return;
			setWelcomeImg(newConfig.orientation);
		}
	}

}
