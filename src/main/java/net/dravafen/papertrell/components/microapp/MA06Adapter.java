/*
 * Renders bookmark rows for a list. Each row shows a URL-decoded title and an optional URL-decoded
 * subtitle in the given text colour over a tinted background. The constructor works out font
 * sizes, row height and background colour once, and getView applies them to every row, whether
 * inflated or recycled.
 */
package net.dravafen.papertrell.components.microapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.TextUtils;

public class MA06Adapter extends ArrayAdapter<BookmarkData> {

	ArrayList<BookmarkData> arrBookmarkDBData;
	private Context mContext;
	private LayoutInflater inflater;

	private int btnTextColor;
	private String btnBackground;

	private RelativeLayout.LayoutParams menuItemParam;

	private int resourceid;

	private int itemHeight;
	private int captionFontSize;
	private int subCaptionFontSize;
	private int menuItembgColor = -1;

	public MA06Adapter(Context context, int resource,
			ArrayList<BookmarkData> objects, int btnColor, String btnBg) {
		super(context, resource, objects);

		this.arrBookmarkDBData = objects;
		this.mContext = context;
		this.resourceid = resource;
		this.btnTextColor = btnColor;
		this.btnBackground = btnBg;

		captionFontSize = PapyrusConst.layoutHeights.getMenuFontSize();
		// Subtitle size is three quarters of the menu font size, truncated: 20 gives 15 and 22
		// gives 16.
		subCaptionFontSize = (int) (captionFontSize * 0.75);

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initValues();
		// A background starting with "#" becomes the row colour at opacity 200, with "#cccccc"
		// passed as the fallback; any other value leaves rows transparent.
		if (menuItembgColor == -1) {
			if (btnBg.startsWith("#")) {
				menuItembgColor = TextUtils.parseStringToColor(
						ColorUtils.getColorWithOpacity(200, btnBg), "#cccccc");
			} else {
				menuItembgColor = Color.TRANSPARENT;
			}
		}

	}

	private void initValues() {
		itemHeight = PapyrusConst.layoutHeights.getMenuComponenentItemHeight();

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View itemView;
		if (convertView == null) {
			itemView = (RelativeLayout) inflater.inflate(resourceid, null);
		} else {
			itemView = convertView;
		}

		ImageView ivBackground = (ImageView) itemView
				.findViewById(R.id.ivBackground);
		// The background's own LayoutParams get the menu item height, and the same object is then
		// set on falternateColors so the overlay matches the background's size.
		menuItemParam = (RelativeLayout.LayoutParams) ivBackground
				.getLayoutParams();
		menuItemParam.height = itemHeight;
		ivBackground.setLayoutParams(menuItemParam);
		ivBackground.setBackgroundColor(menuItembgColor);

		itemView.findViewById(R.id.falternateColors).setLayoutParams(
				menuItemParam);

		PTextView tvCaption = (PTextView) itemView.findViewById(R.id.tvCaption);
		PTextView tvSubCaption = (PTextView) itemView
				.findViewById(R.id.tvSubCaption);
		// URLDecoder turns "%20" and "+" into spaces; a null subtitle shows as empty text.
		try {
			tvCaption.setText(URLDecoder.decode(
					arrBookmarkDBData.get(position).bookmarkTitle, "utf-8"));

			tvCaption.setTextSize(captionFontSize);
			tvCaption.setTextColor(btnTextColor);
			tvCaption.setTypeFace(6);
			tvSubCaption.setText(arrBookmarkDBData.get(position).bookmarkSubTitle == null ? ""
					: URLDecoder.decode(
					arrBookmarkDBData.get(position).bookmarkSubTitle, "utf-8"));
			tvSubCaption.setTextSize(subCaptionFontSize);
			tvSubCaption.setTextColor(btnTextColor);
			tvSubCaption.setTypeFace(5);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// With a subtitle, the title is limited to one line; with a null or empty subtitle, the
		// subtitle is removed from layout and the title may take two lines.
		if (arrBookmarkDBData.get(position).bookmarkSubTitle != null
				&& !arrBookmarkDBData.get(position).bookmarkSubTitle.equals("")) {
			tvSubCaption.setVisibility(View.VISIBLE);
			tvCaption.setMaxLines(1);
		} else {
			tvSubCaption.setVisibility(View.GONE);
			tvCaption.setMaxLines(2);
		}

		// Odd positions show the falternateColors overlay and even ones hide it.
		if (position % 2 == 0) {
			itemView.findViewById(R.id.falternateColors).setVisibility(
					View.GONE);
		} else {
			itemView.findViewById(R.id.falternateColors).setVisibility(
					View.VISIBLE);
		}

		return itemView;
	}

}
