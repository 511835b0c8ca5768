/*
 * Combines EntryFilter and EntryLister; NONE answers both with empty lists.
 */
package app.svn.autoprops;

public interface AutoPropertySource extends EntryFilter, EntryLister
{
    AutoPropertySource NONE = new EmptyAutoPropertySource();
}
