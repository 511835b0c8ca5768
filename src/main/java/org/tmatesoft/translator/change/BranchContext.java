/*
 * Collects, through plain setters, the loaders, options, lists and lookups that a translation run
 * needs. open then checks them and wraps this object in a TranslationContext to start an
 * SvnCommitBuilder. The setters can be called in any order, but open must come last because it
 * reads the fields at that moment.
 */
package org.tmatesoft.translator.change;

import app.soldevel.Check;
import app.author.LogOptions;
import org.tmatesoft.translator.commitgraph.CommitInfoLoader;
import org.tmatesoft.translator.commitgraph.CommitLoader;
import org.tmatesoft.translator.sync.RepositoryContext;
import org.tmatesoft.translator.auth.AuthenticationProvider;

import java.util.List;

public class BranchContext {

    private CommitInfoLoader mapping;
    private CommitLoader location;
    private LogOptions repository;
    private MergeInfoLoader mergeInfoLoader;
    private List commits;
    private List branches;
    private List tags;
    private List shelves;
    private RepositoryContext revisionFinder;
    private AuthenticationProvider catalog;

    public CommitInfoLoader getMapping() {
        return mapping;
    }

    public void setMapping(CommitInfoLoader mapping) {
        this.mapping = mapping;
    }

    public CommitLoader getLocation() {
        return location;
    }

    public void setLocation(CommitLoader location) {
        this.location = location;
    }

    public LogOptions getRepository() {
        return repository;
    }

    public void setRepository(LogOptions repository) {
        this.repository = repository;
    }

    public MergeInfoLoader getMergeInfoLoader() {
        return mergeInfoLoader;
    }

    public void setMergeInfoLoader(MergeInfoLoader mergeInfoLoader) {
        this.mergeInfoLoader = mergeInfoLoader;
    }

    public List getCommits() {
        return commits;
    }

    public void setCommits(List commits) {
        this.commits = commits;
    }

    public List getBranches() {
        return branches;
    }

    public void setBranches(List branches) {
        this.branches = branches;
    }

    public List getTags() {
        return tags;
    }

    public void setTags(List tags) {
        this.tags = tags;
    }

    public List getShelves() {
        return shelves;
    }

    public void setShelves(List shelves) {
        this.shelves = shelves;
    }

    public RepositoryContext getRevisionFinder() {
        return revisionFinder;
    }

    public void setRevisionFinder(RepositoryContext revisionFinder) {
        this.revisionFinder = revisionFinder;
    }

    public AuthenticationProvider getCatalog() {
        return catalog;
    }

    public void setCatalog(AuthenticationProvider catalog) {
        this.catalog = catalog;
    }

    public SvnCommitBuilder open() {
        // The fields must be set before this point, since the context is built from this object as
        // a whole.
        requireFields();
        TranslationContext context = new TranslationContext(this);
        return new SvnCommitBuilder(context);
    }

    private void requireFields() {

        // Eight fields go through Check.requireNonNull. location and catalog are not checked here,
        // so open goes on with them left unset.
        Check.requireNonNull(mapping);
        Check.requireNonNull(repository);
        Check.requireNonNull(mergeInfoLoader);
        Check.requireNonNull(commits);
        Check.requireNonNull(branches);
        Check.requireNonNull(tags);
        Check.requireNonNull(shelves);
        Check.requireNonNull(revisionFinder);
    }
}
