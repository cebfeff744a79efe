/*
 * A full-screen dialog that asks for one line of text, with a title, an optional header text and a
 * header that is either a solid color or an image. Cancel always notifies the AddNewListener and
 * then closes. Save passes the trimmed text to the listener and closes only if the listener
 * returns true, or at once when there is no listener. On tablets the content is narrowed to 70% of
 * the screen width, and the soft keyboard is requested on creation.
 */
package net.dravafen.papertrell.customviews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.R;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.FileUtils;

public class AddNewView extends AlertDialog {

	private PTextView btnCancel, btnSave;
	private EditText etAddNew;
	private PTextView tvTitle, tvHeader;
	private ImageView ivHeader, ivheaderShadow;
	private RelativeLayout rlContainer;

	private static final int BTN_CANCEL = 0;
	private static final int BTN_SAVE = 1;

	private Context mContext;
	private String title, textToPrefilled, headerImage, headerText;
	private boolean showHeaderTitle;
	private AddNewListener listener = null;

	public AddNewView(Context context, boolean showHeaderTitle,
			String headerText, String title, String textToPrefilled,
			String headerImage, AddNewListener listener) {
		// The Kindle flag chooses a theme that keeps the title bar; otherwise the dialog is
		// fullscreen with no title.
		super(context,
				PapyrusConst.IS_KINDLE ? android.R.style.Theme_Black
						: android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mContext = context;
		this.title = title;
		this.textToPrefilled = textToPrefilled;
		this.headerImage = headerImage;
		this.showHeaderTitle = showHeaderTitle;
		this.headerText = headerText;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_new_view);
		// Lets the dialog take focus so the soft keyboard can reach the input field
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		init();
		initListener();
		setUI();
		showKeyboard();
	};

	private void init() {
		tvHeader = (PTextView) findViewById(R.id.tvHeader);
		tvTitle = (PTextView) findViewById(R.id.tvTitle);
		etAddNew = (EditText) findViewById(R.id.etAddNew);
		btnCancel = (PTextView) findViewById(R.id.btnCancel);
		btnSave = (PTextView) findViewById(R.id.btnSave);
		ivHeader = (ImageView) findViewById(R.id.ivHeader);
		ivheaderShadow = (ImageView) findViewById(R.id.ivheaderShadow);
		rlContainer = (RelativeLayout) findViewById(R.id.rlContainer);

		btnSave.setTypeFace(10);
		btnCancel.setTypeFace(5);

		tvTitle.setText(title);

		// Header text is set only when enabled and non-null, and an empty headerText falls back to
		// the title.
		if (showHeaderTitle && headerText != null) {
			if (headerText.equals(""))
				tvHeader.setText(title);
			else
				tvHeader.setText(headerText);
		}

		// textToPrefilled must be non-null, since equals is called on it.
		if (!textToPrefilled.equals(""))
			etAddNew.setText(textToPrefilled);
	}

	private void initListener() {
		// The buttons' ids are replaced with 0 and 1, so the shared click listener can tell them
		// apart with a switch.
		btnCancel.setId(BTN_CANCEL);
		btnSave.setId(BTN_SAVE);
		btnSave.setOnClickListener(onBtnClicked);
		btnCancel.setOnClickListener(onBtnClicked);
	}

	private View.OnClickListener onBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case BTN_CANCEL:
				if (listener != null)
					listener.onBtnCancelClick();
				cancelDialog();
				break;

			case BTN_SAVE:
				// Input is trimmed, so "  abc " is passed as "abc".
				String addNewText = etAddNew.getText().toString().trim();
				if (listener != null) {
					// A false return keeps the dialog open, for example to reject the input and
					// let the user edit it.
					if (listener.onBtnDoneClick(addNewText))
						cancelDialog();
				}
				else {
					cancelDialog();
				}
				break;
			}
		}
	};

	private void setUI() {

		// headerImage must be non-null. A value starting with "#" is parsed as a color, and
		// Color.parseColor throws IllegalArgumentException if the format is invalid.
		if (headerImage.startsWith("#")) {
			ivHeader.setBackgroundColor(Color.parseColor(headerImage));
		} else {
			// Any other value is treated as a stored file path and loaded at screen width; the
			// load callbacks do nothing.
			String headerImagePath = FileUtils.getSDCardPathOf(headerImage);
			File uri = new File(headerImagePath);
			new GlideLib(mContext, uri, PapyrusConst.SCREEN_WIDTH, null).loadImageInto(ivHeader, new GlideListener() {
				@Override
				public void onLoadingStarted() {

				}

				@Override
				public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView iv) {

				}

				@Override
				public void onLoadingComplete(Bitmap resource, int width, int height) {

				}
			});
		}

		FrameLayout.LayoutParams layodParams = (FrameLayout.LayoutParams) ivHeader
				.getLayoutParams();
		layodParams.height = PapyrusConst.layoutHeights.getTopBarHeight();
		// ivHeader's params object is given to tvHeader, so both views share it and both get the
		// top bar height.
		tvHeader.setLayoutParams(layodParams);
		new GlideUtils().setheadershadowImg(mContext, ivheaderShadow);

		LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) rlContainer
				.getLayoutParams();
		// Example: a 1200-pixel-wide tablet screen gives a container 840 pixels wide.
		contentParams.width = (int) (PapyrusConst.IS_TABLET ? (PapyrusConst.SCREEN_WIDTH * 0.7)
				: (PapyrusConst.SCREEN_WIDTH));
		rlContainer.setLayoutParams(contentParams);
	}

	private void cancelDialog() {
		// cancel runs any cancel listener attached to the dialog; dismiss then closes the window.
		cancel();
		dismiss();
	}

	private void showKeyboard() {
		// Asks for the keyboard to be shown whenever this window gets focus.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * onBtnDoneClick receives the trimmed text, and its return value decides whether the dialog
	 * closes.
	 */
	public interface AddNewListener {
		public boolean onBtnDoneClick(String newVal);

		public void onBtnCancelClick();
	}
}
