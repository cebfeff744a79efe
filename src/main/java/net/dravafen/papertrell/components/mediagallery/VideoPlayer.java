/*
 * Plays a video from its local copy once a finished download is recorded; otherwise it shows a
 * poster, a caption and a download control that fetches the file through DownloadHandler while a
 * progress loader animates. Download state is kept in a SharedPreferences file named after the
 * video URL with slashes replaced by underscores, so status, cancel flag and visibility outlive
 * the activity. onCreate runs init, initListener and preConfigUI in that order, because
 * preConfigUI needs the views, paths and preferences that init sets up. During a download a Timer
 * posts every 100 ms to a static Handler that draws DownloadHandler's progress on the loader, and
 * completion restarts the activity so it takes the playback path.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.DownloadFileListener;
import net.dravafen.papertrell.utils.DownloadHandler;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.LoaderView;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class VideoPlayer extends Activity implements GlideListener {

	private VideoView vidPlayer;
	private MediaController mc;
	private ImageView ivPlayerBG;
	private ImageView ivDownloadBG, ivHeader;
	private RelativeLayout rlForDownload;
	private LinearLayout llLoaderHolder;
	private String ivimage;
	private String videoLocalPath;
	private String thumbnailPoster;
	private String caption;
	private Timer timerProgressUpdate;
	private ImageView ivPoster;
	private PTextView tvCaption;
	private PTextView tvHeaderTitle;
	private LoaderView loader;
	private Button btnDownloadVideo;
	/**
	 * Video URL with every "/" turned into "_"; keys the preference file, the listener map,
	 * DownloadHandler's progress and the cancel flag, and is static so the static updateHandler
	 * can read it.
	 */
	private static String filePathKey;
	/**
	 * Listener from the latest preConfigUI pass that showed the download control; reset to null on
	 * every pass and read by the timer task and updateHandler.
	 */
	private static DownloadClickListener downloadClickListener;
	/**
	 * Most recently created VideoPlayer; updateHandler posts to its UI thread and onCompletedUrl
	 * prefers it when it shows the same video.
	 */
	private static Context mContext;

	/**
	 * One listener per video key, replaced on each pass that shows the download control and
	 * removed when the download completes or fails.
	 */
	private static HashMap<String, DownloadClickListener> mapDownloadClickListener = new HashMap<String, DownloadClickListener>();

	private GlideLib glideLib;

	private String downloadURL;

	private SharedPreferences sharedPref;

	/**
	 * Set only when the stored status is 4 and no local file exists, and then keeps preConfigUI
	 * off the playback branch.
	 */
	private boolean shouldDownloadVideo = false;

	/**
	 * The polling timer cancels itself once this is true; set before playback, on completion and
	 * on error.
	 */
	private boolean downloadCompleted = false;

	private AnimationSet animSetShowLoader = null;
	private AnimationSet animSetHideLoader = null;
	private ShowAlert alertDialog = null;

	private boolean isActivityActive;

	private String headerTextColor;

	private boolean showHeaderText;

	private String headerTitle;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A non-null saved state means the system recreated the activity; it closes instead of
		// restoring, so a player only comes from a fresh launch intent.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		this.setContentView(R.layout.videoplayer);

		/**
		 * Set screen attributes
		 */
		DisplayUtils.setScreenConfiguration(VideoPlayer.this);

		// Must be set before preConfigUI, which hands mContext to Glide and to the download
		// listener.
		mContext = VideoPlayer.this;

		init();
		initListener();
		preConfigUI();

	}


	private void initListener(){

		// The button itself takes no clicks; taps land on ivDownloadBG, which gets the
		// DownloadClickListener in preConfigUI.
		btnDownloadVideo.setClickable(false);

		ivDownloadBG.setClickable(true);

	}


	private void init() {

		// The launching intent must carry extras, since a null bundle throws here.
		ivimage = getIntent().getExtras().getString("background");

		vidPlayer 				= (VideoView) findViewById(R.id.vidPlayer);
		ivPlayerBG 				= (ImageView) findViewById(R.id.ivPlayerBG);
		rlForDownload					= (RelativeLayout) findViewById(R.id.rlForDownload);
		ivHeader 				= (ImageView) findViewById(R.id.ivHeader);
		ivDownloadBG 			= (ImageView) findViewById(R.id.ivDownloadBG);
		btnDownloadVideo 		= (Button) findViewById(R.id.btnDownloadVideo);
		ivPoster 				= (ImageView) findViewById(R.id.ivPoster);
		tvCaption 				= (PTextView) findViewById(R.id.tvCaption);
		tvHeaderTitle= 			(PTextView) findViewById(R.id.txtHeader);
		llLoaderHolder 			= (LinearLayout) findViewById(R.id.llLoaderHolder);


		Bundle extras 		= getIntent().getExtras();
		String videoURL 		= extras.getString("url");
		/** Generating key from video URL : We should have unique name for file and key will not be changed until entire url passed changed  */
		if(videoURL != null)
			filePathKey = videoURL.replace("/", "_");

		/** shared prefernce for setting the download status */
		sharedPref = getSharedPreferences(
				"net.dravafen.papertrell.videoplayer_status_" +filePathKey , Activity.MODE_PRIVATE);
		// Local target path for the video, derived from the same URL that yields filePathKey.
		videoLocalPath 	= FileUtils.getSDCardPathOf(videoURL);
		/** this download url will be passed for download video*/
		downloadURL = extras.getString("downloadurl");

		thumbnailPoster = extras.getString("thumbnailPoster");
		caption = extras.getString("caption");

		headerTitle = extras.getString("HeaderTitle");
		headerTextColor = extras.getString("headerTextColor");
		showHeaderText = extras.getBoolean("ShowHeaderText");

		if(showHeaderText){

			// Title width is capped at the display width minus 150, e.g. 930 px on a 1080 px wide
			// screen.
			TextUtils.setTVValue(tvHeaderTitle, headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);
			// "#ffffff" is passed as the fallback colour for parseStringToColor.
			tvHeaderTitle.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
		}else{
			tvHeaderTitle.setVisibility(View.INVISIBLE);
		}
	}


	/**
	 * Chooses between playback and the download UI from whether the local file exists and the
	 * stored status: a missing file gives status 4 and the download button, an existing file with
	 * status 2 plays, and an existing file with status 1 shows the download UI with the loader.
	 */
	private void preConfigUI() {

		// Cleared first so a pass that goes straight to playback leaves no listener for the timer
		// or updateHandler.
		downloadClickListener = null;

		boolean currentFileExist = FileUtils.fileExists(videoLocalPath);
		int downloadStatus = getDownloadStatus();


		if (!currentFileExist) {

			// A missing file forces status 4 and marks the video as one fetched from its URL.
			setDownloadStatus(4);

			setDownloadingFromURL();
		} else {
			// An existing file without the URL-download flag is treated as complete (status 2), so
			// such a file plays at once.
			boolean me = downloadingFromURL();

			if (!me){
				downloadStatus = 2;
			}

			// A file this player fetched, with no download running and status not 2, is a leftover
			// partial copy: it is deleted, the status is reset to 4, and preConfigUI runs again to
			// reach the missing-file path.
			if(!DownloadHandler.isFileDownloading(filePathKey)
					&& downloadStatus != 2
					&& downloadingFromURL()){

				stopTimer();

				setDownloadStatus(4);

				FileUtils.deleteFile(new File(videoLocalPath));

				preConfigUI();

			}
		}

		if((downloadStatus == 4)
				&& !currentFileExist) {
			shouldDownloadVideo = true;
		}

		if(!shouldDownloadVideo
				&& (downloadStatus == 2)
				&& currentFileExist){

			this.downloadCompleted = true;
			initAndPlayVideo();
		}

		// Status 1 or a missing file shows the download UI; only status 1 also brings up the
		// loader.
		if(downloadStatus == 1
				|| !currentFileExist){

			setPosterImage();

			setHeaderAndBackground();

			vidPlayer.setVisibility(View.GONE);

			changeUI();
			downloadCompleted = false;

			if(downloadStatus == 1)
				initLoader();

			// A fresh listener per pass; the map keeps only the newest one per video key.
			downloadClickListener = new DownloadClickListener();

			/** Keeing map with unique video identification with key (video url) and only single object */

			mapDownloadClickListener.put(filePathKey, downloadClickListener);

			// setUI stores the context and view, then refreshes the button and loader visibility
			// through changeUI.
			downloadClickListener.setUI(mContext, findViewById(R.id.ivDownloadBG));
			ivDownloadBG.setOnClickListener(downloadClickListener);
		}

	}

	/**
	 * Builds the loader once, sized from the download_bg drawable: an intrinsic width of 200 gives
	 * diameter 100 and stroke 20 (16 on medium resolution), so a 120 by 120 container; later calls
	 * only make it visible again.
	 */
	private void initLoader(){

		if(loader == null){

			int diameter = (int) (getResources().getDrawable(R.drawable.download_bg).getIntrinsicWidth() / 2.0f);
			int strokeWidth = 20;

			if(PapyrusConst.IS_MEDIUM_RESOLUTION)
				strokeWidth = 20 - 4;

			int parentContainerLy = diameter + strokeWidth;
			int parentContainerLx = diameter + strokeWidth;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(parentContainerLx,
					parentContainerLy);
			params.gravity = Gravity.CENTER;
			loader = new LoaderView(mContext, strokeWidth, diameter);
			llLoaderHolder.addView(loader, params);
		}else{
			loader.setVisibility(View.VISIBLE);
		}

		btnDownloadVideo.setVisibility(View.GONE);

		if(animSetShowLoader == null)
			animSetShowLoader = getAnimSet(0.0f, 1.0f);

		// With status 1 the ring resumes at DownloadHandler's stored progress instead of
		// restarting at zero; with status 4 it starts empty.
		int status = getDownloadStatus();

		/** if animation started and in between activity gone and activity is coming into front at the same time loader should increase like smooth downloading */
		if(status == 1){
			loader.invalidate(DownloadHandler.getProgress(filePathKey));
		}else if(status == 4){
			loader.invalidate(0);
		}

		// fillAfter keeps the holder at full scale and alpha after the grow animation ends.
		animSetShowLoader.setFillAfter(true);

		llLoaderHolder.setAnimation(animSetShowLoader);
		llLoaderHolder.startAnimation(animSetShowLoader);
	}

	/**
	 * Plays the shrink-and-fade animation, after which loaderHideListener hides the loader and
	 * shows the button again; does nothing if the loader was never built.
	 */
	public void removeLoader(){

		if(loader != null){

			if(animSetHideLoader == null)
				animSetHideLoader = getAnimSet(1.0f, 0.0f);

			animSetHideLoader.setAnimationListener(loaderHideListener);

			llLoaderHolder.setAnimation(animSetHideLoader);
			llLoaderHolder.startAnimation(animSetHideLoader);
		}
	}

	/**
	 * Combines alpha and scale from `from` to `to` around the view's centre over 500 ms, so (0, 1)
	 * grows the loader in and (1, 0) shrinks it away.
	 */
	private AnimationSet getAnimSet(float from, float to){

		AnimationSet animSet = new AnimationSet(true);
		ScaleAnimation scale = GetAnimation.getScaleAnim(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, .5f, 500);
		animSet.addAnimation(GetAnimation.getAlphaAnimation(from, to, 500));
		animSet.addAnimation(scale);
		animSet.setDuration(500);
		return animSet;
	}

	private void setHeaderAndBackground() {

		ivHeader.getLayoutParams().height = PapyrusConst.layoutHeights
				.getTopBarHeight();
		String url = HomeComponentProperties.getInstance().getHeaderImagePath();
		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setHeaderImage(mContext, url, ivHeader, null);
		renderBackgroud();

	}

	private void renderBackgroud() {

		Bundle bundle = new Bundle();
		bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH);
		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(mContext, ivimage, ivPlayerBG, null);
	}


	private void setPosterImage() {

		// Loading reports back through this activity's GlideListener callbacks, whose bodies here
		// are empty.
		glideLib = new GlideLib(mContext);
		glideLib.setTitleImgUrl(thumbnailPoster);
		glideLib.loadImageInto(ivPoster,this);
		tvCaption.setText(caption);
	}

	@Override
	public void onLoadingStarted() {
	}

	@Override
	public void onLoadingComplete(Bitmap loadedImage, int imageWidth, int imageHeight) {

	}

	@Override
	public void onLoadingFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource, ImageView ivForGlide) {

	}

	/**
	 * Dismisses any cancel dialog, replaces the background image with black, hides the download
	 * area and starts the local file.
	 */
	private void initAndPlayVideo() {

		if (alertDialog != null)
			alertDialog.dismissDialog();
		ivPlayerBG.setImageBitmap(null);
		ivPlayerBG.setBackgroundColor(Color.BLACK);
		rlForDownload.setVisibility(View.INVISIBLE);
		initMediaPlayer();
		Utils.Logd("playing video", "playing video :" + this.videoLocalPath);
		playVideo(Uri.parse(this.videoLocalPath));
	}

	private void initMediaPlayer() {
		vidPlayer.setVisibility(View.VISIBLE);
		// Controller and VideoView are linked in both directions so the controls drive this
		// player.
		mc = new MediaController(this);
		vidPlayer.setMediaController(mc);
		vidPlayer.setFocusable(true);
		mc.setMediaPlayer(vidPlayer);
		DisplayUtils.allowScreenRotation(mContext);
		// On Kindle the controller starts hidden; elsewhere show(0) keeps it visible until hide()
		// is called.
		if (PapyrusConst.IS_KINDLE)
			mc.hide();
		else
			mc.show(0);

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int current_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A toast explains silent playback when the music stream volume is zero.
		if (current_volume <= 0){
			Utils.showToast(mContext, getResources().getString(R.string.volume_set_to_mute));
		}
	}


	private int getDownloadStatus() {
		// Defaults to 4 when nothing is stored, so a first launch counts as not yet downloaded.
		return sharedPref.getInt("downloadStatus", 4);
	}

	private void setDownloadStatus(int status) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("downloadStatus", status);
		// commit() writes synchronously, so the new status is stored before any later read.
		editor.commit();
	}


	private void setDownloadingFromURL() {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("downloadExternalFile", true);
		editor.commit();
	}

	private boolean downloadingFromURL() {
		return sharedPref.getBoolean("downloadExternalFile", false);
	}


	/**
	 * Without a listener nothing is written, and the last stored visibility flag remains.
	 */
	private void setActivityStatus(boolean isActive){

		/** this method will be called from onPause and onResume, here isActivityActive indicates that mean activity is open or minimized. */

		if(downloadClickListener != null)
			downloadClickListener.setIsActivityActive(isActive);
	}

	/**
	 * Handles taps on the download area and receives DownloadHandler callbacks for one video key;
	 * every state write goes to the outer activity's preference file.
	 */
	private class DownloadClickListener implements View.OnClickListener, DownloadFileListener {

		private Context mContext;
		private View view;

		public DownloadClickListener() {
		}

		public void setUI(Context mContext, View view) {
			this.mContext = mContext;
			this.view = view;
			changeUI();
		}


		private void setDownloadStatus(int status) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("downloadStatus", status);
			editor.commit();
		}

		@Override
		public void onClick(View v) {
			// Status 4 starts a download after a network check, status 1 offers to cancel, and any
			// other status does nothing.
			int downloadStatus = getStatus();
			if (downloadStatus == 4) {

				if(!Utils.checkNetworkAndShowToast(mContext, true)){

					return;
				}

				// Clears a cancel flag left by an earlier cancel so getIsDownloadCancelled does
				// not report the new download as cancelled.
				setCancelDownload(false, filePathKey);
				downloadStatus = 1;
				setDownloadStatus(downloadStatus);

				initLoader();
				downloadVideo();
				changeUI();

			} else if (downloadStatus == 1) {
				// download in progress: ask whether to cancel it
				showAlert();
			}
		}

		/**
		 * The dialog is built on first use and redisplayed with show() on later calls.
		 */
		private void showAlert(){

			if(alertDialog == null){
				alertDialog = new ShowAlert(
						mContext,
						mContext.getResources().getString(
								R.string.alert_message),
						mContext.getResources().getString(R.string.alert_yes),
						mContext.getResources().getString(R.string.alert_no), "",
						new ShowAlert.ShowAlertListener() {

							@Override
							public void onPositiveBtnClicked() {

								// Yes stops polling, sets the cancel flag that DownloadHandler
								// reads through getIsDownloadCancelled, resets the status to 4 and
								// shrinks the loader away.
								stopTimer();
								setCancelDownload(true, filePathKey);
								setDownloadStatus(4);

								removeLoader();
								return;
							}

							@Override
							public void onNegativeBtnClicked() {
							}

						});
			}else{
				alertDialog.show();
			}
		}

		private void downloadVideo() {
			VideoPlayer.this.downloadCompleted = false;
			// One source URL and one target path, registered under filePathKey so progress can be
			// looked up by key.
			DownloadHandler downloadHandler = new DownloadHandler(mContext,
					new String[] { downloadURL },
					new String[] { videoLocalPath }, this, filePathKey);

			downloadHandler.showNotification(caption, false);

			setDownloadStatus(1);

			// Stopping first ensures only one polling timer runs at a time.
			stopTimer();
			startTimer();

			try{
				// The thread-pool executor lets this task run alongside other AsyncTasks instead
				// of queuing behind them.
				downloadHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			catch (Exception e) {
			}
		}

		/**
		 * Progress is drawn only while the stored visibility flag says the activity is showing.
		 */
		public void setProgress(int progress) {

			if(getIsActivityActive()){

				loader.invalidate(progress);
			}

		}

		@Override
		public void onProgressDownloading(int progress) {
			setProgress(progress);
		}

		@Override
		public void onCompletedUrl(String url) {

			downloadCompleted = true;

			/** download completed, removing the download click listener */

			VideoPlayer.mapDownloadClickListener.remove(filePathKey);

			stopTimer();

			setDownloadStatus(2);
			Utils.Logd("download complete", "download complete isActive:"+ getIsActivityActive());

			if(alertDialog != null)
				alertDialog.hide();
			// Prefers the newest VideoPlayer if it shows the same local path, otherwise this
			// listener's own activity; it is closed and, if visible, relaunched with its intent so
			// the new onCreate sees status 2 and plays.
			VideoPlayer current = (VideoPlayer) VideoPlayer.mContext;
			if (current == null || videoLocalPath == null || !videoLocalPath.equals(current.videoLocalPath))
				current = VideoPlayer.this;

			current.finish();

			if (getIsActivityActive()) {

				Intent intent = current.getIntent();
				current.startActivity(intent);
			}

		}

		@Override
		public void onErrorDownloadingUrl(String url) {

			downloadCompleted = true;

			/** download completed, removing the download click listener */

			VideoPlayer.mapDownloadClickListener.remove(filePathKey);

			stopTimer();

			// Back to 4 so the next tap or launch offers the download again.
			setDownloadStatus(4);

			/** there can be file which might have some part of data and then download error observe after download, so deleting current download file */

			FileUtils.deleteFile(new File(videoLocalPath));

			if (getIsActivityActive()) {

				if(alertDialog != null)
					alertDialog.hide();

				if(loader != null)
					loader.setVisibility(View.INVISIBLE);

				changeUI();
			}
		}

		@Override
		public void onTaskComplete() {

		}

		@Override
		public boolean getIsDownloadCancelled() {

			// The cancel flag is read from preferences, so a cancel made through another listener
			// instance for the same key is seen here.
			return getCancelDownload(filePathKey);
		}

		@Override
		public boolean getIsActivityActive() {

			return getIsActivityVisible();
		}


		@Override
		public void setIsActivityActive(boolean isActive) {
			setIsActivityVisible(isActive);
		}
	}

	private Animation.AnimationListener loaderHideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

			loader.setVisibility(View.GONE);
			btnDownloadVideo.setVisibility(View.VISIBLE);
		}
	};




	/**
	 * Static so it can reach the newest activity and listener through the static fields; it draws
	 * progress on mContext's UI thread.
	 */
	private static Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			((Activity)mContext).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					VideoPlayer.downloadClickListener.setProgress(DownloadHandler.getProgress(VideoPlayer.filePathKey));
				}
			});

		};

	};

	/**
	 * Fires at once and then every 100 ms, so a 10 second download gets about 100 updates; each
	 * tick stops the timer once downloadCompleted is true, else posts only when a listener exists
	 * and the activity is visible.
	 */
	private void startTimer() {
		Utils.Logd("download start timer", "download start timer");
		timerProgressUpdate = new Timer();
		timerProgressUpdate.schedule(new TimerTask() {
			@Override
			public void run() {

				if(downloadCompleted){

					stopTimer();

				}else if(downloadClickListener != null && downloadClickListener.getIsActivityActive()){

					updateHandler.sendEmptyMessage(0);
				}
			}
		}, 0, 100);
	}

	/**
	 * cancel and purge drop pending ticks, and nulling the field makes startTimer build a new
	 * Timer, since a cancelled one cannot schedule again.
	 */
	private void stopTimer() {

		try {

			if (timerProgressUpdate != null) {

				Utils.Logd("download stop timer", "download stop timer");
				timerProgressUpdate.cancel();

				timerProgressUpdate.purge();

				timerProgressUpdate = null;
			}
		} catch (Exception e) {

		}
	}


	/**
	 * Needs mc, which exists only after initMediaPlayer has run.
	 */
	public void onControllerHide() {
		mc.hide();
	}

	/**
	 * Any exception from setting the URI or starting playback is printed and swallowed.
	 */
	public void playVideo(Uri videoPath) {
		try {
			vidPlayer.setVideoURI(videoPath);
			vidPlayer.requestFocus();
			vidPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops polling and marks the activity hidden before playback is paused.
		stopTimer();

		setActivityStatus(false);

		if(vidPlayer != null && vidPlayer.isPlaying()){
			vidPlayer.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Status 1 resumes polling; status 4, e.g. after an error or cancel while away, hides the
		// dialog and loader and resets the controls.
		int status = getDownloadStatus();

		if(status == 1)
			startTimer();

		if(status == 4){

			if(alertDialog != null)
				alertDialog.hide();

			if(loader != null)
				loader.setVisibility(View.INVISIBLE);

			changeUI();
		}

		setActivityStatus(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(alertDialog != null)
			alertDialog.dismissDialog();
	}

	/**
	 * Status 4 shows the button and hides the loader holder, status 1 does the reverse, and other
	 * statuses leave both as they are.
	 */
	private void changeUI() {

		int downloadStatus = getStatus();

		if(downloadStatus == 4){

			btnDownloadVideo.setVisibility(View.VISIBLE);
			llLoaderHolder.setVisibility(View.INVISIBLE);
		}else if(downloadStatus == 1){
			btnDownloadVideo.setVisibility(View.GONE);
			llLoaderHolder.setVisibility(View.VISIBLE);
		}

	}

	private int getStatus() {
		// Same key and default of 4 as getDownloadStatus.
		return sharedPref.getInt("downloadStatus", 4);
	}

	/**
	 * The key includes filePathKey inside a preference file that is already per video.
	 */
	public void setCancelDownload(boolean shouldCancel, String filePathKey) {

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("is_cancelled_" + filePathKey, shouldCancel);
		editor.commit();
	}

	public boolean getCancelDownload(String filePathKey) {

		return ( sharedPref.getBoolean("is_cancelled_"+filePathKey, false));
	}

	public boolean getIsActivityVisible() {
		// Visibility is read from the per-video preference file, not from a field, so every
		// listener instance for the video sees the same value.
		return sharedPref.getBoolean("isActivityActive", false);
	}

	public void setIsActivityVisible(boolean isFocused) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean("isActivityActive", isFocused);
		editor.commit();
	}
}
