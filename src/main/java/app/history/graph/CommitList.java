/*
 * Collects JGit commits in insertion order and renders their hex names joined by ", ", or "<no
 * commits>" when there are none.
 */
package app.history.graph;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitList {
    private final List commits = new ArrayList();

    public String toString() {
        if (getCommits().size() == 0)
            return "<no commits>";

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < commits.size(); i++) {
            // getCommits hands out the backing list itself, so anything other than a RevCommit
            // added through it fails on this cast.
            RevCommit commit = (RevCommit) commits.get(i);
            result.append(commit.getName());
            if (i != commits.size() - 1)
                result.append(", ");
        }

        return result.toString();
    }

    public List getCommits() {
        return commits;
    }

    public void add(RevCommit commit) {
        commits.add(commit);
    }
}
