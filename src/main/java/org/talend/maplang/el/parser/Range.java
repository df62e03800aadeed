package org.talend.maplang.el.parser;

import java.util.Objects;

/**
 * A span of a script, from its begin location to its end location (the last character of the
 * span). Either end may be null when it is not known.
 */
public class Range {

    private final Location beginLocation;

    private final Location endLocation;

    /**
     * Nothing checks that begin comes before end.
     */
    public Range(Location beginLocation, Location endLocation) {
        this.beginLocation = beginLocation;
        this.endLocation = endLocation;
    }

    public Location getBeginLocation() {
        return beginLocation;
    }

    public Location getEndLocation() {
        return endLocation;
    }

    /**
     * A new Range holding the same Location objects, whose fields cannot change.
     */
    public Range copy() {
        return new Range(beginLocation, endLocation);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Range)) {
            return false;
        }
        Range other = (Range) obj;
        // A null end is equal only to a null end.
        return Objects.equals(beginLocation, other.beginLocation) && Objects.equals(endLocation, other.endLocation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(beginLocation, endLocation);
    }

    @Override
    public String toString() {
        // A null end is written as (,), e.g. [(1,2),(,)].
        return "[" + (beginLocation != null ? beginLocation : "(,)") + "," + (endLocation != null ? endLocation : "(,)")
                + "]";
    }

}
