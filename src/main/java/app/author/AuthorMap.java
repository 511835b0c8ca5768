/*
 * Resolves author identities in two directions: getName maps a commit identity to a user name by
 * matching its email, and getIdent maps a user name to a full identity. Both scan the entry list
 * in order. When nothing matches, they pass the request to the optional fallback LogOptions, or
 * return null if there is none.
 */
package app.author;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

public class AuthorMap implements LogOptions, Iterable {
    private final List entries;
    private final LogOptions fallback;

    /**
     * The list is stored as given, not copied. Each element must be an AuthorMapping, because both
     * lookups cast every element they visit.
     */
    AuthorMap(List entries, LogOptions fallback) {
        this.entries = entries;
        this.fallback = fallback;
    }

    public String getName(PersonIdent ident) {
        AuthorMapping entry = findByEmail(ident.getEmailAddress());
        return entry == null ? fallbackName(ident) : entry.getName();
    }

    public PersonIdent getIdent(String name, String uuid, Date timestamp) {
        // A null name is looked up as the empty string, so matchesName never receives null. The
        // fallback still receives the original null.
        AuthorMapping entry = findByName(name == null ? "" : name);
        // Mapped identities always use the UTC time zone, whatever zone the caller's timestamp was
        // taken in.
        return entry == null ? fallbackIdent(name, uuid, timestamp) : new PersonIdent(entry.getCanonicalName(), entry.getEmail(), timestamp, TimeZone.getTimeZone("UTC"));
    }

    public Iterator iterator() {
        return entries.iterator();
    }

    private LogOptions getFallback() {
        return fallback;
    }

    private boolean hasFallback() {
        return getFallback() != null;
    }

    private String fallbackName(PersonIdent ident) {
        if (!hasFallback())
            return null;
        else
            return getFallback().getName(ident);
    }

    private PersonIdent fallbackIdent(String author, String uuid, Date timestamp) {
        if (!hasFallback())
            return null;
        else
            return getFallback().getIdent(author, uuid, timestamp);
    }

    private AuthorMapping findByEmail(String email) {
        // Linear scan that returns the first match. With duplicate emails (and likewise duplicate
        // names below), the entry added earliest wins.
        for (Iterator it = entries.iterator(); it.hasNext();) {
            AuthorMapping entry2 = (AuthorMapping) it.next();
            if (entry2.matchesEmail(email))
                return entry2;
        }

        return null;
    }

    private AuthorMapping findByName(String name) {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            AuthorMapping entry2 = (AuthorMapping) it.next();
            if (entry2.matchesName(name))
                return entry2;
        }

        return null;
    }
}
