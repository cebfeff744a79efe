/*
 * Opens the sample book's HS02 home by the same steps the app takes for a downloaded title, for
 * tests that start past the store. The store is built from the intent login starts, and the test
 * waits until its title list has the book's checksum, which names the book's folder. The book is
 * then copied there, the current-book statics are set, app.xml is parsed, and the home component
 * is started. The splash and HS02 are each built from the intent started before them. The test
 * store server must already be running.
 */
package net.dravafen.papertrell.components.mediagallery;

import android.app.Activity;
import android.content.Intent;

import com.ns.ack.PapyrusLogin;

import java.nio.file.Path;
import java.nio.file.Paths;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.PapyrusBaseLibraryActivity;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.bookshelf.BookStoreActivity;
import net.dravafen.papertrell.components.homescreen.HS02;

import org.robolectric.Robolectric;

/**
 * The sample book (the stand-in's free title 8110001040) opened to its HS02 home the way the app opens a downloaded
 * book: the store home, the book's files where the download leaves them, then the book's own open path.
 */
public final class BookHome {

    /**
     * The free sample title's id; it also names its folder under PAPYRUS_BASE_DIRECTORY.
     */
    public static final String BOOK_ID = "8110001040";

    private BookHome() {
    }

    /** Needs the store stand-in started (TestHost.startServer). */
    public static HS02 open() throws Exception {
        // Login has to start the store, because the store is built from the next started intent.
        Robolectric.buildActivity(PapyrusLogin.class).setup();
        BookStoreActivity shelf = Robolectric.buildActivity(BookStoreActivity.class, TestHost.nextStarted()).setup().get();
        // mapTitles is null, or lacks the book, until the catalogue has loaded; waitFor keeps
        // polling until a checksum is found.
        String checksum = TestHost.waitFor(() -> BookStoreActivity.mapTitles != null && BookStoreActivity.mapTitles.get(BOOK_ID) != null
                ? BookStoreActivity.mapTitles.get(BOOK_ID).getBookChecksum() : null);
        // the files where the download leaves the book: <base>/<titleId>/<checksum>/
        TestHost.copyFolder(Paths.get("stubs/server/data/books", BOOK_ID, "full"), Paths.get(PapyrusConst.PAPYRUS_BASE_DIRECTORY, BOOK_ID, checksum));
        // what AppClickListener.readBook and RunApplicationAsynch do for a downloaded title
        PapyrusConst.CURRENT_BOOK_ID = BOOK_ID;
        // Both checksum statics get the store's value, so the open and current book resolve to the
        // folder just copied.
        PapyrusConst.CURRENT_BOOK_CHECKSUM = checksum;
        PapyrusConst.CURRENT_OPEN_BOOK_CHECKSUM = checksum;
        PapyrusConst.CURRENT_BOOK_NAME = "The Garden Path";
        // app.xml must be parsed before the home component's properties are read from it.
        PapyrusBaseLibraryActivity.CreateXMLDoc(PapyrusConst.PAPYRUS_BASE_DIRECTORY + "/" + BOOK_ID + "/" + checksum + "/app.xml");
        PapyrusBaseLibraryActivity.startHomeComponent(shelf, PapyrusBaseLibraryActivity.getHomeComponentProperties(shelf));
        Intent splash = TestHost.nextStarted();
        // The splash class is taken from the intent, not fixed, so whichever screen the home
        // component starts is run.
        Robolectric.buildActivity(Class.forName(splash.getComponent().getClassName()).asSubclass(Activity.class), splash).setup();
        HS02 home = Robolectric.buildActivity(HS02.class, TestHost.nextStarted()).setup().get();
        // "Spring" only shows once the home's items have loaded.
        TestHost.waitFor(() -> TestHost.viewWithText(home, "Spring"));
        return home;
    }
}
