/*
 * Builds Git author identities from SVN user names: getIdent derives an email with toEmailAddress,
 * trims the name or substitutes "(no author)" for a blank one, and stamps the change date in UTC.
 */
package org.tmatesoft.translator.sync;

import java.util.Date;
import java.util.TimeZone;

import app.author.LogOptions;
import org.eclipse.jgit.lib.PersonIdent;

/**
 * Maps SVN usernames to Git emails
 */
public class AuthorEmailMapper implements LogOptions {

    private final String domain;

    public AuthorEmailMapper() {
        this(null);
    }

    /**
     * A null or blank domain makes every derived email the empty string.
     */
    public AuthorEmailMapper(String domain) {
        this.domain = domain;
    }

    private String getDomain() {
        return domain;
    }

    public String getName(PersonIdent author) {
        return author.getName();
    }

    public PersonIdent getIdent(String committer, String authorName, Date changeDate) {
        // The email is derived from the raw value before the name is replaced, so a blank
        // committer still gets the anonymous address when a domain is set.
        String email = toEmailAddress(committer);
        committer = committer == null || "".equals(committer.trim()) ? "(no author)" : committer.trim();
        return new PersonIdent(committer, email, changeDate, TimeZone.getTimeZone("UTC"));
    }

    private String toEmailAddress(String committer) {
        if (committer == null || "".equals(committer.trim())) {
            // no user name: use an anonymous address
            if (getDomain() != null && !"".equals(getDomain().trim())) {
                return "anonymous" + "@" + getDomain().trim();
            } else {
                return "";
            }
        }
        if (getDomain() != null && !"".equals(getDomain().trim())) {
            StringBuffer ema = new StringBuffer();
            // whitespace in the user name is replaced with dots
            ema.append(committer.trim().replaceAll("\\s+", "\\.").toLowerCase());
            ema.append("@");
            ema.append(getDomain());
            return ema.toString();
        } else {
            return "";
        }
    }
}
