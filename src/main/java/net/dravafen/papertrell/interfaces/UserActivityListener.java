/*
 * A single callback delivering fetched activity as an insertion-ordered map of titles, a plain
 * string-to-string map and a boxed Boolean flag.
 */
package net.dravafen.papertrell.interfaces;

import java.util.HashMap;
import java.util.LinkedHashMap;

import net.dravafen.papertrell.bookshelfparser.TitleObject;

/**
 * Told when the user's recent activity has been fetched: the titles by id, the title list (null
 * after a successful fetch) and whether a sample exists.
 */
public interface UserActivityListener {
    /**
     * A LinearLayout's iteration order is the order in which entries were put, so implementers can
     * show titles in the order the fetch added them.
     */
    void onUserActivitiesFetched(LinkedHashMap<String, TitleObject> mapTitles, HashMap<String, String> titleList,
                                 Boolean isSampleExist);
}
