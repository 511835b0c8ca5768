/*
 * Mapper that resolves nothing: both lookups always return null, so callers see every author as
 * unmapped.
 */
package app.author;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

class NullAuthorMapper implements LogOptions {
    public String getName(PersonIdent ident) {
        return null;
    }

    public PersonIdent getIdent(String name, String email, Date timestamp) {
        return null;
    }
}
