/*
 * Compound view that shows either a download button or a price label for a title, on a rectangle
 * filled with the bookshelf theme colour. init chooses between them: free, purchased, or bundled
 * titles without a sample checksum get the download button. Other titles get a label that reads a
 * fixed prompt, COMING SOON, or the localized buy text plus a price from ProductPriceHandler.
 * setToCancel turns the label into Cancel and records that state for getIsCancel until the next
 * init.
 */
package net.dravafen.papertrell.bookshelf;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.purchase.ProductPriceHandler;
import net.dravafen.papertrell.purchase.PurchaseStates;

public class BookDetailDownloadButton extends LinearLayout  {

    private Context mContext;
    private TextView tvPrice;
    private PTextView btnDownloadDetailView;

    public BookDetailDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;

        LayoutInflater.from(context).inflate(R.layout.book_detail_download_btn, this);

        tvPrice = (TextView) this.findViewById(R.id.tvTitlePriceDetailView);
        btnDownloadDetailView = (PTextView) this.findViewById(R.id.btnDownloadDetailView);
        View llMainContent = findViewById(R.id.llMainContent);

        RectShape rectShape = new RectShape();
        ShapeDrawable drawable = new ShapeDrawable(rectShape);
        drawable.getPaint().setColor(BookShelfTheme.BOOKSHELF_THEME_COLOUR);
        llMainContent.setBackground(drawable);
    }



    /**
     * Computed once when the class loads, so DISPLAY_DENSITY must be set before this class is
     * first used; at density 2.0, 60 dp gives 120 pixels.
     */
    public static int downloadBtnDim = (int) (60 * PapyrusConst.DISPLAY_DENSITY); //in pixels
    private boolean isCancel = false;

    public void init(TitleObject titleObj ) {

        isCancel = false;

        if ((titleObj.isFreeTitle()) || titleObj.getTitlePurchaseState() == PurchaseStates.PURCHASED) {
            showDownloadButton();
        } else {
            // A bundled title that has a sample checksum falls through to the price label like any
            // unpurchased title.
            if (BookView.isBundledBook(titleObj, mContext)) {
                if (titleObj.getSampleTitleChecksum() == null) {
                    showDownloadButton();
                    return;
                }
            }

            btnDownloadDetailView.setVisibility(View.GONE);
            tvPrice.setVisibility(View.VISIBLE);


            // With in-app purchase disabled, the label shows a fixed prompt whatever the purchase
            // state.
            if (!BookShelfTheme.ENABLE_INAPPPURCHASE) {
                tvPrice.setText("How to Read ?");
            } else if (titleObj.getTitlePurchaseState() == PurchaseStates.COMING_SOON) {
                tvPrice.setText("COMING SOON");
            } else {
                String strTitleID = titleObj.getTitleID();

                String strProductPrice = ProductPriceHandler.getProductPrice(mContext,
                        strTitleID, titleObj.getPrice(), titleObj.getAltTier());

                // A null or empty price leaves only the buy text followed by a space.
                strProductPrice = strProductPrice != null && strProductPrice.length() > 0 ? strProductPrice : "";

                tvPrice.setText(getResources().getString(R.string.bs_book_view_buy) + " " + strProductPrice);
            }

            // measure(0, 0) uses unspecified constraints, so the label's measured size reflects
            // the new text.
            tvPrice.measure(0, 0);


        }
    }

    /**
     * Sets the same pixel width on both children.
     */
    public void setWidth(int width) {
        btnDownloadDetailView.setWidth(width);
        tvPrice.setWidth(width);
    }

    public void showDownloadButton() {

        btnDownloadDetailView.setVisibility(View.VISIBLE);
        tvPrice.setVisibility(View.GONE);


    }

    /**
     * Reuses the price label as the cancel control, and the flag stays true until init resets it.
     */
    public void setToCancel() {
        btnDownloadDetailView.setVisibility(View.GONE);
        tvPrice.setText("Cancel");
        tvPrice.setVisibility(View.VISIBLE);

        isCancel = true;

    }

    public boolean getIsCancel() {
        return isCancel;
    }

    /**
     * Changes only the text; visibility and the cancel flag are left as they are.
     */
    public void setPriceText(String priceText) {

        tvPrice.setText(priceText);
    }
}
