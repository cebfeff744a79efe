/*
 * Opens Subscription from the slide menu with one monthly product registered in StandInPlayStore
 * at a set price. Signed out, the plan must show that price once it arrives. Signed in, the screen
 * asks the server to verify the account and shows that it has no active subscription. Tapping
 * Subscribe without paying must send no save request and leave that state unchanged. The store's
 * products are reset after each test.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.android.billingclient.api.StandInPlayStore;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.purchase.ProductPriceHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StoreServer;

/** Subscription from the slide menu: the account's state from the server, the plans at the store's prices. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Test
    public void signedOutThePlansShowTheStorePriceWhenItComes() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            // Registered before any screen opens, so the price query finds the product.
            StandInPlayStore.addProduct("com.ns.ack.subscription1month", "subs", "$4.99", "USD");
            Intent subscription = StoreMenu.tap(StoreMenu.openStore(), "Subscription");
            SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, subscription).setup().get();
            TestHost.waitFor(() -> TestHost.viewWithText(screen, "$4.99"));
        } finally {
            server.stop();
        }
    }

    /**
     * Products added in one test would otherwise still be listed in the next.
     */
    @After
    public void emptyStore() {
        StandInPlayStore.reset();
    }

    @Test
    public void unpaidSubscribeLeavesTheSubscriptionInactive() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            StandInPlayStore.addProduct("com.ns.ack.subscription1month", "subs", "$4.99", "USD");
            Intent subscription = StoreMenu.tap(StoreMenu.openStore("reader@mail.test", "reader-pass"), "Subscription");
            ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class, subscription).setup();
            SubscriptionActivity screen = controller.get();
            // Opening the screen asks the server to verify the account's subscription; this wait
            // makes sure that request has gone out.
            TestHost.waitFor(() -> server.requests().stream().anyMatch(r -> r.path().contains("subscription/verify")));
            // the rows show the store's price from the next time the screen is drawn after it came
            TestHost.waitFor(() -> ProductPriceHandler.getInAppSubscriptionproductPrice(screen, "com.ns.ack.subscription1month"));
            // Pausing and resuming makes the screen redraw, and only then do the rows pick up the
            // price.
            controller.pause().resume();
            TestHost.waitFor(() -> TestHost.viewWithText(screen, "$4.99"));
            assertNotNull(TestHost.viewWithText(screen, "You have no active subscription."));

            // the store's purchase screen is left unpaid: nothing reaches the server
            TestHost.viewWithText(screen, "Subscribe").performClick();
            // Gives the purchase flow two seconds of main-looper time, so any callback or server
            // call it would make has had the chance to run.
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            // No save request means the unpaid purchase was not reported to the server.
            assertFalse(server.requests().stream().anyMatch(r -> r.path().contains("subscription/save")));
            assertNotNull(TestHost.viewWithText(screen, "You have no active subscription."));
        } finally {
            server.stop();
        }
    }
}
