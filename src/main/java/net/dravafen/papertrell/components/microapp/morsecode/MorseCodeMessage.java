/*
 * Editor screen for one Morse message: as the user types, the text is upper-cased, trimmed and
 * translated into a dot/dash string for display and a unit string that is handed to Transmit.
 * Intent extras decide whether saving inserts a new preset or updates an existing row keyed by
 * MorseCodeMsgId. Repeat and flash toggles are kept in fields and passed along when transmission
 * starts. onCreate must run its set-up in order, because the listeners and translation use the
 * views that init() looks up, and saving uses the DBProcessor created at its end.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.MA07;
import net.dravafen.papertrell.components.microapp.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MorseCodeMessage extends PapyrusBaseLibraryActivity {

    private EditText etMorseCodeMessage;
    private Button btnSaveMorseCodeMessage, btnUseFlashLight, btnSetRepeat;
    private PTextView txtMessageMorseCode;
    private boolean isSetRepeat = false;
    private boolean isflashlightexist;
    /**
     * Set while scanning a space so the next letter skips its three-unit gap, because the
     * seven-unit word gap already covers it.
     */
    private boolean isPreviousSpaceExist = false;
    /**
     * True means Transmit flashes the screen instead of the camera flash; init() forces it on when
     * the flash button is hidden.
     */
    private boolean useScreen = false;
    /**
     * Dot/dash text shown to the user, with one space between letters.
     */
    private String mMessageMorseCode = "";
    /**
     * Unit string sent to Transmit; each character is one timed slot, with '0' units used as gaps.
     */
    private String mMessageMorseCodeUnits = "";
    /**
     * Tag values for the views, which the shared onClick listener switches on.
     */
    private static final int BTN_SAVE_MORSE_CODE_MSG_ID = 1;
    private static final int BTN_SET_REPEAT_ID = 2;
    private static final int BTN_USE_FLASH_LIGHT_ID = 3;
    private static final int BTN_TRANSMIT_ID = 4;
    private String mMessageToEdit = null;
    private boolean isEditable;

    /**
     * Row key used in the UPDATE's WHERE clause; stays -1 when the intent has no id.
     */
    private int morseCodeMsgId = -1;
    /**
     * True unless the intent carries an "IsEditable" extra, so the extra's presence alone picks
     * update over insert.
     */
    private boolean isNewMsg = true;
    private Context mContext;
    private FrameLayout flHeader;
    private ImageView ivHeader, ivBG;
    private PTextView tvHeaderTitle;
    private LinearLayout llBtnTransmit;
    private GlideUtils glideUtils;
    private DBProcessor dbProcessor;
    private LinearLayout llBtnRepeatBtnFlashDivider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance closes itself instead of restoring, so the state below is only ever
        // built from a fresh intent.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        /** Setting initial layout */
        setContentView(R.layout.morsecodemessage);

        DisplayUtils.setScreenConfiguration(MorseCodeMessage.this);

        Utils.setHardWareFlags(this.getWindow());

        // Set before init(), which reads it to query the package manager.
        mContext = this;

        init();
        initListener();
        setUI();
        configUI();

        Intent intent = getIntent();
        mMessageToEdit = intent.getStringExtra("MessageToEdit");
        morseCodeMsgId = intent.getIntExtra("MorseCodeMsgId", -1);
        if (intent.hasExtra("IsEditable")) {
            isNewMsg = false;
            isEditable = intent.getBooleanExtra("IsEditable", false);
        } else isNewMsg = true;

        // The watcher is added after this setText, so the initial text is translated explicitly
        // here.
        if (mMessageToEdit != null) {
            etMorseCodeMessage.setText(mMessageToEdit);
            translateToMorseCode(mMessageToEdit.toUpperCase().trim());
        }

        etMorseCodeMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String message = s.toString();
                translateToMorseCode(message.toUpperCase().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Assigned last; saving only happens on a click, which cannot occur before onCreate
        // returns.
        dbProcessor = initDB(mContext);
    }

    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags are set as Integers in initListener and read back through their string form.
            final int id = Integer.parseInt(v.getTag().toString());
            switch (id) {
                case BTN_SAVE_MORSE_CODE_MSG_ID:
                    if (!etMorseCodeMessage.getText().toString().trim().equals("")) {
                        saveMorseCodeMessage();
                    } else
                        Utils.showToast(mContext, "Enter a Word to Save");
                    break;
                case BTN_SET_REPEAT_ID:
                    if (isSetRepeat) {
                        isSetRepeat = false;
                        btnSetRepeat.setText("Repeat Off");
                        btnSetRepeat.setText(Html.fromHtml("Repeat <b> Off </b>"));
                    } else {
                        isSetRepeat = true;
                        btnSetRepeat.setText(Html.fromHtml("Repeat <b> On </b>"));
                    }
                    break;
                case BTN_USE_FLASH_LIGHT_ID:
                    // useScreen true means the flash is off, so the label shows the opposite state
                    // of the field's name.
                    if (useScreen) {
                        useScreen = false;
                        btnUseFlashLight.setText(Html.fromHtml("Flash <b> On </b>"));
                    } else {
                        useScreen = true;
                        btnUseFlashLight.setText(Html.fromHtml("Flash <b> Off </b>"));
                    }
                    break;
                case BTN_TRANSMIT_ID:
                    if (!etMorseCodeMessage.getText().toString().trim().equals("")) {
                        Intent intent = new Intent(mContext, Transmit.class);

                        // Sends the units from the last translation, which the text watcher keeps
                        // in step with the edit box.
                        intent.putExtra("MessageUnitsToTransmit", mMessageMorseCodeUnits);
                        intent.putExtra("UseScreen", useScreen);
                        intent.putExtra("RepeatTransmission", isSetRepeat);
                        startActivity(intent);
                    } else
                        Utils.showToast(mContext, "Enter a Word to Transmit");
                    break;
            }
        }
    };

    private DBProcessor initDB(Context context) {
        // Also stores the new instance in the field, so the assignment in onCreate writes the same
        // object.
        dbProcessor = new DBProcessor(context, 1);
        Utils.Logd("ma07Table : ", "ma07Table : " + MA07.MA07_TABLE_NAME);
        return dbProcessor;
    }

    private void init() {
        // Getting references
        btnSaveMorseCodeMessage = (Button) findViewById(R.id.btnSaveMorseCodeMessage);
        etMorseCodeMessage = (EditText) findViewById(R.id.etMorseCodeMessage);
        txtMessageMorseCode = (PTextView) findViewById(R.id.txtMessageMorseCode);
        btnUseFlashLight = (Button) findViewById(R.id.btnUseFlashLight);
        btnSetRepeat = (Button) findViewById(R.id.ibtnRepeat);

        flHeader = (FrameLayout) findViewById(R.id.layoutheader);
        ivHeader = (ImageView) findViewById(R.id.ivheader);
        ivBG = (ImageView) findViewById(R.id.ivBG);

        tvHeaderTitle = (PTextView) findViewById(R.id.txtheader);
        llBtnTransmit = (LinearLayout) findViewById(R.id.llbtntransmit);
        llBtnRepeatBtnFlashDivider = (LinearLayout) findViewById(R.id.llBtnRepeatBtnFlashDivider);

        btnSetRepeat.setText(Html.fromHtml("Repeat <b> Off </b>"));
        btnUseFlashLight.setText(Html.fromHtml("Flash <b> On </b>"));

        //For no flash devices
        isflashlightexist = mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        // Without a camera flash feature, or on Kindle, the flash toggle and its divider are
        // hidden and screen flashing is the only mode.
        if (isflashlightexist && !PapyrusConst.IS_KINDLE) {
            llBtnRepeatBtnFlashDivider.setVisibility(View.VISIBLE);
            btnUseFlashLight.setVisibility(View.VISIBLE);
            btnUseFlashLight.setClickable(true);
            useScreen = false;
        } else {
            llBtnRepeatBtnFlashDivider.setVisibility(View.GONE);
            btnUseFlashLight.setVisibility(View.GONE);
            btnUseFlashLight.setClickable(false);
            useScreen = true;

        }
    }

    private void initListener() {
        btnSaveMorseCodeMessage.setTag(BTN_SAVE_MORSE_CODE_MSG_ID);
        btnSetRepeat.setTag(BTN_SET_REPEAT_ID);
        btnUseFlashLight.setTag(BTN_USE_FLASH_LIGHT_ID);
        llBtnTransmit.setTag(BTN_TRANSMIT_ID);

        btnSaveMorseCodeMessage.setOnClickListener(onClick);
        btnSetRepeat.setOnClickListener(onClick);
        btnUseFlashLight.setOnClickListener(onClick);
        llBtnTransmit.setOnClickListener(onClick);
    }

    private void setUI() {
        Bundle args = new Bundle();
        // Background width is the display width plus 50, so a 1080-pixel display gives 1130.
        args.putInt("maxWidth", DisplayUtils.CURRENT_DISPLAY_WIDTH + 50);

        glideUtils = new GlideUtils();
        glideUtils.setBackgroundImage(MorseCodeMessage.this,
                MA07.MA07_BACKGROUND_IMAGE, ivBG, args);
        glideUtils.setHeaderImage(MorseCodeMessage.this,
                MA07.MA07_HEADER_IMAGE, ivHeader, null);

        // Setting header text and header image/color
        DisplayUtils.setCurrentScreenDimension(MorseCodeMessage.this);
        // Header title gets the display width less 150, e.g. 930 on a 1080-pixel display, read
        // after setCurrentScreenDimension has run.
        int maxWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 150;
        TextUtils.setHeaderTextProperties(
                tvHeaderTitle,
                MA07.MA07_HEADER_TEXT_COLOR,
                MA07.MA07_HEADER_TITLE,
                maxWidth,
                MA07.MA07_SHOW_HEADER_TITLE);

    }

    private void configUI() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) flHeader.getLayoutParams();
        // Header frame and header image both take the shared top bar height.
        layoutParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        flHeader.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams paramsHeader = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
        paramsHeader.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeader.setLayoutParams(paramsHeader);

        if (PapyrusConst.IS_KINDLE)
            ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Returns 0 when the camera lists torch among its flash modes, and 4 when it does not or when
     * any step throws.
     */
    public int checkFlashMode() {
        int isMotorolaDevice = 4;
        try {
            Camera cam_old = Camera.open();
            List<String> flashModes = cam_old.getParameters().getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                isMotorolaDevice = 0;
            }
            cam_old.release();
        } catch (Exception e) {
        }

        return isMotorolaDevice;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void showDialog(String data) {
        new AlertDialog.Builder(this).setMessage(data)
                .setPositiveButton("OK", dialogClickListener)
                .show();
    }

    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    dialog.cancel();
                    break;
            }
        }
    };

    /**
     * Rebuilds both outputs from scratch on each call. For "A B" the units become A's units, then
     * "0000000", then B's units with no extra "000", while "AB" gets "000" between the two letters
     * and a space in the displayed text. The fixed phrase "INTERNATIONAL DISTRESS CODE" is
     * replaced by "...---..." and its units.
     */
    public void translateToMorseCode(String messageToTranslate) {


        mMessageMorseCode = "";
        mMessageMorseCodeUnits = "";
        isPreviousSpaceExist = false;
        if (!messageToTranslate.equals("INTERNATIONAL DISTRESS CODE")) {
            for (int counter = 0; counter < messageToTranslate.length(); counter++) {
                Character charValToTranslate = messageToTranslate.charAt(counter);
                String morseCodeEquivalent = MorseCode.GetMorsecode(charValToTranslate);
                String morseCodeUnitsForScreen = "";

                if (charValToTranslate.equals(' ')) {
                    // Each space adds seven zero units on its own, so two spaces in a row give
                    // fourteen.
                    morseCodeUnitsForScreen = "0000000";
                    isPreviousSpaceExist = true;
                } else if (counter != 0) {
                    mMessageMorseCode += " ";
                    if (!isPreviousSpaceExist)
                        mMessageMorseCodeUnits += "000";
                    else
                        isPreviousSpaceExist = false;

                    morseCodeUnitsForScreen = MorseCode.getMorseCodeUnits(morseCodeEquivalent);
                } else
                    morseCodeUnitsForScreen = MorseCode.getMorseCodeUnits(morseCodeEquivalent);

                mMessageMorseCode += morseCodeEquivalent;
                mMessageMorseCodeUnits += morseCodeUnitsForScreen;
            }
        } else {
            mMessageMorseCode = "...---...";
            mMessageMorseCodeUnits = MorseCode.getMorseCodeUnits(mMessageMorseCode);
        }

        txtMessageMorseCode.setText(mMessageMorseCode);
    }


    /**
     * Quotes in the message are doubled so it stays a valid SQL string literal; the dialog then
     * shows the editor's current text.
     */
    private void insertMorseCodeMsg(boolean alreadyExist, String messageMorseCode) {
        if (alreadyExist)
            Utils.showToast(mContext, "This message already exists");
        else {
            String insertMorseCodeMsg = "insert into '" + MA07.MA07_TABLE_NAME + "' ('text') values ('"
                    + messageMorseCode.replace("'", "''") + "')";
            dbProcessor.executeDBManagement(insertMorseCodeMsg);
            showDialog(etMorseCodeMessage.getText().toString() + " is added to"
                    + " presets");
        }
    }

    private void updateMorseCodeMsg(boolean alreadyExist, String messageMorseCode) {
        if (alreadyExist) {
            Utils.showToast(mContext, "This message already exists");
        } else {
            String updateMorseCodeMsg = "UPDATE '" + MA07.MA07_TABLE_NAME
                    + "' SET text='" + messageMorseCode.replace("'", "''") + "' WHERE pk='" + morseCodeMsgId + "'";
            dbProcessor.executeDBManagement(updateMorseCodeMsg);
            showDialog("Updated Successfully");
        }
    }

    /**
     * Duplicates are found case-insensitively through "collate nocase", so "SOS" matches a stored
     * "sos". Any matching row blocks both insert and update.
     */
    public void saveMorseCodeMessage() {
        String messageMorseCode = etMorseCodeMessage.getText().toString();
        boolean alreadyExist = false;
        String query = "select editable from '" + MA07.MA07_TABLE_NAME + "' where text='"
                + messageMorseCode.replace("'", "''") + "'";
        query += " collate nocase";
        Cursor checkCursor = dbProcessor.executeQuery(query);
        if (checkCursor != null && checkCursor.moveToFirst()) {
            alreadyExist = true;
            checkCursor.close();
        }

        if (isNewMsg)
            insertMorseCodeMsg(alreadyExist, messageMorseCode);
        else {
            // Existing messages opened with IsEditable false can be viewed but not saved.
            if (isEditable)
                updateMorseCodeMsg(alreadyExist, messageMorseCode);
            else
                Utils.showToast(mContext, "Cant edit the message");
        }


    }
}
