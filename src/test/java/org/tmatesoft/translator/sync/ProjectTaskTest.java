/*
 * Builds two repository configs from generated text and calls ProjectTask's validateConfigChange
 * through reflection. It expects no exception when the new config keeps the old location and adds
 * one more.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.ConfigFile;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.RepositoryConfig;
import org.tmatesoft.translator.repository.RefMappings;

/**
 * Before the daemon restarts on a changed config, the old and new locations are compared: added
 * locations are allowed, removed ones are not.
 */
public class ProjectTaskTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private RepositoryConfig load(String name, String... locations) throws Exception {
    // Every config shares these core and daemon sections; only the git sections differ. Location
    // a, for example, gives a [git "a"] section with repository a.git, translation root /a and the
    // same four ref mappings.
    StringBuilder text = new StringBuilder("[core]\nlogs = logs\nerrorReport = error\n[daemon]\npidFile = pid\nclasspath = lib\n");
    for (String location : locations) {
      text.append("[git \"").append(location).append("\"]\nrepository = ").append(location)
          .append(".git\ntranslationRoot = /").append(location)
          .append("\ntrunk = trunk:refs/heads/master\nbranches = branches/*:refs/heads/*\nshelves = shelves/*:refs/shelves/*\ntags = tags/*:refs/tags/*\n");
    }
    File file = new File(tmp.getRoot(), name);
    SVNFileUtil.writeToFile(file, text.toString(), "UTF-8");
    // The file is written under the temporary folder, which is also passed to openFileConfig
    // together with the file.
    return ConfigLoader.load(new RefMappings(ConfigFile.openFileConfig(file, tmp.getRoot())));
  }

  @Test
  public void configThatAddsALocationIsAccepted() throws Exception {
    // The method is looked up by its exact parameter types and made accessible; a rejected change
    // would come out as an InvocationTargetException and fail the test.
    Method validate = ProjectTask.class.getDeclaredMethod("validateConfigChange", RepositoryConfig.class, RepositoryConfig.class, File.class);
    validate.setAccessible(true);
    // The anonymous subclass with an empty run only supplies an instance to invoke on; the File
    // argument names the new config.
    validate.invoke(new ProjectTask(null) { public void run() { } },
        load("old", "a"), load("new", "a", "b"), new File("new"));
  }
}
