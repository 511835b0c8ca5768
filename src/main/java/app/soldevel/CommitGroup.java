/*
 * Pairs a list of items with a RevCommit; the list is kept as passed, not copied, and neither
 * value is changed afterwards.
 */
package app.soldevel;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitGroup {
    private final List items;
    private RevCommit commit;

    public CommitGroup(List entries, RevCommit commit) {
        this.items = entries;
        this.commit = commit;
    }

    public List getItems() {
        return items;
    }

    public RevCommit getCommit() {
        return commit;
    }
}
