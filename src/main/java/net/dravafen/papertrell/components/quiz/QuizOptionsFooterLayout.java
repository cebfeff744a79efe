/*
 * Builds the quiz footer: it inflates a layout with a timer, a question counter, Enter and Skip
 * buttons and a row of numbered option buttons, and reports clicks to a QuizOptionsLayoutListener.
 * goToQuestion rebuilds the option row for each question and resets the selection. onOptionClicked
 * tracks single or multiple selection and makes Enter active once something is picked. A
 * java.util.Timer calls run every second; run formats the time since the static startTime and
 * hands it to mHandler, which sets the timer text. startTime, the per-question start and end times
 * and enterButton are static, so every instance shares them.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.Utils;

public class QuizOptionsFooterLayout extends LinearLayout implements Runnable, View.OnTouchListener {

	/**
	 * -1 means not yet set; only the first footer constructed records it, so later footers keep
	 * counting from that first start.
	 */
	public static long startTime = -1;
	/**
	 * Set by goToQuestion and by Enter/Skip clicks; getCurrentQTimeTaken reads their difference.
	 */
	private static long currQStartTime, currQEndTime;

	/**
	 * Static, so each new footer's init replaces it with its own inflated button.
	 */
	public static PButton enterButton;

	private PButton btnSkip;

	private final int BTN_ENTER = 0;
	private final int BTN_SKIP = 1;

	private Context mContext;

	private PTextView txtTimer;
	private PTextView txtQuestionCount;

	private LinearLayout llOptionsHolder;

	private LinearLayout llOptionContent;
	private Button prevOptionView;
	/**
	 * Selected option buttons keyed by view id in multi-select mode; whether it is empty decides
	 * whether Enter stays active.
	 */
	private HashMap<Integer, Button> mapSelectedViews = new HashMap<Integer, Button>();

	private QuizOptionsLayoutListener optionsFooterListener;
	private LinearLayout llfooterView;

	private Timer myTimer;
	private ImageView ivFooterBG;

	private QuizProperties quizProperties;

	private String currQuestionType;
	private boolean allowMultiSelect;

	private final int BUTTON_STATE_ACTIVE = 3;
	private final int BUTTON_STATE_INACTIVE = 4;
	private ArrayList<QuizOptionData> arrQuizOptions;
	/**
	 * Option buttons are kept across goToQuestion calls and reused by list index instead of being
	 * recreated.
	 */
	private ArrayList<PButton> arrItmes = new ArrayList<PButton>();
	private int optionWidth;
	private int noOfOptions;
	/**
	 * Gap in pixels left of each option button; the width calculation also counts it once more for
	 * the right edge.
	 */
	private int optionLeftMargin = 15;

	private static final int ACTIVTE_BTN_COLOR = Color.parseColor( "#000000" );
	private static final int IN_ACTIVTE_BTN_COLOR = Color.parseColor( "#ffffff" );

	public QuizOptionsFooterLayout(Context context, ArrayList<QuizOptionData> arrQuizOptions, QuizOptionsLayoutListener listener, boolean allowMultiSelect, String currQuestionType) {
		super( context );
		mContext = context;
		optionsFooterListener = listener;
		if (startTime == -1)
			startTime = System.currentTimeMillis( );
		// init must run first, because initListener and goToQuestion use the views and the Timer
		// it creates.
		init( );
		initListener( );
		this.goToQuestion( arrQuizOptions, allowMultiSelect, currQuestionType );

	}

	public void goToQuestion(ArrayList<QuizOptionData> arrQuizOptions, boolean allowMultiSelect, String currQuestionType) {
		// Resets the previous question's multi-select state; views are removed here, but the
		// buttons stay in arrItmes for reuse.
		mapSelectedViews.clear( );
		llOptionContent.setVisibility( View.VISIBLE );
		llOptionContent.removeAllViews( );
		this.arrQuizOptions = arrQuizOptions;
		this.allowMultiSelect = allowMultiSelect;
		this.currQuestionType = currQuestionType;

		// Enter starts inactive until an option is chosen; fill-in-the-blanks questions get no
		// option buttons and an Enter that is active at once.
		this.setEnterButtonState( BUTTON_STATE_INACTIVE );
		if (!currQuestionType.equalsIgnoreCase( "QuestionType-FillInTheBlanks" )) {
			// One less than the entry count; e.g. 5 entries give 4 width slots in
			// calculateOptionViewWidth.
			noOfOptions = arrQuizOptions.size( ) - 1;

			createOptionViews( );
		} else {
			this.setEnterButtonState( BUTTON_STATE_ACTIVE );
		}
		// Start of this question's timing window, closed by an Enter or Skip click.
		currQStartTime = System.currentTimeMillis( );
	}

	public void hideOptions() {
		llOptionContent.setVisibility( View.INVISIBLE );
	}

	// ** initialize the listener
	private void initListener() {

		enterButton.setId( BTN_ENTER );
		btnSkip.setId( BTN_SKIP );
		enterButton.setOnClickListener( onBtnClicked );
		btnSkip.setOnClickListener( onBtnClicked );

		// First tick at once, then every 1000 ms on the Timer's own thread, which is why run posts
		// to mHandler instead of touching the view.
		myTimer.schedule( new TimerTask( ) {
			public void run() {
				TimerMethod( );
			}
		}, 0, 1000 );
	}

	@SuppressWarnings("unused")
	private void configUI() {
	}

	private void TimerMethod() {
		this.run( );
	}

	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		llfooterView = (LinearLayout) layoutInflater.inflate( R.layout.quizoptionsfooter, null );
		quizProperties = QuizConst.quizCommonProperties;
		myTimer = new Timer( );
		ivFooterBG = (ImageView) llfooterView.findViewById( R.id.ivFooter );
		txtQuestionCount = (PTextView) llfooterView.findViewById( R.id.tvQuestionCount );
		llOptionsHolder = (LinearLayout) llfooterView.findViewById( R.id.llOptionsHolder );
		enterButton = (PButton) llfooterView.findViewById( R.id.btnEnter );
		txtTimer = (PTextView) llfooterView.findViewById( R.id.tvTimer );
		btnSkip = (PButton) llfooterView.findViewById( R.id.btnSkip );

		if (!quizProperties.showTimer) {
			txtTimer.setVisibility( View.INVISIBLE );
		}

		enterButton.setTypeFace( 10 );
		btnSkip.setTypeFace( 10 );
		llOptionContent = (LinearLayout) llfooterView.findViewById( R.id.frmOptionNo );

		if (!PapyrusConst.IS_TABLET) {
			txtQuestionCount.setTextSize( 15 );
			txtTimer.setTextSize( 15 );
			txtQuestionCount.setPadding( 5, 5, 5, 5 );
			txtTimer.setPadding( 5, 5, 5, 5 );

			btnSkip.setTextSize( 15 );
			enterButton.setTextSize( 15 );
		}
		this.addView( llfooterView );

	}

	public void calculateOptionViewWidth() {
		// The noOfOptions check keeps the division below from dividing by zero; when it fails, the
		// previous optionWidth stays.
		if (arrQuizOptions != null && noOfOptions != 0) {
			DisplayUtils.setCurrentScreenDimension( mContext );
			int minViewWidth = MathUtils.getRatioOf( DisplayUtils.CURRENT_DISPLAY_WIDTH, 75, 480 );
			// Splits the screen width among the options after one margin per option plus one
			// trailing margin; e.g. 1080 px with 4 options and margin 15 gives (1080 - 60 - 15) /
			// 4 = 251.
			this.optionWidth = (DisplayUtils.CURRENT_DISPLAY_WIDTH - (noOfOptions * optionLeftMargin) - optionLeftMargin) / noOfOptions;

			// Options that would be narrower than the minimum are widened to it, and the row
			// slides in from the left.
			if (optionWidth < minViewWidth) {
				optionWidth = minViewWidth;
				Animation animationSlideIn = AnimationUtils.loadAnimation( mContext, android.R.anim.slide_in_left );
				animationSlideIn.setInterpolator( new AccelerateDecelerateInterpolator( ) );
				animationSlideIn.setFillAfter( true );
				llOptionContent.setAnimation( animationSlideIn );
				llOptionContent.startAnimation( animationSlideIn );
			}

			// Resizes reused buttons too, since they may still hold a width from an earlier
			// question.
			for (int i = 0; i < arrItmes.size( ); i++) {
				arrItmes.get( i ).setWidth( optionWidth );
			}
		}
	}

	private void createOptionViews() {
		calculateOptionViewWidth( );
		for (int i = 0; i < arrQuizOptions.size( ); i++) {
			QuizOptionData itemAtIndex = arrQuizOptions.get( i );
			// Entries flagged isQuestion get no button.
			if (!itemAtIndex.isQuestion) {
				PButton btn = null;
				// Reuses the button at the same list index when one exists; a new button gets its
				// font and text size only once, when it is created.
				if (arrItmes.size( ) > i) {
					btn = arrItmes.get( i );
					Utils.Logd( "quiz reusing button", "quiz reusing button" );
				} else {
					btn = new PButton( mContext );
					arrItmes.add( btn );

					btn.setTypeFace( 10 );
					btn.setTextSize( 24f );
				}
				// Ids start at -1 for index 0 so onOptionClicked can find the button; that lookup
				// searches only llOptionContent, so the ids 0 and 1 used by Enter and Skip are not
				// found there.
				btn.setId( i - 1 );
				btn.setText( itemAtIndex.propertylist.get( 0 ).get( "Number" ) );
				btn.setPadding( 5, 5, 5, 5 );
				btn.setWidth( optionWidth );
				setOptionButtonState( btn, BUTTON_STATE_INACTIVE );

				btn.setOnClickListener( this.onOptionsSelected );
				llOptionContent.addView( btn );

				// Layout params exist only after addView, which is why the margins are set after
				// the button is added.
				LinearLayout.LayoutParams lpview = (LinearLayout.LayoutParams) btn.getLayoutParams( );
				lpview.setMargins( optionLeftMargin, 10, 0, 10 );
				btn.setLayoutParams( lpview );

			}
		}
	}

	public void setQuestionCount(int quiCounter, int noOfQ) {
		txtQuestionCount.setText( quiCounter + "/" + noOfQ );
	}

	private OnClickListener onBtnClicked = new OnClickListener( ) {

		@Override
		public void onClick(View v) {
			if (optionsFooterListener != null) {
				switch (v.getId( )) {
				case BTN_ENTER:
					// End time is stamped before the listener runs, so the listener can already
					// read getCurrentQTimeTaken.
					currQEndTime = System.currentTimeMillis( );
					optionsFooterListener.onEnterClicked( );
					break;
				case BTN_SKIP:
					currQEndTime = System.currentTimeMillis( );
					optionsFooterListener.onSkipClicked( );
					break;
				default:
					break;
				}
			}

		}
	};

	public void setEnterButtonState(int state) {
		// Values other than the two button-state constants leave Enter unchanged.
		switch (state) {
		case BUTTON_STATE_ACTIVE:
			enterButton.setBackgroundResource( R.drawable.enterbtn_active );

			enterButton.setTextColor( Color.parseColor( "#ffffff" ) );
			break;

		case BUTTON_STATE_INACTIVE:
			enterButton.setBackgroundResource( R.drawable.enterbtn_normal );
			enterButton.setTextColor( Color.parseColor( "#BD8794" ) );
			break;
		}
	}

	private OnClickListener onOptionsSelected = new OnClickListener( ) {

		@Override
		public void onClick(View v) {
			// The listener hears the raw click first; then local selection state is updated and
			// onOptionSelected or onOptionDeselected follows.
			if (optionsFooterListener != null)
				optionsFooterListener.onOptionClicked( v.getId( ) );
			onOptionClicked( v.getId( ) );
		}
	};

	public void onOptionClicked(int id) {
		Button btn = (Button) llOptionContent.findViewById( id );

		// Returns without any change when the id matches no view inside the option row.
		if (btn == null)
			return;

		int btnId = btn.getId( );
		// Multi-select toggles: a second click on a selected button deselects it, and Enter goes
		// back to inactive when the last selection is removed.
		if (allowMultiSelect) {
			if (mapSelectedViews.containsKey( btnId )) {
				setOptionButtonState( btn, BUTTON_STATE_INACTIVE );
				mapSelectedViews.remove( btnId );
				// The Boolean tag mirrors the selection so onTouch can restore the right look
				// after a press.
				btn.setTag( false );
				if (mapSelectedViews.size( ) <= 0) {
					setEnterButtonState( BUTTON_STATE_INACTIVE );
				}
				if (optionsFooterListener != null)
					optionsFooterListener.onOptionDeselected( btnId );
			} else {

				btn.setTag( true );
				if (optionsFooterListener != null)
					optionsFooterListener.onOptionSelected( btnId, allowMultiSelect );
				mapSelectedViews.put( btnId, btn );
				setEnterButtonState( BUTTON_STATE_ACTIVE );
				setOptionButtonState( btn, BUTTON_STATE_ACTIVE );
			}
		} else {
			if (optionsFooterListener != null)
				optionsFooterListener.onOptionSelected( btnId, allowMultiSelect );

			btn.setTag( true );
			// Single select: the previous button is drawn inactive first, so clicking the same
			// button again leaves it active.
			if (prevOptionView != null && !allowMultiSelect) {

				prevOptionView.setTag( false );
				setOptionButtonState( prevOptionView, BUTTON_STATE_INACTIVE );
			}
			setEnterButtonState( BUTTON_STATE_ACTIVE );
			setOptionButtonState( btn, BUTTON_STATE_ACTIVE );
			prevOptionView = btn;
		}

	}

	private void setOptionButtonState(Button button, int state) {
		switch (state) {
		case BUTTON_STATE_ACTIVE:
			button.setBackgroundResource( R.drawable.optionbtn_active );
			button.setTextColor( ACTIVTE_BTN_COLOR );
			break;

		case BUTTON_STATE_INACTIVE:
			button.setBackgroundResource( R.drawable.optionbtnnormal_selector );
			button.setTextColor( IN_ACTIVTE_BTN_COLOR );
			break;

		}

	}

	interface QuizOptionsLayoutListener {

		public void onOptionSelected(int btnId, boolean allowMultiSelect);

		public void onOptionDeselected(int btnId);

		public void onEnterClicked();

		public void onSkipClicked();

		public void onOptionClicked(int id);
	}

	@Override
	public void run() {
		// update the timer
		Message msg = new Message( );
		// Formats elapsed time as 00:MM:SS; hours stay 00 and minutes are not wrapped, e.g.
		// 3,725,000 ms gives s=3725, m=62, s=5 and "00:62:05".
		long millis = System.currentTimeMillis( ) - startTime;

		int s = (int) (millis / 1000);
		int m = s / 60;
		s = s % 60;

		String strHours, strMins, strSecs;
		strHours = "00";
		strMins = ((m >= 10) ? "" : "0") + m;
		strSecs = ((s >= 10) ? "" : "0") + s;
		msg.obj = strHours + ":" + strMins + ":" + strSecs;
		// Sent to mHandler because this runs on the Timer thread.
		mHandler.sendMessage( msg );
	}

	public String getTotalTime() {
		// Returns the last text written to the timer, so it can trail the real elapsed time by up
		// to one tick.
		return txtTimer.getText( ).toString( ).trim( );
	}

	public static int getTotTimeInSecs() {
		return (int) (System.currentTimeMillis( ) - startTime) / 1000;
	}

	public static int getCurrentQTimeTaken() {
		// Seconds between the last goToQuestion and the last Enter/Skip click, truncated; e.g. a
		// start of 10,000 ms and an end of 13,750 ms give 3.
		return (int) (currQEndTime - currQStartTime) / 1000;
	}

	public void onFinish() {
		// Cancelling stops further ticks; the field is nulled so a second call does nothing.
		if (myTimer != null) {
			myTimer.cancel( );
			myTimer.purge( );
			myTimer = null;
		}
	}

	public void onDestory() {
		arrItmes.clear( );
		if (this.arrQuizOptions != null) {
			// Clears the list object passed to goToQuestion, which the caller also holds.
			this.arrQuizOptions.clear( );
		}
	}

	// ** update timer text view at specific interval
	private Handler mHandler = new Handler( ) {
		public void handleMessage(Message msg) {

			String temp = (String) msg.obj;

			if (txtTimer != null) {
				txtTimer.setText( temp );
			}

		};

	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		PButton method_CAll = (PButton) v;
		Boolean tag = (Boolean) method_CAll.getTag( );
		int action = event.getAction( );

		// Down shows the pressed drawable; up and cancel restore active or inactive from the
		// Boolean tag, and a missing tag counts as inactive.
		switch (action) {
		case (MotionEvent.ACTION_DOWN):
			method_CAll.setBackgroundResource( R.drawable.btntouch_state );
			method_CAll.setTextColor( Color.BLACK );
			break;
		case (MotionEvent.ACTION_UP):
			if (tag != null && tag == true)
				this.setOptionButtonState( method_CAll, BUTTON_STATE_ACTIVE );
			else
				this.setOptionButtonState( method_CAll, BUTTON_STATE_INACTIVE );
			break;
		case (MotionEvent.ACTION_CANCEL):
			if (tag != null && tag == true)
				this.setOptionButtonState( method_CAll, BUTTON_STATE_ACTIVE );
			else
				this.setOptionButtonState( method_CAll, BUTTON_STATE_INACTIVE );
			// Cancel returns false at once, and up falls through to the final return false; any
			// other action, such as a move, returns true and is consumed.
			return false;

		default:
			return true;
		}
		return false;
	}

}
