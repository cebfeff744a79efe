package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.papertrellbookshelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.server.StoreServer;

/** Redeem Code from the slide menu, signed in with email: the code is applied on the server. */
@RunWith(RobolectricTestRunner.class)
public class RedeemCodeActivityTest {

    private RedeemCodeActivity openRedeem() throws Exception {
        Intent redeem = StoreMenu.tap(StoreMenu.openStore("reader@mail.test", "reader-pass"), "Redeem Code");
        return Robolectric.buildActivity(RedeemCodeActivity.class, redeem).setup().get();
    }

    private static void apply(RedeemCodeActivity redeem, String code) {
        ((EditText) redeem.findViewById(R.id.qreditCode)).setText(code);
        redeem.findViewById(R.id.qrBtnSubmit).performClick();
    }

    @Test
    public void validCodeOpensTheLibraryWithItsTitles() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            apply(openRedeem(), "Welcome-Gift");

            Intent next = TestHost.nextStarted();
            assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Arrays.asList("8110003040", "8110005040"), next.getStringArrayListExtra("title_list"));
            LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class, next).setup().get();
            TestHost.waitFor(() -> TestHost.viewWithText(library, "Kitchen Basics"));
            assertNotNull(TestHost.viewWithText(library, "Star Atlas"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unknownCodeShowsTheServerMessage() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            apply(openRedeem(), "no-such-code");

            AlertDialog alert = TestHost.waitFor(() -> {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                // the server's message, not the "Please wait.." progress dialog shown while it answers
                return shown != null && shown.isShowing() && !(shown instanceof ProgressDialog) ? shown : null;
            });
            assertEquals("This code was not found.", org.robolectric.Shadows.shadowOf(alert).getMessage().toString());
        } finally {
            server.stop();
        }
    }
}
