/*
 * Event carrying one translation record: the direction, a revision, a timestamp and a commit id,
 * with the File it concerns as the event source. Every field except the direction is final.
 */
package org.tmatesoft.translator.sync;

import java.io.File;
import java.util.EventObject;

import app.repo.ops.ObjectRef;
import app.repo.ops.RevisionInfo;

public class MetadataEvent extends EventObject {

  private static final long serialVersionUID = 1L;

  private final RevisionInfo revision;

  private final long timestamp;

  private final ObjectRef commitId;

  private ConversionDirection translator;

  /**
   * EventObject rejects a null source with IllegalArgumentException, so a source must always be
   * given.
   */
  public MetadataEvent(File source, ConversionDirection translator, RevisionInfo revision, long timestamp, ObjectRef commitId) {
    super(source);

    this.translator = translator;
    this.revision = revision;
    this.timestamp = timestamp;
    this.commitId = commitId;
  }

  public ConversionDirection getTranslator() {
    return this.translator;
  }

  public RevisionInfo getRevision() {
    return this.revision;
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public ObjectRef getCommitId() {
    return this.commitId;
  }

  @Override
  public String toString() {
    // A null revision is left out; a revision alone still leaves the trailing ", " separator.
    StringBuilder result = new StringBuilder();

    if (this.revision != null) {
      result.append(this.revision).append(", ");
    }

    Object from = getSource();

    if (from != null) {
      result.append("location: ").append(from);
    }

    return result.toString();
  }
}
