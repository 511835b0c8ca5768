/*
 * Answers both calls with Collections.emptyList(), an immutable empty list, whatever
 * ChangeListener is passed; AutoPropertySource.NONE uses it.
 */
package app.svn.autoprops;

import java.util.Collections;
import java.util.List;

class EmptyAutoPropertySource implements AutoPropertySource
{
    public List filterEntries(ChangeListener entry)
    {
        return Collections.emptyList();
    }


    public List listEntries(ChangeListener entry)
    {
        return Collections.emptyList();
    }
}
