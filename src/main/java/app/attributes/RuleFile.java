/*
 * Named, ordered list of rule lines that renders back to text or bytes, one line per rule, each
 * ending in a newline. An empty file gives an empty result.
 */
package app.attributes;

import app.svn.pathencoding.ContentEncoder;
import app.errors.RepoException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class RuleFile {
    protected final List<IgnoreRuleBase> entries;
    protected final String name;

    protected RuleFile() {
        this("");
    }

    protected RuleFile(String name) {
        this.entries = new ArrayList<>();
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (IgnoreRuleBase e : entries) {
            sb.append(e).append('\n');
        }
        return sb.toString();
    }

    public byte[] toBytes(ContentEncoder encoder) throws RepoException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (IgnoreRuleBase e : entries) {
            try {
                // ByteArrayOutputStream.write(byte[]) is inherited from OutputStream and declares
                // IOException, so it is wrapped; the single-byte write below declares none.
                bos.write(e.toBytes(encoder));
            } catch (IOException e1) {
                throw RepoException.wrap(e1);
            }
            bos.write('\n');
        }
        return bos.toByteArray();
    }

    public String getName() {
        return name;
    }

    public List<IgnoreRuleBase> getEntries() {
        // The live list is returned; walkers iterate it and PatternFilter removes rules from it.
        return entries;
    }

    public void addEntry(IgnoreRuleBase e) {
        entries.add(e);
    }

}
