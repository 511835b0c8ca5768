/*
 * Holds a commit key and fetches its PushedRef and NodeInfo from the owning ReferenceChangeBuilder
 * only on first request, then keeps each result in a field for later calls. It also carries an
 * optional set and records whether that set was given separately from whether it is empty.
 */
package org.tmatesoft.translator.change;

import app.errors.RepoException;
import app.repo.ops.ObjectRef;
import app.soldevel.Check;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.PushedRef;

import java.util.Collections;
import java.util.Set;

class LazyRevision {

    private final ObjectRef key;
    private PushedRef commit;
    private NodeInfo value;
    private Set extra;
    private boolean hasExtra;

    final ReferenceChangeBuilder owner;

    LazyRevision(ReferenceChangeBuilder referenceChangeBuilder, ObjectRef key, PushedRef commit, NodeInfo value, Set extra) {
        this.owner = referenceChangeBuilder;
        this.key = key;
        this.commit = commit;
        this.value = value;
        // A null set is stored as an empty set with the flag false. getExtra then never returns
        // null, while hasExtraFlag still tells a supplied empty set apart from none.
        if (extra == null) {
            this.extra = Collections.emptySet();
            hasExtra = false;
        } else {
            this.extra = extra;
            hasExtra = true;
        }

    }

    final ObjectRef getKey() {
        return key;
    }

    final PushedRef getCommit() throws RepoException {
        // A null result from loadCommit leaves the field null, so the next call loads again.
        if (commit == null) {
            commit = owner.svnRepository.loadCommit(getKey());
        }
        return commit;
    }

    final NodeInfo getValue() throws RepoException {

        // ленивая инициализация

        if (value == null) {
            // The loaded NodeInfo is kept, and the result then goes through Check.requireNonNull
            // before it is returned.
            value = owner.nodeResolver.loadCommitInfo(getKey()
            );
        }
        return Check.requireNonNull(value);
    }


    public Set getExtra() {
        return extra;
    }


    public boolean hasExtraFlag() {
        return hasExtra;
    }

}
