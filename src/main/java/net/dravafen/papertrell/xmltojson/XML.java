/*
 * Converts XML text to nested org.json objects in one left-to-right pass. toJSONObject hands the
 * whole text to a Parser, whose parseContent reads text, comments, CDATA, declarations and close
 * tags, and calls parseElement for each start tag. parseElement reads the name and attributes and
 * recurses into parseContent for the body. Both write into the enclosing element's object through
 * accumulate, and the only state is the parser's position in the text. unescape resolves
 * references and stringToValue types every text and attribute value.
 */
package net.dravafen.papertrell.xmltojson;

/**
 * Turns XML text into a JSONObject the usual org.json way:
 * <ul>
 * <li>each element becomes a key of its parent, named by the tag;</li>
 * <li>attributes become keys of the element's object;</li>
 * <li>an element repeated under one parent becomes a JSONArray of its values;</li>
 * <li>text goes under "content", but an element with only text (no attributes, no children)
 * becomes that value itself, and an empty element becomes "";</li>
 * <li>text and attribute values "true"/"false" become booleans, "null" becomes JSONObject.NULL
 * and plain numbers become numbers ("007" stays a string); CDATA text is kept as it is.</li>
 * </ul>
 * For example {@code <Quiz><Question number="1">Why?</Question><Question number="2"/></Quiz>}
 * gives {"Quiz":{"Question":[{"number":1,"content":"Why?"},{"number":2}]}}. Comments,
 * processing instructions and the DOCTYPE are skipped.
 */
public class XML {

    public static JSONObject toJSONObject(String string) throws JSONException {
        // Refused here because the parser would otherwise fail on its first indexOf.
        if (string == null) {
            throw new JSONException("XML text is null");
        }
        org.json.JSONObject root = new org.json.JSONObject();
        try {
            // Top-level elements go straight into root, so "<a/><a/>" gives {"a":["",""]}, and
            // top-level text is dropped.
            new Parser(string).parseContent(root, null);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
        return new JSONObject(root);
    }

    /**
     * The JSON value of a text or attribute value.
     */
    static Object stringToValue(String string) {
        // An empty value stays the empty string, which also keeps charAt(0) below from failing.
        if (string.length() == 0) {
            return string;
        }
        // The keyword checks ignore case, so "TRUE" and "Null" are converted as well.
        if ("true".equalsIgnoreCase(string)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(string)) {
            return Boolean.FALSE;
        }
        if ("null".equalsIgnoreCase(string)) {
            return org.json.JSONObject.NULL;
        }
        char first = string.charAt(0);
        // Only text starting with a digit or a minus sign is tried as a number, so "+7" and ".5"
        // stay text.
        if ((first >= '0' && first <= '9') || first == '-') {
            try {
                // A decimal point, an exponent or the exact text "-0" selects Double. "1.5" gives
                // 1.5, and "-0" gives -0.0, which an integer could not keep apart from 0.
                if (string.indexOf('.') >= 0 || string.indexOf('e') >= 0 || string.indexOf('E') >= 0
                        || "-0".equals(string)) {
                    Double d = Double.valueOf(string);
                    // Overflowing text such as "1e400" gives infinity and falls through to stay
                    // text.
                    if (!d.isInfinite() && !d.isNaN()) {
                        return d;
                    }
                } else {
                    Long l = Long.valueOf(string);
                    // only a number written the plain way: "007" or "+7" stay text
                    if (string.equals(l.toString())) {
                        // Values that fit an int come back as Integer and larger ones as Long:
                        // "42" gives an Integer, "3000000000" a Long.
                        if (l.longValue() == l.intValue()) {
                            return Integer.valueOf(l.intValue());
                        }
                        return l;
                    }
                }
            } catch (NumberFormatException ignore) {
                // not a number: keep the text
            }
        }
        // Reached for anything not converted, including "-", "0x1F" and digit strings too long for
        // a long.
        return string;
    }

    /**
     * Replaces the five XML entities and numeric character references; any other "&name;" is
     * kept as written.
     */
    static String unescape(String text) {
        // Text with no ampersand is returned as the same string, without building a copy.
        int amp = text.indexOf('&');
        if (amp < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '&') {
                // The reference runs to the next semicolon anywhere later. "&;" and an ampersand
                // with no later semicolon are kept as plain characters.
                int semi = text.indexOf(';', i + 1);
                if (semi > i + 1) {
                    String entity = text.substring(i + 1, semi);
                    String replacement = entityValue(entity);
                    if (replacement != null) {
                        sb.append(replacement);
                        // Resolution is a single pass, so "&amp;lt;" becomes "&lt;", not "<".
                        i = semi + 1;
                        continue;
                    }
                }
            }
            // An unresolved ampersand is copied alone and scanning resumes after it, so the rest
            // of an unknown reference is copied as text.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    private static String entityValue(String entity) {
        if ("amp".equals(entity)) {
            return "&";
        } else if ("lt".equals(entity)) {
            return "<";
        } else if ("gt".equals(entity)) {
            return ">";
        } else if ("quot".equals(entity)) {
            return "\"";
        } else if ("apos".equals(entity)) {
            return "'";
        } else if (entity.startsWith("#")) {
            try {
                int code;
                if (entity.startsWith("#x") || entity.startsWith("#X")) {
                    code = Integer.parseInt(entity.substring(2), 16);
                } else {
                    code = Integer.parseInt(entity.substring(1));
                }
                return new String(Character.toChars(code));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A small pull parser over the text; it builds org.json objects with accumulate, which makes
     * a repeated key into an array.
     */
    private static final class Parser {
        private final String s;
        /**
         * Index of the next unread character. Every read method advances it, and error() reports
         * it as the offset of the failure.
         */
        private int pos;

        Parser(String s) {
            this.s = s;
            this.pos = 0;
        }

        private JSONException error(String message) {
            return new JSONException(message + " at " + pos);
        }

        private boolean startsWith(String prefix) {
            return s.startsWith(prefix, pos);
        }

        private void skipPast(String end) {
            int i = s.indexOf(end, pos);
            if (i < 0) {
                throw error("Missing '" + end + "'");
            }
            pos = i + end.length();
        }

        private void skipWhitespace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /**
         * Reads the content of an element (or, with tagName null, the top level) into context,
         * up to and including the closing tag.
         */
        void parseContent(org.json.JSONObject context, String tagName) throws org.json.JSONException {
            // Each round takes the text before the next '<' and then one markup construct. It
            // stops at the matching close tag or, at the top level, at the end of the text.
            while (true) {
                int lt = s.indexOf('<', pos);
                int textEnd = (lt < 0) ? s.length() : lt;
                // Text is recorded only inside an element, and whitespace-only text is dropped
                // after trimming. Several text pieces split by children accumulate into an array
                // under content.
                if (tagName != null && textEnd > pos) {
                    String text = unescape(s.substring(pos, textEnd)).trim();
                    if (text.length() > 0) {
                        context.accumulate("content", stringToValue(text));
                    }
                }
                pos = textEnd;
                if (lt < 0) {
                    if (tagName != null) {
                        throw error("Unclosed tag " + tagName);
                    }
                    return;
                }
                // Order matters: comments and CDATA must be tried before the general "<!" branch,
                // which would otherwise skip them as declarations.
                if (startsWith("<!--")) {
                    skipPast("-->");
                } else if (startsWith("<![CDATA[")) {
                    // Nine is the length of "<![CDATA[", so pos now points at the first character
                    // of the CDATA body.
                    pos += 9;
                    int end = s.indexOf("]]>", pos);
                    if (end < 0) {
                        throw error("Unclosed CDATA");
                    }
                    String cdata = s.substring(pos, end);
                    pos = end + 3;
                    // CDATA text is not trimmed, unescaped or typed, so <a><![CDATA[ 5 ]]></a>
                    // gives " 5 " as a string.
                    if (tagName != null && cdata.length() > 0) {
                        context.accumulate("content", cdata);
                    }
                } else if (startsWith("<!")) {
                    skipDeclaration();
                } else if (startsWith("<?")) {
                    skipPast("?>");
                } else if (startsWith("</")) {
                    pos += 2;
                    int gt = s.indexOf('>', pos);
                    if (gt < 0) {
                        throw error("Misshaped close tag");
                    }
                    String name = s.substring(pos, gt).trim();
                    pos = gt + 1;
                    // A close tag at the top level, where tagName is null, is always an error.
                    // Inside an element, its name must match exactly after trimming.
                    if (tagName == null || !tagName.equals(name)) {
                        throw error("Mismatched " + tagName + " and " + name);
                    }
                    return;
                } else {
                    // Steps over the '<', which parseElement expects to be consumed already.
                    pos++;
                    parseElement(context);
                }
            }
        }

        /**
         * Skips "<!DOCTYPE ...>" and the like, including an internal subset in [ ].
         */
        private void skipDeclaration() {
            // Counts angle brackets from the declaration's own '<'. So "<!DOCTYPE a [<!ENTITY x
            // 'y'>]>" reaches depth 2 and returns only at its last '>'. Entities declared there
            // are not applied by unescape.
            int depth = 0;
            while (pos < s.length()) {
                char c = s.charAt(pos++);
                if (c == '<') {
                    depth++;
                } else if (c == '>') {
                    depth--;
                    if (depth == 0) {
                        return;
                    }
                }
            }
            throw error("Misshaped meta tag");
        }

        /**
         * Reads one element, its "<" already consumed, and accumulates its value into context.
         */
        private void parseElement(org.json.JSONObject context) throws org.json.JSONException {
            String name = readName();
            // An empty name catches input such as "< a>" or "<>".
            if (name.length() == 0) {
                throw error("Misshaped tag");
            }
            // Collects the attributes first and then, after '>', the children and text, all in
            // this one object.
            org.json.JSONObject element = new org.json.JSONObject();
            while (true) {
                skipWhitespace();
                if (pos >= s.length()) {
                    throw error("Misshaped tag " + name);
                }
                char c = s.charAt(pos);
                if (c == '/') {
                    if (!startsWith("/>")) {
                        throw error("Misshaped tag " + name);
                    }
                    pos += 2;
                    // <b/> gives "" and <b x="1"/> gives {"x":1}.
                    context.accumulate(name, element.length() > 0 ? element : "");
                    return;
                }
                if (c == '>') {
                    pos++;
                    parseContent(element, name);
                    // The text-only case can also yield an array when the text was split by
                    // comments or CDATA, as <a>x<!--c-->y</a> gives ["x","y"].
                    if (element.length() == 0) {
                        context.accumulate(name, "");
                    } else if (element.length() == 1 && element.has("content")) {
                        context.accumulate(name, element.opt("content"));
                    } else {
                        context.accumulate(name, element);
                    }
                    return;
                }
                String attribute = readName();
                if (attribute.length() == 0) {
                    throw error("Misshaped attribute in " + name);
                }
                skipWhitespace();
                // An attribute written without '=' gets the empty string as its value.
                String value = "";
                if (pos < s.length() && s.charAt(pos) == '=') {
                    pos++;
                    skipWhitespace();
                    value = readAttributeValue();
                }
                // Attribute values are unescaped and typed like text, and a repeated attribute
                // name becomes an array.
                element.accumulate(attribute, stringToValue(unescape(value)));
            }
        }

        private String readName() {
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // These stop characters let a name run straight into what follows, as in <a/> or
                // x=1.
                if (Character.isWhitespace(c) || c == '/' || c == '>' || c == '=' || c == '<') {
                    break;
                }
                pos++;
            }
            return s.substring(start, pos);
        }

        private String readAttributeValue() {
            if (pos >= s.length()) {
                throw error("Missing attribute value");
            }
            char quote = s.charAt(pos);
            // A quoted value runs to the next matching quote with no escape, so it may hold '>' or
            // the other quote character.
            if (quote == '"' || quote == '\'') {
                int end = s.indexOf(quote, pos + 1);
                if (end < 0) {
                    throw error("Unterminated attribute value");
                }
                String value = s.substring(pos + 1, end);
                pos = end + 1;
                return value;
            }
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                // An unquoted value ends at whitespace, '>' or "/>", so a single '/' as in a/b
                // stays part of it.
                if (Character.isWhitespace(c) || c == '>' || (c == '/' && startsWith("/>"))) {
                    break;
                }
                pos++;
            }
            return s.substring(start, pos);
        }
    }
}
