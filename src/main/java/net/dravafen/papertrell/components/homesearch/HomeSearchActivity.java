/*
 * Shows a searchable list of phrases read from an XML file named by the launching intent's "xpath"
 * extra, and opens the content linked to the phrase the user taps. onCreate finds the views, sizes
 * and styles the header and background, attaches the listeners, parses the XML into searchList and
 * then binds that list to the ListView. Typing filters the phrases with a case-insensitive
 * substring match, rebuilding the adapter on each change. A tapped phrase with one link starts
 * that component directly with its selector as "queryString". A phrase with several links is
 * passed to HomeSearchSubItems through the static currentSearchList.
 */
package net.dravafen.papertrell.components.homesearch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.homescreen.R;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

import org.w3c.dom.Document;

public class HomeSearchActivity extends PapyrusBaseLibraryActivity implements
        GlideListener {
    private Context mContext;
    private EditText etsearch;
    private ImageView ivBG, ivHeaderBG;

    private ListItemAdapter listITemAdapter;

    /**
     * Static so HomeSearchSubItems can read the tapped phrase's links after it starts; it is
     * reassigned on every tap before any screen is launched.
     */
    public static ArrayList<SearchLinkItem> currentSearchList;
    /**
     * Replaced by the parser's result in bindListView; if parsing throws, it keeps this empty
     * initial list and the screen shows no rows.
     */
    private ArrayList<SearchList> searchList = new ArrayList<>();
    /**
     * One reused buffer for filter results: it is cleared in place on each non-empty query, so the
     * adapter built from it always shows the latest match.
     */
    private ArrayList<SearchList> filteredList = new ArrayList<SearchList>();
    private PTextView tvCaption;
    private ListView lvitems;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homesearchlayout);
        DisplayUtils.setScreenConfiguration(this);
        // init must run first because every later step uses the views it finds, and bindListView
        // must run before setListViewAdapter so the parsed list is the one shown.
        init();
        initLayourParams();
        configUI();
        initListener();
        bindListView();
        // Guards against a null result from the parser.
        if (searchList != null) {
            setListViewAdapter(searchList);
        }
    }

    private void init() {
        mContext = this;
        lvitems = (ListView) findViewById(R.id.lvIndexitems);
        etsearch = (EditText) findViewById(R.id.etsearch);
        ivBG = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG = (ImageView) findViewById(R.id.ivHeaderBG);
        tvCaption = (PTextView) findViewById(R.id.tvCaption);
    }

    private void initLayourParams() {
        FrameLayout flHeader = (FrameLayout) findViewById(R.id.flHeaderContent);
        LinearLayout.LayoutParams prams = (LinearLayout.LayoutParams) flHeader
                .getLayoutParams();
        // The header height comes from the shared layout constants; the cast requires the header's
        // parent to be a LinearLayout.
        prams.height = PapyrusConst.layoutHeights.getTopBarHeight();
        flHeader.setLayoutParams(prams);
    }

    private void configUI() {

        // A value starting with "#" is a color string, e.g. "#FF0000" paints the view red via
        // Color.parseColor; any other value is treated as a file path, resolved by FileUtils and
        // loaded by Glide at screen width.
        if (HomeComponentProperties.getInstance().getBgImagePath()
                .startsWith("#")) {
            int color = Color.parseColor(HomeComponentProperties.getInstance()
                    .getBgImagePath());
            ivBG.setBackgroundColor(color);
        } else {
            File imgBg = new File(FileUtils.getSDCardPathOf(HomeComponentProperties.getInstance().getBgImagePath()));

            GlideLib glide = new GlideLib(mContext, imgBg, PapyrusConst.SCREEN_WIDTH,
                    null);
            // This activity is the GlideListener, and its callbacks are empty, so load failures
            // leave the view blank without notice.
            glide.loadImageInto(ivBG, this);

        }

        if (HomeComponentProperties.getInstance().getHeaderImagePath()
                .startsWith("#")) {
            int color = Color.parseColor(HomeComponentProperties.getInstance()
                    .getHeaderImagePath());
            ivHeaderBG.setBackgroundColor(color);
        } else {

            File imgHeader = new File(FileUtils.getSDCardPathOf(HomeComponentProperties.getInstance().getHeaderImagePath()));

            GlideLib glide = new GlideLib(mContext, imgHeader, PapyrusConst.SCREEN_WIDTH,
                    null);
            glide.loadImageInto(ivHeaderBG, this);

        }

        if (HomeComponentProperties.getInstance().getHeaderTitle() != null) {
            tvCaption.setText(HomeComponentProperties.getInstance()
                    .getHeaderTitle().toString());
        }

        tvCaption.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());
        tvCaption.setTextColor(HomeComponentProperties.getInstance().getHeaderTextColor());

    }


    private void initListener() {

        etsearch.addTextChangedListener(textWatcher);
        lvitems.setOnItemClickListener(onMainListItemClickListener);

    }

    private AdapterView.OnItemClickListener onMainListItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // The item is taken from the adapter rather than searchList, so the position maps to
            // the right phrase whether the full or the filtered list is showing.
            currentSearchList = ((SearchList) (parent.getAdapter().getItem(
                    position))).searchLinks;
            SearchList list = (SearchList) parent.getAdapter().getItem(position);
            // Component names are looked up only on the first tap of a phrase; the flag lives on
            // the SearchList object, which both the full and filtered lists share, so it carries
            // across filtering.
            if (!list.searchLinkItemsAdded) {
                loadTemplateNames(list.searchLinks);
                list.searchLinkItemsAdded = true;
            }


            // Exactly one link skips the sub-list and opens the component at once; a phrase with
            // no links does nothing.
            if (currentSearchList.size() == 1) {

                SearchLinkItem item = currentSearchList.get(0);
                Bundle args = new Bundle();
                Utils.Logd("logsearch", "logsearch ::selector :: "
                        + item.selector + " :componenetId:" + item.componenetId);
                args.putString("queryString", item.selector);
                startComponenetWithInstanceID(mContext, item.componenetId, args);

            } else if (currentSearchList.size() > 1) {

                // No extras are sent: the sub-screen reads the static currentSearchList, whose
                // component names were filled in above.
                Intent subItems = new Intent(mContext, HomeSearchSubItems.class);
                startActivity(subItems);
            }

        }
    };

    /**
     * A new adapter is built on every call, including every keystroke, rather than updating the
     * existing one.
     */
    private void setListViewAdapter(ArrayList<SearchList> _searchList) {
         listITemAdapter = new ListItemAdapter(mContext,
                R.layout.homesearchlistitem, _searchList);

        lvitems.setAdapter(listITemAdapter);

    }

    /**
     * Binds each SearchList to a row, showing only its phraseName.
     */
    class ListItemAdapter extends ArrayAdapter<SearchList> {

        private int resourceid;

        private List<SearchList> mSearchList = new ArrayList<SearchList>();

        private LayoutInflater mInflator;

        public ListItemAdapter(Context context, int resourceid,
                List<SearchList> searchList) {
            super(context, resourceid, searchList);
            this.resourceid = resourceid;
            this.mSearchList = searchList;

            mInflator = (LayoutInflater) getApplicationContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            SearchList search = mSearchList.get(position);
            // A new row is inflated only when no recycled view is passed in; a recycled row just
            // gets its text replaced.
            if (view == null) {
                Utils.Logd("loading template ", "logsearch");
                view = (LinearLayout) mInflator.inflate(resourceid, null);

            }
            PTextView pTextView = (PTextView) view.findViewById(R.id.tvCaptioin);

            pTextView.setText(search.phraseName);

            return view;
        }
    }


    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // The text is read from the EditText, trimmed and lowercased, so "  Tax " becomes
            // "tax" and matches a phrase named "Income Tax Rules".
            String enteredText = etsearch.getText().toString().trim()
                    .toLowerCase();

            if (enteredText.length() > 0) {
                filteredList.clear();
                for (int loop = 0; loop < searchList.size(); loop++) {
                    String eachWord = searchList.get(loop).phraseName
                            .toLowerCase();
                    if (eachWord.contains(enteredText)) {
                        filteredList.add(searchList.get(loop));
                    }
                }
                setListViewAdapter(filteredList);

            } else {
                setListViewAdapter(searchList);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /*
     * Serialize the document and return it as an input stream
     */
    private InputStream nodeToInputStream(Document doc)
            throws TransformerException {
        ByteArrayOutputStream byteArrayOutOutputstream = new ByteArrayOutputStream();
        DOMSource barcodeStream = new DOMSource(doc);
        StreamResult streamResult = new StreamResult(byteArrayOutOutputstream);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformerObj = transformerFactory.newTransformer();
        transformerObj.transform(barcodeStream, streamResult);
        return new ByteArrayInputStream(
                byteArrayOutOutputstream.toByteArray());
    }

    /*
     * Get the localXml file and parse it to show in listview
     */
    private void bindListView() {
        try {
            Intent gettingFileName = getIntent();
            // The path is relative to the current book's folder, e.g. extra "search.xml" with book
            // id "b1" resolves to PAPYRUS_BASE_DIRECTORY/b1/search.xml; a missing extra throws on
            // toString and lands in the catch below.
            String localXml = gettingFileName.getStringExtra("xpath")
                    .toString();
            File searchcontatntFile = new File(
                    PapyrusConst.PAPYRUS_BASE_DIRECTORY + File.separator
                            + PapyrusConst.CURRENT_BOOK_ID + File.separator
                            + localXml);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory
                    .newInstance();
            DocumentBuilder dBuilder;
            dBuilder = dbFactory.newDocumentBuilder();

            // The file is parsed into a DOM and then serialized back to bytes, because
            // SearchContentHelper reads its content from an InputStream.
            Document doc = dBuilder.parse(searchcontatntFile);
            InputStream newinputStream = nodeToInputStream(doc);

            SearchContentHelper searchContentHelper = new SearchContentHelper();
            searchList = searchContentHelper.parseContent(newinputStream);
            newinputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTemplateNames(ArrayList<SearchLinkItem> searchLinkItems) {
        for (int loop = 0; loop < searchLinkItems.size(); loop++) {
            // Stores each link's display name from getTemplateName; HomeSearchSubItems shows
            // componentName as its row text.
            String templatename = getTemplateName(searchLinkItems.get(loop).componenetId);
            searchLinkItems.get(loop).componentName = templatename;
        }
    }

    @Override
    protected void onDestroy() {


        super.onDestroy();
    }

    /**
     * The GlideListener callbacks below do nothing, so image load results are not acted on.
     */
    @Override
    public void onLoadingStarted() {


    }

    @Override
    public void onLoadingComplete(Bitmap loadedImage, int height_pixels,
            int width_pixels) {

    }

    @Override
    public void onLoadingFailed(GlideException exception, Object model, Target target, boolean isFirstResource, ImageView mView) {


    }
}
