package com.ns.ack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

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
            PapyrusLogin login = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
            EditText email = TestHost.waitFor(() -> login.findViewById(R.id.txtUsername));
            EditText password = login.findViewById(R.id.txtPassword);
            email.setText("reader@mail.test");
            password.setText("not-a-real-pass");
            TestHost.tap(TestHost.viewWithText(login, "Login"));
            TestHost.waitFor(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(login.isFinishing());

            password.setText("reader-pass");
            TestHost.tap(TestHost.viewWithText(login, "Login"));
            Intent store = TestHost.nextStarted();
            assertEquals(BookStoreActivity.class.getName(), store.getComponent().getClassName());
            assertTrue(login.isFinishing());
            assertEquals(1, ShadowToast.shownToastCount());

            // remembered (Remember me is ticked by default): the next start opens the store without the login screen
            PapyrusLogin again = Robolectric.buildActivity(PapyrusLogin.class).setup().get();
            assertTrue(again.isFinishing());
            assertEquals(BookStoreActivity.class.getName(), TestHost.nextStarted().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
