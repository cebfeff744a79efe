package net.dravafen.papertrell.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ns.ack.PapyrusLogin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.utils.CustomWebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StoreServer;

/** papertrell://trackevent links: the store follows one to the analytics tracker. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trackeventLinkReachesTheTracker() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            // The query maps onto the hit fields checked below: screenname to &cd, eventkey to
            // &ec, eventAction to &ea, eventLabel to &el, eventValue to &ev.
            Intent launch = new Intent(app, PapyrusLogin.class).setData(Uri.parse(
                    "papertrell://trackevent?type=google&screenname=Store&eventkey=Banner&eventAction=Tap&eventLabel=Spring&eventValue=3"));
            Robolectric.buildActivity(PapyrusLogin.class, launch).setup();
            // The store is built from the very intent the launcher started.
            Robolectric.buildActivity(BookStoreActivity.class, TestHost.nextStarted()).setup();

            Map<String, String> hit = TestHost.waitFor(() -> hit("Tap"));
            assertEquals("event", hit.get("&t"));
            assertEquals("Store", hit.get("&cd"));
            assertEquals("Banner", hit.get("&ec"));
            assertEquals("Spring", hit.get("&el"));
            assertEquals("3", hit.get("&ev"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlyGoogleEventsAreSentAndAValueThatIsNoNumberIsLeftOut() throws Exception {
        CustomWebClient.getInstance().processUrl(app,
                "papertrell://trackevent?type=other&screenname=Store&eventkey=Banner&eventAction=Skipped", null, null);
        CustomWebClient.getInstance().processUrl(app,
                "papertrell://trackevent?type=google&screenname=Store&eventkey=Banner&eventAction=Counted&eventValue=many", null, null);

        Map<String, String> hit = TestHost.waitFor(() -> hit("Counted"));
        assertFalse(hit.containsKey("&ev"));
        // Checked only after the Counted hit has arrived; the processUrl call for the type=other
        // link had already returned before that one was made.
        assertEquals(null, hit("Skipped"));
    }

    private static Map<String, String> hit(String action) {
        // Without a tracker there are no hits yet; returning null keeps waitFor polling.
        if (PapyrusConst.GOOGLE_TRACKER == null) {
            return null;
        }
        // Iterates a copy, so hits recorded meanwhile do not disturb the loop.
        for (Map<String, String> hit : new ArrayList<>(PapyrusConst.GOOGLE_TRACKER.getHits())) {
            if (action.equals(hit.get("&ea"))) {
                return hit;
            }
        }
        return null;
    }
}
