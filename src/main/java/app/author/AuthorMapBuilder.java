/*
 * Collects mapping entries in insertion order, together with an optional fallback, and wraps them
 * in an AuthorMap.
 */
package app.author;

import java.util.ArrayList;
import java.util.List;

/**
 * Собирает таблицу соответствия имен пользователей
 */
public class AuthorMapBuilder {
    private final List entries = new ArrayList();
    private LogOptions fallback = null;

    public AuthorMapBuilder setFallback(LogOptions fallback) {
        this.fallback = fallback;
        return this;
    }

    public AuthorMapBuilder addEntry(String name, String cname, String cemail) {
        AuthorMapping entry = new AuthorMapping(name, cname, cemail);
        entries.add(entry);
        return this;
    }

    /**
     * The map receives this builder's own list, so entries added after build also appear in maps
     * already built.
     */
    public AuthorMap build() {
        return new AuthorMap(entries, fallback);
    }
}
