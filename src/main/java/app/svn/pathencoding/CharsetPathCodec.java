/*
 * Converts paths to and from bytes with one named charset, falling back to UTF-8 when none is
 * given. normalize sends a path through encode and then decodes the bytes back, so it shows how
 * the path reads after passing through that charset.
 */
package app.svn.pathencoding;

import app.errors.RepoException;

import java.io.UnsupportedEncodingException;

public class CharsetPathCodec implements ContentEncoder
{
    private final String encodingName;


    /**
     * The name is not checked here; an unsupported one fails as a wrapped RepoException on the
     * first call that uses it.
     */
    public CharsetPathCodec(String encoding)
    {
        if (encoding == null)
        {
            encodingName = "UTF-8";
        }
        else
        {
            encodingName = encoding;
        }
    }


    public byte[] encode(String path) throws RepoException
    {
        try
        {
            return path.getBytes(encodingName);
        }
        catch (UnsupportedEncodingException e)
        {
            throw RepoException.wrap(e);
        }
    }


    public String decode(byte[] bytes) throws RepoException
    {
        try
        {
            return new String(bytes, encodingName);
        }
        catch (UnsupportedEncodingException e)
        {
            throw RepoException.wrap(e);
        }
    }


    public String normalize(String path) throws RepoException
    {
        try
        {
            return new String(encode(path), encodingName);
        }
        catch (UnsupportedEncodingException e)
        {
            throw RepoException.wrap(e);
        }
    }
}
