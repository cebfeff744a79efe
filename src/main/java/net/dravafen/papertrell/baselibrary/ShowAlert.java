/*
 * Builds an AlertDialog from the constructor arguments, shows it at once and reports button taps
 * to a ShowAlertListener. The constructor sets the title, message, cancel handling and buttons in
 * showAlert, then calls show. It keeps the returned dialog so that hide and dismissDialog can
 * close it later.
 */
package net.dravafen.papertrell.baselibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ShowAlert extends AlertDialog.Builder{

	private String negativeButton;
	private String positiveButton;
	private String message,title;
	private ShowAlertListener listener;
	private AlertDialog alertDialog;
	private Context mContext;
	
	public ShowAlert(Context context,String message,String positiveButton,String negativeButton,String title,ShowAlertListener listener){
		super(context);
		mContext = context;
		this.message = message;
		this.positiveButton = positiveButton;
		this.negativeButton = negativeButton;
		this.title = title;
		this.listener = listener;
		// Configuration must come before show, because the builder's settings are read when the
		// dialog is created.
		showAlert();
		
		alertDialog = show();
	}
	
	private void showAlert(){

		// The title is set only when it is non-null and non-empty; otherwise the dialog has no
		// title.
		if(title != null && !title.equals("")){
			setTitle(title);
		}
		setMessage(message);


        // Cancelling the dialog, for example with the back key, is reported to the listener the
        // same way as the negative button.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if(listener != null){
					listener.onNegativeBtnClicked();
					
				}                alertDialog.dismiss();

			}
		});
		setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(listener != null)
					listener.onPositiveBtnClicked();	
			}
		});

		// A null negativeButton label leaves the dialog with only the positive button.
		if(negativeButton != null)
			setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null){
						listener.onNegativeBtnClicked();
						dialog.dismiss();
					}
				}
			});
	}
	
	public void hide(){
		alertDialog.dismiss();
	}
	
	public void dismissDialog(){
		alertDialog.dismiss();
	}
	
	public interface ShowAlertListener{
		public void onPositiveBtnClicked();
		public void onNegativeBtnClicked();
	}
}
