/*
 * Reaches store screens the way a user does: the launcher opens the store home, and the home's
 * slide menu opens the other screens. The pane is slid open by drawing the window onto a 1×1
 * canvas until it reports open, and the menu row is found by its visible caption. start() checks
 * that the expected activity was started and builds it from that intent. forgetLibrary() empties
 * and closes the library database between tests.
 */
package net.dravafen.papertrell.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.ns.ack.PapyrusLogin;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.papertrellbookshelf.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The way a user gets from the launcher to the store screens: the store home, then an entry of its slide menu. */
final class StoreScreens {

    private StoreScreens() {
    }

    /** The launcher, then the store home it opens, once its shelves show. */
    static BookStoreActivity storeHome() throws InterruptedException {
        Robolectric.buildActivity(PapyrusLogin.class).setup();
        Intent next = TestHost.nextStarted();
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, next).setup().get();
        // This shelf caption appears only once the store's load has finished.
        TestHost.waitFor(() -> TestHost.viewWithText(store, "Free to read"));
        return store;
    }

    /** Opens the slide menu with the header's menu button and taps an entry; the screen the app starts, set up. */
    static <T extends Activity> T openFromSlideMenu(Activity screen, String entry, Class<T> type) throws InterruptedException {
        screen.findViewById(R.id.btnopenslidemenu).performClick();
        CustomSlidingPanel pane = (CustomSlidingPanel) screen.findViewById(R.id.sliding_pane_layout);
        // The canvas only has to receive a draw so that the pane's computeScroll runs, so a single
        // pixel is enough.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // frames as the device draws them: the pane slides open in computeScroll
        TestHost.waitFor(() -> {
            screen.getWindow().getDecorView().draw(frame);
            return pane.isOpen();
        });
        ListView menu = (ListView) screen.findViewById(R.id.lvSlideMenu);
        View row = TestHost.viewWithText(screen, entry);
        // Maps the visible row back to its adapter position for the click.
        int position = menu.getPositionForView(row);
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        return start(type);
    }

    /** Empties and closes the device's library database, which outlives a test otherwise. */
    static void forgetLibrary() {
        LibraryDB db = LibraryDB.getLibraryDB(RuntimeEnvironment.getApplication());
        // Closed after clearing so the connection is not left open into the next test.
        db.clearAllTables();
        db.close();
    }

    /** The activity the app started last, set up from the intent it built. */
    static <T extends Activity> T start(Class<T> type) throws InterruptedException {
        Intent next = TestHost.nextStarted();
        // Fails with the name of the class actually started when it is not the one expected.
        if (!type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("started " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
