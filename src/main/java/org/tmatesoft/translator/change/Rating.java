/*
 * Wraps an int score with named levels and derives new scores by scaling, decreasing or
 * increasing. Each of these returns a new instance or a shared one and leaves this rating
 * unchanged. Equality and hash use only the value, so constants and derived ratings compare by
 * number.
 */
package org.tmatesoft.translator.change;

/**обобщенный рейтинг*/
public class Rating {

    public static final Rating CREATION_RATING = new Rating(8192);
    public static final Rating MODIFICATION_RATING = new Rating(4096);
    public static final Rating MAX_RATING = new Rating(3072);
    public static final Rating SHELF_RETURN_RATING = new Rating(1024);
    /**
     * Equal by value to MAX_RATING but a separate instance, so compare ratings with equals rather
     * than ==.
     */
    public static final Rating RETURN_RATING = new Rating(3072);
    public static final Rating BRANCH_RATING = new Rating(2048);
    public static final Rating SHELF_RATING = new Rating(1024);
    public static final Rating REF_RATING = new Rating(768);
    public static final Rating SHELF_NAME_RATING = new Rating(256);
    public static final Rating SHELF_PATH_RATING = new Rating(128);
    public static final Rating ROOT_RATING = new Rating(54);
    public static final Rating SAME_RATING = new Rating(32);
    public static final Rating PARENT_RATING = new Rating(28);
    public static final Rating DEFAULT_RATING = new Rating(12);
    public static final Rating DATE_RATING = new Rating(8);
    public static final Rating ZERO = new Rating(0);

    private final int value;

    /**
     * The constructor is package-private, so code outside this package gets ratings only from the
     * constants and the derive methods.
     */
    Rating(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public Rating scale(float factor) {
        // A zero rating stays as it is, whatever the factor.
        if (getValue() == 0) {
            return this;
        }
        if (factor == 1.0f) {
            return this;
        }

        // The result is the truncated product minus one: 2048 scaled by 0.5 gives 1023 and scaled
        // by 2 gives 4095, so only a factor of 1 keeps the exact value. Results at or below zero
        // collapse to the shared ZERO.
        int newValue = (int) (factor * (float) getValue()) - 1;
        if (newValue <= 0) {
            return ZERO;
        }
        return new Rating(newValue);
    }

    public Rating decrease(int factor) {
        if (getValue() == 0) {
            return this;
        }
        if (factor == 0) {
            return this;
        }

        // The result is clamped at zero: 12 decreased by 4 gives 8, and 12 decreased by 20 gives
        // ZERO.
        int newValue = Math.max(getValue() - factor, 0);
        if (newValue == 0) {
            return ZERO;
        }
        return new Rating(newValue);
    }

    public Rating increase(int factor) {
        if (factor == 0) {
            return this;
        }

        // An addition that would go past Integer.MAX_VALUE leaves the rating unchanged instead of
        // wrapping to a negative value.
        if (Integer.MAX_VALUE - getValue() < factor) {
            return this;
        }

        return new Rating(getValue() + factor);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Rating rating = (Rating) obj;

        if (value != rating.value) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return "rating<" + value + ">";
    }
}
