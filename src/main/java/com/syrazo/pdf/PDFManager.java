package com.syrazo.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

/**
 * Opens a PDF file with PdfBox-Android (pure Java, drawing with android.graphics) and renders its
 * pages into bitmaps.
 *
 * The document is opened by build(), so pageCount() is valid as soon as build() returns. The
 * open result is reported afterwards on the main thread: onSuccess, or onError with the cause
 * (pageCount() is then 0). Pages render one at a time on one shared worker thread, as a
 * PDDocument is not safe for use from several threads.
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
    private PDDocument document;
    private PDFRenderer renderer;
    private int pageCount;

    private PDFManager(Builder builder) {
        mainHandler = new Handler(builder.context.getMainLooper());
        // The library reads its font metrics and glyph lists from the app's assets.
        PDFBoxResourceLoader.init(builder.context);
        open(builder.file, builder.onOpenErrorListener, builder.onOpenSuccessListener);
    }

    private void open(File file, final OnOpenErrorListener errorListener, final OnOpenSuccessListener successListener) {
        Throwable error = null;
        try {
            if (file == null) {
                throw new IOException("No PDF file given");
            }
            document = PDDocument.load(file);
            renderer = new PDFRenderer(document);
            pageCount = document.getNumberOfPages();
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

    private Bitmap renderPage(int pageIndex, int widthPx, boolean fullQuality) throws IOException {
        synchronized (renderLock) {
            if (renderer == null) {
                throw new IllegalStateException("The PDF document is closed");
            }
            if (pageIndex < 0 || pageIndex >= pageCount) {
                throw new IndexOutOfBoundsException("No page " + pageIndex + " in a document of " + pageCount);
            }
            // Page sizes are in points (1/72 inch); a page turned by 90 or 270 degrees shows its
            // height across.
            PDPage page = document.getPage(pageIndex);
            PDRectangle box = page.getCropBox();
            boolean turned = page.getRotation() % 180 != 0;
            float pageWidth = turned ? box.getHeight() : box.getWidth();
            float pageHeight = turned ? box.getWidth() : box.getHeight();
            int width = widthPx > 0 ? widthPx : Math.round(pageWidth);
            float scale = width / pageWidth;
            int height = Math.max(1, Math.round(pageHeight * scale));
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    fullQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            // Pages are transparent where nothing is printed; paper is white.
            bitmap.eraseColor(Color.WHITE);
            renderer.renderPageToGraphics(pageIndex, new Paint(Paint.ANTI_ALIAS_FLAG), new Canvas(bitmap), scale);
            return bitmap;
        }
    }

    /** Closes the document; later renders end in an error. */
    public void recycle() {
        closeRenderer();
    }

    private void closeRenderer() {
        synchronized (renderLock) {
            pageCount = 0;
            renderer = null;
            if (document != null) {
                try {
                    document.close();
                } catch (IOException e) {
                    // already closed
                }
                document = null;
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
