/*
 * Covers three slide menu entries of the store home, each test starting and stopping the store
 * server itself. StoreMenu opens the store and taps or presses an entry; Last Read and About hand
 * back the intent the tap started, which the test checks or builds into its screen. Restore first
 * shows a dialog whose link starts RestoreActivity.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.sociallayer.AboutActivity;
import net.dravafen.papertrell.utils.SharedPref;
import net.dravafen.papertrell.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StoreServer;

/** The slide menu's other entries: last read, about, restore. */
@RunWith(RobolectricTestRunner.class)
public class BookStoreSlideMenuTest {

    @Test
    public void lastReadGoesToTheBookReadLast() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            // what a book's page keeps when it is read
            Utils.storelastFFReadDetails(RuntimeEnvironment.getApplication(), "8110004040", "Evening%20Songs",
                    "FF01-0001", false, "", "");
            // Opened with an account here, unlike the two tests below.
            Intent next = StoreMenu.tap(StoreMenu.openStore("reader@mail.test", "reader-pass"), "Last Read");

            // not on this device (any more): its title page
            assertEquals(BookDetailActivity.class.getName(), next.getComponent().getClassName());
            // The title ID travels in a bundle stored under BundleExtra, key bookToDisplay.
            assertEquals("8110004040", next.getBundleExtra("BundleExtra").getString("bookToDisplay"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aboutShowsTheShelfsAboutText() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            Intent about = StoreMenu.tap(StoreMenu.openStore(), "About");
            AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
            WebView page = (WebView) screen.findViewById(net.dravafen.papertrell.baselibrary.R.id.wvcontent);
            // Null until the web view has been given data, which is run through Uri.decode before
            // it is searched.
            String html = TestHost.waitFor(() -> shadowOf(page).getLastLoadData() == null ? null
                    : Uri.decode(shadowOf(page).getLastLoadData().data));
            // The page itself is the failure message, so a mismatch shows what was loaded.
            assertTrue(html, html.contains("The Reading Room is a small shelf of books, songs and apps."));
        } finally {
            server.stop();
        }
    }

    @Test
    public void restoreFindsNothingTheStoreDoesNotHold() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            StoreMenu.press(StoreMenu.openStore(), "Restore Purchases");
            // Returns the latest dialog as soon as there is one.
            Dialog restoreScreen = TestHost.waitFor(() -> ShadowDialog.getLatestDialog());
            TestHost.viewWithText(restoreScreen.getWindow().getDecorView(), "Tap here").performClick();
            Intent restore = TestHost.nextStarted();
            RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, restore).setup().get();

            // Waits for the screen's result text, then reads the shelf flag with default false, so
            // the check passes only if it was written true.
            TestHost.waitFor(() -> TestHost.viewWithText(screen, "No purchase found."));
            assertTrue(SharedPref.getValueBookShelf(screen, SharedPref.BookShelfSharedPrefKeys.RESTORED_SUBSCRIPTION, false));
        } finally {
            server.stop();
        }
    }
}
