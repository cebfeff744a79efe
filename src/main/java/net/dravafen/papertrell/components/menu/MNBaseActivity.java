/*
 * Loads a menu component's look and its entries off the UI thread, then hands them to the concrete
 * screen. onCreate takes the current component data, shows a loading dialog and starts a worker
 * thread. That thread fills the protected fields and menuList, then posts one step to the UI
 * thread that calls setComponentUI and setAdapter and closes the dialog. Subclasses should read
 * the protected fields and menuList only inside those two callbacks, because before them the
 * values are still the defaults. getIconImageKey is called during parsing, so it runs on the
 * worker thread.
 */
package net.dravafen.papertrell.components.menu;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.ColorUtils;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

/**
 * Base of the menu screens (MN01-MN04). The component's "ComponentProperties" section and its
 * "MainSection" objects (the menu entries) are parsed on a worker thread; then, on the UI
 * thread, setComponentUI() and setAdapter() run in that order, after the subclass's onCreate
 * has set its content view.
 */
public abstract class MNBaseActivity extends PapyrusBaseLibraryActivity {

	/** Defaults below stay in effect when a property is absent. */
	protected ArrayList<MenuList> menuList = new ArrayList<MenuList>();
	/**
	 * Taken from PapyrusConst.CURRENT_COMPONENT_DATA at creation; the title fallback in
	 * parseComponentProperties checks it for null before asking it for a name.
	 */
	protected ComponentData componentData;
	/**
	 * Read from the launching intent's string extra under the key "instnaceId".
	 */
	protected String instanceId;
	protected String headerBackground = "";
	protected String bgImagePath = "";
	protected String headerText = "";
	protected String menuTitle = "";
	protected String headerTextColor = "#ffffff";
	protected String btnBackground = "#00000000";
	protected String textcolor = "";
	protected String scTemplatePath = "";
	protected String arrowImage = "";
	protected boolean showHeaderText = true;
	protected int menuItembgColor = Color.TRANSPARENT;
	/**
	 * Holds only View.VISIBLE or View.GONE, chosen from the CaptionVisibility property.
	 */
	protected int captionVisiblity = View.VISIBLE;
	protected int captionBackground = Color.TRANSPARENT;
	protected ProgressDialog pdLoader;

	/**
	 * First properties object of the ComponentProperties section, or null when that section yields
	 * nothing; getSelectedItemDrawable reads it again later on the UI thread.
	 */
	private HashMap<String, String> mapPropertyList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclasses close a restored instance at once, so nothing is parsed for it.
		if (savedInstanceState != null) {
			return;
		}
		DisplayUtils.setScreenConfiguration(this);
		componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
		instanceId = getIntent().getStringExtra("instnaceId");

		// Indeterminate and shown before the worker starts; dismissLoader closes it once the UI is
		// built, and onDestroy closes it if the activity ends first.
		pdLoader = ProgressDialog.show(this, "",
				getResources().getString(R.string.loader_message_loading), true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Both parses run on this worker thread and must not touch views; their results
				// reach the screen only through the runnable posted below.
				parseComponentProperties();
				parseMenuItems();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have been closed while parsing ran, so the UI callbacks
						// are skipped and the dialog is left to onDestroy.
						if (isFinishing()) {
							return;
						}
						// Subclasses can rely on setComponentUI having run before setAdapter binds
						// the list.
						setComponentUI();
						setAdapter();
						dismissLoader();
					}
				});
			}
		}).start();
	}

	private void parseComponentProperties() {
		ArrayList<HashMap<String, String>> componentProps = DataProcessor.parseProperties(
				"/sections/section[@name='ComponentProperties']/properties", componentData);
		// Only the first properties object is used; any further ones are ignored.
		if (componentProps != null && componentProps.size() > 0) {
			mapPropertyList = componentProps.get(0);
		}
		HashMap<String, String> props = mapPropertyList;

		headerBackground = Utils.getKeyValue(props, "HeaderBackground", "");
		bgImagePath = Utils.getKeyValue(props, "BgImage", "");
		headerText = Utils.getKeyValue(props, "HeaderText", "");
		headerTextColor = Utils.getKeyValue(props, "HeaderTextColor", "#ffffff");
		String showHeader = Utils.getKeyValue(props, "ShowHeaderText", "True");
		// Only "true" or "visible", in any case, show the header text; anything else, such as
		// "False" or "hidden", hides it.
		showHeaderText = showHeader.equalsIgnoreCase("true") || showHeader.equalsIgnoreCase("visible");

		btnBackground = Utils.getKeyValue(props, "ButtonBackground", "#00000000");
		// A colour value also tints the rows; an image path leaves them transparent.
		menuItembgColor = TextUtils.parseStringToColor(
				btnBackground.startsWith("#") ? btnBackground : "", "#00000000");
		textcolor = Utils.getKeyValue(props, "ButtonTextColor", "");
		arrowImage = Utils.getKeyValue(props, "ArrowImage", "");
		scTemplatePath = Utils.getKeyValue(props, "Template", "");

		String captionVisibility = Utils.getKeyValue(props, "CaptionVisibility", "visible");
		// Only "visible" or "true", in any case, show captions; any other value, for example
		// "hidden", gives View.GONE.
		captionVisiblity = captionVisibility.equalsIgnoreCase("visible")
				|| captionVisibility.equalsIgnoreCase("true") ? View.VISIBLE : View.GONE;
		captionBackground = TextUtils.parseStringToColor(
				Utils.getKeyValue(props, "CaptionBackground", "#00000000"), "#00000000");

		// The title is the header text; without one, the caption the menu was opened with, then
		// the component's name.
		menuTitle = headerText;
		if (menuTitle.equals("")) {
			// The caption comes from the "BundleExtra" bundle of the intent that opened this menu.
			Bundle extra = getIntent().getBundleExtra("BundleExtra");
			String caption = extra != null ? extra.getString("Caption") : null;
			if (caption != null) {
				menuTitle = caption;
			} else if (componentData != null && componentData.getComponentName() != null) {
				menuTitle = componentData.getComponentName();
			}
		}
	}

	/**
	 * Each MainSection object is one entry. Order sorts the entries (document order when absent);
	 * Level 0 marks a group header; IsStructured entries open generated content from DataID,
	 * DataSrc and UID with the component's Template.
	 */
	private void parseMenuItems() {
		ArrayList<HashMap<String, String>> items = DataProcessor.parseProperties(
				"/sections/section[@name='MainSection']/objects", componentData);
		ArrayList<MenuList> parsed = new ArrayList<MenuList>();
		if (items != null) {
			int index = 0;
			for (HashMap<String, String> item : items) {
				// An entry without a usable Order sorts by its position. For example, entries A
				// (no Order), B (Order 5) and C (no Order) get orders 0, 5 and 2, and sort as A,
				// C, B.
				int order = parseInt(item.get("Order"), index);
				// Level defaults to 1, so an entry is an ordinary item unless it gives Level 0.
				int level = parseInt(item.get("Level"), 1);
				// Boolean.parseBoolean accepts only "true" in any case; "yes", "1" or a missing
				// value all give false.
				boolean isStructured = Boolean.parseBoolean(Utils.getKeyValue(item, "IsStructured", "false"));
				parsed.add(new MenuList(order,
						Utils.getKeyValue(item, "Caption", ""),
						item.get(getIconImageKey()),
						item.get("Action"),
						isStructured,
						item.get("DataSrc"),
						item.get("DataID"),
						item.get("UID"),
						item.get("ActionParameters"),
						item.get("InternalLink"),
						item.get("XmlFile"),
						level));
				index++;
			}
			// Collections.sort is stable, so entries with the same Order keep their document
			// order.
			Collections.sort(parsed, new Comparator<MenuList>() {
				@Override
				public int compare(MenuList lhs, MenuList rhs) {
					return lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
				}
			});
		}
		// menuList receives the entries in one step, already sorted.
		menuList.addAll(parsed);
	}

	/**
	 * Lenient integer parse: null, blank or non-numeric text gives the default, and surrounding
	 * spaces are ignored. So " 3 " gives 3, while "3a" gives the default.
	 */
	private static int parseInt(String value, int defaultValue) {
		if (value == null || value.trim().equals("")) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private void dismissLoader() {
		// Covers onDestroy after an early return for a restored instance, when pdLoader is null,
		// and a second call after the UI step has already dismissed it.
		if (pdLoader != null && pdLoader.isShowing()) {
			pdLoader.dismiss();
		}
	}

	/** The property key that names each entry's image ("IconImage", or "Source" for MN03). */
	protected abstract String getIconImageKey();

	/** Header, background and colours, from the parsed properties. */
	protected abstract void setComponentUI();

	/** Binds menuList to the screen's list. */
	protected abstract void setAdapter();

	/**
	 * List selector in the "SelectedItemColor" colour; default a translucent grey, #44bbbbbb.
	 */
	protected Drawable getSelectedItemDrawable() {
		// mapPropertyList is filled on the worker thread, so the configured colour is seen only
		// once parsing is done, as it is inside setAdapter.
		String selectedColor = Utils.getKeyValue(mapPropertyList, "SelectedItemColor", "");
		return ColorUtils.getLVSelector(mContext,
				selectedColor.equals("") ? "#44bbbbbb" : selectedColor);
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog if the activity ends before the worker's UI step runs.
		dismissLoader();
		super.onDestroy();
	}
}
