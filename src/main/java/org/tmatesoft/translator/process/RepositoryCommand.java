/*
 * Base for commands that work on a repository. The subclass supplies the Configuration through
 * createRepository, and the RepositoryConfig is loaded from it when first needed. Both are created
 * lazily and cached for the life of the command, so later calls reuse the same objects.
 */
package org.tmatesoft.translator.process;

import java.io.File;

import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.daemon.SectionSettings;
import org.tmatesoft.translator.sync.Configuration;
import org.tmatesoft.translator.util.ConfigException;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class RepositoryCommand extends AbstractCommand {

    private Configuration repository;
    private RepositoryConfig repositoryContext;

    protected RepositoryCommand(ProcessEnvironment environment, CommandDescriptor commandDescriptor) {
        super(environment, commandDescriptor);
        repository = null;
        repositoryContext = null;
    }

    protected abstract Configuration createRepository() throws TranslatorException;

    /**
     * Loads the repository's configuration from its configuration files.
     */
    protected final RepositoryConfig toContext(Configuration repository) throws ConfigException {
        return ConfigLoader.load(repository);
    }

    /**
     * Null marks "not yet created", so if createRepository returns null, it is called again on the
     * next access.
     */
    public Configuration getRepository() throws TranslatorException {
        if (repository == null) {
            repository = createRepository();
        }
        return repository;
    }

    /**
     * Loads through getRepository, so asking for the context first also creates the repository; if
     * loading throws, the cache stays empty and the next call tries again.
     */
    public RepositoryConfig getRepositoryContext() throws TranslatorException {
        if (repositoryContext == null) {
            repositoryContext = toContext(getRepository());
        }
        return repositoryContext;
    }

    /**
     * Goes through getRepository, so the work directory comes from the cached configuration.
     */
    public File getRepositoryRoot() throws TranslatorException {
        return getRepository().getWorkDir();
    }

    public SectionSettings getRepositoryInfo() throws TranslatorException {
        return getRepositoryContext().getRepository();
    }

}
