/*
 * Shows a themed dialog with a title, an optional message and one text field, and reports the
 * entered text to an EditDialogListener. The layout is built in onCreate. Both buttons share one
 * click listener, which tells them apart by view ids reassigned to 0 and 1. Done closes the dialog
 * only when the listener accepts the text or there is no listener; Cancel notifies the listener
 * and then always closes.
 */
package net.dravafen.papertrell.sociallayer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.customviews.PTextView;

public class EditDialog extends AlertDialog
{
	private EditDialogListener listener = null;
	private String msg;
	private String title;
	private String hintMsg;
	private EditText etEditor;

	private final static int BTN_DONE = 0;
	private final static int BTN_CANCEL = 1;

	@SuppressWarnings("unused")
	private Context mContext;

	/**
	 * The field text is read before the switch, so both callbacks get the current input. Any id
	 * other than the two buttons simply closes the dialog.
	 */
	private View.OnClickListener onalertButtonsClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String enteredText = etEditor.getText().toString();
			int id = v.getId();
			switch (id)
			{
				case BTN_DONE:
				{
					if (listener != null)
					{
						if (listener.onBtnDoneClick(enteredText))
						{
							cancelDialog();
						}
					}
					else
					{
						cancelDialog();
					}
				}
					break;

				case BTN_CANCEL:
				{
					if (listener != null)
					{
						listener.onBtnCancelClick(enteredText);
					}
					cancelDialog();
				}
					break;
				default:
				{
					cancelDialog();
				}
					break;
			}
		}
	};

	/**
	 * Only stores the values; no views are touched until onCreate runs when the dialog is first
	 * shown.
	 */
	public EditDialog(Context context, String title, String msg, String hintMsg,
			EditDialogListener listener)
	{
		super(context);
		mContext = context;
		this.listener = listener;
		this.title = title;
		this.msg = msg;
		this.hintMsg = hintMsg;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		initDialog();

	}

	private void initDialog()
	{
		setContentView(R.layout.editdisplayname);

		((PTextView) findViewById(R.id.txtTitle)).setText(title);
		// A theme colour of 0 falls back to black for the title bar.
		if (BookShelfTheme.BOOKSHELF_THEME_COLOUR == 0)
		{
			((PTextView) findViewById(R.id.txtTitle)).setBackgroundColor(Color.BLACK);
		}
		else
		{
			((PTextView) findViewById(R.id.txtTitle))
					.setBackgroundColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
		}
		// A null or empty message hides the message view instead of showing a blank line.
		if (msg == null || msg.isEmpty())
		{
			((PTextView) findViewById(R.id.txtMessage)).setVisibility(View.GONE);
		}
		else
		{
			((PTextView) findViewById(R.id.txtMessage)).setText(msg);
		}
		((PTextView) findViewById(R.id.txtMessage)).setTypeFace(5);
		((PTextView) findViewById(R.id.txtTitle)).setTypeFace(10);

		etEditor = ((EditText) findViewById(R.id.etDisplayName));
		etEditor.setHint(hintMsg);

		PTextView barNeutral = (PTextView) findViewById(R.id.btnDone);
		PTextView barPositive = (PTextView) findViewById(R.id.btnCancel);

		barNeutral.setTypeFace(10);

		barPositive.setTypeFace(5);

		// The button ids are replaced with the listener's constants; after this, findViewById with
		// R.id.btnDone or R.id.btnCancel no longer finds these buttons.
		barNeutral.setId(BTN_DONE);
		barPositive.setId(BTN_CANCEL);

		setCancelable(true);

		barNeutral.setOnClickListener(onalertButtonsClicked);
		barPositive.setOnClickListener(onalertButtonsClicked);

		// let the edit text receive focus and bring up the soft keyboard
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	/**
	 * etEditor is set in initDialog, so this must be called after the dialog has been created, for
	 * example after show().
	 */
	public void setEditTextsetInputType(int type)
	{
		etEditor.setInputType(type);
	}

	/**
	 * Closing goes through cancel, so a cancel listener set on the dialog fires on Done as well as
	 * on Cancel.
	 */
	private void cancelDialog()
	{
		this.cancel();
		this.dismiss();
	}

	/**
	 * onBtnDoneClick returns true to let the dialog close and false to keep it open, for example
	 * to reject the input.
	 */
	public interface EditDialogListener
	{
		public boolean onBtnDoneClick(String title);

		public void onBtnCancelClick(String title);

	}
}
