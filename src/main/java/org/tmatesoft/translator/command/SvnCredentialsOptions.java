package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.process.CommandOption;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Subversion credential options from the command line.
 */
public class SvnCredentialsOptions extends AbstractCommandOptions implements CredentialsProvider {

    public static final CommandOption USERNAME_OPTION = CommandOption.create("username", null, true, true);
    public static final CommandOption PASSWORD_OPTION = CommandOption.create("password", null, true, true);
    public static final CommandOption NON_INTERACTIVE_OPTION = CommandOption.create("non-interactive", null, false, true);
    public static final CommandOption TRUST_SERVER_CERT_OPTION = CommandOption.create("trust-server-cert", null, false, true);
    public static final CommandOption PRIVATE_KEY_OPTION = CommandOption.create("private-key", null, true, true);
    public static final CommandOption PRIVATE_KEY_PASSPHRASE_OPTION = CommandOption.create("private-key-passphrase", null, true, true);

    public SvnCredentialsOptions(ProcessDescriptor descriptor) throws TranslatorException {
        super(descriptor);
    }

    @Override
    protected CommandOption createOption(String name, boolean visible) {
        return newOption(name, visible, SubversionOptions.DEFAULT.getOptionGroup());
    }

    @Override
    protected void validate() throws CommandException {
        super.validate();

        // Trusting the server certificate is accepted only with non-interactive mode; otherwise
        // validation throws.
        if (isTrustServerCert() && !isNonInteractive()) {
            throw CommandException.create("Option %s requires %s", TRUST_SERVER_CERT_OPTION.getName(), NON_INTERACTIVE_OPTION.getName());
        }
    }

    public String getUsername() {
        return getValue(USERNAME_OPTION);
    }

    public String getPassword() {
        return getValue(PASSWORD_OPTION);
    }

    public boolean isNonInteractive() {
        return isEnabled(NON_INTERACTIVE_OPTION);
    }

    public boolean isTrustServerCert() {
        return isEnabled(TRUST_SERVER_CERT_OPTION);
    }

    /**
     * Returns null when the option is absent; the path is not checked for existence.
     */
    public File getPrivateKeyFile() {
        final String path = getValue(PRIVATE_KEY_OPTION);
        if (path == null) {
            return null;
        }
        return new File(path);
    }

    public String getPrivateKeyPassphrase() {
        return getValue(PRIVATE_KEY_PASSPHRASE_OPTION);
    }
}
