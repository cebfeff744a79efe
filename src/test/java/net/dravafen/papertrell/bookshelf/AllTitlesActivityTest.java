/*
 * Robolectric tests of the All Titles screen, reached from the store's slide menu through
 * StoreScreens against a local StoreServer. The first test waits for the shelf's category flag,
 * then walks the category list from top level to children to a child's titles. The second turns
 * BookShelfTheme.IS_ONLINE off, which makes All Titles open as LibraryActivity filtered by tags.
 * The third starts LibraryActivity directly with an empty bundle extra. Each test starts and stops
 * its own server, and restores any static it changed in its finally block.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.baselibrary.BookShelfTheme;
import net.dravafen.papertrell.bookshelfparser.CategoryData;
import net.dravafen.papertrell.papertrellbookshelf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StoreServer;

/** All titles, opened from the store's slide menu, on a shelf whose settings turn categories on. */
@RunWith(RobolectricTestRunner.class)
public class AllTitlesActivityTest {

    @After
    public void forgetLibrary() {
        // Runs after every test, pass or fail, so the next test does not start with this one's
        // library.
        StoreScreens.forgetLibrary();
    }

    @Test
    public void categoryWithChildrenOpensItsChildren() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            BookStoreActivity store = StoreScreens.storeHome();
            // the shelf settings from the server (EnableCategory) are merged into the shelf's app.xml
            TestHost.waitFor(() -> BookShelfTheme.IS_CATEGORY_ENABLED);
            AllTitlesActivity allTitles = StoreScreens.openFromSlideMenu(store, "All Titles", AllTitlesActivity.class);
            ListView categories = (ListView) allTitles.findViewById(R.id.gvTags);
            TestHost.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
            // e-books only: Music and Science hold none
            assertEquals(Arrays.asList("Fiction", "Food & Cooking"), names(categories.getAdapter()));

            // The Fiction row is looked up by its text only after this subheader tap.
            allTitles.findViewById(R.id.rlsubheaderlayout).performClick();
            // The text view's parent is the category row, which holds the arrow into its children.
            View fiction = (View) TestHost.waitFor(() -> TestHost.viewWithText(allTitles, "Fiction")).getParent();
            fiction.findViewById(R.id.ivNextCategory).performClick();
            // The same ListView is refilled with Fiction's children, so the wait is on the
            // adapter's content, not on a new view.
            TestHost.waitFor(() -> names(categories.getAdapter()).contains("Mystery"));
            assertEquals(Arrays.asList("Mystery", "Fantasy"), names(categories.getAdapter()));

            View mystery = TestHost.viewWithText(allTitles, "Mystery");
            // A tap on the row itself, at its adapter position, opens the category's titles rather
            // than its children.
            categories.performItemClick(mystery, categories.getPositionForView(mystery), 0);
            // Both conditions are needed: a Mystery title is shown and a title from outside
            // Mystery is gone.
            TestHost.waitFor(() -> TestHost.viewWithText(allTitles, "Harbour Lights") != null
                    && TestHost.viewWithText(allTitles, "The Garden Path") == null);
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineAllTitlesShowsTheTitlesOfThePickedTag() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            BookStoreActivity store = StoreScreens.storeHome();
            // a shelf not in online mode shows all titles in the library screen, filtered by tags
            BookShelfTheme.IS_ONLINE = false;
            LibraryActivity allTitles = StoreScreens.openFromSlideMenu(store, "All Titles", LibraryActivity.class);
            TestHost.waitFor(() -> TestHost.viewWithText(allTitles, "The Garden Path"));

            allTitles.findViewById(R.id.rlsubheaderlayout).performClick();
            ListView tags = (ListView) allTitles.findViewById(R.id.gvTags);
            View cooking = TestHost.waitFor(() -> TestHost.viewWithText(allTitles, "Cooking"));
            tags.performItemClick(cooking, tags.getPositionForView(cooking), 0);
            // Picking the tag filters out titles without it.
            TestHost.waitFor(() -> TestHost.viewWithText(allTitles, "Kitchen Basics") != null
                    && TestHost.viewWithText(allTitles, "The Garden Path") == null);
        } finally {
            BookShelfTheme.IS_ONLINE = true;
            server.stop();
        }
    }

    @Test
    public void linkBundleWithoutTypeOpensAllTitlesWithAllItems() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            StoreScreens.storeHome();
            // a link's bundle without its own type: the intent's type counts, and it names no tag
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class);
            // The type comes only from the intent's extra, and the bundle names no tag, so nothing
            // is filtered out.
            intent.putExtra(LibraryActivity.ACTIVITY_TYPE, LibraryActivity.ACTIVITY_TYPE_ALL_TITLES);
            intent.putExtra("BundleExtra", new Bundle());
            LibraryActivity allTitles = Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
            TestHost.waitFor(() -> TestHost.viewWithText(allTitles, "The Garden Path"));
        } finally {
            server.stop();
        }
    }

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        // A null adapter yields an empty list, as the loop condition checks it first. Every item
        // must be a CategoryData.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((CategoryData) adapter.getItem(i)).getCategoryName());
        }
        return names;
    }
}
