/*
 * Delivers intents to PapertrellMessagingService the way the push service does and checks the
 * outcome. A message with a notification bundle and a deeplink must post a notification under
 * NotificationUtils.NOTIFICATION_ID on a registered channel. Tapping it must resolve to
 * BookStoreActivity, which in turn opens the linked title's detail. Each new token must reach the
 * StoreServer exactly once and be stored in preferences. Each test first builds PapyrusLogin and
 * discards the intent it starts, and stops its own server in a finally block.
 */
package net.dravafen.papertrell.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.ns.ack.PapyrusLogin;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.utils.NotificationUtils;
import net.dravafen.papertrell.utils.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StoreServer;

/** Push: a message becomes a notification whose tap opens the store at the message's link; a new token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * The Robolectric application; its package manager, notification service and preferences are
     * the ones the service uses.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands one intent to the messaging service, as the push service does. */
    private void deliver(Intent intent) {
        // Builds a fresh service instance for every delivery and runs create then startCommand,
        // with flags 0 and startId 1.
        Robolectric.buildService(PapertrellMessagingService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void messageWithDeeplinkPostsNotificationWhoseTapOpensStoreAtLink() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            // The intent PapyrusLogin starts is taken off here, so the later nextStarted returns
            // the tap's intent.
            Robolectric.buildActivity(PapyrusLogin.class).setup();
            TestHost.nextStarted();
            Bundle notification = new Bundle();
            notification.putString("title", "New in the Reading Room");
            notification.putString("body", "The Garden Path is free to read.");
            // The action string is the one the Firebase messaging service uses for delivered
            // events.
            deliver(new Intent("com.google.firebase.MESSAGING_EVENT")
                    .putExtra("notification", notification)
                    .putExtra("deeplink", "papertrell://navigatetoshelf/titledescription/8110001040"));

            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // Waits until the notification manager holds a notification under the id the app posts
            // with.
            Notification posted = TestHost.waitFor(() -> shadowOf(manager).getNotification(NotificationUtils.NOTIFICATION_ID));
            // The channel named by the notification must have been created.
            assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
            assertEquals("New in the Reading Room", shadowOf(posted).getContentTitle().toString());
            assertEquals("The Garden Path is free to read.", shadowOf(posted).getContentText().toString());

            // Firing the PendingIntent records an activity start, just as a user's tap would.
            posted.contentIntent.send();
            Intent tapped = TestHost.nextStarted();
            // Resolving through the package manager works whether the intent names its component
            // or carries only the link data.
            ResolveInfo target = app.getPackageManager().resolveActivity(tapped, 0);
            assertEquals(BookStoreActivity.class.getName(), target.activityInfo.name);

            // The store handles the tapped link and starts the title's detail screen.
            Robolectric.buildActivity(BookStoreActivity.class, tapped).setup();
            Intent opened = TestHost.nextStarted();
            assertEquals(BookDetailActivity.class.getName(), opened.getComponent().getClassName());
            // The linked title id reaches the detail as bookToDisplay inside the BundleExtra
            // bundle.
            assertEquals("8110001040", opened.getBundleExtra("BundleExtra").getString("bookToDisplay"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void eachNewTokenIsSentToTheServerOnce() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            Robolectric.buildActivity(PapyrusLogin.class).setup();
            TestHost.nextStarted();
            Context context = app;

            deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("token", "token-one"));
            // storePnsUpdateValue becomes true once the first token has been handled.
            TestHost.waitFor(() -> SharedPref.getBookShelfSharedPref(context).getBoolean("storePnsUpdateValue", false));
            deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("token", "token-two"));
            // The request count for the second token is waited for before the flag, because the
            // flag may still be true from the first token.
            TestHost.waitFor(() -> sent(server, "token-two") == 1);
            TestHost.waitFor(() -> SharedPref.getBookShelfSharedPref(context).getBoolean("storePnsUpdateValue", false));

            // Each token must be sent exactly once, not resent when the next token arrives.
            assertEquals(1, sent(server, "token-one"));
            assertEquals(1, sent(server, "token-two"));
            // The latest token is kept under TOKEN in the preferences named after the package.
            assertEquals("token-two", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("TOKEN", ""));
        } finally {
            server.stop();
        }
    }

    /**
     * Counts requests to the token update path. The trailing "?" requires a query string and keeps
     * one token from matching a longer one.
     */
    private static long sent(StoreServer server, String token) {
        return server.requests().stream()
                .filter(r -> r.path().startsWith("/Device/Update/PnsToken/" + token + "?")).count();
    }
}
