/*
 * Supplies Strategy with nine length units and their sizes in metres, for conversion between any
 * two of them.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * Length units, sized in metres.
 */
public class LengthStrategy extends Strategy
{
    private static final String[] UNITS =
    {
        "Millimetre (mm)",
        "Centimetre (cm)",
        "Metre (m)",
        "Kilometre (km)",
        "Inch (in)",
        "Foot (ft)",
        "Yard (yd)",
        "Mile (mi)",
        "Nautical mile (nmi)"
    };

    /**
     * Each entry pairs with the UNITS name at the same index. Example: 1 mile converts to 1609.344
     * / 1000 = 1.609344 km.
     */
    private static final double[] SIZE_IN_METRES =
    {
        0.001,
        0.01,
        1,
        1000,
        0.0254,
        0.3048,
        0.9144,
        1609.344,
        1852
    };

    public LengthStrategy()
    {
        super(UNITS, SIZE_IN_METRES);
    }
}
