/*
 * Hosts a local HTML form in a WebView and bridges it to the database. onCreate reads the record
 * and page from the launching bundle, wires the buttons, sets the header and loads the page.
 * onPageFinished then fills the form from templateData. Save runs JS_COLLECT_FORM in the page,
 * which calls FormInterface.save on a script thread; that posts saveRecord to the UI thread, which
 * validates the data, writes the row and finishes. The click handler and saveRecord share isSaving
 * so that only one write is in flight at a time.
 */
package net.dravafen.papertrell.components.microapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.dravafen.papertrell.baselibrary.DBProcessor;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the HTML form template of an MA02 component and saves what the user enters as one record
 * of MA02.MA02_TABLE_NAME: a new row when templateID is 0, else the row with that Id.
 *
 * The record's Data is a JSON array with one object per form field:
 * {"id","name","type","value"} (check boxes and radio buttons also carry "checked"). Its Title
 * is the values of the fields marked with a data-title attribute, in page order, joined by
 * MA02.TITLE_SPLITCHARACTER; without marked fields the first filled-in field is the title. A
 * field marked data-title-image gives TitleImagePath. Saving returns RESULT_OK.
 */
public class MA02TemplateView extends Activity {

    /**
     * The name under which FormInterface is exposed to the page as window.MA02Form; the collector
     * script calls save through it, and onDestroy removes it.
     */
    private static final String JS_INTERFACE_NAME = "MA02Form";

    private Context mContext;
    private WebView wvTemplate;
    private PTextView tvHeaderTitle;
    private PTextView btnSave;
    private PTextView btnCancel;
    private ImageView ivHeader;

    /**
     * Defaults to 0 when the bundle has no templateID, which makes the save an insert.
     */
    private int templateID;
    private String templateData;
    private String templateTitle;
    private String templatePath;
    /**
     * Set just before the database write and cleared only when the write fails, so after a
     * successful save further taps do nothing while finish takes effect.
     */
    private boolean isSaving = false;

    /** Collects every input, select and textarea of the page and hands the result to save(). */
    private static final String JS_COLLECT_FORM =
            "(function(){"
            + "var fields=document.querySelectorAll('input,select,textarea');"
            + "var data=[];var titles=[];var firstValue='';var image='';"
            + "for(var i=0;i<fields.length;i++){"
            + "var f=fields[i];var type=(f.type||f.tagName).toLowerCase();"
            + "if(type=='button'||type=='submit'||type=='reset'||type=='file'||type=='image')continue;"
            + "var item={id:f.id||'',name:f.name||'',type:type,value:f.value==null?'':String(f.value)};"
            + "if(type=='checkbox'||type=='radio'){item.checked=f.checked;}"
            + "data.push(item);"
            + "var filled=(type=='checkbox'||type=='radio')?f.checked:item.value!='';"
            + "if(filled&&firstValue==''&&type!='hidden')firstValue=item.value;"
            + "if(f.hasAttribute('data-title')&&filled)titles.push(item.value);"
            + "if(f.hasAttribute('data-title-image')&&item.value!='')image=item.value;"
            + "}"
            + "if(titles.length==0&&firstValue!='')titles.push(firstValue);"
            + "window." + JS_INTERFACE_NAME + ".save(JSON.stringify(data),titles.join('" + MA02.TITLE_SPLITCHARACTER + "'),image);"
            + "})()";

    /** Puts a saved record back into the form; the record JSON is passed as a string argument. */
    private static final String JS_FILL_FORM =
            "(function(json){"
            + "var data;try{data=JSON.parse(json);}catch(e){return;}"
            + "for(var i=0;i<data.length;i++){"
            + "var item=data[i];var f=null;"
            + "if(item.id){f=document.getElementById(item.id);}"
            + "if(!f&&item.name){var named=document.getElementsByName(item.name);"
            + "for(var j=0;j<named.length;j++){var n=named[j];"
            + "if((n.type=='radio'||n.type=='checkbox')&&n.value!=item.value)continue;f=n;break;}}"
            + "if(!f)continue;"
            + "if(f.type=='checkbox'||f.type=='radio'){f.checked=!!item.checked;}"
            + "else{f.value=item.value;}"
            + "}"
            + "})";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance is closed rather than rebuilt.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.ma02_template_view);
        mContext = this;
        Utils.setHardWareFlags(getWindow());
        DisplayUtils.setScreenConfiguration(this);

        Bundle bundleExtra = getIntent().getBundleExtra("BundleExtra");
        // Without the bundle there is no record or page to show.
        if (bundleExtra == null) {
            finish();
            return;
        }

        templateID = bundleExtra.getInt("templateID", 0);
        templateData = bundleExtra.getString("templateData");
        templateTitle = bundleExtra.getString("templateTitle");
        templatePath = bundleExtra.getString("templatePath");

        init();
        setHeader(bundleExtra);
        initWebView();

        if (templatePath != null) {
            wvTemplate.loadUrl(templatePath);
        }
    }

    private void init() {
        wvTemplate = (WebView) findViewById(R.id.wvTemplate);
        tvHeaderTitle = (PTextView) findViewById(R.id.tvHeader);
        btnSave = (PTextView) findViewById(R.id.btnSave);
        btnCancel = (PTextView) findViewById(R.id.btnCancel);
        ivHeader = (ImageView) findViewById(R.id.ivHeader);
        ImageView ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);

        new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a save is under way. The write itself happens later, when the
                // page calls back, so saveRecord checks isSaving again.
                if (!isSaving) {
                    Utils.callJavascript(wvTemplate, JS_COLLECT_FORM);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * The header shows the record's title (its parts joined by spaces), or "New record", in the
     * component's header colours.
     */
    private void setHeader(Bundle bundleExtra) {
        FrameLayout.LayoutParams headerParams = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
        headerParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeader.setLayoutParams(headerParams);

        String headerImage = bundleExtra.getString("headerimage");
        if (headerImage != null && !headerImage.equals("")) {
            new GlideUtils().setHeaderImage(mContext, headerImage, ivHeader, null);
        }

        // Stays white unless templateTitleColor holds a decimal integer colour, such as
        // "-16777216" for opaque black. A missing value or a "#rrggbb" string fails to parse and
        // leaves white.
        int headerTextColor = 0xffffffff;
        try {
            headerTextColor = Integer.parseInt(bundleExtra.getString("templateTitleColor"));
        } catch (Exception e) {
            // keep white
        }
        btnSave.setTextColor(headerTextColor);
        btnCancel.setTextColor(headerTextColor);

        String title = (templateTitle != null && !templateTitle.equals(""))
                ? templateTitle.replace(MA02.TITLE_SPLITCHARACTER, " ") : "New record";
        // Refreshes CURRENT_DISPLAY_WIDTH before it is used for the title width.
        DisplayUtils.setCurrentScreenDimension(mContext);
        TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTextColor, title,
                DisplayUtils.CURRENT_DISPLAY_WIDTH - 150, bundleExtra.getString("showHeaderTitle"));
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings settings = wvTemplate.getSettings();
        // The fill and collect scripts and the MA02Form bridge need JavaScript; file access lets a
        // local templatePath load.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        // Registered here, before onCreate calls loadUrl, so the page sees the bridge from its
        // first load.
        wvTemplate.addJavascriptInterface(new FormInterface(), JS_INTERFACE_NAME);
        wvTemplate.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // An existing record is put back into the form once the page is there.
                if (templateData != null && !templateData.equals("")) {
                    // The record JSON goes in as a quoted string literal and is parsed inside the
                    // page. A malformed record makes that script return without changing the form.
                    Utils.callJavascript(view, JS_FILL_FORM + "(" + JSONObject.quote(templateData) + ")");
                }
            }
        });
    }

    private class FormInterface {

        /**
         * Called from the page's script thread with the collected form.
         */
        @JavascriptInterface
        public void save(final String formData, final String title, final String titleImagePath) {
            // JavascriptInterface methods run on a WebView background thread. saveRecord uses
            // views, the activity and isSaving, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    saveRecord(formData, title, titleImagePath);
                }
            });
        }
    }

    private void saveRecord(String formData, String title, String titleImagePath) {
        // Drops a second callback queued before the first one finished, and any callback that
        // arrives after finish.
        if (isSaving || isFinishing()) {
            return;
        }

        try {
            // Only a JSON array is stored, since MA02 reads Data back as one.
            new JSONArray(formData);
        } catch (Exception e) {
            Utils.showToast(mContext, "Unable to save the form.");
            return;
        }

        // The page script produces an empty title when no field is filled in, so this check
        // rejects a blank form.
        if (title == null || title.trim().equals("")) {
            Utils.showToast(mContext, "Fill in the form before saving.");
            return;
        }

        // Set before the write so taps on Save stay inert while it runs.
        isSaving = true;

        ContentValues values = new ContentValues();
        values.put("Data", formData);
        values.put("Title", title);
        values.put("TitleImagePath", titleImagePath == null ? "" : titleImagePath);

        DBProcessor dbProcessor = new DBProcessor(mContext, 1);
        boolean saved;
        try {
            dbProcessor.openDbIfClosed();
            // An insert counts as saved when it returns a non-negative result. An update counts
            // only when it changed a row; zero rows means no record has that Id, which is treated
            // as a failure.
            if (templateID == 0) {
                saved = dbProcessor.insert("'" + MA02.MA02_TABLE_NAME + "'", null, values) >= 0;
            } else {
                saved = dbProcessor.getDatabaseObject().update("'" + MA02.MA02_TABLE_NAME + "'", values,
                        "Id = ?", new String[]{String.valueOf(templateID)}) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            saved = false;
        } finally {
            // Runs on success and after an exception alike.
            dbProcessor.closeDB();
        }

        if (saved) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Cleared so the user can try again after the toast.
            isSaving = false;
            Utils.showToast(mContext, "Unable to save the form.");
        }
    }

    @Override
    public void onBackPressed() {
        // The caller sees a cancel whether the user leaves by Back or by the Cancel button.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (wvTemplate != null) {
            // Removes the bridge before destroying the WebView, so no page script can reach this
            // activity afterwards.
            wvTemplate.removeJavascriptInterface(JS_INTERFACE_NAME);
            wvTemplate.destroy();
        }
        super.onDestroy();
    }
}
