/*
 * Activity that shows the quiz outcome. It counts correct answers from QZ01.userSelectedList and
 * shows "correct out of total" with the time taken passed in the intent, then renders a result
 * page in a WebView. onCreate runs the steps in a fixed order: setBaseUrl picks the template path,
 * and bindResult counts correct answers. calculateScore then writes the percentage score and grade
 * bands into QZ01.jsonCurrentQuizData, and loadCustomResult embeds that JSON in the page script.
 * Grade image paths are made relative to the template's folder by probing the SD card.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizResult extends Activity{

	/**
	 * Number of correct answers, filled by bindResult and used by calculateScore.
	 */
	private int counter = 0;
	/**
	 * Score scale; the obtained score is a percentage of this.
	 */
	private int totalScoreValue = 100;
	private float obtainedScore;
	private Context mContext;
	private ArrayList<UserSelectedData> userSelectedDataList;
	private PTextView txtScore;
	private PTextView txtTimer;
	private String TotTimeTaken;
	private LinearLayout llContainer;
	private QuizProperties quizProperties;
	private ImageView ivquizGrade;
	private WebView wvResults;
	private String jsonQuiz = "";
	private int totalScore;

	private String baseUrlXMLPath = null;
	private int gradePosition;
	private String scoreText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		// A restored instance closes at once instead of rebuilding the result.
		if (savedInstanceState != null) {
			this.finish( );
			return;
		}
		quizProperties = QuizConst.quizCommonProperties;
		setContentView( R.layout.quizanswers );
		DisplayUtils.setScreenConfiguration( this );

		mContext = this;
		userSelectedDataList = QZ01.userSelectedList;

		// The time-taken text arrives preformatted under the key TotalTaken; the intent must carry
		// extras.
		TotTimeTaken = getIntent( ).getExtras( ).getString( "TotalTaken" );
		ivquizGrade = (ImageView) findViewById( R.id.ivquizGrade );
		txtScore = (PTextView) findViewById( R.id.txtScore );
		txtTimer = (PTextView) findViewById( R.id.txtTimer );
		txtTimer.setText( mContext.getResources( ).getString( R.string.str_timetaken ) + TotTimeTaken );

		llContainer = (LinearLayout) findViewById( R.id.llContainer );
		wvResults = (WebView) findViewById( R.id.wvResults );
		configUI( );

		// setBaseUrl must come before calculateScore, whose grade-image probing reads
		// baseUrlXMLPath, and bindResult must come before it to fill counter.
		setBaseUrl( );
		bindResult( );

		// Score failures are only printed, so the page still loads with whatever grade data was
		// written.
		try {
			calculateScore( );
		} catch (Exception e) {
			e.printStackTrace( );
		}
		wvResults.setBackgroundColor( Color.TRANSPARENT );
		// Runs last so the JSON it embeds already holds totalScore and Grade.
		loadCustomResult( );
	}

	private void setBaseUrl() {
		if (quizProperties != null) {
			quizProperties = QuizConst.quizCommonProperties;

		}
		// The default template uses QZ01.xmlUrl as its base; a custom one uses its own path.
		if (quizProperties.isDefaultTemplate) {
			baseUrlXMLPath = QZ01.xmlUrl;
		} else {
			baseUrlXMLPath = quizProperties.resultTemplate;
		}
	}

	private void loadCustomResult() {
		try {
			// The JSON is percent-escaped so it fits inside the double-quoted script string
			// without its quotes ending it.
			QZ01.jsonCurrentQuizData.getJSONObject( "Quiz" ).put( "noOfCorrectAnswers", this.totalScore );
			jsonQuiz = TextUtils.stringByAddingPercentEscapesUsingEncoding( QZ01.jsonCurrentQuizData.toString( ), "UTF-8" );
		} catch (Exception e) {
			e.printStackTrace( );
		}

		String strJSFiles = "<script type='text/javascript'>" + "var jsonQuizResults=\"" + jsonQuiz + "\";" + "var scorebg='file:///android_asset/quiz/result_star.png';" + "</script>";

		String defaultHtmlXMLData = "";

		// The default template is read from the app's assets, a custom one from the SD card.
		if (quizProperties.isDefaultTemplate) {
			defaultHtmlXMLData = TextUtils.getStringData( getAssets( ), quizProperties.resultTemplate );
		} else {
			defaultHtmlXMLData = TextUtils.getStringData( FileUtils.getSDCardPathOf( quizProperties.resultTemplate ) );
		}

		String htmlToLoad = "<html><head>" + strJSFiles + defaultHtmlXMLData + "</head></html>";
		wvResults.getSettings( ).setJavaScriptEnabled( true );
		// Setting a WebChromeClient lets the page's alert() dialogs show; WebView ignores them
		// without one.
		wvResults.setWebChromeClient( new


		WebChromeClient( ) {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert( view, url, message, result );
			}
		} );

		String baseUrl = FileUtils.getContentPath( mContext, baseUrlXMLPath );
		// The base URL lets relative links in the template resolve against its folder.
		wvResults.loadDataWithBaseURL( baseUrl, htmlToLoad, "text/html", null, null );
	}

	private void configUI() {
		int margin = 0;
		if (PapyrusConst.IS_TABLET) {
			txtScore.getLayoutParams( ).height = 250;
			txtScore.getLayoutParams( ).width = 250;

			txtScore.setTextSize( 38f );
			txtTimer.setTextSize( 30f );
			margin = 2;
		} else {
			txtScore.getLayoutParams( ).height = 200;
			txtScore.getLayoutParams( ).width = 200;

			txtScore.setTextSize( 20f );
			txtTimer.setTextSize( 18f );
		}
		LinearLayout.LayoutParams lpview = (LinearLayout.LayoutParams) findViewById( R.id.rellayoutResult ).getLayoutParams( );
		lpview.setMargins( margin, margin, margin, margin );
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged( newConfig );
		boolean allowScreenRotation = PapyrusConst.ALLOW_SCREEN_ROTATION;
	};

	private void calculateScore() throws Exception {
		// Percentage of questions answered correctly; e.g. 6 of 8 gives 100 / 8 * 6 = 75.0. With
		// an empty list, float division gives a non-finite value rather than an exception.
		obtainedScore = ((float) totalScoreValue / userSelectedDataList.size( )) * counter;
		Utils.Logd( "obtained score" + obtainedScore, "log score" );
		Utils.Logd( "size of the list" + QuizConst.quizResultsProperties.size( ), "log score" );
		JSONObject jsonQuizData = QZ01.jsonCurrentQuizData.getJSONObject( "Quiz" );
		int gradePercent = 0, argGradeStartPer = 0;
		String gradeImage = null;
		JSONArray gradeArray = new JSONArray( );
		jsonQuizData.put( "totalScore", this.obtainedScore );
		jsonQuizData.put( "Grade", gradeArray );
		boolean isGradePosFound = false;
		String gradeImagePosition = null;
		// Each band from quizResultsProperties is copied into the Grade array; gradePosition is
		// the first band whose end percent is at least the score, e.g. bands ending at 40, 70 and
		// 100 give index 2 for 75.
		for (int i = 0; i < QuizConst.quizResultsProperties.size( ); i++) {
			argGradeStartPer = Integer.parseInt( QuizConst.quizResultsProperties.get( i ).get( 0 ).get( "GradeStartPercent" ) );
			gradePercent = Integer.parseInt( QuizConst.quizResultsProperties.get( i ).get( 0 ).get( "GradeEndPercent" ) );
			gradeImage = QuizConst.quizResultsProperties.get( i ).get( 0 ).get( "GradeImage" );

			// The ../ prefix is worked out once, from the first grade image, and applied to every
			// band.
			if (gradeImagePosition == null)
				gradeImagePosition = addDotSlashIfNotExists( gradeImage );

			gradeImage = gradeImagePosition + gradeImage;
			JSONObject gradeObjects = new JSONObject( );
			gradeObjects.put( "GradeStartPercent", argGradeStartPer );
			gradeObjects.put( "GradeImage", gradeImage );
			gradeObjects.put( "GradeEndPercent", gradePercent );
			gradeArray.put( gradeObjects );
			// After a match, the loop keeps going only to add the remaining bands.
			if (isGradePosFound) {
				continue;
			}
			if ((obtainedScore <= gradePercent)) {

				isGradePosFound = true;
				gradePosition = i;
				Utils.Logd( "gradePosition" + gradePosition, "log score" );
			}
		}
		Utils.Logd( "gradePosition" + gradePosition, "log score" );
	}

	private String addDotSlashIfNotExists(String relativePath) {

		String baseUrl = FileUtils.getSDCardPathOf( baseUrlXMLPath );
		String gradeImagePosition = "";
		// Drops one trailing path segment per pass, up to five times, and stops when relativePath
		// exists under the current folder; each miss adds one "../", so a hit in the second pass
		// gives "../" and no hit gives five.
		for (int i = 0; i < 5; i++) {
			int lastIdxOfSlash = baseUrl.lastIndexOf( "/" );
			baseUrl = baseUrl.substring( 0, lastIdxOfSlash );

			File gradeImageFile = new File( baseUrl + File.separator + relativePath );

			boolean fileExists = gradeImageFile.isFile( );

			if (fileExists)
				break;
			else
				gradeImagePosition += "../";
		}
		return gradeImagePosition;
	}

	private void bindResult() {
		int totalSize = userSelectedDataList.size( );
		for (int i = 0; i < totalSize; i++) {
			if (userSelectedDataList.get( i ).isCorrect) {
				counter++;
			}
		}
		this.totalScore = counter;
		// e.g. 6 correct of 8 renders as a large 6, a small "out of" and a large 8.
		scoreText = "<big>" + counter + "</big><small> out of </small><big>" + totalSize + "</big>";
		txtScore.setText( Html.fromHtml( scoreText ) );

	}

	private void setGradeImage() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy( );
	}

}
