/*
 * Maps category names to fixed ids and builds the shared arrMainCategory list from a component's
 * enabled categories. For each category it creates the matching Strategy just to read that
 * category's unit names.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.dravafen.papertrell.components.microapp.MA01;

/**
 * The categories a unit converter can show. A component enables a category with a property named
 * after it (any case, e.g. "Length") whose value is its sort position.
 */
public class UnitConverterTypes
{
    public static final int AREA = 0;
    public static final int ENERGY = 1;
    public static final int LENGTH = 2;
    public static final int POWER = 3;
    public static final int TEMPERATURE = 4;
    public static final int VELOCITY = 5;
    public static final int VOLUME = 6;
    public static final int WEIGHT = 7;

    /** Lower-case category name to category id. */
    public static Map<String, Integer> unitConverterkeys = new HashMap<String, Integer>();

    static
    {
        unitConverterkeys.put("area", AREA);
        unitConverterkeys.put("energy", ENERGY);
        unitConverterkeys.put("length", LENGTH);
        unitConverterkeys.put("power", POWER);
        unitConverterkeys.put("temperature", TEMPERATURE);
        unitConverterkeys.put("velocity", VELOCITY);
        unitConverterkeys.put("volume", VOLUME);
        unitConverterkeys.put("weight", WEIGHT);
    }

    /** The enabled categories in their configured order, filled by initList. */
    public static ArrayList<UnitMainCategoryData> arrMainCategory = new ArrayList<UnitMainCategoryData>();

    /**
     * Replaces the category list with the given enabled categories, keeping their order. Names
     * that are no category are skipped.
     */
    public static void initList(ArrayList<MA01.MainCategoryData> arrCategory)
    {
        ArrayList<UnitMainCategoryData> arrList = new ArrayList<UnitMainCategoryData>();

        for (MA01.MainCategoryData category : arrCategory)
        {
            // The name is lowercased, so "LENGTH" and "Length" both find id 2. A null name would
            // throw here. A name listed twice is added twice.
            Integer categoryId = unitConverterkeys.get(category.name.toLowerCase());

            if (categoryId == null)
            {
                continue;
            }

            // The row keeps category.name as it was written in the property for display, not the
            // lower-case key.
            arrList.add(new UnitMainCategoryData(categoryId, category.name, getStrategy(categoryId).getUnits()));
        }

        // The field is pointed at a new list instead of clearing the old one, so anyone still
        // holding the previous list keeps its old contents.
        arrMainCategory = arrList;
    }

    /**
     * Returns a new instance on each call. WEIGHT and any id without a case fall to the default,
     * so the result is never null. The ids passed in come only from unitConverterkeys, so they
     * always lie in 0 to 7.
     */
    private static Strategy getStrategy(int categoryId)
    {
        switch (categoryId)
        {
        case AREA:
            return new AreaStrategy();
        case ENERGY:
            return new EnergyStrategy();
        case LENGTH:
            return new LengthStrategy();
        case POWER:
            return new PowerStrategy();
        case TEMPERATURE:
            return new TemperatureStrategy();
        case VELOCITY:
            return new VelocityStrategy();
        case VOLUME:
            return new VolumeStrategy();
        default:
            return new WeightStrategy();
        }
    }
}
