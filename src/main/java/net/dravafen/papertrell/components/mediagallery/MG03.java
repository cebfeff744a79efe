/*
 * onCreate only looks up views. MGBaseActivity then calls setComponentUI, which resolves the album
 * id, derives the table name, creates the tables, classifies the content items and restores saved
 * positions before it wires the list. Playback state is shared with the service through
 * PlayerConstants' static fields, which this screen points at its own track list whenever it
 * starts or follows one of its tracks. While the screen is resumed, a handler polls the service
 * every 500 ms and UiUpdateListener callbacks push changes. Both touch the views only once
 * isUiReady is set. Downloads run on a thread pool and report through TrackDownloadListener, which
 * updates the same objects the adapter draws.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ContentData;
import net.dravafen.papertrell.baselibrary.ContentParser;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.mediagallery.service.SongService;
import net.dravafen.papertrell.components.mediagallery.service.SongServiceManager;
import net.dravafen.papertrell.components.mediagallery.util.BitmapPalette;
import net.dravafen.papertrell.components.mediagallery.util.PlayerConstants;
import net.dravafen.papertrell.components.mediagallery.util.UtilFunctions;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DownloadFileListener;
import net.dravafen.papertrell.utils.DownloadHandler;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Audio album player (template MG03). The tracks come from the Content node (item elements with
 * caption, subcaption, url, downloadurl, duration, UID, thumbnail/albumart). A track plays from
 * the book folder or, once downloaded, from the book's UserData folder; playback runs in
 * SongService through SongServiceManager. The last position of each track and the last played
 * track are kept, and a track is resumed where it was left. An item whose url is a video is listed
 * after the tracks and opens in VideoPlayer.
 */
public class MG03 extends MGBaseActivity implements SongServiceManager.UiUpdateListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Title of the playback notification (the book name).
	 */
	public static String BOOK_TITLE = "";
	/**
	 * Track table of the open album: Id (track UID), Caption, Url, PlaybackSpeed, IsLastPlayed.
	 */
	public static String MG03_TABLE_NAME = "";
	/**
	 * Preferences file, and its key, holding the sleep timer length.
	 */
	public static final String TIMER_PREF = "MG03SleepTimer";

	/**
	 * Poll interval of progressUpdater, and so the longest delay before the seek bar catches up
	 * with the service.
	 */
	private static final int PROGRESS_UPDATE_MS = 500;

	private ImageView ivBG, ivHeader, ivAlbumArt;
	private FrameLayout flHeaderContent;
	private PTextView txtHeader, tvNowPlaying, tvNowPlayingSub, tvCurrentTime, tvTotalTime;
	private ListView lvTracks;
	private SeekBar sbProgress;
	private PButton btnSettings, btnPrev, btnRewind, btnPlayPause, btnForward, btnNext;
	private PTextView tvEmpty;

	/**
	 * Audio tracks come first in the list and videos after them. A row position p at or past
	 * tracks.size() means videos.get(p - tracks.size()).
	 */
	private ArrayList<ContentData> tracks = new ArrayList<ContentData>();
	private ArrayList<ContentData> videos = new ArrayList<ContentData>();
	private TrackAdapter adapter;
	/**
	 * Null until setComponentUI runs. Every database read and write below depends on it.
	 */
	private DBProcessor dbProcessor;
	/**
	 * Fallback art for updatePalette when a track has no thumbnail of its own.
	 */
	private Bitmap albumArt;
	/**
	 * The track shown in the player: the playing one, else the last played or the first.
	 */
	private int selectedIndex = -1;
	/**
	 * Last known play state. refreshPlayerState compares against it and redraws only when it
	 * changes.
	 */
	private boolean isPlaying;
	/**
	 * True while the user drags the seek bar. The poll and setSeekData then leave the thumb alone.
	 */
	private boolean isSeekTouching;
	/**
	 * Set only at the end of setComponentUI. onResume registers the service listener earlier, so
	 * callbacks that arrive before then are ignored.
	 */
	private boolean isUiReady;
	/**
	 * Starts at 1 and is replaced by the speed stored in the album table, if any.
	 */
	private float albumSpeed = 1f;
	/**
	 * Created together with the activity, so it posts to the main thread, where progressUpdater
	 * may touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Keyed by downloadKey so a long press can find a running download's listener and cancel it.
	 * onTaskComplete removes the entry.
	 */
	private HashMap<String, TrackDownloadListener> downloads = new HashMap<String, TrackDownloadListener>();

	/**
	 * Reschedules itself after every run. The loop ends only through removeCallbacks in
	 * startUpdates, onPause or onDestroy.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			refreshPlayerState();
			handler.postDelayed(this, PROGRESS_UPDATE_MS);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mg03);
		// Content-dependent setup waits for setComponentUI, because the component properties are
		// not read yet at this point.
		init();
	}

	private void init() {
		ivBG = (ImageView) findViewById(R.id.ivBG);
		ivHeader = (ImageView) findViewById(R.id.ivHeader);
		ivAlbumArt = (ImageView) findViewById(R.id.ivAlbumArt);
		flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
		txtHeader = (PTextView) findViewById(R.id.txtHeader);
		tvNowPlaying = (PTextView) findViewById(R.id.tvNowPlaying);
		tvNowPlayingSub = (PTextView) findViewById(R.id.tvNowPlayingSub);
		tvCurrentTime = (PTextView) findViewById(R.id.tvCurrentTime);
		tvTotalTime = (PTextView) findViewById(R.id.tvTotalTime);
		lvTracks = (ListView) findViewById(R.id.lvTracks);
		sbProgress = (SeekBar) findViewById(R.id.sbProgress);
		btnSettings = (PButton) findViewById(R.id.btnSettings);
		btnPrev = (PButton) findViewById(R.id.btnPrev);
		btnRewind = (PButton) findViewById(R.id.btnRewind);
		btnPlayPause = (PButton) findViewById(R.id.btnPlayPause);
		btnForward = (PButton) findViewById(R.id.btnForward);
		btnNext = (PButton) findViewById(R.id.btnNext);

		btnSettings.setOnClickListener(this);
		btnPrev.setOnClickListener(this);
		btnRewind.setOnClickListener(this);
		btnPlayPause.setOnClickListener(this);
		btnForward.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		sbProgress.setOnSeekBarChangeListener(this);
	}

	/**
	 * Runs on the UI thread once MGBaseActivity has read the component properties.
	 */
	@Override
	protected void setComponentUI() {
		if (instanceId == null || instanceId.length() == 0) {
			// Opened from the notification: the album of the track being played.
			if (PlayerConstants.CURRENT_SONG != null)
				instanceId = PlayerConstants.CURRENT_SONG.instanceId;
			else if (componentData != null)
				instanceId = componentData.getInstanceID();
			// Guarantees a non-null id, because the table name and every album comparison below
			// call methods on instanceId.
			if (instanceId == null)
				instanceId = "";
		}

		// Order matters: setPaths fills PlayerConstants.SDCARDPath, which loadAlbumArt reads. The
		// table name must exist before createTables, loadTracks (which stamps it on each track)
		// and loadSavedState.
		setHeader();
		setPaths();
		loadAlbumArt();

		dbProcessor = new DBProcessor(getApplicationContext(), 1);
		// Keeps only letters, digits and underscores, so an instance id "F-12.a" gives the table
		// "MG03_F12a".
		MG03_TABLE_NAME = "MG03_" + instanceId.replaceAll("[^A-Za-z0-9_]", "");
		createTables();
		loadTracks();
		loadSavedState();

		setMenuTVWidth();
		adapter = new TrackAdapter();
		lvTracks.setSelector(getSelectedItemDrawable());
		lvTracks.setAdapter(adapter);
		lvTracks.setOnItemClickListener(onTrackClicked);
		lvTracks.setOnItemLongClickListener(onTrackLongClicked);
		// The empty view appears only when there are neither tracks nor videos.
		if (tracks.isEmpty() && videos.isEmpty()) {
			tvEmpty = setEmptyView(lvTracks, getString(R.string.mg_no_tracks));
		}

		// The returned instance is not kept, and the calls below go through the manager's static
		// methods.
		SongServiceManager.getInstance(getApplicationContext());
		SongServiceManager.setEncrypted(getResources().getBoolean(R.bool.enableEncryption));

		// The panel is synced with the service before isUiReady is set, so no callback can act on
		// a half-built screen.
		syncWithPlayer();
		isUiReady = true;
		startUpdates();
	}

	private void setHeader() {
		flHeaderContent.getLayoutParams().height = PapyrusConst.layoutHeights.getTopBarHeight();
		txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
		if (showHeaderText) {
			txtHeader.setText(headerText);
			// White is passed as the fallback colour for the parse.
			txtHeader.setTextColor(TextUtils.parseStringToColor(headerTextColor, "#ffffff"));
		} else {
			// INVISIBLE rather than GONE, so the header keeps its space in the layout.
			txtHeader.setVisibility(View.INVISIBLE);
		}
		GlideUtils glideUtils = new GlideUtils();
		if (headerBG != null && headerBG.length() > 0)
			glideUtils.setHeaderImage(mContext, headerBG, ivHeader, null);
		if (galleryBackground != null && galleryBackground.length() > 0)
			glideUtils.setBackgroundImage(mContext, galleryBackground, ivBG, null);

		// Falls back to the header text when no book name is set.
		BOOK_TITLE = (PapyrusConst.CURRENT_BOOK_NAME != null && PapyrusConst.CURRENT_BOOK_NAME.length() > 0)
				? PapyrusConst.CURRENT_BOOK_NAME : headerText;
	}

	/**
	 * Bundled tracks are read from the book folder, downloaded ones from its UserData folder.
	 */
	private void setPaths() {
		PlayerConstants.SDCARDPath = FileUtils.getSDCardPathOf("");
		// Resolves to <base>/<bookId>/UserData/ with a trailing separator, so a track url can be
		// appended directly.
		PlayerConstants.SDCARDPathUser = PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator
				+ PapyrusConst.CURRENT_BOOK_ID + File.separator + "UserData" + File.separator;
		// Unlike the two paths above, this one has no trailing separator.
		PlayerConstants.BOOK_MEDIA_DIR = PlayerConstants.SDCARDPathUser + "Media";
	}

	/**
	 * The AlbumArt property (a book image), else the default art; it also gives the notification
	 * colours and, without a GalleryBackground, a blurred background.
	 */
	private void loadAlbumArt() {
		// Reset first, so a repeated call never keeps the previous bitmap when decoding fails.
		albumArt = null;
		if (strAlbumBg != null && strAlbumBg.length() > 0) {
			albumArt = decodeScaled(PlayerConstants.SDCARDPath + strAlbumBg, 512);
			// The blurred background is drawn only when the art decoded and no GalleryBackground
			// is set. If blurring fails, ivBG keeps whatever it showed.
			if (albumArt != null && (galleryBackground == null || galleryBackground.length() == 0)) {
				try {
					ivBG.setImageBitmap(UtilFunctions.getBlurThumbNail(strAlbumBg, mContext));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Used when the property is empty, the file is missing or it cannot be decoded.
		if (albumArt == null)
			albumArt = UtilFunctions.getDefaultAlbumArt(mContext);
		ivAlbumArt.setImageBitmap(albumArt);
	}

	/**
	 * Reads only the bounds first, so no pixels are allocated, then doubles the sample size while
	 * halving once more would still leave a side of maxSize or more. Example: 2000x1500 with
	 * maxSize 512 gives sample 2, because 2000/4 = 500 and 1500/4 = 375 are both under 512, and
	 * the decoded bitmap is about 1000x750. A file the bounds pass cannot read leaves outWidth and
	 * outHeight at -1, so sample stays 1 and the second decode returns null.
	 */
	private static Bitmap decodeScaled(String path, int maxSize) {
		if (path == null || !new File(path).isFile())
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int sample = 1;
		while (bounds.outWidth / (sample * 2) >= maxSize || bounds.outHeight / (sample * 2) >= maxSize)
			sample *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void createTables() {
		// Runs on every open. IF NOT EXISTS leaves existing tables and their rows untouched. Id is
		// the track UID, so this table has one row per track.
		dbProcessor.executeDBManagement("CREATE TABLE IF NOT EXISTS '" + MG03_TABLE_NAME + "'("
				+ "'Id' TEXT PRIMARY KEY NOT NULL,"
				+ "'Caption' TEXT,"
				+ "'Url' TEXT,"
				+ "'PlaybackSpeed' REAL DEFAULT 1,"
				+ "'IsLastPlayed' INTEGER DEFAULT 0)");
		// The same table SongService writes positions to.
		dbProcessor.executeDBManagement("CREATE TABLE IF NOT EXISTS '" + PlayerConstants.MG03_LAST_PLAYED + "'("
				+ "'ID' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
				+ "'AlbumId' TEXT NOT NULL,"
				+ "'TrackId' TEXT NOT NULL UNIQUE,"
				+ "'Progress' TEXT)");
	}

	/**
	 * Reads the album's tracks and works out where each can be played from.
	 */
	private void loadTracks() {
		// Fresh lists, so a reload never duplicates items.
		tracks = new ArrayList<ContentData>();
		videos = new ArrayList<ContentData>();
		ArrayList<ContentData> content = null;
		// Without an expression or component data, both lists stay empty.
		if (exp != null && exp.length() > 0 && componentData != null)
			content = new ContentParser().parseContent(exp, componentData.getXmlParser());
		if (content == null)
			return;
		for (ContentData track : content) {
			// Group items and items without a url are neither tracks nor videos.
			if (track.isGroup || track.url == null || track.url.length() == 0)
				continue;
			// Videos get no UID fallback, instanceId or status, because they never enter the audio
			// player.
			if (isVideo(track.url)) {
				videos.add(track);
				continue;
			}
			// Falls back to the url, so the database key and the UID matching in indexOf always
			// have a value.
			if (track.UID == null || track.UID.length() == 0)
				track.UID = track.url;
			// The instanceId stamp is how isThisAlbumInPlayer and the service callbacks recognise
			// this album's tracks.
			track.instanceId = instanceId;
			track.tableName = MG03_TABLE_NAME;
			track.downloadingStatus = getTrackStatus(track);
			tracks.add(track);
		}
	}

	/**
	 * Classifies by extension without regard to case: "Clip.MP4" is a video, and "ch1.mp3" stays a
	 * track.
	 */
	private static boolean isVideo(String url) {
		String name = url.toLowerCase();
		return name.endsWith(".mp4") || name.endsWith(".m4v") || name.endsWith(".3gp") || name.endsWith(".webm");
	}

	/**
	 * Turns "audio/ch1.mp3" into "audio_ch1.mp3". The same key registers the download with
	 * DownloadHandler and indexes the downloads map.
	 */
	private static String downloadKey(ContentData track) {
		return track.url.replace("/", "_");
	}

	/**
	 * Checks in order. A UserData copy counts as complete only if its download is not still
	 * running, because a partial file exists mid-download. A bundled copy counts in any case. Then
	 * a running download gives in progress, and anything else gives not started.
	 */
	private int getTrackStatus(ContentData track) {
		if (new File(PlayerConstants.SDCARDPathUser + track.url).isFile() && !DownloadHandler.isFileDownloading(downloadKey(track)))
			return ContentData.DOWNLOAD_COMPLETED;
		if (new File(PlayerConstants.SDCARDPath + track.url).isFile())
			return ContentData.DOWNLOAD_COMPLETED;
		if (DownloadHandler.isFileDownloading(downloadKey(track)))
			return ContentData.DOWNLOAD_INPROGRESS;
		return ContentData.DOWNLOAD_NOT_STARTED;
	}

	/**
	 * Adds rows for new tracks, then reads the album speed, the saved positions and the last
	 * played track.
	 */
	private void loadSavedState() {
		// Read first, so rows for newly added tracks get the same speed the existing rows already
		// hold.
		readAlbumSpeed();
		for (ContentData track : tracks) {
			ContentValues values = new ContentValues();
			values.put("Id", track.UID);
			values.put("Caption", track.caption);
			values.put("Url", track.url);
			values.put("PlaybackSpeed", albumSpeed);
			// Applies only to new rows. An existing row keeps its speed and its last-played flag,
			// because its insert is rejected.
			values.put("IsLastPlayed", 0);
			// -1 when the row already exists
			dbProcessor.insert(MG03_TABLE_NAME, null, values);
		}

		// Saved positions of this album, keyed by track id. A Progress value that is not a number
		// counts as 0.
		HashMap<String, Integer> progress = new HashMap<String, Integer>();
		Cursor cursor = dbProcessor.getDatabaseObject().rawQuery("SELECT TrackId, Progress FROM '"
				+ PlayerConstants.MG03_LAST_PLAYED + "' WHERE AlbumId = ?", new String[]{instanceId});
		if (cursor != null) {
			while (cursor.moveToNext())
				progress.put(cursor.getString(0), TextUtils.parseStringToInt(cursor.getString(1), 0));
			cursor.close();
		}
		String lastPlayed = null;
		// If more than one row is flagged, the first row returned wins.
		cursor = dbProcessor.getDatabaseObject().rawQuery("SELECT Id FROM '" + MG03_TABLE_NAME
				+ "' WHERE IsLastPlayed = 1", null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				lastPlayed = cursor.getString(0);
			cursor.close();
		}

		// Selects the first track unless a track matches the last-played id. A null lastPlayed
		// matches nothing.
		selectedIndex = tracks.isEmpty() ? -1 : 0;
		for (int i = 0; i < tracks.size(); i++) {
			ContentData track = tracks.get(i);
			Integer saved = progress.get(track.UID);
			// Tracks with no saved row start at 0. A saved -1 means the track was played to the
			// end.
			track.progress = (saved != null) ? saved : 0;
			if (track.UID.equals(lastPlayed))
				selectedIndex = i;
		}
	}

	/**
	 * The album's speed, which MGSettingsActivity writes to every row of the table.
	 */
	private void readAlbumSpeed() {
		// Reopens the database if needed, since this also runs from onResume. An empty table or a
		// null column keeps the current albumSpeed.
		dbProcessor.openDbIfClosed();
		Cursor cursor = dbProcessor.getDatabaseObject().rawQuery(
				"SELECT PlaybackSpeed FROM '" + MG03_TABLE_NAME + "' LIMIT 1", null);
		if (cursor != null) {
			if (cursor.moveToFirst() && !cursor.isNull(0))
				albumSpeed = cursor.getFloat(0);
			cursor.close();
		}
	}

	/**
	 * Looks up by TrackId alone, which is UNIQUE in the shared table, and returns 0 when there is
	 * no row.
	 */
	private int readSavedProgress(ContentData track) {
		int saved = 0;
		dbProcessor.openDbIfClosed();
		Cursor cursor = dbProcessor.getDatabaseObject().rawQuery("SELECT Progress FROM '"
				+ PlayerConstants.MG03_LAST_PLAYED + "' WHERE TrackId = ?", new String[]{track.UID});
		if (cursor != null) {
			if (cursor.moveToFirst())
				saved = TextUtils.parseStringToInt(cursor.getString(0), 0);
			cursor.close();
		}
		return saved;
	}

	/**
	 * When this album is the one in the player, the shared lists are pointed at this screen's
	 * tracks and the player panel follows the playing track.
	 */
	private void syncWithPlayer() {
		ContentData current = PlayerConstants.CURRENT_SONG;
		// Matched by UID through indexOf, because the player may hold a ContentData object from an
		// earlier parse of the same album.
		if (current != null && instanceId.equals(current.instanceId)) {
			int index = indexOf(current);
			if (index >= 0) {
				selectedIndex = index;
				// Repoints the shared state at this screen's objects, so later position updates
				// land on the tracks this adapter draws.
				PlayerConstants.SONGS_ALBUM_LIST = tracks;
				PlayerConstants.SONGS_LIST = tracks;
				PlayerConstants.SONG_NUMBER = index;
				PlayerConstants.CURRENT_SONG = tracks.get(index);
			}
		}
		isPlaying = isThisAlbumPlaying();
		updatePlayerPanel();
		// Notification colours follow the selected track even when nothing is playing.
		updatePalette(selectedIndex >= 0 ? tracks.get(selectedIndex) : null);
	}

	/**
	 * Matches by UID, not by identity, so copies from separate parses are found. A null track
	 * gives -1.
	 */
	private int indexOf(ContentData track) {
		if (track == null)
			return -1;
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).UID.equals(track.UID))
				return i;
		}
		return -1;
	}

	private boolean isThisAlbumInPlayer() {
		// The in-memory flag is checked first, and the system query runs only when that flag is
		// false.
		return PlayerConstants.CURRENT_SONG != null && instanceId.equals(PlayerConstants.CURRENT_SONG.instanceId)
				&& (PlayerConstants.SERVICE_RUNNING || UtilFunctions.isServiceRunning(SongService.class.getName(), mContext));
	}

	private boolean isThisAlbumPlaying() {
		return isThisAlbumInPlayer() && SongService.isPlaying();
	}

	/**
	 * Caption, position and play/pause label of the selected track.
	 */
	private void updatePlayerPanel() {
		// An empty album or an out-of-range index clears the captions and returns early. The
		// button and the list are left as they were.
		if (selectedIndex < 0 || selectedIndex >= tracks.size()) {
			tvNowPlaying.setText("");
			tvNowPlayingSub.setText("");
			return;
		}
		ContentData track = tracks.get(selectedIndex);
		TextUtils.setTVValue(tvNowPlaying, track.caption, menuTextWidth);
		tvNowPlayingSub.setText(track.subcaption != null ? track.subcaption : "");
		btnPlayPause.setText(isPlaying ? R.string.mg_pause : R.string.mg_play);
		// Orange while playing (the button pauses) and green while stopped (the button plays).
		btnPlayPause.setBackgroundColor(Color.parseColor(isPlaying ? "#EF6C00" : "#2E7D32"));
		// When this track is the one loaded in the service, the seek bar is left to
		// refreshPlayerState and setSeekData.
		if (!isThisAlbumInPlayer() || indexOf(PlayerConstants.CURRENT_SONG) != selectedIndex) {
			// Not loaded in the player: the saved position.
			int position = Math.max(track.progress, 0);
			// The max is at least the position, so a saved position still fits when the duration
			// attribute is missing or too short. With duration 0 and a position of 40000, the
			// thumb sits at the end.
			sbProgress.setMax(Math.max(trackDurationMs(track), position));
			sbProgress.setProgress(position);
			tvCurrentTime.setText(UtilFunctions.getDuration(position));
			tvTotalTime.setText(durationText(track));
		}
		// Redraws the rows, so the now-playing marker and the status text follow the change.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * The duration attribute in milliseconds when it is a plain number of ms, "m:ss" or
	 * "h:mm:ss", else 0.
	 */
	private static int trackDurationMs(ContentData track) {
		// Each colon-separated part multiplies the total so far by 60. "3:05" gives 185 seconds,
		// which is 185000 ms, and "1:02:03" gives 3723000 ms. A plain "185000" is taken as
		// milliseconds already, and a value such as "3m" gives 0.
		String duration = track.duration;
		if (duration == null || duration.trim().length() == 0)
			return 0;
		duration = duration.trim();
		try {
			if (duration.contains(":")) {
				int total = 0;
				for (String part : duration.split(":"))
					total = total * 60 + Integer.parseInt(part.trim());
				return total * 1000;
			}
			return Integer.parseInt(duration);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Shows the raw attribute when it does not parse to a positive length, so "3m" is shown as
	 * "3m" and null as "".
	 */
	private static String durationText(ContentData track) {
		int ms = trackDurationMs(track);
		return ms > 0 ? UtilFunctions.getDuration(ms) : (track.duration != null ? track.duration : "");
	}

	/**
	 * Notification colours from the track's art, else the album art.
	 */
	private void updatePalette(ContentData track) {
		Bitmap art = null;
		// Track art is decoded with a side cap of 256. Without art, or if the decode fails, the
		// album art is used.
		if (track != null && track.thumbnail != null && track.thumbnail.length() > 0)
			art = decodeScaled(PlayerConstants.SDCARDPath + track.thumbnail, 256);
		if (art == null)
			art = albumArt;
		BitmapPalette.generate(art, mContext);
	}

	private void startUpdates() {
		// Removing first means repeated calls, as from onResume, never run two poll loops at once.
		handler.removeCallbacks(progressUpdater);
		handler.post(progressUpdater);
	}

	/**
	 * Follows the service: position and duration of the playing track and the play/pause label.
	 */
	private void refreshPlayerState() {
		// The first post can arrive before setComponentUI has finished on a later resume path.
		// Nothing happens until the screen is ready.
		if (!isUiReady)
			return;
		boolean playing = isThisAlbumPlaying();
		// The panel and list are rebuilt only when the play state flips, not on every 500 ms tick.
		if (playing != isPlaying) {
			isPlaying = playing;
			updatePlayerPanel();
		}
		// Skipped while the user drags, so the poll does not snap the thumb back.
		if (isThisAlbumInPlayer() && !isSeekTouching) {
			int index = indexOf(PlayerConstants.CURRENT_SONG);
			if (index >= 0 && index == selectedIndex) {
				int position = SongService.getCurrPos();
				int duration = SongService.getDur();
				// A negative position or a zero duration, as for a track not yet prepared, leaves
				// the bar unchanged.
				if (position >= 0 && duration > 0) {
					sbProgress.setMax(duration);
					sbProgress.setProgress(position);
					tvCurrentTime.setText(UtilFunctions.getDuration(position));
					tvTotalTime.setText(UtilFunctions.getDuration(duration));
					// -1 marks a track played to its end
					tracks.get(index).progress = position < duration ? position : -1;
				}
			}
		}
	}

	private AdapterView.OnItemClickListener onTrackClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Video rows follow the tracks. With 3 tracks, row 4 opens videos.get(1).
			if (position >= tracks.size()) {
				openVideo(videos.get(position - tracks.size()));
				return;
			}
			ContentData track = tracks.get(position);
			// Taps are ignored while the track is downloading.
			if (track.downloadingStatus == ContentData.DOWNLOAD_INPROGRESS)
				return;
			// A track with no local file but a download url is downloaded instead of played.
			// Without a download url it still goes on to playTrack.
			if (track.downloadingStatus != ContentData.DOWNLOAD_COMPLETED
					&& track.downloadUrl != null && track.downloadUrl.length() > 0) {
				startDownload(track);
				return;
			}
			playTrack(position);
		}
	};

	/**
	 * With EnableDelete, a long press removes a downloaded track or stops its download.
	 */
	private AdapterView.OnItemLongClickListener onTrackLongClicked = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Video rows have no long-press action.
			if (position >= tracks.size())
				return false;
			final ContentData track = tracks.get(position);
			if (track.downloadingStatus == ContentData.DOWNLOAD_INPROGRESS) {
				// Cancelling only raises the flag that getIsDownloadCancelled reports. The
				// listener's completion callbacks delete the partial file.
				TrackDownloadListener listener = downloads.get(downloadKey(track));
				if (listener != null)
					listener.cancelled = true;
				return true;
			}
			final File downloaded = new File(PlayerConstants.SDCARDPathUser + track.url);
			// Only a copy in UserData is offered for deletion. Bundled files never are.
			if (!enableSwipe || !downloaded.isFile())
				return false;
			new AlertDialog.Builder(mContext)
					.setMessage(getString(R.string.mg_delete_track_msg, track.caption))
					.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteTrack(track, downloaded);
						}
					})
					.setNegativeButton(R.string.alert_no, null)
					.show();
			return true;
		}
	};

	private void deleteTrack(ContentData track, File downloaded) {
		// Compared by identity, so the service is stopped only when this exact object is the
		// current song.
		if (track == PlayerConstants.CURRENT_SONG && PlayerConstants.SERVICE_RUNNING) {
			PlayerConstants.CURRENT_SONG = null;
			SongServiceManager.stopService();
		}
		downloaded.delete();
		dbProcessor.openDbIfClosed();
		// Dropping the saved position makes the track start from 0 if it is played again.
		dbProcessor.getDatabaseObject().delete(PlayerConstants.MG03_LAST_PLAYED, "AlbumId = ? AND TrackId = ?",
				new String[]{instanceId, track.UID});
		track.progress = 0;
		// Falls back to complete if a bundled copy exists, and otherwise to not started.
		track.downloadingStatus = getTrackStatus(track);
		updatePlayerPanel();
	}

	/**
	 * VideoPlayer plays the book's file, or offers to download it when the item has a downloadurl.
	 */
	private void openVideo(ContentData video) {
		// Videos are handed to VideoPlayer with the header styling and never touch the shared
		// player state.
		Intent player = new Intent(mContext, VideoPlayer.class);
		player.putExtra("background", galleryBackground);
		player.putExtra("url", video.url);
		player.putExtra("downloadurl", video.downloadUrl);
		player.putExtra("thumbnailPoster", video.thumbnail);
		player.putExtra("caption", video.caption);
		player.putExtra("HeaderTitle", headerText);
		player.putExtra("headerTextColor", headerTextColor);
		player.putExtra("ShowHeaderText", showHeaderText);
		startActivity(player);
	}

	/**
	 * Plays the track from the start, or from its saved position.
	 */
	private void playTrack(int index) {
		ContentData track = tracks.get(index);
		selectedIndex = index;
		PlayerConstants.SONGS_ALBUM_LIST = tracks;
		PlayerConstants.SONGS_LIST = tracks;
		// The album's own speed is applied before playback starts.
		PlayerConstants.CURRENT_PLAYBACK_SPEED = albumSpeed;
		PlayerConstants.SONG_NUMBER = index;
		PlayerConstants.CURRENT_SONG = track;
		PlayerConstants.MANUALLY_PAUSED = false;
		SongServiceManager.getInstance(getApplicationContext());
		updatePalette(track);
		// Only a positive position resumes through playPauseEvent. A 0 or a -1 (played to the end)
		// starts the track over through playSong.
		if (track.progress > 0)
			SongServiceManager.playPauseEvent(false, false, true, track.progress);
		else
			SongServiceManager.playSong(track, index);
		updatePlayerPanel();
	}

	@Override
	public void onClick(View v) {
		if (v == btnSettings) {
			// The settings show and change the speed of this album.
			PlayerConstants.CURRENT_PLAYBACK_SPEED = albumSpeed;
			Intent settings = new Intent(mContext, MGSettingsActivity.class);
			settings.putExtra(PapyrusConst.INSTANCE_ID, instanceId);
			startActivity(settings);
			return;
		}
		// Every other button needs a selected track, so in an empty album they do nothing.
		if (selectedIndex < 0)
			return;
		if (v == btnPlayPause) {
			// Three cases: pause if playing; resume in place if the selected track is loaded and
			// paused past 0; otherwise act as a tap on the selected row, so the download and
			// in-progress rules still apply.
			if (isThisAlbumPlaying()) {
				PlayerConstants.MANUALLY_PAUSED = true;
				SongServiceManager.playPauseEvent(false, true, false, -1);
			} else if (isThisAlbumInPlayer() && indexOf(PlayerConstants.CURRENT_SONG) == selectedIndex
					&& SongService.getCurrPos() > 0) {
				PlayerConstants.MANUALLY_PAUSED = false;
				SongServiceManager.playPauseEvent(false, false, true, SongService.getCurrPos());
			} else {
				onTrackClicked.onItemClick(lvTracks, null, selectedIndex, selectedIndex);
			}
		} else if (v == btnNext) {
			// When the album is loaded, the service changes track. Otherwise only the selection
			// moves, within bounds, and nothing plays.
			if (isThisAlbumInPlayer())
				SongServiceManager.playNext();
			else if (selectedIndex + 1 < tracks.size()) {
				selectedIndex++;
				updatePlayerPanel();
			}
		} else if (v == btnPrev) {
			if (isThisAlbumInPlayer())
				SongServiceManager.playPrev();
			else if (selectedIndex > 0) {
				selectedIndex--;
				updatePlayerPanel();
			}
		} else if (v == btnForward) {
			// Seeking by a step works only while this album is loaded. The direction is passed as
			// the localised resource string.
			if (isThisAlbumInPlayer())
				SongServiceManager.forwardBackward(getString(R.string.forward));
		} else if (v == btnRewind) {
			if (isThisAlbumInPlayer())
				SongServiceManager.forwardBackward(getString(R.string.rewind));
		}
	}

	//region Seek bar

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic setProgress calls update the time labels themselves, so only drags are
		// handled here.
		if (fromUser)
			tvCurrentTime.setText(UtilFunctions.getDuration(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isSeekTouching = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		isSeekTouching = false;
		if (selectedIndex < 0)
			return;
		int position = seekBar.getProgress();
		// Seeks live only when the selected track is the one loaded. Otherwise the position is
		// kept in memory only, and a later playTrack resumes from it because it is positive.
		if (isThisAlbumInPlayer() && indexOf(PlayerConstants.CURRENT_SONG) == selectedIndex) {
			SongServiceManager.playPauseEvent(false, false, true, position);
		} else {
			// Play starts from here.
			tracks.get(selectedIndex).progress = position;
		}
	}

	//endregion Seek bar

	//region UiUpdateListener

	@Override
	public void updateUiData(final ContentData data) {
		// Service callbacks may come from another thread, so the work is moved to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isUiReady)
					return;
				int index = indexOf(data);
				// Ignores tracks that are not in this list or that belong to another album.
				if (index < 0 || data == null || !instanceId.equals(data.instanceId))
					return;
				if (selectedIndex >= 0 && selectedIndex != index)
					// The track left behind keeps the position the service saved for it.
					tracks.get(selectedIndex).progress = readSavedProgress(tracks.get(selectedIndex));
				selectedIndex = index;
				// A reported track change means the service is playing the new track.
				isPlaying = true;
				updatePalette(tracks.get(index));
				updatePlayerPanel();
			}
		});
	}

	@Override
	public void setPlayPauseState(final boolean playing) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Ignored when another album owns the player. A null current song lets the state
				// through.
				if (!isUiReady || (PlayerConstants.CURRENT_SONG != null
						&& !instanceId.equals(PlayerConstants.CURRENT_SONG.instanceId)))
					return;
				isPlaying = playing;
				updatePlayerPanel();
			}
		});
	}

	@Override
	public void setSeekData(final int currentPosition, final int totalDuration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Applies only when the update concerns the selected track of this album and no
				// drag is in progress.
				if (!isUiReady || isSeekTouching || PlayerConstants.CURRENT_SONG == null
						|| !instanceId.equals(PlayerConstants.CURRENT_SONG.instanceId)
						|| indexOf(PlayerConstants.CURRENT_SONG) != selectedIndex)
					return;
				sbProgress.setMax(totalDuration);
				sbProgress.setProgress(currentPosition);
				tvCurrentTime.setText(UtilFunctions.getDuration(currentPosition));
				tvTotalTime.setText(UtilFunctions.getDuration(totalDuration));
			}
		});
	}

	@Override
	public void finishActivity() {
		// The service can close this screen through the listener.
		finish();
	}

	//endregion UiUpdateListener

	//region Downloads

	/**
	 * Downloads the track into the UserData folder.
	 */
	private void startDownload(ContentData track) {
		// When there is no network, a toast is shown and nothing starts.
		if (!Utils.checkNetworkAndShowToast(mContext, true))
			return;
		String key = downloadKey(track);
		TrackDownloadListener listener = new TrackDownloadListener(track);
		// Registered before the task starts, so a long press can cancel it at once.
		downloads.put(key, listener);
		// Marked in progress before execution, so a second tap on the row is ignored.
		track.downloadingStatus = ContentData.DOWNLOAD_INPROGRESS;
		track.downloaded = 0;
		DownloadHandler downloadHandler = new DownloadHandler(getApplicationContext(), new String[]{track.downloadUrl},
				new String[]{PlayerConstants.SDCARDPathUser + track.url}, listener, key);
		downloadHandler.setSongID(key);
		downloadHandler.showNotification(track.caption, false);
		// The thread pool lets several downloads run side by side instead of queueing on the
		// serial executor.
		downloadHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Updates its own track object. activityActive turns false in onDestroy, after which it stops
	 * touching the adapter and showing toasts.
	 */
	private class TrackDownloadListener implements DownloadFileListener {
		private final ContentData track;
		private boolean activityActive = true;
		boolean cancelled;

		TrackDownloadListener(ContentData track) {
			this.track = track;
		}

		@Override
		public void onProgressDownloading(int progress) {
			// The percentage that statusText shows while the download is in progress.
			track.downloaded = progress;
			if (activityActive && adapter != null)
				adapter.notifyDataSetChanged();
		}

		@Override
		public void onCompletedUrl(String url) {
			// A cancelled download stops early and leaves a partial file behind.
			if (cancelled) {
				new File(PlayerConstants.SDCARDPathUser + track.url).delete();
				track.downloadingStatus = getTrackStatus(track);
			} else {
				track.downloadingStatus = ContentData.DOWNLOAD_COMPLETED;
			}
			track.downloaded = 0;
		}

		@Override
		public void onErrorDownloadingUrl(String url) {
			// A failed download goes back to not started, so the next tap tries again.
			track.downloadingStatus = ContentData.DOWNLOAD_NOT_STARTED;
			track.downloaded = 0;
			if (activityActive)
				Utils.showToast(mContext, getString(R.string.mg_download_failed, track.caption));
		}

		@Override
		public void onTaskComplete() {
			// Always unregisters. If the task ended cancelled without onCompletedUrl, the status
			// is still in progress, and the partial file is removed here instead.
			downloads.remove(downloadKey(track));
			if (cancelled && track.downloadingStatus == ContentData.DOWNLOAD_INPROGRESS) {
				new File(PlayerConstants.SDCARDPathUser + track.url).delete();
				track.downloadingStatus = getTrackStatus(track);
				track.downloaded = 0;
			}
			if (activityActive && adapter != null)
				adapter.notifyDataSetChanged();
		}

		@Override
		public boolean getIsDownloadCancelled() {
			return cancelled;
		}

		@Override
		public boolean getIsActivityActive() {
			return activityActive;
		}

		@Override
		public void setIsActivityActive(boolean isActive) {
			activityActive = isActive;
		}
	}

	//endregion Downloads

	@Override
	protected void onResume() {
		// Re-registers every time, because onPause clears the listener.
		super.onResume();
		SongServiceManager.getInstance(getApplicationContext()).setUiUpdateListener(this);
		// After the first setup, the speed is re-read, since the settings screen may have changed
		// it, and the panel is resynced with the service.
		if (isUiReady) {
			readAlbumSpeed();
			syncWithPlayer();
			startUpdates();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling and unregisters, so a paused screen gets no service callbacks.
		handler.removeCallbacks(progressUpdater);
		SongServiceManager.getInstance(getApplicationContext()).setUiUpdateListener(null);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progressUpdater);
		// Downloads keep running, but their listeners stop updating this destroyed screen.
		for (TrackDownloadListener listener : downloads.values())
			listener.setIsActivityActive(false);
		super.onDestroy();
	}

	private class TrackAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(mContext);

		@Override
		public int getCount() {
			// One row per track, followed by one per video.
			return tracks.size() + videos.size();
		}

		@Override
		public Object getItem(int position) {
			return position < tracks.size() ? tracks.get(position) : videos.get(position - tracks.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set on every call.
			if (view == null)
				view = inflater.inflate(R.layout.mg03item, parent, false);
			ContentData track = (ContentData) getItem(position);

			PTextView tvCaption = (PTextView) view.findViewById(R.id.tvCaption);
			PTextView tvSubcaption = (PTextView) view.findViewById(R.id.tvSubcaption);
			PTextView tvDuration = (PTextView) view.findViewById(R.id.tvDuration);
			PTextView tvStatus = (PTextView) view.findViewById(R.id.tvStatus);
			View vNowPlaying = view.findViewById(R.id.vNowPlaying);

			// ButtonBackground colours the rows when the book sets it; else CaptionBackground
			// (transparent by default, over the gallery background).
			boolean hasButtonBackground = mapPropertyList != null && mapPropertyList.containsKey("ButtonBackground");
			view.setBackgroundColor(hasButtonBackground ? menuItembgColor : captionBackGround);
			TextUtils.setTVValue(tvCaption, track.caption, menuTextWidth);
			tvCaption.setTextColor(captionForeColor);
			tvSubcaption.setText(track.subcaption != null ? track.subcaption : "");
			tvSubcaption.setVisibility(track.subcaption != null && track.subcaption.length() > 0 ? View.VISIBLE : View.GONE);
			tvDuration.setText(durationText(track));
			// Video rows always show the video label. The selected row shows playing only while
			// isPlaying is true.
			if (position >= tracks.size())
				tvStatus.setText(R.string.mg_video);
			else if (position == selectedIndex && isPlaying)
				tvStatus.setText(R.string.mg_playing);
			else
				tvStatus.setText(statusText(track));
			// The marker follows the selection whether or not it is playing.
			vNowPlaying.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
			return view;
		}

		/**
		 * The download state is checked before the position. For a complete track, -1 shows
		 * played, 65000 shows resume at getDuration(65000), and 0 shows nothing.
		 */
		private String statusText(ContentData track) {
			if (track.downloadingStatus == ContentData.DOWNLOAD_INPROGRESS)
				return getString(R.string.mg_downloading, track.downloaded);
			if (track.downloadingStatus != ContentData.DOWNLOAD_COMPLETED)
				return (track.downloadUrl != null && track.downloadUrl.length() > 0)
						? getString(R.string.mg_download) : getString(R.string.mg_not_available);
			if (track.progress < 0)
				return getString(R.string.mg_played);
			if (track.progress > 0)
				return getString(R.string.mg_resume_at, UtilFunctions.getDuration(track.progress));
			return "";
		}
	}
}
