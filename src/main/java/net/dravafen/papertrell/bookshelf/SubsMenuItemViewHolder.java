/*
 * Caches the four views of one subscription menu row, looked up once by ID when the holder is
 * created, so binding code can set the type, price and discount text and the subscribe button
 * directly. The layout must give these IDs the PTextView and PButton types or the casts throw, and
 * an ID missing from the layout leaves its field null.
 */
package net.dravafen.papertrell.bookshelf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dravafen.papertrell.customviews.PButton;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;

public class SubsMenuItemViewHolder extends RecyclerView.ViewHolder {
    public PTextView tvSubsType, tvSubsPrice, tvDiscount;
    public PButton btnSubscribe;

    public SubsMenuItemViewHolder(View itemView) {
        super(itemView);
        tvSubsType = (PTextView) itemView.findViewById(R.id.tvSubsType);
        tvSubsPrice = (PTextView) itemView.findViewById(R.id.tvPrice);
        btnSubscribe = (PButton) itemView.findViewById(R.id.btnSubscribe);
        tvDiscount = (PTextView) itemView.findViewById(R.id.tvDiscount);
    }
}
