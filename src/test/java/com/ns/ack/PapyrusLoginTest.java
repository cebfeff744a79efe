/*
 * Robolectric tests of the PapyrusLogin screen, each run against a local StoreServer that TestHost
 * starts and that a finally block stops, so a failed assertion still frees it. The first test
 * types a wrong password and then the right one, checks the started store intent, the saved
 * account preference and that a second launch skips the form. The second test seeds the
 * preferences of a logged-out account and a file in its book folder, then fails a login as another
 * account and checks the file is still there. Taps, waits and the queue of started intents all go
 * through TestHost.
 */
package com.ns.ack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.host.ShadowAssetsWithoutShelf;
import standin.server.StoreServer;

/** The old login screen, which the launcher shows when the app is built without the store's shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAssetsWithoutShelf.class)
public class PapyrusLoginTest {

    @Test
    public void refusesAWrongPasswordAndSignsInAnAccount() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            // setup() runs the activity through create, start and resume, so the form is built
            // before its fields are looked up.
            PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
            // The username field is waited for rather than read at once; the password field is
            // read directly once the username field exists.
            EditText email = TestHost.waitFor(() -> login.findViewById(R.id.txtUsername));
            EditText password = login.findViewById(R.id.txtPassword);
            email.setText("reader@mail.test");
            password.setText("not-a-real-pass");
            TestHost.tap(TestHost.viewWithText(login, "Login"));
            // The toast is polled because the login answer comes from the server, not straight
            // from the tap.
            TestHost.waitFor(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
            // A refused login leaves the screen open, unlike the successful one below.
            assertFalse(login.isFinishing());

            password.setText("reader-pass");
            TestHost.tap(TestHost.viewWithText(login, "Login"));
            // The next intent the app started must be the store screen.
            Intent store = TestHost.nextStarted();
            assertEquals(BookStoreActivity.class.getName(), store.getComponent().getClassName());
            assertTrue(login.isFinishing());
            // Exactly one toast: the refusal above. The successful login adds none.
            assertEquals(1, ShadowToast.shownToastCount());
            // The saved value is the email, a colon and nothing after it.
            assertEquals("reader@mail.test:", RuntimeEnvironment.getApplication()
                    .getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).getString("usernamepassword", ""));

            // remembered (Remember me is ticked by default): the next start opens the store without the login screen
            PapyrusLogin again = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
            // The second instance finishes during setup() and starts the store again, which the
            // next line takes from TestHost's queue.
            assertTrue(again.isFinishing());
            assertEquals(BookStoreActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedLoginAfterLogoutKeepsTheLastAccountsBooks() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // commit() writes synchronously, so the flags are in place before the login screen
            // reads them.
            app.getSharedPreferences("SharedPreference", Context.MODE_PRIVATE).edit()
                    .putString("usernamepassword", "reader@mail.test:reader-pass").putBoolean("onLoggedOut", true).commit();
            // A file in the last account's book folder, under the app's external files directory,
            // stands for a downloaded book.
            File book = new File(app.getExternalFilesDir(null), "Books/8110001040/app.xml");
            book.getParentFile().mkdirs();
            // createNewFile returns false if the file already existed, so this also checks the
            // folder started empty.
            assertTrue(book.createNewFile());

            PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
            EditText email = TestHost.waitFor(() -> login.findViewById(R.id.txtUsername));
            email.setText("ivy@mail.test");
            ((EditText) login.findViewById(R.id.txtPassword)).setText("not-a-real-pass");
            TestHost.tap(TestHost.viewWithText(login, "Login"));
            // The login as a different account raises an alert dialog. Its positive button is
            // pressed to go on with the login.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestHost.waitFor(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
            // The refused login as the other account removed nothing from the earlier account's
            // books.
            assertTrue(book.exists());
        } finally {
            server.stop();
        }
    }
}
