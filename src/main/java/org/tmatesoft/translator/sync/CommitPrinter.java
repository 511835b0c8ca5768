package org.tmatesoft.translator.sync;

import org.eclipse.jgit.revwalk.RevCommit;

final class CommitPrinter implements CommitVisitor {
    @Override
    public void printCommit(RevCommit commit) {
        System.out.println(commit.name());
    }
}
