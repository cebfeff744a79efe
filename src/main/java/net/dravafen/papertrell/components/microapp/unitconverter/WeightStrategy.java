/*
 * Defines mass units by how many kilograms one of each makes, with each size paired by index with
 * its unit name.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * Weight (mass) units, sized in kilograms.
 */
public class WeightStrategy extends Strategy
{
    private static final String[] UNITS =
    {
        "Milligram (mg)",
        "Gram (g)",
        "Kilogram (kg)",
        "Tonne (t)",
        "Ounce (oz)",
        "Pound (lb)",
        "Stone (st)"
    };

    /**
     * For example 1 lb is 0.45359237 kg, 1 oz is that divided by 16 (0.028349523125 kg), and 1 st
     * is 14 lb (6.35029318 kg).
     */
    private static final double[] SIZE_IN_KILOGRAMS =
    {
        0.000001,
        0.001,
        1,
        1000,
        0.028349523125,
        0.45359237,
        6.35029318
    };

    public WeightStrategy()
    {
        super(UNITS, SIZE_IN_KILOGRAMS);
    }
}
