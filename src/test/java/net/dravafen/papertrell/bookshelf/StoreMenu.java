/*
 * Brings the app up from PapyrusLogin to a loaded store home, optionally signing in with an email
 * account on the way, and taps slide-menu entries by caption. Signing in happens while the store
 * is paused; on resume the shelves are awaited again. Opening the menu advances the main looper
 * and calls computeScroll until the pane reports open. Entries are found by polling, because some
 * appear only after the store has loaded. tap() returns the next started intent and leaves
 * building that activity to the caller.
 */
package net.dravafen.papertrell.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ns.ack.PapyrusLogin;

import java.time.Duration;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The store home reached from the launcher, and its slide menu, as a user reaches them. */
final class StoreMenu {

    private StoreMenu() {
    }

    /** PapyrusLogin, then the store home it opens, once its shelves are shown. */
    static BookStoreActivity openStore() throws Exception {
        // With a null email the store stays signed out.
        return openStore(null, null);
    }

    /** The same, then signed in with this account of the stand-in (the app's own email sign-in) while it is paused. */
    static BookStoreActivity openStore(String email, String password) throws Exception {
        // PapyrusLogin is the launcher and starts the store; its intent is taken on the next line.
        Robolectric.buildActivity(PapyrusLogin.class).setup();
        ActivityController<BookStoreActivity> controller = Robolectric.buildActivity(BookStoreActivity.class,
                TestHost.nextStarted()).setup();
        BookStoreActivity store = controller.get();
        RecyclerView shelves = (RecyclerView) store.findViewById(R.id.rvBookShelf);
        // The store fills its shelves from the server asynchronously, so the store is returned
        // only once rows exist.
        TestHost.waitFor(() -> shelves.getChildCount() > 0);
        if (email != null) {
            // Signs in while the store is paused, as when another screen covers it, and resumes
            // afterwards so the store gets its return; the shelves are then awaited again.
            controller.pause();
            Object[] signIn = MBlurbUtils.bookshelfloginMerge(store, email, password);
            // signIn[0] holds the success flag and signIn[1] the reason, which goes into the
            // failure message.
            if (!(Boolean) signIn[0]) {
                throw new AssertionError("sign-in of " + email + ": " + signIn[1]);
            }
            controller.resume();
            TestHost.waitFor(() -> shelves.getChildCount() > 0);
        }
        return store;
    }

    /** Opens the slide menu with the header button, taps the entry with this caption, returns what it started. */
    static Intent tap(android.app.Activity screen, String caption) throws Exception {
        press(screen, caption);
        // Returns the intent that was started, not an activity; the caller builds that activity
        // itself.
        return TestHost.nextStarted();
    }

    /** Opens the slide menu with the header button and taps the entry with this caption. */
    static void press(android.app.Activity screen, String caption) throws Exception {
        screen.findViewById(R.id.btnopenslidemenu).performClick();
        CustomSlidingPanel pane = (CustomSlidingPanel) screen.findViewById(R.id.sliding_pane_layout);
        TestHost.waitFor(() -> {
            // Each poll lets 50 ms of main-looper time pass, then steps the pane's scroll, until
            // the slide animation has opened it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pane.computeScroll(); // what drawing a frame does: the pane slides on
            return pane.isOpen();
        });
        ListView list = (ListView) screen.findViewById(R.id.lvSlideMenu);
        // some entries come with what the store learns after its load (My Shelves: the account's shelves)
        int position = TestHost.waitFor(() -> entry(screen, caption));
        // Clicks by position with a null view; the list's item listener then starts the entry's
        // screen.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** The position of the slide menu entry with this caption, or null. */
    static Integer entry(android.app.Activity screen, String caption) {
        ListView list = (ListView) screen.findViewById(R.id.lvSlideMenu);
        for (int i = 0; i < list.getCount(); i++) {
            // Every item in the menu adapter is taken to be a SlideMenuItem; captions must match
            // exactly, and the first match wins.
            if (caption.equals(((SlideMenuItem) list.getItemAtPosition(i)).getCaption())) {
                return i;
            }
        }
        // Null makes waitFor in press() keep polling until the entry appears.
        return null;
    }
}
