/*
 * A percentage-valued level with shared constants; equality and hash rest on the percent alone, so
 * any instance at 75 equals THREE_QUARTERS.
 */
package org.tmatesoft.translator.suggest;

public class ShelfLevel {

    public static final ShelfLevel FULL = new ShelfLevel(100);
    public static final ShelfLevel THREE_QUARTERS = new ShelfLevel(75);
    public static final ShelfLevel HALF = new ShelfLevel(50);
    public static final ShelfLevel TEN_PERCENT = new ShelfLevel(10);
    public static final ShelfLevel ZERO = new ShelfLevel(0);
    private static final float LIGHT_FACTOR = 0.125F;
    private static final float MEDIUM_FACTOR = 0.5F;

    private final int percent;

    ShelfLevel(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /**
     * 100 or more maps to 0.125, 50 to 99 maps to 0.5, and anything lower maps to 1.0; so
     * THREE_QUARTERS gives 0.5 and TEN_PERCENT gives 1.0.
     */
    public float getFactor() {
        float factor;
        if (getPercent() >= FULL.getPercent()) {
            factor = LIGHT_FACTOR;
        } else if (getPercent() >= HALF.getPercent()) {
            factor = MEDIUM_FACTOR;
        } else {
            factor = 1.0F;
        }
        return factor;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ShelfLevel that = (ShelfLevel) other;
        return percent == that.percent;
    }

    public int hashCode() {
        return percent;
    }

    public String toString() {
        return "<Shelf " + percent + "%>";
    }

}
