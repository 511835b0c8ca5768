/*
 * Metadata for one commit task: revision and author rendered through supplied contexts, plus a
 * date.
 */
package org.tmatesoft.translator.command2;

import java.util.Date;

import app.author.LogOptions;
import org.tmatesoft.translator.sync.RepositoryContext;

public interface CommitInfo {

    public abstract String formatRevision(RepositoryContext repositoryContext);

    public abstract String formatAuthor(LogOptions authorInfo);

    public abstract Date getDate();
}
