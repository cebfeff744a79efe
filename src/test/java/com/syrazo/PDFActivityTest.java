/*
 * Robolectric tests of PDFActivity showing the sample book's four-page planner PDF, with real
 * bitmaps from native graphics. Before each test, the launcher runs, the book folder is copied to
 * where a download leaves it, the book statics are set and its app.xml is parsed. openPlanner then
 * walks from the book's home through FF06 to the reader, as a reader's taps would. Page colours
 * are read off the rendered bitmaps and compared with PAPER to tell which page is on screen. The
 * static lastScroll, shared by every settled() call, makes a pager count as at rest only when two
 * looks in a row see the same whole-page scroll.
 */
package com.syrazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.papertrell.pdfutils.BookmarkData;
import com.papertrell.pdfutils.DBBookmark;
import com.ns.ack.PapyrusLogin;
import com.syrazo.pdf.utils.ScreenUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.EncryptDecryptUtils;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.components.freeflowcontent.FF06;
import net.dravafen.papertrell.components.freeflowcontent.R;
import net.dravafen.papertrell.components.homescreen.HS02;
import net.dravafen.papertrell.components.homescreen.PapyrusBookSplash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StoreServer;

/** The sample book's planner (FF06, a four-page PDF) opened from the book, paged, its thumbnail strip and bookmarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PDFActivityTest {

    /**
     * Together with CHECKSUM, this names the folder PAPYRUS_BASE_DIRECTORY/<BOOK_ID>/<CHECKSUM>
     * the book is copied to. Both are also put in PapyrusConst's current-book statics.
     */
    private static final String BOOK_ID = "8110001040";
    private static final String CHECKSUM = "5f0c2e7a9d";
    /** Each page's paper colour, as the sample PDF paints it (stubs/server/data/books/8110001040/mkpdf.py). */
    private static final int[] PAPER = {0xffd9edcc, 0xffcce0f7, 0xfffad9d9, 0xfffaedbf};

    private StoreServer server;
    /**
     * The PapyrusLogin activity, kept as the Context for starting the book's home and for
     * EncryptDecryptUtils.
     */
    private Activity launcher;
    /**
     * content/planner.pdf inside the copied book folder; bookmarks are looked up by its absolute
     * path.
     */
    private File pdf;

    /**
     * The app started (launcher against the store stand-in) and the book where the download leaves it:
     * PAPYRUS_BASE_DIRECTORY/<bookId>/<checksum>/, its app.xml loaded.
     */
    @Before
    public void startAppWithBookInPlace() throws Exception {
        server = TestHost.startServer();
        launcher = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
        // Takes the intent the launcher started off TestHost's queue, so later nextStarted calls
        // see only what the tests trigger.
        TestHost.nextStarted();
        Path from = Paths.get("stubs/server/data/books", BOOK_ID, "full");
        Path to = Paths.get(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID, CHECKSUM);
        TestHost.copyFolder(from, to);
        // The current-book statics and the parsed app.xml must be set before openPlanner reads the
        // home component's properties.
        PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
        PapyrusConst.CURRENT_BOOK_CHECKSUM = CHECKSUM;
        PapyrusBaseLibraryActivity.CreateXMLDoc(to.resolve("app.xml").toString());
        pdf = to.resolve("content/planner.pdf").toFile();
    }

    @After
    public void stopServer() {
        // Runs after every test, pass or fail, so each test gets a fresh server.
        server.stop();
    }

    @Test
    public void opensFromTheBookOnTheLastReadPage() throws Exception {
        ActivityController<PDFActivity> first = openPlanner();
        PDFActivity reader = first.get();
        // The reader is handed the PDF as the intent's data URI, not as an extra.
        assertEquals(pdf.getAbsolutePath(), reader.getIntent().getData().getPath());
        // The counter is one-based, current page over page count.
        assertEquals("1/4", counter(reader));
        assertEquals(PAPER[0], paperOf(shownPage(reader)));

        swipeForward(reader);
        // Two swipes from page 1 lead to page 3. swipeForward waits for each slide to end before
        // the next one starts.
        swipeForward(reader);
        TestHost.waitFor(() -> "3/4".equals(counter(reader)));
        // Destroying the first reader is what stores the last-read page before the second one
        // opens.
        first.pause().stop().destroy();

        PDFActivity again = openPlanner().get();
        // Pager items are zero-based, so item 2 is the third page, shown as "3/4".
        TestHost.waitFor(() -> pager(again).getCurrentItem() == 2 && "3/4".equals(counter(again)));
        assertEquals(PAPER[2], paperOf(TestHost.waitFor(() -> shownPage(again))));
    }

    @Test
    public void thumbnailStripTurnsToTheTappedPage() throws Exception {
        PDFActivity reader = openPlanner().get();
        RecyclerView strip = reader.findViewById(R.id.lvGuide);
        // The thumbnail strip starts hidden, and each tap on vGuide toggles it.
        assertEquals(View.GONE, strip.getVisibility());

        reader.findViewById(R.id.vGuide).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // All four rows are bound, and the last one's thumbnail has been drawn.
        TestHost.waitFor(() -> strip.getChildCount() == 4 && thumbnail(strip, 3) != null);
        // near() and not equality, because thumbnails are stored at lower colour depth than the
        // full page.
        assertTrue(near(PAPER[3], paperOf(thumbnail(strip, 3))));

        row(strip, 3).findViewById(R.id.imageView).performClick();
        TestHost.waitFor(() -> "4/4".equals(counter(reader)));
        assertEquals(PAPER[3], paperOf(TestHost.waitFor(() -> shownPage(reader))));
        // Only the thumbnail of the current page is marked selected.
        assertTrue(row(strip, 3).findViewById(R.id.imageView).isSelected());
        assertFalse(row(strip, 0).findViewById(R.id.imageView).isSelected());

        reader.findViewById(R.id.vGuide).performClick();
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void bookmarkAddedOnAPageIsListedAndRemoved() throws Exception {
        PDFActivity reader = openPlanner().get();
        swipeForward(reader);
        TestHost.waitFor(() -> "2/4".equals(counter(reader)));
        RecyclerView strip = reader.findViewById(R.id.lvGuide);
        // The strip is opened so its rows exist and their bookmark icons can be checked.
        reader.findViewById(R.id.vGuide).performClick();

        reader.findViewById(R.id.bookMarkButton).performClick();
        ArrayList<BookmarkData> marks = bookmarks();
        assertEquals(1, marks.size());
        // Bookmark pages are zero-based: the second page, shown as "2/4", is stored as 1.
        assertEquals(1, marks.get(0).page);
        assertEquals("planner.pdf", marks.get(0).bookName);
        TestHost.waitFor(() -> row(strip, 1) != null && row(strip, 1).findViewById(R.id.ivBookmarked).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(strip, 0).findViewById(R.id.ivBookmarked).getVisibility());

        // A second tap on the same page removes its bookmark rather than adding a duplicate.
        reader.findViewById(R.id.bookMarkButton).performClick();
        assertEquals(0, bookmarks().size());
        TestHost.waitFor(() -> row(strip, 1).findViewById(R.id.ivBookmarked).getVisibility() == View.GONE);
    }

    @Test
    public void encryptedBookPdfIsDecryptedBeforeItShows() throws Exception {
        // with encryption on, the launcher reads the key and the download encrypts the book's PDFs
        EncryptDecryptUtils crypto = new EncryptDecryptUtils(launcher);
        crypto.readToSharedPreferences(launcher);
        // pdf's grandparent is the checksum folder, so all the book's PDFs are encrypted in place.
        crypto.encryptPdfFiles(pdf.getParentFile().getParentFile(), false);
        // ISO-8859-1 maps each byte to one char, so the prefix check compares raw bytes. An
        // encrypted file no longer starts with the PDF header.
        assertFalse(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));

        ActivityController<PDFActivity> reader = openPlanner(true);
        assertEquals(PAPER[0], paperOf(shownPage(reader.get())));
        File decrypted = new File(reader.get().getCacheDir(), "temp.pdf");
        // The reader shows a decrypted copy in its cache directory while it is open.
        assertTrue(decrypted.exists());
        reader.pause().stop().destroy();
        // Destroying the reader deletes that copy.
        assertFalse(decrypted.exists());
    }

    @Test
    public void encryptedBookPageIsReadBackAsWritten() throws Exception {
        EncryptDecryptUtils crypto = new EncryptDecryptUtils(launcher);
        crypto.readToSharedPreferences(launcher);
        File page = new File(launcher.getCacheDir(), "content/page.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<p>Spring</p>".getBytes(StandardCharsets.UTF_8));
        // The page is encrypted under the book id, and the plain file is removed.
        crypto.getHtmlFiles(page.getParentFile(), EncryptDecryptUtils.CipherOperation.ENCRYPT, "8110001040");
        assertFalse(page.exists());

        // The encrypted file is named after the page with "_" and the book id added. Decrypting it
        // writes page.html back.
        crypto.decryptIndividualFile(new File(page.getParentFile(), "page_8110001040.html").getPath(), "8110001040");
        assertEquals("<p>Spring</p>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
    }

    /** The book's home opened as the store opens it (splash, then HS02); a tap on its Planner button; FF06 hands the PDF to the reader. */
    private ActivityController<PDFActivity> openPlanner() throws Exception {
        return openPlanner(false);
    }

    /** As above; with encryptionOn the reader gets the extras FF06 gives when R.bool.enableEncryption is on. */
    private ActivityController<PDFActivity> openPlanner(boolean encryptionOn) throws Exception {
        // The home component's properties come from the app.xml loaded in the setup method.
        PapyrusBaseLibraryActivity.startHomeComponent(launcher, PapyrusBaseLibraryActivity.getHomeComponentProperties(launcher));
        // The splash and home are each built from the intent the step before them started.
        Robolectric.buildActivity(PapyrusBookSplash.class, TestHost.nextStarted()).setup();
        HS02 home = Robolectric.buildActivity(HS02.class, TestHost.nextStarted()).setup().get();
        TestHost.tap(TestHost.waitFor(() -> TestHost.viewWithText(home, "Planner")));

        Intent ff06 = TestHost.nextStarted();
        assertEquals(FF06.class.getName(), ff06.getComponent().getClassName());
        // FF06 does not show the PDF itself: during setup it starts an ACTION_VIEW intent for the
        // reader.
        Robolectric.buildActivity(FF06.class, ff06).setup();
        Intent view = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The flag is written into the intent's bundle extra before the reader is built, so the
        // reader sees it in onCreate.
        view.getBundleExtra("BundleExtra").putBoolean("EncryptionEnabled", encryptionOn);
        ActivityController<PDFActivity> reader = Robolectric.buildActivity(PDFActivity.class, view).setup();
        // Returns only once a full-size page is on screen, so callers can read its pixels at once.
        TestHost.waitFor(() -> shownPage(reader.get()));
        return reader;
    }

    private static ViewPager pager(PDFActivity reader) {
        return reader.findViewById(R.id.viewpager);
    }

    private static String counter(PDFActivity reader) {
        return ((TextView) reader.findViewById(R.id.tvPosition)).getText().toString();
    }

    /** The rendered page on screen (the pager child scrolled into view), or null while it slides or still shows the placeholder. */
    private static Bitmap shownPage(PDFActivity reader) {
        ViewPager pager = pager(reader);
        // Also advances the drawing; while the pager is mid-slide, no page counts as shown.
        if (!settled(pager)) {
            return null;
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The child whose left edge equals the pager's scroll offset is the page in view; a
            // zero width means it has not been laid out yet.
            if (page.getLeft() == pager.getScrollX() && page.getWidth() > 0) {
                Bitmap shown = rendered(page.findViewById(R.id.ivLargeImage));
                // pages render 7/8 of the screen wide
                return shown != null && shown.getWidth() == ScreenUtil.getScreenSize(reader)[0] * 7 / 8 ? shown : null;
            }
        }
        return null;
    }

    private static View row(RecyclerView strip, int position) {
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers poll until the row exists.
        return holder == null ? null : holder.itemView;
    }

    private static Bitmap thumbnail(RecyclerView strip, int position) {
        View row = row(strip, position);
        return row == null ? null : rendered(row.findViewById(R.id.imageView));
    }

    private static Bitmap rendered(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // Null unless the ImageView holds a BitmapDrawable, so an empty or non-bitmap image reads
        // as not rendered.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** The colour at the right margin, halfway down: paper on every page of the sample. */
    private static int paperOf(Bitmap page) {
        // For example, on a 945×1336 page the pixel read is at x 897, y 668.
        return page.getPixel(page.getWidth() * 19 / 20, page.getHeight() / 2);
    }

    /** Colours alike but for the thumbnails' 16-bit format (5 or 6 bits a channel). */
    private static boolean near(int expected, int actual) {
        // Only the three low bytes, blue, green and red, are compared; alpha (shift 24) is not.
        // Each may differ by up to 8, so 0xd9 against 0xd6 passes.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 8) {
                return false;
            }
        }
        return true;
    }

    /** A finger dragging the page leftwards across most of the pager. */
    private static void swipeForward(PDFActivity reader) throws Exception {
        ViewPager pager = pager(reader);
        int current = pager.getCurrentItem();
        float y = pager.getHeight() / 2f;
        // Starts at 80% of the width, moves 10% per step six times, 10 ms apart, and lifts at 20%.
        // That is a 60% drag in 70 ms.
        float from = pager.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 6; step++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, from - step * pager.getWidth() * 0.1f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 70, MotionEvent.ACTION_UP, from - pager.getWidth() * 0.6f, y, 0));
        // Waits for the next item and for the slide to come to rest, so the next swipe or pixel
        // read sees a still page.
        TestHost.waitFor(() -> pager.getCurrentItem() == current + 1 && settled(pager));
    }

    /**
     * Starts at -1, which no real scroll offset equals, so the first look never counts as resting.
     * It is static, so it carries over from one pager and test to the next.
     */
    private static int lastScroll = -1;

    /**
     * Draws the screen (as its frames do, moving a page slide on) and tells whether the pager rests on a page: scrolled
     * a whole number of pages, and not moved since the last look.
     */
    private static boolean settled(ViewPager pager) {
        // Drawing the view tree into a 1×1 bitmap lets the pager's scroll step on, as a frame
        // would.
        pager.getRootView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // A whole number of pages means scrollX is a multiple of the width: with a width of 1080,
        // 2160 rests on page 2 and 1500 is mid-slide.
        boolean resting = pager.getScrollX() == lastScroll && pager.getScrollX() % pager.getWidth() == 0;
        lastScroll = pager.getScrollX();
        return resting;
    }

    private ArrayList<BookmarkData> bookmarks() {
        DBBookmark db = new DBBookmark(RuntimeEnvironment.getApplication()).open();
        try {
            // The database is closed even if the query throws, and the list is returned before
            // that.
            return db.getAllFormPath(pdf.getAbsolutePath());
        } finally {
            db.close();
        }
    }
}
