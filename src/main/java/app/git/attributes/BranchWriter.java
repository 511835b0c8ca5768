/*
 * Turns node-binding callbacks into writes on a property log, joining each branch-relative path
 * onto the branch's path before logging it. A null property value becomes a delete and any other
 * value becomes an add, with separate calls for files and directories. begin flushes the log and
 * end closes it, so end has to come after every other write.
 */
package app.git.attributes;

import app.soldevel.PathUtils;
import app.soldevel.PropsLog;
import app.repo.ops.Branch;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class BranchWriter implements NodeBinding {

  private final PropsLog log;
  private final Branch branch;
  /**
   * Gates only setRevision; property and directory writes go to the log whether or not this is
   * set.
   */
  private final boolean enabled;

  public BranchWriter(PropsLog log,
                      Branch branch,
                      boolean enabled) {
    this.log = log;
    this.branch = branch;
    this.enabled = enabled;
  }

  public void setRevision(long revision) {
    if (enabled) {
      this.log.writeRevision(revision);
    }
  }


  public void setProperty(boolean isFile,
                            String path,
                            String name,
                            SVNPropertyValue value) {

    // Every incoming path is branch-relative and is joined onto the branch path with
    // PathUtils.joinPath, so all logged paths include the branch prefix.
    path = PathUtils.joinPath(branch.getPath(), path);
    if (isFile) {
      // A null value means the property was removed, so it is logged as a delete rather than an
      // add.
      if (value == null) {
        this.log.deleteFileProp(path, name);
      } else {
        this.log.addFileProp(path, name, value);
      }
    } else {
      if (value == null) {
        this.log.deleteDirProp(path, name);
      } else {
        this.log.addDirProp(path, name, value);
      }
    }
  }

  public void enterDirectory(String path) {
    path = PathUtils.joinPath(branch.getPath(), path);
    this.log.addEmptyDir(path);
  }

  /**
   * Uses the same joined path as enterDirectory, so each deleteEmptyDir pairs with an earlier
   * addEmptyDir for that directory.
   */
  public void leaveDirectory(String path) {
    path = PathUtils.joinPath(branch.getPath(), path);
    this.log.deleteEmptyDir(path);
  }

  public void begin() {
    this.log.flush();
  }

  public void end() {
    this.log.close();
  }

}
