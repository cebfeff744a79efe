/*
 * Collects optional font-request options in nullable fields and renders them in build(). Each
 * with-method checks its range, stores the value and returns the same builder, so calls chain. A
 * repeated call overwrites the earlier value, and a rejected value leaves the old one in place.
 * build() only reads the fields, so it can be called any number of times.
 */
package net.dravafen.papertrell.utils;

/**
 * Builds the query string of a downloadable-fonts request, e.g.
 * "name=Lato&weight=700&width=100.0&italic=0.0&besteffort=true". With no option set the query
 * is just the family name.
 */
public class QueryBuilder {

    private final String familyName;
    /**
     * Null means unset, and build() leaves unset options out of the query.
     */
    private Float width = null;
    private Integer weight = null;
    private Float italic = null;
    private Boolean bestEffort = null;

    public QueryBuilder(String familyName) {
        this.familyName = familyName;
    }

    /**
     * Width in percent of normal (the provider accepts values above 0).
     */
    public QueryBuilder withWidth(float width) {
        if (width <= 0) {
            throw new IllegalArgumentException("Width must be more than 0");
        }
        this.width = width;
        return this;
    }

    /**
     * Weight from 1 to 999 (400 regular, 700 bold).
     */
    public QueryBuilder withWeight(int weight) {
        // Accepts 1 to 999, so 0 and 1000 both throw.
        if (weight <= 0 || weight >= 1000) {
            throw new IllegalArgumentException("Weight must be between 0 and 1000 (exclusive)");
        }
        this.weight = weight;
        return this;
    }

    /**
     * Italic from 0 (upright) to 1 (italic).
     */
    public QueryBuilder withItalic(float italic) {
        if (italic < 0 || italic > 1) {
            throw new IllegalArgumentException("Italic must be between 0 and 1 (inclusive)");
        }
        this.italic = italic;
        return this;
    }

    /**
     * Whether the provider may return the closest match when the exact font is not available.
     */
    public QueryBuilder withBestEffort(boolean bestEffort) {
        this.bestEffort = bestEffort;
        return this;
    }

    public String build() {
        // With every option unset the bare name comes back without the name= key, so new
        // QueryBuilder("Lato").build() gives "Lato".
        if (weight == null && width == null && italic == null && bestEffort == null) {
            return familyName;
        }
        StringBuilder builder = new StringBuilder();
        // Keys always come out in this order, whatever order the setters were called in. For
        // example, withItalic(1).withWeight(700) gives name=Lato&weight=700&italic=1.0, with
        // floats printed with a decimal point.
        builder.append("name=").append(familyName);
        if (weight != null) {
            builder.append("&weight=").append(weight);
        }
        if (width != null) {
            builder.append("&width=").append(width);
        }
        if (italic != null) {
            builder.append("&italic=").append(italic);
        }
        if (bestEffort != null) {
            builder.append("&besteffort=").append(bestEffort);
        }
        return builder.toString();
    }
}
