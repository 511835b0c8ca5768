/*
 * Holds, in final fields, a path pattern, a property name and a property value. ChangeListener
 * puts the value under that name for each target path the pattern matches.
 */
package app.svn.autoprops;

import app.attributes.IgnorePattern;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class AutoProperty
{
    private final IgnorePattern matcher;
    private final String name;
    private final SVNPropertyValue value;


    public AutoProperty(IgnorePattern matcher, String name, SVNPropertyValue value)
    {
        this.matcher = matcher;
        this.name = name;
        this.value = value;
    }


    public IgnorePattern getMatcher()
    {
        return matcher;
    }


    public String getName()
    {
        return name;
    }


    public SVNPropertyValue getValue()
    {
        return value;
    }
}
