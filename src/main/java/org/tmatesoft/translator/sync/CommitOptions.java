/*
 * Holds the settings of one Git-to-Subversion commit run in final fields behind plain accessors,
 * with no defaults or checks. ChangeListener.syncWithCallback builds the run's ref snapshot from
 * getBranches through createRefFilter, then hands the whole object to the commit task as its
 * tracker.
 */
package org.tmatesoft.translator.sync;

import java.util.List;

import app.repo.ops.EventListener;
import app.repo.ops.AuthStrategy;
import app.repo.ops.TransactionMode;

/**
 * Settings of one Git to Subversion commit run, all set once in the constructor; the branches are
 * the refs the run is limited to.
 */
public class CommitOptions {

    /**
     * Stored by reference, not copied, so later changes the caller makes to its list show through
     * getBranches. A null list reaches createRefFilter, which then keeps the layout's refs at
     * their current commits.
     */
    private final List branches;
    private final boolean recordObjects;
    private final boolean recordNodes;
    private final boolean applyChanges;
    private final boolean storeRevision;
    private final boolean creationDateEnabled;
    private final boolean authorEnabled;
    private final boolean dateEnabled;
    private final AuthStrategy authStrategy;
    private final TransactionMode transactionMode;
    private final EventListener eventListener;
    private final LookupMode lookupMode;
    /**
     * Kept as given; zero or a negative count is not rejected here.
     */
    private final int retryCount;
    private final boolean compact;
    private final boolean lenient;

    /**
     * All fifteen arguments are positional, and seven booleans follow one another from
     * recordObjects to dateEnabled. Swapping two of them still compiles, so keep the call sites in
     * this exact order. Nothing is checked or defaulted here, so a null strategy, mode, listener
     * or lookup mode is stored as it is.
     */
    public CommitOptions(List branches, boolean recordObjects, boolean recordNodes, boolean applyChanges,
                         boolean storeRevision, boolean creationDateEnabled, boolean authorEnabled, boolean dateEnabled,
                         AuthStrategy authStrategy, TransactionMode transactionMode, EventListener eventListener,
                         LookupMode lookupMode, int retryCount, boolean compact, boolean lenient) {
        this.branches = branches;
        this.recordObjects = recordObjects;
        this.recordNodes = recordNodes;
        this.applyChanges = applyChanges;
        this.storeRevision = storeRevision;
        this.creationDateEnabled = creationDateEnabled;
        this.authorEnabled = authorEnabled;
        this.dateEnabled = dateEnabled;
        this.authStrategy = authStrategy;
        this.transactionMode = transactionMode;
        this.eventListener = eventListener;
        this.lookupMode = lookupMode;
        this.retryCount = retryCount;
        this.compact = compact;
        this.lenient = lenient;
    }

    public List getBranches() {
        return branches;
    }

    public boolean recordObjects() {
        return recordObjects;
    }

    public boolean recordNodes() {
        return recordNodes;
    }

    public boolean applyChanges() {
        return applyChanges;
    }

    public boolean storeRevision() {
        return storeRevision;
    }

    public boolean creationDateEnabled() {
        return creationDateEnabled;
    }

    public boolean authorEnabled() {
        return authorEnabled;
    }

    public boolean dateEnabled() {
        return dateEnabled;
    }

    public AuthStrategy authStrategy() {
        return authStrategy;
    }

    public TransactionMode transactionMode() {
        return transactionMode;
    }

    public EventListener eventListener() {
        return eventListener;
    }

    public LookupMode lookupMode() {
        return lookupMode;
    }

    public int retryCount() {
        return retryCount;
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean isLenient() {
        return lenient;
    }
}
