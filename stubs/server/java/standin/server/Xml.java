// Stand-in for the book-store web service, used only for runs and tests: builds the XML answers.
package standin.server;

import java.util.ArrayDeque;
import java.util.Deque;

/** A small XML writer: elements are opened and closed in order, text and attributes are escaped. */
final class Xml {

    private final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    private final Deque<String> open = new ArrayDeque<>();

    /** Opens an element; attrs are name, value pairs (a null value leaves the attribute out). */
    Xml open(String name, String... attrs) {
        sb.append('<').append(name);
        attributes(attrs);
        sb.append('>');
        open.push(name);
        return this;
    }

    /** Closes the element opened last. */
    Xml close() {
        sb.append("</").append(open.pop()).append('>');
        return this;
    }

    /** An element holding only text (null is written as empty). */
    Xml leaf(String name, Object text) {
        sb.append('<').append(name).append('>');
        sb.append(esc(text == null ? "" : String.valueOf(text)));
        sb.append("</").append(name).append('>');
        return this;
    }

    /** An element with attributes and no content. */
    Xml empty(String name, String... attrs) {
        sb.append('<').append(name);
        attributes(attrs);
        sb.append("/>");
        return this;
    }

    private void attributes(String[] attrs) {
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            if (attrs[i + 1] != null) {
                sb.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
            }
        }
    }

    @Override
    public String toString() {
        if (!open.isEmpty()) {
            throw new IllegalStateException("unclosed elements: " + open);
        }
        return sb.toString();
    }

    static String esc(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default:
                    // characters XML 1.0 cannot hold are dropped
                    if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
