/*
 * Computes properties for a target path by starting from the record's existing properties and
 * applying pattern mappings on top. Mappings are checked in the order they were added, and each
 * match puts its value under its name, so a later match for the same name wins. EMPTY has no
 * mappings, and DEFAULT2 sets svn:eol-style to native for paths matching "*".
 */
package app.svn.autoprops;

import app.attributes.IgnorePattern;
import app.soldevel.RepoContext;
import app.repo.ops.SubmoduleRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class ChangeListener implements PropertyComputer
{
    public final static ChangeListener EMPTY = new ChangeListener();


    public final static ChangeListener DEFAULT2 = new ChangeListener();
    static
    {
        DEFAULT2.addMapping(new IgnorePattern("*"), "svn:eol-style", SVNPropertyValue.create("native"));
    }


    private final List mappings = new ArrayList();


    public Map collectProperties(RepoContext file, String target, SubmoduleRecord baton)
    {
        // With no mappings, the record's map is returned as is rather than copied.
        if (mappings.size() == 0)
        {
            return baton.getProperties();
        }

        Map result = new HashMap();
        result.putAll(baton.getProperties());

        for (Object o : mappings)
        {
            AutoProperty map = (AutoProperty)o;
            if (map.getMatcher().matchesPath(target))
            {
                result.put(map.getName(), map.getValue());
            }
        }

        return result;
    }


    /**
     * Returns the live list, so additions made through it, or through addMapping on the shared
     * statics, change every later result.
     */
    public List getMappings()
    {
        return mappings;
    }


    public void addMapping(IgnorePattern pattern, String key, SVNPropertyValue value)
    {
        mappings.add(new AutoProperty(pattern, key, value));
    }




}
