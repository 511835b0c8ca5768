/*
 * Checks which URL a BranchEntry reads from, which it records, and how its repository root is
 * derived.
 */
package app.soldevel;

import static org.junit.Assert.assertEquals;

import app.repo.ops.EntryKind;
import app.repo.ops.SvnUrl;

import org.junit.Test;

public class BranchEntryUrlTest {

  @Test
  public void aRemoteIsReadFromItsUrlAndRecordedUnderItsRewriteRoot() throws Exception {
    SvnUrl url = SvnUrl.parseEncoded("file:///repos/new");
    SvnUrl old = SvnUrl.parseEncoded("file:///repos/old");

    BranchEntry plain = new BranchEntry(EntryKind.DEFAULT, new TreePair(url, null), Layout.STANDARD, null, false);
    assertEquals(url, plain.getUrlHead());
    assertEquals(url, plain.getEffectiveUrl());

    // Given a rewrite root, the entry still reads from url but records under old; without one both
    // are url.
    BranchEntry relocated = new BranchEntry(EntryKind.DEFAULT, url, Layout.STANDARD, old, null, false);
    assertEquals(url, relocated.getUrlHead());
    assertEquals(old, relocated.getEffectiveUrl());
  }

  @Test
  public void theRepositoryRootDropsTheUserButKeepsAnEscapedPath() throws Exception {
    // The user name is dropped from the root while the %25 escape stays encoded instead of being
    // decoded once.
    SvnUrl url = SvnUrl.parseEncoded("svn://user@host/a%2520b");

    BranchEntry entry = new BranchEntry(EntryKind.DEFAULT, new TreePair(url, null), Layout.STANDARD, null, false);
    assertEquals(SvnUrl.parseEncoded("svn://host/a%2520b"), entry.getRepositoryRoot());
  }
}
