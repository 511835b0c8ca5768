/*
 * Base for hooks that stop when the error report has the Subversion side closed. verifyReport
 * throws an ErrorReportException that carries the repository root and the report, and
 * AbstractHook.execute sends that exception to reportError.
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.process.CommandDescriptor;
import org.tmatesoft.translator.process.DefaultProcessEnvironment;
import org.tmatesoft.translator.util.ErrorReportException;
import org.tmatesoft.translator.util.InstallationReport;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class ReportCheckingHook extends AbstractHook {

  protected ReportCheckingHook(DefaultProcessEnvironment environment, CommandDescriptor descriptor) {
    super(environment, descriptor);
  }

  @Override
  protected void verifyReport(InstallationReport report) throws TranslatorException {
    // A report whose Git side alone is closed passes this check.
    if (!report.isSvnEnabled()) {
      throw new ErrorReportException(getRepositoryRoot(), report);
    }
  }
}
