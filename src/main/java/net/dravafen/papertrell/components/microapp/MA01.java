/*
 * Runs a unit-converter screen: it reads the current component's properties to choose which unit
 * categories appear and in what order, fills a category spinner and a source-unit spinner, and
 * lists the Strategy's conversion results for the number typed in the edit field, leaving out the
 * source unit itself. Setup runs in onCreate as init, configUI and initListener, and then, after a
 * 100 ms delay, parseContent, fillAdapters and setImages. Choosing a category swaps the unit list
 * and the Strategy. Choosing a unit or editing the text reruns onTextChanged, which asks the
 * Strategy for results and rebinds the result list. The chosen units, current Strategy, text size
 * and row colour live in fields that the listeners and inner adapters share.
 */
package net.dravafen.papertrell.components.microapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.microapp.unitconverter.AreaStrategy;
import net.dravafen.papertrell.components.microapp.unitconverter.EnergyStrategy;
import net.dravafen.papertrell.components.microapp.unitconverter.LengthStrategy;
import net.dravafen.papertrell.components.microapp.unitconverter.PowerStrategy;
import net.dravafen.papertrell.components.microapp.unitconverter.Strategy;
import net.dravafen.papertrell.components.microapp.unitconverter.TemperatureStrategy;
import net.dravafen.papertrell.components.microapp.unitconverter.UnitConvertResultData;
import net.dravafen.papertrell.components.microapp.unitconverter.UnitConverterTypes;
import net.dravafen.papertrell.components.microapp.unitconverter.UnitMainCategoryData;
import net.dravafen.papertrell.components.microapp.unitconverter.VelocityStrategy;
import net.dravafen.papertrell.components.microapp.unitconverter.VolumeStrategy;
import net.dravafen.papertrell.components.microapp.unitconverter.WeightStrategy;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

public class MA01 extends Activity
{
    /**
     * View ids given to the spinners in initListener, so the shared selection listener can tell by
     * parent.getId() which spinner fired.
     */
    private static final int 	ID_SP_MAIN_UNIT 				= 1;
    private static final int 	ID_SP_FROM_UNIT 				= 2;
    private static final int 	ID_SP_TO_UNIT					= 3;

    private int					headerTextColor;

    private Context 			mContext						= null;
    private ImageView 			ivBG							= null;
    private ImageView 			ivheaderShadow					= null;

    private ImageView 			ivHeader						= null;
    private PTextView 			tvHeaderTitle					= null;
    private ComponentData		compData						= null;
    private Resources 			mResource						= null;

    private Spinner 			spMainCategory 					= null;
    private Spinner 			spFromUnit 						= null;

    /**
     * Adapters are rebuilt rather than updated: fillAdapters creates both, and
     * onMainCategorySelected replaces the sub-category one on each category change.
     */
    private ArrayAdapter<String>arrSubCategoryAdapt 			= null;
    private ArrayAdapter<UnitMainCategoryData>  arrMainCategoryAdapt = null;

    /**
     * Holds the unit names of the selected category. The list is taken from UnitConverterTypes,
     * not copied, and the from-unit listener looks up names here by position.
     */
    private ArrayList<String> 	arrSubCategorySpData 			= new ArrayList<String>();
    private ArrayList<UnitMainCategoryData> arrMainCategorySpData 	= new ArrayList<UnitMainCategoryData>();

    private EditText 			etFromUnit 						= null;

    private ListView			lvResult						= null;

    private ResultAdapter 		resultAdapter 					= null;

    private PTextView			tvMainCategory					= null;
    /**
     * Text size for the spinner rows and result rows. It stays 14 unless configUI raises it to 20
     * on tablets, which happens before any adapter is built.
     */
    private int					TV_SIZE 	= 14;
    private String 				headerImagePath    				= "";
    private String 				bgImagePath           			= "";
    private String 				headerText 						= "";
    private String 				showheaderText 					= "";
    private ImageView 			ivIconIndicator					= null;

    private GlideUtils			glideUtils						= null;
    private GlideLib			glideLib						= null;

    /**
     * Any edit of the input reruns the conversion with the trimmed field text, so the result list
     * follows each keystroke.
     */
    private TextWatcher textWatcher = 
            new TextWatcher() 
            {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) 
        {
            MA01.this.onTextChanged(MA01.this.etFromUnit.getText().toString().trim());
        }
            };

            /**
             * Unit names passed to Strategy.Convert. fromUnit is set from the first unit of a
             * newly chosen category and updated when the from-unit spinner changes.
             */
            private String fromUnit 	= null;
            private String toUnit 		= null;
            /**
             * Stays null until a category is selected. While it is null, onTextChanged parses the
             * input but shows no results.
             */
            private Strategy currStrategy = null;

            /**
             * One listener serves both spinners. A category change rebuilds the unit list and
             * Strategy; a unit change records the new source unit and reconverts the current text
             * at once.
             */
            private AdapterView.OnItemSelectedListener onSpinnerClicked = new AdapterView.OnItemSelectedListener()
            {
                public void onItemSelected(AdapterView<?> parent, View arg1, int selectedItemPosition, long arg3) 
                {
                    switch(parent.getId())
                    {
                    case ID_SP_MAIN_UNIT:
                        MA01.this.onMainCategorySelected(selectedItemPosition);
                        break;
                    case ID_SP_FROM_UNIT:
                        // The position is valid here only because arrSubCategorySpData is the same
                        // list that backs the spinner's current adapter.
                        MA01.this.fromUnit = MA01.this.arrSubCategorySpData.get(selectedItemPosition);
                        MA01.this.onTextChanged(MA01.this.etFromUnit.getText().toString().trim());
                        break;
                    case ID_SP_TO_UNIT:
                        MA01.this.toUnit 	= MA01.this.arrSubCategorySpData.get(selectedItemPosition);
                        break;
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            }; 

            // shared by all result adapters; -1 means not computed yet
            private int menuItembgColor = -1;

            /**
             * Builds the screen in a fixed order. init must run first because configUI and
             * initListener use the views it finds, and the delayed step needs compData.
             */
            @Override
            protected void onCreate(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.ma01);

                Utils.setHardWareFlags(getWindow());

                DisplayUtils.setScreenConfiguration(this);

                init();
                // init leaves compData null when no component data is shared, and the screen then
                // closes at once.
                if(compData == null)
                {
                    finish();
                    return;
                }

                configUI();

                initListener();

                // A Handler made on the UI thread posts to its looper, so parsing, adapter filling
                // and image loading all run on the main thread about 100 ms after onCreate
                // returns.
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        parseContent();

                        fillAdapters();

                        setImages();
                    }
                }, 100);
            }

            @Override
            protected void onDestroy() 
            {
                super.onDestroy();
            }

            /**
             * Binds the shared component data and looks up every view the screen uses. If the
             * static CURRENT_COMPONENT_DATA is null it returns before any view is bound.
             */
            private void init()
            {
                if(PapyrusConst.CURRENT_COMPONENT_DATA == null)
                {
                    return;
                }

                this.compData = PapyrusConst.CURRENT_COMPONENT_DATA;
                this.mResource = getResources();
                mContext = this;

                this.spMainCategory = (Spinner)findViewById(R.id.spMainCategory);
                this.spFromUnit = (Spinner)findViewById(R.id.spFromUnit);

                this.etFromUnit = (EditText)findViewById(R.id.etFromUnit);
                this.etFromUnit.setFocusable(true);
                ivHeader    = (ImageView)findViewById(R.id.ivHeader);
                ivBG = (ImageView)findViewById(R.id.ivBG);
                ivheaderShadow =(ImageView)findViewById(R.id.ivheaderShadow);
                ivIconIndicator = (ImageView)findViewById(R.id.ivIconIndicator);
                lvResult = (ListView)findViewById(R.id.lvResults);
                this.tvMainCategory = (PTextView)findViewById(R.id.tvMainCategory);

                this.tvHeaderTitle	= (PTextView) findViewById(R.id.tvHeader);

                this.glideUtils = new GlideUtils();
                // Sets up the header shadow image as soon as the view is found, ahead of the
                // delayed image loading.
                glideUtils.setheadershadowImg(mContext,ivheaderShadow);
            }

            /**
             * Reads the ComponentProperties section into header and background settings and into
             * an ordered list of enabled categories, which UnitConverterTypes.initList then turns
             * into the category data the spinners show.
             */
            private void parseContent()
            {
                List<HashMap<String,String>> pNode = DataProcessor.parseProperties(
                        "/sections/section[@name='ComponentProperties']/properties",
                        this.compData);

                // A missing or empty section leaves UnitConverterTypes unchanged and keeps the
                // default header fields.
                if((pNode == null) || (pNode.size() <= 0))
                {
                    return;
                }

                // Only the first matching property map is used; any further maps are ignored.
                HashMap<String,String> properties = pNode.get(0);

                ArrayList<MainCategoryData> arrMainCategory = new ArrayList<MainCategoryData>();

                // Each setting falls back to a default when its key is absent, for example the
                // header background to #cccccc and the header text colour to white.
                bgImagePath       	= Utils.getKeyValue(properties, "BgImage", HomeComponentProperties.getInstance().getBgImagePath());
                headerImagePath		= Utils.getKeyValue(properties, "HeaderBackground", "#cccccc");
                headerText			= Utils.getKeyValue(properties, "HeaderText", "");
                headerTextColor		= TextUtils.parseStringToColor(Utils.getKeyValue(properties, "HeaderTextColor", "#ffffff"), "#ffffff");
                showheaderText 		= Utils.getKeyValue(properties, "ShowHeaderText", "true");	

                Set<Map.Entry<String, String>> results = properties.entrySet();

                for(Map.Entry<String,String> entry : results)
                {
                    if((pNode == null) || (pNode.size() <= 0))
                    {
                        continue;
                    }

                    String val = entry.getValue().trim();
                    String key = entry.getKey();

                    // Keys are matched in lower case against the known converter keys, but the
                    // category keeps the key as written, trimmed.
                    if(UnitConverterTypes.unitConverterkeys.containsKey(key.toLowerCase()) == true)
                    {
                        // The value must parse as an integer and serves as the sort order; zero
                        // leaves the category out. For example, entries valued "2", "1" and "0"
                        // give two categories, with the one valued 1 first.
                        int value  = Integer.parseInt(val);

                        if(value!=0)
                        {
                            MainCategoryData mData = new MainCategoryData(value, entry.getKey().trim());
                            arrMainCategory.add(mData);
                        }
                    }
                }

                // Sorts ascending by order through MainCategoryData.compareTo, so spinner position
                // 0 is the category with the smallest non-zero value.
                Collections.sort(arrMainCategory);

                // Hands the sorted list to UnitConverterTypes, whose arrMainCategory the adapters
                // and onMainCategorySelected then index by spinner position.
                UnitConverterTypes.initList(arrMainCategory);
            }

            /**
             * Sizes the header to the top-bar height and colours the captions and overlay from the
             * home button text colour. On tablets it also sets the larger text size.
             */
            private void configUI()
            {

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivHeader.getLayoutParams();
                params.height = PapyrusConst.layoutHeights.getTopBarHeight();
                ivHeader.setLayoutParams(params);
                ImageView ivLayer = (ImageView)findViewById(R.id.ivLayer);
                // The overlay uses the button text colour at opacity 50, using the colour string
                // that getColorWithOpacity returns.
                ivLayer.setBackgroundColor(Color.parseColor(ColorUtils.getColorWithOpacity(50 , HomeComponentProperties.getInstance().getButtonTextColor())));
                ((PTextView)findViewById(R.id.tvUnitSelectionCaption)).setTextColor(
                        TextUtils.parseStringToColor(HomeComponentProperties.getInstance().getButtonTextColor(), 
                                "#ffffff"));
                ((PTextView)findViewById(R.id.tvUValueCaption)).setTextColor(Color.parseColor(HomeComponentProperties.getInstance().getButtonTextColor()));
                // TV_SIZE is changed here, and the adapters read it each time they draw a row, so
                // spinner and result rows use 20 on tablets.
                if (PapyrusConst.IS_TABLET) 
                {
                    TV_SIZE = 20;
                    tvMainCategory.setTextSize(TV_SIZE);
                }
            }

            /**
             * Loads the background and header images parsed by parseContent, which is why it runs
             * after parsing in the delayed task.
             */
            private void setImages() 
            {
                this.glideUtils = new GlideUtils();
                this.glideUtils.setBackgroundImage(mContext, this.bgImagePath, ivBG, null);
                this.glideUtils.setHeaderImage(mContext, this.headerImagePath, this.ivHeader, null);
                // The header title is given the display width minus 150 pixels.
                TextUtils.setHeaderTextProperties(tvHeaderTitle, headerTextColor, headerText,DisplayUtils.CURRENT_DISPLAY_WIDTH -150, showheaderText);
            }
            /**
             * Wires the spinners and the text field to their listeners.
             */
            private void initListener()
            {
                // The ids must be set before any selection event arrives, because the listener
                // switches on them.
                this.spMainCategory.setId(ID_SP_MAIN_UNIT);
                this.spFromUnit.setId(ID_SP_FROM_UNIT);

                this.spMainCategory.setOnItemSelectedListener(this.onSpinnerClicked);
                this.spFromUnit.setOnItemSelectedListener(this.onSpinnerClicked);

                // Adding the watcher after setup means typing starts conversions only once the
                // listeners are in place.
                this.etFromUnit.addTextChangedListener(textWatcher);
            }

            /**
             * Converts the typed text with the current Strategy. The list is shown for non-empty
             * text and hidden for empty text before parsing, so non-numeric input such as "abc"
             * leaves the list visible with its previous rows.
             */
            private void onTextChanged(String stVal)
            {
                double value;
                try
                {
                    // Visibility is decided on the raw string, before it is known whether it
                    // parses as a number.
                    if((stVal!=null) && (!stVal.equals("")))
                    {
                        this.lvResult.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        this.lvResult.setVisibility(View.INVISIBLE);
                    }

                    // Parsing fails on empty text and on inputs such as "-" or ".", and the catch
                    // below then returns without converting. "12.5" gives 12.5.
                    value = Double.parseDouble(stVal);
                }
                catch(Exception ex)
                {
                    return;
                }

                // No conversion runs until a category has set currStrategy.
                if(this.currStrategy!=null)
                {
                    ArrayList<UnitConvertResultData> arrResultdata = this.currStrategy.Convert(fromUnit, toUnit, value);
                    bindResultAdapter(arrResultdata);
                }
            }

            /**
             * Shows the Strategy's results, first removing the entry whose displayVal equals
             * fromUnit from the list Convert returned, then binding a fresh ResultAdapter.
             */
            private void bindResultAdapter(ArrayList<UnitConvertResultData> arrResultData)
            {
                // the source unit itself is not shown among the results
                for (int i = 0; i < arrResultData.size(); i++) 
                {
                    // Only the first match is removed. The loop breaks right after removal, so the
                    // index shift causes no skipped element.
                    if(arrResultData.get(i).displayVal.equals(fromUnit))
                    {
                        arrResultData.remove(i);
                        break;
                    }
                }

                // A new adapter per conversion keeps the list in step with the latest result
                // array.
                resultAdapter = new ResultAdapter(mContext, R.layout.ma01_result_item, arrResultData);

                this.lvResult.setAdapter(resultAdapter);

            }
            /**
             * Fills the spinners from UnitConverterTypes after parseContent. With no categories it
             * returns and both spinners stay empty.
             */
            private void fillAdapters()
            {
                if(UnitConverterTypes.arrMainCategory.size()<=0)
                {
                    return;
                }

                // Starts the unit list with the first category's units, matching the category
                // spinner's initial position 0.
                arrSubCategorySpData = UnitConverterTypes.arrMainCategory.get(0).arrSubCategory;
                arrMainCategorySpData = UnitConverterTypes.arrMainCategory;

                arrMainCategoryAdapt = new SubUnitAdapter(mContext, R.layout.ma01_spinner_item, arrMainCategorySpData,false);

                arrMainCategoryAdapt.setDropDownViewResource(R.layout.ma01_drop_down_item);

                arrSubCategoryAdapt = new SubUnitAdapter(mContext, R.layout.ma01_spinner_item, arrSubCategorySpData,true);
                arrSubCategoryAdapt.setDropDownViewResource(R.layout.ma01_drop_down_item);

                // Setting the category adapter gives the spinner an initial selection, and the
                // listener then calls onMainCategorySelected, which is where currStrategy and
                // fromUnit are first set.
                spFromUnit.setAdapter(arrSubCategoryAdapt);
                spMainCategory.setAdapter(arrMainCategoryAdapt);
            }

            /**
             * Switches to the category at the given spinner position: it rebuilds the unit list
             * and adapter, resets the source unit to the first unit, picks the Strategy by
             * categoryId and reconverts the current text.
             */
            private void onMainCategorySelected(int selectedItemPosition)
            {
                arrSubCategorySpData = UnitConverterTypes.arrMainCategory.get(selectedItemPosition).arrSubCategory;

                arrSubCategoryAdapt = new SubUnitAdapter(mContext, R.layout.ma01_spinner_item, arrSubCategorySpData,true);

                // A category with no units keeps the previous fromUnit.
                if(arrSubCategorySpData.size()>0)
                {
                    this.fromUnit 	= arrSubCategorySpData.get(0);
                }

                spFromUnit.setAdapter(arrSubCategoryAdapt);

                // Strategy choice goes by categoryId, not by spinner position, because
                // parseContent reorders the categories.
                setCurrStrategy(UnitConverterTypes.arrMainCategory.get(selectedItemPosition).categoryId);

                // Reconverts straight away so the result list reflects the new category without
                // further typing.
                onTextChanged(etFromUnit.getText().toString().trim());
            }

            // category ids: 0 area, 1 energy, 2 length, 3 power, 4 temperature, 5 velocity, 6 volume, 7 weight
            private void setCurrStrategy(int mainUnitTypeID)
            {
                // Only weight, volume, temperature and length change the indicator icon; the other
                // categories leave the previous one. An id outside 0 to 7 keeps the current
                // Strategy.
                switch(mainUnitTypeID)
                {
                case 7:
                    ivIconIndicator.setImageDrawable(mResource.getDrawable(R.drawable.weight_icon));
                    currStrategy = new WeightStrategy();
                    break;
                case 0:
                    currStrategy = new AreaStrategy();
                    break;
                case 5:
                    currStrategy = new VelocityStrategy();
                    break;
                case 6:
                    ivIconIndicator.setImageDrawable(mResource.getDrawable(R.drawable.volume_icon));
                    currStrategy = new VolumeStrategy();
                    break;
                case 4:
                    ivIconIndicator.setImageDrawable(mResource.getDrawable(R.drawable.temp_icon));
                    currStrategy = new TemperatureStrategy();
                    break;
                case 1:
                    currStrategy = new EnergyStrategy();
                    break;
                case 2:
                    ivIconIndicator.setImageDrawable(mResource.getDrawable(R.drawable.length_icon));
                    currStrategy = new LengthStrategy();
                    break;
                case 3:
                    currStrategy = new PowerStrategy();
                    break;
                }
            }

            /**
             * Draws one row per conversion result with the unit name and rounded value, using
             * striped rows and a background colour shared across adapter instances.
             */
            private class ResultAdapter extends ArrayAdapter<UnitConvertResultData>
            {
                private LayoutInflater inflator			= null;
                private ArrayList<UnitConvertResultData> arrResult = null;
                private int resourceID;
                public ResultAdapter(Context context, int resource, List<UnitConvertResultData> objects) 
                {
                    super(context, resource, objects);
                    this.arrResult = (ArrayList<UnitConvertResultData>) objects;
                    resourceID = resource;
                    this.inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    // The colour is computed by the first adapter built. A caption background
                    // starting with "#" becomes that colour at opacity 200; anything else gives a
                    // transparent background.
                    if(MA01.this.menuItembgColor == -1)
                    {
                        if(HomeComponentProperties.getInstance().getMainSectionCaptionbackground().startsWith("#") == true)
                        {
                            MA01.this.menuItembgColor  = Color.parseColor(ColorUtils.getColorWithOpacity(200 , HomeComponentProperties.getInstance().getMainSectionCaptionbackground()));
                        }
                        else
                        {
                            MA01.this.menuItembgColor = Color.TRANSPARENT;
                        }
                    }
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) 
                {
                    // Rows are inflated and given a HolderViews tag only when no recycled view is
                    // passed, and the tag is reused after that.
                    if(convertView == null)
                    {
                        convertView = this.inflator.inflate(resourceID, null);

                        HolderViews olderView = new HolderViews((PTextView)convertView.findViewById(R.id.tvName),
                                (PTextView)convertView.findViewById(R.id.tvValue),
                                (FrameLayout)convertView.findViewById(R.id.falternateColors));

                        convertView.setTag(olderView);

                        if(HomeComponentProperties.getInstance().getMainSectionCaptionbackground().startsWith("#") == true)
                        {
                            convertView.findViewById(R.id.ivBackground).setBackgroundColor(MA01.this.menuItembgColor);
                        }
                        else
                        {
                            ImageView ivBackground = (ImageView)convertView.findViewById(R.id.ivBackground);
                            ivBackground.setBackgroundColor(MA01.this.menuItembgColor);
                        }
                    }

                    HolderViews holderView = (HolderViews)convertView.getTag();

                    // Rows alternate by position: even rows hide the stripe overlay and odd rows
                    // show it, so rows 0, 2, 4 look alike.
                    if(position%2 == 0)
                    {
                        holderView.falternateColors.setVisibility(View.GONE);
                    }
                    else
                    {
                        holderView.falternateColors.setVisibility(View.VISIBLE);
                    }

                    // Text size is set on every bind, so recycled rows always follow TV_SIZE.
                    holderView.tvValue.setTextSize(TV_SIZE);
                    holderView.tvName.setTextSize(TV_SIZE);

                    holderView.tvName.setText(arrResult.get(position).displayVal);
                    holderView.tvValue.setText(getRoundedString(arrResult.get(position).resultVal));

                    return convertView;
                }

                /**
                 * Formats a result string with at most two decimals and no grouping, in the
                 * default locale: "3.14159" gives "3.14" and "2.0" gives "2". A string that fails
                 * to parse gives "0".
                 */
                private final String getRoundedString(String val)
                {
                    String result = "0";
                    try
                    {
                        double value = Double.parseDouble(val);
                        String format = "#.##";
                        DecimalFormat df = new DecimalFormat(format);
                        // DecimalFormat rounds half-even by default, so 0.125 becomes "0.12".
                        result = df.format(value);
                    }
                    catch(NumberFormatException nfe)
                    {
                        nfe.printStackTrace();
                    }

                    return result;
                }

                /**
                 * Caches the row's views on its tag so getView need not look them up again for
                 * recycled rows.
                 */
                private class HolderViews
                {
                    public PTextView tvName		= null;
                    public PTextView tvValue	= null;
                    public FrameLayout falternateColors	= null;

                    public HolderViews(PTextView tvName, PTextView tvValue, FrameLayout falternateColors)
                    {
                        this.tvName 		= tvName;
                        this.tvValue 		= tvValue;
                        this.falternateColors = falternateColors;
                    }
                }
            }

            /**
             * Backs both spinners. With isSubCategory true it shows unit names; otherwise it shows
             * category display names, in the drop-down and in the tvMainCategory caption.
             */
            private class SubUnitAdapter extends ArrayAdapter
            {
                private List<String> arrSubCatData = null;
                private List<UnitMainCategoryData> arrMainCatData = null;
                private LayoutInflater 	inflator 			= null;
                private boolean isSubCategory				= false;

                private int resource;

                @SuppressWarnings("unchecked")
                public SubUnitAdapter(Context context, int resource,
                        Object objects, boolean isSubCategory) 
                {
                    // The list is stored as either unit names or category data, depending on the
                    // flag, and the getters below index only the list that matches it.
                    super(context, resource, (List<?>) objects);
                    this.resource = resource;
                    this.isSubCategory = isSubCategory;

                    if(isSubCategory == true)
                    {
                        this.arrSubCatData = (List<String>) objects;
                    }
                    else
                    {
                        this.arrMainCatData = (List<UnitMainCategoryData>) objects;
                    }

                    this.inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) 
                {
                    if(convertView == null)
                    {
                        convertView = this.inflator.inflate(resource, null);
                    }

                    PTextView tVunitName = (PTextView)convertView.findViewById(R.id.tvName);

                    // For the category spinner the closed row's own text stays empty, and the
                    // selected category's name is written to tvMainCategory.
                    if(isSubCategory == false)
                    {
                        MA01.this.tvMainCategory.setText(arrMainCatData.get(position).displayName);
                    }

                    // Sub-category rows show the unit name at this position.
                    tVunitName.setText((isSubCategory == true)?arrSubCatData.get(position):"");
                    tVunitName.setTextSize(TV_SIZE);


                    return convertView;
                }

                /**
                 * Builds drop-down rows from ma01_drop_down_item, tinting even positions #fcfcfc
                 * and odd positions white, so the first entry is tinted.
                 */
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) 
                {
                    if(convertView == null)
                    {
                        convertView = this.inflator.inflate(R.layout.ma01_drop_down_item, null);
                    }

                    boolean isAlternateColor = false;
                    TextView tvUnitName = (TextView)convertView.findViewById(R.id.tvName);
                    tvUnitName.setTextSize(TV_SIZE);

                    tvUnitName.setText((isSubCategory == true)?arrSubCatData.get(position):arrMainCatData.get(position).displayName);

                    // Position 0, 2 and so on get the off-white tint, and 1, 3 and so on get plain
                    // white.
                    if(position%2 == 0)
                    {
                        isAlternateColor = true;
                    }

                    if(isAlternateColor == true)
                    {
                        tvUnitName.setBackgroundColor(Color.parseColor("#fcfcfc"));
                    }
                    else
                    {
                        tvUnitName.setBackgroundColor(Color.WHITE);
                    }

                    return tvUnitName;
                }
            }

            /**
             * Pairs a category key with its configured order so that parseContent can sort the
             * enabled categories.
             */
            public class MainCategoryData implements Comparable<MainCategoryData>
            {
                public int order = -1;
                public String name = null;

                public MainCategoryData(int order, String name)
                {
                    this.order = order;
                    this.name = name;
                }

                /**
                 * Sorts ascending by order: 3 against 1 gives 2, so the category with order 1
                 * comes first.
                 */
                public int compareTo(MainCategoryData d)
                {
                    return (this.order -d.order);
                }
            }                
}
