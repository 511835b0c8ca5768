package org.tmatesoft.translator.suggest;

import app.repo.core.api.history.log.LogOptions;

import org.eclipse.jgit.lib.PersonIdent;
import org.tmatesoft.translator.hint.CommitInfo;
import org.tmatesoft.translator.hint.HintType;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * Provider for hints based on the commit author and committer.
 */
public class AuthorHintProvider extends CommitHintProvider {

    /**
     * Sizing for the intern cache that shares equal Author instances between hints.
     */
    private static final int maxSize = 64;
    private static final int initialSize = 1<<12;
    private static final float loadFactor = 0.75f;
    private final InternCache cache;
    private static final float threshold = 0.75f;

    final LogOptions repository;

    public AuthorHintProvider(LogOptions repository, RepositoryContext context) {
        super(context);
        this.repository = repository;
        this.cache = new InternCache(maxSize, initialSize, loadFactor);
    }

    @Override
    public HintType getType() {
        return HintType.AUTHOR;
    }

    @Override
    protected float getWeight() {
        return threshold;
    }

    @Override
    protected boolean isIdentityBased() {
        return true;
    }

    @Override
    public CommitHint createHint(CommitInfo commit, int offset) {
        Author givenData = toAuthor(commit.getAuthor());
        Author restData = toAuthor(commit.getCommitter());

        // A hint is made if either the author or the committer is known; the other side may be
        // null.
        if (givenData != null ||
            restData != null) {

            return new AuthorHint(
                this, givenData, restData);
        } else {
            return null;
        }
    }

    private Author toAuthor(PersonIdent person) {
        Author auth = null;
        // An identity counts if it has a name or an email; only non-null identities are built and
        // interned.
        if (hasNameOrEmail(person)) {
            auth = new Author(person.getName(), person.getEmailAddress());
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
