/*
 * segmentAfter gives the one name after a prefix: "/a/b/c" after "/a" gives "b".
 */
package app.soldevel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathUtilsTest {

  @Test
  public void segmentAfterAnAbsolutePrefixGivesTheNextName() {
    assertEquals("b", PathUtils.segmentAfter("/a/b/c", "/a"));
  }
}
