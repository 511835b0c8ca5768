/*
 * Keeps the largest Rating offered so far, starting from Rating.ZERO and ignoring any value that
 * is not strictly larger.
 */
package org.tmatesoft.translator.change;

public class MaxValueHolder implements ValueHolder {

    private Rating value;

    public MaxValueHolder() {
        value = Rating.ZERO;
    }

    public void setValue(Rating value) {
        // The comparison is strict, so an equal value keeps the earlier Rating object.
        if(value.getValue() > this.value.getValue()) {
            this.value = value;
        }
    }

    public Rating getValue() {
        return value;
    }
}
