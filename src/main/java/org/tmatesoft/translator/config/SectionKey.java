/*
 * Names configuration sections. A fixed set is registered in a static map while the class
 * initializes, and forName returns the registered instance for a known name. For an unknown name
 * forName builds a new, unregistered key each time. Keys compare and hash by name only, so two
 * keys for the same name are equal even when they are not the same instance.
 */
package org.tmatesoft.translator.config;

import java.util.HashMap;
import java.util.Map;

public class SectionKey {
    /**
     * Must be declared above the register calls: static fields initialize in order, and register
     * would meet a null map if this line moved below them.
     */
    private static final Map sections = new HashMap();

    /**
     * Unknown names are not added to the map, so repeated calls for one such name return distinct
     * but equal objects.
     */
    public static SectionKey forName(String sectionName) {
        SectionKey key = (SectionKey) sections.get(sectionName);
        if (key == null) {
            key = new SectionKey(sectionName, null);
        }
        return key;
    }

    public static final SectionKey CORE = register("core", null);
    public static final SectionKey SVN = register("svn", null);
    public static final SectionKey AUTH = register("auth", null);
    public static final SectionKey TRANSLATE = register("translate", null);
    public static final SectionKey GIT = register("git", null);
    public static final SectionKey DAEMON = register("daemon", null);
    public static final SectionKey HOOKS = register("hooks", null);
    public static final SectionKey TEST = register("test", null);
    public static final SectionKey REPOSITORY = register("repository", null);
    public static final SectionKey LICENSE = register("license", null);
    public static final SectionKey REGISTRY = register("registry", null);
    public static final SectionKey REPORT = register("report", null);
    public static final SectionKey INSTALLATION = register("installation", null);
    public static final SectionKey HEARTBEAT = register("heartbeat", null);

    /**
     * Registering a name a second time would replace the earlier map entry; descriptions are null
     * for every key registered here.
     */
    private static SectionKey register(String name, String description) {
        SectionKey key = new SectionKey(name, description);
        sections.put(key.getName(), key);
        return key;
    }

    private final String name;
    private final String description;

    private SectionKey(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The description is ignored, so keys with equal names are equal whatever their descriptions.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SectionKey other = (SectionKey) o;
        if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Prints the name in single quotes, followed by the description in parentheses when one is
     * set.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('\'').append(name).append('\'');
        if (description != null) {
            sb.append(' ');
            sb.append('(').append(description).append(')');
        }
        return sb.toString();
    }
}
