/*
 * Maps characters to Morse strings and expands a Morse string into timed on/off units.
 * GetMorsecode looks up one character in CODES; getMorseCodeUnits then turns its dots and dashes
 * into '1' (on) and '0' (off) units with one-unit gaps inside the letter. CODES is package-visible
 * so the reference chart can list it in insertion order.
 */
package net.dravafen.papertrell.components.microapp.morsecode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The international Morse code table and the timing of a code: a dot lasts one unit, a dash
 * three, and the symbols of a letter are one unit apart. Callers add the three-unit gap between
 * letters and the seven-unit gap between words.
 */
public class MorseCode {

    /** Characters in chart order with their codes; '.' is a dot and '-' a dash. */
    static final Map<Character, String> CODES = new LinkedHashMap<Character, String>();

    static {
        // A LinkedHashMap keeps the order of these puts, so the reference list shows letters, then
        // digits, then punctuation.
        CODES.put('A', ".-");
        CODES.put('B', "-...");
        CODES.put('C', "-.-.");
        CODES.put('D', "-..");
        CODES.put('E', ".");
        CODES.put('F', "..-.");
        CODES.put('G', "--.");
        CODES.put('H', "....");
        CODES.put('I', "..");
        CODES.put('J', ".---");
        CODES.put('K', "-.-");
        CODES.put('L', ".-..");
        CODES.put('M', "--");
        CODES.put('N', "-.");
        CODES.put('O', "---");
        CODES.put('P', ".--.");
        CODES.put('Q', "--.-");
        CODES.put('R', ".-.");
        CODES.put('S', "...");
        CODES.put('T', "-");
        CODES.put('U', "..-");
        CODES.put('V', "...-");
        CODES.put('W', ".--");
        CODES.put('X', "-..-");
        CODES.put('Y', "-.--");
        CODES.put('Z', "--..");
        CODES.put('0', "-----");
        CODES.put('1', ".----");
        CODES.put('2', "..---");
        CODES.put('3', "...--");
        CODES.put('4', "....-");
        CODES.put('5', ".....");
        CODES.put('6', "-....");
        CODES.put('7', "--...");
        CODES.put('8', "---..");
        CODES.put('9', "----.");
        CODES.put('.', ".-.-.-");
        CODES.put(',', "--..--");
        CODES.put('?', "..--..");
        CODES.put('\'', ".----.");
        CODES.put('!', "-.-.--");
        CODES.put('/', "-..-.");
        CODES.put('(', "-.--.");
        CODES.put(')', "-.--.-");
        CODES.put('&', ".-...");
        CODES.put(':', "---...");
        CODES.put(';', "-.-.-.");
        CODES.put('=', "-...-");
        CODES.put('+', ".-.-.");
        CODES.put('-', "-....-");
        CODES.put('_', "..--.-");
        CODES.put('"', ".-..-.");
        CODES.put('$', "...-..-");
        CODES.put('@', ".--.-.");
    }

    /** Shown for a space: a word separator in the written code. */
    private static final String WORD_SEPARATOR = " /";

    /**
     * The dots and dashes of one character, e.g. 'S' gives "...". A space gives " /", the
     * written word separator, and a character with no Morse code gives "".
     */
    public static String GetMorsecode(Character upperCaseChar) {
        if (upperCaseChar == null)
            return "";
        if (upperCaseChar == ' ')
            return WORD_SEPARATOR;
        // Lowercase input matches too, whatever the parameter name says. Example: 's' gives "...".
        String code = CODES.get(Character.toUpperCase(upperCaseChar));
        return code != null ? code : "";
    }

    /**
     * Turns dots and dashes into on/off units: '.' is "1", '-' is "111", and symbols are joined
     * by one "0". For example "-.-" gives "1110101110". Other characters are ignored.
     */
    public static String getMorseCodeUnits(String morseCode) {
        // The empty builder also sets the result for an empty string, which is "".
        StringBuilder units = new StringBuilder();
        if (morseCode == null)
            return "";
        for (int i = 0; i < morseCode.length(); i++) {
            char symbol = morseCode.charAt(i);
            String symbolUnits;
            if (symbol == '.')
                symbolUnits = "1";
            else if (symbol == '-')
                symbolUnits = "111";
            else
                continue;
            // A '0' goes before every symbol except the first, so the result never ends with a
            // gap. Example: ".-" gives "1" + "0" + "111" = "10111".
            if (units.length() > 0)
                units.append('0');
            units.append(symbolUnits);
        }
        return units.toString();
    }
}
