/*
 * A title-less alert dialog showing an optional title and message with a single OK button that
 * cancels it. Empty or null strings hide their views.
 */
package net.dravafen.papertrell.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import net.dravafen.papertrell.baselibrary.R;

public class ShowMessage extends AlertDialog{
	private String message,title;
	private PTextView tvTitle,tvMsg;
	private PTextView btnOk;
	private Context mContext;
	
	/**
	 * Constructor
	 * @param context
	 * @param title String title
	 * @param message String message
	 */
	public ShowMessage(Context context, String title,String message) {
		super(context);
		this.mContext = context;
		this.title=title;
		this.message=message;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
	    // Must come before the content view is set, or the window feature request is rejected.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.showmessage);
		init();
	}

	
	
	
	
	/**
	 * 
	 * 
	 * To initialize layout components
	 */
	private void init()
	{
		tvTitle		= (PTextView)findViewById(R.id.txtTitle);
		tvMsg		= (PTextView)findViewById(R.id.txtMessage);
		btnOk		= (PTextView)findViewById(R.id.btnOk);
		btnOk.setTypeFace(10);
		// A null or empty title hides the title view instead of showing a blank line.
		if(title!=null&&!title.equals(""))
		{
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title);
			tvTitle.setTypeFace(10);
		}else
		{
			tvTitle.setVisibility(View.GONE);
		}
		
		if(message!=null&&!message.equals(""))
		{
			tvMsg.setVisibility(View.VISIBLE);
			tvMsg.setText(message);
		}else
		{
			tvMsg.setVisibility(View.GONE);
		}
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ShowMessage.this.cancel();
				
			}
		});
		
	}
	public void	show()
	{
		// If the window token is no longer valid, the exception is printed and the dialog simply
		// does not appear.
		try{
			super.show();
		}catch (WindowManager.BadTokenException e) {
		    e.printStackTrace();
		}
	}
	@Override
	public void cancel() {
		super.cancel();
	}
}
