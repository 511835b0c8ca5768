/*
 * Turns the bytes of an ignore or attributes file into a rule file. create picks DirectoryNode for
 * GIT_IGNORE or FileNode for GIT_ATTRIBUTES, EscapeUtil.splitLines decodes and splits the bytes,
 * and addLines appends one rule per line. The public parse methods cast the result to the type
 * that create returns for their format.
 */
package app.attributes;

import app.svn.pathencoding.ContentEncoder;
import eol.attributes.EscapeUtil;
import app.errors.RepoException;

import java.io.IOException;
import java.util.List;

public class IgnoreParser {

    public static DirectoryNode parseIgnore(String path, byte[] bytes, ContentEncoder encoder) throws RepoException {
        try {
            // This throw never runs; it only makes the catch of IOException legal, since nothing
            // else in the try declares that checked exception.
            if (false) {
                throw (IOException) null;
            }
            return (DirectoryNode) parse(path, bytes, IgnoreFormat.GIT_IGNORE, encoder);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    public static FileNode parseAttributes(String path, byte[] bytes, ContentEncoder encoder) throws RepoException {
        try {
            if (false) {
                throw (IOException) null;
            }
            return (FileNode) parse(path, bytes, IgnoreFormat.GIT_ATTRIBUTES, encoder);
        } catch (IOException e) {
            throw RepoException.wrap(e);
        }
    }

    private static RuleFile parse(String path, byte[] bytes, IgnoreFormat format,
            ContentEncoder encoder) throws RepoException {
        final RuleFile result = create(path, format);
        List<String> ls = EscapeUtil.splitLines(bytes, encoder);
        addLines(result, ls, format);
        return result;
    }

    /**
     * Each line is trimmed and kept as its own rule, blank lines included. Rules are appended
     * after any the file already holds, and the same file is returned.
     */
    public static RuleFile addLines(RuleFile result, List<String> ls, IgnoreFormat format) {
        for (String line : ls) {
            String trimmed = line.trim();
            IgnoreRuleBase e = newEntry(format);
            // setText parses the pattern as well as storing the text.
            e.setText(trimmed);
            result.addEntry(e);
        }
        return result;
    }

    public static RuleFile create(String path, IgnoreFormat format) {
        switch (format) {
        case GIT_IGNORE:
            return new DirectoryNode(path);
        case GIT_ATTRIBUTES:
            return new FileNode(path);
        default:
            throw new UnsupportedOperationException();
        }
    }

    private static IgnoreRuleBase newEntry(IgnoreFormat format) {
        switch (format) {
        case GIT_IGNORE:
            return new LineFile();
        case GIT_ATTRIBUTES:
            return new AttributeFile();
        default:
            throw new UnsupportedOperationException();
        }
    }

}
