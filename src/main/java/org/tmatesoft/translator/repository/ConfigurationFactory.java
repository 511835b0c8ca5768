package org.tmatesoft.translator.repository;

import java.io.File;

import org.tmatesoft.translator.sync.Configuration;

/**
 * Builds a Configuration for a path without probing it. DEFAULT lays the path out as
 * RepositoryLocator does, only made absolute (nothing is resolved, nothing can fail), so a
 * caller whose lookup failed still gets the files' places.
 */
public abstract class ConfigurationFactory {

    public static final ConfigurationFactory DEFAULT = new ConfigurationFactory() {
        @Override
        public Configuration create(File path) {
            // Nothing is checked here, so a path that does not exist still yields a configuration.
            return RepositoryLocator.forAbsoluteFile(path);
        }
    };

    /**
     * Callers rely on DEFAULT never failing; other implementations should keep that.
     */
    public abstract Configuration create(File path);
}
