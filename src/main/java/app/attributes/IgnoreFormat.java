package app.attributes;

/**
 * Selects the line and file types that the parser builds.
 */
public enum IgnoreFormat {
    GIT_IGNORE,
    GIT_ATTRIBUTES
    // covers .gitignore, .gitattributes
}
