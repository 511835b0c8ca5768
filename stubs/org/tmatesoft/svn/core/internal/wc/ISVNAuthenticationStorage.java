/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

/**
 * In-memory store of credentials accepted during this run, keyed by kind and realm.
 */
public interface ISVNAuthenticationStorage {

    void putData(String kind, String realm, Object data);

    Object getData(String kind, String realm);
}
