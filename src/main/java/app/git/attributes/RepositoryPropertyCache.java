/*
 * Reads property state from each branch's unhandled log file and keeps one BranchWriter per
 * branch. loadProperties and getEmptyPaths both re-read the log at the given revision on every
 * call. loadProperties keeps the paths that have properties; getEmptyPaths returns those that have
 * none. Both report paths relative to the branch. Each handler is created once per branch and
 * cached. finishEdit calls begin on every cached handler, and closeEdit calls end.
 */
package app.git.attributes;

import app.soldevel.PropsLog;
import app.soldevel.RepoContext;
import app.repo.ops.Branch;
import app.repo.ops.BranchName;

import app.errors.RepoException;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RepositoryPropertyCache implements RevisionEditor {
    private final RepoContext context;
    private final Map cache;

    public RepositoryPropertyCache(RepoContext ctx) {
        this.context = ctx;
        this.cache = new HashMap();
    }

    public PropertyMap loadProperties(Branch branch, long revision) throws RepoException {
        File unhandledLog = context.getWorkingCopy().getUnhandledLogFile(branch.toRef());
        // A missing log file, reported as null, raises a RepoException rather than being read.
        checkFileExists(unhandledLog, branch.toRef());
        PropertyMap propertyCache = new PropertyMap();
        Map paths = PropsLog.readProps(unhandledLog, revision);
        for (String path : (Set<String>) paths.keySet()) {
            Map props = (Map) paths.get(path);
            // Paths with no properties are left out here; getEmptyPaths reports exactly those.
            if (props.size() == 0) {
                continue;
            }
            propertyCache.putAll(branch.relativePath(path), props);
        }
        return propertyCache;
    }

    public Set getEmptyPaths(Branch branch, long revision) throws RepoException {
        File unhandledLog = context.getWorkingCopy().getUnhandledLogFile(branch.toRef());
        checkFileExists(unhandledLog, branch.toRef());
        Set paths = new HashSet();
        Map props = PropsLog.readProps(unhandledLog, revision);
        for (String path : (Set<String>) props.keySet()) {
            Map propsForPath = (Map) props.get(path);
            if (propsForPath.size() == 0) {
                paths.add(branch.relativePath(path));
            }
        }
        return paths;
    }

    public NodeBinding getHandler(Branch branch) throws RepoException {
        // A null branch gets BranchWriter.NONE and nothing is cached for it.
        if (branch == null) {
            return BranchWriter.NONE;
        }
        // The cache is keyed by Branch, so reuse depends on Branch equality: an equal branch gets
        // the same writer.
        NodeBinding handler = (NodeBinding) cache.get(branch);
        if (handler != null) {
            return handler;
        }
        // Here ensureUnhandledLogFile is called, while the two load methods call
        // getUnhandledLogFile.
        File unhandledLog = context.getWorkingCopy().ensureUnhandledLogFile(branch.toRef());
        checkFileExists(unhandledLog, branch.toRef());
        handler = new BranchWriter(new PropsLog(unhandledLog), branch, true);
        cache.put(branch, handler);
        return handler;
    }

    private void checkFileExists(File unhandledLog, BranchName ref) throws RepoException {
        if (unhandledLog == null) {
            throw new RepoException(
                    "Unable to access to unhandled.log file for ref " + "\"" + ref + "\"");
        }
    }

    public void finishEdit() {
        // Each cached handler gets begin; handlers are created only by getHandler, so branches
        // never looked up get no call.
        for (Map.Entry entry : (Set<Map.Entry>) cache.entrySet()) {
            ((NodeBinding) entry.getValue()).begin();
        }
    }

    public void closeEdit() {
        for (Map.Entry entry : (Set<Map.Entry>) cache.entrySet()) {
            ((NodeBinding) entry.getValue()).end();
        }
    }
}
