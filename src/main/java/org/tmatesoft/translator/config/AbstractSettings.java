/*
 * Resolves setting keys for a settings object bound to a config file and a path: resolveOption
 * moves a key into one section's group and onto the path, and resolveFallbackOption does the same
 * with the optional fallback section.
 */
package org.tmatesoft.translator.config;

public abstract class AbstractSettings {
    /**
     * "dummy" is not registered in SectionKey, so forName builds a new key; it still equals any
     * other "dummy" key, since SectionKey compares by name.
     */
    protected static final SectionKey DUMMY_SECTION = SectionKey.forName("dummy");

    private ConfigFile repository;
    private SectionKey section;
    private SectionKey fallbackSection;
    private String path;

    public AbstractSettings(ConfigFile config, SectionKey section, SectionKey sourcePrefix, String path) {
        this.repository = config;
        this.section = sourcePrefix;
        this.fallbackSection = section;
        this.path = path;
    }

    protected ConfigFile getRepository() {
        return repository;
    }

    protected String getPath() {
        return path;
    }

    /**
     * Applies the group first and the path second, both on the returned copy chain, so the
     * caller's key is left as passed in.
     */
    public SettingKey resolveOption(SettingKey key) {
        SettingKey resolvedKey = key.withGroupName(section.getName());
        resolvedKey = resolvedKey.withSection(path);
        return resolvedKey;
    }

    /**
     * Returns null when no fallback section was given, so callers must null-check before using the
     * result.
     */
    protected SettingKey resolveFallbackOption(SettingKey key) {
        if (fallbackSection != null) {
            SettingKey resolvedKey = key.withGroupName(fallbackSection.getName());
            resolvedKey = resolvedKey.withSection(path);
            return resolvedKey;
        }
        return null;
    }
}
