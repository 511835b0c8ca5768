/*
 * Declares storage for BranchLocator data kept per ObjectRef, alongside node records addressed by
 * string ids; every method declared here can fail with RepoException.
 */
package app.repo.ops;

import java.util.List;

import org.eclipse.jgit.lib.CommitBuilder;

import app.soldevel.BranchLocator;
import app.errors.RepoException;

public interface MetadataStorage
{
  BranchLocator loadCommit(ObjectRef id) throws RepoException;

  /**
   * Takes a JGit CommitBuilder together with a message and notes, and returns an ObjectRef.
   */
  ObjectRef createCommit(
    CommitBuilder branch, String message, BranchLocator notes)
    throws RepoException;

  void saveCommit(ObjectRef id, BranchLocator notes) throws RepoException;

  RevisionInfo createNode(String id, String parent, long message, ObjectRef item)
    throws RepoException;

  List listEntries(String r, String path, CommitRange xml)
    throws RepoException;

  void deleteNode(String branch, String id) throws RepoException;

  void renameNode(String branch, String from, String to)
    throws RepoException;
} // interface MetadataStorage
