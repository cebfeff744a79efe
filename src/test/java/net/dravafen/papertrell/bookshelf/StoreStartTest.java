/*
 * Checks that the launcher, PapyrusLogin, starts the store home. It then checks that the store's
 * loaded shelves show a known title and that the same title is recorded in
 * BookStoreActivity.mapTitles.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.ns.ack.PapyrusLogin;

import net.dravafen.papertrell.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StoreServer;

/** The start: the launcher opens the store home, whose shelves list the stand-in's titles. */
@RunWith(RobolectricTestRunner.class)
public class StoreStartTest {

    @Test
    public void launcherOpensStoreHomeWithServerShelves() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            Robolectric.buildActivity(PapyrusLogin.class).setup();
            Intent next = TestHost.nextStarted();
            // The launcher's next started screen must be the store itself.
            assertEquals(BookStoreActivity.class.getName(), next.getComponent().getClassName());

            BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, next).setup().get();
            TestHost.waitFor(() -> TestHost.viewWithText(store, "Free to read"));
            assertNotNull(TestHost.viewWithText(store, "The Garden Path"));
            // mapTitles is a static map filled by the store load, which other tests read titles
            // from.
            assertEquals("The Garden Path", BookStoreActivity.mapTitles.get("8110001040").getTitleName());
        } finally {
            server.stop();
        }
    }
}
