/*
 * Converts between path strings and byte paths in a configured charset, escaping what that charset
 * cannot carry. encode walks the string one character or surrogate pair at a time, writing ASCII
 * and encodable characters as bytes, turning "%00xx" into the raw byte xx, and writing anything
 * else as '%' plus the hex of its UTF-8 bytes. decode runs a charset decoder over the bytes,
 * writes each rejected byte as "%00xx", and expands escapes found in the decoded text. normalize
 * is encode followed by reading the bytes back, and each instance reuses one lazily built encoder
 * and decoder.
 */
package app.svn.pathencoding;

import app.soldevel.Check;
import app.soldevel.IoUtils;
import app.soldevel.PathUtils;
import app.errors.ConfigException;
import app.errors.RepoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;

public class PercentPathCodec implements ContentEncoder
{
    /**
     * Upper bound that writeUtf8Escaped checks on the UTF-8 bytes of one escaped character or
     * surrogate pair.
     */
    private static final int MAX_UTF8_BYTES = 6;  // utf8
    /**
     * Escapes are padded with "00" pairs up to this many bytes, so a one-byte value becomes
     * "%00xx" while longer ones get no padding; the weak escape in decode also reads at most this
     * many pairs.
     */
    private static final int ZERO_PAD_PAIRS = 2;

    /**
     * Longest hex run decodeHexBytes reads at once: six pairs, as many bytes as MAX_UTF8_BYTES
     * allows.
     */
    private static final int MAX_DECODE_SPAN = 12;

    /**
     * Hex digits after '%' needed before encode or decode treats it as an escape, as in "%00e9".
     */
    private static final int HEX_QUAD_LENGTH = 4;
    /**
     * Decode turns this into a single '%'; encode writes it for a '%' whose next four characters
     * are hex but do not start with "00".
     */
    private static final String ESCAPED_PERCENT = "%0025";
    /**
     * Prefix of the weak escape, which carries one or two bytes, as in "%0041".
     */
    private static final String PERCENT_ESCAPE = "%00";

    private static final String ZERO_PAIR = "00";
    private static final int HEX_PAIR_LENGTH = 2;

    private final String encodingName;

    /**
     * Both are built from encodingName on first use and then kept, so every later call on this
     * instance shares them.
     */
    private CharsetEncoder encoder;
    private CharsetDecoder decoder;

    /**
     * The charset is not looked up here; an unknown or illegal name surfaces as a RepoException
     * from the first encode, decode or normalize.
     */
    public PercentPathCodec(String encodingName)
    {
        if (encodingName == null)
        {
            this.encodingName = "UTF-8";
        }
        else
        {
            this.encodingName = encodingName;
        }

        this.encoder = null;
    }


    /**
     * UnsupportedEncodingException must be caught before IOException because it is a subclass;
     * with the order reversed, charset errors would become ConfigException.
     */
    public byte[] encode(final String gitpath) throws RepoException
    {
        String path = gitpath;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            encodeTo(path, out);
            return out.toByteArray();
        }
        catch (final UnsupportedEncodingException e)
        {
            throw createError(e);
        }
        catch (final IOException e)
        {
            throw new ConfigException(e);
        }
        finally
        {
            IoUtils.closeQuietly(out);
        }
    }

    /**
     * An empty array gives an empty string, because the decode loop never runs.
     */
    public String decode(byte[] svnpath) throws RepoException
    {
        final StringBuilder result = new StringBuilder();
        decodeTo(svnpath, result);
        return result.toString();
    }

    /**
     * With UTF-8, "é" comes back unchanged; with US-ASCII it is written as "%c3a9", and that
     * escape text is what is returned.
     */
    public String normalize(String gitpath) throws RepoException
    {
        try
        {
            return new String(encode(gitpath), encodingName);
        }
        catch (final UnsupportedEncodingException e)
        {
            throw createError(e);
        }
        catch (final UnsupportedCharsetException e)
        {
            throw createError(e);
        }
        catch (final IllegalCharsetNameException e)
        {
            throw createIllegalNameError(e);
        }
    }

    /**
     * Each step returns the next index, which moves by one, by two for a surrogate pair, or by
     * five when "%00xx" is consumed.
     */
    private void encodeTo(final String gitpath, final ByteArrayOutputStream out) throws RepoException, IOException
    {
        for (int i = 0; i < gitpath.length();)
        {
            i = encodeCharAt(gitpath, i, out);
        }
    }

    /**
     * The order of the tests matters: '%' is checked first so that a literal percent never passes
     * through as plain ASCII, and surrogate pairs are checked before canEncode2 because a single
     * surrogate char cannot be encoded on its own.
     */
    private int encodeCharAt(final String gitpath, int i, final ByteArrayOutputStream out) throws RepoException, IOException
    {
        final char ch = gitpath.charAt(i);

        if (isPercent(ch))
        {
            i = encodePercentAt(gitpath, i, out);
        }
        else if (isAscii(ch) && !SVNEncodingUtil.isASCIIControlChar(ch))
        {
            // Control characters are kept out of this branch and the charset branch, so a tab
            // reaches the escape branch and becomes "%0009".
            writeRaw(ch, out);
            i++;
        }
        else if (Character.isHighSurrogate(ch) && i + 1 < gitpath.length()
                && Character.isLowSurrogate(gitpath.charAt(i + 1)))
        {
            // Only a high surrogate followed by its low partner counts as a pair; a high surrogate
            // at the end of the string falls through to the later branches.
            i = encodeSurrogatePairAt(gitpath, i, out);
        }
        else if (canEncode2(ch) && !SVNEncodingUtil.isASCIIControlChar(ch))
        {
            writeEncoded(ch, out);
            i++;
        }
        else
        {
            // Reached by characters the charset cannot encode, by control characters and by
            // unpaired surrogates.
            writeUtf8Escaped(ch, out);
            i++;
        }
        return i;
    }

    /**
     * "%00" plus two hex digits becomes the single raw byte, and five characters are consumed
     * ("%0041" writes 'A'). A '%' before four hex digits that do not start with "00" is written as
     * "%0025", so "%1234" gives "%00251234" and decodes back to "%1234". Any other '%' is written
     * as is. The last two cases consume only the percent.
     */
    private int encodePercentAt(final String gitpath, int i, final ByteArrayOutputStream out) throws IOException
    {
        final int start = i + 1;
        if (isHexQuadAt(gitpath, start))
        {
            if (isDoubleZeroAt(gitpath, start))
            {
                final int pos = start + ZERO_PAIR.length();
                final int end = pos + HEX_PAIR_LENGTH;
                final byte b = hexByteAt(gitpath, pos, end);
                out.write(b);
                return i + "%".length() + ZERO_PAIR.length()
                        + HEX_PAIR_LENGTH;
            }
            out.write(ESCAPED_PERCENT.getBytes());
        }
        else
        {
            out.write('%');
        }
        return i + 1;
    }

    private byte hexByteAt(final String gitpath, final int start,
                           final int end)
    {
        final CharSequence chars = gitpath.subSequence(start, end);
        return parseHexByte(chars);
    }

    /**
     * Reads i and i+1 without a bounds check; the caller tests isHexQuadAt first, which guarantees
     * four characters from i.
     */
    private boolean isDoubleZeroAt(final String gitpath, final int i)
    {
        return (gitpath.charAt(i) == ZERO_PAIR.charAt(0) && gitpath
                .charAt(i + 1) == ZERO_PAIR.charAt(1));
    }

    /**
     * Returns false when fewer than four characters remain, which keeps the later index reads in
     * range.
     */
    private boolean isHexQuadAt(final String gitpath, final int i)
    {
        if (i + HEX_QUAD_LENGTH > gitpath.length())
        {
            return false;
        }
        final String quad = gitpath.substring(i, i + HEX_QUAD_LENGTH);
        return isHexString(quad);
    }

    /**
     * Has no bounds check; decodeAt calls it only after confirming that the range lies inside str.
     */
    private boolean isHexRange(final String str, final int start,
                               final int length)
    {
        for (int i = start; i < start + length; i++)
        {
            final char c = str.charAt(i);
            if (!isHexDigit(c))
            {
                return false;
            }
        }
        return true;
    }

    private boolean isHexString(final String hex)
    {
        for (int i = 0; i < hex.length(); i++)
        {
            if (!isHexDigit(hex.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts both letter cases, so "%00E9" and "%00e9" are read alike, although escapes written
     * here are lowercase.
     */
    private boolean isHexDigit(final char c)
    {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')
                || (c >= 'A' && c <= 'F');
    }

    private boolean isAscii(final char ch)
    {
        return PathUtils.isAscii(ch);
    }

    private boolean isPercent(final char ch)
    {
        return ch == '%';
    }

    /**
     * ByteArrayOutputStream.write keeps only the low eight bits of the char; encodeCharAt calls
     * this for ASCII characters.
     */
    private void writeRaw(final char ch, final ByteArrayOutputStream out)
    {
        out.write(ch);
    }

    private void writeEncoded(final char ch, final ByteArrayOutputStream out) throws IOException
    {
        out.write(String.valueOf(ch).getBytes(getEncodingName()));
    }

    /**
     * The pair is tested as one string. If the charset cannot hold it, its four UTF-8 bytes are
     * escaped, so U+1F600 becomes "%f09f9880".
     */
    private int encodeSurrogatePairAt(final String gitpath, final int i, final ByteArrayOutputStream out) throws RepoException, IOException
    {
        final String pair = gitpath.substring(i, i + 2);
        if (getEncoder().canEncode(pair))
        {
            out.write(pair.getBytes(getEncodingName()));
        }
        else
        {
            writeUtf8Escaped(pair, out);
        }
        return i + 2;
    }

    private void writeUtf8Escaped(final char ch, final ByteArrayOutputStream out) throws UnsupportedEncodingException
    {
        writeUtf8Escaped(String.valueOf(ch), out);
    }

    /**
     * Writes '%', then "00" pairs until at least two bytes are shown, then two lowercase hex
     * digits per UTF-8 byte: byte 0x01 gives "%0001", "é" gives "%c3a9" and "€" gives "%e282ac".
     */
    private void writeUtf8Escaped(final String str, final ByteArrayOutputStream out) throws UnsupportedEncodingException
    {
        final byte[] bytes = str.getBytes("UTF-8");
        Check.check(bytes.length <= MAX_UTF8_BYTES);

        out.write('%');
        // For one byte the loop runs once; for two or more bytes, 2 - length is not positive and
        // no padding is written.
        for (int i = 0; i < ZERO_PAD_PAIRS - bytes.length; i++)
        {
            writeHexDigit((byte) 0, out);
            writeHexDigit((byte) 0, out);
        }

        for (final byte c : bytes)
        {
            final byte msb = highNibble(c);
            final byte lsb = lowNibble(c);
            writeHexDigit(msb, out);
            writeHexDigit(lsb, out);
        }
    }

    /**
     * The & 0xF undoes sign extension: 0xc3 is -61 as a byte, -61 >> 4 is -4, and -4 & 0xF is 0xc.
     */
    private static byte highNibble(final byte c)
    {
        return (byte) (c >> 4 & 0xF);
    }

    private static byte lowNibble(final byte c)
    {
        return (byte) (c & 0xF);
    }

    private void writeHexDigit(final byte hex,
                               final ByteArrayOutputStream out)
    {
        // forDigit yields '0' to '9' and lowercase 'a' to 'f' for values 0 to 15.
        final char ch = Character.forDigit(hex, 16);
        out.write((byte) ch);
    }

    /**
     * Works in rounds. Each round decodes what fits, expands the escapes in that text, then
     * escapes the bytes the decoder stopped at: the malformed or unmappable run on error, or an
     * incomplete tail on underflow. UTF-8 bytes 61 ff 62 give "a%00ffb", and encode maps that back
     * to 61 ff 62.
     */
    private void decodeTo(final byte[] path, final StringBuilder result)
            throws RepoException
    {
        final ByteBuffer bytes = ByteBuffer.wrap(path);
        // Five chars per input byte, the length of one "%00xx" escape.
        final int charsPerByte = "%".length() + ZERO_PAIR.length() + HEX_PAIR_LENGTH;
        final CharBuffer chars = CharBuffer.allocate(bytes.limit() * charsPerByte);

        // The decoder is shared by every call on this instance, so it is reset before use.
        getDecoder().reset();
        while (bytes.hasRemaining())
        {

            chars.clear();
            // Because endOfInput is false, a sequence cut off at the end is reported as underflow
            // with bytes left over, not as an error.
            final CoderResult res = getDecoder().decode(bytes, chars, false);
            chars.flip();

            decodeChars(chars, result);
            // On error, the bad bytes are still at the buffer's position; consuming them here is
            // what lets the loop move forward.
            if (res.isError())
            {
                appendBytes(bytes, res.length(), result);
            }
            else if (res.isUnderflow())
            {
                appendBytes(bytes, bytes.remaining(), result);
            }
            getDecoder().reset();
        }
        getDecoder().decode(bytes, chars, true);
        getDecoder().flush(chars);
    }

    private void appendBytes(final ByteBuffer bytes, final int len,
                             final StringBuilder result)
    {
        for (int i = 0; i < len; i++)
        {
            appendEscape(bytes.get(), result);
        }
    }

    /**
     * Reads from position to limit, so chars must already be flipped; escapes are expanded within
     * each decoded chunk.
     */
    private void decodeChars(final CharBuffer chars, final StringBuilder result)
            throws RepoException
    {
        final StringBuilder s = new StringBuilder();
        for (int i = 0; i < chars.limit(); i++)
        {
            s.append(chars.get());
        }
        final String path = s.toString();
        for (int i = 0; i < path.length();)
        {
            i = decodeAt(i, path, result);
        }
    }

    /**
     * Byte 0xff gives "%00ff"; the "00" prefix is the form that encode maps back to one raw byte.
     */
    private void appendEscape(final byte b, final StringBuilder result)
    {
        result.append('%');
        result.append(ZERO_PAIR);
        result.append(Character.forDigit(highNibble(b), 16));
        result.append(Character.forDigit(lowNibble(b), 16));
    }

    /**
     * A '%' is treated as an escape only when at least four hex digits follow it; "%41", or a '%'
     * near the end, is copied literally.
     */
    private int decodeAt(int i, final String path, final StringBuilder result)
            throws RepoException
    {
        final char ch = path.charAt(i);
        if (isPercent(ch) && i + HEX_QUAD_LENGTH < path.length()
                && isHexRange(path, i + 1, HEX_QUAD_LENGTH))
        {
            i = decodeEscapeAt(i, path, result);
        }
        else if (isPercent(ch))
        {
            i = appendPercent(i, result);
        }
        else
        {
            i = appendChar(i, result, ch);
        }
        return i;
    }

    private int appendChar(int i, final StringBuilder result, final char ch)
    {
        result.append(ch);
        i++;
        return i;
    }

    private int appendPercent(int i, final StringBuilder result)
    {
        i = appendChar(i, result, '%');
        return i;
    }

    /**
     * Tries three forms in order: "%0025" gives '%'; then "%00" with one or two hex pairs; then up
     * to six hex pairs after '%'. The last two are each decoded as one UTF-8 character. When
     * nothing decodes, '%' is copied and scanning resumes just after it, so "%ff41" stays "%ff41".
     */
    private int decodeEscapeAt(int i, final String path, final StringBuilder result)
            throws RepoException
    {
        if (isEscapedPercentAt(i, path))
        {
            result.append('%');
            i += ESCAPED_PERCENT.length();
        }
        else
        {
            int start, bytes = -1;
            // Decode the weak escape first: %00 followed by an even number of
            // hex digits.
            if (isPercentZeroAt(i, path))
            {
                start = i + PERCENT_ESCAPE.length();
                // For "%00c3a9" this reads c3 and a9, appends "é" and consumes seven characters.
                bytes = decodeHexBytes(start, path, result, ZERO_PAD_PAIRS);
                if (bytes != -1)
                {
                    return start + bytes * HEX_PAIR_LENGTH;
                }
            }
            // Fall back to the strong escape: % followed by any even
            // number of hex digits.
            start = i + "%".length();
            bytes = decodeHexBytes(start, path, result, Integer.MAX_VALUE);
            if (bytes == -1)
            {
                result.append('%');
                i = start;
            }
            else
            {
                i = start + bytes * HEX_PAIR_LENGTH;
            }
        }
        return i;
    }

    /**
     * Reads up to min(maxBytes, 6) hex pairs (12 chars) from pos, stopping at the first non-hex
     * pair, and decodes them into room for one char, or a surrogate pair when one char does not
     * fit. Appends the result and returns the bytes it used, or -1 with nothing appended.
     * "c3a9ff" -> 'é', returns 2; the rest stays for the caller.
     */
    private int decodeHexBytes(final int pos, final String path,
                               final StringBuilder result, final int maxBytes)
            throws RepoException
    {
        // Caps the scan at twelve characters and at what remains of path, so subSequence never
        // runs past the end.
        final int maxLength = Math.min(path.length() - pos, MAX_DECODE_SPAN);
        // Only whole pairs count: with five characters left, capacity is two, and the weak escape
        // caps it at two through maxBytes.
        final int capacity = Math.min(maxLength / HEX_PAIR_LENGTH, maxBytes);
        int bytes = 0;
        final byte[] buf = new byte[capacity];
        for (int i = 0; i < capacity; i++)
        {
            final CharSequence chars = path.subSequence(pos + i
                    * HEX_PAIR_LENGTH, pos + (i + 1) * HEX_PAIR_LENGTH);
            if (isHexDigit(chars.charAt(0)) && isHexDigit(chars.charAt(1)))
            {
                final byte hex = (byte) Integer.parseInt(String.valueOf(chars),
                        16);
                buf[i] = hex;
                bytes++;
            }
            else
            {
                break;
            }
        }
        final ByteBuffer bytebuffer = ByteBuffer.wrap(buf, 0, bytes);
        // Escaped bytes are read as UTF-8 whatever encodingName is. A fresh decoder is used here
        // so the shared one is not disturbed partway through decodeTo.
        final CharsetDecoder decoder2 = lookupCharset("UTF-8").newDecoder();
        CharBuffer charbuffer = CharBuffer.allocate(1);
        decoder2.reset();
        // A first character outside the BMP needs two chars, so a one-char buffer overflows with
        // nothing written. No bytes are consumed then, and the retry decodes the same input with
        // room for two chars.
        if (decoder2.decode(bytebuffer, charbuffer, true).isOverflow() && charbuffer.position() == 0)
        {
            charbuffer = CharBuffer.allocate(2);
            decoder2.reset();
            decoder2.decode(bytebuffer, charbuffer, true);
        }
        // This is the number of bytes the one character used, not the number of pairs read; the
        // trailing pairs are left for the caller.
        final int newpos = bytebuffer.position();
        charbuffer.flip();
        // The buffer is empty when no hex pair was read or when the first bytes are not valid
        // UTF-8.
        if (charbuffer.limit() == 0)
        {
            return -1;
        }
        result.append(charbuffer);
        return newpos;
    }

    /**
     * Values above 0x7f wrap to negative bytes, so "ff" gives -1, which ByteArrayOutputStream
     * still writes as 0xff.
     */
    private byte parseHexByte(final CharSequence chars)
    {
        return (byte) Integer.parseInt(String.valueOf(chars), 16);
    }

    /**
     * Needs five characters from pos; the bounds test in decodeAt guarantees them.
     */
    private boolean isEscapedPercentAt(final int pos, final String path)
    {
        for (int i = 0; i < ESCAPED_PERCENT.length(); i++)
        {
            if (path.charAt(i + pos) != ESCAPED_PERCENT.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs three characters from pos, which the same bounds test in decodeAt covers.
     */
    private boolean isPercentZeroAt(final int pos, final String path)
    {
        for (int i = 0; i < PERCENT_ESCAPE.length(); i++)
        {
            if (path.charAt(i + pos) != PERCENT_ESCAPE.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    private String getEncodingName()
    {
        return encodingName;
    }

    private boolean canEncode2(final char ch) throws RepoException
    {
        return getEncoder().canEncode(String.valueOf(ch));
    }

    /**
     * Built once and kept; decodeTo resets it because it carries state from earlier use.
     */
    private CharsetDecoder getDecoder() throws RepoException
    {
        if (decoder == null)
        {
            decoder = getCharset().newDecoder();
        }
        return decoder;
    }

    private CharsetEncoder getEncoder() throws RepoException
    {
        if (encoder == null)
        {
            encoder = getCharset().newEncoder();
        }
        return encoder;
    }

    private Charset getCharset() throws RepoException
    {
        return lookupCharset(getEncodingName());
    }

    /**
     * Turns both lookup failures into RepoException, whose message names encodingName even when
     * the lookup was for "UTF-8".
     */
    private Charset lookupCharset(final String name) throws RepoException
    {
        try
        {
            return Charset.forName(name);
        }
        catch (final IllegalCharsetNameException e)
        {
            throw createIllegalNameError(e);
        }
        catch (final UnsupportedCharsetException e)
        {
            throw createError(e);
        }
    }

    private RepoException createError(final Exception e)
    {
        return new RepoException(
                "Unsupported path encoding '" + getEncodingName()
                        + "', please check the repository configuration", e);
    }

    private RepoException createIllegalNameError(
            final IllegalCharsetNameException e)
    {
        return new RepoException(
                "Illegal path encoding '" + getEncodingName()
                        + "', please check the repository configuration", e);
    }
}
