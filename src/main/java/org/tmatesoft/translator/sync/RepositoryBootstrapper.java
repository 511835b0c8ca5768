/*
 * Fills an empty local Git repository by fetching branches from a source. The source is given
 * either as a URL through setUrl, which maps every remote head to the same local name, or as a
 * local repository through configure, which turns its path into a URL and builds one ref spec per
 * branch found there. run then checks that source, target and ref specs are set and that the
 * target is an existing repository with no refs, and fetches with tags.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.TagOpt;

import app.errors.ConfigException;
import app.repo.ops.SvnUrl;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryBootstrapper {

  private String url;

  private File target;

  private List  refSpecs;

  public String getUrl() {
    return this.url;
  }

  public void setUrl(String url) {
    this.url = url;

    // Setting a URL also resets the ref specs to mirror every remote branch, replacing any specs
    // that configure built.
    this.refSpecs = Collections.singletonList(new RefSpec("refs/heads/*:refs/heads/*"));
  }

  public void configure(File source) throws TranslatorException {
    // Throws if the path cannot become a URL or is not a Git repository.
    this.url = toGitUrl(source);

    this.refSpecs = listRefSpecs(source);
  }

  public File getTarget() {
    return this.target;
  }

  public void setTarget(File target) {
    this.target = target;
  }

  public void run() throws TranslatorException {
    // Order matters: validation comes before any disk access, and the emptiness check runs before
    // fetching, so the fetch only writes into a repository without refs.
    validate();

    ensureEmptyTarget();

    fetchRefs();
  }

  private void validate() throws TranslatorException {

    if (this.url == null) {
      throw TranslatorException.createFormatted("Source is not specified");
    }

    if (this.target == null) {
      throw TranslatorException.createFormatted("Target is not specified");
    }

    if (this.refSpecs == null) {
      throw TranslatorException.createFormatted("Ref specs are not specified");
    }
  }

  private void ensureEmptyTarget() throws TranslatorException {
    Repository repository = openRepository(this.target);

    try {
      // A target without an object database is rejected like a non-repository; even a single ref
      // makes it count as non-empty.
      if (repository == null || !repository.getObjectDatabase().exists()) {
        throw TranslatorException.createFormatted("'%s' is not a Git repository.", this.target);
      }

      int refsSize = repository.getAllRefs().size();

      if (refsSize > 0) {
        throw TranslatorException.createFormatted("'%s' is not empty Git repository.", this.target);
      }
    } finally {
      if (repository != null) {
        repository.close();
      }
    }
  }

  private void fetchRefs() throws TranslatorException {
    int refSpecsSize = this.refSpecs.size();

    // An empty ref spec list, e.g. from a source with no matching branches, ends the run without
    // fetching.
    if (refSpecsSize == 0) {
      return;
    }

    Git git = new Git(openRepository(this.target));

    FetchCommand fetchCommand = git.fetch();

    // Fetches tags as well as the listed ref specs.
    fetchCommand.setTagOpt(TagOpt.FETCH_TAGS);

    fetchCommand.setRemote(this.url);

    fetchCommand.setRefSpecs(refSpecs);

    try {
      // Each JGit failure, whatever its kind, is rethrown wrapped as a TranslatorException.
      fetchCommand.call();
    } catch (InvalidRemoteException e) {
      throw TranslatorException.createFromCause(e);
    } catch (TransportException e) {
      throw TranslatorException.createFromCause(e);
    } catch (GitAPIException e) {
      throw TranslatorException.createFromCause(e);
    }
  }

  private static String toGitUrl(File source) throws TranslatorException {
    String result = null;

    try {
      // A ConfigException becomes a command error naming the absolute path.
      result = SvnUrl.fromFile(source).toString();
    } catch (ConfigException e) {
      throw CommandException.create(e, "Cannot create Git URL for path '%s'.", source.getAbsolutePath());
    }

    return result;
  }

  private List listRefSpecs(File source) throws TranslatorException {
    Repository repository = null;
    Map refs = null;

    try {
      repository = openRepository(source);

      if (repository == null) {
        return Collections.emptyList();
      }

      refs = repository.getAllRefs();
    } finally {
      if (repository != null) {
        repository.close();
      }
    }

    List result = new ArrayList();

    // A bare source keeps its branches under refs/heads/ and a working clone under
    // refs/remotes/origin/; only refs under that prefix are mapped.
    String remoteRefNamePrefix = (repository.isBare()) ? "refs/heads/" : "refs/remotes/origin/";

    for (Iterator it=refs.values().iterator(); it.hasNext(); ) {
      Ref ref = (Ref) it.next();

      if (!ref.getName().startsWith(remoteRefNamePrefix)) {
        continue;
      }

      // E.g. in a clone, refs/remotes/origin/feature/x gives the spec
      // refs/remotes/origin/feature/x:refs/heads/feature/x.
      String localRefName = ref.getName().substring(remoteRefNamePrefix.length());
      RefSpec refSpec = new RefSpec(ref.getName() + ":" + "refs/heads/" + localRefName);

      result.add(refSpec);
    }

    return result;
  }

  private Repository openRepository(File location) throws TranslatorException {
    // findGitDir accepts either the Git directory or its working tree; mustExist then makes a
    // directory that has gone missing fail as an IOException.
    File gitDir = FileSource.findGitDir(location);

    if (gitDir == null) {
      throw TranslatorException.createFormatted("'%s' is not a Git repository.", location);
    }

    RepositoryBuilder repoBuilder = new RepositoryBuilder();

    try {
      repoBuilder.setGitDir(gitDir);
      repoBuilder.setMustExist(true);

      repoBuilder.setup();

      Repository result = repoBuilder.build();

      return result;
    } catch (IOException e) {
      throw TranslatorException.createFromCause(e);
    }
  }
}
