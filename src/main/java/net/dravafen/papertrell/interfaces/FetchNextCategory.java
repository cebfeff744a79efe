/*
 * Declares a single callback carrying the chosen category's id, its display name and the
 * PapyrusConst.FetchType of the follow-up fetch.
 */
package net.dravafen.papertrell.interfaces;

import net.dravafen.papertrell.baselibrary.PapyrusConst;

/**
 * Told when the user picks a category (or asks for its sub-categories) in the category list.
 */
public interface FetchNextCategory {
    void onCategorySelected(String categoryID, String categoryName, PapyrusConst.FetchType type);
}
