/*
 * Signs in, picks Logout from the slide menu and confirms the dialog. It then checks that the
 * login state and the stored access token are gone, and that the store it restarts shows
 * signed-out menu entries. Finally it checks that the restarted store fetched its home page again
 * with the token value the test expects for a signed-out user.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StoreServer;

/** Logout from the slide menu: once confirmed, the account is forgotten and the store starts again without it. */
@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

    @Test
    public void logoutClearsTheUserAndReturnsToTheStore() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            Intent logout = StoreMenu.tap(StoreMenu.openStore("reader@mail.test", "reader-pass"), "Logout");
            Robolectric.buildActivity(LogoutActivity.class, logout).setup();
            // Takes the count before confirming, so the check at the end sees only requests made
            // after logout and not the signed-in store load.
            int sent = server.requests().size();
            // LogoutActivity's setup shows the confirm dialog, so it is the latest one.
            Dialog confirm = ShadowDialog.getLatestDialog();
            TestHost.viewWithText(confirm.getWindow().getDecorView(), "Logout").performClick();

            Intent next = TestHost.nextStarted();
            assertEquals(BookStoreActivity.class.getName(), next.getComponent().getClassName());
            Context app = RuntimeEnvironment.getApplication();
            assertFalse(MBlurbUtils.mbIsUserLoggedIn(app));
            // The token is read from the same preference file the app writes to,
            // "SharedPreference"; null means the key was removed.
            assertNull(app.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).getString("mbAccessToken", null));

            // Built from the intent that logout started, so the store receives exactly the extras
            // logout gave it.
            BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, next).setup().get();
            TestHost.waitFor(() -> TestHost.viewWithText(store, "Free to read"));
            assertNotNull(StoreMenu.entry(store, "Sign Up / Sign In"));
            assertNull(StoreMenu.entry(store, "Logout"));
            // skip(sent) leaves out the signed-in requests; a home request carrying accesstoken=-1
            // shows the reload was made without the account's token.
            assertTrue(server.requests().stream().skip(sent).anyMatch(r -> r.path().equals("/Store/home/?accesstoken=-1")));
        } finally {
            server.stop();
        }
    }
}
