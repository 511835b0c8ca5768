/*
 * Describes the client state to SVNKit as one path, the root "", at revision 1 with infinite
 * depth, and then finishes the report.
 */
package app.repo.ops;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

class ReporterBaton implements ISVNReporterBaton {
    ReporterBaton( ReportSource s ) {
        target = s;
    }

    @Override
    public void report( ISVNReporter report ) throws SVNException {
        // startEmpty is true, so the path is reported as holding nothing and the server sends
        // everything below it; the lock token is null.
        report.setPath( "", null, 1L, SVNDepth.INFINITY, true );
        report.finishReport();
    }

    final ReportSource target;
}
