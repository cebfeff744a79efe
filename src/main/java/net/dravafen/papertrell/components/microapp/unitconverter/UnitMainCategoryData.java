/*
 * Holds one entry of the category list: its id, its display name and the unit names that fill the
 * unit choices for that category.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

import java.util.ArrayList;

/**
 * A main category shown in the category spinner: its id (0 area, 1 energy, 2 length, 3 power,
 * 4 temperature, 5 velocity, 6 volume, 7 weight), the name shown and its unit names.
 */
public class UnitMainCategoryData
{
    public int categoryId = -1;
    public String displayName = null;
    public ArrayList<String> arrSubCategory = new ArrayList<String>();

    public UnitMainCategoryData(int categoryId, String displayName, ArrayList<String> arrSubCategory)
    {
        this.categoryId = categoryId;
        this.displayName = displayName;
        // The given unit list is kept by reference rather than copied, and it replaces the empty
        // list from the field initialiser.
        this.arrSubCategory = arrSubCategory;
    }
}
