/*
 * Shows a list of bookmarks kept in a database table tied to one component instance, opens a
 * bookmark's link when it is tapped, and deletes it through a context menu after a long press.
 * onCreate wires the views and starts ParsePropertiesAsynch, which reads the properties, styles
 * the header, opens the table, runs a one-time import and loads the rows before the adapter is
 * attached. isBookmarked and executeInComponent let callers outside the list look up, add or
 * remove bookmarks for a context key, reporting back through JavaScript, alerts or toasts. The
 * static table name, the shared bookmark list and the bookmark flags link these paths, so initDB
 * must run before any query.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Encoder;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONObject;

@SuppressWarnings("all")
public class MA06 extends Activity implements GlideListener
{
	/**
	 * Both method names are matched case-insensitively against the "method" entry that
	 * ExecuteInComponentAsync receives.
	 */
	public static final String METHOD_ADD_BOOKMARK = "addBookmark";
	public static final String METHOD_REMOVE_BOOKMARK = "removeBookmark";
	/**
	 * The alert keys are passed as the Alert_Message extra of the MA04Alert screen that
	 * showAlertMessage starts.
	 */
	public static final String ALERT_BOOKMARK_ADDED = "bookmarkAdded";
	public static final String ALERT_BOOKMARK_REMOVED = "bookmarkRemoved";
	/**
	 * Static, so it is shared by every MA06 object; each initDB call overwrites it with the name
	 * for its own instanceId.
	 */
	private static String MA06_TABLE_NAME;

	private Context mContext;
	private Bitmap bmpBackground;
	private ProgressDialog pdDialog;
	private ImageView ivHeaderBG, ivBG, ivheaderShadow;

	/**
	 * A single list that bindList clears and refills in place; the adapters and both click
	 * handlers index into it by list position.
	 */
	private ArrayList<BookmarkData> arrBookmarkDBData = new ArrayList<BookmarkData>();
	private HashMap<String, String> mapProperties = new HashMap<String, String>();
	private ListView lvContent;// table listview
	private Resources mResouce;
	private PTextView tvTitle, tvEmptyView;
	private MA06Adapter ma06AdapterItems;
	private DBProcessor dbProcessor;// hold the databse object
	/**
	 * currLongPressPos holds the row picked by the last long press until onContextItemSelected
	 * deletes it.
	 */
	private int currLongPressPos, btnTextColor, headerTxtColor;
	/**
	 * Set on the first tap and never reset, so every later onResume reloads the list from the
	 * table.
	 */
	private boolean isListItemClicked = false;
	private Bundle bundleExtras;
	private ComponentData componentData;
	private String headerImage, headerTitle, showHeaderTitle, instanceId,
	        backgroundImage, btnBackground;

	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View v, int position,
		        long id)
		{
			isListItemClicked = true;
			BookmarkData searchData = arrBookmarkDBData
			        .get(position);

			String urlLink = searchData.papertrellInternalLink;

			if (urlLink != null)
			{
				try
				{
					// bindList has already decoded this link once, and this second decode is what
					// leaves a plain URL for links that were stored double-encoded.
					urlLink = URLDecoder.decode(
					        searchData.papertrellInternalLink, "utf-8");

					if (urlLink.startsWith("papertrell"))
					{

						CustomWebClient.getInstance().processUrl(mContext,
						        urlLink, null, null);
					}
					else
					{
						// Both branches run the same task; the choice only picks the executor.
						if (Utils.doExecuteOnExecutor())
							new NavigateToComponentAsynch()
							        .executeOnExecutor(
							                AsyncTask.THREAD_POOL_EXECUTOR,
							                urlLink);
						else
							new NavigateToComponentAsynch().execute(urlLink);
					}
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Opens the context menu only for rows whose CanDelete text equals "true" in any letter case;
	 * it returns true in every case, so a long press never also counts as a tap.
	 */
	private AdapterView.OnItemLongClickListener onLongItemClick = new AdapterView.OnItemLongClickListener()
	{

		public boolean onItemLongClick(AdapterView<?> parent, View v,
		        int position, long id)
		{
			BookmarkData searchData = arrBookmarkDBData
			        .get(position);
			if (searchData.canDelete.equalsIgnoreCase("true"))
			{
				// Saved before the menu opens because onContextItemSelected gets no row position
				// of its own.
				currLongPressPos = position;
				lvContent.showContextMenu();

			}

			return true;

		}
	};

	/**
	 * A restored instance finishes at once, so this screen is only built from a fresh start and
	 * never from saved state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null)
		{
			this.finish();
			return;
		}
		setContentView(R.layout.ma06);

		Utils.setHardWareFlags(getWindow());

		DisplayUtils.setScreenConfiguration(this);

		mContext = this;
		// init must run before initListener, since it is init that finds lvContent.
		init();

		initListener();

		// Without this registration, the showContextMenu call in the long-press handler would have
		// no menu to show.
		registerForContextMenu(lvContent);
		configUI();
		// The rest of the setup runs in ParsePropertiesAsynch, because reading properties and the
		// database must stay off the UI thread.
		if (Utils.doExecuteOnExecutor())
			new ParsePropertiesAsynch().executeOnExecutor(
			        AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		else
			new ParsePropertiesAsynch().execute((Void) null);

	}

	/**
	 * Reads the component data that was set globally before this screen started, finds the views
	 * and takes the instance id that initDB later uses for the table name.
	 */
	private void init()
	{
		// When no component data is set, every field this method assigns stays null.
		if (PapyrusConst.CURRENT_COMPONENT_DATA == null)
			return;

		pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		mResouce = getResources();
		lvContent = (ListView) findViewById(R.id.lvContent);

		ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
		ivBG = (ImageView) findViewById(R.id.ivBG);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		tvTitle = (PTextView) findViewById(R.id.tvTitle);
		tvEmptyView = (PTextView) findViewById(R.id.tvemptyview);
		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setheadershadowImg(mContext, ivheaderShadow);

		instanceId = componentData.getInstanceID();
	}

	private void initListener()
	{
		lvContent.setOnItemClickListener(onItemClick);

		lvContent.setOnItemLongClickListener(onLongItemClick);

	}

	/**
	 * Shows the empty-list text only when the list has zero entries and hides it in every other
	 * case.
	 */
	private void setemptybookmarkviewstatus(ArrayList<BookmarkData> ParseData)
	{
		int listsize = ParseData.size();
		if (listsize == 0)
		{
			tvEmptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			tvEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reloads from the table after the user comes back from an opened bookmark, so changes made
	 * elsewhere show up. This runs on the UI thread, and a new adapter replaces the old one.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (isListItemClicked)
		{
			try
			{
				bindList();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			if (arrBookmarkDBData != null)
			{
				ma06AdapterItems = new MA06Adapter(mContext,
				        R.layout.ma06_table_item, arrBookmarkDBData,
				        btnTextColor, btnBackground);
				lvContent.setAdapter(ma06AdapterItems);
				setemptybookmarkviewstatus(arrBookmarkDBData);
			}
		}
	}

	// override the context menu handler
	public void onCreateContextMenu(ContextMenu menu, View v,
	        ContextMenu.ContextMenuInfo menuInfo)
	{
		// Item id 1 is DELETE and id 2 is CANCEL; onContextItemSelected switches on these ids.
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("");
		menu.add(0, 1, 0, "DELETE");
		menu.add(0, 2, 1, "CANCEL");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		if (item.getItemId() == 1)
		{
			// Deletes by the row's UID, the table's primary key, so only the pressed row is
			// removed.
			if (dbProcessor.executeDBManagement("DELETE FROM "
			        + MA06_TABLE_NAME + " WHERE UID = '"
			        + escapeSqlValue(arrBookmarkDBData.get(currLongPressPos).uID) + "'"))
			{
				// The in-memory row is removed only after the database delete reports success, and
				// before the adapter is notified, so the list and the table stay in step.
				arrBookmarkDBData.remove(currLongPressPos);

				showAlertMessage(mContext, ALERT_BOOKMARK_REMOVED);
				ma06AdapterItems.notifyDataSetChanged();
				setemptybookmarkviewstatus(arrBookmarkDBData);
			}
		}
		else if (item.getItemId() == 2)
		{
			setResult(RESULT_CANCELED);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Starts the alert screen with the message key inside a Bundle stored under "BundleExtra"; it
	 * needs a Context that can start activities.
	 */
	private void showAlertMessage(Context mContext, String message)
	{
		Intent i = new Intent(mContext, MA04Alert.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("Alert_Message", message);
		i.putExtra("BundleExtra", mBundle);
		mContext.startActivity(i);
	}

	// doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSqlValue(String value)
	{
		// Example: O'Neil becomes O''Neil. A null input comes back as null, and string
		// concatenation then writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// parse component properties from component data
	private void parseProperties()
	{

		// Only the first property map is used; when there is none, every field set below keeps its
		// default, and headerImage and backgroundImage stay null.
		ArrayList<HashMap<String, String>> props = DataProcessor
		        .parseProperties(
		                "/sections/section[@name='ComponentProperties']/properties",
		                componentData);
		if (props != null && props.size() > 0)
		{
			mapProperties = props.get(0);

			try
			{
				// Falls back to 0xffffff if parsing throws.
				btnTextColor = TextUtils.parseStringToColor(mapProperties
				        .get("ButtonTextColor"), "#ffffff");
			}
			catch (Exception e)
			{
				btnTextColor = 0xffffff;
			}

			// Each getKeyValue call supplies the value used when the key is absent; header image
			// and button background fall back to the home component's settings.
			headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
			showHeaderTitle = Utils.getKeyValue(mapProperties,
			        "ShowHeaderText", "false");
			headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(
			        mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");

			headerImage = Utils
			        .getKeyValue(mapProperties, "HeaderBackground",
			                HomeComponentProperties.getInstance()
			                        .getHeaderImagePath());
			btnBackground = Utils
			        .getKeyValue(mapProperties, "ButtonBackground",
			                HomeComponentProperties.getInstance()
			                        .getMainSectionCaptionbackground());

			backgroundImage = Utils.getKeyValue(mapProperties, "BgImage",
			        "#ffffff");

			// This runs on the background task, so the selector is applied to the ListView through
			// runOnUiThread.
			final Drawable mListSelector = ColorUtils.getLVSelector(mContext, Utils
			        .getKeyValue(mapProperties, "SelectedItemColor", "#44bbbbbb"));
			if (mListSelector != null)
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						lvContent.setSelector(mListSelector);
					}
				});

		}

	}

	/**
	 * The header image height is set to the shared top bar height; the cast assumes that
	 * ivHeaderBG sits in a FrameLayout.
	 */
	private void configUI()
	{
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivHeaderBG
		        .getLayoutParams();
		layoutParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeaderBG.setLayoutParams(layoutParams);
	}

	/**
	 * Runs from onProgressUpdate on the UI thread after parseProperties, so the header fields are
	 * already filled. A value starting with "#" is used as a colour, and any other value as a file
	 * path under external storage.
	 */
	private void setUI()
	{

		if (this.headerImage != null && this.headerImage.startsWith("#"))
		{

			ivHeaderBG.setBackgroundColor(Color.parseColor(this.headerImage));
		}
		else if (this.headerImage != null)
		{
			String strImagePathh = FileUtils.getSDCardPathOf(this.headerImage);
			File photoFile = new File(strImagePathh);
			// The image is asked for at the display width plus 50; this activity is its own
			// GlideListener, whose callbacks do nothing.
			GlideLib glide = new GlideLib(mContext, photoFile,
			        DisplayUtils.CURRENT_DISPLAY_WIDTH + 50, null);
			glide.loadImageInto(ivHeaderBG, this);

		}

		DisplayUtils.setCurrentScreenDimension(mContext);
		// The title gets the display width minus 150, after the screen size has been refreshed on
		// the line before.
		TextUtils.setHeaderTextProperties(tvTitle, headerTxtColor, headerTitle,
		        DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);
	}

	// initialize table
	private DBProcessor initDB(Context mContext)
	{
		// Builds the table name from the instance id with the dashes removed, for example "ab-cd"
		// gives MA06_abcd and a null id gives MA06_. It then stores the id in shared preferences
		// and creates the bookmark table and the settings table if they are missing.
		DBProcessor processor = new DBProcessor(mContext, 1);
		MA06_TABLE_NAME = "MA06_"
		        + (this.instanceId != null ? TextUtils.replaceWith(
		                this.instanceId, "-", "") : "");
		SharedPref.setValuePapertrell(mContext, "MA06_INSTANCE_ID",
		        instanceId);
		// The table name is quoted, so it always forms a single identifier.
		processor
		        .executeDBManagement(
		                "CREATE TABLE  IF NOT EXISTS  '"
		                        + MA06_TABLE_NAME
		                        + "'('UID' TEXT PRIMARY KEY NOT NULL UNIQUE,'ComponentID' TEXT NOT NULL,'BookmarkTitle' TEXT,'BookmarkSubTitle' TEXT,'PapertrellInternalLink' TEXT NOT NULL,'IsGroup' BOOL NOT NULL DEFAULT FALSE,'GroupID' TEXT,'CanDelete' BOOL NOT NULL DEFAULT TRUE,'CanEdit' BOOL NOT NULL DEFAULT TRUE, 'BookmarkDateTime' DATETIME)");

		processor.executeDBManagement(Utils.getSettingsTableQuery());

		return processor;
	}

	/**
	 * This one-time import runs only for one specific application package and only while the
	 * import flag in preferences is unset. It copies every row of the other database's Bookmark
	 * table into this instance's table. It writes through the dbProcessor field, so initDB must
	 * run first.
	 */
	private void restoreSasDBToPapertrell(Context mContext)
	{
		if (this.getApplicationContext().getPackageName()
		        .equalsIgnoreCase("com.dravafen.sas")
		        && !getIsSasDBUpdated())
		{
			// Chapter numbers 1 to 9 map to component ids used to build navigation links.
			HashMap<Integer, String> chapterIdMap = new HashMap<Integer, String>();
			chapterIdMap.put(1, "0447dd89-c84d-49b3-8cf0-e01451e9c56f");
			chapterIdMap.put(2, "e99924f2-747d-4b0d-b272-cafede422225");
			chapterIdMap.put(3, "589ebfc5-ca1a-4426-affb-6fcefe526b3e");
			chapterIdMap.put(4, "17891b6a-1165-4068-8155-05434ee70045");
			chapterIdMap.put(5, "edc6ab9d-3bc9-4220-80cc-fd279980f80c");
			chapterIdMap.put(6, "1e8b51a3-ffd5-4408-a514-2a6980d1c50d");
			chapterIdMap.put(7, "e3cc266c-5b9d-49ee-b7f7-d3dfefeb4c19");
			chapterIdMap.put(8, "6184ec1b-4451-4b15-8a7f-d43f381de2e8");
			chapterIdMap.put(9, "62b35a77-29d3-48b6-b04d-fab429fca824");

			// Mode 2 opens the other database; myDb is null when it cannot be opened, and the
			// import is then skipped.
			DBProcessor sasDbProcessor = new DBProcessor(mContext, 2);
			if (sasDbProcessor.myDb != null)
			{
				Cursor cursor;
				String SQL = "";
				HashMap<String, String> hashMap = new HashMap<String, String>();
				cursor = sasDbProcessor.executeQuery("SELECT * FROM Bookmark");
				hashMap.clear();
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						do
						{
							String UID = "";
							// Each imported row gets a new random UID, so running the import again
							// would add duplicates; the preference flag prevents that.
							UID = UUID.randomUUID().toString();
							String ComponentID = "";
							int MarkID = cursor.getInt(cursor
							        .getColumnIndex("MarkID"));
							String Heading = cursor.getString(cursor
							        .getColumnIndex("Heading"));
							String BookmarkSubTitle = cursor
							        .getString(cursor
							                .getColumnIndex("Description"));

							int chapterId = cursor.getInt(cursor
							        .getColumnIndex("ChapterID"));
							String PapertrellInternalLink = cursor
							        .getString(cursor
							                .getColumnIndex("PositionIndex"));
							String BookmarkDateTime = cursor
							        .getString(cursor
							                .getColumnIndex("CreatedOn"));

							PapertrellInternalLink = chapterIdMap
							        .containsKey(chapterId) ? "papertrell://navigatetocomponent/"
							        + chapterIdMap.get(chapterId)
							        + "?selector="
							        + PapertrellInternalLink
							        : "";

							// The chapter number is stored as GroupID, and BookmarkDateTime is
							// written as an empty string.
							SQL = "INSERT INTO '"
							        + MA06_TABLE_NAME
							        + "'(UID,ComponentID,BookmarkTitle,BookmarkSubTitle,PapertrellInternalLink,GroupID,BookmarkDateTime) VALUES('"
							        + UID + "','" + ComponentID + "','"
							        + escapeSqlValue(Encoder.utf8Encode(Heading)) + "','"
							        + escapeSqlValue(Encoder.utf8Encode(BookmarkSubTitle))
							        + "','" + escapeSqlValue(PapertrellInternalLink) + "','"
							        + chapterId + "','" + "" + "')";
							dbProcessor.executeDBManagement(SQL);
						} while (cursor.moveToNext());
						cursor.close();
					}
				}
			}
			// The flag is set even when nothing was imported, so the import is tried at most once.
			setIsSasDBUpdated(true);
		}
	}

	/**
	 * Saves the import flag with commit(), so it is on disk before the next check.
	 */
	private void setIsSasDBUpdated(boolean isUpdated)
	{
		SharedPreferences prefs = getSharedPreferences("com.sas.ma06",
		        Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("isUpdated", isUpdated);
		prefsEditor.commit();
	}

	private boolean getIsSasDBUpdated()
	{
		SharedPreferences prefs = getSharedPreferences("com.sas.ma06",
		        Context.MODE_PRIVATE);
		return prefs.getBoolean("isUpdated", false);
	}

	/**
	 * Replaces the list's contents with every row of the current table, in the order the query
	 * returns them. Titles, subtitles and non-null links are URL-decoded once; a null title or
	 * subtitle would make URLDecoder throw.
	 */
	private void bindList() throws UnsupportedEncodingException
	{
		Cursor cursor = null;
		cursor = dbProcessor.executeQuery("select * from '" + MA06_TABLE_NAME
		        + "'");

		// The list is cleared before the query is checked, so a null cursor leaves it empty.
		arrBookmarkDBData.clear();

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{

					String uID = cursor.getString(cursor
					        .getColumnIndex("UID"));
					String componentID = cursor.getString(cursor
					        .getColumnIndex("ComponentID"));
					String bookmarkTitle = URLDecoder.decode(
					        cursor.getString(cursor
					                .getColumnIndex("BookmarkTitle")), "utf-8");
					String bookmarkSubTitle = URLDecoder.decode(cursor
					        .getString(cursor
					                .getColumnIndex("BookmarkSubTitle")),
					        "utf-8");
					String papertrellInternalLink = cursor.getString(cursor
					        .getColumnIndex("PapertrellInternalLink"));

					if (papertrellInternalLink != null)
					{
						// Links saved by ExecuteInComponentAsync are encoded twice, so after this
						// decode they are still encoded once; onItemClick removes that last layer.
						papertrellInternalLink = URLDecoder.decode(
						        papertrellInternalLink, "utf-8");
					}

					String isGroup = cursor.getString(cursor
					        .getColumnIndex("IsGroup"));

					String gId = cursor.getString(cursor
					        .getColumnIndex("GroupID"));

					String candelete = cursor.getString(cursor
					        .getColumnIndex("CanDelete"));

					String canedit = cursor.getString(cursor
					        .getColumnIndex("CanEdit"));

					String BookmarkdateTime = cursor.getString(cursor
					        .getColumnIndex("BookmarkDateTime"));

					// The flag columns stay text, which is why the long-press check compares the
					// string "true".
					BookmarkData searchItem = new BookmarkData(uID,
					        componentID, bookmarkTitle, bookmarkSubTitle,
					        papertrellInternalLink, isGroup, gId, candelete,
					        canedit, BookmarkdateTime);

					arrBookmarkDBData.add(searchItem);

				}
				while (cursor.moveToNext());

				cursor.close();
			}
		}
	}

	/**
	 * Closes the database that initDB opened; the progress dialog reference is dropped as well.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (dbProcessor != null)
		{
			dbProcessor.closeDB();
		}
		pdDialog = null;

	}

	/**
	 * Runs the setup off the UI thread: parse properties, style the header through
	 * publishProgress, open the table, import, then load rows. onPostExecute then draws the
	 * background and attaches the adapter.
	 */
	private class ParsePropertiesAsynch extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pdDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			parseProperties();
			// This Method needs to call in the UI Thread else it will
			// through an exception.
			publishProgress();
			
			// Must come before restoreSasDBToPapertrell and bindList, because both use dbProcessor
			// and MA06_TABLE_NAME.
			dbProcessor = initDB(mContext);
			
			try
			{
				restoreSasDBToPapertrell(mContext);
				
				bindList();
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			Bundle extras = Utils.getBundleImageExtra();
			
			extras.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH * 2);
			extras.putString("Color", "#999999");
			
			// Same rule as the header: "#" means a colour, anything else means a file path. When
			// properties are missing, backgroundImage is null and no background is set.
			if (backgroundImage != null && backgroundImage.startsWith("#"))
			{

				ivBG.setBackgroundColor(Color.parseColor(backgroundImage));
				
			}
			
			else if (backgroundImage != null)
			{
				String strImagePath = FileUtils.getSDCardPathOf(backgroundImage);
				File photoFile = new File(strImagePath);
				GlideLib glide = new GlideLib(mContext, photoFile,
				        DisplayUtils.CURRENT_DISPLAY_WIDTH + 50, null);
				// The listener ignores all load results.
				glide.loadImageInto(ivBG, new GlideListener()
				{

					public void onLoadingStarted()
					{
					}

					public void onLoadingFailed(GlideException e,
					        Object image, Target target,
					        boolean isFirstResource, ImageView view)
					{
					}

					public void onLoadingComplete(Bitmap image, int width,
					        int height)
					{
					}
				});

			}

			pdDialog.dismiss();
			// The adapter wraps the same list that bindList filled, and the empty-list text is
			// updated to match.
			if (arrBookmarkDBData != null)
			{
				ma06AdapterItems = new MA06Adapter(mContext,
				        R.layout.ma06_table_item, arrBookmarkDBData,
				        btnTextColor, btnBackground);
				lvContent.setAdapter(ma06AdapterItems);
				setemptybookmarkviewstatus(arrBookmarkDBData);
			}

		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			super.onProgressUpdate(values);
			setUI();

		}

	}

	/**
	 * Navigates to a link on a background thread while the shared progress dialog is shown. It
	 * decodes the link one more time before passing it to NavigateToComponent.
	 */
	private class NavigateToComponentAsynch extends
	        AsyncTask<String, Void, Void>
	{

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			pdDialog.dismiss();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			try
			{
				NavigateToComponent
				        .getInstance()
				        .navigateToComponent(
				                mContext,
				                URLDecoder.decode(params[0], "utf-8"),
				                false, null);
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pdDialog.show();
		}
	}

    /**
     * Reports whether any stored link contains the context key encoded twice, the same encoding
     * that ExecuteInComponentAsync stores. Example: "a b" becomes "a+b" and then "a%2Bb". A link
     * saved with a selector still contains that text, so it matches too. If the encoding fails,
     * the key stays empty, LIKE '%%' matches any row, and the result is true whenever the table
     * has rows.
     */
    public boolean isBookmarked(Context context, String instanceId, Bundle bundle, Object object)
    {
        this.instanceId = instanceId;
        // Opens the table for this instanceId and overwrites the static table name.
        this.dbProcessor = initDB(context);
        
        this.bundleExtras = bundle;
        
        HashMap<String, String> parameterMap = (HashMap<String, String>) this.bundleExtras
                .get("hashMapExtra");

        String onSuccess = null;
        
        if (parameterMap != null && parameterMap.containsKey("onSuccess"))
        {
            onSuccess = parameterMap.get("onSuccess").toString();
        }

        String contextKey = "";
        
        try
        {
            contextKey = URLEncoder.encode(URLEncoder.encode(
                    bundle.getString("contextKey"), "utf-8"), "utf-8");

        }
        catch (UnsupportedEncodingException e2)
        {
            e2.printStackTrace();
        }
        Cursor cursor = this.dbProcessor.executeQuery("select UID from '" + MA06_TABLE_NAME
                + "' where PapertrellInternalLink  like  '%" + contextKey + "%'");

        if (cursor != null && cursor.moveToFirst())
        {
            isAlreadyBookMarked = true;

            cursor.close();
        }
        else
        {
            isAlreadyBookMarked = false;
        }
        
        if (object != null)
        {
            // When a WebView is passed, the answer also goes to the JavaScript function named by
            // onSuccess, as true or false.
            Utils.callJavascript((WebView)object, "javascript:" + onSuccess + "(" + isAlreadyBookMarked
                    + ")");
        }
        
        
        return isAlreadyBookMarked;
    }

    /**
     * The WebView argument is not passed on; the task gets only the context, instance id and
     * bundle.
     */
    public void executeInComponent(Context context, String instanceID, Bundle bundle, WebView object)
    {
        if (Utils.doExecuteOnExecutor())
            new ExecuteInComponentAsync(context, instanceID, bundle)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        else
            new ExecuteInComponentAsync(context, instanceID, bundle).execute((Void) null);
    }

	/**
	 * These flags belong to the outer object. doInBackground sets them and onPostExecute reads
	 * them to choose which message to show.
	 */
	private boolean isAlreadyBookMarked;
	private boolean isBookmarkAdding = false;
	private boolean isUpdate = false;
	private boolean isTitleNameAlreadyExists = false;

	/**
	 * Adds or removes a bookmark of the given instanceID component, as
	 * requested by the "method" and "parameters" (JSONObject) entries of the
	 * bundle's hashMapExtra.
	 */

	public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean>
	{

		private Context contextToExecute;
		private Bundle bundleExtras;
		/**
		 * Its own dialog, separate from the activity's pdDialog, created on the given context.
		 */
		private ProgressDialog pdDialog;

		/**
		 * Sets the outer instanceId so the initDB call in doInBackground opens that instance's
		 * table.
		 */
		public ExecuteInComponentAsync(Context contextToExecute,
		        String instanceID, Bundle bundleExtra)
		{
			this.contextToExecute = contextToExecute;
			instanceId = instanceID;
			this.bundleExtras = bundleExtra;
			pdDialog = Utils.getNewProgressDialog(contextToExecute, "", false,
			        true);
		}

		/**
		 * For an add, an alert or failure toast is shown only when neither duplicate flag is set,
		 * because doInBackground has already toasted those cases. Otherwise the remove messages
		 * are used. A run that throws or has an unknown method returns null; if isBookmarkAdding
		 * is still false, that shows "Unable to Remove!".
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			pdDialog.dismiss();
			if (isBookmarkAdding)
			{
				if (!isAlreadyBookMarked && !isTitleNameAlreadyExists)
				{

					if (result != null && result)
						showAlertMessage(contextToExecute, ALERT_BOOKMARK_ADDED);
					else
						Utils.showToast(contextToExecute, "Unable to Add!");
				}

			}
			else
			{
				if (result != null && result)
					showAlertMessage(contextToExecute, ALERT_BOOKMARK_REMOVED);
				else
					Utils.showToast(contextToExecute, "Unable to Remove!");
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			pdDialog.show();
		}

		/**
		 * Reads the method and a JSON parameters object from hashMapExtra, fills any missing field
		 * with an empty string or a new UUID, and then adds or removes a row. It returns the
		 * database result, or null when nothing was written or an exception was caught.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{

			try
			{
				dbProcessor = initDB(contextToExecute);
				HashMap<String, String> parameterMap = (HashMap<String, String>) this.bundleExtras
				        .get("hashMapExtra");
				String method = (parameterMap.get("method")).toString();

				// attributes data
				JSONObject object = null;
				object = new JSONObject((parameterMap.get("parameters"))
				        .toString());

				// The context key is encoded once here. The link built from it below is encoded
				// again, which gives the double-encoded form that isBookmarked searches for.
				String contextKey = URLEncoder.encode(
				        this.bundleExtras.getString("contextKey"), "utf-8");
				String UID = "";
				if (object.has("UID"))
				{
					UID = object.get("UID").toString();
					// An empty UID in the JSON is replaced with a random one, just as a missing
					// UID is.
					if (UID == null || UID.equals(""))
					{
						UID = UUID.randomUUID().toString();
					}
				}
				else
				{
					UID = UUID.randomUUID().toString();
				}

				String selector = "";
				if (object.has("selector"))
					selector = object.get("selector").toString();

				String ComponentID = "";
				if (object.has("ComponentID"))
					ComponentID = object.get("ComponentID").toString();

				// Titles are trimmed and URL-encoded before they are compared or stored, for
				// example " My Note " becomes "My+Note".
				String BookmarkTitle = "";
				if (object.has("BookmarkTitle"))
					BookmarkTitle = URLEncoder.encode(
					        object.get("BookmarkTitle").toString().trim(),
					        "utf-8");

				String BookmarkSubTitle = "";
				if (object.has("BookmarkSubTitle"))
					BookmarkSubTitle = URLEncoder.encode(
					        object.get("BookmarkSubTitle").toString().trim(),
					        "utf-8");

				// An explicit link is encoded once. When it is absent or empty, the link comes
				// from the context key, with "&selector=" plus the selector appended when the key
				// starts with the scheme prefix and a selector is given. The prefix check still
				// works on the encoded key because letters are not changed by encoding.
				String papertrellInternalLink = "";
				if (object.has("PapertrellInternalLink"))
				{
					papertrellInternalLink = URLEncoder.encode(object.get(
					        "PapertrellInternalLink").toString(),
					        "utf-8");

					if (papertrellInternalLink == null
					        || papertrellInternalLink.equals(""))
					{
						if (contextKey.startsWith("papertrell")
						        && selector != null && !selector.isEmpty())
							papertrellInternalLink = URLEncoder.encode(
							        contextKey + "&selector=" + selector,
							        "utf-8");
						else
							papertrellInternalLink = URLEncoder.encode(
							        contextKey, "utf-8");
					}
				}
				else
				{
					if (contextKey.startsWith("papertrell") && selector != null
					        && !selector.isEmpty())
						papertrellInternalLink = URLEncoder.encode(contextKey
						        + "&selector=" + selector, "utf-8");
					else
						papertrellInternalLink = URLEncoder.encode(contextKey,
						        "utf-8");
				}

				String IsGroup = "";
				if (object.has("IsGroup"))
					IsGroup = object.get("IsGroup").toString();

				String GroupID = "";
				if (object.has("GroupID"))
					GroupID = object.get("GroupID").toString();

				String CanEdit = "";
				if (object.has("CanEdit"))
					CanEdit = object.get("CanEdit").toString();

				String CanDelete = "";
				if (object.has("CanDelete"))
					CanDelete = object.get("CanDelete").toString();

				String BookmarkDateTime = "";
				if (object.has("BookmarkDateTime"))
					BookmarkDateTime = object.get("BookmarkDateTime")
					        .toString();

				// An add is refused with "Already exists!" if the same encoded title is stored in
				// any letter case. Otherwise the link is looked up: a new link is inserted; an
				// existing link with a different title gets its title updated; an existing link
				// with an equal title is reported as already bookmarked.
				if (method.equalsIgnoreCase(METHOD_ADD_BOOKMARK))
				{
					String SQL = "";
					// Reset on each add, because the flags outlive a single run and onPostExecute
					// reads them.
					isBookmarkAdding = true;
					isTitleNameAlreadyExists = false;

					Cursor cursor = dbProcessor
					        .executeQuery("select * from '"
					                + MA06_TABLE_NAME
					                + "' where BookmarkTitle = '"
					                + BookmarkTitle + "' COLLATE NOCASE");

					if (cursor != null)
					{
						if (cursor.moveToFirst())
						{
							// The toast has to run on the UI thread, so the context must be an
							// Activity.
							isTitleNameAlreadyExists = true;
							cursor.close();
							((Activity) contextToExecute)
							        .runOnUiThread(new Runnable()
							        {
								        @Override
								        public void run()
								        {
									        Utils
									                .showToast(
									                        contextToExecute,
									                        "Already exists!");

								        }
							        });
						}
					}

					if (!isTitleNameAlreadyExists)
					{
						String papertrellLink = "";
						/*
						 * Iterate and check the present Papertrell link is
						 * already exist in bookmark table.
						 */
						cursor = dbProcessor
						        .executeQuery("select UID,BookmarkTitle,PapertrellInternalLink from '"
						                + MA06_TABLE_NAME
						                + "' where PapertrellInternalLink = '"
						                + papertrellInternalLink + "'");

						String BookName = "";
						if (cursor != null && cursor.moveToFirst())
						{
							BookName = cursor.getString(cursor
							        .getColumnIndex("BookmarkTitle"));

							papertrellLink = cursor.getString(cursor
							        .getColumnIndex("PapertrellInternalLink"));

							// The case-insensitive compare decides between updating the stored
							// title and only reporting the duplicate.
							if (BookName.equalsIgnoreCase(BookmarkTitle))
								isUpdate = false;
							else
								isUpdate = true;

							isAlreadyBookMarked = true;
							cursor.close();
						}
						else
						{
							isAlreadyBookMarked = false;
						}

						if (!isAlreadyBookMarked)
						{
							SQL = "INSERT INTO '"
							        + MA06_TABLE_NAME
							        + "'(UID,ComponentID,BookmarkTitle,BookmarkSubTitle,PapertrellInternalLink,IsGroup,GroupID,CanDelete,CanEdit,BookmarkDateTime) VALUES('"
							        + escapeSqlValue(UID) + "','" + escapeSqlValue(ComponentID) + "','"
							        + BookmarkTitle + "','" + BookmarkSubTitle
							        + "','" + papertrellInternalLink + "','"
							        + escapeSqlValue(IsGroup) + "','" + escapeSqlValue(GroupID) + "','"
							        + escapeSqlValue(CanDelete) + "','" + escapeSqlValue(CanEdit) + "','"
							        + escapeSqlValue(BookmarkDateTime) + "')";
							// The insert's success becomes the task result.
							return dbProcessor.executeDBManagement(SQL);
						}
						else
						{
							if (isUpdate)
							{
								// Only the title changes; the row found by its link keeps every
								// other column.
								SQL = "UPDATE '" + MA06_TABLE_NAME
								        + "' SET BookmarkTitle='"
								        + BookmarkTitle
								        + "' WHERE PapertrellInternalLink='"
								        + papertrellLink + "'";
								boolean flag = dbProcessor
								        .executeDBManagement(SQL);
								if (flag)

									((Activity) contextToExecute)
									        .runOnUiThread(new Runnable()
									        {
										        @Override
										        public void run()
										        {
											        Utils
											                .showToast(
											                        contextToExecute,
											                        "Bookmark Title Updated");

										        }
									        });

								// The flag is returned whether or not the update worked, and the
								// toast is shown only on success.
								return flag;

							}
							else
							{
								((Activity) contextToExecute)
								        .runOnUiThread(new Runnable()
								        {
									        @Override
									        public void run()
									        {
										        Utils
										                .showToast(
										                        contextToExecute,
										                        "Already Bookmarked.");

									        }
								        });
							}
						}
					}
				}
				else if (method.equalsIgnoreCase(METHOD_REMOVE_BOOKMARK))
				{
					// Deletes every row whose link equals the link built above, so the caller must
					// give the same key and selector that were used to add it.
					String SQL = "";
					isBookmarkAdding = false;
					SQL = "DELETE FROM '" + MA06_TABLE_NAME
					        + "' WHERE PapertrellInternalLink = '"
					        + papertrellInternalLink + "'";
					return dbProcessor.executeDBManagement(SQL);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Closes and clears the shared processor on the paths that reach this point.
			if (dbProcessor != null)
			{
				dbProcessor.closeDB();
				dbProcessor = null;
			}
			
			return null;
		}
	}

    /**
     * These empty GlideListener callbacks exist so that setUI can pass this activity as the image
     * listener; nothing happens on any load event.
     */
    @Override
    public void onLoadingStarted()
    {
    }

    @Override
    public void onLoadingFailed(GlideException e, Object image, Target target,
            boolean isFirstResource, ImageView view)
    {
    }

    @Override
    public void onLoadingComplete(Bitmap image, int width, int height)
    {
    }

}
