/*
 * Saves a list of substitute merge parents into a Git Config and loads it back into a fresh
 * FetchSettings.
 */
package app.repo.ops;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jgit.lib.Config;
import org.junit.Test;

public class FetchSettingsTest {

  @Test
  public void savedMergeParentsLoadBack() throws Exception {
    List parents = Arrays.asList(
        ObjectRef.parse("1111111111111111111111111111111111111111"),
        ObjectRef.parse("2222222222222222222222222222222222222222"));
    FetchSettings saved = new FetchSettings();
    saved.setSubstituteMergeParents(parents);
    Config config = new Config();
    // load must use the same two names as save; List.equals also checks the parents' order.
    saved.save(config, "svn-remote", "svn");

    FetchSettings loaded = new FetchSettings();
    loaded.load(config, "svn-remote", "svn");
    assertEquals(parents, loaded.getSubstituteMergeParents());
  }
}
