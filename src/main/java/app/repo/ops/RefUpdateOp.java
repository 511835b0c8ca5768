/*
 * Changes Git refs through JGit and applies a revision target to a branch. updateRef2 is the core:
 * a null new id deletes the ref, otherwise the ref is force-updated, and unexpected results become
 * a RepoException. applyTreeWithCallback first resolves the branch to its full ref. When HEAD
 * points to that branch and the trees differ, it resets the index through FetchOptions before
 * moving the branch. As an operation, prepare requires a ref and execute runs updateRef2 with the
 * flag off.
 */
package app.repo.ops;

import app.soldevel.BranchResolver;
import app.soldevel.Check;
import app.soldevel.RepoContext;
import app.soldevel.RevisionTarget;
import app.errors.RepoException;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;

public class RefUpdateOp extends AbstractOperation {
    private final BranchName ref;
    private final ObjectRef newId;

    public static void deleteRef( RepoContext c, BranchName ref ) throws RepoException {
        updateRef2( c, ref, null, true );
    }

    public static void updateRef2( RepoContext c, BranchName ref, ObjectRef newId, boolean force )
            throws RepoException
    {
        try {
            Repository repo = c.getRepository();
            // The boolean goes to JGit's updateRef as its detach flag: with true, a symbolic ref
            // such as HEAD is overwritten itself instead of the branch it points to.
            RefUpdate u = repo.updateRef( ref.getName(), force );

            ObjectId newObjId = newId == null ? null : newId.getObjectId();
            RefUpdate.Result r;
            // A null new id, passed directly or through deleteRef, deletes the ref instead of
            // updating it.
            if ( newObjId == null ) {
                u.setForceUpdate( true );
                r = u.delete();
            } else {
                u.setNewObjectId( newObjId );
                // forceUpdate is used in every non-delete case, so the boolean parameter controls
                // detaching, not fast-forward checks.
                r = u.forceUpdate();
            }
            // Any other result, such as a rejection or lock failure, is raised as an IOException
            // and wrapped below, so a failed update does not pass silently.
            switch (r) {
            case NEW:
            case FORCED:
            case FAST_FORWARD:
            case NO_CHANGE:
                break;
            default:
                throw new IOException( "Could not update '" + ref + "' to " + newId );
            }

        } catch ( IOException e ) {
            throw RepoException.wrap( e );
        }
    }

    public static void switchHead( RepoContext c, BranchName branch ) throws RepoException {
        // HEAD becomes a symbolic link to branch rather than being moved to a commit.
        linkRef( c, BranchName.HEAD, branch );
    }

    public static void applyTree( RepoContext c,
                                  BranchName branch,
                                  RevisionTarget rev )
            throws RepoException
    {
        // A commit target moves the branch without detaching; a tree target is resolved through
        // resolveBranch and applied again; any other target is unsupported.
        if ( rev.isCommit() ) {
            updateRef2( c, branch, rev.getCommit(), false );
        } else if ( rev.isTree() ) {
            applyTree( c, branch, c.resolveBranch( rev.getTree() ) );
        } else {
            throw new UnsupportedOperationException( );
        }
    }

    public static void applyTreeWithCallback( RepoContext c,
                                              BranchName branch,
                                              RevisionTarget tree,
                                              FetchOptions fo )
            throws RepoException
    {
        // The branch is replaced by the full name of the ref it resolves to, or kept as given when
        // no ref is found, so isCurrent and applyTree work on the same name.
        syncAndApply( c, resolveRef( c, branch ), tree, fo );
    }

    public RefUpdateOp( RepoContext r, BranchName ref, ObjectRef newId ) {
        super( r );
        this.ref = ref;
        this.newId = newId;
    }

    @Override
    public void execute( ProgressMonitor m ) throws RepoException {
        // The flag is false here, so a symbolic ref is updated through its target.
        updateRef2( repo, ref, newId, false );
    }

    @Override
    protected void prepare() {
        Check.check( ref != null );
    }

    private static void syncAndApply( RepoContext c,
                                      BranchName branch,
                                      RevisionTarget tree,
                                      FetchOptions fo )
            throws RepoException
    {

        // The index work runs first, while the branch is still at its old commit, and only then is
        // the branch moved to the target.
        applyIfChanged( c, branch, tree, fo );
        applyTree( c, branch, tree );

    }

    private static BranchName resolveRef( RepoContext c, BranchName branch ) throws RepoException {
        Ref fullRef = findRef( c.getRepository(), branch );
        return fullRef == null ? branch : RefNames.of( fullRef.getName() ).toRef();
    }

    private static void applyIfChanged( RepoContext c,
                                        BranchName branch,
                                        RevisionTarget tree,
                                        FetchOptions fo )
            throws RepoException
    {
        // Nothing is done unless HEAD resolves to the same ref as the branch.
        if ( !isCurrent( c, branch ) ) return;

        ObjectRef headCommit = c.findBlob( BranchName.HEAD );
        // When HEAD's commit and the target resolve to the same revision, there is nothing to
        // reset.
        if ( sameTree( c, new RevisionTarget( headCommit ), tree ) )
            return;

        fo.initialize( c );

        // HEAD's target is captured before moveHead changes HEAD, so it can be restored after the
        // reset.
        RevisionTarget headTree = c.resolveBranchAlias( BranchName.HEAD );
        // moveHead passes true, so HEAD itself is overwritten and detached at its current commit
        // instead of moving the branch it linked to.
        moveHead( c, headCommit );
        applyWith( c, tree, fo );
        // HEAD, now detached, is set back to the target captured before the reset.
        applyHead( c, headTree );
    }

    private static boolean sameTree( RepoContext c,
                                     RevisionTarget a,
                                     RevisionTarget b )
            throws RepoException
    {
        return BranchResolver.resolveRevision( c, a )
                .equals( BranchResolver.resolveRevision( c, b ) );
    }

    private static void moveHead( RepoContext c, ObjectRef commit ) throws RepoException {
        updateRef2( c, BranchName.HEAD, commit, true );
    }

    private static void applyHead( RepoContext c, RevisionTarget headTree  ) throws RepoException {
        applyTree( c, BranchName.HEAD, headTree );
    }

    private static void applyWith( RepoContext c, RevisionTarget tree, FetchOptions fo )
            throws RepoException
    {
        fo.resetIndex( c, tree, true );
    }

    private static boolean isCurrent( RepoContext c, BranchName branch ) throws RepoException {
        Repository repo = c.getRepository();
        Ref ref = findRef( repo, branch );
        Ref head = findRef( repo, BranchName.HEAD );
        // Both sides are leaves from findRef, so when HEAD links to the branch, both resolve to
        // that branch's ref.
        return head.equals( ref );
    }

    private static Ref findRef( Repository repo, BranchName r ) throws RepoException {
        Ref resolved;
        try {
            resolved = repo.getRef( r.getName() );
        } catch ( IOException e ) {
            throw RepoException.wrap( e );
        }
        // getLeaf follows symbolic refs to the final ref; null means the name was not found.
        return resolved == null ? null : resolved.getLeaf();
    }

    private static void linkRef( RepoContext ctx,
                                 BranchName ref,
                                 BranchName newTarget )
            throws RepoException
    {
        try {

            // This is an identity comparison, so only the very same instance is skipped, for
            // example switchHead called with BranchName.HEAD.
            if ( newTarget == ref ) {
                // noop
                return;
            }

            Repository jgitRepo = ctx.getRepository();
            RefUpdate u = jgitRepo.updateRef( ref.getName() );

            // link makes ref symbolic, pointing at newTarget's name, rather than storing an object
            // id.
            RefUpdate.Result r = u.link( newTarget.getName() );
            switch (r) {
            case NEW:
            case FORCED:
            case FAST_FORWARD:
            case NO_CHANGE:
                break;
            default:
                throw new IOException( "Could not update HEAD to " + newTarget );
            }

        } catch ( IOException e ) {
            throw RepoException.wrap( e );
        }
    }
}
