/*
 * Supplies Strategy with eight energy units and their sizes in joules, for conversion between any
 * two of them.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * Energy units, sized in joules (thermochemical calorie, international BTU).
 */
public class EnergyStrategy extends Strategy
{
    private static final String[] UNITS =
    {
        "Joule (J)",
        "Kilojoule (kJ)",
        "Calorie (cal)",
        "Kilocalorie (kcal)",
        "Watt hour (Wh)",
        "Kilowatt hour (kWh)",
        "British thermal unit (BTU)",
        "Foot-pound (ft·lbf)"
    };

    /**
     * Each entry pairs with the UNITS name at the same index. Example: 1 kWh converts to 3600000 /
     * 1000 = 3600 kJ.
     */
    private static final double[] SIZE_IN_JOULES =
    {
        1,
        1000,
        4.184,
        4184,
        3600,
        3600000,
        1055.05585262,
        1.3558179483314004
    };

    public EnergyStrategy()
    {
        super(UNITS, SIZE_IN_JOULES);
    }
}
