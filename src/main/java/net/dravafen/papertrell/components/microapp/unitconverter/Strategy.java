/*
 * Converts a value between the units of one category using two parallel arrays: unit names and
 * each unit's size in the base unit. Subclasses only pass these arrays to the constructor. Convert
 * finds the source unit's index, then builds one result row per target unit in display order.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Conversion rule of one main category. A linear category gives each unit its size in the
 * category's base unit (for length the metre: a kilometre is 1000), so a value converts from
 * one unit to another as value * size(from) / size(to). Temperature overrides Convert, since its
 * scales have different zero points.
 */
public abstract class Strategy
{
    private final List<String> units;
    private final double[] sizeInBaseUnit;

    protected Strategy(String[] units, double[] sizeInBaseUnit)
    {
        // The two arrays must have the same length with matching indexes; a shorter size array
        // makes Convert throw ArrayIndexOutOfBoundsException.
        this.units = Arrays.asList(units);
        this.sizeInBaseUnit = sizeInBaseUnit;
    }

    /**
     * Unit names of this category, in display order; these are the names Convert accepts and
     * returns as displayVal.
     */
    public ArrayList<String> getUnits()
    {
        // A fresh copy is returned, so callers can change it without touching the unit list.
        return new ArrayList<String>(units);
    }

    /**
     * Converts value, given in fromUnit, into every unit of the category (fromUnit included), in
     * display order. With a toUnit only that unit's row is returned. An unknown fromUnit gives an
     * empty list.
     */
    public ArrayList<UnitConvertResultData> Convert(String fromUnit, String toUnit, double value)
    {
        ArrayList<UnitConvertResultData> arrResult = new ArrayList<UnitConvertResultData>();
        // Matches by exact string equality, so the name must be spelled as in getUnits.
        int fromIndex = units.indexOf(fromUnit);

        if (fromIndex < 0)
        {
            return arrResult;
        }

        for (int i = 0; i < units.size(); i++)
        {
            // A null toUnit means every unit is returned; a toUnit that matches no name gives an
            // empty list.
            if ((toUnit != null) && !toUnit.equals(units.get(i)))
            {
                continue;
            }

            // Example: 2 km to metres is 2 * 1000 / 1 = 2000. The source unit itself gets the
            // value unchanged, so it is not altered by rounding.
            double result = (i == fromIndex) ? value : value * sizeInBaseUnit[fromIndex] / sizeInBaseUnit[i];
            // String.valueOf formats a double such as "2000.0", and switches to scientific
            // notation for very small or large values, e.g. "1.0E-4".
            arrResult.add(new UnitConvertResultData(units.get(i), String.valueOf(result)));
        }

        return arrResult;
    }
}
