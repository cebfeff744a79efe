/*
 * Defines speed units by how many metres per second one of each makes, with each size at the same
 * index as its unit name.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * Speed units, sized in metres per second.
 */
public class VelocityStrategy extends Strategy
{
    private static final String[] UNITS =
    {
        "Metre per second (m/s)",
        "Kilometre per hour (km/h)",
        "Mile per hour (mph)",
        "Foot per second (ft/s)",
        "Knot (kn)"
    };

    /**
     * For example 36 km/h is 36 × 1000 / 3600 = 10 m/s, and 1 kn is 1852 / 3600 ≈ 0.5144 m/s.
     */
    private static final double[] SIZE_IN_METRES_PER_SECOND =
    {
        1,
        1000.0 / 3600.0,
        0.44704,
        0.3048,
        1852.0 / 3600.0
    };

    public VelocityStrategy()
    {
        super(UNITS, SIZE_IN_METRES_PER_SECOND);
    }
}
