/*
 * Maps a string case-insensitively to L, P or A, falling back to A for any value it does not
 * recognise.
 */
package net.dravafen.papertrell.baselibrary;

public enum EnumForcedOrientations {
    L, P, A;

    public static EnumForcedOrientations getEnum(String v)
    {
        EnumForcedOrientations type;

        try
        {
            type = valueOf(v.toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            type = A;
        }

        return type;
    };

};
