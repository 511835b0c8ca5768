/*
 * Two-level map from a relative path to that path's map of property names and values. Inner maps
 * are created on first write. get hands out the live inner map, so changes through it affect this
 * instance.
 */
package app.git.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class PropertyMap {
    private final Map map;
    public static final PropertyMap EMPTY = new PropertyMap();

    public PropertyMap() {
        this.map = new HashMap();
    }

    public Set getPaths() {
        // The returned set is the HashMap's live key-set view; removing from it removes paths
        // here.
        return map.keySet();
    }

    public Map get(String relativePath) {
        return (Map) map.get(relativePath);
    }

    public Map getOrCreate(String relativePath) {
        Map paths = get(relativePath);
        if (paths == null) {
            paths = new HashMap();
            map.put(relativePath, paths);
        }
        return paths;
    }

    /**
     * Merges into the path's existing properties; values with the same name are overwritten.
     */
    public void putAll(String relativePath, Map values) {
        getOrCreate(relativePath).putAll(values);
    }

    public void put(String relativePath, String key, SVNPropertyValue value) {
        getOrCreate(relativePath).put(key, value);
    }

    public void remove(String relativePath, String key) {
        Map props = get(relativePath);
        if (props == null) {
            return;
        }
        props.remove(key);
    }

    public void removePath(String relativePath) {
        map.remove(relativePath);
    }


    public void merge(PropertyMap other) {
        // Copies at path level, so a path present in both maps takes the other map's inner map
        // whole. Example: {p: {a, b}} merged with {p: {c}} leaves p mapped to {c} only.
        map.putAll(other.map);
    }


    /**
     * Counts paths, not properties, so a path kept with an empty inner map makes this false.
     */
    public boolean isEmpty() {
        return map.size() == 0;
    }
}
