/*
 * Lists the Morse code messages stored in the table named by MA07.MA07_TABLE_NAME and opens the
 * MorseCodeMessage activity to view, edit or add one. onCreate finds the views, styles the header
 * and add button, opens the database and fills the list; onResume fills it again, so changes made
 * in the editor show on return. Each fill reads every row into morseCodeItemList, which the
 * adapter wraps directly, and the click and context-menu handlers look items up in that list by
 * row position. Only editable rows can be deleted, by primary key, through a long-press menu.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.MA07;
import net.dravafen.papertrell.components.microapp.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MorseCodeList extends PapyrusBaseLibraryActivity implements GlideListener {

    private Context mContext;
    public static final int CONTEXTMENU_EDIT = 1;
    /**
     * Menu item id for Delete, checked in onContextItemSelected.
     */
    public static final int CONTEXTMENU_DELETE = 2;
    /**
     * Backing list shared with the adapter; its positions match the ListView rows, so it is
     * refilled only through populateMorseCodeList, which then rebinds the adapter.
     */
    private ArrayList<MorseCodeItem> morseCodeItemList = new ArrayList<MorseCodeItem>();
    private MorseCodePresetsAdapter morseCodePresetsAdapter;
    private FrameLayout flHeader;
    private ImageView ivHeader;
    private ImageView ivBG;
    private PTextView tvHeaderTitle;
    private ImageButton btnAddNew;
    /**
     * Set in onCreate before the first populateMorseCodeList call; the list methods assume it is
     * non-null.
     */
    private DBProcessor dbProcessor;

    private ListView lvMorseCodePresets;

    private GlideUtils glideUtils;


    /**
     * Holds a stored Morse code message with its id and whether it can be edited.
     */
    class MorseCodeItem {
        String CodeText;
        int Id;
        /**
         * Comes from the row's editable column; false rows are default presets, shown dimmer and
         * not deletable.
         */
        boolean isEditable;

        public MorseCodeItem() {

        }

        public MorseCodeItem(int id, String text, boolean isEditable) {
            setId(id);
            setCodeText(text);
            this.isEditable = isEditable;
        }

        public void setId(int Id) {
            this.Id = Id;
        }

        public int getId() {
            return Id;
        }

        public void setCodeText(String f) {
            CodeText = f;
        }

        public String getCodeText() {
            return CodeText;
        }

        public void setEditable(boolean editable) {
            this.isEditable = editable;
        }

        public boolean getEditable() {
            return isEditable;
        }

    }

    /**
     * ArrayAdapter used to display the Morse code messages.
     */
    class MorseCodePresetsAdapter extends ArrayAdapter<MorseCodeItem> {
        LayoutInflater inflater = (LayoutInflater) MorseCodeList.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        int resourceId;

        public MorseCodePresetsAdapter(Context ctx, int txtViewResourceId, List<MorseCodeItem> flashCardItem) {
            super(ctx, txtViewResourceId, flashCardItem);
            resourceId = txtViewResourceId;
        }

        private RelativeLayout.LayoutParams ivBGParam;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Row height is fixed only when a new row is inflated; recycled views already carry
            // it.
            if (v == null) {
                v = inflater.inflate(resourceId, null);
                ImageView ivBG = (ImageView) v.findViewById(R.id.ivBackground);

                ivBGParam = (RelativeLayout.LayoutParams) ivBG.getLayoutParams();
                ivBGParam.height = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();
                ivBG.setLayoutParams(ivBGParam);


            }

            synchronized (v) {

                MorseCodeItem item = getItem(position);
                PTextView tvItem = (PTextView) v.findViewById(R.id.txtItem);

                tvItem.setText(item.getCodeText());
                tvItem.setTypeFace(5);

                // Editable rows get white text and default rows grey, matching which rows the
                // context menu lets the user delete.
                if (item.isEditable) {
                    tvItem.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    tvItem.setTextColor(Color.parseColor("#cccccc"));
                }


            }

            return v;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A recreated activity closes itself instead of restoring its state.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.morsecodelist);

        DisplayUtils.setScreenConfiguration(this);
        Utils.setHardWareFlags(getWindow());

        mContext = this;

        // init must run first because the following setup calls use the views it finds, and the
        // database must be open before populateMorseCodeList runs.
        init();
        setAddNewBtnBG();
        initListener();
        setUI();
        configUI();
        dbProcessor = initDB(MorseCodeList.this);
        registerForContextMenu(lvMorseCodePresets);

        populateMorseCodeList();

    }


    private void init() {
        lvMorseCodePresets = (ListView) findViewById(R.id.lvMorseCodePresets);

        flHeader = (FrameLayout) findViewById(R.id.layoutheader);
        ivHeader = (ImageView) findViewById(R.id.ivheader);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        tvHeaderTitle = (PTextView) findViewById(R.id.txtheader);

        btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);


    }

    private void setAddNewBtnBG() {
        // A header text colour brightness above 130 selects the hover drawable, otherwise the
        // plain one.
        if (ColorUtils.getBrightness(MA07.MA07_HEADER_TEXT_COLOR) > 130) {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card_hover));

        } else {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card));
        }
    }

    private void initListener() {

        lvMorseCodePresets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {


                // position indexes morseCodeItemList directly, which matches the rows because the
                // adapter wraps that same list.
                MorseCodeItem currentMorseCodeItem = morseCodeItemList.get(position);
                Intent editMorseCodeMessage = new Intent(mContext, MorseCodeMessage.class);
                // These extras give MorseCodeMessage the message text, whether it may be changed
                // and its row id; the add-new button below sends none.
                editMorseCodeMessage.putExtra("MessageToEdit", currentMorseCodeItem.getCodeText());
                editMorseCodeMessage.putExtra("IsEditable", currentMorseCodeItem.isEditable);
                editMorseCodeMessage.putExtra("MorseCodeMsgId", currentMorseCodeItem.getId());

                startActivity(editMorseCodeMessage);

            }
        });

        btnAddNew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                Intent addNewMessageIntent = new Intent(mContext, MorseCodeMessage.class);
                startActivity(addNewMessageIntent);


            }
        });

    }


    private void setUI() {
        Bundle options = new Bundle();
        // The background width cap is the display width plus 50, for example 1130 for a width of
        // 1080.
        options.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);

        glideUtils = new GlideUtils();
        glideUtils.setBackgroundImage(mContext, MA07.MA07_BACKGROUND_IMAGE, ivBG, options);
        glideUtils.setHeaderImage(mContext, MA07.MA07_HEADER_IMAGE, ivHeader, null);


        DisplayUtils.setCurrentScreenDimension(mContext);
        // The header title gets the display width minus 150, for example 930 for a width of 1080.
        TextUtils.setHeaderTextProperties(tvHeaderTitle, MA07.MA07_HEADER_TEXT_COLOR, MA07.MA07_HEADER_TITLE, (DisplayUtils.CURRENT_DISPLAY_WIDTH - 150), MA07.MA07_SHOW_HEADER_TITLE);



    }

    private DBProcessor initDB(Context ctx) {

        // Also assigns the field, so the returned value and the field are the same object.
        dbProcessor = new DBProcessor(ctx, 1);

        Utils.Logd("ma07Table : ", "ma07Table : " + MA07.MA07_TABLE_NAME);
        return dbProcessor;
    }

    private void configUI() {

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) btnAddNew.getLayoutParams();
        // The add button, header frame and header image all take the top bar height so the header
        // row lines up.
        param.height = PapyrusConst.layoutHeights.getTopBarHeight();
        btnAddNew.setLayoutParams(param);

        LinearLayout.LayoutParams param0 = (LinearLayout.LayoutParams) flHeader.getLayoutParams();
        param0.height = PapyrusConst.layoutHeights.getTopBarHeight();
        flHeader.setLayoutParams(param0);

        FrameLayout.LayoutParams param1 = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
        param1.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeader.setLayoutParams(param1);


        // On Kindle devices the fullscreen flag is cleared so the system status bar stays visible.
        if (PapyrusConst.IS_KINDLE) {
            Activity activity = ((Activity) mContext);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    }


    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // info.position is the long-pressed row and is used as an index into morseCodeItemList.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Default rows add no menu entry and only show a toast.
        if (morseCodeItemList.get(info.position).isEditable) {
            menu.add(Menu.NONE, CONTEXTMENU_DELETE, 1, "Delete");
        } else {
            Utils.showToast(mContext, "Default items cannot be deleted");
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        int idContextMenu = item.getItemId();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        MorseCodeItem itemDetails = morseCodeItemList.get(info.position);


        if (idContextMenu == CONTEXTMENU_DELETE) {

            // Deletes by primary key built into the where string, for example "pk = 7", then
            // reloads so the list positions match the table again.
            String whereCondition = "pk = " + itemDetails.getId();
            dbProcessor.delete(MA07.MA07_TABLE_NAME, whereCondition);
            populateMorseCodeList();

        }
        // Passed to super for every item, including Delete after it has been handled.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reloads on every resume so rows added or changed in MorseCodeMessage appear; on first
        // launch this runs after the load in onCreate.
        populateMorseCodeList();
        super.onResume();

    }

    public void populateMorseCodeList() {
        Cursor morseCodeCursor = dbProcessor.getAllEntries(MA07.MA07_TABLE_NAME, null);

        // Cleared before reading so a reload never keeps stale or duplicate rows.
        morseCodeItemList.clear();

        // An empty table skips the loop and leaves the list empty.
        if (morseCodeCursor.moveToFirst()) {
            do {

                int morseCodeId = morseCodeCursor.getInt(morseCodeCursor.getColumnIndex("pk"));
                String morseCodeText = morseCodeCursor.getString(morseCodeCursor.getColumnIndex("text"));
                // Editable is stored as text; Boolean.parseBoolean gives true only for "true" in
                // any letter case, so "1", "yes" or null give false.
                boolean editable = Boolean.parseBoolean(morseCodeCursor.getString(morseCodeCursor.getColumnIndex("editable")));

                MorseCodeItem itemDetails = new MorseCodeItem(morseCodeId, morseCodeText, editable);

                morseCodeItemList.add(itemDetails);
            } while (morseCodeCursor.moveToNext());
        }
        // Closed once every row has been copied into the list.
        morseCodeCursor.close();

        bindMorseCodeList();

    }

    public void bindMorseCodeList() {
        // A new adapter over the same list is built on each reload, replacing the previous one on
        // the ListView.
        morseCodePresetsAdapter = new MorseCodePresetsAdapter(mContext, R.layout.morsecodelistitem, morseCodeItemList);
        lvMorseCodePresets.setAdapter(morseCodePresetsAdapter);

    }

    /**
     * GlideListener callbacks; image loading results are not acted on here.
     */
    @Override
    public void onLoadingStarted() {

    }

    @Override
    public void onLoadingFailed(GlideException e, Object o, Target target, boolean b, ImageView iv) {
    }

    @Override
    public void onLoadingComplete(Bitmap b, int s0, int s1) {

    }
}
