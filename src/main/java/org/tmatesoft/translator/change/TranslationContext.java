/*
 * Gathers the collaborators of a BranchContext and exposes them through four interfaces, mostly by
 * delegation. Commit info lookups and registration go to a CachingNodeResolver built from the
 * context's mapping. Commit loading goes to the context location, and name and ident work goes to
 * the context repository. The lists taken from the context are walked in order: shelves as RefRule
 * filters that must all accept, commits as CommitFilterFactory instances where the first non-null
 * node wins, and branches and tags as ChangeHandler and ChangeListener stages that transform or
 * score a tail node.
 */
package org.tmatesoft.translator.change;

import app.author.LogOptions;
import app.repo.ops.ObjectRef;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.auth.AuthenticationProvider;
import org.tmatesoft.translator.b.selection.AbstractTailNode;
import org.tmatesoft.translator.b.selection.MutableTailNode;
import org.tmatesoft.translator.b.selection.TailNode;
import org.tmatesoft.translator.b.selection.TailNodeSource;
import org.tmatesoft.translator.commitgraph.CommitInfoProvider;
import org.tmatesoft.translator.commitgraph.CommitLoader;
import org.tmatesoft.translator.commitgraph.DiffNode;
import org.tmatesoft.translator.commitgraph.GraphQuery;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.PushedRef;
import org.tmatesoft.translator.core.filters.CommitFilterFactory;
import org.tmatesoft.translator.core.listeners.ChangeHandler;
import org.tmatesoft.translator.core.listeners.ChangeListener;
import org.tmatesoft.translator.core.rules.RefRule;
import org.tmatesoft.translator.sync.RepositoryContext;
import app.errors.RepoException;

public class TranslationContext implements LogOptions, CommitInfoProvider, RefRule, CommitLoader {

    /**
     * One resolver per context; it serves getCommitInfo, loadCommitInfo and populate, and the same
     * instance is passed to every factory in findCommand.
     */
    private final CachingNodeResolver delegate;
    private final CommitLoader commitLoader;
    private final LogOptions identFactory;
    private final MergeInfoLoader cache;
    /**
     * Filled from context.getCommits(); findCommand casts each element to CommitFilterFactory.
     */
    private final List revisionFilters;
    /**
     * Filled from context.getBranches(); elements are cast to ChangeHandler in
     * applyTransformations and collectFromProcessors.
     */
    private final List fileProcessors;
    /**
     * Filled from context.getTags(); elements are cast to ChangeListener.
     */
    private final List commitProcessors;
    /**
     * Filled from context.getShelves(); accept casts each element to RefRule.
     */
    private final List commitFilters;
    private final RepositoryContext revisionSource;
    private final AuthenticationProvider repositoryInfo;

    /**
     * Every field is read from the context once, here, and only the resolver is newly built.
     */
    TranslationContext(BranchContext context) {
        delegate = new CachingNodeResolver(context.getMapping());
        commitLoader = context.getLocation();
        identFactory = context.getRepository();
        cache = context.getMergeInfoLoader();
        revisionFilters = context.getCommits();
        fileProcessors = context.getBranches();
        commitProcessors = context.getTags();
        commitFilters = context.getShelves();
        revisionSource = context.getRevisionFinder();
        repositoryInfo = context.getCatalog();
    }

    public MergeInfoLoader getCache() {
        return cache;
    }

    public List getFileProcessors() {
        return fileProcessors;
    }

    public List getCommitProcessors() {
        return commitProcessors;
    }

    public NodeInfo getCommitInfo(DiffNode diffNode)
            throws RepoException {
        return delegate.getCommitInfo(diffNode);
    }

    public NodeInfo loadCommitInfo(ObjectRef commitId)
            throws RepoException {
        return delegate.loadCommitInfo(commitId);
    }

    /**
     * Hands the ids to the resolver's registerAll and loads nothing directly.
     */
    public void populate(Set commitIds) {
        delegate.registerAll(commitIds);
    }

    public String getName(PersonIdent ident) {
        return identFactory.getName(ident);
    }

    public PersonIdent getIdent(String name, String email, Date date) {
        return identFactory.getIdent(name, email, date);
    }

    /**
     * Every filter must accept, and the first rejection stops the loop. An empty list accepts
     * every node.
     */
    public boolean accept(TailNode source, GraphQuery query) {
        for (Iterator filters = commitFilters.iterator(); filters.hasNext();) {
            RefRule filter = (RefRule)filters.next();
            if (!filter.accept(source, query)) {
                return false;
            }
        }

        return true;
    }

    public PushedRef loadCommit(ObjectRef commitId)
            throws RepoException {
        return commitLoader.loadCommit(commitId);
    }

    /**
     * List order sets priority: the first factory that returns a non-null node wins. Returns null
     * when every factory returns null or the list is empty.
     */
    public TailNode findCommand(AbstractTailNode commits, GraphQuery query) {
        for (Iterator processors = revisionFilters.iterator(); processors.hasNext();) {
            CommitFilterFactory factory = (CommitFilterFactory)processors.next();
            TailNode processor = factory.createNode(commits, query, delegate);
            if (processor != null) {
                return processor;
            }
        }

        return null;
    }

    /**
     * Every ChangeHandler runs before any ChangeListener, all on the same mutable node, so the
     * listeners see what the handlers changed.
     */
    public void applyTransformations(MutableTailNode commits, GraphQuery query) {
        for (Iterator processors = fileProcessors.iterator(); processors.hasNext();) {
            ChangeHandler processor = (ChangeHandler)processors.next();
            processor.apply(commits, query);
        }

        for (Iterator processors = commitProcessors.iterator(); processors.hasNext();) {
            ChangeListener processor = (ChangeListener)processors.next();
            processor.apply(commits, query);
        }
    }

    /**
     * Passes each handler's score to a fresh CountAccumulator through setValue and returns its
     * getValue. With no handlers, the result is whatever a new accumulator holds.
     */
    public Rating collectFromProcessors(TailNode commits, TailNodeSource filters) {
        CountAccumulator ratings = new CountAccumulator();
        for (Iterator processors = fileProcessors.iterator(); processors.hasNext();) {
            ChangeHandler processor = (ChangeHandler)processors.next();
            ratings.setValue(processor.score(commits, filters));
        }

        return ratings.getValue();
    }

    /**
     * Same scheme as collectFromProcessors, but over the ChangeListener list.
     */
    public Rating collectFromCommitProcessors(TailNode commits, TailNodeSource filters) {
        CountAccumulator ratings = new CountAccumulator();
        for (Iterator processors = commitProcessors.iterator(); processors.hasNext();) {
            ChangeListener processor = (ChangeListener)processors.next();
            ratings.setValue(processor.score(commits, filters));
        }

        return ratings.getValue();
    }

    public RepositoryContext getRevisionSource() {
        return revisionSource;
    }

    public AuthenticationProvider getRepositoryInfo() {
        return repositoryInfo;
    }
}
