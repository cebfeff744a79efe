/*
 * Holds one category parsed from the category XML: its ID, display name, child indicator and title
 * count, all kept as the strings that were read.
 */
package net.dravafen.papertrell.bookshelfparser;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryData {

    private String categoryName;
    private String categoryId;
    private String childCount;
    private String totalTitleCount;
    private ArrayList<HashMap<String, String>> arrCategoryItems;

    public CategoryData(String categoryId, String categoryName,
                        String childCount, String totalTitleCount) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.childCount = childCount;
        this.totalTitleCount = totalTitleCount;
    }

    public String getCategoryName() {
        // Puts a space on each side of every ampersand, so "Arts&Crafts" becomes "Arts & Crafts"
        // and "A & B" becomes "A  &  B". Throws NullPointerException when the name is null.
        return categoryName.replace("&", " & ");
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getChildCount() {
        return childCount;
    }

    public void setChildCount(String childCount) {
        this.childCount = childCount;
    }

    public String getTotalTitleCount() {
        return totalTitleCount;
    }

    public void setTotalTitleCount(String totalTitleCount) {
        this.totalTitleCount = totalTitleCount;
    }

    public ArrayList<HashMap<String, String>> getArrCategoryItems() {
        return arrCategoryItems;
    }

}
