/*
 * Holds the bookshelf's theme and feature settings as mutable static fields shared across the app,
 * plus one routine that paints the header. SetHeader reads HEADER_BACKGROUND_IMAGE and
 * HEADER_FOREGROUND_IMAGE, each either a "#" colour string or a file name under the bookshelf base
 * directory, and applies them to the two given views. The background bitmap is decoded once and
 * kept in HEADER_BG_BITMAP for later calls. The foreground goes through GlideLib, and the bitmap
 * it delivers lands in CURRENT_HEADER_FOREGROUND_IMAGE. The header fields must be set before
 * SetHeader is called; while both are null it changes nothing.
 */
package net.dravafen.papertrell.baselibrary;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.io.File;

import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.glide.GlideUtils;
import net.dravafen.papertrell.utils.Utils;

public class BookShelfTheme
{
	/**
	 * Default theme colour, parsed once at class load; any value assigned later replaces it for
	 * every reader.
	 */
	public static int BOOKSHELF_THEME_COLOUR = Color.parseColor("#E35656");
	
	public static int BOOKSHELF_LOGIN_BG_COLOUR;
	
	public static String LOGIN_SCREEN_BACKGROUND_iMAGE;

	public static String HEADER_FOREGROUND_IMAGE;
	
	public static String HEADER_BACKGROUND_IMAGE;
	
	public static String SHOW_BG_IMAGE;
	
	public static String SHOW_PAPERTRELL_BRAND;
	
	public static int HEADER_TEXT_COLOR;
	
	public static String LANGUAGE_CODE = null;

	public static String LIBRARY_ACTIVITY_TYPE;

	public static boolean IS_STANDALONE_SHELF = true;
	
	public static boolean SHOW_SIGNUP;

	public static boolean SHOW_LIBRARY;

	public static int NAV_MENU_BTN;

	public static int BTN_BACK;

	public static int SEARCH_BTN;

	public static boolean ENABLE_SEARCH;
	
	public static boolean ENABLE_EBOOK;

	public static boolean ENABLE_ENCRYPTION;

	public static boolean ENABLE_MBLURB = true;
	
	public static boolean IS_CATEGORY_ENABLED;
	
	public static boolean IS_ONLINE;
	
	public static boolean SHELF_AUTO_SWITCH;
	
	public static boolean SKIP_TITLE_HOME_SCREEN = false;

	public static String CURRENT_CATEGORY;

	public static String DEFAULT_BOOKSHELF_ID;

	public static Bitmap CURRENT_HEADER_IMAGE;

	public static Bitmap CURRENT_HEADER_FOREGROUND_IMAGE;
	
	public static Bitmap BLURR_BITMAP;

	public static boolean ENABLE_SUBSCRIPTION;
	
	public static boolean ENABLE_INAPPPURCHASE;

	public static boolean ENABLE_LAST_READ;

	public static boolean ALL_TITLES_LOADED;

	public static boolean SHOW_ALL_TITLES;

	public static boolean ENABLE_AUDIO_TITLE;

	public static boolean ENABLE_INTERACTIVE_TITLE;

	public static boolean PRICE_SECTION_VISIBILITY;

	public static boolean ENABLE_REDEEM= true;

	public static boolean ENABLE_NEWSLETTER_SIGNUP= true;

	public static String NEWSLETTER_SIGNUP_TEXT= null;

	public static String SHELF_BACKGROUND;

	public static String USER_COUNTRY= null;

	public static int BOOK_IMAGE_GRID_TYPE= 0;

	public static boolean MY_SHELVES_PARSED = true;

	public static boolean MY_SHELF_EXISTS = false;

	/**
	 * Maps numeric click-action codes to actions; getValue searches the constants in turn, so 1
	 * gives OPEN_TITLE, 2 gives OPEN_DETAILS and any other number, such as 3, gives null, which
	 * callers must handle.
	 */
	public static enum EnumClickAction{

		OPEN_TITLE(1),
		OPEN_DETAILS(2);

		public int clickAction;

		private EnumClickAction(int value) {
			clickAction = value;
		}
		public static EnumClickAction getValue(int value) {
			for (EnumClickAction e : EnumClickAction.values()) {
				if (e.clickAction == value)
					return e;
			}
			return null;
		}
	}
	public static EnumClickAction TITLE_CLICK_ACTION;

	public static EnumClickAction BANNER_CLICK_ACTION;

	public static Bitmap HEADER_BG_BITMAP;

	public static Bitmap HEADER_FG_BITMAP;

	public static String SAMPLE_MORE_OPTION_TOGGLE = "details";

	public static boolean AUTO_SHELF_SWITCH;
	
	public static String START_UP_TITLE = null;
	
	public static String EBOOK_SHARE_TEXT = "";
	
	public static String ABOUT_CONTENT_URL;

	public static boolean SHELVES_LOADED;

	public static String[] arrShelfBundleApps;

	/**
	 * Each view is null-checked on its own path, so either may be null. The whole body sits in one
	 * try block, so an exception such as the IllegalArgumentException that Color.parseColor throws
	 * on a malformed colour ends the method silently and skips the foreground step too.
	 */
	public static void SetHeader(ImageView ivHeaderBG,ImageView ivHeaderForeground)
	{
		try
		{
			if (HEADER_BACKGROUND_IMAGE != null)
			{
				if(HEADER_BACKGROUND_IMAGE.startsWith("#") && ivHeaderBG!=null)
				{
					ivHeaderBG.setBackgroundColor(Color.parseColor(HEADER_BACKGROUND_IMAGE));
				} else
				{
					// Image path: GlideUtils.getBitmap returns the bitmap directly, with "#cccccc"
					// in the extras bundle, and is called only while HEADER_BG_BITMAP is null, so
					// later calls reuse the cached bitmap even if HEADER_BACKGROUND_IMAGE has
					// changed.
					Bundle extra = Utils.getBundleImageExtra();
					extra.putString("Color", "#cccccc");
					if (HEADER_BG_BITMAP == null && ivHeaderBG!=null)
					{
						Bitmap bmp = GlideUtils.getBitmap(ivHeaderBG.getContext(), PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator+ HEADER_BACKGROUND_IMAGE,true,extra);
						if(bmp!=null)
						{
							// A mutable copy with the same config is cached instead of the
							// returned bitmap itself.
							HEADER_BG_BITMAP = bmp.copy(bmp.getConfig(), true);
						}
					}
					// A recycled bitmap can't be drawn, so it is checked before use.
					if (HEADER_BG_BITMAP != null && !HEADER_BG_BITMAP.isRecycled() && ivHeaderBG!=null)
					{
						ivHeaderBG.setImageBitmap(HEADER_BG_BITMAP);
					}
				}
			}

			if (HEADER_FOREGROUND_IMAGE != null && ivHeaderForeground!=null)
			{
				if(HEADER_FOREGROUND_IMAGE.startsWith("#"))
				{
					ivHeaderForeground.setBackgroundColor(Color.parseColor(HEADER_FOREGROUND_IMAGE));
				}
				else
				{
					Bundle extra = Utils.getBundleImageExtra();
					extra.putString("Color", "#cccccc");
					if (HEADER_FG_BITMAP == null)
					{
						if(PapyrusConst.SCREEN_DENSITY > 300 )
						{
							if (HEADER_FOREGROUND_IMAGE.contains("."))
							{
								//HEADER_FOREGROUND_IMAGE>img.png . To split into parts for saving and finding  @2x or @xhdpi images
								String[] arrFGHDImgParts=HEADER_FOREGROUND_IMAGE.split("\\.");
								if(arrFGHDImgParts.length>1)
								{
									if(new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator+ (arrFGHDImgParts[0]+"@2x" + "." +arrFGHDImgParts[1])).exists())
									{
										HEADER_FOREGROUND_IMAGE = arrFGHDImgParts[0]+"@2x" + "." +arrFGHDImgParts[1];
									}
									else if(new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator+ (arrFGHDImgParts[0]+"@xhdpi" + "." +arrFGHDImgParts[1])).exists())
									{
										HEADER_FOREGROUND_IMAGE = arrFGHDImgParts[0]+"@xhdpi" + "." +arrFGHDImgParts[1];
									}
								}
							}
						}
						File file = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY + File.separator+ HEADER_FOREGROUND_IMAGE);
						// The foreground is loaded through GlideLib with caching turned off,
						// straight into the view; load failures are ignored.
						GlideLib gl = new GlideLib(ivHeaderForeground.getContext(),file,0,null);
						gl.disableCache(true);
						gl.loadImageInto(ivHeaderForeground, new GlideListener()
						{
							@Override
							public void onLoadingStarted()
							{

							}

							@Override
							public void onLoadingFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource, ImageView view)
							{
								;
							}

							@Override
							public void onLoadingComplete(Bitmap loadedImage, int position, int value)
							{
								// Only a non-null, non-recycled bitmap is published to the shared
								// field.
								if (loadedImage != null && !loadedImage.isRecycled())
									CURRENT_HEADER_FOREGROUND_IMAGE = loadedImage;
							}
						});
					}
				}
			}

		}catch(Exception e)
		{

		}
	}

}
