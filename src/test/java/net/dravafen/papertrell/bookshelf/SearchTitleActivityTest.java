/*
 * Opens search from the All Titles screen and drives it with text and key events, as the keyboard
 * would. The tests check the result count label and the result rows, including one that only
 * appears after scrolling. They also check the history drop-down, which keeps at most two words
 * per first letter and shows five, newest first. A delete key event is expected to remove the
 * character before the cursor.
 */
package net.dravafen.papertrell.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dravafen.papertrell.TestHost;
import net.dravafen.papertrell.papertrellbookshelf.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StoreServer;

/** Search, opened with the search icon of All titles: the store's titles that match, their count, the history. */
@RunWith(RobolectricTestRunner.class)
public class SearchTitleActivityTest {

    @After
    public void forgetLibrary() {
        // The library database is emptied after each test so nothing stored during one test
        // carries over to the next.
        StoreScreens.forgetLibrary();
    }

    @Test
    public void searchForAWordListsOnlyTheTitlesThatMatchWithTheirCount() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            SearchTitleActivity search = openSearch(allTitles());
            search("ada", search);

            TextView count = (TextView) search.findViewById(R.id.tvSearchCategory);
            // The count is written into the category label in the form "( 3 )", spaces included.
            TestHost.waitFor(() -> count.getText().toString().endsWith("( 3 )"));
            RecyclerView results = (RecyclerView) search.findViewById(R.id.recyclerView);
            // One result row is awaited first, so the adapter has been filled before its item
            // count is checked.
            TestHost.waitFor(() -> TestHost.viewWithText(search, "Winter Tales"));
            assertTrue(TestHost.viewWithText(search, "The Garden Path") != null);
            assertEquals(3, results.getAdapter().getItemCount());
            // RecyclerView lays out only the rows that fit on screen, and viewWithText finds only
            // laid-out views, so the list is scrolled first.
            results.scrollToPosition(2); // the third row is below the screen
            TestHost.waitFor(() -> TestHost.viewWithText(search, "Garden Birds"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void searchHistoryKeepsTheLastSearchesNewestFirst() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            AllTitlesActivity allTitles = allTitles();
            SearchTitleActivity search = openSearch(allTitles);
            // First letters a, k, s, s, s, w, t: of the three s-words only the newest two, star
            // and salt, are kept, and with five shown newest first, ada falls off the end.
            for (String word : new String[] {"ada", "kitchen", "songs", "star", "salt", "wren", "tom"}) {
                search(word, search);
            }
            // Finishing and reopening makes the history list come from what was stored, not from
            // the open screen.
            search.finish();

            SearchTitleActivity again = openSearch(allTitles);
            // at most two searches kept per first letter ("songs" gave way); five shown, newest first
            assertEquals(Arrays.asList("tom", "wren", "salt", "star", "kitchen"), history(again));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deleteKeyEditsTheSearchText() throws Exception {
        StoreServer server = TestHost.startServer();
        try {
            SearchTitleActivity search = openSearch(allTitles());
            EditText field = (EditText) search.findViewById(R.id.etSearchText);
            field.setText("adas");
            // Puts the cursor after the fourth character, at the end, so DEL removes the final
            // "s".
            field.setSelection(4);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            assertEquals("ada", field.getText().toString());
        } finally {
            server.stop();
        }
    }

    private static AllTitlesActivity allTitles() throws InterruptedException {
        return StoreScreens.openFromSlideMenu(StoreScreens.storeHome(), "All Titles", AllTitlesActivity.class);
    }

    private static SearchTitleActivity openSearch(AllTitlesActivity allTitles) throws InterruptedException {
        allTitles.findViewById(R.id.btsearch).performClick();
        // start() fails if the search button started anything other than SearchTitleActivity.
        return StoreScreens.start(SearchTitleActivity.class);
    }

    /** Types the word into the search box and presses Enter, as the keyboard does. */
    private static void search(String word, SearchTitleActivity search) {
        EditText field = (EditText) search.findViewById(R.id.etSearchText);
        field.setText(word);
        // Both the down and the up event are sent, as a keyboard does, so a listener reacting to
        // either one fires.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The rows of the history drop-down of the (empty) search box. */
    private static List<String> history(SearchTitleActivity search) {
        ListAdapter adapter = ((AutoCompleteTextView) search.findViewById(R.id.etSearchText)).getAdapter();
        List<String> rows = new ArrayList<>();
        // A throwaway parent to build row views against, since getView gets no real list.
        FrameLayout parent = new FrameLayout(search);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Assumes each history row's view is itself a TextView.
            rows.add(((TextView) adapter.getView(i, null, parent)).getText().toString());
        }
        return rows;
    }
}
