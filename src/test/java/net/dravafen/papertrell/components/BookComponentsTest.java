/*
 * Robolectric tests of the sample book's component screens, driven as a reader would drive them.
 * Before each test, the login and store screens start against a local StoreServer. openGardenPath
 * puts the book on the device, follows its navigatetobook link and waits out the splash to reach
 * its HS02 home. From there, item(), start() and tapLink() each take the next started intent off
 * TestHost's queue and build the screen it names, so each step depends on the one before having
 * started exactly that screen. page() turns a WebView's last loaded URL into a path inside the
 * open book's folder, so assertions name book files such as content/chapter1.html.
 */
package net.dravafen.papertrell.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ns.ack.PapyrusLogin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.baselibrary.librarydb.Books;
import net.dravafen.papertrell.baselibrary.librarydb.LibraryDB;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.components.commoncomponents.webbrowser.ExternalBrowser;
import net.dravafen.papertrell.components.commoncomponents.webbrowser.ImageZoom;
import net.dravafen.papertrell.components.freeflowcontent.FF01;
import net.dravafen.papertrell.components.freeflowcontent.FF02;
import net.dravafen.papertrell.components.freeflowcontent.FF03;
import net.dravafen.papertrell.components.freeflowcontent.FF03TabContent;
import net.dravafen.papertrell.components.freeflowcontent.FF04;
import net.dravafen.papertrell.components.freeflowcontent.FF07;
import net.dravafen.papertrell.components.homescreen.HS02;
import net.dravafen.papertrell.components.homescreen.HS05;
import net.dravafen.papertrell.components.homescreen.MenuList;
import net.dravafen.papertrell.components.homescreen.PapyrusBookSplash;
import net.dravafen.papertrell.components.menu.MN01;
import net.dravafen.papertrell.components.menu.MN02;
import net.dravafen.papertrell.components.menu.MN03;
import net.dravafen.papertrell.components.menu.MN04;
import net.dravafen.papertrell.utils.CustomWebClient;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.VideoDialog;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.host.FrameworkViews;
import standin.server.StoreServer;

/**
 * The sample book's components, reached as a reader reaches them: the book is on the device as a download leaves it,
 * it opens through a papertrell://navigatetobook link, and each screen is started from the one before with the
 * intent the app builds. Images are decoded for real (native graphics), which also keeps the books this class opens
 * (the app's statics: open book, library rows, component cache) apart from the other test classes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FrameworkViews.Tabs.class, FrameworkViews.Spec.class, FrameworkViews.Activities.class,
        FrameworkViews.Web.class})
public class BookComponentsTest {

    // Group 1 is the href and group 2 the link text. (?s) lets a link span lines, and the lazy .*?
    // stops at the first closing tag. Other attributes may come before the href.
    private static final Pattern LINK = Pattern.compile("(?s)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>");

    private StoreServer server;
    private Activity store;

    @Before
    public void openStore() throws Exception {
        server = TestHost.startServer();
        // The login screen starts the store. start() takes that intent off the queue and asserts
        // it names BookStoreActivity.
        Robolectric.buildActivity(PapyrusLogin.class).setup();
        store = start(BookStoreActivity.class);
        // Tests begin only once the store has loaded its shelf.
        TestHost.waitFor(() -> TestHost.viewWithText(store, "Free to read"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eachTemplateOpensFromTheHomeWithTheSampleContent() throws Exception {
        HS02 home = openGardenPath();

        WebView spring = webView(item(home, "Spring", FF01.class), "wvFreeFlowContentView");
        assertEquals("content/chapter1.html", page(spring));
        // Pages are loaded from file URLs without universal access granted to them.
        assertFalse(spring.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("content/notes.html", page(webView(item(home, "Garden Notes", FF02.class), "wvFreeFlowContentView")));

        FF03 tabs = item(home, "Herbs", FF03.class);
        assertNotNull(TestHost.viewWithText(tabs, "Thyme"));
        // Tab pages are reached through FF03TabContent's static lookup by tab index, not through
        // the FF03 activity.
        assertEquals("content/mint.html", page(FF03TabContent.getWebview(0)));

        FF04 walk = item(home, "A Walk", FF04.class);
        assertEquals("content/walk1.html", page(shownPage(walk)));
        assertNotNull(TestHost.viewWithText(walk, "The Gate"));

        assertEquals("content/map.html", page(webView(item(home, "Garden Map", FF07.class), "cordovaWebView")));

        shows(item(home, "Contents", MN01.class), "Autumn");
        shows(item(home, "Seasons", MN02.class), "Garden Notes");
        shows(item(home, "Flowers", MN03.class), "Spring Flowers");
        shows(item(home, "Index", MN04.class), "Chapters");
    }

    @Test
    public void lastReadReopensTheBookOnThePageReadLast() throws Exception {
        // Opening Autumn makes it the last page read.
        item(openGardenPath(), "Autumn", FF01.class);

        ((BookStoreActivity) store).navigateToBook(true); // the store menu's Last Read
        start(PapyrusBookSplash.class);
        // Advances the main looper's clock past the splash's delay, so HS02 has been started when
        // start() looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        start(HS02.class);
        // Last Read lands on Autumn's page, not on the first chapter.
        assertEquals("content/chapter2.html", page(webView(start(FF01.class), "wvFreeFlowContentView")));
    }

    @Test
    public void navigateToBookLinkOpensTheSecondBookOnItsHS05Home() throws Exception {
        // The linked book must be on the device before the link is followed.
        onDevice("8110007040");
        FF02 notes = item(openGardenPath(), "Garden Notes", FF02.class);

        tapLink(webView(notes, "wvFreeFlowContentView"), "Garden Birds");
        HS05 birds = start(HS05.class);
        TestHost.waitFor(() -> TestHost.viewWithText(birds, "Blackbird"));
        assertNotNull(TestHost.viewWithText(birds, "Who visits the feeder"));
        // Two levels up from the caption text is the item view holding the icon.
        View robin = (View) TestHost.viewWithText(birds, "Robin").getParent().getParent();
        // The wait ends once the icon has a drawable at all.
        TestHost.waitFor(() -> ((ImageView) robin.findViewById(net.dravafen.papertrell.components.homescreen.R.id.ivIcon))
                .getDrawable()); // the item's IconImage, from the book's folder

        AdapterView<?> list = birds.findViewById(net.dravafen.papertrell.components.homescreen.R.id.gvContent);
        // Position 1 opens Blackbird; no item view is passed.
        list.performItemClick(null, 1, 1);
        assertEquals("content/blackbird.html", page(webView(start(FF01.class), "wvFreeFlowContentView")));
    }

    @Test
    public void chapterWithoutInstanceIdStillOpensItsPage() throws Exception {
        HS02 home = openGardenPath();
        ((Element) DataProcessor.parseXMLNode("/app/components/component[@instanceId='F6']/chapter",
                PapyrusConst.APP_XML_PARSER)).addAttribute("instanceId", null);

        assertEquals("content/map.html", page(webView(item(home, "Garden Map", FF07.class), "cordovaWebView")));
    }

    @Test
    public void navigateToComponentLinkOpensThatComponent() throws Exception {
        FF02 notes = item(openGardenPath(), "Garden Notes", FF02.class);

        tapLink(webView(notes, "wvFreeFlowContentView"), "Take a walk");
        FF04 walk = start(FF04.class);
        assertEquals("content/walk1.html", page(shownPage(walk)));
    }

    @Test
    public void ff04PagesGoForwardAndBack() throws Exception {
        FF04 walk = item(openGardenPath(), "A Walk", FF04.class);

        button(walk, "Next").performClick();
        assertEquals("content/walk2.html", page(shownPage(walk)));
        assertNotNull(TestHost.viewWithText(walk, "The Pond"));
        button(walk, "Next").performClick();
        assertEquals("content/walk3.html", page(shownPage(walk)));
        button(walk, "Previous").performClick();
        assertEquals("content/walk2.html", page(shownPage(walk)));
    }

    @Test
    public void menuItemOpensItsComponent() throws Exception {
        MN04 index = item(openGardenPath(), "Index", MN04.class);
        shows(index, "A Walk");

        ListView list = index.findViewById(net.dravafen.papertrell.components.menu.R.id.lvContent);
        View row = (View) TestHost.viewWithText(index, "A Walk").getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertEquals("content/walk1.html", page(shownPage(start(FF04.class))));
    }

    @Test
    public void globalVariableSetThenGetCallsThePageBackWithTheValue() throws Exception {
        WebView notes = webView(item(openGardenPath(), "Garden Notes", FF02.class), "wvFreeFlowContentView");

        tapLink(notes, "Choose roses");
        tapLink(notes, "My favourite");
        // Setting the value and then reading it makes the app call back into the page's JavaScript
        // with the stored value.
        assertEquals("javascript:showFavourite('favourite','Roses')", shadowOf(notes).getLastEvaluatedJavascript());
    }

    @Test
    public void zoomLinkOpensImageZoomWithItsContentAndCaption() throws Exception {
        WebView notes = webView(item(openGardenPath(), "Garden Notes", FF02.class), "wvFreeFlowContentView");

        tapLink(notes, "Zoom the rose");
        ImageZoom zoom = start(ImageZoom.class);
        assertNotNull(TestHost.viewWithText(zoom, "Rose"));
        assertEquals("<h1>Rose</h1><p>A red rose by the gate.</p>",
                shadowOf(webView(zoom, "wv")).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void componentLoadIsSentToTheTracker() throws Exception {
        HS02 home = openGardenPath();
        // The tracker's list of hits is read before the load, and only hits added after that size
        // are searched.
        List<Map<String, String>> hits = PapyrusConst.GOOGLE_TRACKER.getHits();
        int before = hits.size();

        item(home, "Garden Notes", FF02.class);
        // The new hits are copied before streaming. &ec and &ea are the event category and action
        // keys.
        assertTrue(new ArrayList<>(hits.subList(before, hits.size())).stream().anyMatch(
                h -> "UNDEFINED".equals(h.get("&ec")) && "{Load=FF02-F3-Garden Notes}".equals(h.get("&ea"))));
    }

    @Test
    public void webLinksOpenTheInAppBrowserAndTheVideoDialog() throws Exception {
        WebView notes = webView(item(openGardenPath(), "Garden Notes", FF02.class), "wvFreeFlowContentView");

        tapLink(notes, "Gardening on the web");
        // Web links open in the in-app browser screen.
        assertEquals("https://example.org/gardening", shadowOf(webView(start(ExternalBrowser.class), "webviewcompontent"))
                .getLastLoadedUrl());
        tapLink(notes, "Watch the pond");
        // A video link starts VideoDialog with the link's URL in its bundle extra.
        assertEquals("https://example.org/pond.mp4",
                start(VideoDialog.class).getIntent().getBundleExtra("BundleExtra").getString("videopath"));
    }

    @Test
    public void shelfLinkWithoutPageOrTitleIdIsTakenWithoutACrash() throws Exception {
        // Both links are handled (true) even though they carry no page or title id.
        assertTrue(CustomWebClient.getInstance().processUrl(store, "papertrell://skiptoshelf", null, null));
        assertTrue(CustomWebClient.getInstance().processUrl(store, "papertrell://navigatetoshelf/titledescription", null, null));
    }

    /** The book's files where a download unzips them, and its row in the library, as a finished download leaves them. */
    private static void onDevice(String bookId) throws Exception {
        Path from = new File("stubs/server/data/books/" + bookId + "/full").toPath();
        // The checksum folder is "sum" plus the book id, matching the checksum stored below;
        // page() builds its prefix the same way.
        Path to = new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, bookId + "/sum" + bookId).toPath();
        TestHost.copyFolder(from, to);
        Books book = new Books();
        book.setBookID(bookId);
        book.setBookName(bookId);
        book.setDownloadStatus(2);
        book.setDownloadedChecksum("sum" + bookId);
        book.setZipStatus(0);
        // insertOrReplace, so calling this again for the same book replaces its row.
        LibraryDB.getLibraryDB(RuntimeEnvironment.getApplication()).getBooksDao().insertOrReplace(book);
    }

    /** The Garden Path opened from the store by its link: splash (2 s), then the HS02 home with its items. */
    private HS02 openGardenPath() throws Exception {
        onDevice("8110001040");
        // The link starts the splash, which the next line takes from the queue.
        CustomWebClient.getInstance().processUrl(store, "papertrell://navigatetobook/8110001040", null, null);
        start(PapyrusBookSplash.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        HS02 home = start(HS02.class);
        // The home is ready once its gallery has at least ten items.
        TestHost.waitFor(() -> gallery(home).getAdapter() != null && gallery(home).getAdapter().getCount() > 9);
        return home;
    }

    private static Gallery gallery(HS02 home) {
        return home.findViewById(net.dravafen.papertrell.components.homescreen.R.id.gvContentHS02);
    }

    /** Taps the home's item with the caption and starts the screen it opens. */
    private static <T extends Activity> T item(HS02 home, String caption, Class<T> type) throws Exception {
        Gallery gallery = gallery(home);
        for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
            // Matches captions exactly; the first match wins.
            if (caption.equals(((MenuList) gallery.getAdapter().getItem(i)).caption)) {
                // Position and id are both the index; no item view is passed.
                gallery.performItemClick(null, i, i);
                return start(type);
            }
        }
        // An unknown caption fails the test instead of starting nothing.
        throw new AssertionError("no item " + caption);
    }

    private static <T extends Activity> T start(Class<T> type) throws Exception {
        Intent next = TestHost.nextStarted();
        // Fails if the app started a different screen than the test expects next.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void shows(Activity menu, String text) throws Exception {
        TestHost.waitFor(() -> TestHost.viewWithText(menu, text));
    }

    private static WebView webView(Activity activity, String idName) throws Exception {
        // The id is looked up by name in the activity's package, so one helper serves screens
        // whose R classes differ.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return TestHost.waitFor(() -> (WebView) activity.findViewById(id));
    }

    private static WebView shownPage(FF04 walk) {
        ViewPager pager = walk.findViewById(net.dravafen.papertrell.components.freeflowcontent.R.id.viewSwitcher);
        // Each FF04 page's WebView is tagged "pager_" plus its index, so the current item's tag
        // finds the one in view.
        return pager.findViewWithTag("pager_" + pager.getCurrentItem());
    }

    private static View button(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Searches content descriptions, not visible text. Taking the first match throws if
        // nothing is found.
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /** The page a WebView shows, relative to the open book's folder. */
    private static String page(WebView webView) throws Exception {
        String url = TestHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl());
        String book = "file://" + new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, PapyrusConst.CURRENT_BOOK_ID + "/sum"
                + PapyrusConst.CURRENT_BOOK_ID).getAbsolutePath() + "/";
        // The URL is the failure message, so a page outside the book folder shows where it
        // pointed.
        assertTrue(url, url.startsWith(book));
        return url.substring(book.length());
    }

    /** A reader's tap on the page's link with that text: the WebView hands its URL to its client. */
    private static void tapLink(WebView webView, String text) throws Exception {
        String url = TestHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl());
        // The HTML is read from the file the WebView last loaded, so the link must be in that
        // page's own source.
        String html = new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath()), StandardCharsets.UTF_8);
        Matcher link = LINK.matcher(html);
        while (link.find()) {
            if (link.group(2).equals(text)) {
                // HTML-escaped ampersands in the href are restored before the URL goes to the
                // WebView's client, as a tap would hand it over.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&"));
                return;
            }
        }
        // Link text must match exactly; otherwise the test fails here.
        throw new AssertionError("no link " + text);
    }
}
