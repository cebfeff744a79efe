/*
 * Holds one converted row: the unit name and its converted value, kept as a string ready for
 * display.
 */
package net.dravafen.papertrell.components.microapp.unitconverter;

/**
 * One row of a conversion: the unit name and the converted value as a decimal string.
 */
public class UnitConvertResultData
{
    public String displayVal = null;
    public String resultVal = null;

    public UnitConvertResultData(String displayVal, String resultVal)
    {
        this.displayVal = displayVal;
        this.resultVal = resultVal;
    }
}
