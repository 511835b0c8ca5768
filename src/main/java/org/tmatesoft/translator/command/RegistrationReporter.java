/*
 * Prints the console output of unregistering a repository. onBegin prints the product version, and
 * onProgress prints the registration details followed by the unregistered banner. onFinish prints
 * the red failure banner, and onEnd prints nothing. The done and skipped counts given to
 * onProgress are never printed.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.process.ConsoleReporter;

public class RegistrationReporter implements ProgressListener {

    private final ConsoleReporter process;

    public RegistrationReporter(ConsoleReporter process) {
        this.process = process;
    }

    public void onBegin() {
        process.printVersion();
    }

    public void onProgress(LicenseRequest request, int done, int skipped) {
        process.printBlankLine();
        process.printLine("Registration information:");

        process.printBlankLine();

        String name = request.getName();
        // The name and purchase ID lines appear only when set, so a key with neither shows just
        // the header and the banner.
        if (name != null) {
            process.printLine("    Registered by: %s", name);
        }

        String purchaseId = request.getPurchaseId();
        if (purchaseId != null) {
            process.printLine("    Purchase ID:   %s", purchaseId);
        }

        process.printBlankLine();
        process.printLine("REPOSITORY UNREGISTERED");
    }

    public void onEnd() {
        // no-op
    }

    public void onFinish() {
        process.printBlankLine();
        process.printRedLine("FAILED TO UNREGISTER REPOSITORY");
        process.printBlankLine();
    }
}
