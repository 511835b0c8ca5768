/*
 * Prints the outcome of a registration to the console as an execution listener. onBegin prints the
 * version, onProgress prints the license details followed by a success message, and onFinish
 * prints a failure banner; onEnd prints nothing. Optional license fields appear only when present,
 * and the numeric limits appear only when they are not negative.
 */
package org.tmatesoft.translator.command;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.ProductInfo;

public class RegistrationReport implements ExecutionListener {

  /**
   * Shared by every instance; it formats as full month name, two-digit day and four-digit year.
   */
  private static final DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");

  private final ConsoleReporter output;

  public RegistrationReport(ConsoleReporter output) {
    this.output = output;
  }

  public void onBegin() {
    output.printVersion();
  }

  public void onProgress(LicenseRequest form, int managedGitRepos, int maxRegistrations, int usedRegistrations) {
    output.printBlankLine();
    output.printLine("Registration information:");
    output.printBlankLine();

    String company = form.getName();
    if (company != null) {
      output.printLine("    Registered for:       %s", company);
    }

    String order = form.getPurchaseId();
    if (order != null) {
      output.printLine("    Purchase ID:          %s", order);
    }

    // A negative value suppresses the line, while zero is still printed.
    if (managedGitRepos >= 0) {
      output.printLine("    Committers Limit:     %s", managedGitRepos);
    }

    // Each date lookup may throw LicenseException, which is logged. Only that line is skipped, and
    // the rest of the report still prints.
    try {
      Date expirationDate = form.getExpirationDate();
      if (expirationDate != null) {
        output.printLine("    Expiration date:      %s", dateFormat.format(expirationDate));
      }
    } catch (LicenseException e) {
      ErrorLog.getInstance().logException(e);
    }

    try {
      Date upgradeDate = form.getFreeUpgradesUntil();
      if (upgradeDate != null) {
        output.printLine("    Free upgrades until:  %s", dateFormat.format(upgradeDate));
      }
    } catch (LicenseException e) {
      ErrorLog.getInstance().logException(e);
    }

    if (form.getSupportedVersions().isEapOnly()) {
      output.printLine("    Registration scope:   %s EAP builds.", ProductInfo.getInstance().getReadableName());
    }

    if (maxRegistrations >= 0) {
      // Clamped at zero so overuse never prints a negative count. Example: max 3 and used 5 give 0
      // and the "no longer be used" line; max 3 and used 1 give "2 more repositories (out of 3)".
      int regsLeft = Math.max(maxRegistrations - usedRegistrations, 0);

      output.printBlankLine();
      if (regsLeft == 0) {
        // Plural wording uses > 1, so a limit of exactly 1 reads "repository".
        output.printLine("    This key has been used to register %s %s; it may no longer be used.",
                maxRegistrations, maxRegistrations > 1 ? "repositories" : "repository");
      } else {
        output.printLine("    You may use this key to register %s more %s (out of %s).",
                regsLeft, regsLeft > 1 ? "repositories" : "repository", maxRegistrations);
      }
    }

    output.printBlankLine();
    output.printLine("REGISTRATION SUCCESSFUL");

    output.printBlankLine();
    output.printLine("Thank you for registering %s!", ProductInfo.getInstance().getReadableName());
    output.printLine("Visit http://www.%s/ in case you have any questions and for more information on %s.", ProductInfo.getInstance().getHost(), ProductInfo.getInstance().getReadableName());
  }

  public void onEnd() {
  }

  public void onFinish() {
    // The failure banner is indented, unlike the success lines in onProgress.
    output.printBlankLine();
    output.printIndentedLine("REGISTRATION FAILED");
    output.printBlankLine();
  }
}
