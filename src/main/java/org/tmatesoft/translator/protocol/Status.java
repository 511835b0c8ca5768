/*
 * Packet types, each with the word it is sent as. UNKNOWN has no word and is returned for types
 * not listed.
 */
package org.tmatesoft.translator.protocol;

public enum Status {

    OK ("ok"),
    WARNING ("warning"),
    ERROR ("error"),
    MESSAGE ("message"),
    SKIP ("skip"),
    UNKNOWN (null);

    private String value;

    private Status (String value) {
        this.value = value;
    }

    public String toString() {
        return value;
    }
}
