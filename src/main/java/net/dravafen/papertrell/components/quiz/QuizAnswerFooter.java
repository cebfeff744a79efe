/*
 * Provides the quiz footer view: next and previous buttons, a timer text and a horizontally
 * scrolling row of numbered option buttons. showOptions replaces the row, and only for
 * single-select questions it builds a button for each option that is not marked as a question.
 * Each button is styled by comparing its Correct flag with the user's entered answer and
 * selection. Button clicks are passed to QuizAnswerFooterListener. init must run before
 * initListener and showOptions, because both use the views it finds.
 */
package net.dravafen.papertrell.components.quiz;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

import net.dravafen.papertrell.components.quiz.dataprocessor.QuizOptionData;
import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.MathUtils;
import net.dravafen.papertrell.utils.TextUtils;

public class QuizAnswerFooter extends LinearLayout
{
	private LinearLayout llFooterContent;
	private ImageView ivFooterBG;
	/**
	 * Buttons currently in the row, kept so calculateOptionViewWidth can resize them.
	 */
	private ArrayList<PButton> arrItmes = new ArrayList<PButton>();
	private ArrayList<QuizOptionData > arrQuizOptions;
	private LinearLayout llOptionContent;
	private QuizProperties quizProperties;
	private final static int STATE_SKIP = 1, STATE_WRONG = 2,STATE_CORRECT = 3,STATE_NORMAL = 4;
	private int optionWidth;
	private HorizontalScrollView hrsv;
	private QuizAnswerFooterListener quizanswrfooterlistener;
	private UserSelectedData userOption;
	private ImageButton btnNext, btnPrevious;
	private PTextView tvScore;
	private PTextView tvTimer;
    /**
     * Left margin in pixels for each option button, used both in the layout params and in the
     * width calculation.
     */
    private int optionLeftMargin = 15;
	private Context mContext;
	
	private OnClickListener NextClicked =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			quizanswrfooterlistener.onNextBtnClicked();
		}
	};

	private OnClickListener Previousclicked =new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			quizanswrfooterlistener.onPreviousBtnClicked();
		}
	};
	
	public QuizAnswerFooter(Context context,ArrayList<QuizOptionData > arrQuizOptions,QuizAnswerFooterListener listener,
			UserSelectedData userOption,String quizType) 
	{
		super(context);
		quizanswrfooterlistener=listener; 
		mContext = context;
		// Order matters: initListener and showOptions dereference views that init looks up.
		init();
		initListener();
		showOptions(arrQuizOptions, userOption, quizType);
	}
     
     
	
	
	public void showOptions(ArrayList<QuizOptionData> arrQuizOptions,UserSelectedData userOption,String quizType) {
		hrsv.setVisibility(View.VISIBLE);
		// Clearing first keeps old buttons from lingering; for other question types the row is
		// shown but left empty.
		arrItmes.clear();
		llOptionContent.removeAllViews();
		this.arrQuizOptions =arrQuizOptions;
		this.userOption = userOption;
		if(quizType.equalsIgnoreCase("QuestionType-SingleSelect")){
			createOptionViews();
		}
	}
	
	public void hideOptions() {
		// INVISIBLE keeps the row's space in the layout, unlike GONE.
		hrsv.setVisibility(INVISIBLE);
		
	}

	private void init() 
	{
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		llFooterContent = (LinearLayout) inflater.inflate(R.layout.quizanswerfooter, null);
		llOptionContent = (LinearLayout) llFooterContent.findViewById(R.id.frmOptionNo);
		ivFooterBG = (ImageView) llFooterContent.findViewById(R.id.ivFooter);
		quizProperties =QuizConst.quizCommonProperties;
        btnNext = (ImageButton) llFooterContent.findViewById(R.id.btnNext);
        btnPrevious = (ImageButton) llFooterContent.findViewById(R.id.btnPrevious);
        hrsv =(HorizontalScrollView) llFooterContent.findViewById(R.id.hsvOptions);
        tvTimer=(PTextView) llFooterContent.findViewById(R.id.tvTimer);
		addView(llFooterContent);	
	}
	
	public void calculateOptionViewWidth() {
		if(arrQuizOptions == null) 
			return;
		// Uses one fewer than the list size; with width 480, 5 entries and margin 15, (480 - 4*15
		// - 15) / 4 = 101 pixels per button.
		int optionCount = arrQuizOptions.size()-1;
		DisplayUtils.setCurrentScreenDimension(mContext);
		int cal = MathUtils.getRatioOf(DisplayUtils.CURRENT_DISPLAY_WIDTH, 75, 480);
		optionWidth = (DisplayUtils.CURRENT_DISPLAY_WIDTH - optionCount*optionLeftMargin - optionLeftMargin) / optionCount;
		// Below the minimum from MathUtils the minimum width is used instead, and the row slides
		// in from the left.
		if(optionWidth < cal ) {
			optionWidth = cal;
      /* Animates the show of the option row */
			Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
            animation.setFillAfter(true);
            llOptionContent.setAnimation(animation);
            llOptionContent.startAnimation(animation);
		}
		// Applies the new width to any buttons already created.
		for(int i = 0; i < arrItmes.size(); i++) {
			arrItmes.get(i).setWidth(optionWidth);
		}
	}
	
	private void createOptionViews() 
	{
		
		// The width is computed before the buttons are built, so each new button gets it.
		calculateOptionViewWidth();
		QuizOptionData data ;
		
		for(int i=0;i<arrQuizOptions.size();i++)
		{
			data = arrQuizOptions.get(i);
			if(data.isQuestion==false)
			{
				// An empty propertylist gives an empty map, so Correct and Number read as null.
				HashMap<String, String> properties = data.propertylist.isEmpty() ? new HashMap<String, String>()
						: data.propertylist.get(0);
				boolean isCorrect=TextUtils.parseStringToBoolean(properties.get("Correct"));
			    PButton option;
			    if(arrItmes.size() > i) {
			    	option = arrItmes.get(i);
			    } else {
			    	option = new PButton(mContext);
			    	arrItmes.add(option);
			    	option.setTypeFace(10);
				    option.setTextSize(24);
			    }
			    // The option at list index i is identified by i-1, and the same key is looked up
			    // in userSelectedoption below.
			    option.setId(i-1);
				option.setTextColor(Color.parseColor("#000000"));
				option.setText(properties.get("Number"));
				option.setPadding(5, 5, 5, 5);
				option.setWidth(optionWidth);
				llOptionContent.addView(option);
				// After addView the parent has supplied LinearLayout params, which this cast
				// expects.
				LayoutParams params = (LayoutParams) option.getLayoutParams();
				params.setMargins(optionLeftMargin, 10, 0, 10);
				option.setLayoutParams(params);
			   
				/*
				 * Handling option scenarios
				 * if correct option
				 * 	if no answer entered or option not selected
				 * 		set skipped
				 * 	else
				 * 		set correct
				 * 
				 * if not correct
				 * 	 if selected
				 * 		set wrong
				 *   else
				 *     set normal
				 */
				
				if (isCorrect) { // if correct
					if( userOption.userEnteredAnswer.equals("")){ // if no answer entered
						setButtonState(option, STATE_SKIP);
					}else {
						setButtonState(option, STATE_CORRECT);
					}
					
					// This check runs after the one above, so a correct option that is not in the
					// selection ends as skipped even when an answer was entered.
					if (!userOption.userSelectedoption.containsKey(i-1)) { // if not selected set skipped
						setButtonState(option, STATE_SKIP);
					}
				} else {
					if (userOption.userSelectedoption.containsKey(i-1)) { //if selected
						setButtonState(option, STATE_WRONG);
					} else {
						setButtonState(option, STATE_NORMAL);
					}
				}
			}
		}
	}
	
	/**
	 * arrQuizOptions is the list the caller passed in, so clearing it empties the caller's list
	 * too.
	 */
	public void onDestory(){
		arrItmes.clear();
		if(arrQuizOptions!=null){
			arrQuizOptions.clear();
		}
	}
	
	private void setButtonState(PButton option, int state) {
		// Any other state value leaves the button's look unchanged.
		switch (state) {
		case  STATE_CORRECT:
			option.setBackgroundResource(R.drawable.correctoption_active);
			option.setTextColor(Color.parseColor("#00cc66"));
			break;
		case STATE_WRONG:
			option.setBackgroundResource(R.drawable.wrongoption);
			option.setTextColor(Color.parseColor("#ff3300"));
			break;
		case STATE_SKIP:
			option.setBackgroundResource(R.drawable.skippedoption);
			option.setTextColor(Color.parseColor("#00cc66"));
			break;
		case STATE_NORMAL:
			option.setBackgroundResource(R.drawable.result_optionsnormal);
			option.setTextColor(Color.parseColor("#ffffff"));
			break;
		}
	}

     private void initListener()
     {
    	 btnNext.setOnClickListener(NextClicked);
    	 btnPrevious.setOnClickListener(Previousclicked);
     }

    
    /**
     * Sets the score of the question
     */
    public void setScoreText(String text) {
    	tvScore.setText(text);
    }
     /**
      * Sets the timer in the footer
      */
    public void setTimerText(String text) {
    	tvTimer.setText(text);
    }
    /**
     * Sets the current question count and total number
     * of questions
     */
    public void setQuestionCount(int current, int total) {
    	// The count is written into tvTimer and replaces any timer text.
    	tvTimer.setText(current+"/"+total);
    }
   /**
    * Enable / disable next button
    */
    public void setNextBtnEnabled(boolean enabled) {
    	btnNext.setEnabled(enabled);
    }
    /**
     * Enable / disable previous button
     */
    public void setPrevBtnEnabled(boolean enabled) {
    	btnPrevious.setEnabled(enabled);
    }
    
    interface QuizAnswerFooterListener
    {
    	abstract public void onNextBtnClicked();
    	abstract public void onPreviousBtnClicked();
    }
}
