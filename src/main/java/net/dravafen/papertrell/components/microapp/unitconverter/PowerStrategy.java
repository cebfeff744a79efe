/*
 * Supplies Strategy with seven power units and their sizes in watts, for conversion between any
 * two of them.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * Power units, sized in watts.
 */
public class PowerStrategy extends Strategy
{
    private static final String[] UNITS =
    {
        "Watt (W)",
        "Kilowatt (kW)",
        "Megawatt (MW)",
        "Horsepower (hp)",
        "Metric horsepower (PS)",
        "BTU per hour (BTU/h)",
        "Foot-pound per second (ft·lbf/s)"
    };

    /**
     * Each entry pairs with the UNITS name at the same index. Example: 1 MW converts to 1000000 /
     * 1000 = 1000 kW.
     */
    private static final double[] SIZE_IN_WATTS =
    {
        1,
        1000,
        1000000,
        745.69987158227022,
        735.49875,
        0.29307107017222,
        1.3558179483314004
    };

    public PowerStrategy()
    {
        super(UNITS, SIZE_IN_WATTS);
    }
}
