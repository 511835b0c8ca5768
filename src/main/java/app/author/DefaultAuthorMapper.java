/*
 * Fallback mapper that passes names through unchanged and builds identities from the author and
 * uuid alone.
 */
package app.author;

import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;

class DefaultAuthorMapper implements LogOptions {
    public String getName(PersonIdent ident) {
        return ident.getName();
    }

    public PersonIdent getIdent(String author, String uuid, Date timestamp) {
        if (author == null)
            author = "(no author)";
        // Example: author "bob" with uuid "u1" gives the identity bob <bob@u1> in UTC.
        return new PersonIdent(author, author + "@" + uuid, timestamp, TimeZone.getTimeZone("UTC"));
    }
}
