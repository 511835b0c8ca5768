/*
 * Lets SVNKit operations respond to cancellation from the app's ProgressMonitor. Each
 * checkCancelled call asks the monitor, and a CancelException it throws is rethrown as an
 * SVNCancelException that carries SVNErrorCode.CANCELLED and wraps the original exception.
 */
package app.soldevel;

import app.errors.CancelException;
import app.repo.ops.ProgressMonitor;

import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;

public class CancelAdapter implements ISVNCanceller {

    private final ProgressMonitor canceller;

    public CancelAdapter(ProgressMonitor canceller) {
        this.canceller = canceller;
    }

    @Override
    public void checkCancelled() throws SVNCancelException {
        try {
            canceller.checkCanceled();
        } catch (CancelException e) {
            SVNErrorMessage message = SVNErrorMessage.create(SVNErrorCode.CANCELLED, e);
            throw new SVNCancelException(message);
        }
    }
}
