/*
 * Shows a form for typing a name, and saves it either as a new checklist item or group, or as a
 * new name for an existing entry in a database table. onCreate reads a serialized map from the
 * intent's "extras" bundle, which holds the already used names, the group flag, and an old name
 * when renaming. Save trims and checks the text, builds an update or insert statement, runs it
 * through a DBProcessor created on first use, and finishes with RESULT_OK. Cancel or an unchanged
 * rename finishes with RESULT_CANCELED, and onDestroy closes the DBProcessor if one was made.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA04AddNew extends Activity implements GlideListener {

	private PTextView tvHeader, tvTitle;
	private EditText etAddNew;
	private PTextView btnCancel,btnSave;
	private ImageView ivHeader,ivheaderShadow;

	private String NameS;

	private boolean isEdit, addGroup;
	private String oldText;
	private Context mContext;
	private HashMap<String, String> mapExtraDatas = new HashMap<String, String>();
	private RelativeLayout rlContainer;

	public static final String ADD_GROUP = "addGroup";

	private static final int BTN_CANCEL = 0;
	private static final int BTN_SAVE = 1;
	public static final String MAP_CHECK_LIST_DATA_KEY = "extraDatas";
	private DBProcessor dbProcessor = null;
	private String addGroupExtra;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the system recreates this screen with saved state, it is closed at once instead of
		// being rebuilt.
		if (null != savedInstanceState) {
			this.finish();
			return;
		}

		setContentView(R.layout.add_new_check_list);
		Utils.setHardWareFlags(getWindow());
		DisplayUtils.setScreenConfiguration(this);
		
		mContext = MA04AddNew.this;
		// fetch all the extra data from check list and store is in map
		mapExtraDatas = (HashMap<String, String>) getIntent().getBundleExtra(
				"extras").getSerializable(MAP_CHECK_LIST_DATA_KEY);
		// This must be present, because onSaveClicked splits it without a null check.
		NameS = mapExtraDatas.get("AddnewNames");
		addGroupExtra = mapExtraDatas.get("addGroup");

		init();
		initListener();
		setUI();

		// Only the string "true", in any case, selects group mode; a missing or different value
		// means an item.
		if (addGroupExtra == null || !addGroupExtra.equalsIgnoreCase("true")) {
			addGroup = false;
		} else {
			addGroup = true;
		}
		if (MA04.showHeaderTitle.equalsIgnoreCase("true"))
			tvHeader.setText(addGroup ? "ADD GROUP" : "ADD ITEM");

		tvTitle.setText(addGroup ? "Add Group" : "Add Item");
		oldText = mapExtraDatas.get("Name");

		// A "Name" entry switches to rename mode, and the update then uses the map's "UID" entry.
		if (oldText == null) {
			isEdit = false;
		} else {
			etAddNew.setText(oldText);
			isEdit = true;
		}
		showKeyboard();

	}

	private void init() {
		tvHeader = (PTextView) findViewById(R.id.tvHeader);

		tvTitle = (PTextView) findViewById(R.id.tvTitle);
		etAddNew = (EditText) findViewById(R.id.etAddNew);
		
		btnCancel = (PTextView) findViewById(R.id.btnCancel);
		btnSave = (PTextView) findViewById(R.id.btnSave);
		ivHeader= (ImageView) findViewById(R.id.ivHeader);
		ivheaderShadow= (ImageView) findViewById(R.id.ivheaderShadow);

		rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);
		btnSave.setTypeFace(10);
		btnCancel.setTypeFace(5);
	}

	private void initListener() {

		// name the buttons with their id
		btnCancel.setId(BTN_CANCEL);
		// These ids replace the layout ids so that the shared listener can switch on BTN_CANCEL
		// and BTN_SAVE.
		btnSave.setId(BTN_SAVE);

		// set all click listeners for various buttons
		btnSave.setOnClickListener(onBtnClicked);
		btnCancel.setOnClickListener(onBtnClicked);

	}

	private void setUI() {

		// header image: either a plain colour or an image file
		if (MA04.headerImage.startsWith("#")) {
			ivHeader.setBackgroundColor(Color.parseColor(MA04.headerImage));
		} else {
			File headerImageFile = new File(
					FileUtils.getSDCardPathOf(MA04.headerImage));

			GlideLib l= new GlideLib(mContext, headerImageFile,
					PapyrusConst.SCREEN_WIDTH, null);
			l.loadImageInto(ivHeader,MA04AddNew.this);
		}

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivHeader
				.getLayoutParams();
		layoutParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
		// The same params object, already set to the top bar height, is also given to tvHeader, so
		// both views share one instance.
		tvHeader.setLayoutParams(layoutParams);
		
	
		new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);
		

		// container layout
		LinearLayout.LayoutParams contLayParam = (LinearLayout.LayoutParams) rlContainer
				.getLayoutParams();
		// Tablets get 70% of the screen width, so 1200 px gives 840 px; phones get the full width.
		contLayParam.width = (int) (PapyrusConst.IS_TABLET ? PapyrusConst.SCREEN_WIDTH * 0.7
				: PapyrusConst.SCREEN_WIDTH);

		rlContainer.setLayoutParams(contLayParam);

	}


	private View.OnClickListener onBtnClicked = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
			case BTN_CANCEL:

				onCancelClicked();
				break;

			case BTN_SAVE:

				onSaveClicked();
				break;

			}
		}
	};

	private void onCancelClicked() {
		setResult(RESULT_CANCELED);
		finishActivity();
	}

	private void onSaveClicked() {

		String text = etAddNew.getText().toString().trim();

		// This runs before the empty and duplicate checks, so keeping the old name ends as a
		// cancel and never reaches the name list.
		if (isEdit && oldText.equals(text)) {
			setResult(RESULT_CANCELED);
			finishActivity();
			return;
		}

		String uid;
		if (text.equals("")) {

			Utils.showToast(mContext, "Cannot be empty!");
			return;
		}

		// Names are compared without case, so with "Milk~Eggs" the input "eggs" is rejected; an
		// empty list splits to [""], which never matches non-empty text.
		String[] names = NameS.split("~");
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(text)) {
				Utils.showToast(mContext, "Already Exists!");
				return;
			}

		}
	
		// quote and escape the text so it stays inside the SQL literal
		String sqlText = DatabaseUtils.sqlEscapeString(text);
		String sql;
		// The processor is built only on the first save, so onDestroy must check for null before
		// closing it.
		if (dbProcessor == null) {
			dbProcessor = new DBProcessor(mContext,1);
		}
		if (isEdit) {
			uid = mapExtraDatas.get("UID");
			sql = "update '" + MA04.MA04_TABLE_NAME + "' set 'Name' = "
					+ sqlText + " where UID = "
					+ DatabaseUtils.sqlEscapeString(String.valueOf(uid));
		} else {
			// A new row gets a random UUID, the group flag as TRUE or FALSE text, and the map's
			// GroupID, or an empty string when there is none; CanEdit and CanDelete are both TRUE.
			String isGroup = addGroup ? "TRUE" : "FALSE";
			String sb = mapExtraDatas.get("GroupID");
			uid = UUID.randomUUID().toString();
			if (sb == null) {
				sb = "";
			}
			String groupID = sb;
			// Creates the sql statement

			sql = "insert into '" + MA04.MA04_TABLE_NAME + "'" + " ('"
					+ "IsGroup" + "','" + "UID" + "','"
					+ "Name" + "','" + "GroupID" + "','"
					+ "CanEdit" + "','" + "CanDelete"
					+ "') values " + " ('" + isGroup + "',"
					+ DatabaseUtils.sqlEscapeString(uid) + ","
					+ sqlText + "," + DatabaseUtils.sqlEscapeString(groupID)
					+ ",'" + "TRUE" + "','" + "TRUE"
					+ "')";
		}
		dbProcessor.executeDBManagement(sql);
		// RESULT_OK is set only after the statement has run.
		setResult(RESULT_OK);
		finishActivity();
	}


	private void finishActivity() {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (null != dbProcessor)
			dbProcessor.closeDB();

	}

	private void showKeyboard() {
		// The keyboard opens with the screen, so typing can start at once.
		getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * The header load callbacks are empty, so a failed image load leaves the header unchanged.
	 */
	@Override
	public void onLoadingStarted() {
		
	}

	@Override
	public void onLoadingFailed(GlideException failReason, Object model,
			Target target, boolean isFirstResource,ImageView view) {
		
	}

	@Override
	public void onLoadingComplete(Bitmap loadedImage, int size, int requestedSize) {
		
	}

}
