/*
 * Tests buying the paid title from its detail screen. Every test reaches that screen the way the
 * launcher would: a deep link into PapyrusLogin, then BookStoreActivity, then BookDetailActivity.
 * The purchase tests then tap Buy and the BUY alert and check the toast, the title's purchase
 * state, what PendingPurchases keeps, whether a download service started, and which requests the
 * StoreServer recorded; the subscription test works from SubscriptionActivity instead. Static
 * state is reset in @Before: the title cache, the library database and StandInPlayStore's queued
 * purchases. Every server started, including one started partway through a test, goes into
 * servers, so @After stops them all.
 */
package net.dravafen.papertrell.purchase;

import static net.dravafen.papertrell.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.StandInPlayStore;
import com.ns.ack.PapyrusLogin;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelf.BookDetailActivity;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelf.BookView;
import net.dravafen.papertrell.bookshelf.SubscriptionActivity;
import net.dravafen.papertrell.papertrellbookshelf.R;
import net.dravafen.papertrell.sociallayer.MBlurbUtils;
import net.dravafen.papertrell.util.DownloadService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.host.ShadowGooglePlayServicesUtil;
import standin.server.StoreServer;

/**
 * Buying a paid title from its detail screen: server verification, the buy alert, the store (the billing stand-in,
 * which lists the app's products and owns nothing unless the test sets a purchase), purchase/save, the download;
 * and a subscription from the subscription screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGooglePlayServicesUtil.class)
public class PurchaseTest {

    /**
     * The title id used in the deep link, as the PendingPurchases key, as the library row id and
     * inside the saved request body.
     */
    private static final String PAID = "8110002040";
    // The price tier of the title's 2.99 in inapp/PriceTier.json, as the app names it for the store.
    private static final String TIER = "com.ns.ack.tier03";

    private final List<StoreServer> servers = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // A static cache, so it would otherwise carry titles from an earlier test into this one.
        BookStoreActivity.mapTitles = null;
        // Closes whatever database instance an earlier test left behind, then asks for it again so
        // this test starts with it open.
        LibraryDB.getLibraryDB(app).close();
        LibraryDB.getLibraryDB(app);
        // Clears any purchase queued by an earlier test, so the store owns nothing until a test
        // calls queuePurchase.
        StandInPlayStore.reset();
        servers.add(TestHost.startServer());
    }

    @After
    public void stop() {
        for (StoreServer server : servers) {
            server.stop();
        }
        LibraryDB.getLibraryDB(app).close();
    }

    /**
     * Nothing is queued, so the store sheet ends without a purchase.
     */
    @Test
    public void unpaidStoreLeavesTheTitleLockedAndDownloadsNothing() throws Exception {
        BookDetailActivity detail = detail();
        buy(detail);
        // Runs the store's queued result on the main thread before the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowToast.getTextOfLatestToast()); // the store knew the product: the user cancelled, no error
        assertEquals(PurchaseStates.NOT_PURCHASED, title(detail).getTitlePurchaseState());
        // An empty string is what getStoreData returns when nothing is kept for the title.
        assertEquals("", PendingPurchases.getStoreData(app, PAID));
        // No service started means no download began.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(sent(servers.get(0), "purchase/save"));
    }

    @Test
    public void purchaseSetByTheTestIsSavedAndTheTitleDownloads() throws Exception {
        // Queued before the detail opens, so the store returns this tier's purchase once the sheet
        // is shown.
        StandInPlayStore.queuePurchase(TIER);
        BookDetailActivity detail = detail();
        buy(detail);

        // The DOWNLOAD dialog appears only after the purchase was saved, and tapping it starts the
        // download service.
        tap(TestHost.waitFor(() -> inDialog("DOWNLOAD")));
        // body() fails with an AssertionError if no /purchase/save request was recorded.
        String save = body(servers.get(0), "purchase/save");
        assertTrue(save.contains("<TitleId>" + PAID + "</TitleId>"));
        // The transaction id comes from the store's purchase, so it carries the store's order-id
        // prefix.
        assertTrue(save.contains("<TransactionId>GPA."));
        assertEquals(PurchaseStates.PURCHASED, title(detail).getTitlePurchaseState());
        assertEquals("", PendingPurchases.getStoreData(app, PAID)); // saved and consumed: nothing left to send

        // The started service is only recorded by Robolectric, so the test runs it itself.
        TestHost.runService(TestHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()));
        // Download is complete when the row exists, its download status is 2, its zip status is 0,
        // and DownloadService lists no file still downloading.
        TestHost.waitFor(() -> {
            Books row = LibraryDB.getLibraryDB(app).getBooksDao().getBookById(PAID);
            return row != null && row.getDownloadStatus() == 2 && row.getZipStatus() == 0
                    && DownloadService.getDownloadingFiles().isEmpty();
        });
    }

    @Test
    public void purchaseLeftUnsentIsKeptAndSentOnTheNextTap() throws Exception {
        StandInPlayStore.queuePurchase(TIER);
        BookDetailActivity detail = detail();
        // Buy is tapped separately here, so the BUY view can be held while the server goes down.
        tap(TestHost.waitFor(() -> TestHost.viewWithText(detail, "Buy $2.99")));
        View buy = TestHost.waitFor(() -> inDialog("BUY $2.99"));
        servers.get(0).stop(); // the network goes while the store sheet is up
        tap(buy);
        // The save attempt shows a ProgressDialog; once that is the latest dialog and no longer
        // showing, the failed save is over.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        // The request body that could not be sent stays in PendingPurchases under the title id.
        String kept = PendingPurchases.getStoreData(app, PAID);
        assertTrue(kept.contains("<TitleId>" + PAID + "</TitleId>"));
        assertEquals(PurchaseStates.NOT_PURCHASED, title(detail).getTitlePurchaseState());

        // Back online, the app started again: the next tap on the title sends the kept purchase.
        StoreServer server = TestHost.startServer();
        servers.add(server);
        // Opening the detail again goes through the whole launcher path, this time against the new
        // server.
        BookDetailActivity again = detail();
        tap(TestHost.waitFor(() -> TestHost.viewWithText(again, "Buy $2.99")));
        assertNotNull(TestHost.waitFor(() -> inDialog("DOWNLOAD")));
        // The kept body is sent as it was stored, byte for byte.
        assertEquals(kept, body(server, "purchase/save"));
        // With a kept purchase, the verification call is not made.
        assertFalse(sent(server, "Purchase/TitlePurchaseVerification"));
        assertEquals(PurchaseStates.PURCHASED, title(again).getTitlePurchaseState());
        // Once the kept purchase has been saved, its entry is cleared.
        assertEquals("", PendingPurchases.getStoreData(app, PAID));
    }

    @Test
    public void subscriptionIsSavedWhenTheStoreSellsIt() throws Exception {
        BookDetailActivity detail = detail();
        // Signs in directly, since the subscription needs a signed-in user; the first element of
        // the returned array is the success flag.
        assertTrue((Boolean) MBlurbUtils.bookshelfloginMerge(detail, "ivy@mail.test", "ivy-pass")[0]);
        tap(TestHost.waitFor(() -> TestHost.viewWithText(detail, "SUBSCRIBE")));
        Intent intent = TestHost.nextStarted();
        assertEquals(SubscriptionActivity.class.getName(), intent.getComponent().getClassName());
        // SubscriptionActivity is built by hand from the started intent, as Robolectric only
        // records the start.
        SubscriptionActivity plans = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        // Waits until a price for the 1-month product can be read, which means the store's product
        // details have loaded.
        TestHost.waitFor(() -> ProductPriceHandler.getInAppSubscriptionproductPrice(plans, "com.ns.ack.subscription1month"));

        // Queued only now, so the detail and plan screens above were shown with nothing owned.
        StandInPlayStore.queuePurchase("com.ns.ack.subscription1month");
        tap(TestHost.waitFor(() -> TestHost.viewWithText(plans, "Subscribe")));
        assertNotNull(TestHost.waitFor(() -> TestHost.viewWithText(plans, "Your subscription is active.")));
        String save = body(servers.get(0), "subscription/save");
        assertTrue(save.contains("<SubscriptionIdentifier>com.ns.ack.subscription1month</SubscriptionIdentifier>"));
        // The 1-month product is saved with SubscribedPeriod 1.
        assertTrue(save.contains("<SubscribedPeriod>1</SubscribedPeriod>"));
        assertEquals("", PendingPurchases.getStoreData(app, "com.ns.ack.subscription1month"));
    }

    // ============================================================================================

    /** The paid title's detail, opened from the store home by its deep link as the launcher does. */
    private BookDetailActivity detail() throws Exception {
        // The same navigatetotitle deep link the launcher would send, aimed at the paid title.
        Intent launch = new Intent(app, PapyrusLogin.class).setData(Uri.parse("papertrell://navigatetotitle/" + PAID));
        // PapyrusLogin starts the store; the store, given the link, starts the detail. Each step's
        // started intent feeds the next build.
        Robolectric.buildActivity(PapyrusLogin.class, launch).setup();
        Robolectric.buildActivity(BookStoreActivity.class, TestHost.nextStarted()).setup();
        Intent intent = TestHost.nextStarted();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
    }

    /** Buy on the detail (the store's price), then BUY in the alert the server's verification opens. */
    private static void buy(BookDetailActivity detail) throws Exception {
        // The button text includes the store's price, so it only appears once the price has been
        // read.
        tap(TestHost.waitFor(() -> TestHost.viewWithText(detail, "Buy $2.99")));
        // The BUY alert is opened by the server's verification of the title, not by the tap
        // itself.
        tap(TestHost.waitFor(() -> inDialog("BUY $2.99")));
    }

    /**
     * Reads the title object held by the detail's book icon view, which carries its purchase
     * state.
     */
    private static net.dravafen.papertrell.bookshelfparser.TitleObject title(BookDetailActivity detail) {
        return ((BookView) detail.findViewById(R.id.ivbookiconview)).getTitleObject();
    }

    /**
     * Prefix matching counts a request whatever query string or longer path follows the given
     * path.
     */
    private static boolean sent(StoreServer server, String path) {
        return server.requests().stream().anyMatch(r -> r.path().startsWith("/" + path));
    }

    /**
     * Returns the first matching request's body and raises an AssertionError if there is none.
     */
    private static String body(StoreServer server, String path) {
        return server.requests().stream().filter(r -> r.path().startsWith("/" + path)).findFirst()
                .orElseThrow(() -> new AssertionError(path + " not sent")).body();
    }

    /** The view with this text in the dialog showing on top, or null. */
    private static View inDialog(String text) {
        // Only a dialog that is still showing counts, so a dismissed one gives null and a waitFor
        // caller keeps polling.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? TestHost.viewWithText(dialog.getWindow().getDecorView(), text) : null;
    }
}
