/*
 * Drives a title's detail screen from the store home or from a navigatetotitle link: download of a
 * title or its sample, refused download, update, open, remove, rate and share. Every download taps
 * a button, runs the DownloadService it starts by hand and waits for the Books row to reach status
 * 2. Results are checked in three places: the library database row, the book's folder under
 * PAPYRUS_BASE_DIRECTORY named by its checksum, and the title details fetched straight from the
 * server. The database and the store's cached titles are reset before each test and the database
 * closed again after it.
 */
package net.dravafen.papertrell.bookshelf;

import static net.dravafen.papertrell.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;

import com.ns.ack.PapyrusLogin;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.components.homescreen.HS02;
import net.dravafen.papertrell.components.homescreen.PapyrusBookSplash;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.util.DownloadService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StoreServer;

/**
 * A title's detail screen, reached from the store home: download (or its sample), open, update, remove, rate and
 * share, against the store stand-in; the download runs DownloadService as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailTest {

    /**
     * Title IDs the test's store server serves: FREE offers DOWNLOAD, PAID offers a price and a
     * sample.
     */
    private static final String FREE = "8110001040";
    private static final String PAID = "8110002040";

    private StoreServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // As in a new process: no store titles in memory, no library database left open on an earlier test's files.
        BookStoreActivity.mapTitles = null;
        LibraryDB.getLibraryDB(app).close();
        LibraryDB.getLibraryDB(app); // opened on this test's files before late work of an earlier test can reopen it
        server = TestHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
        // Closed again so the next test's setup starts from a closed database.
        LibraryDB.getLibraryDB(app).close();
    }

    @Test
    public void freeTitleDownloadsIntoItsChecksumFolderAndOpensToItsHome() throws Exception {
        BookDetailActivity detail = detailFromStore("The Garden Path");
        download(detail, FREE, "DOWNLOAD");

        // The served Checksum names both the row's downloaded checksum and the folder the book
        // lives in, PAPYRUS_BASE_DIRECTORY/FREE/checksum.
        String checksum = titleDetail(FREE, "Checksum");
        Books row = LibraryDB.getLibraryDB(app).getBooksDao().getBookById(FREE);
        assertEquals(checksum, row.getDownloadedChecksum());
        // A full download has zip status 0; the sample below has 1.
        assertEquals(0, row.getZipStatus());
        File book = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, FREE + "/" + checksum);
        assertTrue(new File(book, "app.xml").isFile());
        assertTrue(new File(book, "content/chapter1.html").isFile());
        assertFalse(new File(book, "bookzip").exists());

        // OPEN is the next state of the same button; the chain is splash first, then the book's
        // home screen HS02, each built from the intent the one before started.
        tap(TestHost.waitFor(() -> TestHost.viewWithText(detail, "OPEN")));
        Intent splash = TestHost.nextStarted();
        assertEquals(PapyrusBookSplash.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(PapyrusBookSplash.class, splash).setup();
        Intent home = TestHost.nextStarted();
        assertEquals(HS02.class.getName(), home.getComponent().getClassName());
        HS02 hs02 = Robolectric.buildActivity(HS02.class, home).setup().get();
        assertNotNull(TestHost.waitFor(() -> TestHost.viewWithText(hs02, "Spring")));
    }

    @Test
    public void paidTitleOffersBuyNotDownloadAndItsSampleDownloads() throws Exception {
        BookDetailActivity detail = detailFromLink("papertrell://navigatetotitle/" + PAID);
        // Waiting on the sample button means the detail has loaded before checking that a price
        // shows and DOWNLOAD does not.
        TestHost.waitFor(() -> TestHost.viewWithText(detail, "DOWNLOAD SAMPLE"));
        assertNotNull(TestHost.viewWithText(detail, "Buy $2.99"));
        assertNull(TestHost.viewWithText(detail, "DOWNLOAD"));

        download(detail, PAID, "DOWNLOAD SAMPLE");
        // A sample's checksum comes from its own element, SampleTitleChecksum, and names both its
        // folder and the row.
        String checksum = titleDetail(PAID, "SampleTitleChecksum");
        Books row = LibraryDB.getLibraryDB(app).getBooksDao().getBookById(PAID);
        assertEquals(1, row.getZipStatus());
        assertEquals(checksum, row.getDownloadedChecksum());
        // The sample's entry file is sampleapp.xml rather than app.xml.
        assertTrue(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, PAID + "/" + checksum + "/sampleapp.xml").isFile());
        assertNotNull(TestHost.waitFor(() -> TestHost.viewWithText(detail, "OPEN SAMPLE")));
    }

    @Test
    public void zipNotMatchingTheTitleChecksumIsRefused() throws Exception {
        BookDetailActivity detail = detailFromStore("The Garden Path");
        tap(TestHost.waitFor(() -> TestHost.viewWithText(detail, "DOWNLOAD")));
        // The service start is caught here rather than through download(), so its intent can be
        // changed before the service runs.
        Intent start = TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        ((TitleObject) start.getSerializableExtra("titleObject")).setBookChecksum("00000000000000000000000000000000");
        TestHost.runService(start);

        // DOWNLOAD coming back means the screen returned to its not-downloaded state.
        TestHost.waitFor(() -> TestHost.viewWithText(detail, "DOWNLOAD"));
        assertTrue(DownloadService.getDownloadingFiles().isEmpty());
        // The row stays at status 0, and the folder named after that checksum holds neither the
        // archive nor an unpacked file.
        assertEquals(0, LibraryDB.getLibraryDB(app).getBooksDao().getBookById(FREE).getDownloadStatus());
        File folder = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, FREE + "/00000000000000000000000000000000");
        assertFalse(new File(folder, "bookzip").exists());
        assertFalse(new File(folder, "app.xml").exists());
    }

    @Test
    public void changedChecksumOffersUpdateWhichReplacesTheOldFolder() throws Exception {
        BookDetailActivity first = detailFromStore("The Garden Path");
        download(first, FREE, "DOWNLOAD");
        String checksum = titleDetail(FREE, "Checksum");
        // The copy on the device is an older version of the book: another checksum, in its own folder.
        File old = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, FREE + "/0ld");
        // renameTo reports failure with false, so the assert stops the test if the folder could
        // not be moved.
        assertTrue(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, FREE + "/" + checksum).renameTo(old));
        // Raw SQL through the open helper points the row's DownloadedChecksum at the renamed
        // folder, so row and disk agree on the older version.
        LibraryDB.getLibraryDB(app).getOpenHelper().getWritableDatabase()
                .execSQL("UPDATE Books SET DownloadedChecksum = ? WHERE BookID = ?", new Object[] {"0ld", FREE});

        // A fresh detail screen from the first one's intent reads the changed row.
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, first.getIntent()).setup().get();
        download(detail, FREE, "UPDATE");
        assertEquals(checksum, LibraryDB.getLibraryDB(app).getBooksDao().getBookById(FREE).getDownloadedChecksum());
        assertTrue(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, FREE + "/" + checksum + "/app.xml").isFile());
        // The update must delete the older folder, not only add the new one.
        assertFalse(old.exists());
    }

    @Test
    public void removeDeletesTheBookAndItsRow() throws Exception {
        BookDetailActivity detail = detailFromStore("The Garden Path");
        download(detail, FREE, "DOWNLOAD");

        tap(TestHost.waitFor(() -> TestHost.viewWithText(detail, "Remove title")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> TestHost.viewWithText(detail, "DOWNLOAD"));
        assertNull(LibraryDB.getLibraryDB(app).getBooksDao().getBookById(FREE));
        // The whole title folder goes, not only the checksum folder inside it.
        assertFalse(new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, FREE).exists());
    }

    @Test
    public void starsSendTheRatingAndReopenTheDetail() throws Exception {
        BookDetailActivity detail = detailFromStore("The Garden Path");
        TestHost.waitFor(() -> TestHost.viewWithText(detail, "DOWNLOAD"));

        RatingBar stars = detail.findViewById(R.id.MBRatingbar);
        // Down time and event time are both now; the touch lands at x=1, y=1 with no meta state.
        long now = SystemClock.uptimeMillis();
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Yields the dialog's decor view only once it is showing, so the text search can run
        // inside the dialog's window.
        View dialog = TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? ShadowDialog.getLatestDialog().getWindow().getDecorView() : null);
        ((RatingBar) dialog.findViewById(R.id.MyRatingbar)).setRating(4);
        // The submit label is read from resources, so the search uses the same text the dialog
        // shows.
        tap(TestHost.viewWithText(dialog, detail.getString(R.string.bs_rating_dialog_submit)));

        Intent reopened = TestHost.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(reopened.getBooleanExtra("fromRating", false));
        // The rating is checked on the server, as the UserRating attribute of the Rating
        // TitleActivity.
        assertEquals("4", titleActivity(FREE, "Rating", "UserRating"));
    }

    @Test
    public void shareSendsTheTitleThroughTheShareSheet() throws Exception {
        BookDetailActivity detail = detailFromStore("The Garden Path");
        TestHost.waitFor(() -> TestHost.viewWithText(detail, "DOWNLOAD"));

        tap(TestHost.viewWithText(detail, "Share"));
        Intent chooser = TestHost.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent is carried inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("The Garden Path", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ============================================================================================

    /** The store home as the launcher opens it (with the deep link it was started with, if any). */
    private BookStoreActivity store(String link) throws Exception {
        Intent launch = new Intent(app, PapyrusLogin.class);
        if (link != null) {
            launch.setData(Uri.parse(link));
        }
        // The launcher activity is only the entry point; the activity it starts next is the store,
        // built from that intent.
        Robolectric.buildActivity(PapyrusLogin.class, launch).setup();
        return Robolectric.buildActivity(BookStoreActivity.class, TestHost.nextStarted()).setup().get();
    }

    private BookDetailActivity detailFromStore(String title) throws Exception {
        BookStoreActivity store = store(null);
        // The title in the row under the cover; while the cover loads, the cover shows the title too.
        tap(TestHost.waitFor(() -> {
            View shown = TestHost.viewWithText(store, title);
            return shown != null && shown.getId() == R.id.tvbooktitle ? shown : null;
        }));
        return detail(TestHost.nextStarted());
    }

    private BookDetailActivity detailFromLink(String link) throws Exception {
        store(link);
        return detail(TestHost.nextStarted());
    }

    private static BookDetailActivity detail(Intent intent) {
        // Fails at once when the app started another screen than the detail.
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
    }

    /** Taps the button with this text, runs the download service it starts and waits for the Books row at status 2. */
    private void download(BookDetailActivity detail, String id, String button) throws Exception {
        tap(TestHost.waitFor(() -> TestHost.viewWithText(detail, button)));
        // Robolectric records a started service without running it, so it is run here by hand with
        // the recorded intent.
        TestHost.runService(TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        // Status 2 alone is not enough: DownloadService's list of files in progress must also be
        // empty before the test goes on.
        TestHost.waitFor(() -> {
            Books row = LibraryDB.getLibraryDB(app).getBooksDao().getBookById(id);
            return row != null && row.getDownloadStatus() == 2 && DownloadService.getDownloadingFiles().isEmpty();
        });
    }

    /** An element of the title's detail as the stand-in serves it now. */
    private String titleDetail(String id, String element) throws Exception {
        // For Checksum the pattern is <Checksum>([^<]*)</Checksum>; [^<]* keeps the match inside
        // one element that holds only text.
        Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(fetchDetail(id));
        // The element name is the failure message.
        assertTrue(element, m.find());
        return m.group(1);
    }

    private String titleActivity(String id, String name, String attribute) throws Exception {
        // Needs Name before the asked attribute within one TitleActivity tag: for Name="Rating"
        // followed by UserRating="4" it yields 4.
        Matcher m = Pattern.compile("<TitleActivity[^>]*Name=\"" + name + "\"[^>]*" + attribute + "=\"([^\"]*)\"").matcher(fetchDetail(id));
        assertTrue(name, m.find());
        return m.group(1);
    }

    private String fetchDetail(String id) throws Exception {
        // Read over HTTP straight from the server, not through the app, so it shows what the
        // server holds at that moment.
        try (InputStream in = new URL(server.baseUrl() + "TitleDetails/GetbyTitleID/" + id + "?accesstoken=-1").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
