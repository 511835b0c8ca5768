/*
 * Contract for an object that takes Ratings and reports one back.
 */
package org.tmatesoft.translator.change;

public interface ValueHolder {

    public abstract void setValue(Rating rating);

    public abstract Rating getValue();
}
