/*
 * Holds two strings fixed at construction; nothing checks them, so either may be null.
 */
package app.soldevel;

public class StringPair {
    private final String first;
    private final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }
}
