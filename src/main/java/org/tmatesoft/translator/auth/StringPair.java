/*
 * Two final strings kept together, with no equality or hashing of its own.
 */
package org.tmatesoft.translator.auth;

class StringPair {

    final String first;
    final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

}
