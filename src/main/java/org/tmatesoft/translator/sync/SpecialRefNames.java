/*
 * A set preloaded with HEAD, FETCH_HEAD and MERGE_HEAD, each both bare and under refs/heads/, used
 * for name membership checks.
 */
package org.tmatesoft.translator.sync;

import java.util.HashSet;

final class SpecialRefNames extends HashSet {

    SpecialRefNames() {
        add("HEAD");
        add("refs/heads/HEAD");
        add("FETCH_HEAD");
        add("refs/heads/FETCH_HEAD");
        add("MERGE_HEAD");
        add("refs/heads/MERGE_HEAD");
    }

}
