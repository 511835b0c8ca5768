/*
 * Writes a readable record of a Subversion log entry to the error log: revision, plus author and
 * date taken from revision properties, then the changed paths in sorted order with any copy
 * source, then the message.
 */
package org.tmatesoft.translator.sync;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNRevisionProperty;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.translator.logging.ErrorLog;

class LogEntryPrinter implements ISVNLogEntryHandler {
  public void handleLogEntry(SVNLogEntry logEntry) {
    if (logEntry == null) return;
    SVNProperties rprops = logEntry.getRevisionProperties();
    String author = rprops.getStringValue(SVNRevisionProperty.AUTHOR);
    String message = rprops.getStringValue(SVNRevisionProperty.LOG);

    String datestr = rprops.getStringValue(SVNRevisionProperty.DATE);
    SVNDate date = datestr == null ? null : SVNDate.parseDate(datestr);

    // Only revision 0 without a log message is skipped; revision 0 with a message is printed like
    // any other.
    if (message == null && logEntry.getRevision() == 0) {
      // do not display this artifical commit at r0
      return;
    }

    StringBuilder sbuilder = new StringBuilder();
    sbuilder.append("\n");

    // Missing properties print as '(no author)' and '(no date)'; a present date is parsed and then
    // reformatted for people.
    author = author == null ? "(no author)" : author;
    String datestamp = date == null ? "(no date)"
        : SVNDate.formatHumanDate(date, null);

    sbuilder.append("\n");
    sbuilder.append("r" + Long.toString(logEntry.getRevision()) + " | " + author
        + " | " + datestamp);
    sbuilder.append("\n");
    if (logEntry.getChangedPaths() != null) {
      Map cpaths = logEntry.getChangedPaths();
      // Copying into a TreeMap orders the paths by their string keys, e.g. '/a' before '/b',
      // whatever order the entry held them in.
      Map spaths = new TreeMap(cpaths);

      sbuilder.append("Changed paths:\n");
      for (Iterator changedPaths = spaths.entrySet().iterator(); changedPaths
          .hasNext();) {
        Map.Entry entry = (Map.Entry) changedPaths.next();
        String path = (String) entry.getKey();
        SVNLogEntryPath lep = (SVNLogEntryPath) entry.getValue();
        // Each line shows the change type and path, and a copied path adds '(from path:revision)'.
        sbuilder.append("   " + lep.getType() + " " + path);
        if (lep.getCopyPath() != null) {
          sbuilder.append(" (from " + lep.getCopyPath() + ":"
              + lep.getCopyRevision() + ")");
        }
        sbuilder.append("\n");
      }
    }
    // A null message is left out rather than printed as null.
    if (message != null) {
      sbuilder.append("\n" + message + "\n");
    }
    ErrorLog.getInstance().logInfo(sbuilder.toString());
  }
}
