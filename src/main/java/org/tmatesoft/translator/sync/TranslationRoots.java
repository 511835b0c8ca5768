/*
 * Builds the list of translation roots for a repository URL. It walks the repository tree with a
 * DirectoryWalker that carries a PathClassifier visitor, then keeps the layouts the classifier
 * found. If none were found, it falls back to one root at the empty path whose trunk is "trunk".
 * Instances come only from load, which scans before returning, so getTranslationRoots never sees
 * an unset list on an instance load returns. pickShortName is a separate static helper that turns
 * a path into a name unique within a given set.
 */
package org.tmatesoft.translator.sync;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.repo.ops.SvnUrl;
import org.tmatesoft.translator.util.ConfigurationException;
import org.tmatesoft.translator.util.TranslatorException;

public class TranslationRoots {

    /**
     * Caps the numbered suffixes pickShortName tries at 1 through 100 before giving up.
     */
    private static final int MAX_SHORT_NAME_TRIES = 100;
    private static final String TRUNK = "trunk";
    private final static String BRANCHES = "branches";
    private final static String SHELVES = "shelves";
    private final static String TAGS = "tags";

    private final SvnUrl repository;
    /**
     * Raw list, assigned once by scanRoots during load.
     */
    private List translationRoots;

    public static TranslationRoots load(SvnUrl repository, CommandContext commandContext) throws TranslatorException {
        TranslationRoots roots = new TranslationRoots(repository);
        roots.scanRoots(commandContext);
        return roots;
    }

    private TranslationRoots(SvnUrl repository) {
        this.repository = repository;
    }

    public List getTranslationRoots() {
        return translationRoots;
    }

    /**
     * Derives a short name from the given path that is not yet in {@code names},
     * appending a number when the plain name is already taken.
     */
    public static String pickShortName(Set names, String name) throws TranslatorException {
        // Backslashes become forward slashes, then at most one leading and one trailing slash is
        // removed, so "\trunk\" becomes "trunk".
        String shortName = name.replace('\\', '/');
        if (shortName.startsWith("/")) {
            shortName = shortName.substring("/".length());
        }
        if (shortName.endsWith("/")) {
            shortName = shortName.substring(0, shortName.length() - "/".length());
        }

        // A path such as "/" trims down to an empty string and is named "default" instead.
        if ("".equals(shortName)) {
            shortName = "default";
        }
        if (!names.contains(shortName)) {
            return shortName;
        }
        // With names {"trunk", "trunk1"}, the loop returns "trunk2". Only when every suffix up to
        // 100 is taken does it throw.
        for (int j = 1; j <= MAX_SHORT_NAME_TRIES; ++j) {
            String s = shortName + j;
            if (!names.contains(s)) {
                return s;
            }
        }
        throw ConfigurationException.createFormatted("Unable to pick a short name for translation root '%s', all short names are occupied (there're too many Git repositories).", name);
    }

    private void scanRoots(CommandContext context) throws TranslatorException {
        PathClassifier classifier = new PathClassifier();
        DirectoryWalker walker = new DirectoryWalker(context);
        walker.addVisitor(classifier);
        walker.walk(repository);
        // Runs after the walk has visited the whole tree, so the classifier's layouts are final
        // here.
        translationRoots = rootsOrTrunk(classifier);
    }

    private List rootsOrTrunk(PathClassifier classifier) {
        if (classifier.getLayouts().size() == 0) {
            // Immutable single-element list, so callers must not try to add roots to the fallback.
            return Collections.singletonList(new TranslationRoot("").setTrunk(TRUNK));
        }
        return classifier.getLayouts();
    }
}
