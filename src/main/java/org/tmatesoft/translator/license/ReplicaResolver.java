/*
 * Maps names and author keys to files under the base directory of a file-scheme Registration, and
 * opens those files as RepositoryConfig2 or RepositoryLicense objects with the shared Environment.
 * The factory rejects any other scheme. The merge hooks do nothing, and canMerge always answers
 * false.
 */
package org.tmatesoft.translator.license;

import java.io.File;

import org.tmatesoft.translator.config.RepositoryConfig2;
import org.tmatesoft.translator.sync.Author;
import org.tmatesoft.translator.util.Environment;
import org.tmatesoft.translator.util.TranslatorException;

public class ReplicaResolver {
    private final Environment registry;
    private final Registration baseRegistry;

    public static ReplicaResolver open(Environment registry, Registration baseRegistry) throws TranslatorException {
        // Only FILE_SCHEME is accepted because getBaseDirectory treats the registration location
        // as a local path.
        if (!Registration.FILE_SCHEME.equals(baseRegistry.getScheme())) {
            throw TranslatorException.createFormatted("Invalid registry scheme provided '%s'", baseRegistry.getScheme());
        }
        return new ReplicaResolver(registry, baseRegistry);
    }


    private ReplicaResolver(Environment registry, Registration baseRegistry) {
        this.registry = registry;
        this.baseRegistry = baseRegistry;
    }

    public Registration getRegistry() {
        return baseRegistry;
    }


    private File getBaseDirectory() {
        return new File(baseRegistry.getLocation()).getAbsoluteFile();
    }

    private File getRepositoryDir(Author author) {
        File file = getBaseDirectory();
        // The directory name is author.toString(), the same string RepositoryLicense uses for its
        // repository subsections.
        return new File(file, author.toString());
    }

    public RepositoryConfig2 loadRepository(Author author) {
        File file = getRepositoryDir(author);
        return RepositoryConfig2.forFile(registry, file);
    }

    private File resolveFile(String name) {
        return new File(getBaseDirectory(), name);
    }

    public RepositoryLicense loadRegistration(String name) {
        File file = resolveFile(name);
        // The name serves both as the file name and as the license name that RepositoryLicense
        // uses for per-repository lookups.
        return RepositoryLicense.create(registry, file, name);
    }

    public void onMerge(RepositoryConfig2 first, RepositoryConfig2 second, RepositoryLicense license) {
        return;
    }

    public boolean canMerge(RepositoryConfig2 first, RepositoryConfig2 second, RepositoryLicense license) {
        return false;
    }
}
