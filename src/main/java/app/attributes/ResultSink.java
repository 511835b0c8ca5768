/*
 * Receives attributes one by one, where accept may fail with RepoException, and reports completion
 * through isComplete.
 */
package app.attributes;

import app.errors.RepoException;

public interface ResultSink {
    void accept(Attribute entry) throws RepoException;
    boolean isComplete();
}
