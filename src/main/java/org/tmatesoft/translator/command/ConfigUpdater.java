/*
 * Moves files that repository settings point to out of a source directory into a target directory,
 * and rewrites those settings in the repository config. update loads the config and groups the
 * listed keys by the file they reference under the source. It then moves either the whole source
 * directory or each file separately, and deletes the source if it is left effectively empty. The
 * file-to-keys map built by groupByFile is what the move methods walk. Both directories must be
 * set before update.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.ConfigSnapshot;
import org.tmatesoft.translator.config.SettingKey;
import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.sync.AbstractRepository;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

public class ConfigUpdater {

    /**
     * The setting keys update considers for relocation; only these keys' file values are ever
     * moved or rewritten.
     */
    public static final Collection SKIPPED_TYPES = Arrays.asList(SettingKey.GENERAL_ERROR_REPORT,
        SettingKey.GENERAL_AUTHORS_FILE,
        SettingKey.GENERAL_LOGS,
        SettingKey.DAEMON_CONFIG,
        SettingKey.DAEMON_PID_FILE,
        SettingKey.DAEMON_CLASSPATH,
        SettingKey.DAEMON_LOGS
    );

    private final AbstractRepository context;

    private File sourceDir;
    private File targetDir;

    public ConfigUpdater(AbstractRepository context) {
        this.context = context;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    /**
     * Both directories must be set. Settings are rewritten in the loaded repository config, which
     * is always saved, and the source is then deleted if deletable.
     */
    public void update() throws TranslatorException {
        if (getSourceDir() == null) {
            throw TranslatorException.createFormatted("Failed to update config file: source directory is not specified");
        }
        if (getTargetDir() == null) {
            throw TranslatorException.createFormatted("Failed to update config file: target directory is not specified");
        }

        // saveConfig runs in finally, so settings already rewritten are saved even if a later step
        // throws.
        ConfigSnapshot config = context.loadRepositoryConfig();
        try {
            relocateKeys(config.getConfig(), SKIPPED_TYPES);
            cleanupSource();
        } finally {
            config.saveConfig();
        }
    }

    /**
     * If some key points at the source directory itself, the whole directory is moved in one step.
     * Otherwise each referenced file is moved on its own. An empty map means nothing refers into
     * the source, so nothing changes.
     */
    private void relocateKeys(ConfigFile configFile, Collection keys) {
        Map map = groupByFile(configFile, keys);
        if (map.isEmpty()) {
            return;
        }
        List fileKeys = (List) map.get(getSourceDir());
        if (fileKeys != null && !fileKeys.isEmpty()) {
            moveSourceDir(configFile, map);
        } else {
            copyKeyFiles(configFile, map);
        }
    }

    /**
     * Keeps only keys whose file lies under the source directory, and groups keys that share a
     * file. Example: two keys both naming /old/logs give the single entry /old/logs mapped to a
     * list of both keys.
     */
    private Map groupByFile(ConfigFile configFile, Collection keys) {
        Map map = new HashMap();

        for (Iterator it = keys.iterator(); it.hasNext();) {
            SettingKey key = (SettingKey) it.next();
            if (key == SettingKey.DAEMON_CLASSPATH) {
                // only a classpath that is a single path can be relocated
                String classpath = configFile.getString(key);
                if (classpath == null || classpath.contains(File.pathSeparator)) {
                    continue;
                }
            }
            File file = configFile.getFile(key);
            // Keys with no file value, or with a file outside the source directory, are left
            // unchanged.
            if (file == null || FileUtils.getPathRelativeToAncestor(getSourceDir(), file) == null) {
                continue;
            }
            List fileKeys = (List) map.get(file);
            if (fileKeys == null) {
                fileKeys = new ArrayList();
                map.put(file, fileKeys);
            }
            fileKeys.add(key);
        }

        return map;
    }

    /**
     * If the directory move fails, the source-directory entry is dropped and the remaining files
     * are moved one at a time instead.
     */
    private void moveSourceDir(ConfigFile configFile, Map map) {
        boolean moved = FileUtils.moveDirectory(getSourceDir(), getTargetDir());
        ErrorLog.getInstance().logFormatted("Moved %s to %s", getSourceDir(), getTargetDir());
        if (moved) {
            relocateMovedKeys(configFile, map);
        } else {
            map.remove(getSourceDir());
            copyKeyFiles(configFile, map);
        }
    }

    /**
     * Only rewrites settings and moves no files. Each key gets the same relative path under the
     * target; for example, with source /old and target /new, /old/logs becomes /new/logs.
     */
    private void relocateMovedKeys(ConfigFile configFile, Map map) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            File file = (File) entry.getKey();
            List fileKeys = (List) entry.getValue();
            String relativePath = FileUtils.getPathRelativeToAncestor(getSourceDir(), file);
            if (relativePath == null) {
                continue;
            }
            File newFile = new File(getTargetDir(), relativePath);
            for (Iterator iterator = fileKeys.iterator(); iterator.hasNext();) {
                SettingKey key = (SettingKey) iterator.next();
                configFile.setFile(key, newFile);
            }
        }
    }

    /**
     * A file whose target already exists is skipped, and its keys keep the old path. A source file
     * that does not exist still has its keys repointed, since moved starts out true.
     */
    private void copyKeyFiles(ConfigFile configFile, Map map) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            File file = (File) entry.getKey();
            List fileKeys = (List) entry.getValue();
            String relativePath = FileUtils.getPathRelativeToAncestor(getSourceDir(), file);
            if (relativePath == null) {
                continue;
            }
            File newFile = new File(getTargetDir(), relativePath);
            if (newFile.exists()) {
                continue;
            }
            boolean moved = true;
            if (file.exists()) {
                moved = moveFile(file, newFile);
            }
            if (moved) {
                for (Iterator iterator = fileKeys.iterator(); iterator.hasNext();) {
                    SettingKey key = (SettingKey) iterator.next();
                    configFile.setFile(key, newFile);
                    ErrorLog.getInstance().logFormatted("%s moved from %s to %s", key, file, newFile);
                }
            }
        }
    }

    /**
     * Creates the target's parent directories first. A plain file is renamed and anything else is
     * moved as a directory. Any error is logged and returned as false, so the caller leaves those
     * keys unchanged.
     */
    private boolean moveFile(File from, File to) {
        to.getParentFile().mkdirs();
        try {
            if (from.isFile()) {
                SVNFileUtil.rename(from, to);
                return true;
            }
            return FileUtils.moveDirectory(from, to);
        } catch (Throwable error) {
            ErrorLog.getInstance().logException(error);
        }
        return false;
    }

    /**
     * The source is deleted only when FileUtils reports it effectively empty, so a directory still
     * holding unmoved files stays in place.
     */
    private void cleanupSource() {
        if (FileUtils.isEffectivelyEmpty(getSourceDir())) {
            SVNFileUtil.deleteAll(getSourceDir(), true);
        }
    }
}
