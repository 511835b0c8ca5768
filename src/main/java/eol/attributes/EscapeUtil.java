/*
 * Helpers for line endings and eol attributes. They split raw bytes into decoded lines and trim or
 * convert line endings. They also build and parse an attribute key of the form
 * encodedFileFormat#encodedOriginalFileFormat, and wrap an input stream in EOL conversion chosen
 * from the text attribute and eol style.
 */
package eol.attributes;

import app.attributes.AttributeState;
import app.soldevel.Check;
import app.soldevel.EncodingUtils;
import app.soldevel.PathUtils;
import app.soltato.eol.EolConvertingStream;
import app.svn.pathencoding.ContentEncoder;
import app.errors.RepoException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EscapeUtil {

    /**
     * Splits on LF, CR or a CRLF pair and decodes each non-empty line with the encoder. Empty
     * lines between breaks become "", but a trailing break adds no empty entry. Example: bytes
     * a\r\n\nb give "a", "", "b"; empty input gives an empty list.
     */
    public static List splitLines(byte[] contentData, ContentEncoder ce) throws RepoException {
        List result = new ArrayList();
        int start = 0;
        // The loop runs one index past the end so a last line without a terminator is still
        // flushed.
        for(int i=0; i<=contentData.length; i++) {
            if(i==contentData.length || contentData[i]=='\n'|| contentData[i]=='\r' ) {
                int length = i-start;
                if(length>0) {
                    byte[] lineData = new byte[length];
                    System.arraycopy(contentData,start,lineData,0,length);
                    result.add(ce.decode(lineData));
                } else if(i!=contentData.length) {
                    result.add("");
                }
                // A CR directly followed by LF is consumed as a single break, so CRLF does not
                // yield an extra empty line.
                if(i+1<contentData.length && contentData[i]=='\r' && contentData[i+1]=='\n') {
                    i++;
                }
                start=i+1;
            }
        }
        return result;
    }

    /**
     * Removes only one trailing CRLF or LF; a lone trailing CR is kept.
     */
    public static String stripTrailingEol(String str) {
        if (str.endsWith("\r\n")) {
            return str.substring(0, str.length() - "\r\n".length());
        } else if (str.endsWith("\n")) {
            return str.substring(0, str.length() - "\n".length());
        } else {
            return str;
        }
    }

    public static String toCrlf(String s) {
        //every LF that is not already preceded by CR
        return s.replaceAll("(?<!\r)\n", "\r\n");
    }

    public static String toLf(String s) {
        // Only CRLF pairs change; a lone CR stays as it is.
        return s.replace("\r\n","\n");
    }

    /**
     * When eolIgnore is true no attribute is produced and null is returned.
     */
    public static AttributeState attributeFor(String fileFormat, String originalFileFormat, boolean eolIgnore) {
        return eolIgnore ?
                null :
                getEolAttribute(fileFormat, originalFileFormat);
    }

    /**
     *
     * @return the decoded part of the eol attribute key before '#',
     * or null if there is none or it is "unset"
     */
    public static String getEolPart(AttributeState eolAttribute) {
        String key = eolAttribute.getKey();
        //format is encodedFileFormat#encodedOriginalFileFormat
        int i0 = key.indexOf("#");
        // A key without '#', such as plain "lf", carries no format parts.
        if(i0==-1) {
            return null;
        }
        String found = key.substring(0, i0);
        if("unset".equals(found)) {
            return null;
        }
        return EncodingUtils.urlDecodeSafe(found);
    }

    public static String getModePart(AttributeState eolAttribute) {
        String key = eolAttribute.getKey();
        //format is encodedFileFormat#encodedOriginalFileFormat
        int i0 = key.indexOf("#");
        if(i0==-1) {
            return null;
        }
        // Everything after the first '#' is taken; encodePath turns any '#' into %23, so the
        // separator is unambiguous.
        String found = key.substring(i0+1);
        if("unset".equals(found)) {
            return null;
        }
        return EncodingUtils.urlDecodeSafe(found);
    }

    public static AttributeState getEolAttribute(String fileFormat, String originalfileFormat) {
        // A null format is written as the literal "unset", which getEolPart and getModePart read
        // back as null.
        if (fileFormat == null) {
            fileFormat = "unset";
        }
        if (originalfileFormat == null) {
            originalfileFormat = "unset";
        }
        return AttributeState.of(encodePath(fileFormat) + "#" + encodePath(originalfileFormat));
    }

    public static InputStream wrapStream(InputStream delegate, TextAttributeValue textAttrValue, EolStyle eolStyleValue) {
        // An UNSET text attribute returns the stream unchanged whatever the eol style.
        if(textAttrValue == TextAttributeValue.UNSET) {
            return delegate;
        }

        switch (eolStyleValue) {
            case CRLF:
                return new EolConvertingStream(delegate, EolAttributeValue.CRLF);
            case LF:
            // NATIVE is converted to LF here, the same as LF.
            case NATIVE:
                return new EolConvertingStream(delegate, EolAttributeValue.LF);
            default:
                // Any other style ends in Check.fail; the throw after it keeps the method from
                // finishing without a return.
                Check.fail("Internal error: check the eol translation tables");
                throw new InternalError();
        }

    }

    /**
     * URL-encodes each segment from PathUtils.segments on its own and rejoins them with '/', so
     * slashes survive; the loop's trailing '/' is removed and '#' is escaped as %23.
     */
    private static String encodePath(String path) {
        Iterable segments = PathUtils.segments(path);
        StringBuilder b = new StringBuilder();
        for(String seg : (Iterable<String>) segments) {
            b.append(EncodingUtils.urlEncodeSafe(seg));
            b.append('/');
        }
        if(b.length()>0) {
            b.deleteCharAt(b.length()-1);
        }
        String result = b.toString();
        return result.replace("#","%23");
    }
}
