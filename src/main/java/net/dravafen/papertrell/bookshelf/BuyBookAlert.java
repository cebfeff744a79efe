/*
 * A full-screen translucent dialog shows one book's cover, title, author and either a price to buy
 * it or a message that it can now be downloaded. onCreate runs init, which inflates the layout,
 * finds the views and wires the touch and click handlers; then initShapeDrawables and setUI, which
 * need those views; then the opening animation. The cancel label, the back key and touches all go
 * through closeDialogAnimation, which sets isClosingDialog and calls dismiss once the main fade
 * ends. The buy button instead dismisses at once, and the OnBuyClickListner callbacks report which
 * choice was made.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

import java.util.Random;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.glide.GlideLib;
import net.dravafen.papertrell.glide.GlideListener;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.utils.Utils;

public class BuyBookAlert extends AlertDialog {

	private PTextView tvBookTitle;
	private PTextView btnBuy;
	private PTextView tvCancel;
	private ImageView ivTitleicon;
	private PTextView tvBookAuthor;
	private PTextView tvBookTitleCredits;
	private TitleObject titleobject;
	private Context mContext;

	private RelativeLayout rlContentLayout;
	private RelativeLayout rlMainLayout;
	private RelativeLayout rlBannerContent;

	private OnBuyClickListner buyClickListener;
	private PTextView tvpurchaseMsg;
	private ImageView ivIcon;
	private LinearLayout llparentbtncontainer;
	private Animation fadeInAnimation = null;
	/**
	 * Selects the mode setUI shows: true gives the price and a buy button, false the post-purchase
	 * download text. It stays true unless the four-argument constructor passes false.
	 */
	private boolean isBuyBook = true;
	/**
	 * Set when the close animation starts and never cleared; the cancel label and the back key
	 * check it so that the listener's dismiss callback and the animation are not started a second
	 * time.
	 */
	private boolean isClosingDialog=false;
	private ShapeDrawable btnbg;

	/**
	 * The constructors without a TitleObject leave mContext, titleobject and buyClickListener
	 * null, while init and setUI read titleobject and mContext, so only the constructors that take
	 * a TitleObject give a dialog that can be shown.
	 */
	public BuyBookAlert(Context context) {
		super(context);
	}

	protected BuyBookAlert(Context context, int theme) {
		super(context, theme);
	}

	protected BuyBookAlert(Context context, TitleObject titleobject, OnBuyClickListner buyClickListener) {
		// On Kindle the plain translucent theme is used; elsewhere the theme also hides the title
		// bar and goes fullscreen.
		this(context, (PapyrusConst.IS_KINDLE) ? android.R.style.Theme_Translucent : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.mContext = context;
		this.titleobject = titleobject;
		this.buyClickListener = buyClickListener;
	}

	public BuyBookAlert(Context context, TitleObject titleobject, OnBuyClickListner buyClickListener, boolean isbuyBook) {
		this(context, (PapyrusConst.IS_KINDLE) ? android.R.style.Theme_Translucent : android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.mContext = context;
		this.titleobject = titleobject;
		this.buyClickListener = buyClickListener;
		isBuyBook = isbuyBook;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: initShapeDrawables and setUI use views that init finds, and the
		// opening animation needs rlContentLayout and rlBannerContent to be set.
		init();
		initShapeDrawables();
		setUI();
		openDialogAnimation();

	}

	private void init() {
		setContentView(R.layout.book_buy_alert);

		ivTitleicon = (ImageView) findViewById(R.id.ivTitleicon);
		String strEncryptedTitle = titleobject.getTitleImage();
		String strCDNEncryptedTitle = titleobject.getCdnTitleImage();
		String strTitle = null;
		String cdnUrl = null;
		strTitle = BookView.getTitleImageUrl(strEncryptedTitle);
		// A non-empty CDN value is turned into a URL by BookView; a null or empty one is passed on
		// unchanged, so GlideLib receives null or an empty string as the CDN URL.
		if (strCDNEncryptedTitle != null && !strCDNEncryptedTitle.equalsIgnoreCase("")) {
			cdnUrl = BookView.getCdnTitleImageUrl(strCDNEncryptedTitle);
		} else {
			cdnUrl = strCDNEncryptedTitle;
		}
		// This runs before the other views are looked up; it only needs ivTitleicon, which was
		// found just above.
		setTitleImage(strTitle, cdnUrl);

		tvBookTitle = (PTextView) findViewById(R.id.tvbooktitledetail);
		tvBookTitleCredits = (PTextView) findViewById(R.id.tvbooktitlecredit);
		rlContentLayout = (RelativeLayout) findViewById(R.id.rlContentLayout);
		rlMainLayout = (RelativeLayout) findViewById(R.id.rlMainLayout);
		tvBookAuthor = (PTextView) findViewById(R.id.tvbookauthor);
		rlBannerContent = (RelativeLayout) findViewById(R.id.rlbannercontent);
		fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);

		rlMainLayout.startAnimation(fadeInAnimation);
		tvBookAuthor.setTypeFace(5);

		tvpurchaseMsg = (PTextView) findViewById(R.id.tvpurchaseMsg);
		tvpurchaseMsg.setTypeFace(5);

		llparentbtncontainer = (LinearLayout) findViewById(R.id.llparentbtncontainer);

		btnBuy = (PTextView) findViewById(R.id.btBuy);
		tvCancel = (PTextView) findViewById(R.id.tvCancel);

		ivIcon = (ImageView) findViewById(R.id.ivicon);
		btnBuy.setTypeFace(10);
		tvCancel.setTypeFace(6);

		// The window attributes are copied, stretched to MATCH_PARENT in both directions and
		// marked fullscreen, so the translucent dialog covers the whole screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getWindow();
		lp.copyFrom(window.getAttributes());
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setAttributes(lp);

		// Any touch on the background starts the close animation without calling the listener.
		// Returning false leaves the event unconsumed, and closeDialogAnimation removes this
		// listener so later touches do not restart it.
		rlMainLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				closeDialogAnimation();
				return false;
			}
		});

		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Whether or not Play Services is available, the dialog is dismissed right away
				// with no close animation, and onDismissbtnClicked is not called on this path.
				if(Utils.checkGooglePlayServiceAvailability(mContext,-1)){
					buyClickListener.OnBtnBuyClicked();
				}
				else{
					Utils.showToast(mContext, "unable to purchase");
				}
				dismiss();
			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while the close animation is running is ignored, so the listener hears of
				// the dismissal only once.
				if(isClosingDialog)
					return;
				if (buyClickListener != null)
					buyClickListener.onDismissbtnClicked();
				closeDialogAnimation(); // call dialog close animation
			}
		});
	}

	/**
	 * Loads the cover through GlideLib from both URLs. While loading, the image view takes
	 * BookView's fixed book size and a random placeholder colour. On success its width becomes the
	 * loaded width with wrapped height, and the background turns transparent. On failure the
	 * placeholder stays.
	 */
	public void setTitleImage(String url, String cdnUrl) {
		GlideLib glideLibInstance = new GlideLib(mContext, url, cdnUrl);
		glideLibInstance.loadImageInto(ivTitleicon, new GlideListener() {
			@Override
			public void onLoadingStarted() {
				// nextInt(length) returns 0 to length-1; with five colours the index is 0 to 4. An
				// empty colour array would make nextInt throw IllegalArgumentException.
				int index = new Random().nextInt(PapyrusConst.MBLURB_DEFAULT_COLORS.length);
				int color = Color.parseColor(PapyrusConst.MBLURB_DEFAULT_COLORS[index]);

				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(BookView.BOOK_IMG_WIDTH, BookView.BOOK_IMG_HEIGHT);

				lparam.addRule(RelativeLayout.CENTER_VERTICAL);

				ivTitleicon.setLayoutParams(lparam);
				ivTitleicon.setBackgroundColor(color);
			}

			@Override
			public void onLoadingFailed(GlideException e, Object model, Target target, boolean isFirstResource, ImageView view) {
			}

			@Override
			public void onLoadingComplete(Bitmap loadedImage, int vwidth, int vheight) {

				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(vwidth, RelativeLayout.LayoutParams.WRAP_CONTENT);

				lparam.addRule(RelativeLayout.CENTER_VERTICAL);

				ivTitleicon.setLayoutParams(lparam);

				ivTitleicon.setBackgroundColor(Color.TRANSPARENT);
			}
		});

	}

	public interface OnBuyClickListner {
		void onDismissbtnClicked();
		void OnBtnBuyClicked();
	}

	/**
	 * Fills the text in one of three ways: a consumable book, a non-consumable book, or download
	 * mode when isBuyBook is false.
	 */
	private void setUI() {
	
		Utils.Logv("PRICE", "ID --> "+titleobject.getId()+" Title ID --> "+titleobject.getTitleID()+ " Price --> "+titleobject.getPrice() +" Author Name --> "+titleobject.getTitleAuthorName());
		
		tvBookTitle.setText(titleobject.getTitleName());
		tvBookAuthor.setText(titleobject.getTitleAuthorName());
		String encryptedTitleId = titleobject.getTitleID().toString();
		int length = encryptedTitleId.length();
		if (isBuyBook) {
			// For a consumable book, the button reads the buy label plus the product price, and
			// the credit line wraps the same price in the "you need … to download" strings.
			// getCreditsRequired must return an integer string, or parseInt throws
			// NumberFormatException.
			if (ProductPriceHandler.isBookConsumable(mContext,encryptedTitleId, titleobject.getPrice() ,titleobject.getAltTier())) {
			if(Integer.parseInt(ProductPriceHandler.getCreditsRequired())>1){
				btnBuy.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_buy) + " " + ProductPriceHandler.getProductPrice(mContext,encryptedTitleId,titleobject.getPrice(),titleobject.getAltTier()));
				tvBookTitleCredits.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_you_need) +ProductPriceHandler.getProductPrice(mContext,encryptedTitleId,titleobject.getPrice(),titleobject.getAltTier())  +" "+ mContext.getResources().getString(R.string.bs_buy_book_alert_to_download_title));
			}
			else{
				btnBuy.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_buy) + " " + ProductPriceHandler.getProductPrice(mContext,encryptedTitleId,titleobject.getPrice(),titleobject.getAltTier()));
				tvBookTitleCredits.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_you_need) +ProductPriceHandler.getProductPrice(mContext,encryptedTitleId,titleobject.getPrice(),titleobject.getAltTier())  +" "+ mContext.getResources().getString(R.string.bs_buy_book_alert_to_download_title));
			}
				ivIcon.setVisibility(View.GONE);
			} else {
				// For a non-consumable book, the button shows only the buy label and the credit
				// line shows the bare price. The empty-string concatenation turns the price into
				// text.
				btnBuy.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_buy));
				tvBookTitleCredits.setText("" + ProductPriceHandler.getProductPrice(mContext, encryptedTitleId, titleobject.getPrice(),titleobject.getAltTier()));
				ivIcon.setVisibility(View.GONE);
			}
	
		} else {
			// In download mode the button reads "download", the cancel label becomes "later", both
			// messages report a successful purchase, and the icon is shown.
			btnBuy.setText(mContext.getResources().getString(R.string.bs_book_item_view_download));
			tvBookTitleCredits.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_purchase_successful_can_download));
			tvCancel.setText(mContext.getString(R.string.bs_buy_book_alert_later));
			tvpurchaseMsg.setText(mContext.getResources().getString(R.string.bs_buy_book_alert_purchase_successful));
			ivIcon.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Gives the buy button a rectangle with a 1-pixel white border filled with the bookshelf theme
	 * colour, replacing the layout's background.
	 */
	private void initShapeDrawables() {

		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setStroke(1, Color.WHITE);
		shape.setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);

		btnBuy.setBackground(shape);
	}

	private void openDialogAnimation() {
		Animation DialogOpenAnimation = null;
		// Scales only the height, from 7% to full size around the view's centre, over 500 ms. The
		// content unfolds vertically, and fillAfter keeps it at full size afterwards.
		DialogOpenAnimation = new ScaleAnimation(1.0f, 1.0f, 0.07f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		DialogOpenAnimation.setFillAfter(true);
		DialogOpenAnimation.setDuration(500);

		DialogOpenAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		rlContentLayout.startAnimation(DialogOpenAnimation);
		rlBannerContent.setVisibility(View.VISIBLE);
		rlBannerContent.setVisibility(View.VISIBLE);

		// The banner fades in over the same 500 ms as the scale, so both finish together.
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setFillAfter(true);
		alpha.setDuration(500);
		rlBannerContent.startAnimation(alpha);
		DialogOpenAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

	}

	public static void setParams(int familyId, int pos) {

	}

	/**
	 * Reached when no view consumed the touch. A press notifies the listener and starts the close
	 * animation. Unlike the cancel and back paths, it does not check isClosingDialog.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (buyClickListener != null)
				buyClickListener.onDismissbtnClicked();
			closeDialogAnimation(); // call dialog close animation
			return true;
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored while closing, for the same reason as on the cancel label.
		if(isClosingDialog)
			return;
		if (buyClickListener != null)
			buyClickListener.onDismissbtnClicked();
		closeDialogAnimation(); // call dialog close animation
	}

	/**
	 * Starts three 500 ms animations: the content folds its height from full to zero around its
	 * centre, while the banner and the main layout fade from opaque to clear. The dialog is
	 * dismissed only when the main layout's fade ends.
	 */
	private void closeDialogAnimation() {
		
		isClosingDialog=true;
		// Removing the background touch listener stops further touches from calling this method
		// again while the animation runs.
		rlMainLayout.setOnTouchListener(null);
		Animation DialogCloseAnimation = null;
		DialogCloseAnimation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		DialogCloseAnimation.setFillAfter(true);
		DialogCloseAnimation.setDuration(500);

		DialogCloseAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		rlContentLayout.startAnimation(DialogCloseAnimation);
		rlBannerContent.setVisibility(View.VISIBLE);
		rlBannerContent.setVisibility(View.VISIBLE);

		AlphaAnimation alpha = new AlphaAnimation(1, 0);
		AlphaAnimation alphaMain = new AlphaAnimation(1, 0);
		alphaMain.setFillAfter(true);
		alphaMain.setDuration(500);
		
		alpha.setFillAfter(true);
		alpha.setDuration(500);
		rlBannerContent.startAnimation(alpha);
		rlMainLayout.startAnimation(alphaMain);
		
		DialogCloseAnimation.setAnimationListener( new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the fold ends, the purchase message, banner and separator are hidden so
				// that they cannot reappear once the animations' fill state is released.
				tvpurchaseMsg.setVisibility(View.GONE);
				rlBannerContent.setVisibility(View.GONE);
				findViewById(R.id.seperator).setVisibility(View.GONE);
			}
		});
		alphaMain.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The main fade drives the dismissal, so the dialog stays on screen until it is
				// fully transparent.
				dismiss();
			}
		});
	}

}
