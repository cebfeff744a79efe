/*
 * Shows a side or bottom panel with two tabs, a table of contents and a bookmark list, that share
 * one ListView and return the chosen entry to the calling activity. The contents come as a JSON
 * array in the intent, and the bookmarks are read once from the FF05 database table. onCreate
 * applies the passed brightness, calls init (which loads the bookmarks and wires the listeners),
 * parses the contents and then builds one adapter per tab. A tap puts the entry's location fields
 * in the result and closes the panel. A long press on a bookmark opens a delete menu, whose
 * position is held in currLongPressPos and removed from both the table and the list.
 */
package net.dravafen.papertrell.components.freeflowcontent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.xmltojson.JSONArray;
import net.dravafen.papertrell.xmltojson.JSONException;
import net.dravafen.papertrell.xmltojson.JSONObject;

public class FF05TableContent extends Activity {
	private ListView lvtablecontent;
	/**
	 * Filled by parseTableContents and backing tocadapter; the adapter holds this same list, so it
	 * must be filled before the list is shown.
	 */
	private ArrayList<TableContentData> arrTableContents = new ArrayList<TableContentData>();
	/**
	 * Backing list for bookmarkadapter, indexed by currLongPressPos when a bookmark is deleted.
	 */
	private ArrayList<TableContentData> arrBooksMarks = new ArrayList<TableContentData>();
	private Button tvtoctitle, tvbookmarktitle;
	private ListItemAdapter tocadapter, bookmarkadapter;
	private boolean isTablet = PapyrusConst.IS_TABLET;
	private int menuTextWidth;
	private ImageView ivbackgroundoverlay;
	private RelativeLayout llParentMain;
	private LinearLayout llMain;
	/**
	 * These values are assigned as view ids to the two tab buttons in init and are reused as the
	 * item ids of the DELETE and CANCEL context menu entries.
	 */
	private final static int BTN_TOC = 1;
	private final static int BTN_BOOKMARKS = 2;
	private boolean isbookmarktab = false;
	/**
	 * First visible row of each tab, saved when the user leaves that tab and restored when the
	 * user returns to it.
	 */
	private int tocscrollviewPos = 0;
	private int bookmarkscrollviewPos = 0;
	private PTextView tvemptyview;
	private int fontSize;
	private LinearLayout lltableheader;
	private float curBrightnessValue;
	/**
	 * Divisor that turns the 0–255 brightness passed in the intent into the 0–1 fraction that
	 * WindowManager.LayoutParams.screenBrightness expects.
	 */
	private final static int MAX_BRIGHTNESS_VALUE = 255;
	private WindowManager.LayoutParams layoutpars;
	private int currLongPressPos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ff05_tablecontent);
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		/*** Set animation for tablet ***/
		if (isTablet) {

			overridePendingTransition(R.animator.slide_x_one_to_zero, 0);
		} else {
			overridePendingTransition(R.animator.slide_up,
					R.animator.slide_down);
		}

		Intent getintent = getIntent();
		String jsonvvalue = getintent.getStringExtra("contentjsonmessage");
		// The default of 22 applies when the caller passes no value; it gives 22/255 ≈ 0.086, a
		// dim screen.
		curBrightnessValue = getintent.getFloatExtra("curBrightnessValue",
				22.0F);
		layoutpars = getWindow().getAttributes();
		layoutpars.screenBrightness = curBrightnessValue / MAX_BRIGHTNESS_VALUE;
		getWindow().setAttributes(layoutpars);

		// init runs after curBrightnessValue is set because it applies the brightness again, and
		// it loads the bookmarks before bookmarkadapter is built over arrBooksMarks.
		init();
		registerForContextMenu(lvtablecontent);
		initListener();

		// If parsing fails, the entries added before the failing element stay in arrTableContents
		// and the panel still opens with them.
		try {
			parseTableContents(jsonvvalue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		tocadapter = new ListItemAdapter(FF05TableContent.this,
				R.layout.ff05_tablecontent_row, arrTableContents,
				ListItemAdapter.ADATPER_TYPE_TOC);
		bookmarkadapter = new ListItemAdapter(FF05TableContent.this,
				R.layout.ff05_bookmarkcontent_row, arrBooksMarks,
				ListItemAdapter.ADATPER_TYPE_BOOKMARK);
		lvtablecontent.setAdapter(tocadapter);

		setbuttonstate(tvtoctitle, true);
		setbuttonstate(tvbookmarktitle, false);
	}

	/**************************
	 * BOOKMARK DATA
	 * 
	 **************************/
	private void setbookmarkdata() {
		arrBooksMarks.clear();
		String query = "SELECT Location,ChapterTitle,BookmarkText,ComponentId,Percent,DateTime FROM "
				+ FF05.FF05_TABLE_NAME;
		Cursor cursor = FF05.dbProcessor.executeQuery(query);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String booktitle = cursor.getString(cursor
						.getColumnIndex("ChapterTitle"));
				String booksubtitle = cursor.getString(cursor
						.getColumnIndex("BookmarkText"));
				// DateTime is read as milliseconds since the epoch, because getDisplayTime
				// subtracts it from System.currentTimeMillis().
				Double bookmarktime = cursor.getDouble(cursor
						.getColumnIndex("DateTime"));
				String bookmarklocation = cursor.getString(cursor
						.getColumnIndex("Location"));
				String bookmarkcomponentId = cursor.getString(cursor
						.getColumnIndex("ComponentId"));
				Float bookmarkpercent = cursor.getFloat(cursor
						.getColumnIndex("Percent"));

				String displaytime = getDisplayTime(bookmarktime);
				arrBooksMarks.add(new TableContentData(booktitle, booksubtitle,
						displaytime, bookmarklocation, bookmarkcomponentId,
						bookmarkpercent));

			} while (cursor.moveToNext());
		}

	}

	/**
	 * Turns an epoch time in milliseconds into an age such as "3 hours ago", using only the
	 * largest non-zero unit. A month counts as 30 days and a year as 12 such months (360 days).
	 * Example: 90 minutes ago gives seconds 5400, minutes 90 and hours 1, so the result is "1 hour
	 * ago". 400 days gives months 13 and years 1, so the result is "over 1 year ago". A time in
	 * the future gives negative counts and falls through to "about a second ago".
	 */
	public static String getDisplayTime(Double time) {
		long timeforget = (long) (System.currentTimeMillis() - time);
		StringBuffer future = new StringBuffer();
		long seconds = timeforget / 1000;
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;
		long months = days / 30;
		long years = months / 12;
		// Each unit is reduced modulo the next larger one, but only the largest non-zero unit is
		// printed, so these reductions only clamp the chosen value.
		if (seconds >= 60) {
			seconds = seconds % 60;
		}
		if (minutes >= 60) {
			minutes = minutes % 60;
		}
		if (hours >= 24) {
			hours = hours % 24;
		}
		if (days >= 30) {
			days = days % 30;
		}
		if (months >= 12) {
			months = months % 12;
		}

		if (years > 0) {
			if (years == 1) {
				future.append("over 1 year");
			} else {
				future.append("over " + years + " years");
			}
		} else if (months > 0) {
			if (months == 1) {
				future.append("1 month");
			} else {
				future.append(months + " months");
			}
		} else if (days > 0) {
			if (days == 1) {
				future.append("1 day");
			} else {
				future.append(days + " days");
			}
		} else if (hours > 0) {
			if (hours == 1) {
				future.append("1 hour");
			} else {
				future.append(hours + " hours");
			}
		} else if (minutes > 0) {
			if (minutes == 1) {
				future.append("1 minute");
			} else {
				future.append(minutes + " minutes");
			}
		} else {
			if (seconds <= 1) {
				future.append("about a second");
			} else {
				future.append(seconds + " seconds");
			}
		}
		future.append(" ago");
		return future.toString();
	}

	/**
	 * Looks up the views and gives the tab buttons the BTN_* ids that the click switch depends on.
	 * It sizes the layout for tablet or phone, loads the bookmarks and attaches the outside-tap,
	 * item-click and long-press handlers.
	 */
	private void init() {
		lvtablecontent = (ListView) findViewById(R.id.lvtablecontent);
		tvtoctitle = (Button) findViewById(R.id.tvtablecontenttitle);
		tvbookmarktitle = (Button) findViewById(R.id.tvbookmarkcontenttitle);
		tvtoctitle.setId(BTN_TOC);
		tvbookmarktitle.setId(BTN_BOOKMARKS);
		ivbackgroundoverlay = (ImageView) findViewById(R.id.ivbackgroundoverlay);
		llParentMain = (RelativeLayout) findViewById(R.id.llParentMain);
		llMain = (LinearLayout) findViewById(R.id.llMain);
		tvemptyview = (PTextView) findViewById(R.id.tvemptyview);
		tvemptyview.setTypeFace(9);
		lltableheader = (LinearLayout) findViewById(R.id.lltableheader);
		lltableheader.getLayoutParams().height = PapyrusConst.layoutHeights
				.getTopBarHeight();

		try {
			Settings.System.getInt(getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		layoutpars = getWindow().getAttributes();
		layoutpars.screenBrightness = curBrightnessValue
				/ MAX_BRIGHTNESS_VALUE;
		getWindow().setAttributes(layoutpars);
		if (isTablet) {
			// On tablets the panel takes 60% of the screen width and is pinned to the right edge;
			// for example, a width of 1200 px gives 720 px.
			llMain.getLayoutParams().width = PapyrusConst.SCREEN_WIDTH * 60
					/ 100;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llMain.getLayoutParams();
			params.width = PapyrusConst.SCREEN_WIDTH * 60 / 100;
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			llMain.setGravity(Gravity.RIGHT);
			llMain.setBackgroundColor(Color.parseColor("#DFE6EB"));
			/*** Display BackGround view ***/
			Handler handler = new Handler();
			// The dim overlay fades in 300 ms after creation, roughly while the slide-in
			// transition runs.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ivbackgroundoverlay.setVisibility(View.VISIBLE);
					ivbackgroundoverlay.startAnimation(AnimationUtils
							.loadAnimation(getApplicationContext(),
									R.anim.fade_in));
				}
			}, 300);
		}

		// Tab title size is 18 on extra-high-resolution tablets, 25 on other tablets and 15 on
		// phones.
		fontSize = PapyrusConst.IS_TABLET ? ((PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18
				: 25))
				: 15;
		tvtoctitle.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Aleo-Bold.otf"));
		tvtoctitle.getLayoutParams().width = PapyrusConst.SCREEN_WIDTH / 2;
		tvbookmarktitle.getLayoutParams().width = PapyrusConst.SCREEN_WIDTH / 2;
		tvtoctitle.setTextSize(fontSize);
		tvbookmarktitle.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Aleo-Bold.otf"));
		tvbookmarktitle.setTextSize(fontSize);
		setbookmarkdata();

		// A tap on the area around the panel closes it without setting a result, so the caller
		// sees the Activity default result. On tablets the overlay fades out first and the finish
		// waits 300 ms.
		llParentMain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (isTablet) {
					ivbackgroundoverlay.startAnimation(AnimationUtils
							.loadAnimation(getApplicationContext(),
									R.anim.fade_out));
					ivbackgroundoverlay.setVisibility(View.INVISIBLE);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							finish();
							overridePendingTransition(0,
									R.animator.slide_x_zero_to_one);
						}
					}, 300);

				} else {
					finish();
					overridePendingTransition(R.anim.slide_up_in,
							R.anim.slide_down_out);
				}
			}
		});
		lvtablecontent
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {

						// The result always carries all four extras, whichever tab the row came
						// from; the caller picks the ones that apply to a contents entry or a
						// bookmark.
						Intent i = new Intent();
						TableContentData clickedItem = (TableContentData) parent
								.getAdapter().getItem(position);

						i.putExtra("src", clickedItem.src);
						i.putExtra("bookmarkcomponentId",
								clickedItem.bookmarkcomponentId);
						i.putExtra("bookmarkpercent",
								clickedItem.bookmarkpercent);
						i.putExtra("bookmarktext", clickedItem.bookmarktext);

						setResult(RESULT_OK, i);
						finishActivity();
					}
				});
		lvtablecontent
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int pos, long id) {
						// The position is saved before the menu opens because
						// onContextItemSelected receives no adapter position and reads this field
						// instead.
						currLongPressPos = pos;
						lvtablecontent.showContextMenu();
						return true;
					}
				});

		Drawable selector = ColorUtils.getLVSelector(
				getApplicationContext(), "#ffffff");
		lvtablecontent.setSelector(selector);
	}

	
    
	/**
	 * Context Menu creation event handler
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("");
		// Menu items are added only while the bookmark tab is active, so contents rows get no
		// delete option.
		if (isbookmarktab) {
			menu.add(0, BTN_TOC, 0, "DELETE");
			menu.add(0, BTN_BOOKMARKS, 1, "CANCEL");
		}
	}

	/**
	 * Context Menu selector event handler. Deletes the long-pressed bookmark
	 * or cancels.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// DELETE reuses BTN_TOC as its item id; currLongPressPos must point into arrBooksMarks,
		// which holds because only the bookmark tab adds this item.
		if (menuItem.getItemId() == BTN_TOC) {
			// escape quotes so the location cannot break out of the SQL literal
			String location = String.valueOf(
					arrBooksMarks.get(currLongPressPos).bookmarklocation)
					.replace("'", "''");
			String query="DELETE FROM " + FF05.FF05_TABLE_NAME
					+ " WHERE Location = '"
					+ location
					+ "'";
			boolean result=FF05.dbProcessor.executeDBManagement(query);
			Utils.showToast(getApplicationContext(),
					getApplicationContext().getResources().getString(
							R.string.toast_bookmark_deleted));
			// The in-memory list and the adapter are updated only when the database delete
			// succeeded, so the shown list stays in step with the table; the empty-state text
			// appears once the last bookmark is gone.
			if(result){
				arrBooksMarks.remove(currLongPressPos);
				setemptybookmarkviewstatus(arrBooksMarks);
				bookmarkadapter.notifyDataSetChanged();
			}
		} else if (menuItem.getItemId() == BTN_BOOKMARKS) {
			// Cancel
			setResult(RESULT_CANCELED);
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Shows the "no bookmarks" text only when the given list is empty; the contents tab hides it
	 * directly.
	 */
	private void setemptybookmarkviewstatus(
			ArrayList<TableContentData> arrbookmarks) {
		if(arrbookmarks.isEmpty()){
			tvemptyview.setVisibility(View.VISIBLE);
		}
		else{
			tvemptyview.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		finishActivity();
	}

	private void initListener() {
		tvtoctitle.setOnClickListener(onClickListener);
		tvbookmarktitle.setOnClickListener(onClickListener);
	}

	/**
	 * Swaps the single ListView between the two adapters. Before each swap it records the scroll
	 * position of the list being left and restores the saved position of the list being shown, and
	 * it updates the isbookmarktab flag that the context menu reads.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case BTN_TOC:
				isbookmarktab = false;
				bookmarkscrollviewPos = lvtablecontent.getFirstVisiblePosition();
				tvemptyview.setVisibility(View.GONE);
				lvtablecontent.setAdapter(tocadapter);
				lvtablecontent.setSelection(tocscrollviewPos);
				setbuttonstate(tvtoctitle, true);
				setbuttonstate(tvbookmarktitle, false);
				break;
			case BTN_BOOKMARKS:
				isbookmarktab = true;
				tocscrollviewPos = lvtablecontent.getFirstVisiblePosition();
				setemptybookmarkviewstatus(arrBooksMarks);
				lvtablecontent.setAdapter(bookmarkadapter);
				lvtablecontent.setSelection(bookmarkscrollviewPos);
				setbuttonstate(tvtoctitle, false);
				setbuttonstate(tvbookmarktitle, true);
				break;
			}
		}
	};

	/**
	 * Renders one of two row styles over a shared list. TOC rows show only a title at the fixed
	 * menu item height, while bookmark rows show the title, HTML subtitle and age, and grow to fit
	 * their content.
	 */
	class ListItemAdapter extends ArrayAdapter<TableContentData> {
		private int resourceid;
		private ArrayList<TableContentData> arrtablecontentData;
		Context context;
		private LayoutInflater inflater;
		private int fontSize;
		public final static int ADATPER_TYPE_TOC = 1;
		public final static int ADATPER_TYPE_BOOKMARK = 2;
		public int adaptertype;
		private AbsListView.LayoutParams mItemParam;

		public ListItemAdapter(Context context, int resourceid,
				ArrayList<TableContentData> ar, int adaptertype) {
			// The layout passed to the superclass is not used for rows, because getView inflates
			// resourceid itself.
			super(context, R.layout.ff05_tablecontent, ar);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.adaptertype = adaptertype;
			this.context = context;
			this.arrtablecontentData = ar;
			this.resourceid = resourceid;
			// Row font size is 19 on extra-high-resolution tablets, 25 on other tablets and 15 on
			// phones; bookmark subtitles use 2 less and times use 6 less, so on a phone that is 13
			// and 9.
			fontSize = PapyrusConst.IS_TABLET ? ((PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 19
					: 25))
					: 15;
			int height = PapyrusConst.layoutHeights
					.getMenuComponenentItemHeight();
			int width = AbsListView.LayoutParams.MATCH_PARENT;
			mItemParam = new AbsListView.LayoutParams(width,
					(adaptertype == ADATPER_TYPE_TOC) ? height
							: AbsListView.LayoutParams.WRAP_CONTENT);
			setMenuTVWidth();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			Viewholder holder;
			final TableContentData data = arrtablecontentData
					.get(position);
			// New rows get a holder matching the adapter type and store it as the tag. Recycled
			// rows reuse that holder, which works because each adapter only ever receives rows it
			// inflated itself.
			if (convertView == null) {
				holder = null;
				v = inflater.inflate(resourceid, null);
				if (adaptertype == ADATPER_TYPE_TOC)
					holder = new Viewholder((PTextView) v
							.findViewById(R.id.tvtablecontentrow));
				else if (adaptertype == ADATPER_TYPE_BOOKMARK)
					holder = new Viewholder(
							(PTextView) v
									.findViewById(R.id.tvbookmarktitlecontentrow),
							(PTextView) v
									.findViewById(R.id.tvbookmarksubtitlecontentrow),
							(PTextView) v
									.findViewById(R.id.tvbookmarktimecontentrow));

				v.setTag(holder);
			} else {
				holder =  (Viewholder) convertView.getTag();
			}
			
			if (adaptertype == ADATPER_TYPE_TOC)

				holder.tvtitle.setText(data.title);
			else if (adaptertype == ADATPER_TYPE_BOOKMARK) {
				holder.tvtitle.setText(data.bookmarktitle);
				// The bookmark text is rendered as HTML, so any markup stored with the bookmark
				// shows as formatted text.
				holder.tvsubtitle.setText(Html.fromHtml(data.bookmarktext));
				holder.tvtitle.setTypeFace(3);
				holder.tvtitle.setPadding(20, 20, 0, 20);
				holder.tvsubtitle.setTextSize(fontSize - 2);

				holder.tvsubtitle.setPadding(20, 20, 0, 8);

				holder.tvtime.setText(data.bookmarktime);
				holder.tvtime.setTextSize(fontSize - 6);
				holder.tvtime.setPadding(20, 0, 0, 20);
				holder.tvtime.setTextColor(Color.parseColor("#666666"));
			}
			// Row layout params are applied on every bind, including recycled rows, so each row
			// keeps the height chosen for its adapter type.
			v.setLayoutParams(mItemParam);
			return v;

		}

		/**
		 * Caches the row's text views so recycled rows skip findViewById. The one-argument form
		 * serves contents rows and the three-argument form serves bookmark rows.
		 */
		class Viewholder {
			PTextView tvtitle, tvsubtitle, tvtime;

			public Viewholder(PTextView title) {
				this.tvtitle = title;
				formattextview(this.tvtitle);
			}

			public Viewholder(PTextView title, PTextView subtitle,
					PTextView bookmarktime) {
				this.tvtitle = title;
				this.tvsubtitle = subtitle;
				this.tvtime = bookmarktime;
				formattextview(this.tvtitle);
				formattextview(this.tvsubtitle);
				formattextview(this.tvtime);
			}

			private void formattextview(PTextView tv) {
				tv.setTypeFace(4);
				tv.setTextSize(fontSize);
				tv.setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * Set content title button state
	 * 
	 * @param v the title button
	 * @param selected whether the button is highlighted
	 */
	private void setbuttonstate(View v, boolean selected) {
		int drawable;
		if (selected) {
			drawable = R.drawable.ff05_highlight_buttonbg;

		} else {
			drawable = R.drawable.ff05_buttonbg;
		}
		v.setBackground(getResources().getDrawable(drawable));
	}

	/**
	 * Closes the panel with the slide matching the device. On tablets it waits 300 ms, hides the
	 * overlay and then slides the panel out to the right. On phones it finishes at once with the
	 * slide-down transition.
	 */
	private void finishActivity() {
		if (isTablet) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					ivbackgroundoverlay.setVisibility(View.INVISIBLE);
					finish();
					overridePendingTransition(0,
							R.animator.slide_x_zero_to_one);
				}
			}, 300);
		} else {
			finish();
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		}
	}

	/**
	 * Parse the table content string json message and store the values in array
	 * list
	 * 
	 * @param tablecontent
	 * @throws JSONException
	 */
	private void parseTableContents(String tablecontent) throws JSONException {
		JSONArray jsonarray = new JSONArray(tablecontent);
		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject jsobj = jsonarray.getJSONObject(i);
			String title = jsobj.getString("title");
			String src = jsobj.getString("src");

			TableContentData data = new TableContentData(title, src);
			arrTableContents.add(data);
		}
	}

	/**
	 * Builds a layout animation that fades each row in over 500 ms, starting each row 0.4 of that
	 * duration after the previous one.
	 */
	private void setListViewAnimation() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = GetAnimation
				.getAlphaAnimation(0.0F, 1.0F, 500);
		set.addAnimation(animation);

		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.4f);
		set.setInterpolator(new LinearInterpolator());
		lvtablecontent.setLayoutAnimation(controller);
	}

	/**
	 * Width left for menu text once the item height and 100 px are taken from the current display
	 * width; for example, 1080 − (120 + 100) = 860.
	 */
	private void setMenuTVWidth() {
		int componentHeight = PapyrusConst.layoutHeights
				.getMenuComponenentItemHeight();
		int componentpropertyWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH
				- (componentHeight + 100);
		menuTextWidth = componentpropertyWidth;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
