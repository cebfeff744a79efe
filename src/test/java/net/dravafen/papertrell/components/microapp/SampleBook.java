/*
 * Opens the sample book and holds its store server and home screen, so that close can stop the
 * server. Static helpers play the device: they open started screens, run started services and move
 * time on, and they find and tap views by their text. Every helper that taps settles afterwards,
 * so the caller sees the result. Views are searched depth-first from the window's decor view, and
 * the first match in layout order wins.
 */
package net.dravafen.papertrell.components.microapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ns.ack.PapyrusLogin;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.AppClickListener;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.bookshelfparser.TitleObject;
import net.dravafen.papertrell.utils.DisplayUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.server.StoreServer;

/**
 * The sample book (the stand-in's free title 8110001040) opened the way the app opens a downloaded
 * book: its files under Books/&lt;id&gt;/&lt;checksum&gt;/ as the download leaves them, then the store's
 * own open path (AppClickListener.RunApplicationAsynch, as readBook starts it) up to its HS02 home.
 * The device's part is played here: screens the app starts are opened, services it starts are run,
 * the main looper's clock moves on.
 */
final class SampleBook {

    static final String BOOK_ID = "8110001040";

    final StoreServer server;
    final Activity home;

    private SampleBook(StoreServer server, Activity home) {
        this.server = server;
        this.home = home;
    }

    static SampleBook openHome() throws Exception {
        StoreServer server = TestHost.startServer();
        // Setting up the login screen starts the store screen, which is then opened from the next
        // started intent.
        Robolectric.buildActivity(PapyrusLogin.class).setup();
        BookStoreActivity store = (BookStoreActivity) open(TestHost.nextStarted());
        // The lambda yields null until the store's title map has been loaded and holds the sample
        // book.
        TitleObject title = TestHost.waitFor(
                () -> BookStoreActivity.mapTitles == null ? null : BookStoreActivity.mapTitles.get(BOOK_ID));

        // The book's files are copied to the folder named by the title's checksum, which is the
        // folder the constants below point to.
        TestHost.copyFolder(new File("stubs/server/data/books/" + BOOK_ID + "/full").toPath(),
                new File(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID + "/" + title.getBookChecksum()).toPath());
        // the title detail screen, where Read is tapped, has taken the display size the components use
        DisplayUtils.setCurrentScreenDimension(store);
        // what readBook sets before it starts the open task
        PapyrusConst.CURRENT_BOOK_ID = title.getTitleID();
        PapyrusConst.CURRENT_TITLE_TYPE = title.getTitleType();
        PapyrusConst.APP_NAME = title.getTitleName();
        PapyrusConst.CURRENT_BOOK_NAME = PapyrusConst.APP_NAME;
        PapyrusConst.CURRENT_BOOK_CHECKSUM = title.getBookChecksum();
        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = PapyrusConst.CURRENT_BOOK_CHECKSUM;
        // The open task runs on the thread pool as the app runs it, and the screens it starts are
        // picked up below.
        new AppClickListener(store, title, 0, false, null, null).new RunApplicationAsynch(false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        Activity screen = open(TestHost.nextStarted());
        // Screens started before the home, such as a splash, are opened one after another until
        // the started class is HS02.
        while (!screen.getClass().getSimpleName().equals("HS02")) {
            screen = open(TestHost.nextStarted());
        }
        return new SampleBook(server, screen);
    }

    /** Taps the home item with this caption and opens the screen it starts. */
    Activity openItem(String caption) throws Exception {
        AdapterView<?> gallery = home.findViewById(net.dravafen.papertrell.components.homescreen.R.id.gvContentHS02);
        for (int i = 0; i < gallery.getCount(); i++) {
            // A fresh item view is built for each position, so an item that is not laid out is
            // still checked and tapped.
            View item = gallery.getAdapter().getView(i, null, gallery);
            if (hasText(item, caption)) {
                gallery.performItemClick(item, i, gallery.getItemIdAtPosition(i));
                return open(TestHost.nextStarted());
            }
        }
        throw new AssertionError("no home item " + caption);
    }

    void close() {
        server.stop();
    }

    /** Builds, starts and resumes the activity the intent names. */
    static Activity open(Intent intent) throws Exception {
        // asSubclass fails with a ClassCastException when the component named is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling the main looper runs the work the new screen posted while it was starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs each service the app has started, as the device would. */
    static List<Service> runStartedServices() throws Exception {
        List<Service> services = new ArrayList<>();
        Intent intent;
        // The started-service queue is drained: each intent is taken once, built, created and
        // given one start command (flags 0, start id 1).
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
        }
        return services;
    }

    /** Lets background work (the screens' AsyncTasks) finish and the main looper's clock move on. */
    static void settle() throws InterruptedException {
        // Ten rounds of 100 ms looper time give 1 s of simulated time; the 30 ms real sleep in
        // each round lets AsyncTask threads move on between them.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /** Taps the list row (of any list on the screen) showing text that starts with the given text. */
    static void tapRow(Activity screen, String text) throws InterruptedException {
        for (AdapterView<?> list : views(screen, AdapterView.class)) {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                for (TextView view : views(row, TextView.class)) {
                    if (view.getText().toString().startsWith(text)) {
                        // Children are only the visible rows, so the adapter position is the first
                        // visible position plus the child index; 0 is passed as the id.
                        list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
                        settle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the shown view with this text (or the clickable view around it). */
    static void tap(Activity screen, String text) throws InterruptedException {
        for (TextView view : views(screen, TextView.class)) {
            // Only shown views are matched, after a trim and ignoring case.
            if (view.isShown() && text.equalsIgnoreCase(view.getText().toString().trim())) {
                TestHost.tap(view);
                settle();
                return;
            }
        }
        throw new AssertionError("no view " + text);
    }

    /** Taps the link with this text in the page the screen's web view shows, handing its href to the page's client. */
    static void tapLink(Activity page, String text) throws Exception {
        WebView webView = views(page, WebView.class).get(0);
        // The page is read back from the file behind the last loaded URL, so that URL has to be a
        // file URI.
        String html = new String(Files.readAllBytes(new File(new URI(shadowOf(webView).getLastLoadedUrl())).toPath()),
                StandardCharsets.UTF_8);
        // Only a link written exactly as <a href="...">text</a> matches, with no other attributes;
        // the text is quoted, so regex characters in it count literally.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">" + Pattern.quote(text) + "</a>").matcher(html);
        if (!link.find()) {
            throw new AssertionError("no link " + text);
        }
        // The href is taken from raw HTML, so &amp; is turned back into & before the client gets
        // it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&"));
        settle();
    }

    static <T extends View> List<T> views(Activity screen, Class<T> type) {
        return views(screen.getWindow().getDecorView(), type);
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    /**
     * Preorder walk: the view itself comes before its children, and children are taken in index
     * order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /**
     * The text must match a TextView's whole text exactly.
     */
    private static boolean hasText(View view, String text) {
        for (TextView textView : views(view, TextView.class)) {
            if (text.contentEquals(textView.getText())) {
                return true;
            }
        }
        return false;
    }
}
