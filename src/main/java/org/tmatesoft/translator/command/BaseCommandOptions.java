/*
 * Holds the settings shared by command option objects: the repository context, an optional key
 * file, the registration key loaded from it, a limit and the process descriptor. Environment, root
 * directory and paths are not stored but read through the context on each call. setKeyFile must
 * come before loadRegistrationKey, which fills the registration key from that file.
 * permissionError builds its message from the key file, the process and the operating system.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.license.LicenseException;
import org.tmatesoft.translator.license.LicenseRequest;
import org.tmatesoft.translator.process.ProcessDescriptor;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.ProductInfo;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class BaseCommandOptions {

    private final AbstractRepository context;
    private File keyFile;
    private LicenseRequest registrationKey;
    /**
     * Starts at -1, set in the constructor, until setLimit changes it.
     */
    private int limit;
    private ProcessDescriptor process;

    public BaseCommandOptions(AbstractRepository context) {
        this.context = context;
        limit = -1;
    }

    public int getLimit() {
        return limit;
    }

    public BaseCommandOptions setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Returned by setKeyFile, setRegistrationKey, setProcess and loadRegistrationKey; setLimit
     * returns this instead.
     */
    protected abstract BaseCommandOptions self();

    public AbstractRepository getContext() {
        return context;
    }

    public Environment getSettings() {
        return context.getEnvironment();
    }

    public File getRepositoryRoot() {
        return context.getRootDirectory();
    }

    public Configuration getPaths() {
        return context.getPaths();
    }

    public File getKeyFile() {
        return keyFile;
    }

    public BaseCommandOptions setKeyFile(File keyFile) {
        this.keyFile = keyFile;
        return self();
    }

    public LicenseRequest getRegistrationKey() {
        return registrationKey;
    }

    public BaseCommandOptions setRegistrationKey(LicenseRequest registrationKey) {
        this.registrationKey = registrationKey;
        return self();
    }

    public ProcessDescriptor getProcess() {
        return process;
    }

    public BaseCommandOptions setProcess(ProcessDescriptor process) {
        this.process = process;
        return self();
    }

    /**
     * Does nothing when no key file is set. Otherwise a read failure is wrapped in a
     * ConfigurationException naming the file, and a null key or a key with no lid is rejected as
     * invalid. The stored registration key is replaced only by a loaded key that has a lid.
     */
    protected BaseCommandOptions loadRegistrationKey() throws TranslatorException {
        if (getKeyFile() != null) {
            LicenseRequest registrationKey;
            try {
                registrationKey = LicenseRequest.load(getKeyFile());
            } catch (LicenseException e) {
                throw ConfigurationException.create(e, "Failed to read a registration key from '%s'.", getKeyFile());
            }

            if (registrationKey == null) {
                throw ConfigurationException.createFormatted("Invalid registration key at '%s'.", getKeyFile());
            }
            if (registrationKey.getLid() == null) {
                throw ConfigurationException.createFormatted("Invalid registration key at '%s'.", getKeyFile());
            }
            setRegistrationKey(registrationKey);
        }
        return self();
    }

    /**
     * Builds the error and returns it without throwing. Example: with no key file and no process
     * it reads "Not enough permissions to process a registration key;" and then "Please retry as
     * system administrator." on the next line.
     */
    protected TranslatorException permissionError() {
        String name;
        if (getKeyFile() == null) {
            name = "a registration key";
        } else {
            name = "a registration key '" + getKeyFile() + "'";
        }
        String hint;
        // The sudo hint needs a process to name and is given only off Windows. It combines the
        // product script name with the process descriptor's string form.
        if (getProcess() != null && getSettings().getOperatingSystem() != OperatingSystem.WINDOWS) {
            hint = String.format("Type `sudo %s %s`", ProductInfo.getInstance().getScriptName(), getProcess());
        } else {
            hint = String.format("Please retry as system administrator.");
        }
        String options = getProcess() == null ? "process" : getProcess().getName();
        return ConfigurationException.createFormatted("Not enough permissions to %s %s;\n%s", options, name, hint);
    }
}
