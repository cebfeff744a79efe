/*
 * Shows one group's checklist items from the MA04 table as a list. The user can tick items, add
 * new ones, and edit or delete existing ones through a long-press context menu. onCreate reads the
 * group and style extras, builds the views and opens the database, and 50 ms later it calls
 * bindItems, which reloads the rows into arrCheckListDBData. The single ItemsAdapter wraps that
 * same list, so each later reload is followed by notifyDataSetChanged. currLongPressPos links a
 * long press to the menu it opens and the action chosen, while adding and editing happen in
 * MA04AddNew, whose OK result brings a confirmation screen and a reload.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA04Items extends Activity implements GlideListener {

	/**
	 * Menu font size, read when the adapter is constructed and applied to every row title.
	 */
	private int captionFontSize;

	private Context mContext;

	private ImageButton btnAddNew;
	private ImageView ivHeader;
	private ImageView ivBG;

	private PTextView tvHeaderTitle;
	private ImageView ivheaderShadow;

	private LinearLayout lladdrecords;
	private PTextView tvaddrecords;
	private int textsize;
	private ImageView addArrow;

	private DBProcessor dbProcessor;

	/** ListView Menu */
	private ListView lvListItems;

	/** Adapter for List Menu */
	private ItemsAdapter itemAdapter = null;

	private String GroupID;
	/**
	 * These three style values are static, so each new instance overwrites them from its own
	 * intent in onCreate, and the adapter reads whichever values were set last.
	 */
	private static String btnTextColor;
	private static String buttonBackground;
	private static String headerTitle;
	/**
	 * Every loaded item name followed by "~", rebuilt on each bindItems call and passed to
	 * MA04AddNew as "AddnewNames"; for items "Milk" and "Eggs" it is "Milk~Eggs~".
	 */
	private String nameS = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes at once instead of restoring its state, so the rest of the
		// setup only runs on a fresh launch.
		if (savedInstanceState != null) {
			finish();
			return;
		}
		overridePendingTransition(R.animator.slide_x_one_to_zero,
	    		R.animator.slide_x_zero_to_minus);
		// The extras must be read before configUI, which uses headerTitle, and before the adapter
		// is built, which reads buttonBackground and btnTextColor.
		GroupID = getIntent().getStringExtra("GroupID");
		btnTextColor = getIntent().getStringExtra("ButtonTextColor");
		buttonBackground = getIntent().getStringExtra("ButtonBackground");
		headerTitle = getIntent().getStringExtra("Caption");
		setContentView(R.layout.ma04);

		mContext = this;

		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);

		// Order matters here: init finds the views that configUI sizes and styles, and initDB must
		// run before bindItems queries dbProcessor.
		init();
		initDB();
		configUI();
		
		// The add button image depends on the shared header text colour: a brightness above 130
		// picks the hover drawable, and 130 or below picks the plain one.
		if (ColorUtils.getBrightness(MA04.headerTxtColor) > 130) {
			btnAddNew
					.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card_hover));
		} else {
			btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card));
		}
		initListener();
		// The Handler is created on the main thread, so bindItems runs on the UI thread 50 ms
		// after onCreate returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				bindItems();			
			}
		}, 50);
	}

	private void init() {
		ivHeader = (ImageView) findViewById(R.id.ivHeader);
		ivBG = (ImageView) findViewById(R.id.ivBG);
		btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
		lvListItems = (ListView) findViewById(R.id.lvSavedTemplates);
		tvHeaderTitle = (PTextView) findViewById(R.id.tvHeader);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		lladdrecords = (LinearLayout) findViewById(R.id.lladdrecords);
		tvaddrecords = (PTextView) findViewById(R.id.tvemptyview);
		addArrow = (ImageView) findViewById(R.id.addarrow);

		// Hidden until bindItems finds the group empty.
		lladdrecords.setVisibility(View.INVISIBLE);
		new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);
	}

	/**
	 * Initialize Database
	 */
	private void initDB() {
		dbProcessor = new DBProcessor(mContext, 1);
	}

	private void configUI() {
		// The add button and the header image both get the shared top bar height; their parents
		// must be FrameLayouts or these casts fail.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnAddNew.getLayoutParams();
		params.height = PapyrusConst.layoutHeights.getTopBarHeight();
		btnAddNew.setLayoutParams(params);

		params = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
		params.height = PapyrusConst.layoutHeights.getTopBarHeight();
		ivHeader.setLayoutParams(params);

		Bundle bundle = new Bundle();
		// Images are limited to the display width plus 50 pixels, so on a 1080-pixel-wide screen
		// maxWidth is 1130.
		bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50 );

		GlideUtils glideUtils = new GlideUtils();
		glideUtils.setBackgroundImage(mContext, MA04.backgroundImage, ivBG, bundle);
		glideUtils.setHeaderImage(mContext, MA04.headerImage, ivHeader, bundle);

		// The title may use the display width less 150 pixels.
		TextUtils.setHeaderTextProperties(tvHeaderTitle, MA04.headerTxtColor,
				headerTitle , DisplayUtils.CURRENT_DISPLAY_WIDTH - 150,
				MA04.showHeaderTitle);
		
		// Only a medium-resolution tablet gets size 25 for the empty-state text; every other
		// device gets 20.
		this.textsize = PapyrusConst.IS_MEDIUM_RESOLUTION
				&& PapyrusConst.IS_TABLET ? 25 : 20;
		
		tvaddrecords.setTextSize(textsize);

		// Sizes the empty-state block from measured view heights, which are only known after
		// layout, so the work is done in a global layout listener that runs once.
		tvaddrecords.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) lladdrecords
								.getLayoutParams();
						// With an arrow 40 pixels tall and text 60 pixels tall, the block gets 40
						// * 2 + 60 / 2 = 110 pixels.
						params.height = addArrow.getHeight() * 2
								+ tvaddrecords.getHeight() / 2;
						params.width = FrameLayout.LayoutParams.MATCH_PARENT;
						lladdrecords.setLayoutParams(params);
						// Top padding is the arrow height minus the arrow's top offset, so an
						// arrow 40 tall at top 10 gives 30 pixels.
						tvaddrecords
								.setPadding(
										0,
										addArrow.getHeight()
												- addArrow.getTop(), 0, 0);

						// Removing the listener stops the sizing from repeating on later layout
						// passes, where each setLayoutParams call would request yet another
						// layout.
						tvaddrecords
								.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		tvaddrecords.setText(MA04.textAddrecords);

	}

	private void initListener() {
		btnAddNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null name and UID with isUpdate false open the add screen with the new-item
				// request code.
				addNewItem(null, null, false);
			}
		});

	}
	

	@Override
	public void onBackPressed() {
		// overridePendingTransition is called right after finish so the slide-out animation
		// applies to this closing transition.
		finish();
		overridePendingTransition(R.animator.slide_x_minus_to_zero,
	    		R.animator.slide_x_zero_to_one);
	}

	/**
	 * Menu item ids that onContextItemSelected switches on.
	 */
	private static final int MENU_EDIT_ID = 4;
	private static final int MENU_DELETE_ID = 5;

	/**
	 * Row position of the last long press; it is set before the context menu opens and read by
	 * onCreateContextMenu, onContextItemSelected and the delete alert.
	 */
	private int currLongPressPos;

	private AdapterView.OnItemLongClickListener onListViewLongPress = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos,
				long id) {
			currLongPressPos = pos;

			lvListItems.showContextMenu();
			return true;
		}
	};


	/**
	 * Built fresh for each long press from the item at currLongPressPos. Edit is added only when
	 * the item's CanEdit text equals "true" ignoring case, and Delete likewise for CanDelete, so
	 * an item allowing neither adds no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int index = 0;
		menu.setHeaderTitle("");
		CheckListData datas = arrCheckListDBData.get(currLongPressPos);
		if (datas.canEdit.equalsIgnoreCase("true")) {
			menu.add(0, MENU_EDIT_ID, 0, "Edit");
			// Delete's order becomes 1 when Edit is present and stays 0 otherwise, so Delete
			// always follows Edit.
			index = 1;
		}
		if (datas.canDelete.equalsIgnoreCase("true")) {
			menu.add(0, MENU_DELETE_ID, index, "Delete");

		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		switch (item.getItemId()) {
		case MENU_EDIT_ID:
			// Edit reopens MA04AddNew with this item's name and UID and the update request code.
			CheckListData datas = arrCheckListDBData.get(currLongPressPos);
			addNewItem(datas.name, datas.UID, true);
			break;

		case MENU_DELETE_ID:
			showDeleteAlert();

			break;
		}

		return true;
	}

	private void showDeleteAlert() {
		new ShowAlert(mContext,
				"Do you want to delete '"
						+ arrCheckListDBData.get(currLongPressPos).name + "'?",
				"Yes", "No", "", new ShowAlert.ShowAlertListener() {
					@Override
					public void onPositiveBtnClicked() {
						// Deletes the row by UID, then rebuilds the list from the database so the
						// item disappears; if it was the last one, the empty-state arrow appears.
						dbProcessor.executeDBManagement("delete from "
								+ MA04.MA04_TABLE_NAME + " where UID='"
								+ escapeSql(arrCheckListDBData.get(currLongPressPos).UID)
								+ "'");
						bindItems();
						itemAdapter.notifyDataSetChanged();
					}

					@Override
					public void onNegativeBtnClicked() {
					}
				});

	}

	/** Doubles single quotes so a value can sit inside a quoted SQL literal. */
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private ArrayList<CheckListData> arrCheckListDBData = new ArrayList<CheckListData>();

	/**
	 * Reloads every row whose GroupID matches this screen's group into arrCheckListDBData. The
	 * list is cleared first so a reload never duplicates entries, and the list object itself is
	 * kept because the adapter holds it. Callers after the first load call notifyDataSetChanged
	 * themselves.
	 */
	private void bindItems() {
		Cursor cursor = dbProcessor
				.executeQuery(("select * from '") + MA04.MA04_TABLE_NAME
						+ "' where GroupID  = '" + escapeSql(GroupID) + "'");
		arrCheckListDBData.clear();
		nameS = "";
		// A null cursor or no matching rows leaves the list empty and nameS as "".
		if (cursor == null || !cursor.moveToFirst())
			;
		else {
			do {
				// Columns are looked up by name for each row, so the table must have UID, Name,
				// CanEdit, CanDelete, IsGroup, GroupID and IsChecked columns.
				final String uid = cursor
						.getString(cursor.getColumnIndex("UID"));
				final String name = cursor.getString(cursor
						.getColumnIndex("Name"));
				nameS += name + "~";

				final String canEdit = cursor.getString(cursor
						.getColumnIndex("CanEdit"));
				final String canDelete = cursor.getString(cursor
						.getColumnIndex("CanDelete"));
				final String isGroup = cursor.getString(cursor
						.getColumnIndex("IsGroup"));
				final String groupID = cursor.getString(cursor
						.getColumnIndex("GroupID"));
				String isChecked = cursor.getString(cursor
						.getColumnIndex("IsChecked"));

				CheckListData dBData = new CheckListData(uid, name, groupID,
						isChecked, canEdit, canDelete, isGroup);

				arrCheckListDBData.add(dBData);
			} while (cursor.moveToNext());
			cursor.close();
		}

		// The adapter and the context menu registration are created only on the first load; later
		// loads reuse them.
		if (itemAdapter == null) {
			itemAdapter = new ItemsAdapter(mContext,
					R.layout.ma04_selector_item_view, arrCheckListDBData);
			lvListItems.setAdapter(itemAdapter);
			registerForContextMenu(lvListItems);
		}

		
		runOnUiThread(new Runnable() {
			

			@Override
			public void run() {
				// An empty group shows the add-records hint, with the arrow moving from 10 pixels
				// down back to its place over 200 ms, reversing and repeating without end. Any
				// items hide the hint again.
				if (arrCheckListDBData != null && arrCheckListDBData.size() != 0) {
					lladdrecords.setVisibility(View.INVISIBLE);
				} else {
					lladdrecords.setVisibility(View.VISIBLE);
					TranslateAnimation localTranslateAnimation = new TranslateAnimation(
							0.0F, 0.0F, 10.0F, 0.0F);
					localTranslateAnimation
							.setInterpolator(new AccelerateInterpolator());
					localTranslateAnimation.setRepeatMode(Animation.REVERSE);
					localTranslateAnimation.setFillAfter(true);
					localTranslateAnimation.setRepeatCount(-1);
					localTranslateAnimation.setDuration(200L);
					addArrow.startAnimation(localTranslateAnimation);

				}
			}
		});

	}

	/**
	 * Row adapter over the shared item list; each row has a check button wired to checkBtnListener
	 * and a title styled with the static button text colour.
	 */
	private class ItemsAdapter extends ArrayAdapter<CheckListData> {
		private int resourceID;
		private ArrayList<CheckListData> arrDatas;
		private LayoutInflater inflator;
		private LinearLayout.LayoutParams mItemParam;
		private int menuItembgColor = -1;

		
		/**
		 * Stores a tick as "TRUE" or "FALSE" both on the in-memory item and in the row's IsChecked
		 * column, so a later reload shows the same state.
		 */
		private MA04CheckButton.MA04CheckButtonListener checkBtnListener = new MA04CheckButton.MA04CheckButtonListener() {
			@Override
			public void onButtonClicked(boolean checked, MA04CheckButton btnCheck,
					CheckListData listDBData) {

				String status = "FALSE";
				if (checked)
					status = "TRUE";
				listDBData.isChecked = status;
				dbProcessor
						.executeDBManagement(("UPDATE ")
								+ MA04.MA04_TABLE_NAME + " SET IsChecked= '"
								+ status + "' " + "WHERE UID= '"
								+ escapeSql(listDBData.UID) + "'");
			}
		};

		public ItemsAdapter(Context context, int resource,
				List<CheckListData> objects) {
			super(context, resource, objects);
			this.resourceID = resource;
			this.arrDatas = (ArrayList<CheckListData>) objects;
			this.inflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			mItemParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					PapyrusConst.layoutHeights.getMenuComponenentItemHeight());

			// A button background starting with "#" becomes the row colour at opacity 200, with
			// "#cccccc" passed as the fallback; any other value gives colour 0, which is fully
			// transparent.
			if (menuItembgColor == -1) {
				if (buttonBackground.startsWith("#")) {
					menuItembgColor = TextUtils.parseStringToColor(
							ColorUtils.getColorWithOpacity(200,
									buttonBackground), "#cccccc");
				} else {
					menuItembgColor = 0;
				}
			}

			captionFontSize = PapyrusConst.layoutHeights.getMenuFontSize();
		
		}

		@SuppressLint("CutPasteId")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View newView = null;
			// Background colour and row height are set only when a row is inflated; recycled rows
			// keep them, since neither varies by position.
			if (convertView == null) {
				newView = inflator.inflate(resourceID, null);
				((ImageView) newView.findViewById(R.id.ivBackground))
						.setBackgroundColor(menuItembgColor);
				newView.findViewById(R.id.rlItemContainer).setLayoutParams(mItemParam);
			} else {
				newView = convertView;
			}
			// Attached on every bind because a recycled view may now show a different position.
			newView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					currLongPressPos = position;

					lvListItems.showContextMenu();
					return true;
				}
			});
			CheckListData checkBtnData = arrDatas.get(position);
			MA04CheckButton btnSelect = (MA04CheckButton) newView
					.findViewById(R.id.btnToggle);
			// The check button is bound to this item and the shared listener. The title colour
			// below is parsed with Integer.valueOf, so the ButtonTextColor extra must be a decimal
			// integer string or a NumberFormatException is thrown.
			btnSelect.init(checkBtnData, checkBtnListener);
			
			((PTextView) newView.findViewById(R.id.tvTitle))
					.setText(checkBtnData.name);
			((PTextView) newView.findViewById(R.id.tvTitle)).setTextColor(Integer
					.valueOf(btnTextColor));
			((PTextView) newView.findViewById(R.id.tvTitle)).setTypeFace(5);
			((PTextView) newView.findViewById(R.id.tvTitle)).setTextSize(captionFontSize);

			// Odd rows show the falternateColors overlay and even rows hide it, so rows 0, 2 and 4
			// look different from rows 1, 3 and 5.
			if (position % 2 == 0) {
				newView.findViewById(R.id.falternateColors).setVisibility(
						View.GONE);
			} else {
				newView.findViewById(R.id.falternateColors).setVisibility(
						View.VISIBLE);
			}
			return newView;
		}
	}

	/**
	 * Passes the item data to MA04AddNew as a serializable String map, stored under key
	 * "extraDatas" in bundle "extras". UID is put only when one is given, and the request code
	 * tells onActivityResult whether this was an add or an update.
	 */
	private void addNewItem(final String Name, final String uid,
			final boolean isUpdate) {

		Intent intent = new Intent(mContext, MA04AddNew.class);
		Map<String, String> val = new HashMap<String, String>();
		val.put("addGroup", "false");
		val.put("Name", Name);
		val.put("AddnewNames", nameS);
		if (uid != null)
			val.put("UID", uid);
		val.put("GroupID", GroupID);
		Bundle bun = new Bundle();
		bun.putSerializable("extraDatas", (Serializable) val);
		intent.putExtra("extras", bun);
		if (isUpdate) {
			startActivityForResult(intent, UPDATE_ITEM);
		} else {
			startActivityForResult(intent, ADD_NEW_ITEM);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbProcessor != null) {
			// Closes the connection opened in initDB; dbProcessor is null only when onCreate
			// returned early.
			dbProcessor.closeDB();
		}
	}

	private static final int ADD_NEW_ITEM = 1;
	private static final int UPDATE_ITEM = 2;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Cancelled or failed results leave the list as it is.
		if (resultCode != RESULT_OK)
			return;
		else {
			if (requestCode == ADD_NEW_ITEM) {
				// Shows MA04Alert with the "addItem" key, then reloads so the new item appears.
				showAlertMessage(mContext, "addItem");
				bindItems();
				itemAdapter.notifyDataSetChanged();

			} else if (requestCode == UPDATE_ITEM) {
				showAlertMessage(mContext, "updateItem");
				bindItems();
				itemAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Starts MA04Alert with the message key stored under "Alert_Message" in bundle "BundleExtra".
	 */
	private void showAlertMessage(Context mContext, String alert) {
		Intent intent = new Intent(mContext, MA04Alert.class);
		Bundle bundle = new Bundle();
		bundle.putString("Alert_Message", alert);
		intent.putExtra("BundleExtra", bundle);
		mContext.startActivity(intent);
	}

	/**
	 * The Glide loading callbacks take no action here.
	 */
	@Override
	public void onLoadingStarted() {

	}

	@Override
	public void onLoadingFailed(GlideException e, Object model, Target target,
			boolean isFirstResource, ImageView img) {

	}

	@Override
	public void onLoadingComplete(Bitmap bitmap, int i, int t) {

	}
}
