/*
 * Defines volume units by how many litres one of each makes, with each size paired by index with
 * its name, so both arrays must stay the same length and in the same order.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * Volume units, sized in litres (US customary measures unless marked UK).
 */
public class VolumeStrategy extends Strategy
{
    private static final String[] UNITS =
    {
        "Millilitre (mL)",
        "Litre (L)",
        "Cubic metre (m³)",
        "Teaspoon (tsp)",
        "Tablespoon (tbsp)",
        "Fluid ounce (fl oz)",
        "Cup (cup)",
        "Pint (pt)",
        "Quart (qt)",
        "Gallon (gal)",
        "Imperial gallon (UK gal)"
    };

    /**
     * Each teaspoon, tablespoon, cup, pint and quart entry is the gallon divided by a whole
     * number; for example 3.785411784 / 8 = 0.473176473 for the pint.
     */
    private static final double[] SIZE_IN_LITRES =
    {
        0.001,
        1,
        1000,
        0.00492892159375,
        0.01478676478125,
        0.0295735295625,
        0.2365882365,
        0.473176473,
        0.946352946,
        3.785411784,
        4.54609
    };

    public VolumeStrategy()
    {
        super(UNITS, SIZE_IN_LITRES);
    }
}
