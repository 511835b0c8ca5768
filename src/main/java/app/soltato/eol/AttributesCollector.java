/*
 * Turns each incoming attributes file into an IgnoreFile, pushes it onto an AttributeStack under
 * its directory path, and registers the resulting node in an AttributesCache, which the caller
 * then reads through getCache.
 */
package app.soltato.eol;

import app.attributes.AttributeStack;
import app.attributes.IgnoreFile;
import app.attributes.NestedIgnore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.eclipse.jgit.lib.Repository;
import app.errors.RepoException;

class AttributesCollector implements ContentSink {

  private final AttributeStack attributes;
  private final AttributesCache cache;

  public AttributesCollector(Repository repository) throws RepoException {
    this.attributes = new AttributeStack();
    // Building the cache reads info/attributes straight away, so an I/O failure there surfaces
    // from this constructor.
    this.cache = new AttributesCache(repository);
  }

  public void accept(String path, byte[] data) throws IOException {
    IgnoreFile file = new IgnoreFile();
    Reader reader = new InputStreamReader(new ByteArrayInputStream(data));
    file.load(reader);

    // The path passed in is the directory of the attributes file, and it becomes the cache key.
    NestedIgnore node = this.attributes.pushNode(path, file);
    this.cache.putNode(path, node);
  }

  public AttributesCache getCache() {
    return this.cache;
  }
}
