/*
 * Shows the checklist groups stored in an SQLite table for one component instance and lets the
 * user open, add, rename or delete them. onCreate takes the component data from
 * PapyrusConst.CURRENT_COMPONENT_DATA, creates the table through initDB and starts
 * ParsepropertiesAsync. That task parses the properties in the background and publishes progress
 * so that setUI styles the screen on the UI thread. It then loads the XML content into the table
 * when the content version is newer and runs the one-time migration. Last, onPostExecute fills the
 * list through bindGroups. ExecuteInComponentAsync is a second entry point: it adds groups or
 * items, or checks or unchecks items, from a method name and parameters passed in a bundle.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.transform.Result;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.ShowAlert;
import net.dravafen.papertrell.components.microapp.common.MA04ExternalData;
import net.dravafen.papertrell.components.microapp.common.MA04Utils;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.tree.DefaultElement;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MA04 extends Activity {
    /**
     * Request codes for MA04AddNew, so that onActivityResult can tell a returning add from a
     * returning edit.
     */
    private static final int ADD_NEW_ITEM = 1;
    private static final int UPDATE_ITEM = 2;

    /**
     * Static, and rewritten by every initDB call, so all code in the process reads the table name
     * of the instance set up most recently.
     */
    public static String VERSION_KEY;
    public static String MA04_TABLE_NAME;
    /**
     * Header and background settings written by parseProperties on the background thread and read
     * later by setUI and onConfigurationChanged on the UI thread.
     */
    public static String headerTitle;
    public static String showHeaderTitle;
    public static String headerImage;
    public static String backgroundImage;
    private static String buttonBackground;
    /**
     * Item IDs for the long-press context menu, matched in onContextItemSelected.
     */
    private static final int MENU_EDIT_ID = 4;
    private static final int MENU_DELETE_ID = 5;

    private int captionFontSize;


    private Context mContext;
    private PTextView tvHeaderTitle;
    private ImageView ivHeader, ivBG,ivheaderShadow;
    private ComponentData componentData;
    public static int headerTxtColor;
    private String instanceId;
    private int textsize;
    /**
     * Stays -1 until isNewVersion finds a stored version row.
     */
    private float oldVersion = -1;
    private String methodName;
    private boolean sampling;

    private ImageButton btnAddNew;
    private ListView lvListGroup;
    private CheckListGroupAdapter checkListGroupAdapter = null;
    private LinearLayout lladdrecords;
    int btnTextColor;
    private Bundle bundle;
    /**
     * One map per child of the content items node, each with "url" and "version"; only the first
     * entry is ever used.
     */
    private ArrayList<HashMap<String, String>> arrContentItems = new ArrayList<>();
    /**
     * Group rows only. This same list object is handed to the adapter, so clearing and refilling
     * it in bindGroups changes what the list shows once notifyDataSetChanged runs.
     */
    private ArrayList<CheckListData> arrCheckListDBData = new ArrayList<>();
    private HashMap<String, String> mapProperties = new HashMap<>();
    private ArrayList<MA04ExternalData> arrCheckListXMLData = new ArrayList<>();
    DBProcessor dbProcessor;
    private String contentUrl;
    private boolean isNewVersion = false;
    private ImageView addArrow;
    private PTextView tvaddrecords;
    public static String textAddrecords;
    /**
     * Each group name followed by "~"; for example, groups "Home" and "Trip" give "Home~Trip~". It
     * is sent to MA04AddNew as AddnewNames.
     */
    private String nameS = "";
    GlideUtils glideUtils;
    /**
     * Set by the long-press listener before the menu opens, then read by onCreateContextMenu, the
     * Edit action and showDeleteAlert.
     */
    private int currLongPressPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance closes itself instead of rebuilding, because its data comes from the
        // static PapyrusConst field rather than from the saved state.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.ma04);
        mContext = MA04.this;
        Utils.setHardWareFlags(this.getWindow());
        DisplayUtils.setScreenConfiguration(this);
        init();
        if (componentData == null) {
            finish();
            return;
        }
        // The table must exist and MA04_TABLE_NAME must be set before the background task queries
        // them.
        dbProcessor = initDB(mContext);
        configUI();
        // Properties are parsed and the content is loaded off the UI thread; the list stays empty
        // until the task's onPostExecute binds the groups.
        AsyncTaskExecutor.executeConcurrently(new ParsepropertiesAsync());

        initListener();
    }

    private void init() {


        // With no current component data, this returns before any view is looked up, and
        // onCreate closes the screen.
        if (PapyrusConst.CURRENT_COMPONENT_DATA == null) {
            return;
        } else {
            componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        }
        tvHeaderTitle = (PTextView) findViewById(R.id.tvHeader);

        if (componentData != null) {
            instanceId = componentData.getInstanceID();

        }
        ivHeader = (ImageView) findViewById(R.id.ivHeader);
        lladdrecords = (LinearLayout) findViewById(R.id.lladdrecords);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        btnAddNew = (ImageButton) findViewById(R.id.btnAddNew);
        ivheaderShadow=(ImageView) findViewById(R.id.ivheaderShadow);
        lvListGroup = (ListView) findViewById(R.id.lvSavedTemplates);
        tvaddrecords = (PTextView) findViewById(R.id.tvemptyview);
        addArrow = (ImageView) findViewById(R.id.addarrow);
        // The "add records" hint starts hidden; bindGroups shows it only when there are no groups.
        lladdrecords.setVisibility(View.INVISIBLE);
        glideUtils = new GlideUtils();
        glideUtils.setheadershadowImg(mContext, ivheaderShadow);
    }

    /**
     * A header text colour whose ColorUtils brightness exceeds 130 gets the hover drawable, and
     * any other colour gets the plain one. This reads headerTxtColor, so it runs only after
     * parseProperties, from onPostExecute.
     */
    private void setAddNewBtnBG() {
        if (ColorUtils.getBrightness(headerTxtColor) > 130) {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card_hover));
        } else {
            btnAddNew.setImageDrawable(getResources().getDrawable(R.drawable.add_new_flash_card));
        }
    }

    /**
     * Derives the table name from the instance ID with its hyphens removed. For example, "ab-12"
     * gives "MA04_ab12" and VERSION_KEY "MA04_ab12_version", while a null ID gives "MA04_". It
     * then creates that table and the settings table if they are missing.
     */
    private DBProcessor initDB(Context mContext) {
        DBProcessor dbProcessor = new DBProcessor(mContext, 1);
        MA04_TABLE_NAME = "MA04_" + ((this.instanceId != null) ? TextUtils.replaceWith(this.instanceId, "-", "") : "");
        VERSION_KEY = MA04_TABLE_NAME + "_version";
        Utils.Logd("ma04Table : ", "ma04Table : " + MA04_TABLE_NAME);
        // Each row is either a group (IsGroup true) or an item whose GroupID holds its group's
        // UID; flags are stored as text such as 'true' or 'TRUE'.
        String checklistTableQuery = "CREATE TABLE  IF NOT EXISTS '" + MA04_TABLE_NAME + "' ('UID' TEXT PRIMARY KEY  NOT NULL  UNIQUE , 'Name' TEXT NOT NULL ," +
                "'CanEdit' BOOL NOT NULL  DEFAULT TRUE,'CanDelete' BOOL NOT NULL  DEFAULT TRUE,'IsGroup' BOOL NOT NULL  DEFAULT FALSE,'GroupID' TEXT,'IsChecked' BOOL NOT NULL  DEFAULT FALSE)";

        dbProcessor.executeDBManagement(checklistTableQuery);
        dbProcessor.executeDBManagement(Utils.getSettingsTableQuery());

        return dbProcessor;
    }

    // Escapes single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSqlValue(String value) {
        // For example, O'Neil becomes O''Neil; null is returned unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    // One-time migration of checklists from the legacy SAS app database
    private void restoreSasDBToPapertrell(Context mContext) {
        // Runs only when the application's package name matches this one value, ignoring case.
        if (!getApplicationContext().getPackageName().equalsIgnoreCase("com.dravafen.sas")) {
            return;
        }
        // The preference flag stops the migration from running a second time.
        if (getIsSasDBUpdated()) {
            return;
        } else {
            // A null myDb means the second database could not be opened; the flag is still set
            // afterwards, so the migration is not tried again.
            DBProcessor sasDBProcessor = new DBProcessor(mContext, 2);
            if (sasDBProcessor.myDb != null) {
                // Maps each old group pk to the new UID it gets, so that migrated items can be
                // pointed at their new group.
                HashMap<String, String> hmSasDBData = new HashMap<String, String>();
                Cursor cursorChecklist = sasDBProcessor.executeQuery("SELECT * FROM Checklist");
                hmSasDBData.clear();
                if ((cursorChecklist != null) && cursorChecklist.moveToFirst()) {
                    do {
                        String groupIsEditable = (cursorChecklist.getString(cursorChecklist.getColumnIndex("editable")));
                        // Only groups whose editable column is "1" are copied.
                        if (groupIsEditable.equalsIgnoreCase("1")) {
                            String uID = UUID.randomUUID().toString();
                            String groupName = (cursorChecklist.getString(cursorChecklist.getColumnIndex("text")));
                            hmSasDBData.put((cursorChecklist.getString(cursorChecklist.getColumnIndex("pk"))), uID);
                            String insertgroupQuery = "insert into '" + MA04_TABLE_NAME + "' ('UID','Name','Isgroup') values ('" + uID + "','" + escapeSqlValue(groupName) + "','true')";
                            dbProcessor.executeDBManagement(insertgroupQuery);
                        }
                    } while (cursorChecklist.moveToNext());
                    cursorChecklist.close();
                }

                // The inner join returns only items whose checklistPk matches a row in Checklist.
                Cursor cursorChecklistItem = sasDBProcessor.executeQuery("SELECT " +
                        " ChecklistItem.checklistPk as groupID, ChecklistItem.text,ChecklistItem.complete,ChecklistItem.editable FROM Checklist" +
                        "  inner join ChecklistItem on  Checklist.pk = ChecklistItem.checklistPk");
                if ((cursorChecklistItem != null) && cursorChecklistItem.moveToFirst()) {
                    do {
                        String itemIsEditable = (cursorChecklistItem.getString(cursorChecklistItem.getColumnIndex("editable")));
                        String itemUID = UUID.randomUUID().toString();
                        String itemName = (cursorChecklistItem.getString(cursorChecklistItem.getColumnIndex("text")));
                        String itemIsComplete = (cursorChecklistItem.getString(cursorChecklistItem.getColumnIndex("complete")));
                        // Converts "0" and "1" to "false" and "true"; any other value is stored
                        // unchanged.
                        if (itemIsComplete.equalsIgnoreCase("0")) {
                            itemIsComplete = "false";
                        } else if (itemIsComplete.equalsIgnoreCase("1")) {
                            itemIsComplete = "true";
                        }
                        String groupID = cursorChecklistItem.getString(cursorChecklistItem.getColumnIndex("groupID"));
                        // For a group that was not copied, the lookup gives null, which the string
                        // concatenation writes as the text null.
                        String hshMapUID = hmSasDBData.get(groupID);
                        String insertItemQuery = "";
                        // Editable items are inserted as new rows. A non-editable completed item
                        // instead marks every existing row with the same name as checked. For any
                        // other item, the query stays empty.
                        if (itemIsEditable.equalsIgnoreCase("1")) {
                            insertItemQuery = "insert into '" + MA04_TABLE_NAME + "' ('UID','Name','GroupID','IsChecked') values " +
                                    "('" + itemUID + "','" + escapeSqlValue(itemName) + "','" + hshMapUID + "','" + escapeSqlValue(itemIsComplete) + "')";
                        } else if (itemIsComplete.equals("true")) {
                            insertItemQuery = "update '" + MA04_TABLE_NAME + "' set IsChecked='" + itemIsComplete + "' where Name='" + escapeSqlValue(itemName) + "'";
                        }
                        dbProcessor.executeDBManagement(insertItemQuery);
                    } while (cursorChecklistItem.moveToNext());
                    cursorChecklistItem.close();
                }
            }
            // Set even when the second database was unavailable.
            setIsSasDBUpdated(true);
        }

    }

    private void setIsSasDBUpdated(boolean isSasDBUpdated) {
        // Mode 0 is MODE_PRIVATE, and commit writes the flag synchronously before returning.
        SharedPreferences sasDB = getSharedPreferences("com.sas.ma04", 0);
        SharedPreferences.Editor editor = sasDB.edit();
        editor.putBoolean("isUpdated", isSasDBUpdated);
        editor.commit();
    }

    private boolean getIsSasDBUpdated() {
        SharedPreferences sasDB = getSharedPreferences("com.sas.ma04", 0);
        return sasDB.getBoolean("isUpdated", false);
    }

    /**
     * Uses only the first property map returned. Each setting falls back to a default when its key
     * is missing, and several fall back to values from HomeComponentProperties.
     */
    private void parseProperties() {
        String path = "/sections/section[@name='ComponentProperties']/properties";
        ArrayList<HashMap<String, String>> arrParseProperties = DataProcessor.parseProperties(path, componentData);
        if ((arrParseProperties != null) && (arrParseProperties.size() > 0)) {
            mapProperties = arrParseProperties.get(0);


            try {
                // A colour string that cannot be parsed is caught here, so a bad ButtonTextColor
                // does not stop the rest of the parsing.
                btnTextColor = TextUtils.parseStringToColor(arrParseProperties.get(0).get("ButtonTextColor"), "#ffffff");
            } catch (Exception e) {
                btnTextColor = 0xffffff;
            }
            headerTitle = Utils.getKeyValue(mapProperties, "HeaderText", "");
            showHeaderTitle = Utils.getKeyValue(mapProperties, "ShowHeaderText", "false");
            headerTxtColor = TextUtils.parseStringToColor(Utils.getKeyValue(mapProperties, "HeaderTextColor", "#ffffff"), "#ffffff");
            headerImage = Utils.getKeyValue(mapProperties, "HeaderBackground", HomeComponentProperties.getInstance().getHeaderImagePath());
            buttonBackground = Utils.getKeyValue(mapProperties, "ButtonBackground", HomeComponentProperties.getInstance().getMainSectionCaptionbackground());
            textAddrecords = Utils.getKeyValue(mapProperties, "TextAddRecords", "To add, tap on [+]");
            backgroundImage = Utils.getKeyValue(mapProperties, "BgImage", "#ffffff");

            // The ContentFile property names the node whose "items" children list the content. A
            // missing ContentFile makes the path "./null/items".
            String pathContent = "./" + mapProperties.get("ContentFile") + "/items";
            Node node = DataProcessor.parseXMLNode(pathContent, componentData.getXmlParser());
            if (node != null) {
                List itemsList = ((Element) node).elements();

                for (int pos = 0; pos < itemsList.size(); pos++) {
                    HashMap<String, String> items = new HashMap<>();
                    DefaultElement itemsElement = (DefaultElement) itemsList.get(pos);
                    items.put("url", itemsElement.attribute("url").getValue());
                    // Items without a version attribute count as "1.0".
                    items.put("version", (itemsElement.attribute("version") != null) ? itemsElement.attribute("version").getValue() : "1.0");
                    arrContentItems.add(items);
                }
            }

        }
    }

    /**
     * Returns true when no version is stored, which is the first load, and otherwise true only
     * when the content is newer. For example, stored 1.0 against content 1.1 gives true, and 1.0
     * against 1.0 gives false. It also saves the stored value in oldVersion.
     */
    private boolean isNewVersion(float currentVersion) {
        boolean isNewVersion = true;
        String versionQuery = "select value from 'settings' where key='" + VERSION_KEY + "';";
        Cursor cur = dbProcessor.executeQuery(versionQuery);
        if ((cur != null) && cur.moveToFirst()) {
            // The stored value must parse as a float, or Float.parseFloat throws.
            oldVersion = Float.parseFloat(cur.getString(cur
                    .getColumnIndex("value")));

            cur.close();
            if (currentVersion > oldVersion) {
                isNewVersion = true;
            } else {
                isNewVersion = false;
            }
        }
        return isNewVersion;
    }

    private void initListener() {

        btnAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewGroup(null, null, false);
            }
        });

        // Opens the items screen for the tapped group, passing its UID and name plus the button
        // colour as the decimal string of the colour int.
        lvListGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent checkListIntent = new Intent(mContext, MA04Items.class);
                checkListIntent.putExtra("GroupID", arrCheckListDBData.get(position).UID);
                checkListIntent.putExtra("ButtonTextColor", String.valueOf(btnTextColor));
                checkListIntent.putExtra("Caption", arrCheckListDBData.get(position).name);
                checkListIntent.putExtra("ButtonBackground", buttonBackground);

                startActivity(checkListIntent);
            }
        });

       // Long presses are handled by onListViewLongPress, which records the row before opening the
       // context menu.
       lvListGroup.setOnItemLongClickListener(onListViewLongPress);
    }

    private void configUI() {
        // Both views are cast to FrameLayout parameters, so they must sit in FrameLayout parents;
        // each takes the top bar height.
        FrameLayout.LayoutParams btnNewParams = (FrameLayout.LayoutParams) btnAddNew.getLayoutParams();
        btnNewParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        btnAddNew.setLayoutParams(btnNewParams);

        FrameLayout.LayoutParams headerImageParams = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
        headerImageParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeader.setLayoutParams(headerImageParams);

    }

    private void setUI() {
        Bundle bundle = new Bundle();
        // Images are requested up to 50 pixels wider than the current display.
        bundle.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);
        glideUtils = new GlideUtils();
        glideUtils.setBackgroundImage(mContext, backgroundImage, ivBG, bundle);
        glideUtils.setHeaderImage(mContext, headerImage, ivHeader, bundle);

        DisplayUtils.setCurrentScreenDimension(mContext);
        // The header text gets the display width minus 150; onConfigurationChanged uses the same
        // margin.
        TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTxtColor, headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, showHeaderTitle);

        // Medium-resolution tablets get 25, and every other device gets 20.
        textsize = (PapyrusConst.IS_MEDIUM_RESOLUTION && PapyrusConst.IS_TABLET) ? 25 : 20;
        tvaddrecords.setTextSize(textsize);

        // Sizes are known only after layout, so the hint is sized in a one-shot layout listener.
        // With a 40-pixel arrow and 60-pixel text, the container height is 40*2+30=110. The top
        // padding is the arrow height minus its top offset.
        tvaddrecords.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) lladdrecords.getLayoutParams();
                int calculatedHeight = addArrow.getHeight() * 2 + (tvaddrecords.getHeight() / 2);
                mParams.height = calculatedHeight;
                mParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                lladdrecords.setLayoutParams(mParams);
                int emptyPaddingOffsetHeight = addArrow.getHeight() - addArrow.getTop();
                tvaddrecords.setPadding(0, emptyPaddingOffsetHeight, 0, 0);
                // Removing the listener stops the sizing from running again on every later layout
                // pass.
                tvaddrecords.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        tvaddrecords.setText(textAddrecords);
    }

    private void bindGroups() {
        // COLLATE NOCASE makes 'true' and 'TRUE' both match, since migrated rows and default
        // values use different cases.
        String groupQuery = "select * from '" + MA04_TABLE_NAME + "' where IsGroup = 'TRUE' COLLATE NOCASE";
        Cursor cur = dbProcessor.executeQuery(groupQuery);
        arrCheckListDBData.clear();
        nameS = "";
        if ((cur != null) && cur.moveToFirst()) {
            do {

                String UID = cur.getString(cur.getColumnIndex("UID"));
                String name = cur.getString(cur.getColumnIndex("Name"));
                // Rebuilt from scratch on each bind, since nameS was reset above.
                nameS += name + "~";
                String canEdit = cur.getString(cur.getColumnIndex("CanEdit"));
                String canDelete = cur.getString(cur.getColumnIndex("CanDelete"));
                String IsGroup = cur.getString(cur.getColumnIndex("IsGroup"));
                String groupID = cur.getString(cur.getColumnIndex("GroupID"));
                String isChecked = cur.getString(cur.getColumnIndex("IsChecked"));
                CheckListData cListData = new CheckListData(UID, name, groupID, isChecked, canEdit, canDelete, IsGroup);
                arrCheckListDBData.add(cListData);
            } while (cur.moveToNext());
            cur.close();
        }

        // The adapter and the context menu registration are created only on the first bind. Later
        // binds refill the shared list, and the caller then calls notifyDataSetChanged.
        if (checkListGroupAdapter == null) {
            checkListGroupAdapter = new CheckListGroupAdapter(mContext, R.layout.ma04_item_view, arrCheckListDBData);
            lvListGroup.setAdapter(checkListGroupAdapter);
            registerForContextMenu(lvListGroup);
        }
        // With no groups, the hint is shown and the arrow bounces: it moves from 10 pixels down to
        // 0 over 200 ms, then reverses, repeating without end. Otherwise the hint is hidden.
        runOnUiThread(new Runnable() {
            public void run() {
                if ((arrCheckListDBData == null) || (arrCheckListDBData.size() == 0)) {
                    lladdrecords.setVisibility(View.VISIBLE);
                    TranslateAnimation slideAnim = new TranslateAnimation(0, 0, 10, 0);
                    slideAnim.setInterpolator(new AccelerateInterpolator());
                    slideAnim.setRepeatMode(Animation.REVERSE);
                    slideAnim.setFillAfter(true);
                    slideAnim.setRepeatCount(Animation.INFINITE);
                    slideAnim.setDuration(200);
                    addArrow.startAnimation(slideAnim);
                } else {
                    lladdrecords.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built for the row stored by the long-press listener. Edit takes order 0 when
        // present, and Delete takes the next order, which is 0 when Edit is absent.
        menu.setHeaderTitle("");
        int menuPos = 0;
        CheckListData cdListData = arrCheckListDBData.get(currLongPressPos);
        // Each option appears only when the row's flag equals "true", ignoring case; a row
        // allowing neither gets an empty menu.
        if (cdListData.canEdit.equalsIgnoreCase("true")) {
            menu.add(0, MENU_EDIT_ID, menuPos, "Edit");
            menuPos++;
        }
        if (cdListData.canDelete.equalsIgnoreCase("true")) {
            menu.add(0, MENU_DELETE_ID, menuPos, "Delete");

        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Edit reopens MA04AddNew with the row's name and UID; Delete asks for confirmation first.
        switch (item.getItemId()) {
            case MENU_EDIT_ID:
                CheckListData cListData = arrCheckListDBData.get(currLongPressPos);
                addNewGroup(cListData.name, cListData.UID, true);
                break;
            case MENU_DELETE_ID:
                showDeleteAlert();
                break;
        }
        return true;
    }

    /**
     * Returning true marks the long press as handled, so the menu is opened only by the explicit
     * showContextMenu call, after currLongPressPos is stored.
     */
    private AdapterView.OnItemLongClickListener onListViewLongPress = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            currLongPressPos = i;
            lvListGroup.showContextMenu();
            return true;
        }
    };

    /**
     * On Yes, the group row with the stored UID is deleted and the list is rebuilt; No does
     * nothing.
     */
    private void showDeleteAlert() {
        final String warningMessage = "Do you want to delete '" + arrCheckListDBData.get(currLongPressPos).name + "'?";

        new ShowAlert(mContext, warningMessage, "Yes", "No", "", new ShowAlert.ShowAlertListener() {
            @Override
            public void onPositiveBtnClicked() {
                dbProcessor.executeDBManagement("delete from " + MA04_TABLE_NAME + " where UID='" + arrCheckListDBData.get(currLongPressPos).UID + "'");
                bindGroups();
                checkListGroupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNegativeBtnClicked() {
            }
        });
    }

    /**
     * Keeps the progress dialog up from parsing through the first list bind; the task's result is
     * always null.
     */
    public class ParsepropertiesAsync extends AsyncTask<Void, Void, Result> {
        private ProgressDialog pdDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog = Utils.getNewProgressDialog(mContext, "", false, true);
            pdDialog.show();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // Runs on the UI thread when doInBackground publishes progress, so the screen is
            // styled before the content and migration work finish.
            setUI();
        }

        @Override
        protected Result doInBackground(Void... nothing) {
            long startTime = System.currentTimeMillis();
            // parseProperties must come first: it fills arrContentItems and the static settings
            // used by setUI and by everything below.
            parseProperties();
            Utils.Logd("Time", "Timepp" + (System.currentTimeMillis() - startTime));
            publishProgress();

            // With no content items, isNewVersion keeps its false default, so no XML is loaded.
            if ((arrContentItems != null) && (arrContentItems.size() > 0)) {
                isNewVersion = isNewVersion(Float.parseFloat(arrContentItems.get(0).get("version")));
            }
            if (isNewVersion) {
                // Only the first content item is downloaded and parsed; storeData saves its rows
                // along with its version.
                contentUrl = arrContentItems.get(0).get("url");
                Utils.Logd("ma04Url", "ma04Url : " + contentUrl);
                arrCheckListXMLData = MA04Utils.parseCheckListXML(contentUrl);
                MA04Utils.storeData(arrCheckListXMLData, arrContentItems.get(0).get("version"), dbProcessor);
            }
            // The migration runs after the content load, so its updates by name can reach rows
            // that the content just created.
            restoreSasDBToPapertrell(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Runs on the UI thread after the background work: the button image, then the list,
            // then the dialog is dismissed.
            setAddNewBtnBG();
            bindGroups();
            pdDialog.dismiss();
            pdDialog = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
            DisplayUtils.setCurrentScreenDimension(mContext);
            // 0 is View.VISIBLE; the header text is refitted to the new width only when it is
            // showing and rotation is allowed.
            if (tvHeaderTitle.getVisibility() == 0) {
                TextUtils.setTVValue(tvHeaderTitle, headerTitle, DisplayUtils.CURRENT_DISPLAY_WIDTH - 150);

            }
        }
    }

    public void executeInComponent(Context context, String instanceID, Bundle bundle, WebView component) {
        // Runs the requested method in the background for the given instance.
        AsyncTaskExecutor.executeConcurrently(new ExecuteInComponentAsync(context, instanceID, bundle));
    }

    /**
     * Carries one request from the bundle's "hashMapExtra" map, using its method, parametertype,
     * parameters and UID entries.
     */
    public class ExecuteInComponentAsync extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog pdDialog;
        private Context contextToExecute;
        private Bundle bundleExtras;

        public ExecuteInComponentAsync(Context context, String instanceID, Bundle bundle) {
            contextToExecute = context;
            // This overwrites the activity's instanceId, so the initDB call in doInBackground
            // builds the table name of the requested instance.
            instanceId = instanceID;
            bundleExtras = bundle;
            pdDialog = Utils.getNewProgressDialog(context, "", false, true);
        }

        @Override
        protected void onPostExecute(Boolean isAdded) {
            super.onPostExecute(isAdded);
            pdDialog.dismiss();
            pdDialog = null;
            // Null comes from the check and uncheck paths, or from any caught exception, and true
            // from a successful add; both show the alert for methodName. False shows the "Already
            // exists!" toast.
            if (isAdded == null) {
                showAlertMessage(contextToExecute, methodName);
            } else if (isAdded) {
                showAlertMessage(contextToExecute, methodName);
            } else {
                Utils.showToast(contextToExecute, "Already exists!");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... Nothing) {
            long startTime = System.currentTimeMillis();
            try {
                dbProcessor = initDB(contextToExecute);
                HashMap<String, Object> hashMap = (HashMap<String, Object>) bundleExtras.get("hashMapExtra");
                // checkItems and checkItem store TRUE; every other method stores FALSE.
                methodName = hashMap.get("method").toString();

                String checkItemValue = "FALSE";

                if (methodName.equalsIgnoreCase("checkItems") ||
                        methodName.equalsIgnoreCase("checkItem")) {
                    checkItemValue = "TRUE";
                }

                if (methodName.equalsIgnoreCase("addGroup") || methodName.equalsIgnoreCase("addItem")) {
                    // Only a "json" parametertype is parsed; for any other type, storeData
                    // receives whatever arrCheckListXMLData already holds. Added rows are stored
                    // under version "0.0".
                    if (hashMap.get("parametertype").toString().equalsIgnoreCase("json")) {
                        JSONObject jsonObject = new JSONObject(hashMap.get("parameters").toString());
                        arrCheckListXMLData = MA04Utils.parseCheckListJson(methodName, jsonObject);
                    }
                    return MA04Utils.storeData(arrCheckListXMLData, "0.0", dbProcessor);
                } else if (methodName.equalsIgnoreCase("checkItems") ||
                        methodName.equalsIgnoreCase("uncheckItems")) {
                    // For the plural methods, parameters hold a JSON object whose "items" array
                    // lists the UIDs; for the singular methods, the UID key holds one UID.
                    String arrParameters[] = getArrIDs(hashMap.get("parameters").toString(), hashMap.get("parametertype").toString());
                    updateCheckListItem(arrParameters, checkItemValue);
                } else if (methodName.equalsIgnoreCase("checkItem") ||
                        methodName.equalsIgnoreCase("uncheckItem")) {
                    String[] arrChkLstItem = new String[1];
                    arrChkLstItem[0] = hashMap.get("UID").toString();
                    updateCheckListItem(arrChkLstItem, checkItemValue);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Paths that reach this point close the database and clear the field.
            if (dbProcessor != null) {
                dbProcessor.closeDB();
                dbProcessor = null;
            }

            Utils.Logd("Time", "Time" + (System.currentTimeMillis() - startTime));
            return null;
        }
    }

    /**
     * Issues one UPDATE per UID; for example, ["u1","u2"] with "TRUE" runs two statements.
     */
    private void updateCheckListItem(String[] arrValuesToUpdate, String completeValue) {
        for (int pos = 0; pos < arrValuesToUpdate.length; pos++) {
            String queryToExecute = "update " + MA04_TABLE_NAME + " set ischecked = '" + completeValue
                    + "' where UID = '" + escapeSqlValue(arrValuesToUpdate[pos]) + "'";
            dbProcessor.executeDBManagement(queryToExecute);
        }
    }

    /**
     * Always parses the text as a JSON object, so text that is not JSON throws JSONException. For
     * type "json", {"items":["u1","u2"]} gives ["u1","u2"], and any other type gives null.
     */
    private String[] getArrIDs(String values, String valuetype) throws JSONException {
        String stringValues[] = null;
        JSONObject jsonObj = new JSONObject(values);
        if (valuetype.equalsIgnoreCase("json")) {
            JSONArray jsonArray = jsonObj.getJSONArray("items");
            stringValues = new String[jsonArray.length()];
            for (int pos = 0; pos < jsonArray.length(); pos++) {
                stringValues[pos] = jsonArray.getString(pos);
            }
        }
        return stringValues;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
        if (dbProcessor != null) {
            dbProcessor.closeDB();
        }
    }

    /**
     * Renders the group rows with colours taken from the parsed button settings.
     */
    private class CheckListGroupAdapter extends ArrayAdapter<CheckListData> {
        private LayoutInflater inflator;
        private int resourceID;
        private ArrayList<CheckListData> arrDatas;
        private int menuItembgColor = -1;
        private LinearLayout.LayoutParams mItemParam;

        public CheckListGroupAdapter(Context context, int textViewResourceId, List<CheckListData> objects) {
            super(context, textViewResourceId, objects);
            this.resourceID = textViewResourceId;
            this.arrDatas = (ArrayList<CheckListData>) objects;

            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mItemParam = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, PapyrusConst.layoutHeights.getMenuComponenentItemHeight());

            // The field starts at -1, so the colour is always computed here. A "#" colour gets
            // opacity 200 with "#cccccc" as the fallback, and an image background gives a
            // transparent row.
            if (menuItembgColor == -1) {
                if (buttonBackground.startsWith("#")) {
                    menuItembgColor = TextUtils.parseStringToColor(ColorUtils.getColorWithOpacity(200, buttonBackground), "#cccccc");
                } else {
                    menuItembgColor = Color.TRANSPARENT;
                }
            }
            // Sets the activity's captionFontSize, which getView applies to every row.
            captionFontSize = PapyrusConst.layoutHeights.getMenuFontSize();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Background, text colour and height are set only when a row is inflated; recycled
            // rows keep them.
            if (convertView == null) {
                convertView = inflator.inflate(resourceID, null);
                ImageView ivBackground = (ImageView) convertView.findViewById(R.id.ivBackground);
                ivBackground.setBackgroundColor(menuItembgColor);
                PTextView tvViewTitle = (PTextView) convertView.findViewById(R.id.tvTitle);
                tvViewTitle.setTextColor(btnTextColor);
                View flItemContainer = convertView.findViewById(R.id.flItemContainer);
                flItemContainer.setLayoutParams(mItemParam);
            }
            CheckListData data = arrDatas.get(position);

            PTextView tvItemTitle = (PTextView) convertView.findViewById(R.id.tvTitle);
            tvItemTitle.setText(data.name);
            tvItemTitle.setTypeFace(5);

            tvItemTitle.setTextSize(captionFontSize);

            // Even positions hide the alternate-colour layer and odd positions show it, so rows 0
            // and 2 look alike and differ from rows 1 and 3.
            if (position % 2 == 0) {
                convertView.findViewById(R.id.falternateColors).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.falternateColors).setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Name is null for a new group, and UID is added only when editing. The map is sent as a
     * Serializable under "extraDatas" inside the "extras" bundle, and the request code records add
     * versus edit.
     */
    private void addNewGroup(String editName, String uid, boolean isUpdate) {
        Intent intent = new Intent(mContext, MA04AddNew.class);
        Map<String, String> map = new HashMap<>();
        map.put("addGroup", "true");
        map.put("Name", editName);
        map.put("AddnewNames", nameS);
        if (uid != null) {
            map.put("UID", uid);
        }
        Bundle extra = new Bundle();
        extra.putSerializable("extraDatas", (Serializable) map);
        intent.putExtra("extras", extra);
        if (isUpdate) {
            startActivityForResult(intent, UPDATE_ITEM);
        } else {
            startActivityForResult(intent, ADD_NEW_ITEM);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Cancelled or failed results change nothing. An add or an edit shows its alert and then
        // rebuilds the list.
        if (resultCode != RESULT_OK) {
            return;
        } else if (requestCode == ADD_NEW_ITEM) {
            showAlertMessage(mContext, "addGroup");
            bindGroups();
            checkListGroupAdapter.notifyDataSetChanged();

        } else if (requestCode == UPDATE_ITEM) {
            showAlertMessage(mContext, "updateGroup");
            bindGroups();
            checkListGroupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The given key, such as "addGroup" or a method name, is sent as Alert_Message, and MA04Alert
     * is started from the given context.
     */
    private void showAlertMessage(Context mContext, String methodName) {
        Intent intent = new Intent(mContext, MA04Alert.class);
        Bundle bundle = new Bundle();
        bundle.putString("Alert_Message", methodName);
        intent.putExtra("BundleExtra", bundle);
        mContext.startActivity(intent);
    }

}
