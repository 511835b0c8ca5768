/*
 * Adapts a SubmoduleInitializer to SubmoduleReinitHandler. The progress monitor and ref fixed at
 * construction are passed to reinitialize together with each status, external definition and URL
 * it receives.
 */
package app.repo.ops;

import app.soldevel.Check;
import app.soldevel.ExternalDefinition;
import app.soldevel.RefName;
import app.errors.RepoException;

class OperationHandlerImpl implements SubmoduleReinitHandler {
    OperationHandlerImpl( SubmoduleInitializer h, ProgressMonitor c, RefName ref ) {
        handler = h;
        context = c;
        this.ref = ref;
    }

    @Override
    public void handle( SubmoduleStatus status, ExternalDefinition def, SvnUrl url ) throws RepoException {
        // Only status is checked for null; def and url are passed on as given.
        Check.requireNonNull( status );
        handler.reinitialize( status, def, context, ref, url );
    }

    final SubmoduleInitializer handler;
    final ProgressMonitor context;
    final RefName ref;
}
