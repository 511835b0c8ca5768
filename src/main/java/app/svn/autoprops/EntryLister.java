/*
 * Single-method contract taking a ChangeListener and returning an untyped List.
 */
package app.svn.autoprops;

import java.util.List;

public interface EntryLister
{
    List listEntries(ChangeListener entry);
}
