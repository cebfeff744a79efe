/*
 * Converts a temperature between Celsius, Fahrenheit and Kelvin by passing it through Celsius, and
 * returns one result row per target unit, or only the row for toUnit when one is given.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

import java.util.ArrayList;

/**
 * Temperature scales. They differ in zero point as well as step, so every value is taken to
 * Celsius first: 0 °C is 32 °F and 273.15 K, 100 °C is 212 °F.
 */
public class TemperatureStrategy extends Strategy
{
    private static final String CELSIUS = "Celsius (°C)";
    private static final String FAHRENHEIT = "Fahrenheit (°F)";
    private static final String KELVIN = "Kelvin (K)";

    /**
     * These names are matched with equals against the unit strings passed to Convert, so a caller
     * must pass one of them exactly.
     */
    private static final String[] UNITS = { CELSIUS, FAHRENHEIT, KELVIN };

    public TemperatureStrategy()
    {
        // Every size is 1, and Convert below never reads them, because the scales need offset
        // formulas instead of plain factors.
        super(UNITS, new double[] { 1, 1, 1 });
    }

    @Override
    public ArrayList<UnitConvertResultData> Convert(String fromUnit, String toUnit, double value)
    {
        ArrayList<UnitConvertResultData> arrResult = new ArrayList<UnitConvertResultData>();
        double celsius;

        if (CELSIUS.equals(fromUnit))
        {
            celsius = value;
        }
        else if (FAHRENHEIT.equals(fromUnit))
        {
            // The operations run left to right on a double, so nothing is truncated, for example
            // (212 - 32) * 5 / 9 = 100.0. Writing 5 / 9 first would be integer division and give
            // 0.
            celsius = (value - 32) * 5 / 9;
        }
        else if (KELVIN.equals(fromUnit))
        {
            celsius = value - 273.15;
        }
        else
        {
            // An unknown or null fromUnit gives an empty list.
            return arrResult;
        }

        for (String unit : UNITS)
        {
            // A null toUnit returns every unit. A toUnit that is not in UNITS matches nothing and
            // gives an empty list.
            if ((toUnit != null) && !toUnit.equals(unit))
            {
                continue;
            }

            double result;

            // The source unit echoes the input unchanged, so a round trip adds no rounding. For
            // example 212 °F gives 212.0 °F, 100.0 °C and 373.15 K.
            if (unit.equals(fromUnit))
            {
                result = value;
            }
            else if (unit.equals(CELSIUS))
            {
                result = celsius;
            }
            else if (unit.equals(FAHRENHEIT))
            {
                result = celsius * 9 / 5 + 32;
            }
            else
            {
                result = celsius + 273.15;
            }

            // String.valueOf keeps the full double, for example "373.15" or "100.0".
            arrResult.add(new UnitConvertResultData(unit, String.valueOf(result)));
        }

        return arrResult;
    }
}
