package com.syrazo.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Opens a PDF file with the platform PdfRenderer and renders its pages into bitmaps.
 *
 * The document is opened by build(), so pageCount() is valid as soon as build() returns. The
 * open result is reported afterwards on the main thread: onSuccess, or onError with the cause
 * (pageCount() is then 0). Pages render one at a time on one shared worker thread, as
 * PdfRenderer allows only one open page.
 */
public class PDFManager {

    public interface OnOpenErrorListener {
        void onError(Throwable t);
    }

    public interface OnOpenSuccessListener {
        void onSuccess();
    }

    /** The render thread, shared by all documents; a daemon, so it never keeps the app alive. */
    private static final Scheduler RENDER_SCHEDULER = Schedulers.from(Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "pdf-render");
            thread.setDaemon(true);
            return thread;
        }
    }));

    private final Object renderLock = new Object();
    private final Handler mainHandler;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private int pageCount;

    private PDFManager(Builder builder) {
        mainHandler = new Handler(builder.context.getMainLooper());
        open(builder.file, builder.onOpenErrorListener, builder.onOpenSuccessListener);
    }

    private void open(File file, final OnOpenErrorListener errorListener, final OnOpenSuccessListener successListener) {
        Throwable error = null;
        try {
            if (file == null) {
                throw new IOException("No PDF file given");
            }
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fileDescriptor);
            pageCount = renderer.getPageCount();
        } catch (Throwable t) {
            error = t;
            closeRenderer();
        }

        final Throwable openError = error;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (openError != null) {
                    if (errorListener != null) {
                        errorListener.onError(openError);
                    }
                } else if (successListener != null) {
                    successListener.onSuccess();
                }
            }
        });
    }

    /** Number of pages, or 0 when the document could not be opened or was recycled. */
    public int pageCount() {
        return pageCount;
    }

    /**
     * Renders the page (zero-based) widthPx wide, its height following the page's aspect ratio,
     * on white. With fullQuality false (thumbnails) the bitmap is handed over in the smaller
     * RGB_565 format. The bitmap is emitted on the render thread.
     */
    public Observable<Bitmap> getPdfBitmapCustomSize(final int pageIndex, final int widthPx, final boolean fullQuality) {
        return Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return renderPage(pageIndex, widthPx, fullQuality);
            }
        }).subscribeOn(RENDER_SCHEDULER);
    }

    private Bitmap renderPage(int pageIndex, int widthPx, boolean fullQuality) {
        Bitmap bitmap;
        synchronized (renderLock) {
            if (renderer == null) {
                throw new IllegalStateException("The PDF document is closed");
            }
            if (pageIndex < 0 || pageIndex >= pageCount) {
                throw new IndexOutOfBoundsException("No page " + pageIndex + " in a document of " + pageCount);
            }
            PdfRenderer.Page page = renderer.openPage(pageIndex);
            try {
                int width = widthPx > 0 ? widthPx : page.getWidth();
                int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Pages are transparent where nothing is printed; paper is white.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            } finally {
                page.close();
            }
        }

        if (!fullQuality) {
            Bitmap small = bitmap.copy(Bitmap.Config.RGB_565, false);
            if (small != null) {
                bitmap.recycle();
                bitmap = small;
            }
        }
        return bitmap;
    }

    /** Closes the document; later renders end in an error. */
    public void recycle() {
        closeRenderer();
    }

    private void closeRenderer() {
        synchronized (renderLock) {
            pageCount = 0;
            if (renderer != null) {
                try {
                    renderer.close();
                } catch (Exception e) {
                    // already closed
                }
                renderer = null;
            }
            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    // already closed
                }
                fileDescriptor = null;
            }
        }
    }

    public static class Builder {
        private final Context context;
        private File file;
        private OnOpenErrorListener onOpenErrorListener;
        private OnOpenSuccessListener onOpenSuccessListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder pdfFromFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setOnOpenErrorListener(OnOpenErrorListener listener) {
            this.onOpenErrorListener = listener;
            return this;
        }

        public Builder setOnOpenSuccessListener(OnOpenSuccessListener listener) {
            this.onOpenSuccessListener = listener;
            return this;
        }

        public PDFManager build() {
            return new PDFManager(this);
        }
    }
}
