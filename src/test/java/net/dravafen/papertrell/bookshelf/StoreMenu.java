package net.dravafen.papertrell.bookshelf;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.ns.ack.PapyrusLogin;

import java.time.Duration;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.utils.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The store home reached from the launcher, and its slide menu, as a user reaches them. */
final class StoreMenu {

    private StoreMenu() {
    }

    /** What MBlurbUtils keeps after an email sign-in (stand-in account of users.xml). */
    static void signIn(String email, String password, String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit()
                .putString("mbUserNamePassword", email + ":" + TextUtils.getEncryptedData(password))
                .putString("mbAccessToken", token)
                .putBoolean("mbIsStatsAccessToken", false)
                .putString("mbEmailId", email)
                .putBoolean("mbIsEmailUser", true)
                .commit();
        MBlurbUtils.initSocialLayerValues(context);
    }

    /** PapyrusLogin, then the store home it opens, once its shelves are shown. */
    static BookStoreActivity openStore() throws Exception {
        // the account kept in the prefs (none unless signIn ran), as a fresh start reads it
        MBlurbUtils.initSocialLayerValues(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(PapyrusLogin.class).setup();
        Intent next = TestHost.nextStarted();
        BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, next).setup().get();
        RecyclerView shelves = (RecyclerView) store.findViewById(R.id.rvBookShelf);
        TestHost.waitFor(() -> shelves.getChildCount() > 0);
        return store;
    }

    /** Opens the slide menu with the header button, taps the entry with this caption, returns what it started. */
    static Intent tap(android.app.Activity screen, String caption) throws Exception {
        press(screen, caption);
        return TestHost.nextStarted();
    }

    /** Opens the slide menu with the header button and taps the entry with this caption. */
    static void press(android.app.Activity screen, String caption) throws Exception {
        screen.findViewById(R.id.btnopenslidemenu).performClick();
        CustomSlidingPanel pane = (CustomSlidingPanel) screen.findViewById(R.id.sliding_pane_layout);
        TestHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pane.computeScroll(); // what drawing a frame does: the pane slides on
            return pane.isOpen();
        });
        ListView list = (ListView) screen.findViewById(R.id.lvSlideMenu);
        // some entries come with what the store learns after its load (My Shelves: the account's shelves)
        int position = TestHost.waitFor(() -> entry(screen, caption));
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** The position of the slide menu entry with this caption, or null. */
    static Integer entry(android.app.Activity screen, String caption) {
        ListView list = (ListView) screen.findViewById(R.id.lvSlideMenu);
        for (int i = 0; i < list.getCount(); i++) {
            if (caption.equals(((SlideMenuItem) list.getItemAtPosition(i)).getCaption())) {
                return i;
            }
        }
        return null;
    }
}
