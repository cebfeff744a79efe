/*
 * Implements a full-screen text search over an SQLite table, configured by component data read
 * from a shared static and an instance id passed in the intent. onCreate runs init, initListener,
 * parseProperties, configUI and initDB in that order. After that, the search key or button starts
 * a background LIKE query on a per-instance table. Each returned row becomes a SearchData snippet
 * with the matched term bolded and underlined. The rows are shown through SearchTemplateAdapter,
 * and tapping a row hands its link plus a Highlight parameter to CustomWebClient. Several settings
 * are static fields, so they are shared by every instance of this screen.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA03 extends Activity implements GlideListener {
	/**
	 * Set by initDB to "MA03_" plus the instance id with hyphens removed, so an id such as "ab-12"
	 * gives "MA03_ab12". Being static, it keeps its last value across instances, and the
	 * background query reads it.
	 */
	public static String MA03_TABLE_NAME;
	private Context mContext;
	private EditText etSearch;
	private Button btnSearch;
	private static String headerTitle;
	private PTextView tvHeaderTitle;
	private static int headerTxtColor;
	private String instanceId;
	private GlideLib glideLib;
	private ImageView ivHeader;
	private ImageView ivBG;
	private ComponentData componentData;
	private String headerImagePath;
	private String bgImagePath;
	private String IndexDirectoryPath;
	private String SearchDBPath;
	private SearchTemplateAdapter searchADapter = null;
	private String strToSearch;
	/**
	 * This same list instance is handed to the adapter. Clearing and refilling it, then calling
	 * notifyDataSetChanged, updates the rows. List positions also index onItemClick.
	 */
	private ArrayList<SearchData> arrSearchData = new ArrayList<MA03.SearchData>();
	/**
	 * Holds either a "#" colour or a path resolved under the SD card. The adapter branches on
	 * startsWith("#"), so this must be non-null by the time the first results arrive.
	 */
	private static String buttonBackground;
	private DBProcessor dbProcessor;
	private ImageView ivheaderShadow;
	private ListView lvFiltered;
	/**
	 * Stays false unless initDB finds the database file. doInBackground then returns a null
	 * cursor, which yields an empty result list.
	 */
	private boolean dbExists = false;
	private static String showHeaderTitle;
	private ProgressDialog pdLoader;
	private BindItemsAsynch binditemasync;
	private static String btTextColour;

	/**
	 * Only the IME search action starts a search. Returning false lets the editor's default
	 * handling of the action continue.
	 */
	private TextView.OnEditorActionListener onSearchClicked = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				bindSearchItems();
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity closes itself instead of rebuilding, since its inputs come from a
		// static and the launching intent.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		DisplayUtils.setCurrentScreenDimension(this);
		setContentView(R.layout.ma03);
		mContext = this;
		init();
		// init leaves componentData null when either input is missing. Finishing here avoids
		// initListener dereferencing views that were never looked up.
		if (this.componentData == null) {
			finish();
			return;
		}
		// initListener needs the views from init. parseProperties must run before configUI and
		// initDB, which read the title, image paths and database path it sets; it also uses
		// lvFiltered.
		initListener();
		parseProperties();
		configUI();
		initDB();
	}

	private void init() {

		// If no component data or no "instnaceId" extra is present, the views stay null and
		// onCreate closes the screen.
		if (PapyrusConst.CURRENT_COMPONENT_DATA == null) {
			return;
		}

		if (getIntent().getStringExtra("instnaceId") == null) {
			return;
		}

		this.instanceId = getIntent().getStringExtra("instnaceId");
		this.componentData = PapyrusConst.CURRENT_COMPONENT_DATA;

		this.etSearch = (EditText) this.findViewById(R.id.etSearch);
		this.btnSearch = (Button) this.findViewById(R.id.btnSearch);
		this.tvHeaderTitle = (PTextView) this.findViewById(R.id.tvHeader);

		this.instanceId = getIntent().getStringExtra("instnaceId");

		this.ivHeader = (ImageView) this.findViewById(R.id.ivHeader);
		this.ivBG = (ImageView) this.findViewById(R.id.ivBG);

		this.ivheaderShadow = (ImageView) this.findViewById(R.id.ivheaderShadow);

		this.lvFiltered = (ListView) this.findViewById(R.id.lvFiltered);

		new GlideUtils().setheadershadowImg(this.mContext, this.ivheaderShadow);
	}

	private void initDB() {

		// With no configured path, dbExists stays false, no DBProcessor is made and
		// MA03_TABLE_NAME is left unchanged.
		if (this.SearchDBPath == null || SearchDBPath.length() <= 0) {
			return;
		}

		if (this.SearchDBPath.length() > 0) {

			// Lowercases only the first character, e.g. "Data/idx.db" becomes "data/idx.db",
			// before resolving it to a full SD-card path.
			this.SearchDBPath = this.SearchDBPath.substring(0, 1).toLowerCase() + this.SearchDBPath.substring(1);
			this.SearchDBPath = FileUtils.getSDCardPathOf(this.SearchDBPath);
			this.dbExists = new File(SearchDBPath).exists();

			if (dbExists) {
				this.dbProcessor = new DBProcessor(this.mContext, this.SearchDBPath, this.SearchDBPath);
			}

			MA03_TABLE_NAME = "MA03_" + (this.instanceId != null ? TextUtils.replaceWith(this.instanceId, "-", "") : "");
			Utils.Logd("ma03Table : ", "ma03Table : " + MA03_TABLE_NAME);

		}
	}

	private void parseProperties() {
		// Only the first properties map is used. The defaults are an empty caption, "false" for
		// ShowHeaderText, white header text, and "#44bbbbbb" for the selected-row colour.
		ArrayList<HashMap<String, String>> myItems = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", this.componentData);

		if (myItems != null && myItems.size() > 0) {
			HashMap<String, String> myData = myItems.get(0);
			headerTitle = Utils.getKeyValue(myData, "Caption", "");
			showHeaderTitle = Utils.getKeyValue(myData, "ShowHeaderText", "false");
			String colorStr = Utils.getKeyValue(myData, "HeaderTextColor", "#ffffff");
			headerTxtColor = TextUtils.parseStringToColor(colorStr, "#ffffff");
			this.IndexDirectoryPath = Utils.getKeyValue(myData, "IndexDirectoryPath", "");

			this.headerImagePath = Utils.getKeyValue(myData, "HeaderBackground", HomeComponentProperties.getInstance().getHeaderImagePath());
			this.bgImagePath = Utils.getKeyValue(myData, "BgImage", HomeComponentProperties.getInstance().getBgImagePath());
			this.SearchDBPath = Utils.getKeyValue(myData, "SearchDBPath", "");
			buttonBackground = Utils.getKeyValue(myData, "ButtonBackground", HomeComponentProperties.getInstance().getMainSectionCaptionbackground());
			btTextColour = Utils.getKeyValue(myData, "ButtonTextColor", HomeComponentProperties.getInstance().getButtonTextColor());

			String SelectedItemColor = Utils.getKeyValue(myData, "SelectedItemColor", "#44bbbbbb");
			// The list selector is replaced only when ColorUtils returns a drawable for the
			// configured colour.
			Drawable listSelector = ColorUtils.getLVSelector(this.mContext, SelectedItemColor);
			if (listSelector != null) {
				this.lvFiltered.setSelector(listSelector);
			}

		}
	}

	private void initListener() {
		this.etSearch.setOnEditorActionListener(onSearchClicked);

		this.btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bindSearchItems();
			}
		});

		this.lvFiltered.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterViews, View view, int i, long l) {
				try {
					// The stored link is percent-escaped as UTF-8, then "&Highlight=" and the
					// URL-encoded term are appended; a term like "tax law" becomes "tax+law". The
					// term is strToSearch, the trimmed text from the last bindSearchItems call.
					CustomWebClient.getInstance().processUrl(mContext, TextUtils.stringByAddingPercentEscapesUsingEncoding(arrSearchData.get(i).InternalLink, "UTF-8") + "&Highlight=" + URLEncoder.encode(strToSearch, "utf-8"), null, null);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void configUI() {
		FrameLayout.LayoutParams hedearParams = (FrameLayout.LayoutParams) this.ivHeader.getLayoutParams();
		// The header image height is forced to the shared top-bar height so it matches other
		// screens.
		hedearParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
		this.ivHeader.setLayoutParams(hedearParams);

		Bundle myBundle = new Bundle();
		// Caps decoded image width at twice the screen height for both the background and header
		// loads.
		myBundle.putInt("maxWidth", PapyrusConst.SCREEN_HEIGHT * 2);

		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(this.mContext, this.bgImagePath, this.ivBG, myBundle);
		glideUtils.setHeaderImage(this.mContext, this.headerImagePath, this.ivHeader, myBundle);
		// The header text gets the display width minus 150 px. onConfigurationChanged reapplies
		// the same margin.
		TextUtils.setHeaderTextProperties(this.tvHeaderTitle, headerTxtColor, headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);

	}

	private void bindSearchItems() {

		// The progress dialog is created once on the first search and reused afterwards.
		if (this.pdLoader == null) {
			this.pdLoader = Utils.getNewProgressDialog(this.mContext, "Searching....", true, true);
		}

		String strsearch = "";
		strsearch = etSearch.getText().toString().trim();
		this.strToSearch = strsearch;

		// A query starts only for a trimmed term of at least 3 characters that differs from the
		// last one run: "ab" is ignored, and "abc" entered twice runs once. prev_strsearch is
		// updated before the task starts, so repeated taps with the same text start nothing.
		if (!strsearch.equals("") && strsearch.length() >= 3 && !strsearch.equals(prev_strsearch)) {
			prev_strsearch = strsearch;

			binditemasync = new BindItemsAsynch();
			// Uses the thread-pool executor when Utils allows it, otherwise plain execute.
			if (Utils.doExecuteOnExecutor()) {
				binditemasync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				binditemasync.execute();
			}

		}
	}

	/**
	 * Renders each SearchData as a fixed-height row with a colour or image background, an arrow
	 * sized by device type, an overlay on even positions and an HTML caption.
	 */
	private class SearchTemplateAdapter extends ArrayAdapter<SearchData> {

		private ArrayList<SearchData> arrDatas;
		private Drawable itemBgDrawable;
		private int menuItembgColor = -1;
		private LayoutInflater inflator;
		private int resourceID;
		private int fontSize;
		private int itemHeight;
		private int tabArrowImageHeight;
		private int mobArrowImageHeight;
		private RelativeLayout.LayoutParams ivBGParam;

		public SearchTemplateAdapter(Context context, int resourceId, List<SearchData> objects) {
			super(context, resourceId, objects);
			this.resourceID = resourceId;
			this.arrDatas = (ArrayList<SearchData>) objects;
			this.inflator = (LayoutInflater) MA03.this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// -1 marks the colour as not yet computed. A "#" value is parsed, and anything else
			// gives 0, a transparent colour.
			if (this.menuItembgColor == -1) {
				if (buttonBackground.startsWith("#")) {
					this.menuItembgColor = Color.parseColor(buttonBackground);
				} else {
					this.menuItembgColor = 0;
				}
			}

			if (buttonBackground.startsWith("#")) {
			} else if (buttonBackground.equals("")) {
			}

			this.fontSize = PapyrusConst.layoutHeights.getMenuFontSize();

			initValues();
		}

		private void initValues() {
			this.itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
			// Arrow sizes are 20 dp on tablets and 15 dp on phones; at density 2.0 that is 40 px
			// and 30 px.
			this.tabArrowImageHeight = (int) (PapyrusConst.DISPLAY_DENSITY * 20);
			this.mobArrowImageHeight = (int) (PapyrusConst.DISPLAY_DENSITY * 15);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PTextView tvCaption;
			ImageView ivBackground;
			View v;
			// Styling happens only when a row is inflated. Recycled rows keep that styling and get
			// only their caption and overlay visibility updated.
			if (convertView == null) {
				v = this.inflator.inflate(this.resourceID, null);
				ivBackground = (ImageView) v.findViewById(R.id.ivBackground);
				this.ivBGParam = (RelativeLayout.LayoutParams) ivBackground.getLayoutParams();
				this.ivBGParam.height = this.itemHeight;
				ivBackground.setLayoutParams(this.ivBGParam);
				// The overlay shares the background's LayoutParams object, so both take
				// itemHeight.
				v.findViewById(R.id.falternateColors).setLayoutParams(this.ivBGParam);

				if (PapyrusConst.IS_TABLET) {
					((ImageView) v.findViewById(R.id.ivArrow)).getLayoutParams().height = this.tabArrowImageHeight;
					((ImageView) v.findViewById(R.id.ivArrow)).getLayoutParams().width = this.tabArrowImageHeight;
				} else {
					((ImageView) v.findViewById(R.id.ivArrow)).getLayoutParams().height = this.mobArrowImageHeight;
					((ImageView) v.findViewById(R.id.ivArrow)).getLayoutParams().width = this.mobArrowImageHeight;
				}

				// This colour is then overwritten, either by parsing buttonBackground or by
				// loading it as an SD-card image capped at screen width; the load callbacks do
				// nothing.
				ivBackground.setBackgroundColor(this.menuItembgColor);

				if (buttonBackground.startsWith("#")) {
					ivBackground.setBackgroundColor(Color.parseColor(buttonBackground));
				} else {
					File imagePathFile = new File(FileUtils.getSDCardPathOf(buttonBackground));
					GlideLib myGlide = new GlideLib(MA03.this.mContext, imagePathFile, PapyrusConst.SCREEN_WIDTH, null);
					myGlide.loadImageInto(ivBackground, new GlideListener() {
						@Override
						public void onLoadingStarted() {

						}

						@Override
						public void onLoadingFailed(GlideException arg0, Object arg1, Target arg2, boolean arg3, ImageView arg4) {
						}

						@Override
						public void onLoadingComplete(Bitmap arg0, int width, int height) {
						}
					});
				}
				tvCaption = (PTextView) v.findViewById(R.id.tvCaption);
				tvCaption.setTextColor(TextUtils.parseStringToColor(btTextColour, "#ffffff"));
				tvCaption.setTextSize(this.fontSize);
				tvCaption.setTypeFace(5);
			} else {
				v = convertView;
				tvCaption = (PTextView) v.findViewById(R.id.tvCaption);
			}

			// Data already holds the <b><u> markup from SearchData, which Html.fromHtml turns into
			// styled text.
			tvCaption.setText(Html.fromHtml(this.arrDatas.get(position).Data));
			// The overlay shows on positions 0, 2, 4 and so on, which stripes the list.
			v.findViewById(R.id.falternateColors).setVisibility(position % 2 == 0 ? View.VISIBLE : View.GONE);
			return v;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Only when rotation is allowed are the screen dimensions refreshed and a visible header
		// title re-fitted to the new width.
		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
			DisplayUtils.setCurrentScreenDimension(this.mContext);
			if (this.tvHeaderTitle.getVisibility() == View.VISIBLE) {
				TextUtils.setTVValue(this.tvHeaderTitle, headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);
			}
		}

	}

	/**
	 * One result row. The constructor first cuts Data to a snippet around the term and then marks
	 * matches, so the markup is never cut off by the trimming.
	 */
	private class SearchData {
		public int IndexID;
		public String InternalLink;
		public String Data;

		public SearchData(int _id, String link, String _data, String strToSearch) {
			this.IndexID = _id;
			this.InternalLink = link;
			this.Data = _data;
			setSearchData(strToSearch);
			setStyledData(strToSearch, this.Data);
		}

		/**
		 * Uses a case-sensitive indexOf. Take a match at 120 with a 3-char term: the start is the
		 * last space at or before 70, and the end is the first space at or after 173, else the
		 * text length. A match at 50 or earlier, or no match (-1), starts at 0. The result is
		 * unescaped, and the whole trimmed text is used when the snippet is no shorter than it.
		 */
		private void setSearchData(String strToSearch) {
			String _txtLowercaseTextValue = this.Data;
			String newData = "";
			String strToSearchValue = "";
			int strToSearchOccurancePosition = 0;
			int lastIndexBeforeKeyword = 0;
			int firstIndexAfterKeyword = 0;
			int numOfcahracterBefrKeyword = 50;
			int numOfcahracterAfterKeyword = 50;
			int _txtTextLength = _txtLowercaseTextValue.length();
			int strToSearchLength = strToSearch.length();
			strToSearchValue = strToSearch;
			strToSearchOccurancePosition = _txtLowercaseTextValue.indexOf(strToSearchValue);
			if (strToSearchOccurancePosition > numOfcahracterBefrKeyword) {
				lastIndexBeforeKeyword = _txtLowercaseTextValue.lastIndexOf(" ", strToSearchOccurancePosition - numOfcahracterBefrKeyword);
			}

			if (lastIndexBeforeKeyword == -1) {
				lastIndexBeforeKeyword = 0;
			}

			firstIndexAfterKeyword = _txtLowercaseTextValue.indexOf(" ", strToSearchOccurancePosition + strToSearchLength + numOfcahracterAfterKeyword);
			if (firstIndexAfterKeyword == -1 || firstIndexAfterKeyword > _txtTextLength) {
				firstIndexAfterKeyword = _txtTextLength;
			}

			newData = _txtLowercaseTextValue.substring(lastIndexBeforeKeyword, firstIndexAfterKeyword).trim();

			if (newData.length() >= _txtTextLength) {
				this.Data = TextUtils.unescape(_txtLowercaseTextValue.trim());
			} else {
				this.Data = TextUtils.unescape(newData);
			}

		}

		/**
		 * Wraps each literal, case-insensitive match in <b><u>…</u></b> while keeping the matched
		 * text's own case, e.g. term "tax" on "Taxes" gives "<b><u>Tax</u></b>es".
		 * quoteReplacement keeps "$" and "\" in the text literal.
		 */
		private void setStyledData(String strToSearch, String actualString) {
			int offset = 0;

			StringBuffer sb = new StringBuffer();

			// search text is matched literally, ignoring case
			Pattern p = Pattern.compile(Pattern.quote(strToSearch), Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
			Matcher m = p.matcher(actualString);

			while (m.find()) {
				String buffer = m.group();

				int matchlength = strToSearch.length();

				m.appendReplacement(sb, Matcher.quoteReplacement("<b>" + "<u>" + buffer.substring(offset, matchlength) + "</u>" + "</b>" + buffer.substring(matchlength)));

			}
			m.appendTail(sb);

			this.Data = sb.toString().trim();

		}
	}

	private class BindItemsAsynch extends AsyncTask<Void, Void, Cursor> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pdLoader is always set here, because bindSearchItems creates it before starting the
			// task.
			pdLoader.show();
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			Cursor searchCursor = null;
			if (dbExists) {
				// Matches rows whose Data contains the term anywhere, with single quotes doubled,
				// so "O'Neil" becomes 'O''Neil'. SQLite LIKE ignores ASCII case by default.
				searchCursor = dbProcessor.executeQuery("SELECT IndexID,InternalLink,Data FROM " + MA03_TABLE_NAME + " WHERE Data like '%" + strToSearch.replace("'", "''") + "%'");
			}

			return searchCursor;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			super.onPostExecute(result);
			// Clearing the reference means onDestroy will not cancel a task that has already
			// finished.
			binditemasync = null;
			String data = "";
			String InternalLink = "";
			int id = 0;

			// The adapter holds this same list, so it is cleared here on the main thread and refilled
			// before notifyDataSetChanged.
			arrSearchData.clear();
			if (result != null) {
				if (result.moveToFirst()) {
					do {
						data = result.getString(result.getColumnIndex("Data"));
						id = result.getInt(result.getColumnIndex("IndexID"));
						InternalLink = result.getString(result.getColumnIndex("InternalLink"));

						arrSearchData.add(new SearchData(id, InternalLink, data, strToSearch));
					} while (result.moveToNext());

					// The cursor is closed after all its rows are copied into SearchData objects.
					result.close();
				}
			}

			pdLoader.cancel();

			// The first result creates and attaches the adapter. A later empty result shows a
			// toast and still refreshes, so the old rows disappear.
			if (searchADapter == null) {
				searchADapter = new SearchTemplateAdapter(MA03.this.mContext, R.layout.ma03_item_view, arrSearchData);
				lvFiltered.setAdapter(searchADapter);
			} else {
				if (arrSearchData == null || arrSearchData.size() == 0) {
					Utils.showToast(mContext, "No results found");
					searchADapter.notifyDataSetChanged();
					return;
				}

				searchADapter.notifyDataSetChanged();
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels any running query, closes the database and dismisses the dialog so none of them
		// outlive the activity.
		if (binditemasync != null) {
			binditemasync.cancel(true);
		}

		if (dbProcessor != null) {
			dbProcessor.closeDB();
		}

		if (pdLoader != null) {
			pdLoader.dismiss();
		}

	}

	/**
	 * The GlideListener callbacks on the activity are intentionally empty.
	 */
	@Override
	public void onLoadingStarted() {

	}

	@Override
	public void onLoadingFailed(GlideException arg0, Object arg1, Target arg2, boolean arg3, ImageView arg4) {

	}

	@Override
	public void onLoadingComplete(Bitmap arg0, int width, int height) {

	}

	/**
	 * The last term that started a query. It starts empty, so any valid first term runs.
	 */
	private String prev_strsearch = "";
}
