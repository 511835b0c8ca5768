/*
 * A LinkedHashMap capped at maxSize entries.
 */
package org.tmatesoft.translator.suggest;

import java.util.LinkedHashMap;
import java.util.Map;

class LruLinkMap extends LinkedHashMap {

    final int maxSize;
    final LinkCache owner;

    LruLinkMap(LinkCache owner, int initialSize, float loadFactor,
               boolean accessOrder, int maxSize) {
        super(initialSize, loadFactor, accessOrder);
        this.owner = owner;
        this.maxSize = maxSize;
    }

    /**
     * Runs after each insert; once the size exceeds maxSize, the eldest entry is dropped, which is
     * the least recently accessed one when accessOrder is true.
     */
    protected boolean removeEldestEntry(Map.Entry entry) {
        return size() > maxSize;
    }

}
