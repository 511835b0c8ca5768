/*
 * Turns a commit's author and committer identities into one link source, so both can suggest a
 * target. createSource builds an interned ShelfInfo for each identity that has a name or an email.
 * It hands the pair to ShelfLinkSource and returns null only when neither identity qualifies. The
 * shared cache keeps equal identities as one instance across commits. The provider is always
 * enabled and reports a threshold of 0.75.
 */
package org.tmatesoft.translator.suggest;

import app.author.LogOptions;
import org.tmatesoft.translator.commitgraph.NodeInfo;
import org.tmatesoft.translator.commitgraph.SourceKind;


import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Provider for hints based on the commit author and committer.
 */
public class AuthorHintProvider extends AbstractHistoryProcessor {

    /**
     * Sizing for the intern cache that shares equal ShelfInfo instances between hints.
     */
    private static final int maxSize = 64;
    private static final int initialSize = 1<<12;
    private static final float loadFactor = 0.75f;
    private final LinkCache cache;
    private static final float threshold = 0.75f;

    final LogOptions repository;

    public AuthorHintProvider(LogOptions repository, RepositoryContext context) {
        super(context);
        this.repository = repository;
        // The cache is built once per provider, so every createSource call on this instance
        // interns into the same cache.
        this.cache = new LinkCache(maxSize, initialSize, loadFactor);
    }

    @Override
    public SourceKind getType() {
        return SourceKind.AUTHOR;
    }

    @Override
    protected float getThreshold() {
        return threshold;
    }

    @Override
    protected boolean isEnabled() {
        return true;
    }

    @Override
    public LinkSource createSource(NodeInfo commit, int offset) {
        // Either value may be null and ShelfLinkSource receives them as they are; for example, an
        // author with only an email and a null committer still yields a source.
        ShelfInfo givenData = toAuthor(commit.getAuthor());
        ShelfInfo restData = toAuthor(commit.getCommitter());

        if (givenData != null ||
            restData != null) {

            return new ShelfLinkSource(
                this, givenData, restData);
        } else {
            return null;
        }
    }

    private ShelfInfo toAuthor(PersonIdent person) {
        ShelfInfo auth = null;
        // A PersonIdent with just a name or just an email still counts; only a null identity, or
        // one lacking both, is dropped.
        if (hasNameOrEmail(person)) {
            auth = new ShelfInfo(person.getName(), person.getEmailAddress());
            // Interning returns the cached equal instance when one exists, so later commits by the
            // same person share it.
            auth = cache.intern(auth);
        }
        return auth;
    }
    private static boolean hasNameOrEmail(final PersonIdent p) {
        if (p == null)
            return false;
        final boolean name = p.getName() != null;
        final boolean email = p.getEmailAddress() != null;
        return name || email;
    }

}
