/*
 * Builds git svn fetch, optionally limited to a revision range.
 */
package git.command;

import java.io.File;

public class SvnFetch extends SvnCommand {
    public SvnFetch(GitRunner runner, File directory) {
        super(runner, directory, "fetch");
        // -1 marks each end as unset, so a new fetch passes no -r.
        setRevisionEnd(-1L);
        setRevisionStart(-1L);
    }

    @Override
    protected Arguments addSvnArgs(Arguments args) {
        // Setting either end adds -r start:end, with 1 for a missing start and HEAD for a missing
        // end. Example: end 500 alone gives -r 1:500.
        if (revisionStart != -1L || revisionEnd != -1L) {
            args.add("-r");
            StringBuilder revString = new StringBuilder(revisionStart != -1L ?
                    String.valueOf(revisionStart) : "1");
            revString.append(":");
            revString.append(revisionEnd != -1L ?
                    String.valueOf(revisionEnd) : "HEAD");
            args.add(revString.toString());
        }
        return args;
    }

    public SvnFetch setRevisionStart(long revisionStart) {
        this.revisionStart = revisionStart;
        return this;
    }

    public SvnFetch setRevisionEnd(long revisionEnd) {
        this.revisionEnd = revisionEnd;
        return this;
    }

    private long revisionStart;
    private long revisionEnd;
}
