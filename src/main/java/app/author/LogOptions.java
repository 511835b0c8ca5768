/*
 * Defines the two-way author lookup used by AuthorMap and its fallbacks. It also provides two
 * shared ready-made mappers, DEFAULT and NONE.
 */
package app.author;

import java.util.Date;

import org.eclipse.jgit.lib.PersonIdent;

public interface LogOptions {
    public static final LogOptions DEFAULT = new DefaultAuthorMapper();
    public static final LogOptions NONE = new NullAuthorMapper();

    public abstract String getName(PersonIdent ident);

    public abstract PersonIdent getIdent(String author, String uuid, Date timestamp);
}
