/*
 * Supplies Strategy with nine area units and their sizes in square metres, so Convert can scale
 * between any two of them.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * Area units, sized in square metres.
 */
public class AreaStrategy extends Strategy
{
    private static final String[] UNITS =
    {
        "Square centimetre (cm²)",
        "Square metre (m²)",
        "Hectare (ha)",
        "Square kilometre (km²)",
        "Square inch (in²)",
        "Square foot (ft²)",
        "Square yard (yd²)",
        "Acre (ac)",
        "Square mile (mi²)"
    };

    /**
     * Each entry pairs with the UNITS name at the same index. Example: 1 hectare converts to 10000
     * / 1000000 = 0.01 km².
     */
    private static final double[] SIZE_IN_SQUARE_METRES =
    {
        0.0001,
        1,
        10000,
        1000000,
        0.00064516,
        0.09290304,
        0.83612736,
        4046.8564224,
        2589988.110336
    };

    public AreaStrategy()
    {
        super(UNITS, SIZE_IN_SQUARE_METRES);
    }
}
