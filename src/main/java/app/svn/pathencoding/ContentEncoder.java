/*
 * Turns repository paths into bytes and back; DEFAULT relies on the platform charset.
 */
package app.svn.pathencoding;

import app.errors.RepoException;

public interface ContentEncoder
{
    byte[] encode(String path) throws RepoException;

    String decode(byte[] path) throws RepoException;

    String normalize(String path) throws RepoException;

    ContentEncoder DEFAULT = new PlatformPathCodec();
}
