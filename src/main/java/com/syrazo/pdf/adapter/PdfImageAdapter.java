/*
 * Backs a ViewPager with one zoomable PhotoView per PDF page. Each instantiateItem inflates a new
 * view, adds it to the container and returns it as the page's key object. The page bitmap then
 * loads asynchronously from PDFManager, and a placeholder icon shows until it arrives. Tapping the
 * photo calls the ToggleListener passed to the constructor.
 */
package com.syrazo.pdf.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.syrazo.PDFActivity;
import com.syrazo.pdf.PDFManager;
import com.syrazo.pdf.utils.ScreenUtil;

import net.dravafen.papertrell.components.freeflowcontent.R;
import net.dravafen.papertrell.utils.Utils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class PdfImageAdapter extends PagerAdapter {

    private Context context;
    private PDFManager mPDFManager;
    private PDFActivity.ToggleListener toggleListener;

    public PdfImageAdapter(Context context, PDFManager pdfManager,
                           PDFActivity.ToggleListener toggleListener) {
        this.context = context;
        this.mPDFManager = pdfManager;
        this.toggleListener = toggleListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so removing it detaches that page.
        container.removeView((View) object);
        Log.d("msg", "page" + ((position + 1)) + "destory");
    }

    @Override
    public int getCount() {
        return mPDFManager.pageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = View.inflate(context, R.layout.item_viewpage_image, null);

        final PhotoView ivLargeImage = (PhotoView) view.findViewById(R.id.ivLargeImage);
        ivLargeImage.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                toggleListener.onToggle();
            }
        });

        // The size argument is seven eighths of the first value from getScreenSize, in integer
        // math: 1080 * 7 = 7560, and 7560 / 8 = 945.
        mPDFManager.getPdfBitmapCustomSize(position,
                        ScreenUtil.getScreenSize(context)[0] * 7 / 8, true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Bitmap>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Utils.Loge("adapterError",e.getMessage());
                    }

                    @Override
                    public void onStart() {
                        // onStart runs when subscribe is called, before any emission, so the
                        // placeholder is visible until onNext replaces it.
                        ivLargeImage.setImageResource(R.drawable.icon);
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        // A null or recycled bitmap leaves the placeholder in place.
                        if(bitmap!= null && !bitmap.isRecycled()) {
                            ivLargeImage.setImageBitmap(bitmap);
                        }
                    }
                });

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, so an identity check is enough.
        return view == object;
    }
}
