/*
 * Checks the support form end to end against the test store server: the form is filled from the
 * Help screen's own intent, sent with a click, and the request the server received is inspected. A
 * second send with blank comments checks the reply shown for that case. The server is always
 * stopped in the finally block, so a failed assertion does not leave it running for the next test.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.papertrellbookshelf.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StoreServer;

/** Help: the support form goes to the server with the log zip, and the server's answer to it is shown. */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    @Test
    public void sendsTheFormWithTheLogsAndShowsTheAnswer() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            // The Help item's intent builds the activity, so the screen gets the same extras the
            // store menu passes.
            Intent help = StoreMenu.tap(StoreMenu.openStore(), "Help");
            SupportActivity support = Robolectric.buildActivity(SupportActivity.class, help).setup().get();
            EditText comments = (EditText) support.findViewById(R.id.etComments);
            comments.setText("The pages do not turn");
            ((EditText) support.findViewById(R.id.etRecentChanges)).setText("Opened a book");
            ((EditText) support.findViewById(R.id.etEmail)).setText("rita@example.org");
            TestHost.viewWithText(support, "Send").performClick();

            // The result is only visible as a toast, so the test polls for its text rather than
            // checking right after the click.
            TestHost.waitFor(() -> "Thank you. Our support team will get back to you soon.".equals(ShadowToast.getTextOfLatestToast()));
            // A successful send empties the comments field; the same EditText is reused below for
            // the second send.
            assertEquals("", comments.getText().toString());
            // Only the first request whose path starts with /support/contact is checked; get()
            // fails the test if none was sent.
            StoreServer.Request sent = server.requests().stream()
                    .filter(r -> r.path().startsWith("/support/contact")).findFirst().get();
            // The comments value arrives percent-encoded inside the JSON, each space as %20, so
            // the plain sentence would not match.
            assertTrue(sent.body(), sent.body().contains("\"Comments\":\"The%20pages%20do%20not%20turn\""));
            assertTrue(sent.body(), sent.body().contains("\"Email\":\"rita@example.org\""));
            // The log archive travels as a file part of the same request, not as a separate
            // upload.
            assertTrue(sent.body(), sent.body().contains("file=<file TrellLog.zip"));

            comments.setText("   "); // passes the form's own check, but tells nothing
            ((EditText) support.findViewById(R.id.etEmail)).setText("rita@example.org");
            TestHost.viewWithText(support, "Send").performClick();
            // Whitespace-only comments get past the screen's check, so this toast is the reply to
            // a request that was actually sent.
            TestHost.waitFor(() -> "Please tell us what went wrong.".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server.stop();
        }
    }
}
