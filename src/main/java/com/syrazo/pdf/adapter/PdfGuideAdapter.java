/*
 * Supplies a RecyclerView with one thumbnail cell per PDF page. Each cell shows its page number
 * counting from 1, a bookmark marker when the page index is a key in the bookmark map, and a
 * selected state that at most one page holds at a time. Thumbnails come from PDFManager as
 * Observables and are cached per page, so a later bind of the same page reuses the first bitmap.
 * Clicking a thumbnail passes the view, tagged with its page index, to the listener given to
 * setOnItemClickListener, then marks that page selected, which rebinds every cell.
 */
package com.syrazo.pdf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.papertrell.pdfutils.BookmarkData;
import com.syrazo.pdf.PDFManager;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.dravafen.papertrell.components.freeflowcontent.R;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.Utils;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PdfGuideAdapter extends RecyclerView.Adapter<PdfGuideAdapter.PdfGuideViewHolder> {
    /**
     * Page index to rendered thumbnail. It is written from doOnNext on whatever thread the
     * PDFManager observable emits on, and read during bind.
     */
    private final ConcurrentHashMap<Integer, Bitmap> mConcurrentHashMap;

    private PDFManager mPdfManager;
    private View.OnClickListener mOnItemClickListener;
    private Context mContext;
    private HashMap<Integer, BookmarkData> mapBookmark;

    private int count;
    /**
     * One slot per page, sized from the page count at construction; 1 means selected and 0 means
     * not.
     */
    private int mStates[];

    public PdfGuideAdapter(Context c, PDFManager pdfManager, HashMap map) {
        mPdfManager = pdfManager;
        mContext = c;
        this.mapBookmark = map;
        mConcurrentHashMap = new ConcurrentHashMap<>();
        count = mPdfManager.pageCount();
        mStates = new int[count];
    }

    public void setOnItemClickListener(View.OnClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    @Override

    public PdfGuideViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_guide, parent, false);
        return new PdfGuideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PdfGuideViewHolder holder, final int position) {
        // Keys are zero-based page indexes; a null map shows no bookmark marker on any page.
        if (mapBookmark != null && mapBookmark.containsKey(position)) {
            holder.bookmark.setVisibility(View.VISIBLE);
        } else {
            holder.bookmark.setVisibility(View.GONE);
        }
        // Labels are one-based, so position 0 shows "1".
        holder.tvGuideName.setText("" + (position + 1));
        if (mStates[position] == 1) {
            holder.imageView.setSelected(true);
        } else {
            holder.imageView.setSelected(false);
        }
        // The click handler is attached only if a listener was already set at bind time, so a
        // listener set later reaches only cells bound after that.
        if (mOnItemClickListener != null) {
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener reads the zero-based page index back through getTag.
                    v.setTag(position);
                    mOnItemClickListener.onClick(v);
                    holder.itemView.setSelected(false);
                    // Runs after the listener, so the selection change and full rebind follow
                    // whatever the listener did.
                    setStatePosition(position);
                }
            });
        }
        // Each bind subscribes again; the holder's earlier subscription is cancelled first so a
        // recycled holder does not receive a bitmap meant for the position it showed before.
        if (holder.subscription != null) {
            holder.subscription.unsubscribe();
        }
        holder.subscription = getBitmap(position).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.Loge("adapterError", e.getMessage());
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // Null or recycled bitmaps are skipped, and the cell keeps its previous
                        // image.
                        if (bitmap != null && !bitmap.isRecycled())
                            holder.imageView.setImageBitmap(bitmap);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return mPdfManager.pageCount();
    }

    public class PdfGuideViewHolder extends RecyclerView.ViewHolder {
        TextView tvGuideName;
        ImageView imageView;
        ImageView bookmark;
        Subscription subscription;

        public PdfGuideViewHolder(View view) {
            super(view);

            tvGuideName = (TextView) view.findViewById(R.id.tvLocate);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            bookmark = (ImageView) view.findViewById(R.id.ivBookmarked);
        }
    }

    /**
     * On a cache hit this emits the stored bitmap at once; on a miss it asks PDFManager with a
     * 65dp size argument and stores each emitted bitmap. Two binds of the same uncached page
     * before the first emission both render it, and the last put wins.
     */
    public Observable<Bitmap> getBitmap(final int position) {
        return mConcurrentHashMap.get(position) == null ? mPdfManager.
                getPdfBitmapCustomSize(position, DisplayUtils.dpToPx(mContext, 65), false)
                .doOnNext(new Action1<Bitmap>() {
                    @Override
                    public void call(Bitmap bitmap) {
                        mConcurrentHashMap.put(position, bitmap);
                    }
                }) : Observable.just(mConcurrentHashMap.get(position));
    }

    /**
     * A fresh zeroed array leaves only one page marked: setStatePosition(3) gives mStates[3] == 1
     * and every other slot 0. A position at or beyond the construction-time count throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setStatePosition(int position) {
        mStates = new int[count];
        mStates[position] = 1;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply the page indexes.
        return position;
    }
}
