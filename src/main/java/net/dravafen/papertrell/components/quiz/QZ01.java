/*
 * Shows the quiz topic list for the current component and opens the chosen topic's first question.
 * onCreate parses the component's common properties synchronously, binds and styles the views,
 * then StartQuizAsync parses the results section and the topic index off the main thread. Its
 * onPostExecute shows the instructions and fills the list, or opens the only topic directly when
 * there is one topic and no instructions. Opening a topic runs GoToQuizAsync, which loads that
 * topic's XML into questions, a template and a JSON copy and then starts the question screen.
 * State passes to the next screens through the static fields here and through QuizConst.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;

import net.dravafen.papertrell.baselibrary.AsyncTaskExecutor;
import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.GlobalProperties;
import net.dravafen.papertrell.baselibrary.HomeComponentProperties;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.XMLParser;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizIndexItem;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizParser;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizTypeProperties;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.AndroidBug5497Workaround;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.GetAnimation;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;
import net.dravafen.papertrell.xmltojson.XML;

import org.dom4j.Node;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Topic-list activity; the static fields below are shared with the quiz screens it opens, so they
 * outlive this instance.
 */
public class QZ01 extends PapyrusBaseLibraryActivity {

    //region Variables

    public static int quiz_header_text_visiblity;

    /**
     * Question template text loaded in GoToQuizAsync, from the app assets for the default template
     * and from the SD card path otherwise.
     */
    public static String TEMPLATE1 = null;

    /**
     * Reset to 0 each time a topic is opened.
     */
    public static int currentQuestionPosition;

    /**
     * Replaced with a new empty list each time a topic is opened.
     */
    public static ArrayList<UserSelectedData> userSelectedList = new ArrayList<>();

    /**
     * Relative path of the topic XML last opened; GoToQuizAsync resolves it against the SD card
     * path.
     */
    public static String xmlUrl;

    /**
     * Read here only in updateJsonQuestion, after QuizUtils.setCurrQuizJsonObj has run; if it is
     * null there, the exception is caught and printed and the JSON is left as it was.
     */
    public static JSONObject jsonCurrentQuizData = null;

    /**
     * Shown by StartQuizAsync and by a list click; dismissed in either task's onPostExecute and in
     * onDestroy.
     */
    private ProgressDialog pdLoader;

    private ComponentData componentData;

    private XMLParser parser;

    /**
     * Filled on the background thread by parseQuizContents; stays null if the topics node is
     * missing.
     */
    private ArrayList<QuizIndexItem> topicList;

    private QuizParser oParser;

    private Context mContext;

    private QuizProperties quizProperties;

    private ListView lvTopics;

    private PTextView txtHeader;

    private PTextView txtQuizInstructions;

    private String instructions;

    private ImageView ivBackgroud, ivheaderShadow;

    private ImageView ivHeaderBG;

    private FrameLayout flHeaderContent;

    /**
     * menuItembgColor is the parsed TopicCellBackground when that starts with "#", else 0 until
     * TopicAdapter substitutes #cccccc; menuTextWidth comes from setMenuTVWidth.
     */
    private int menuItembgColor, menuTextWidth;

    private String headerTextColor;

    private GlideUtils glideUtils;

    /**
     * Reassigned for every row in TopicAdapter.getView, so after the list draws it no longer holds
     * the header-shadow loader.
     */
    private GlideLib glideLib;

    /**
     * List selector color; "#44bbbbbb" when SelectedItemColor is absent.
     */
    private String selectedItemColor;
    //endregion Variables

    //region Overrided Methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance closes at once and none of the setup below runs for it.
        if(savedInstanceState != null)
        {
            finish();
            return;
        }

        // Order matters: componentData must be set before parseQuizCommonProperties reads it, the
        // properties must exist before configUI uses them, and setContentView must precede the
        // findViewById calls in init.
        quizProperties = new QuizProperties();
        parser = PapyrusConst.APP_XML_PARSER;
        oParser = new QuizParser();
        componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        pdLoader = new ProgressDialog(this);
        mContext = this;
        DisplayUtils.setScreenConfiguration(this);
        parseQuizCommonProperties();
        setContentView(R.layout.qz01);
        init();
        configUI();
        setLayoutParams();

        // Runs the startup parse either on the shared thread pool or with the default execute,
        // depending on Utils.doExecuteOnExecutor.
        if (Utils.doExecuteOnExecutor())
            new StartQuizAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new StartQuizAsync().execute();

    }

    /**
     * Binds the views and, only when header shadows are enabled, loads the shadow image and
     * applies the keyboard-resize workaround.
     */
    private void init()
    {
        // Resets the footer layout's shared start time to -1; onResume does the same each time
        // this screen returns.
        QuizOptionsFooterLayout.startTime = -1;

        lvTopics = (ListView) findViewById(R.id.lvContent);
        txtQuizInstructions = (PTextView) findViewById(R.id.txtQuizInstruction);
        flHeaderContent = (FrameLayout) findViewById(R.id.flHeaderContent);
        ivBackgroud = (ImageView) findViewById(R.id.ivBG);
        ivHeaderBG =  (ImageView) findViewById(R.id.ivHeaderBG);
        txtHeader = (PTextView) findViewById(R.id.txtHeader);
        ivheaderShadow=findViewById(R.id.ivheaderShadow);
        glideLib=new GlideLib(mContext);
        if(!GlobalProperties.getInstane().doShowHeaderShadow()){
            ivheaderShadow.setVisibility(View.GONE);
        }else{
            glideLib.setTitleImgUrl(FileUtils.getSDCardPathOf(GlobalProperties.getInstane().getShadowImagePath()));
            glideLib.loadImageInto(ivheaderShadow, new GlideListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap, int dWidth, int dHeight) {
                    // The shadow becomes visible only once loading completes; a failed load
                    // changes nothing.
                    ivheaderShadow.setVisibility(View.VISIBLE);

                    if(bitmap != null && ! bitmap.isRecycled())
                        ivheaderShadow.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingFailed(GlideException e, Object o, Target<Bitmap> target, boolean b, ImageView view) {

                }
                @Override
                public void onLoadingStarted() {

                }
            });
            AndroidBug5497Workaround.assistActivity(this);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        QuizOptionsFooterLayout.startTime = -1;
    }

    private void initListener() {
        lvTopics.setOnItemClickListener(onListViewClicked);
    }
    /**
     * Shows the loader and loads the tapped topic by its list position; GoToQuizAsync dismisses
     * the loader when it finishes.
     */
    private AdapterView.OnItemClickListener onListViewClicked = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parentView, View itemView, int pos,
                                long id) {

            pdLoader.show();
            AsyncTaskExecutor.executeConcurrently(new GoToQuizAsync(), pos);
        }
    };

    //endregion Overrided Methods

    //region Common Methods

    private void configUI() {

        // Loads the background and header images, capping width at screen width plus 50 (a 1080 px
        // screen gives 1130), and sets header text and color only when ShowHeaderText is true.
        if (quizProperties != null) {

            Bundle imageDimension = new Bundle();
            imageDimension.putInt("maxWidth", PapyrusConst.SCREEN_WIDTH+50);

            glideUtils = new GlideUtils();
            glideUtils.setBackgroundImage(mContext, quizProperties.bgImage, ivBackgroud, imageDimension);

            glideUtils.setHeaderImage(mContext, quizProperties.headerBackground, ivHeaderBG, imageDimension);

            if (quizProperties.showHeaderText) {
                txtHeader.setText(quizProperties.headerText);
                txtHeader.setTextColor(quizProperties.headerTextColor);
            }
        }

        // The font size is applied even when no header text was set.
        txtHeader.setTextSize(PapyrusConst.layoutHeights.getBookNameFontSize());

    }

    private void setLayoutParams() {
        // The cast assumes the header frame's parent is a RelativeLayout; its height is set to the
        // shared top-bar height.
        RelativeLayout.LayoutParams lp =  (RelativeLayout.LayoutParams) flHeaderContent.getLayoutParams();
        lp.height = PapyrusConst.layoutHeights.getTopBarHeight();
        flHeaderContent.setLayoutParams(lp);
    }

    //endregion Common Methods

    //region Dialogs and Animations

    private void setListViewAnimation() {
        AnimationSet set = new AnimationSet(true);

        Animation animationA = GetAnimation.getAlphaAnimation(0.0f, 1.0f, 250);
        set.addAnimation(animationA);

        Animation animationT = GetAnimation.getTranslateAnim(0, 0, -1, 0, 250, Animation.RELATIVE_TO_SELF);
        set.addAnimation(animationT);

        LayoutAnimationController controller =
                new LayoutAnimationController(set, .4f);

        // Set after the controller is built, yet still applied, because the controller holds this
        // same set.
        set.setInterpolator(new LinearInterpolator());

        lvTopics.setLayoutAnimation(controller);
    }

    //endregion Dialogs and Animations

    //region Data Processors

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (PapyrusConst.ALLOW_SCREEN_ROTATION) {

        }
    }

    /**
     * Caption width is the current display width minus 100, e.g. 720 px gives 620 px.
     */
    private void setMenuTVWidth() {
        DisplayUtils.setCurrentScreenDimension(mContext);
        menuTextWidth = DisplayUtils.CURRENT_DISPLAY_WIDTH - 100;
    }

    //endregion Data Processors

    //region Data Processors

    private void startFirstQuestion(QuizQuestions question) {

        if (question.getType().equals("QuestionType-WordJumble")) {

        } else if (question.getType().equals("QuestionType-SingleSelect")) {

            Intent iQuiz = new Intent(getApplicationContext(),
                    QuizSingleSelectActivity.class);
            iQuiz.putExtra("position", 0);
            startActivity(iQuiz);

        } else if (question.getType().equals("QuestionType-FillInTheBlanks")) {
            Intent iQuiz = new Intent(getApplicationContext(),
                    QuizSingleSelectActivity.class);
            iQuiz.putExtra("position", 0);
            startActivity(iQuiz);
        }

    }

    /**
     * Serializes the DOM with a default identity Transformer into memory and returns the bytes as
     * a readable stream.
     */
    private InputStream nodeToInputStream(Document doc)
            throws TransformerException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DOMSource domSource = new DOMSource(doc);
        StreamResult streamResult = new StreamResult(bos);
        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        serializer.transform(domSource, streamResult);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    private void parseQuestionTypes() {
    }

    /**
     * When the QuizResults section exists, replaces QuizConst.quizResultsProperties with a fresh
     * list holding one property map per parsed entry, in order; without that section, the previous
     * value is kept.
     */
    private void parseQuestionResults() {
        Utils.Logd("parseQuestionResults .//sections/section[@name='QuizResults']","logquiz");
        Node nodeQResultsProp = componentData.getComponentNode().selectSingleNode(".//sections/section[@name='QuizResults']");
        QuizParser oParser = this.oParser;

        if (nodeQResultsProp != null && oParser != null) {
            QuizConst.quizResultsProperties = new ArrayList<>();
            ArrayList<QuizTypeProperties> properties = oParser.parseQuizObjectNode(nodeQResultsProp);
            if(properties != null) {
                for(int i=0; i<properties.size();i++ ) {
                    QuizTypeProperties quizTypeProperties = properties.get(i);
                    QuizConst.quizResultsProperties.add(quizTypeProperties.getPropertyList());
                }
            }
        }
    }

    /**
     * Only the first properties map is used; if none is found, quizProperties keeps its defaults
     * and its content stays null.
     */
    private void parseQuizCommonProperties() {
        ArrayList<HashMap<String, String>> hashListProperties = DataProcessor
                .parseProperties("/sections/section[@name='ComponentProperties']/properties",
                        componentData);

        if ((hashListProperties != null) && (hashListProperties.size() > 0)) {

            HashMap<String, String> hashProperties = hashListProperties.get(0);
            // Opaque white until a ButtonTextColor is parsed
            int buttonTextColor = 0xFFFFFFFF;

            // A missing or malformed ButtonTextColor makes parseColor throw, so the white default
            // stays.
            try {
                buttonTextColor = Color.parseColor(hashListProperties.get(0)
                        .get("ButtonTextColor"));
            } catch (Exception e) {
            }

            selectedItemColor=Utils.getKeyValue(hashProperties, "SelectedItemColor", "#44bbbbbb");

            String quizTemplate = hashProperties.get("QuizTemplate");

            // A missing or empty QuizTemplate selects the bundled default, and the flag later
            // makes GoToQuizAsync read it from assets instead of the SD card.
            if(quizTemplate !=null && !quizTemplate.equals("")) {
                this.quizProperties.isQuestionDefaultTemplate=false;
            } else {
                this.quizProperties.isQuestionDefaultTemplate=true;
                quizTemplate="quiz/DefaultQuiz.template";
            }
            this.quizProperties.quizTemplate=quizTemplate;

            String resultTemplate = hashProperties.get("ResultTemplate");

            // Same rule for the result template: missing or empty falls back to
            // quiz/customResult.html with isDefaultTemplate true.
            if(resultTemplate !=null && !resultTemplate.equals(""))
            {
                this.quizProperties.isDefaultTemplate=false;
            } else {
                this.quizProperties.isDefaultTemplate=true;
                resultTemplate= "quiz/customResult.html";
            }

            this.quizProperties.resultTemplate=resultTemplate;

            this.quizProperties.buttonTextColor = buttonTextColor;
            this.quizProperties.headerText = hashListProperties.get(0)
                    .get("HeaderText");
            this.quizProperties.headerBackground = Utils.getKeyValue(hashProperties, "HeaderBackground","");
            this.quizProperties.bgImage = Utils.getKeyValue(hashProperties, "BgImage",null);
            this.quizProperties.topicCellBackground=Utils.getKeyValue(hashProperties, "TopicCellBackground","#cccccc");
            this.headerTextColor=Utils.getKeyValue(hashProperties, "HeaderTextColor","#ffffff");

            // Unparseable header text colors fall back to white.
            this.quizProperties.headerTextColor=TextUtils.parseStringToColor(headerTextColor, "#ffffff");
            
            // A color such as "#336699" is parsed now; an image path leaves 0, which TopicAdapter
            // replaces with #cccccc.
            if(this.quizProperties.topicCellBackground.startsWith("#")){
            	menuItembgColor=Color.parseColor(this.quizProperties.topicCellBackground);
            }else{
            	menuItembgColor=0;
            }
            
            
            this.quizProperties.footerBackground = hashListProperties.get(0)
                    .get("FooterBackground");
            this.quizProperties.quizOrder = hashListProperties.get(0)
                    .get("QuizOrder");
            // Falls back to 0 when unparseable; GoToQuizAsync keeps min(MaxQuestions, question
            // count) questions, e.g. 10 and 25 give 10, 10 and 4 give 4, and 0 gives 0.
            int maxQuestions = TextUtils.parseStringToInt(hashListProperties.get(0).get("MaxQuestions"), 0);
            quizProperties.maxQuestions = maxQuestions;

            boolean showCorrectAnswer = TextUtils.parseStringToBoolean(hashListProperties.get(0).get("ShowCorrectAnswer"));
            boolean showDescription = TextUtils.parseStringToBoolean(hashListProperties.get(0).get("ShowDescription"));
            boolean showMyAnswer = TextUtils.parseStringToBoolean(hashListProperties.get(0).get("ShowMyAnswer"));
            boolean allowFractionalScore = TextUtils.parseStringToBoolean(hashListProperties.get(0).get("AllowFractionalScore"));;
            HashMap<String,String> propertyList = hashListProperties.get(0);

            quizProperties.showDescription = showDescription;
            quizProperties.showMyAnswer = showMyAnswer;
            quizProperties.allowFractionalScore = allowFractionalScore;
            // ShowHeaderText defaults to false and ShowTimer (below) to true when absent.
            quizProperties.showHeaderText = Boolean.parseBoolean(Utils.getKeyValue(propertyList, "ShowHeaderText", "false"));
            quizProperties.showCorrectAnswer = showCorrectAnswer;
            quizProperties.enterButtonBg = propertyList.get("EnterButtonBg");
            quizProperties.answerRightBg = propertyList.get("AnswerRightBg");
            quizProperties.answerWrongBg = propertyList.get("AnswerWrongBg");
            quizProperties.content = propertyList.get("Content");
            quizProperties.showTimer = Boolean.parseBoolean(Utils.getKeyValue(propertyList, "ShowTimer", "true"));

        }
        // footerBackground always ends as the app bar path, replacing the FooterBackground read
        // above.
        if(quizProperties != null) {
            quizProperties.footerBackground= HomeComponentProperties.getInstance().getAppbarPath();
            // "#203040" gives VISIBLE; an image name or "" gives INVISIBLE.
            quiz_header_text_visiblity = ((quizProperties.headerBackground==null
                    || !quizProperties.headerBackground.contains("#"))?View.INVISIBLE:View.VISIBLE);
        }

        // Publishes the parsed properties through QuizConst, even when only defaults were set.
        QuizConst.quizCommonProperties = quizProperties;
        Utils.Logd(
                "::content :: "
                        + quizProperties.content,"logquiz");
    }

    /**
     * Runs on StartQuizAsync's background thread; the Content property is handed to the app parser
     * as the query for the topics node.
     */
    private void parseQuizContents() {

        QuizProperties quizProperties = this.quizProperties;
        XMLParser parser = this.parser;
        if (quizProperties == null || parser == null)
            return;

        String quizXML = quizProperties.content;
        double startTime = System.currentTimeMillis();
        Node topicsNode = (Node) parser.parse(quizProperties.content,XPathConstants.NODE);
        try{
            // A missing QuizInstructions property or topics node throws here; the exception is
            // caught and instructions stays null, which later hides the instructions view.
            instructions = topicsNode.selectSingleNode(".//properties/property[@name='QuizInstructions']").getText();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (quizProperties == null)
            return;

        // topicList is set only when the topics node was found.
        if (oParser != null && topicsNode != null) {
            topicList = oParser
                    .parseQuizTopics(topicsNode.selectSingleNode(".//topics"));
        }

        double endTime = System.currentTimeMillis();
        Utils.Logd("quiztimediff","quiztimediff : "+(endTime- startTime));
    }

    //endregion Data Processors

    //region MISC

    @Override
    protected void onDestroy() {
        // Dismissing the loader here keeps it from outliving the window; the references are
        // cleared and a collection is requested.
        super.onDestroy();

        if(pdLoader!=null)
            pdLoader.dismiss();

        parser = null;
        oParser = null;
        quizProperties = null;
        mContext = null;
        lvTopics = null;
        ivBackgroud = null;
        ivHeaderBG = null;
        txtHeader = null;
        flHeaderContent = null;
        topicList = null;

        System.gc();
        Runtime.getRuntime().gc();
    }

    //endregion MISC

    //region ASYNC TASK

    class StartQuizAsync extends AsyncTask<Void, Void, javax.xml.transform.Result> {

        @Override
        protected javax.xml.transform.Result doInBackground(Void... arg0) {

            // Only logs the optional "hashMapExtra" map passed in the launch bundle.
            Bundle bnd = getIntent().getBundleExtra("BundleExtra");

            if(bnd != null){
                HashMap<String,String> sam = (HashMap<String, String>) bnd.getSerializable("hashMapExtra");

                if(sam != null)
                    Utils.Logd("result : " + sam.get("key1"),"logresult");

            }

            // Results and topics are parsed off the main thread; onPostExecute depends on
            // instructions and topicList set here.
            parseQuestionTypes();
            parseQuestionResults();
            parseQuizContents();

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoader.show();
        }

        @Override
        protected void onPostExecute(javax.xml.transform.Result result) {
            super.onPostExecute(result);

            // With instructions, they are shown and the list is filled even for a single topic;
            // the automatic opening below applies only when there are no instructions.
            if(instructions == null || instructions.equals(""))
                txtQuizInstructions.setVisibility(View.GONE);
            else if(instructions != null && ! instructions.equals("")) {
                txtQuizInstructions.setVisibility(View.VISIBLE);
                txtQuizInstructions.setText(Html.fromHtml(instructions));
                if (topicList != null) {
                    initListener();
                    setListViewAnimation();
                    lvTopics.setSelector(ColorUtils.getLVSelector(mContext,selectedItemColor));
                    lvTopics.setAdapter(new TopicAdapter(topicList));
                }
                pdLoader.dismiss();
                return;
            }

            if (topicList != null) {
                // Exactly one topic opens straight away; zero topics gives an empty list.
                if(topicList.size() == 1){
                    // The loader stays up until GoToQuizAsync dismisses it
                    AsyncTaskExecutor.executeConcurrently(new GoToQuizAsync(), 0);
                    return;
                }
                else {
                    initListener();
                    setListViewAnimation();
                    lvTopics.setSelector(ColorUtils.getLVSelector(mContext,selectedItemColor));
                    lvTopics.setAdapter(new TopicAdapter(topicList));
                }
            }
            pdLoader.dismiss();
        }
    }

    /**
     * Loads one topic by its index in topicList and returns that topic's first question, or null
     * if any step fails.
     */
    class GoToQuizAsync extends AsyncTask<Integer, Void, QuizQuestions> {

        @Override
        protected QuizQuestions doInBackground(Integer... params) {

            QuizQuestions firstQuestion = null;

            try {


                // Clears the previous attempt's answers and position before the new topic loads.
                userSelectedList = new ArrayList<>();
                currentQuestionPosition = 0;

                String xmlpath = topicList.get(params[0]).xmlUrl;
                Utils.Logd("xmlUrl " , "xmlUrl " + xmlpath);
                xmlUrl = xmlpath;
                quizProperties.headerText = topicList.get(params[0]).caption;

                // Replaces the activity's parser with one for the topic file, whose root "/Quiz"
                // node holds the questions.
                parser = new XMLParser(FileUtils.getSDCardPathOf(xmlpath));

                Node quizNode = (Node) parser.parse("/Quiz",XPathConstants.NODE);

                QuizParser oParser = new QuizParser();

                ArrayList<QuizQuestions> quizQuestionsList = oParser.parseQuizQuestions(quizNode);

                // An empty question list throws here; the catch returns null and no question
                // screen opens.
                firstQuestion = quizQuestionsList.get(0);

                if(quizProperties.isQuestionDefaultTemplate){
                    TEMPLATE1 = TextUtils.getStringData(getAssets(), "quiz/DefaultQuiz.template");
                }else{
                    TEMPLATE1 = TextUtils.getStringData(FileUtils.getSDCardPathOf(quizProperties.quizTemplate));
                }

                QuizConst.quizQuestions = quizQuestionsList;

                String xmlString = TextUtils.getStringData(FileUtils.getSDCardPathOf(xmlpath));

                String jsonText = XML.toJSONObject(xmlString).toString();

              // Caps the JSON question count at the smaller of MaxQuestions and the parsed
              // question count.
              int max_ques = Math.min(quizProperties.maxQuestions, QuizConst.quizQuestions.size());
                QuizUtils.setCurrQuizJsonObj(jsonText, max_ques);

                // The shuffle happens after firstQuestion was taken, so the first question's type
                // comes from the unshuffled order.
                if(quizProperties.quizOrder.equals("random")){
                    Collections.shuffle(QuizConst.quizQuestions);
                }
                updateJsonQuestion(max_ques);
            }catch (Exception e){e.printStackTrace();}

            return firstQuestion;
        }

        /**
         * Rebuilds the JSON "Question" array to hold only the first max_ques questions of
         * QuizConst.quizQuestions, in that order, matched on "number"; e.g. shuffled numbers 7, 2,
         * 5 with max 3 give JSON entries 7, 2, 5, and a number with no match is skipped.
         */
        private void updateJsonQuestion(int max_ques) {
            try {
                // A "Quiz" value that is not an object gives null, and the following call throws
                // into the catch, leaving the JSON unchanged.
                JSONObject jsonQuiz = jsonCurrentQuizData.get("Quiz") instanceof JSONObject ? (JSONObject)jsonCurrentQuizData.get("Quiz") : null;
                JSONArray arQuestion = jsonQuiz.getJSONArray("Question");
                JSONArray tempArray = new JSONArray();
                int quesLength = arQuestion.length();

                for (int i = 0; i < max_ques; i++) {
                    int qNumber = QuizConst.quizQuestions.get(i).getQnumber();
                    for (int j=0;j< quesLength;j++){
                        JSONObject jsonObj = arQuestion.getJSONObject(j);
                        if(jsonObj.getInt("number") == qNumber){
                            tempArray.put(jsonObj);
                            break;

                        }
                    }

                }
                // The same object as jsonQuiz, so putting the array here changes
                // jsonCurrentQuizData in place.
                JSONObject jsonModified = jsonCurrentQuizData.get("Quiz") instanceof JSONObject ? (JSONObject)jsonCurrentQuizData.get("Quiz") : null;
                jsonModified.put("Question",tempArray);


            }catch (Exception e){e.printStackTrace();}
        }

        @Override
        protected void onPostExecute(QuizQuestions questions) {
            super.onPostExecute(questions);
            pdLoader.dismiss();
            // When the topic list has exactly one entry, this screen finishes so the question
            // screen opens in its place.
            if(topicList != null && topicList.size() == 1){
                finish();
            }
            if (questions != null)
                startFirstQuestion(questions);
        }

    }

    //endregion ASYNC TASK

    //region ADAPTER CLASSES

    private class TopicAdapter extends BaseAdapter {

        private ArrayList<QuizIndexItem> sl;
        private LayoutInflater inflater;
        private AbsListView.LayoutParams mItemParam;
        private int fontSize;
        private Bitmap topicCellBitmap;

        public TopicAdapter(ArrayList<QuizIndexItem> ar) {
            sl = ar;
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            mItemParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, PapyrusConst.layoutHeights.getMenuComponenentItemHeight());

            setMenuTVWidth();
            // Tablets use 18 on extra-high resolution and 25 otherwise; phones use 15.
            if(PapyrusConst.IS_TABLET){
                fontSize = (PapyrusConst.IS_EXTRA_HIGH_RESOLUTION ? 18 : 25);
            }else{
                fontSize = 15;
            }
            if (!quizProperties.topicCellBackground.startsWith("#")) {
                Bundle imageDimension = new Bundle();

                // topicCellBitmap is never assigned, so a non-color background with no parsed
                // color gets #cccccc.
                if (topicCellBitmap == null && menuItembgColor == 0) {
                    menuItembgColor = Color.parseColor("#cccccc");
                }
            }
        }

        @Override
        public int getCount() {
            return sl.size();
        }

        /**
         * The click handler works from the position alone, so no item or id is supplied.
         */
        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {

            // Recycled rows are reused; only new rows are inflated.
            if (view == null)
                view = inflater.inflate(R.layout.qz01item, null);

            PTextView txtCaption = (PTextView) view.findViewById(R.id.tvCaption);
            final ImageView ivItemBG = (ImageView) view.findViewById(R.id.ivItemBG);
            FrameLayout fl = (FrameLayout) view.findViewById(R.id.falternateColors);
            // The alternating overlay appears on odd rows only: row 0 hides it, row 1 shows it.
            fl.setVisibility((position % 2 == 0) ? View.GONE : View.VISIBLE);

            // The solid color sits behind the cell image, so it shows until the image loads or if
            // loading fails.
            ivItemBG.setBackgroundColor(menuItembgColor);
            glideLib = new GlideLib(mContext);
            glideLib.setTitleImgUrl(quizProperties.topicCellBackground);
            glideLib.loadImageInto(ivItemBG, new GlideListener() {
                @Override
                public void onLoadingComplete(Bitmap bitmap, int dWidth, int dHeight) {
                    if(bitmap != null && ! bitmap.isRecycled())
                        ivItemBG.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingFailed(GlideException e, Object o, Target<Bitmap> target, boolean b, ImageView view) {

                }
                @Override
                public void onLoadingStarted() {

                }
            });

            // Caption text is fitted to menuTextWidth, and its color comes from ButtonTextColor.
            TextUtils.setTVValue(txtCaption, sl.get(position).caption, menuTextWidth);
            txtCaption.setTextColor(quizProperties.buttonTextColor);
            txtCaption.setTextSize(fontSize);

            view.setLayoutParams(mItemParam);

            return view;
        }

    }

    //endregion ADAPTER CLASSES

}
