/*
 * Robolectric tests of the library screen against a local StoreServer, each opened through
 * StoreScreens from the store's slide menu. downloaded() writes the Books rows a finished download
 * leaves, copying a title's metadata from BookStoreActivity.mapTitles. The tests check the
 * Downloads and Samples tabs, the server-side library list, and that paging in offline mode
 * appends its next page exactly once. settled() tells when background AsyncTasks and the main
 * looper have both gone quiet. Tests that turn BookShelfTheme.IS_ONLINE off set it back in their
 * finally block.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.ThreadPoolExecutor;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.sociallayer.SocialLayer;
import net.dravafen.papertrell.utils.Encoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StoreServer;

/** The library, opened from the store's slide menu: its Downloads and Samples tabs list what is on the device. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    @After
    public void forgetLibrary() {
        // Runs after every test, pass or fail, so each test starts without the rows the last one
        // wrote.
        StoreScreens.forgetLibrary();
    }

    @Test
    public void downloadsTabListsDownloadedTitleAndSamplesTabDownloadedSample() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            BookStoreActivity store = StoreScreens.storeHome();
            // One full download (ZipStatus 0) and one sample (ZipStatus 1).
            downloaded("8110001040", 0);
            downloaded("8110002040", 1);

            LibraryActivity library = StoreScreens.openFromSlideMenu(store, "Library", LibraryActivity.class);
            TestHost.waitFor(() -> TestHost.viewWithText(library, "The Garden Path"));
            // The Downloads tab shows only full downloads.
            assertNull(TestHost.viewWithText(library, "Harbour Lights"));

            library.findViewById(R.id.llSampleTab).performClick();
            TestHost.waitFor(() -> TestHost.viewWithText(library, "Harbour Lights"));
            assertNull(TestHost.viewWithText(library, "The Garden Path"));
            // The tab's own label is on screen along with the sample.
            assertNotNull(TestHost.viewWithText(library, "Samples"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void allTabListsTheAccountsLibraryFromTheServer() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            BookStoreActivity store = StoreScreens.storeHome();
            // what DownloadService tells the server after a download (here one made on another device)
            SocialLayer.saveTitle("8110004040", MBConst.ACCESS_TOKEN, 0, "Evening Songs", false).close();

            LibraryActivity library = StoreScreens.openFromSlideMenu(store, "Library", LibraryActivity.class);
            TestHost.waitFor(() -> TestHost.viewWithText(library, "Evening Songs"));
            // Only the server's title shows: the catalogue titles are not listed unless the
            // account holds them.
            assertNull(TestHost.viewWithText(library, "The Garden Path"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineDownloadsTabAppendsTheNextPageOnce() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            BookStoreActivity store = StoreScreens.storeHome();
            // a page (20) of downloads and one more, each its own row
            for (int i = 0; i <= 20; i++) {
                // Twenty-one rows, all with title 8110001040's metadata but with distinct book
                // ids: i 0 gives 8110001040, i 20 gives 8110001060.
                downloaded("8110001040", 0, "81100010" + (40 + i));
            }
            // a shelf not in online mode: the library lists what the device holds
            BookShelfTheme.IS_ONLINE = false;

            LibraryActivity library = StoreScreens.openFromSlideMenu(store, "Library", LibraryActivity.class);
            RecyclerView grid = (RecyclerView) library.findViewById(R.id.rvLibraryView);
            // The first load holds one page of 20. settled() makes sure no load is still running.
            TestHost.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 20 && settled());
            // Bringing the last row of the page into view asks for the next page.
            grid.scrollToPosition(19);
            TestHost.waitFor(() -> grid.getAdapter().getItemCount() > 20 && settled());
            // Exactly 21: the single extra row was appended once, not loaded twice.
            assertEquals(21, grid.getAdapter().getItemCount());
        } finally {
            BookShelfTheme.IS_ONLINE = true;
            server.stop();
        }
    }

    /** No background task running and nothing left on the main looper. */
    private static boolean settled() {
        // AsyncTask.THREAD_POOL_EXECUTOR is only typed as an Executor, so it is cast to read its
        // count of running tasks.
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** The Books row DownloadService leaves once a title's zip (full: 0, sample: 1) is unpacked. */
    private static void downloaded(String titleId, int zipStatus) {
        // Here the book id is the title id itself.
        downloaded(titleId, zipStatus, titleId);
    }

    /** The same, kept under another book id. */
    private static void downloaded(String titleId, int zipStatus, String bookId) {
        // The title must already be in mapTitles, which storeHome() fills; an unknown id throws a
        // NullPointerException on the next lines.
        TitleObject title = BookStoreActivity.mapTitles.get(titleId);
        ContentValues values = new ContentValues();
        values.put("BookID", bookId);
        // The name is stored encoded, as the title's raw name passed through Encoder.utf8Encode.
        values.put("BookName", Encoder.utf8Encode(title.getTitleName()));
        values.put("ImgUrl", title.getTitleImage());
        values.put("CdnUrl", title.getCdnTitleImage());
        values.put("ZipUrl", "");
        values.put("BookVersion", "1.0");
        values.put("ZipStatus", zipStatus);
        values.put("DownloadedChecksum", title.getBookChecksum());
        values.put("BookImageCheckSum", title.getImageChecksum());
        // A download status of 2 is the value the tests here use for a finished download.
        values.put("DownloadStatus", 2);
        values.put("DownloadedDateTime", "");
        values.put("Size", "");
        values.put("TitlePurchaseStatus", title.getTitlePurchaseState().getValue());
        values.put("Purchased", 0);
        values.put("BookOrder", 0);
        values.put("TitleType", title.getTitleType());
        LibraryDB.getLibraryDB(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase()
                .insert("Books", 0, values);
    }
}
