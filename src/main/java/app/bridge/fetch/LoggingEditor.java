/*
 * Wraps another DeltaEditor and writes one info line per call before forwarding that call
 * unchanged, returning the delegate's result where there is one. Each line holds a call label and
 * its arguments, as built by formatArgs. The branch callbacks use the labels addBranch,
 * openBranch, closeBranch and deleteBranch. Because logging comes first, a call that then fails in
 * the delegate still appears in the log.
 */
package app.bridge.fetch;

import app.soldevel.Logger;
import app.errors.CancelException;
import app.errors.RepoException;
import app.repo.ops.Branch;

import java.io.IOException;
import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class LoggingEditor implements DeltaEditor
{
    final DeltaEditor next;
    final Logger log;

    public LoggingEditor(DeltaEditor next, Logger log)
    {
        this.log = log;
        this.next = next;
    }


    
    
    public void beginNode(Branch branch, String copyFrom, long copyRev)
        throws RepoException {
        // The branch is printed through its toString, not quoted.
        logCall("addBranch", branch, copyFrom, copyRev);
        next.beginNode(branch, copyFrom, copyRev);
    }

    
    public void beginNodeRevision(Branch branch, long rev)
        throws RepoException, SVNException
    {
        logCall("openBranch", branch, rev);
        next.beginNodeRevision(branch, rev);
    }

    
    public void finishNode() throws RepoException
    {
        logCall("closeBranch");
        next.finishNode();
    }


    
    public void endNode(Branch branch) throws RepoException
    {
        // Logs only the label; the branch being deleted is not included in the line.
        logCall("deleteBranch");
        next.endNode(branch);
    }

    
    public void targetRevision(long rev)
        throws CancelException, SVNException
    {
        // The revision is a long, so it prints unquoted.
        logCall("targetRevision", rev);
        next.targetRevision(rev);
    }

    
    public void openRoot(long rev)
        throws RepoException, IOException, SVNException
    {
        logCall("openRoot", rev);
        next.openRoot(rev);
    }

    
    public void deleteEntry(String path, long rev)
        throws RepoException, IOException, SVNException
    {
        logCall("deleteEntry", path, rev);
        next.deleteEntry(path, rev);
    }

    
    public void absentDir(String path)
        throws RepoException, IOException, SVNException
    {
        logCall("absentDir", path);
        next.absentDir(path);
    }


    
    public void absentFile(final String path)
        throws RepoException, IOException, SVNException
    {
        logCall("absentFile", path);
        next.absentFile(path);
    }


    
    public void addDir(String path, String copyFrom, long copyRev)
        throws RepoException, IOException, SVNException
    {
        logCall("addDir", path, copyFrom, copyRev);
        next.addDir(path, copyFrom, copyRev);
    }


    
    public void openDir(String path, long rev)
        throws RepoException, IOException, SVNException
    {
        logCall("openDir", path, rev);
        next.openDir(path, rev);
    }


    
    public void changeDirProperty(String key, SVNPropertyValue value)
        throws RepoException, IOException, SVNException
    {
        // The SVNPropertyValue is printed with its toString, while the key is quoted as a String.
        logCall("changeDirProperty", key, value);
        next.changeDirProperty(key, value);
    }


    
    public void closeDir() throws RepoException, IOException, SVNException
    {
        logCall("closeDir");
        next.closeDir();
    }


    
    public void addFile(String path, String copyFrom, long copyRev)
        throws RepoException, IOException, SVNException
    {
        logCall("addFile", path, copyFrom, copyRev);
        next.addFile(path, copyFrom, copyRev);
    }


    
    public void openFile(String path, long rev)
        throws RepoException, IOException, SVNException
    {
        logCall("openFile", path, rev);
        next.openFile(path, rev);
    }


    
    public void changeFileProperty(String path, String key, SVNPropertyValue value)
        throws RepoException, IOException, SVNException
    {
        logCall("changeFileProperty", path, key, value);
        next.changeFileProperty(path, key, value);
    }


    
    public void closeFile(String path, String md5)
        throws RepoException, IOException, SVNException
    {
        logCall("closeFile", path, md5);
        next.closeFile(path, md5);
    }


    
    public SVNCommitInfo closeEdit() throws RepoException, IOException, SVNException
    {
        logCall("closeEdit");
        return next.closeEdit();
    }


    
    public void abortEdit() throws RepoException, IOException, SVNException
    {
        logCall("abortEdit");
        next.abortEdit();
    }


    
    public void applyTextDelta(String path, String checksum)
        throws RepoException, IOException, SVNException
    {
        logCall("applyTextDelta", path, checksum);
        next.applyTextDelta(path, checksum);
    }


    
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow)
        throws RepoException, IOException, SVNException
    {
        // Logs only the path; the diff window is passed on but not printed.
        logCall("textDeltaChunk", path);
        return next.textDeltaChunk(path, diffWindow);
    }


    
    public void textDeltaEnd(String path)
        throws RepoException, IOException, SVNException
    {
        logCall("textDeltaEnd", path);
        next.textDeltaEnd(path);
    }


    
    /**
     * The only call forwarded without a log line.
     */
    public void flush() throws RepoException
    {
        next.flush();
    }


    /**
     * The label comes first and is a String, so it is printed in quotes like any other string
     * argument.
     */
    private void logCall(Object ... args)
    {
        final String text = formatArgs(args);

        log.info(text);
    }


    /**
     * Strings are quoted, null prints as null, and anything else uses toString, each followed by a
     * space; for example ("openDir", "trunk", 5L) gives "openDir" "trunk" 5.
     */
    private static String formatArgs(Object[] args)
    {
        // A null or empty array yields an empty string, which also keeps deleteCharAt below from
        // running on an empty builder.
        if (args == null || args.length == 0)
            return "";

        final StringBuilder sb = new StringBuilder();

        for (Object arg : args)
        {
            if (null == arg)
                sb.append("null");
            else if (arg instanceof String)
                sb.append('"').append(arg).append('"');
            else
                sb.append(arg.toString());

            sb.append(' ');
        }

        // Drops the single trailing space appended after the last argument.
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

}
