/*
 * Builds git svn clone of a repository URL into the command's directory, with an optional
 * --stdlayout and an optional revision range.
 */
package git.command;

import app.repo.ops.SvnUrl;

import java.io.File;

public class SvnClone extends SvnCommand {
    private SvnUrl repoUrl;
    private boolean standardLayout;
    private long revisionStart;
    private long revisionEnd;

    public SvnClone(GitRunner runner, File directory, SvnUrl repoUrl) {
        super(runner, directory, "clone");
        this.repoUrl = repoUrl;
        // -1 means unset for either end, so a new clone passes no -r.
        setRevisionStart(-1L);
        setRevisionEnd(-1L);
    }

    @Override
    protected Arguments addSvnArgs(Arguments args) {
        args.add(repoUrl.toString());
        // The File's toString is used as given, unlike Clone, which passes the absolute path.
        args.add(getDirectory().toString());
        if (standardLayout)
            args.add("--stdlayout");
        // An unset start becomes 1 and an unset end becomes HEAD. Example: start 100 and end -1
        // give -r 100:HEAD; start -1 and end 200 give -r 1:200.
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

    public SvnClone setRevisionEnd(long revisionEnd) {
        this.revisionEnd = revisionEnd;
        return this;
    }

    public SvnClone setRevisionStart(long revisionStart) {
        this.revisionStart = revisionStart;
        return this;
    }

    public SvnClone setStandardLayout(boolean standardLayout) {
        this.standardLayout = standardLayout;
        return this;
    }
}
