/*
 * Builds one sign-up form field from a JSON description and tracks what the user enters in it. The
 * constructor first inflates the container views and picks the tint colour. createViewFromObject
 * then copies the JSON keys into fields and switches on the type to build a checkbox group,
 * spinner, radio group, date picker, or a single-line, multi-line or header text input. Listeners
 * attached to those views write the user's answer into value, checkBoxMap and isValid, which the
 * caller reads through the getters. Checkbox groups recompute isValid in validateCheckBox, while
 * every other type sets it directly in its own listeners.
 */
package net.dravafen.papertrell.customviews;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.CompoundButtonCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.sociallayer.AboutActivity;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance wraps exactly one field. Its shared fields are written both while it is built and
 * later by the listeners it installs, so getter results change as the user interacts with the
 * views.
 */
public class CustomSignUpView {

    /**
     * Keys looked up in the field's JSON object. Every one is optional, and a missing key leaves
     * the matching field at its Java default (null, false or zero).
     */
    static final String KEY_TYPE = "type";
    static final String KEY_ID = "id";
    static final String KEY_LABEL = "label";
    static final String KEY_REQUIRED = "required";
    static final String KEY_SELECTED = "selected";
    static final String KEY_MAXLENGTH = "maxlength";
    static final String KEY_VALUES = "values";
    static final String KEY_VALUE = "value";
    static final String KEY_OTHER = "other";

    /**
     * Values of the "type" key that the switch recognises. Any other type builds no view, so
     * getView then returns null.
     */
    static final String TYPE_CHECKBOX = "checkbox-group";
    static final String TYPE_NUMBER = "number";
    static final String TYPE_SELECT = "select";
    static final String TYPE_RADIO = "radio-group";
    static final String TYPE_DATE = "date";
    static final String TYPE_TEXTAREA = "textarea";
    static final String TYPE_TEXT = "text";
    static final String TYPE_HEADER = "header";

    /**
     * Raw "type" string read from the JSON. Both getKeyType and getType return it unchanged.
     */
    private String type;
    private String keyId;
    private String label;
    /**
     * Parsed with Boolean.parseBoolean, so only the text "true" in any letter case enables it; any
     * other text leaves it false.
     */
    private boolean required;
    private boolean other;
    private boolean selected;
    /**
     * Starts false, so a required field is invalid until a listener records an answer. Every
     * branch sets it true at build time when the field is optional.
     */
    private boolean isValid = false;
    /**
     * Zero, the default, means no InputFilter.LengthFilter is installed on the text inputs or on
     * the Other text box.
     */
    private int maxLength = 0;
    private JSONArray values;
    /**
     * The current answer: the spinner's selected label, the checked radio button's text, the
     * formatted date, or the typed text of a text-like field.
     */
    private String value;
    /**
     * For checkbox and radio groups, maps each option's id (its view tag as text) to "true" or
     * "false". The key "other" holds the typed text of the checkbox Other box, or "false" for the
     * radio Other button. An option without an id is stored under the key "null", because
     * String.valueOf turns a null tag into that text.
     */
    HashMap<String, String> checkBoxMap = new HashMap<>();

    private Context context;
    private CheckBox checkBox;
    private EditText editText;
    /**
     * Reassigned for each checkbox option built, so after construction it refers to the label of
     * the last option.
     */
    private PTextView tv_checkbox_label;
    private PTextView tv_custom_fields_header;
    private LinearLayout llparentlayout;
    /**
     * The view handed to the caller through getView once a branch has built its field.
     */
    private LinearLayout llparentlayoutMain;
    private View view;
    /**
     * Scratch holder for grey hint text; each branch replaces it before use.
     */
    private SpannableString spannableString;

    private int padding;
    private int margin;
    private int color;

    /**
     * Needs an Activity context for checkbox, select and radio fields whose options carry a
     * "selected" key, because those branches cast it to Activity to call runOnUiThread.
     * createParentView must run first, since createViewFromObject adds children to the layouts it
     * finds. JSONException from malformed keys and NumberFormatException from a non-numeric
     * maxlength propagate to the caller.
     */
    public CustomSignUpView(Context context, JSONObject jsonObject) throws JSONException {
        this.context = context;
        createParentView();
        createViewFromObject(jsonObject);
    }

    private void createParentView() {
        // Standalone builds tint checkboxes and radio buttons black instead of the theme colour.
        color = BookShelfTheme.BOOKSHELF_THEME_COLOUR;
        if(PapyrusConst.IS_STANDALONE_APP){
            color = Color.BLACK;
        }
        margin = DisplayUtils.dpToPx(context, 11);
        padding = DisplayUtils.dpToPx(context, 8);

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with a null root does not apply the layout params of the XML root.
        // llparentlayout receives the field views, and llparentlayoutMain is what getView later
        // returns.
        View parentView = layoutInflater.inflate(R.layout.custom_fields_parent, null);
        llparentlayout = (LinearLayout) parentView.findViewById(R.id.llparentlayout);


        LayoutInflater layoutHeader = LayoutInflater.from(context);
        // The header label is inflated once here, but only the checkbox and radio branches attach
        // it to the layout.
        View headerView = layoutHeader.inflate(R.layout.custom_fields_header, null);
        tv_custom_fields_header = (PTextView) headerView.findViewById(R.id.tv_custom_fields_header);

        llparentlayoutMain = (LinearLayout) parentView.findViewById(R.id.llparentlayoutMain);

    }

    private void createViewFromObject(JSONObject jsonObject) throws JSONException {

        // getString turns non-string JSON values into text, so a boolean true and the string
        // "true" both parse as true in the checks below.
        if (jsonObject.has(KEY_TYPE)) {
            this.type = jsonObject.getString(KEY_TYPE);
        }
        if (jsonObject.has(KEY_ID)) {
            this.keyId = jsonObject.getString(KEY_ID);
        }
        if (jsonObject.has(KEY_LABEL)) {
            this.label = jsonObject.getString(KEY_LABEL);
        }

        if (jsonObject.has(KEY_REQUIRED)) {
            this.required = Boolean.parseBoolean(jsonObject.getString(KEY_REQUIRED));
        }

        if (jsonObject.has(KEY_OTHER)) {
            this.other = Boolean.parseBoolean(jsonObject.getString(KEY_OTHER));
        }

        // A JSON null reads back through getString as the text "null". That text and an empty
        // string both count as absent and leave the field unset. getJSONArray still throws if the
        // value is present but is not an array.
        if (jsonObject.has(KEY_VALUES) && !jsonObject.getString(KEY_VALUES).equalsIgnoreCase("null") && !jsonObject.getString(KEY_VALUES).equalsIgnoreCase("")) {
            this.values = jsonObject.getJSONArray(KEY_VALUES);
        }

        if (jsonObject.has(KEY_VALUE) && !jsonObject.getString(KEY_VALUE).equalsIgnoreCase("null") && !jsonObject.getString(KEY_VALUE).equalsIgnoreCase("")) {
            this.value = jsonObject.getString(KEY_VALUE);
        }

        if (jsonObject.has(KEY_SELECTED) && !jsonObject.getString(KEY_SELECTED).equalsIgnoreCase("null") && !jsonObject.getString(KEY_SELECTED).equalsIgnoreCase("")) {
            this.selected = Boolean.parseBoolean(jsonObject.getString(KEY_SELECTED));
        }

        if (jsonObject.has(KEY_MAXLENGTH) && !jsonObject.getString(KEY_MAXLENGTH).equalsIgnoreCase("null") && !jsonObject.getString(KEY_MAXLENGTH).equalsIgnoreCase("")) {
            // Integer.parseInt throws NumberFormatException on text such as "abc". That exception
            // is not a JSONException and is not caught here.
            this.maxLength = Integer.parseInt(jsonObject.getString(KEY_MAXLENGTH));
        }


        // A missing type skips view building entirely, leaving view null.
        if (type != null) {
            switch (type) {
                case TYPE_CHECKBOX:

                    // Without a values array no checkbox group is built, and view stays null.
                    if (values != null) {

                        final int len = values.length();
                        // The container carries the field id as its tag, so a caller can match the
                        // group to its key.
                        llparentlayout.setTag(keyId);
                        llparentlayout.addView(tv_custom_fields_header);
                        tv_custom_fields_header.setText(label);
                        // A label that is null, empty or a single space hides the header instead
                        // of showing blank text.
                        if (label == null || label.equalsIgnoreCase(" ") || label.equalsIgnoreCase("")) {
                            tv_custom_fields_header.setVisibility(View.GONE);
                        }
                        // Optional groups start valid; later validateCheckBox calls recompute this
                        // from the checked boxes and the required flag.
                        if (!required) {
                            isValid = true;
                        }

                        for (int index = 0; index < values.length(); index++) {

                            // Each option gets its own inflated row, holding a checkbox and a
                            // separate label view.
                            LayoutInflater layoutCheckBox = LayoutInflater.from(context);
                            View checkBoxOption = layoutCheckBox.inflate(R.layout.custom_fields_checkbox, null);

                            // Throws JSONException if an element of the values array is not an
                            // object.
                            JSONObject checkBoxData = values.getJSONObject(index);

                            checkBox = (CheckBox) checkBoxOption.findViewById(R.id.checkbox);
                            tv_checkbox_label = (PTextView) checkBoxOption.findViewById(R.id.tvCheckBoxLabel);
                            // Tablets enlarge the checkbox by 1.2 on both axes; phones keep the
                            // normal size.
                            float scaleFactor = PapyrusConst.IS_TABLET ? 1.2f : 1.0f;
                            checkBox.setScaleX(scaleFactor);
                            checkBox.setScaleY(scaleFactor);


                            checkBox.setGravity(Gravity.CENTER_VERTICAL);


                            // For the first option this runs before anything is written to
                            // checkBoxMap. At that point isValid becomes true only for an optional
                            // group that has no "other" entry.
                            validateCheckBox(tv_custom_fields_header, len);

                            CompoundButtonCompat.setButtonTintList(checkBox,
                                    ColorStateList.valueOf(color));

                            // Attached before the preset further down calls setChecked, so a
                            // preset that changes the box state also runs this listener. The map
                            // key comes from the tag, which is set just below but before any event
                            // can fire.
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                    // Checking a box clears the errors shown on the labels.
                                    // Unchecking writes "false" instead of removing the key, so
                                    // the map keeps one entry for each option that has been
                                    // touched.
                                    if (b) {
                                        checkBoxMap.put(String.valueOf(compoundButton.getTag()), "true");
                                        tv_checkbox_label.setError(null);
                                        tv_custom_fields_header.setError(null);
                                    } else {
                                        checkBoxMap.put(String.valueOf(compoundButton.getTag()), "false");
                                    }
                                    validateCheckBox(tv_custom_fields_header, values.length());
                                }
                            });

                            // The option id becomes the checkbox tag, and that tag is the
                            // checkBoxMap key.
                            if (checkBoxData.has("id")) {
                                String keyId = checkBoxData.getString("id");
                                checkBox.setTag(keyId);
                            }

                            String checkMainText = null;
                            if (checkBoxData.has("label")) {
                                checkMainText = checkBoxData.getString("label");


                                // Html.fromHtml turns anchor tags into URLSpan objects. These are
                                // ClickableSpan instances, which the touch handler below looks
                                // for.
                                tv_checkbox_label.setText(Html.fromHtml(checkMainText));
                                // Text selection is switched off, so a long press on the label
                                // does not start selecting text.
                                tv_checkbox_label.setTextIsSelectable(false);

                                try {

                                    String url = null;
                                    // Takes the text between the first quote-plus-bracket and the
                                    // closing anchor tag. For a label ending in href="x">Terms</a>
                                    // the tag becomes Terms. If the markers are absent, indexOf
                                    // returns -1 and substring throws; the exception is caught and
                                    // the tag stays unset.
                                    url = checkMainText.substring(checkMainText.indexOf("\">") + 2, checkMainText.indexOf("</a>"));
                                    tv_checkbox_label.setTag(url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }





                                // A minimal MovementMethod that reacts only to taps on links. It
                                // returns false for every key, trackball and generic motion event,
                                // so the TextView handles those itself.
                                tv_checkbox_label.setMovementMethod(new MovementMethod() {
                                    @Override
                                    public boolean canSelectArbitrarily() {
                                        return false;
                                    }

                                    @Override
                                    public void initialize(TextView textView, Spannable text) {

                                    }

                                    @Override
                                    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                                        int action = event.getAction();

                                        // Only down and up events are examined; moves and cancels
                                        // fall through to return false.
                                        if (action == MotionEvent.ACTION_UP ||
                                                action == MotionEvent.ACTION_DOWN) {
                                            int x = (int) event.getX();
                                            int y = (int) event.getY();

                                            // Converts the touch point from view coordinates into
                                            // layout coordinates. A tap at x 50, with 10 pixels of
                                            // left padding and no scroll, lands at layout x 40,
                                            // which is then mapped to a line and a character
                                            // offset.
                                            x -= widget.getTotalPaddingLeft();
                                            y -= widget.getTotalPaddingTop();

                                            x += widget.getScrollX();
                                            y += widget.getScrollY();

                                            Layout layout = widget.getLayout();
                                            int line = layout.getLineForVertical(y);
                                            int off = layout.getOffsetForHorizontal(line, x);

                                            // Finds spans covering exactly the tapped character;
                                            // an empty result means the tap missed every link.
                                            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

                                            if (links.length != 0) {
                                                if (action == MotionEvent.ACTION_UP) {

                                                    // getUrls returns every URLSpan in the label, not
                                                    // only the one that was tapped.
                                                    URLSpan[] URLarray = widget.getUrls();
                                                    String url = null;
                                                    if (URLarray != null) {
                                                        // the last URL in the label wins
                                                        for (URLSpan u : URLarray) {
                                                            if (u != null)
                                                                url = u.getURL();
                                                        }

                                                        // The page opens, in AboutActivity inside the app,
                                                        // only when a URL was found and
                                                        // Utils.checkNetworkAndShowToast returns true.
                                                        if (url != null && !url.isEmpty() && Utils.checkNetworkAndShowToast(context, true)) {
                                                            Intent intent = new Intent(context, AboutActivity.class);
                                                            intent.putExtra("URL", url);
                                                            intent.putExtra("fromSignupScreen", true);
                                                            // The extras tell AboutActivity which URL to load
                                                            // and that it was opened from the sign-up screen.
                                                            intent.putExtra("nodeValue", 4);
                                                            // Reads the tag set from the anchor text above. If
                                                            // that parsing failed, the tag is null and an empty
                                                            // header is sent.
                                                            intent.putExtra("HeaderText", widget.getTag() != null ? widget.getTag().toString() : "");
                                                            context.startActivity(intent);
                                                        }
                                                    }

                                                    // Clears the highlight set on the matching down
                                                    // event, whether or not the page opened.
                                                    Selection.removeSelection(buffer);
                                                } else if (action == MotionEvent.ACTION_DOWN) {
                                                    // Highlights the whole tapped link while the finger
                                                    // is down.
                                                    Selection.setSelection(buffer,
                                                            buffer.getSpanStart(links[0]),
                                                            buffer.getSpanEnd(links[0]));
                                                }
                                                // Returning true reports the touch as handled
                                                // whenever it hit a link.
                                                return true;
                                            } else {
                                                // A touch outside any link clears a leftover
                                                // highlight and returns false, so normal TextView
                                                // handling applies.
                                                Selection.removeSelection(buffer);
                                            }
                                        }

                                        return false;
                                    }

                                    @Override
                                    public boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onKeyDown(TextView widget, Spannable text, int keyCode, KeyEvent event) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onKeyUp(TextView widget, Spannable text, int keyCode, KeyEvent event) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
                                        return false;
                                    }

                                    @Override
                                    public void onTakeFocus(TextView widget, Spannable text, int direction) {

                                    }

                                    @Override
                                    public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
                                        return false;
                                    }
                                });
                            }

                            // A preset from the option's own "selected" key. runOnUiThread runs
                            // the update at once when already on the UI thread, and otherwise
                            // posts it there.
                            if (checkBoxData.has("selected")) {
                                final boolean selected = Boolean.parseBoolean(checkBoxData.getString("selected"));
                                // Captured in a final local because the checkBox field points at a
                                // later option by the time a posted Runnable runs.
                                final CheckBox presetBox = checkBox;

                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // setChecked(false) on an unchecked box fires no change
                                        // event. The explicit map writes below therefore record
                                        // the preset either way; a preset of false leaves the key
                                        // at "false" instead of missing.
                                        presetBox.setChecked(selected);
                                        checkBoxMap.put(String.valueOf(presetBox.getTag()), String.valueOf(selected));
                                        if (selected) {
                                            checkBoxMap.put(String.valueOf(presetBox.getTag()), String.valueOf(true));

                                        } else {
                                            checkBoxMap.put(String.valueOf(presetBox.getTag()), String.valueOf(false));
                                        }
                                    }
                                });
                            }
                            // Options are added in JSON order, after the header.
                            llparentlayout.addView(checkBoxOption);


                            // The Other option is built once, after the last regular option, and
                            // only when the field's "other" key is true.
                            if (index == (values.length() - 1) && other) {

                                LayoutInflater layoutCheckBoxOther = LayoutInflater.from(context);
                                View checkBoxOtherOption = layoutCheckBoxOther.inflate(R.layout.custom_fields_checkbox_other, null);

                                // Declared final so the listeners below can reach these views.
                                final CheckBox checkBoxOther = (CheckBox) checkBoxOtherOption.findViewById(R.id.checkboxOther);
                                final PTextView tv_otherCheckBoxlLabel = (PTextView) checkBoxOtherOption.findViewById(R.id.tvCheckOtherBoxLabel);
                                final EditText editTextOther = (EditText) checkBoxOtherOption.findViewById(R.id.etOther);
                                CompoundButtonCompat.setButtonTintList(checkBoxOther,
                                        ColorStateList.valueOf(color));

                                // Removing the background leaves the Other text box borderless.
                                editTextOther.setBackground(null);
                                editTextOther.setSingleLine();
                                // The hint spans cover characters 0 to 18, the whole of this
                                // 18-character text.
                                spannableString = new SpannableString("enter other source");
                                spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, 18,0);
                                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 0, 18, 0);
                                editTextOther.setHint(spannableString);
                                // Its view id equals the number of regular options, one past the
                                // last index.
                                checkBoxOther.setId(index + 1);
                                checkBoxOther.setTextSize(15);
                                checkBoxOther.setScaleX(scaleFactor);
                                checkBoxOther.setScaleY(scaleFactor);

                                checkBoxOther.setTextColor(Color.parseColor("#343434"));
                                checkBoxOther.setTypeface(Typeface.createFromAsset(context.getAssets(),
                                        "fonts/Raleway-Regular.otf"));
                                // This tag matches the "other" key used by checkBoxMap and
                                // validateCheckBox.
                                checkBoxOther.setTag("other");
                                tv_otherCheckBoxlLabel.setText("Other");
                                checkBoxOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                        // Checking Other enables, focuses and clears the text box
                                        // and marks it required. isValid is then forced to false
                                        // after validation, so the group stays invalid until text
                                        // is typed.
                                        if (checked) {
                                            editTextOther.setError("required");
                                            editTextOther.setEnabled(true);
                                            editTextOther.setFocusable(true);
                                            editTextOther.setFocusableInTouchMode(true);
                                            editTextOther.setCursorVisible(true);
                                            editTextOther.requestFocus();
                                            editTextOther.setText("");
                                            validateCheckBox(tv_custom_fields_header, values.length());
                                            isValid = false;
                                        } else {
                                            // Unchecking removes the typed text from checkBoxMap,
                                            // so validateCheckBox no longer sees an Other answer
                                            // and judges the group on the regular boxes alone.
                                            editTextOther.setError(null);
                                            editTextOther.setEnabled(false);
                                            if (checkBoxMap.containsKey("other")) {
                                                checkBoxMap.remove("other");
                                            }
                                            validateCheckBox(tv_custom_fields_header, values.length());
                                        }
                                    }
                                });
                                // Limits the Other text to maxLength characters when a positive
                                // limit was given.
                                if (maxLength > 0) {
                                    editTextOther.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                                }
                                editTextOther.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable editable) {

                                        // Every edit stores the current text under "other",
                                        // including an empty string after deletion. Non-empty text
                                        // sets the group valid directly; an empty box only shows
                                        // the error and leaves isValid as it was.
                                        checkBoxMap.put("other", editable.toString());
                                        if (editable.toString().length() > 0) {
                                            isValid = true;
                                            tv_custom_fields_header.setError(null);
                                        } else {
                                            editTextOther.setError("required");
                                        }

                                    }
                                });
                                // Disabled until the Other box is checked, so nothing can be typed
                                // beforehand.
                                editTextOther.setEnabled(false);


                                llparentlayout.addView(checkBoxOtherOption);
                            }

                        }
                        // Recomputes once more after all options exist, picking up presets that
                        // were applied synchronously.
                        validateCheckBox(tv_custom_fields_header, values.length());
                        this.view = llparentlayoutMain;

                    }


                    break;


                case TYPE_SELECT:
                    if (values != null) {
                        // Lets the spinner be built on a thread with no looper on these devices.
                        // prepare is called only when no looper exists, because a second prepare
                        // on the same thread throws.
                        if (PapyrusConst.IS_KINDLE && Looper.myLooper() == null) {
                            Looper.prepare();
                        }

                        LayoutInflater layoutSelect = LayoutInflater.from(context);
                        final View selectView = layoutSelect.inflate(R.layout.custom_fields_spinner, null);
                        PTextView tvheader = (PTextView) selectView.findViewById(R.id.tvleft_header);

                        final Spinner spinner = (Spinner) selectView.findViewById(R.id.spinner);


                        tvheader.setText(label);

                        if (!required) {
                            isValid = true;
                        }

                        // The spinner carries the field id as its tag.
                        spinner.setTag(keyId);

                        ArrayList<String> spinnerArray = new ArrayList<String>();
                        // Builds the display list of labels. With options A, B, C and B selected,
                        // the list goes [A], then [A, B], which the move turns into [B, A], then
                        // [B, A, C]. B is shown first because a spinner starts at position 0.
                        for (int i = 0; i < values.length(); i++) {
                            JSONObject jsonSelectSpinnerObject = values.getJSONObject(i);
                            if (jsonSelectSpinnerObject != null) {
                                String spinnerKeyId = "";
                                if (jsonSelectSpinnerObject.has("id")) {
                                    spinnerKeyId = jsonSelectSpinnerObject.getString("id");
                                }
                                String spinnerKeyLabel = "";
                                if (jsonSelectSpinnerObject.has("label")) {
                                    spinnerKeyLabel = jsonSelectSpinnerObject.getString("label");
                                    // Options without a "label" are skipped, so list positions can
                                    // drift from JSON indexes. The move below therefore works on
                                    // the list's own positions.
                                    spinnerArray.add(spinnerKeyLabel);
                                }
                                if (jsonSelectSpinnerObject.has("selected")) {
                                    boolean spinnerKeySelected = Boolean.parseBoolean(jsonSelectSpinnerObject.getString("selected"));
                                    // move the selected entry to the top
                                    if (spinnerKeySelected && i > 0 && jsonSelectSpinnerObject.has("label")) {
                                        spinnerArray.remove(spinnerArray.size() - 1);
                                        spinnerArray.add(0, spinnerKeyLabel);
                                    }
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        public void run() {
                                        }
                                    });
                                }
                            }
                        }
                        if (spinnerArray != null) {

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                                    context, android.R.layout.simple_list_item_1, spinnerArray);

                            // getChildAt(0) is the view showing the current selection; it is
                            // restyled every time an item is picked.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    ((TextView) adapterView.getChildAt(0)).setTextSize(18);
                                    ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#343434"));
                                    ((TextView) adapterView.getChildAt(0)).setTypeface(Typeface.createFromAsset(context.getAssets(),
                                            "fonts/Raleway-Regular.otf"));
                                    // Stores the selected label, not an option id. A required
                                    // spinner counts as valid whenever that label is non-empty.
                                    value = adapterView.getSelectedItem().toString();

                                    if (required) {
                                        if (value != null && !value.equalsIgnoreCase("")) {
                                            isValid = true;
                                        } else {
                                            isValid = false;
                                        }
                                    } else {
                                        isValid = true;
                                    }

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });

                            spinner.setGravity(Gravity.LEFT);
                            // The adapter supplies the labels in the reordered order built above.
                            spinner.setAdapter(adapter);
                            LinearLayout ll = new LinearLayout(context);

                            LinearLayout.LayoutParams params =
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            1);
                            ll.setLayoutParams(params);
                            ll.setBackgroundColor(Color.parseColor("#cccccc"));
                        }


                        // The spinner layout has its own header text, so the shared header label
                        // is not used here.
                        llparentlayout.addView(selectView);
                        this.view = llparentlayoutMain;
                    }
                    break;

                case TYPE_RADIO:
                    if (values != null) {
                        // Radio groups reuse the shared header label above the buttons. Unlike
                        // checkbox groups, a blank label is not hidden.
                        llparentlayout.addView(tv_custom_fields_header);
                        tv_custom_fields_header.setText(label);
                        if (!required) {
                            isValid = true;
                        }


                        RadioGroup rg = new RadioGroup(context);

                        // The whole group's state lives in checkBoxMap, keyed by each button's
                        // tag. The newly checked button is written as "true" and every other key
                        // is reset to "false".
                        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                                int radioButtonId = radioGroup.getCheckedRadioButtonId();
                                Utils.Logv("RadioGroup" , "id:" + radioButtonId);
                                RadioButton rb = (RadioButton) radioGroup.findViewById(radioButtonId);

                                CompoundButtonCompat.setButtonTintList(rb,
                                        ColorStateList.valueOf(color));

                                // rb is null when the group's check is cleared and no button is
                                // checked, so nothing is recorded in that case.
                                if (rb != null) {
                                    if (rb.getText() != null) {
                                        // value holds the visible label of the checked button.
                                        value = rb.getText().toString();
                                    }
                                    int idx = radioGroup.indexOfChild(rb);
                                    if (rb.isChecked()) {
                                        tv_custom_fields_header.setError(null);
                                        // Resets every key first, so at most one option reads
                                        // "true" after a change.
                                        for (String k : checkBoxMap.keySet()) {
                                            checkBoxMap.put(k, "false");
                                        }
                                        checkBoxMap.put(String.valueOf(rb.getTag()), "true");
                                        isValid = true;
                                    } else {
                                        checkBoxMap.put(String.valueOf(rb.getTag()), "false");
                                    }
                                }
                            }
                        });

                        // The group carries the field id as its tag.
                        rg.setTag(keyId);
                        rg.setOrientation(RadioGroup.VERTICAL);

                        for (int i = 0; i < values.length(); i++) {

                            JSONObject jsonObject2 = values.getJSONObject(i);

                            // Final so the preset Runnable below can reach this button.
                            final RadioButton rb = new RadioButton(context);
                            CompoundButtonCompat.setButtonTintList(rb,
                                    ColorStateList.valueOf(color));
                            rb.setTypeface(Typeface.createFromAsset(context.getAssets(),
                                    "fonts/Raleway-Regular.otf"));
                            rb.setTextColor(Color.parseColor("#343434"));
                            rb.setTextSize(15);
                            rb.setPadding(0,0,5,0);
                            // Button ids are the option indexes 0 to n-1, and
                            // getCheckedRadioButtonId returns one of them. The Other button takes
                            // n.
                            rb.setId(i);

                            if (jsonObject2.has("id")) {
                                String keyId = jsonObject2.getString("id");
                                // Each option with an id starts as "false", so the map lists every
                                // option before any is checked.
                                checkBoxMap.put(keyId, "false");
                                rb.setTag(keyId);
                            }

                            if (jsonObject2.has("label")) {
                                rb.setText(jsonObject2.getString("label"));
                            }

                            // A preset option makes the field valid at once and is first recorded
                            // as "false". The group listener writes "true" for it when it reports
                            // the check.
                            if (jsonObject2.has("selected")) {
                                final boolean selected = Boolean.parseBoolean(jsonObject2.getString("selected"));
                                checkBoxMap.put(String.valueOf(rb.getTag()), "false");
                                if (selected) {
                                    isValid = true;
                                }
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rb.setChecked(selected);
                                    }
                                });
                            }
                            rg.addView(rb);

                            // Appended after the last option when "other" is true. It is entered
                            // in checkBoxMap as "false" but has no text box, so choosing it only
                            // records its tag and sets value to its text.
                            if (i == values.length() - 1 && other) {
                                RadioButton rbOther = new RadioButton(context);
                                rbOther.setTypeface(Typeface.createFromAsset(context.getAssets(),
                                        "fonts/Raleway-Regular.otf"));
                                rbOther.setTextColor(Color.parseColor("#343434"));

                                rbOther.setTextSize(18);
                                rbOther.setId(i + 1);
                                checkBoxMap.put("other", "false");
                                rbOther.setTag("other");
                                rbOther.setText("Other");

                                rg.addView(rbOther);
                            }
                        }

                        rg.setGravity(Gravity.LEFT);

                        llparentlayout.addView(rg);
                        this.view = llparentlayoutMain;
                    }
                    break;
                // The date field is a non-focusable EditText that opens a DatePickerDialog on
                // click. The chosen date becomes both the shown text and value.
                case TYPE_DATE:

                    if (!required) {
                        isValid = true;
                    }

                    LayoutInflater inflater = LayoutInflater.from(context);
                    final View viewdate = inflater.inflate(R.layout.custom_fields_horizontal_view, null);

                    PTextView tvleftHeaderDate = (PTextView) viewdate.findViewById(R.id.tvleft_header);
                    tvleftHeaderDate.setText(label);

                    editText = (EditText) viewdate.findViewById(R.id.editText);
                    // The input carries the field id as its tag.
                    editText.setTag(keyId);
                    editText.setSingleLine(true);
                    editText.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
                    // Shows the JSON "value" as the starting text; the grey hint appears only when
                    // there is none.
                    editText.setText(value);
                    if(value == null || value.isEmpty()) {
                        spannableString = new SpannableString("Click to Select Date");
                        // The spans cover characters 0 to 20, all 20 characters of the hint.
                        spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, 20,0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 0, 20, 0);
                        editText.setHint(spannableString);
                    }

                    if (!required) {
                        isValid = true;
                    }
                    // Not focusable, so a tap opens the picker instead of the keyboard.
                    editText.setFocusable(false);
                    editText.setGravity(Gravity.LEFT);
                    editText.setBackgroundColor(Color.TRANSPARENT);

                    // Starts at the current date and keeps the last picked date, so reopening the
                    // dialog starts from that date.
                    final Calendar myCalendar = Calendar.getInstance();

                    final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                            myCalendar.set(Calendar.YEAR, year);
                            // monthOfYear is zero-based, matching Calendar.MONTH, so it is stored
                            // without adjustment.
                            myCalendar.set(Calendar.MONTH, monthOfYear);
                            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            // Produces a two-digit year, month and day separated by hyphens.
                            // Locale.US keeps the digits ASCII whatever the device locale.
                            String myFormat = "yy-MM-dd";
                            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                            editText.setText(sdf.format(myCalendar.getTime()));

                            if (editText.getText().toString().length() > 0) {
                                editText.setError(null);
                                isValid = true;
                            }else{
                                if (required) {
                                    isValid = false;
                                }
                            }
                            // At this point value is the non-empty formatted date, so the required
                            // check below sets isValid true.
                            value = sdf.format(myCalendar.getTime());
                            if (required) {
                                if (value != null && !value.equalsIgnoreCase("")) {
                                    isValid = true;
                                } else {
                                    isValid = false;
                                }
                            } else {
                                isValid = true;
                            }

                        }

                    };

                    editText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Each click builds a new dialog seeded from myCalendar.
                            new DatePickerDialog(context, date, myCalendar
                                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                        }
                    });
                    llparentlayout.addView(viewdate);
                    this.view = llparentlayoutMain;
                    break;
                case TYPE_NUMBER:
                    if (!required) {
                        isValid = true;
                    }

                    LayoutInflater layoutTextNumber = LayoutInflater.from(context);
                    View viewTextNumber = layoutTextNumber.inflate(R.layout.custom_fields_horizontal_view, null);
                    PTextView tvLeftHeaderTextNumber = (PTextView) viewTextNumber.findViewById(R.id.tvleft_header);
                    editText = (EditText) viewTextNumber.findViewById(R.id.editText);
                    // Requests the numeric keyboard; the EditText accepts digits only.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText.setTag(keyId);
                    editText.setSingleLine(true);



                    // The label doubles as the grey hint, and the spans cover its full length.
                    if (label != null && !label.isEmpty()){
                        tvLeftHeaderTextNumber.setText(label);
                        spannableString = new SpannableString(label);
                        spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, label.length(),0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 0, label.length(), 0);
                        editText.setHint(spannableString);
                    }

                    if(maxLength > 0) {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // Typing any character makes the field valid and clears its error.
                            // Emptying the field makes only a required field invalid.
                            if (charSequence.toString().length() > 0) {
                                isValid = true;
                                editText.setError(null);
                            } else {
                                if (required) {
                                    isValid=false;
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // value mirrors the text after every change.
                            value = editable.toString();
                        }
                    });
                    llparentlayout.addView(viewTextNumber);
                    // Overwrites any "value" read from the JSON, so getValue returns "" until the
                    // user types. That preset is never shown in the box.
                    value = "";
                    this.view = llparentlayoutMain;
                    break;
                // A plain single-line input with no input type set, so the keyboard is the
                // EditText default.
                case TYPE_TEXT:

                    LayoutInflater layoutText = LayoutInflater.from(context);
                    View viewText = layoutText.inflate(R.layout.custom_fields_horizontal_view, null);
                    PTextView tvLeftHeaderText = (PTextView) viewText.findViewById(R.id.tvleft_header);
                    if (!required) {
                        isValid = true;
                    }
                    editText = (EditText) viewText.findViewById(R.id.editText);
                    editText.setTag(keyId);
                    editText.setSingleLine(true);
                    if (label != null && !label.isEmpty()){
                        tvLeftHeaderText.setText(label);
                        spannableString = new SpannableString(label);
                        spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, label.length(),0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 0, label.length(), 0);
                        editText.setHint(spannableString);
                    }

                    if(maxLength > 0) {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            // Same validity rule as the number field: any text makes the field
                            // valid, and an empty box invalidates only a required field.
                            if (charSequence.toString().length() > 0) {
                                editText.setError(null);
                                isValid = true;
                            } else {
                                if (required) {
                                    isValid = false;
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            value = editable.toString();
                        }
                    });
                    llparentlayout.addView(viewText);
                    // Discards the JSON "value" here as well, so getValue starts empty.
                    value = "";
                    this.view = llparentlayoutMain;
                    break;

                case TYPE_TEXTAREA:
                    LayoutInflater layoutTextArea = LayoutInflater.from(context);
                    View viewTextTextArea = layoutTextArea.inflate(R.layout.custom_fields_horizontal_view, null);
                    PTextView tvLeftHeaderTextTextArea = (PTextView) viewTextTextArea.findViewById(R.id.tvleft_header);
                    if (!required) {
                        isValid = true;
                    }
                    editText = (EditText) viewTextTextArea.findViewById(R.id.editText);
                    editText.setTag(keyId);
                    // The only multi-line input; the other text types stay single-line.
                    editText.setSingleLine(false);
                    if(maxLength > 0) {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                    if (label != null && !label.isEmpty()){
                        tvLeftHeaderTextTextArea.setText(label);
                        spannableString = new SpannableString(label);
                        spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, label.length(),0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 0, label.length(), 0);
                        editText.setHint(spannableString);
                    }
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            if (charSequence.toString().length() > 0) {
                                editText.setError(null);
                                isValid = true;
                            } else {
                                if (required) {
                                    isValid = false;
                                }
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // value is refreshed on every edit, so getValue returns the whole
                            // multi-line text.
                            value = editable.toString();
                        }
                    });
                    llparentlayout.addView(viewTextTextArea);
                    value = "";
                    this.view = llparentlayoutMain;
                    break;
                // Despite the type name, builds an editable single-line input like the text type.
                // The label gets an "enter " prefix, while the hint shows the bare label.
                case TYPE_HEADER:

                    LayoutInflater layoutTextHeader = LayoutInflater.from(context);
                    View viewTextHeader = layoutTextHeader.inflate(R.layout.custom_fields_horizontal_view, null);
                    PTextView tvLeftHeaderTextHeader = (PTextView) viewTextHeader.findViewById(R.id.tvleft_header);
                    editText = (EditText) viewTextHeader.findViewById(R.id.editText);
                    if (!required) {
                        isValid = true;
                    }
                    editText.setTag(keyId);
                    editText.setSingleLine(true);
                    if (label != null && !label.isEmpty()){
                        tvLeftHeaderTextHeader.setText("enter " + label);
                        spannableString = new SpannableString(label);
                        spannableString.setSpan(new RelativeSizeSpan(0.9f), 0, label.length(),0);
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#cccccc")), 0, label.length(), 0);
                        editText.setHint(spannableString);
                    }
                    editText.setGravity(Gravity.LEFT);
                    if(maxLength > 0) {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                    editText.setBackgroundColor(Color.TRANSPARENT);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            if (charSequence.toString().length() > 0) {
                                editText.setError(null);
                                isValid = true;
                            } else {
                                if (required) {
                                    isValid = false;
                                }
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            value = editable.toString();
                        }
                    });

                    llparentlayout.addView(viewTextHeader);
                    // As with the other text types, value starts as "" regardless of the JSON.
                    value = "";
                    this.view = llparentlayoutMain;

                    break;

            }

        }

    }

    /**
     * Marks the given label with the fixed message "Must be checked". Making it focusable in touch
     * mode lets a plain label take focus, and TextView shows its error popup only while focused. A
     * null view is ignored.
     */
    public void setCheckBoxError(TextView textView) {
        if (textView != null) {
            textView.setFocusableInTouchMode(true);
            textView.setError("Must be checked");

        }
    }

    /**
     * Same as setCheckBoxError, but with a message chosen by the caller.
     */
    public void setHeaderError(TextView textView, String erroeMessage) {
        if (textView != null) {
            textView.setFocusableInTouchMode(true);
            textView.setError(erroeMessage);
        }
    }

    /**
     * Sets a fixed "Field Required" message without changing focusability; null is ignored.
     */
    public void setEditableError(EditText editText) {
        if (editText != null) {
            editText.setError("Field Required");
        }
    }


    /**
     * The label of the last checkbox option built, or null for every other type.
     */
    public TextView getCheckBox() {
        return tv_checkbox_label;
    }

    /**
     * The shared header label; it is attached to the layout only for checkbox and radio groups.
     */
    public TextView getTvHeader() {
        return tv_custom_fields_header;
    }

    /**
     * The input of a date, number, text, textarea or header field; null for checkbox, select and
     * radio fields.
     */
    public EditText getEditText() {
        return editText;
    }

    /**
     * llparentlayoutMain once a branch has built its field. It is null for an unknown or missing
     * type, and for checkbox, select or radio fields without values.
     */
    public View getView() {
        return view;
    }

    /**
     * Returns the live map itself, so writes through it affect later validation.
     */
    public HashMap<String, String> getCheckBoxMap() {
        return this.checkBoxMap;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getKeyType() {
        return type;
    }

    /**
     * The last value set at build time or by a listener; nothing is recomputed here.
     */
    public boolean isValid() {
        return isValid;
    }

    /**
     * Returns null when no view was built.
     */
    public ViewGroup.LayoutParams getLayoutParams() {
        if (this.view != null) {
            return this.view.getLayoutParams();
        } else {
            return null;
        }

    }

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListenerRadioGroup = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            RadioButton rb = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());

            if (rb != null) {
                if (rb.getText() != null) {
                    value = rb.getText().toString();
                }
                int idx = group.indexOfChild(rb);
                if (rb.isChecked()) {
                    checkBoxMap.put(String.valueOf(rb.getTag()), "true");
                    isValid = true;
                } else {
                    checkBoxMap.put(String.valueOf(rb.getTag()), "false");
                }
            }
        }
    };


    /**
     * Recomputes isValid for a checkbox group from checkBoxMap: the group is valid when at least
     * one entry is "true" or an "other" entry holds text, and no "other" entry with empty text is
     * found first. An optional group with nothing checked stays valid. The len
     * argument is not read. On success it also clears the error on the given header view.
     */
    private void validateCheckBox(TextView textView, final int len) {
        // Counts entries that answer the group: "true" boxes, plus an Other entry that holds text.
        int count = 0;
        try {
            if (checkBoxMap != null && !checkBoxMap.isEmpty()) {
                for (Iterator<String> iterator = checkBoxMap.keySet().iterator(); iterator.hasNext(); ) {
                    String key = iterator.next();
                    if (key.equalsIgnoreCase("other")) {
                        // a checked "other" option without text invalidates the group
                        if (checkBoxMap.get(key) == null || checkBoxMap.get(key).isEmpty()) {
                            count = 0;
                            // Resetting count before breaking discards any tally made so far, so
                            // the result does not depend on HashMap iteration order. With {A:
                            // "true", other: ""} the group is invalid whichever key is visited
                            // first.
                            break;
                        }
                    }

                    // An "other" entry holding typed text reaches this check and is counted as
                    // an answer.
                    if (key.equalsIgnoreCase("other") || checkBoxMap.get(key).equalsIgnoreCase("true")) {
                        count++;
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // If the map changes during iteration, the tally reached so far is kept.
            e.printStackTrace();
        }
        if (count > 0) {
            isValid = true;
            textView.setError(null);
        } else {
            // When nothing was counted, an optional group stays valid unless an "other" key is
            // present, which here means the Other text is empty. A required group is invalid.
            isValid = !required && !checkBoxMap.containsKey("other");

        }
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * "" for text-like fields until the user types. Checkbox groups keep whatever the JSON "value"
     * key held, while spinner, radio and date fields hold the last pick.
     */
    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public boolean isOther() {
        return other;
    }

    /**
     * The field-level "selected" key, separate from the per-option "selected" keys used to preset
     * boxes and buttons.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Returns 0 when no usable maxlength was given, meaning no length filter.
     */
    public int getMaxLength() {
        return maxLength;
    }

    /**
     * null when "values" was absent, JSON null or empty text.
     */
    public JSONArray getValues() {
        return values;
    }
}
