package org.tmatesoft.translator.suggest;

import java.util.LinkedHashMap;

class LinkCache {

    private final LinkedHashMap cache;

    /**
     * The map is access-ordered, so lookups refresh an entry and the least recently used one is
     * dropped once maxSize is exceeded.
     */
    LinkCache(int initialSize, int maxSize, float loadFactor) {
        cache = new LruLinkMap(this, initialSize, loadFactor, true, maxSize);
    }

    // Returns the cached instance equal to the given one, caching it if absent.
    final ShelfInfo intern(ShelfInfo info) {
        ShelfInfo existing = (ShelfInfo) cache.get(info);
        if (existing == null) {
            cache.put(info, info);
            existing = info;
        }
        return existing;
    }

}
