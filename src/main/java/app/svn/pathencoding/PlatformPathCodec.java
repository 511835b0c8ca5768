/*
 * Encodes and decodes with the JVM default charset; normalize returns the path unchanged.
 */
package app.svn.pathencoding;

class PlatformPathCodec implements ContentEncoder
{
    public byte[] encode(String path)
    {
        return path.getBytes();
    }

    public String decode(byte[] path)
    {
        return new String(path);
    }

    public String normalize(String path)
    {
        return path;
    }
}
