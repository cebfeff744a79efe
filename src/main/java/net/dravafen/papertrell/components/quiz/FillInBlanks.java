/*
 * Grades a fill-in-the-blanks question shown in a WebView. The question HTML is loaded with a
 * JavaScript function placed in front of it. getResults asks the page to run that function, and
 * the page calls back into JSInterface with each input's id and value, joined by the two separator
 * constants. The callback moves to the UI thread and validates the string. Each field id is
 * matched against an option's answerId, any of that option's '|'-separated answers is accepted
 * ignoring case, currentScore is set, and the result is recorded through QuizUtils before the
 * listener is notified.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizQuestions;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FillInBlanks {
    // / <summary>
    // / The mp wv question.
    // / </summary>
    private WebView wvQuestion;

    // / <summary>
    // / The mp context.
    // / </summary>
    private Context mContext;
    
    /**
     * Score from the last validation, from 0 to 1; it is fractional only when allowFractionalScore
     * is set, otherwise it is exactly 0 or 1.
     */
    private float currentScore;

    private QuizQuestions currentQuestion;

    // / <summary>
    // / The m n current question position.
    // / </summary>
    private int position;

    private FillInBlanksListener fillInListener;
    
    private QuizProperties quizProperties;
    
    /**
     * Ends one field entry in the string the page sends back; it must match the ':`' literal
     * written inside jsScript.
     */
    public static final String SPLIT_CHARS = ":`";
    /**
     * Separates a field id from its value within one entry, as in "b1`*Paris"; it must match the
     * literal inside jsScript.
     */
    public static final String NAME_VALUE_SPLIT_CHARS = "`*";
    // JAVA SCRIPT FUNCTION
    private static final String jsScript = "<script type='text/javascript'>function getUserEnteredValue(isSkipped) {var jsonData = {'firstName': 'name'};var inputFields =document.getElementsByTagName('input');var userEnteredValue ='';for (var i =0; i <inputFields.length; i++) {userEnteredValue += inputFields[i].id +'`*' + (isSkipped?'':inputFields[i].value) +':`';}JSInterface.getTextvalue(userEnteredValue)}</script>";
    
    /**
     * Maps each field id to its trimmed entered value; it is rebuilt on every validation and
     * handed to QuizUtils with the result.
     */
    private HashMap<String, String> mapTextFieldValues = null;
    
    /**
     * Holds an "ids" array of per-field results; if no check has run yet, addSelectedOptions
     * creates it as an empty object.
     */
    private JSONObject jsIds;

    private String rightAnswer = "";
    
    public FillInBlanks(Context context, WebView wvQuestion, QuizQuestions currentQuestion, FillInBlanksListener fillInListener) {
    	this.wvQuestion = wvQuestion;
    	this.mContext = context;
    	this.fillInListener = fillInListener;
    	quizProperties = QuizConst.quizCommonProperties;
    	
        jsInterface = new JSInterface();
        // The name "JSInterface" must match the object that jsScript calls, and it is registered
        // before the first load so the page can reach it.
        wvQuestion.addJavascriptInterface(jsInterface, "JSInterface");
        loadQuestion(currentQuestion);
    }
    
    public void loadQuestion(QuizQuestions currentQuestion) {
		this.currentQuestion = currentQuestion;
		// The position is read from QZ01 when the question loads, not when it is graded.
		position = QZ01.currentQuestionPosition;
		// Putting jsScript in front of the title HTML defines getUserEnteredValue in the page; the
		// base URL taken from the quiz XML path lets relative resources resolve.
		wvQuestion.loadDataWithBaseURL(FileUtils.getContentPath(mContext, QZ01.xmlUrl),
			 	  jsScript+currentQuestion.getQtitle(), "text/html", null, null);
	}
    
    private JSInterface jsInterface;
    public class JSInterface{
    	@JavascriptInterface
    	public void getTextvalue(final String userEnteredValue){
        	Utils.Logd("comes here "+userEnteredValue, "quiz type");
        	((Activity)mContext).runOnUiThread(new Runnable() {            
        	    @Override
        	    public void run() {
        	        validateAnswer(userEnteredValue);
        	    }
        	});   
    	}
    }
    
    private void callJavascriptOnEnterclicked(boolean isSkipped){
    	// When isSkipped is true the script sends every id with an empty value, so each field is
    	// graded as blank.
    	wvQuestion.loadUrl("javascript:getUserEnteredValue("+isSkipped+");");
    }
    
    /**
     * If the field count differs from the option count, the values are only recorded and the
     * answer stays marked wrong with a score of 0. A trailing ':`' leaves no empty last
     * element, because String.split drops trailing empties. Any parse failure is printed, and then
     * no result is stored and the listener is not notified.
     */
    private void validateAnswer(String value){
    	mapTextFieldValues = new HashMap<String, String>();
    	try {
    		String [] valuearray = value.split(SPLIT_CHARS);
        	boolean isAnswerCorrect = false;
        	
        	if(currentQuestion.getOptionsList().size() != valuearray.length) {
        		currentScore = 0;
        		setTextFieldValues(valuearray);
        	} else
        		isAnswerCorrect = checkCurrentAnswer(valuearray); 
        	
        	addSelectedOptions(isAnswerCorrect,value);
    		
		} catch (Exception e) {
			
			e.printStackTrace();
		}
    }
    
    private void setTextFieldValues(String [] valuearray){
    	for(int i=0; i < valuearray.length; i++){

			String txtFieldNameValue = valuearray[i];
			
			// For "b1`*Paris" this gives the name "b1" and the value "Paris"; an entry with no
			// separator makes indexOf return -1, substring throws, and validateAnswer catches it.
			String txtFieldName = txtFieldNameValue.substring(0, txtFieldNameValue.indexOf(NAME_VALUE_SPLIT_CHARS)).trim();
			String txtFieldValue = txtFieldNameValue.substring(txtFieldNameValue.indexOf(NAME_VALUE_SPLIT_CHARS) + NAME_VALUE_SPLIT_CHARS.length()).trim();
			
			mapTextFieldValues.put(txtFieldName, txtFieldValue);
		}
    }
    
    private void addSelectedOptions(boolean isAnswerCorrect,String userEnteredAnswer){
    	String qText = currentQuestion.getQtitle();
    	if(jsIds == null)
			jsIds = new JSONObject();
		
		// The record carries the per-field JSON, the raw entered string and currentScore, together
		// with the id-to-value map.
		QuizUtils.addUserSelectedData(new UserSelectedData(isAnswerCorrect,
				position, qText,jsIds.toString(),
				"QuestionType-FillInTheBlanks",currentQuestion.getOptionsList() , userEnteredAnswer,currentScore,null),
				null, currentQuestion.getQnumber(),mapTextFieldValues, currentQuestion.getQIndex());
		
		// The listener fires only after the result is stored, so its handler can read it.
		fillInListener.onFillInScoreCalculated();
    }
    
    private boolean checkCurrentAnswer(String [] valuearray){
    	/*
    	 * JSON array of per-field results
    	 * */
    	jsIds = new JSONObject();
		JSONArray interactionsArray = new JSONArray();
		
    	Boolean [] ratingArr =new Boolean[valuearray.length];
    	currentScore = 0;
    	boolean isAnswerCorrect = true;
    	
    	float correctAnswerCount = 0;
		for(int k=0; k < valuearray.length ;k++){

			String txtFieldNameValue = valuearray[k];
			String txtFieldName = txtFieldNameValue.substring(0, txtFieldNameValue.indexOf(NAME_VALUE_SPLIT_CHARS)).trim();
			String txtFieldValue = txtFieldNameValue.substring(txtFieldNameValue.indexOf(NAME_VALUE_SPLIT_CHARS) + NAME_VALUE_SPLIT_CHARS.length()).trim();
			Utils.Logd("txtFieldName !"+txtFieldName+"! txtFieldValue  !"+txtFieldValue+"!", "logquizv");
			mapTextFieldValues.put(txtFieldName, txtFieldValue);
			
			// Each option's first property map supplies answerId and answer. A field with no
			// matching answerId is neither counted correct nor marks the answer wrong, but it
			// still counts in the score divisor.
			for(int j = 0; j<currentQuestion.getOptionsList().size();j++){
				HashMap<String, String> dat = currentQuestion.getOptionsList()
				.get(j).propertylist.get(0);
				
				if(isValueEqual(dat.get("answerId"), txtFieldName)){
					// Alternatives are separated by '|', so "colour|color" accepts either
					// spelling, trimmed and compared ignoring case.
					String [] answerarr = dat.get("answer").split("\\|");
					boolean isValueContains = false;
					JSONObject jsUserSelectedAnswer = new JSONObject();
					try {
						jsUserSelectedAnswer.put("id", txtFieldName);
						jsUserSelectedAnswer.put("userAnswer", txtFieldValue.trim());
						jsUserSelectedAnswer.put("rightAnswer", dat.get("answer"));
					} catch (JSONException e) {

					}
					
					for(int i=0 ; i< answerarr.length; i++){
						if(isValueEqual(answerarr[i].trim(), txtFieldValue.trim())){
							isValueContains = true;
							break;
						}
					}

					try {
						jsUserSelectedAnswer.put("correct", isValueContains);
						interactionsArray.put(jsUserSelectedAnswer);
					} catch (JSONException e) {
						
					}
					
					if(!isValueContains) {
						ratingArr[k] =false;
						isAnswerCorrect = false;
					} else {
						correctAnswerCount++;
						ratingArr[k]=true;
					}
				}
			}
		}
		try {
			jsIds.put("ids", interactionsArray);
		} catch (Exception e1) {
		}
		
		// correctAnswerCount is a float, so the division keeps its fraction: with 3 fields and 2
		// correct the score is about 0.667, while the all-or-nothing branch gives 0.
		if(quizProperties.allowFractionalScore){
			currentScore = correctAnswerCount/valuearray.length;
			Utils.Logd("score", "score"+currentScore);
		}
		else{
			if(correctAnswerCount == valuearray.length)
				currentScore = (float) 1;
			else
				currentScore =(float) 0;
		}

		return isAnswerCorrect;
    }
    
    /**
     * A null value, such as an option missing answerId, throws NullPointerException here, which
     * validateAnswer catches.
     */
    private boolean isValueEqual(String value, String answerId){
		return value.equalsIgnoreCase(answerId);
	}
        
    // / <summary>
    // / Gets the results.
    // / </summary>
    public void getResults(boolean isSkipped) {
		ArrayList<QuizOptionData> optionsList = currentQuestion.getOptionsList(); 
		// Builds the expected answers in the same "id`*answer:`" format the page sends back.
		for(int k=0; k < optionsList.size(); k++){
			rightAnswer = rightAnswer + optionsList.get(k).propertylist.get(0).get("answerId") 
					+ "`*" + optionsList.get(k).propertylist.get(0).get("answer")+":`";
		}
		// Grading is asynchronous: the page later calls getTextvalue, and the listener is notified
		// after that on the UI thread.
		callJavascriptOnEnterclicked(isSkipped);
    }

    interface FillInBlanksListener {

		void onFillInScoreCalculated();
	}
}
