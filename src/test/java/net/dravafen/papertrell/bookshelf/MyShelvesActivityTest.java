/*
 * Signs in, opens My Shelves from the slide menu and switches to the account's second shelf. It
 * checks that the switch stores the shelf's id, places app.xml in a directory named after that
 * shelf and rewrites its start page and name. It also checks that the app fetches a new access
 * token and that the restarted store shows the new shelf's header and content. A second test opens
 * the screen online once, then with no network, and expects the same two shelves from what the
 * first visit kept.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBConst;
import net.dravafen.papertrell.utils.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StoreServer;

/** My Shelves from the slide menu: picking another of the account's shelves switches the store to it. */
@RunWith(RobolectricTestRunner.class)
public class MyShelvesActivityTest {

    /**
     * The id of the account's second shelf; the switch must save it and also use it as the name of
     * the shelf's directory.
     */
    private static final String KIDS_CORNER = "b1f2c3d4-0000-4000-8000-000000000002";

    @Test
    public void switchingShelfRewritesItAndReloadsTheStore() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            Intent shelves = StoreMenu.tap(StoreMenu.openStore("reader@mail.test", "reader-pass"), "My Shelves");
            // MBConst.ACCESS_TOKEN is a static field that the app replaces with the new shelf's
            // token, so this copy, taken before the switch, is what the later wait compares
            // against.
            String readingRoomToken = MBConst.ACCESS_TOKEN;
            MyShelvesActivity myShelves = Robolectric.buildActivity(MyShelvesActivity.class, shelves).setup().get();
            ListView list = (ListView) myShelves.findViewById(R.id.lvmyshelf);
            // The account has two shelves, so two rows means the list has finished loading.
            TestHost.waitFor(() -> list.getChildCount() == 2);
            // the shelf shown is marked
            assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.ibCheckMark).getVisibility());
            assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.ibCheckMark).getVisibility());
            // Row 1 is the shelf not currently shown; the view argument is null, so the click is
            // handled by position alone.
            list.performItemClick(null, 1, list.getItemIdAtPosition(1));
            Dialog confirm = ShadowDialog.getLatestDialog();
            TestHost.viewWithText(confirm.getWindow().getDecorView(), "OK").performClick();

            Intent store = TestHost.nextStarted();
            assertEquals(BookStoreActivity.class.getName(), store.getComponent().getClassName());
            // The default "" is returned if the key was never written, which would fail the
            // comparison.
            assertEquals(KIDS_CORNER, SharedPref.getValueBookShelf(myShelves, SharedPref.BookShelfSharedPrefKeys.BOOKSHELF_ID, ""));
            File appXml = new File(PapyrusConst.PAPYRUS_BOOKSHELF_BASE_DIRECTORY, "app.xml");
            // app.xml's parent directory is named after the shelf id, so this shows the base
            // directory now points at the new shelf.
            assertEquals(KIDS_CORNER, appXml.getParentFile().getName());
            String shelfXml = new String(Files.readAllBytes(appXml.toPath()), "UTF-8");
            // The whole XML is passed as the failure message, so a failed check shows what was
            // actually written.
            assertTrue(shelfXml, shelfXml.contains("start=\"BS01-0002\""));
            assertTrue(shelfXml, shelfXml.contains("value=\"Kids Corner\""));
            // the account's token for the new shelf
            TestHost.waitFor(() -> !readingRoomToken.equals(MBConst.ACCESS_TOKEN));

            // The store is built from the intent the switch started, so it reloads with the new
            // shelf.
            BookStoreActivity kidsCorner = Robolectric.buildActivity(BookStoreActivity.class, store).setup().get();
            TestHost.waitFor(() -> TestHost.viewWithText(kidsCorner, "Stories and songs"));
            assertEquals("Kids Corner", ((PTextView) kidsCorner.findViewById(R.id.tvHeader)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineShowsTheShelvesKeptFromTheLastVisit() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            Intent shelves = StoreMenu.tap(StoreMenu.openStore("reader@mail.test", "reader-pass"), "My Shelves");
            MyShelvesActivity online = Robolectric.buildActivity(MyShelvesActivity.class, shelves).setup().get();
            TestHost.waitFor(() -> ((ListView) online.findViewById(R.id.lvmyshelf)).getChildCount() == 2);

            // With a null active network, the app's connectivity checks report that it is offline.
            shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // A second instance from the same intent can only get its rows from what the online
            // visit stored locally.
            MyShelvesActivity offline = Robolectric.buildActivity(MyShelvesActivity.class, shelves).setup().get();
            ListView list = (ListView) offline.findViewById(R.id.lvmyshelf);
            TestHost.waitFor(() -> list.getChildCount() == 2);
        } finally {
            server.stop();
        }
    }
}
