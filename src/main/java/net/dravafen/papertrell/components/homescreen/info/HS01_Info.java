/*
 * Shows the book information screen. It pairs placeholders with values, fills an HTML template
 * from the app assets by replacing each {{Name}} placeholder with its value, and loads the result
 * into a WebView with JavaScript enabled. onCreate fixes the order: init finds the views and
 * resolves the XML node named by the "xpath" intent extra, initInfoList builds the pairs, and
 * loadInfoDetails then reads and fills the template, because getHtmlData reads infoDetailList. A
 * header button opens the MBComponent home screen.
 */
package net.dravafen.papertrell.components.homescreen.info;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.ObjectParser;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.sociallayer.MBComponent;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.OnTouchAnimator;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Node;

public class HS01_Info extends PapyrusBaseLibraryActivity {
    WebView wvInfo;
    private ImageView ivHeaderBg;
    ImageView ivComment;
    private ImageView ivBackGround;
    private FrameLayout flHeaderContent;
    Node  infoXml;
    XMLParser parser;
    ObjectParser oParser;
    private Context mContext;
    private String BookName = "", AuthorPhoto = "", AuthorName = "", Bio = "", Credits = "", Copyrights = "",
            ISBN = "", AdditionalInfo = "";
    /**
     * Placeholder regexes paired with their replacement text, in the order getHtmlData applies
     * them.
     */
    private ArrayList<InfoDetails> infoDetailList = new ArrayList<InfoDetails>();
    private WebViewClient wvClient = new WebViewClient() {
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hs01_info);
        DisplayUtils.setScreenConfiguration(this);
        init();
        initInfoList();
        setWebSettings();
        initListener();
        loadInfoDetails();
    }

    private void init() {
        mContext=this;
        parser = PapyrusConst.APP_XML_PARSER;
        // Evaluates the XPath passed by the launching screen with the shared parser held in
        // PapyrusConst; the cast assumes the expression selects a single node.
        infoXml = (Node) parser.parse(getIntent().getStringExtra("xpath"),XPathConstants.NODE);
        oParser = new ObjectParser();
        wvInfo = (WebView) findViewById(R.id.wvInfoContent);
        ivBackGround = (ImageView) findViewById(R.id.ivBackGround);
        ivHeaderBg = (ImageView) findViewById(R.id.ivHeaderBg);
        flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
        ivComment = (ImageView) findViewById(R.id.btnInfo);
    }

    private void setLayoutParams(){
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivHeaderBg.getLayoutParams();
        params.height = PapyrusConst.layoutHeights.getTopBarHeight();
        ivHeaderBg.setLayoutParams(params);
    }

    private void setWebSettings() {
        WebSettings webSettings = wvInfo.getSettings();
        // JavaScript is on so scripts in the loaded template can run.
        webSettings.setJavaScriptEnabled(true);
    }

    private void initListener() {
        ivComment.setOnTouchListener(new OnTouchAnimator());
        ivComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MBComponent(mContext,"","").startMBHomeScreen();
            }
        });

        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        wvInfo.setWebViewClient(new WebViewClient() {

        });
    }

    private void initInfoList() {
        Utils.Logd("AuthorPhoto " + AuthorPhoto, "logdata");
        // Each key is a Java-escaped regex; for example "\\{\\{BookName\\}\\}" becomes the pattern
        // \{\{BookName\}\}, which matches the literal text {{BookName}} in the template.
        infoDetailList.add(new InfoDetails("\\{\\{BookName\\}\\}", BookName));
        infoDetailList.add(new InfoDetails("\\{\\{AuthorName\\}\\}", AuthorName));
        // The key is built from divImageTag; its field initializer has run before onCreate, so the
        // pattern is \{\{AuthorPhoto\}\}.
        infoDetailList.add(new InfoDetails("\\{\\{" + divImageTag + "\\}\\}", AuthorPhoto));
        infoDetailList.add(new InfoDetails("\\{\\{Bio\\}\\}", Bio));
        infoDetailList.add(new InfoDetails("\\{\\{Credits\\}\\}", Credits));
        infoDetailList.add(new InfoDetails("\\{\\{Copyrights\\}\\}", Copyrights));
        infoDetailList.add(new InfoDetails("\\{\\{ISBN\\}\\}", ISBN));
        infoDetailList.add(new InfoDetails("\\{\\{AdditionalInfo\\}\\}", AdditionalInfo));
        for (int i = 0; i < infoDetailList.size(); i++) {
            String temp = infoDetailList.get(i).getValue();
            try {
                Utils.Logd("values : " + infoDetailList.get(i).getValue(), "logdata");
                // A value wrapped as <![CDATA[...]]> is unwrapped by cutting 9 characters from the
                // front and 3 from the end, so "<![CDATA[Hi]]>" becomes "Hi"; if the string is too
                // short, substring throws, the exception is swallowed and the value stays as it
                // was.
                if(temp.contains("CDATA")){
                    temp = temp.substring(9, temp.length() - 3);
                    infoDetailList.get(i).value=temp;
                }
            } catch (Exception e) {

            }
            // The photo entry gets its value written back even when it is empty; the other entries
            // are written back only when non-empty.
            if (infoDetailList.get(i).getType().contains(divImageTag)) {
                infoDetailList.get(i).value = temp;

            } else if (temp.length() > 0) {
                infoDetailList.get(i).value = temp;
            }

        }
    }

    private void loadInfoDetails() {
        try {
            String homeMediaPath = FileUtils.getContentPath(mContext,
                    "content" + File.separator + "jquery.min.js");
            String infoData = getHtmlData("homeComponent_info/info.htm");
            // The jquery.min.js path is the base URL, so relative references in the template
            // resolve against the device's content directory.
            wvInfo.loadDataWithBaseURL(homeMediaPath, infoData, "text/html", "utf-8", "");


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void renderInfoDetails() {
    }


    private void configUI() {


    }


    /**
     * read the htm file into a string
     *
     * @param fileName is a String of the path of the htm file
     * @return the htm as a string
     */
    private String getHtmlData(String fileName) {
        String text = null;
        try {
            // Reads the whole asset with a single read call into a buffer sized by available(),
            // then decodes the bytes with the platform default charset.
            InputStream input = getAssets().open(fileName);
            int size = input.available();

            byte[] buffer = new byte[size];

            input.read(buffer);

            input.close();

            text = new String(buffer);
            // Each pair runs on the output of the previous one, so a value that contains a later
            // placeholder is replaced as well.
            for (int i = 0; i < infoDetailList.size(); i++) {
                Pattern pattern = Pattern.compile(infoDetailList.get(i).type);

                StringBuffer s = new StringBuffer();
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                    // The value goes through Matcher's replacement syntax, so a $ or backslash in
                    // it is read as a group reference or escape rather than copied as is.
                    matcher.appendReplacement(s, infoDetailList.get(i).value);
                }
                matcher.appendTail(s);
                text = s.toString();
            }
            System.out.println("text\n" + text.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the asset can't be opened or read.
        return text;
    }


    private String replace(String str, String pattern, String replace) {
        int s = 0;
        int e = 0;
        StringBuffer result = new StringBuffer();

        while ((e = str.indexOf(pattern, s)) >= 0) {
            result.append(str.substring(s, e));
            result.append(replace);
            s = e + pattern.length();
        }
        result.append(str.substring(s));
        return result.toString();
    }

    private String divImageTag = "AuthorPhoto";

    /**
     * Pairs a placeholder regex (type) with the text that replaces it; value is public so
     * initInfoList can rewrite it in place.
     */
    class InfoDetails {
        private String type;
        public String value;

        InfoDetails(String type, String value) {
            this.type = type;
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

    }


}
