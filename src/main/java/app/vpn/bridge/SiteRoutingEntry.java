/*
 * Holds one site routing rule as a type, a mode and a list of match values, and builds equality,
 * hashing and text from all three fields.
 */
package app.vpn.bridge;

import java.util.List;

/** A single site routing rule. */
public final class SiteRoutingEntry {
    public final String type; // domain | domain_suffix | domain_keyword | domain_regex
    public final String mode; // direct | proxy | block
    /**
     * Typed as Object although the constructor takes a List, so readers cast it back; equals and
     * hashCode use the list's own methods.
     */
    public final List<String> values;

    public SiteRoutingEntry(String type, String mode, List<String> values) {
        this.type = type;
        this.mode = mode;
        this.values = values;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SiteRoutingEntry)) {
            return false;
        }
        SiteRoutingEntry other = (SiteRoutingEntry) o;
        if (!type.equals(other.type)) {
            return false;
        }
        if (!values.equals(other.values)) {
            return false;
        }
        if (!mode.equals(other.mode)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines type, values and mode in that order with multiplier 31, covering the same
        // fields that equals compares.
        int result = type.hashCode() * 31;
        result = (values.hashCode() + result) * 31;
        return mode.hashCode() + result;
    }

    @Override
    public final String toString() {
        return new StringBuilder("SiteRoutingEntry(type=").append(type).append(", values=").append(values)
                .append(", mode=").append(mode).append(")").toString();
    }
}
