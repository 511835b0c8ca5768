/*
 * Abstract source of git commands. Subclasses decide how a command line runs and what its first
 * words are, while the final factory methods each create a new, unexecuted command object bound to
 * this runner for one directory. Callers configure the returned object through its setters and
 * then call execute.
 */
package git.command;

import app.soldevel.RevisionTarget;
import app.errors.RepoException;

import java.io.File;
import java.util.List;

public abstract class GitRunner {
    /**
     * Runs the full argument list in the given directory and returns the exit code with the
     * captured stdout and stderr. BaseCommand calls lastIndexOf on stderr when building an error,
     * so it must not be null.
     */
    public abstract CommandResult run(File file, List list)
            throws RepoException;

    /**
     * Each call needs a fresh object, because commands append their words to it after these
     * leading words.
     */
    public abstract Arguments newArgs();

    /**
     * A new CommandFactory is made on each call, holding only this runner.
     */
    public final CommandFactory getFactory() {
        return new CommandFactory(this);
    }

    /**
     * status has no class of its own: a StatusCommand with subcommand status adds no further
     * words.
     */
    public final StatusCommand status(File directory) {
        return new StatusCommand(this, directory, "status");
    }

    public final Rebase rebase(File directory) {
        return new Rebase(this, directory);
    }

    public final Reset reset(File directory, RevisionTarget ref) {
        return new Reset(this, directory, ref);
    }

    public final ReadTree readTree(File directory, RevisionTarget tree) {
        return new ReadTree(this, directory, tree);
    }

    public final DiffFiles diffFiles(File directory) {
        return new DiffFiles(this, directory);
    }

    public final DiffIndex diffIndex(File directory, RevisionTarget tree) {
        return new DiffIndex(this, directory, tree);
    }

    public final Merge merge(File directory) {
        return new Merge(this, directory);
    }

    public final Config config(File directory) {
        return new Config(this, directory);
    }

    public final Commit commit(File directory) {
        return new Commit(this, directory);
    }

    public final Move move(File directory) {
        return new Move(this, directory);
    }

    public final Add add(File directory) {
        return new Add(this, directory);
    }

    public final UpdateRef updateRef(File directory) {
        return new UpdateRef(this, directory);
    }

    public final FetchRefs fetch(File directory) {
        return new FetchRefs(this, directory);
    }

    public final Repack repack(File directory) {
        return new Repack(this, directory);
    }

    public final PackRefs packRefs(File directory) {
        return new PackRefs(this, directory);
    }

    public final UpdateIndex updateIndex(File directory) {
        return new UpdateIndex(this, directory);
    }

    public final Clone clone(File directory) {
        return new Clone(this, directory);
    }

    public final Push push(File directory) {
        return new Push(this, directory);
    }

    public final Pull pull(File directory) {
        return new Pull(this, directory);
    }

    /**
     * Each overload sets only one target; Checkout prefers the ref if both are set later.
     */
    public final Checkout checkout(File directory, RevisionTarget ref) {
        return new Checkout(this, directory).setRef(ref);
    }

    public final Checkout checkout(File directory, String branch) {
        return new Checkout(this, directory).setBranch(branch);
    }
}
