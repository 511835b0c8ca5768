/*
 * Exercises the .gitattributes and .gitignore models: reading and matching lines, scoping a nested
 * file to its directory, writing Subversion-derived attributes and ignores as Git lines, and
 * collecting anchored ignore rules across nested files.
 */
package app.attributes;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import app.svn.pathencoding.CharsetPathCodec;

public class AttributeRulesTest {

  @Test
  public void laterGitattributesLinesWinAndNameOnlyPatternsMatchInAnyDirectory() throws Exception {
    IgnoreFile file = new IgnoreFile();
    String text = "# eol rules\n*.txt text eol=lf\n/bin/*.txt -text\n*.png binary\n";
    file.load(new StringReader(text));

    assertEquals("{eol=eol=lf, text=text}", attributesOf(file, "docs/a.txt"));
    assertEquals("{eol=eol=lf, text=-text}", attributesOf(file, "bin/a.txt"));
    assertEquals("{binary=binary}", attributesOf(file, "img/logo.png"));
    assertEquals(text, file.toText());
  }

  @Test
  public void attributesOfADirectoryFileApplyOnlyBelowIt() throws Exception {
    IgnoreFile sub = new IgnoreFile();
    sub.load(new StringReader("*.c eol=crlf\n"));
    // The sub-file sits in "src" under an empty root node, so its *.c rule reaches src/main.c but
    // not srcx/main.c, whose first segment merely starts with src.
    NestedIgnore node = new NestedIgnore(sub, "src", new NestedIgnore(new IgnoreFile(), "", null));

    assertEquals("{eol=eol=crlf}", walk(node, "src/main.c"));
    assertEquals("{}", walk(node, "srcx/main.c"));
  }

  @Test
  public void fileAttributesAreWrittenAsGitattributesLinesAndReplacedWhenTheyChange() throws Exception {
    AttributeWalkList gitattributes = new AttributeWalkList();
    gitattributes.walk(PropertyRule.create("docs/a.txt", new Attribute("text", AttributeState.SET)));
    gitattributes.walk(PropertyRule.create("docs/a.txt", new Attribute("eol", AttributeState.of("lf"))));
    gitattributes.walk(PropertyRule.create("b.png", new Attribute("text", AttributeState.UNSET)));
    // This walk sets eol for docs/a.txt a second time; the written file holds one line for the
    // path, with the newer crlf value.
    gitattributes.walk(PropertyRule.create("docs/a.txt", new Attribute("eol", AttributeState.of("crlf"))));

    RuleFile root = gitattributes.findEntry("");
    // b.png gets a leading slash so it matches only at the root, while docs/a.txt already contains
    // a slash.
    assertEquals("/b.png -text\ndocs/a.txt text eol=crlf\n",
        new String(root.toBytes(new CharsetPathCodec("UTF-8")), "UTF-8"));
    AttributeSet found = new AttributeSet();
    gitattributes.walk(PropertyVisitRule.create("docs/a.txt", found));
    assertEquals(AttributeState.SET, found.getText());
    assertEquals(AttributeState.of("crlf"), found.getEol());
  }

  @Test
  public void svnIgnoreValuesBecomeAnchoredGitignoreLinesAndReadBack() throws Exception {
    NodeList gitignore = new NodeList();
    // An svn:ignore value applies only to its own directory, so each becomes a slash-anchored
    // line; the names read back come without the slash.
    gitignore.walk(PropertyNameRule.create("", "*.o", false));
    gitignore.walk(PropertyNameRule.create("", "build", false));

    RuleFile root = gitignore.findEntry("");
    assertEquals("/*.o\n/build\n", new String(root.toBytes(new CharsetPathCodec("UTF-8")), "UTF-8"));

    NameCollector names = NameCollector.of("");
    gitignore.walk(names);
    assertEquals("*.o\nbuild\n", names.joinNames());

    // The true flag removes "build"; *.o stays.
    gitignore.walk(PropertyNameRule.create("", "build", true));
    NameCollector after = NameCollector.of("");
    gitignore.walk(after);
    assertEquals("*.o\n", after.joinNames());
  }

  @Test
  public void anchoredRulesOfEveryNestedIgnoreFileAlongThePathAreCollected() throws Exception {
    NodeList gitignore = new NodeList();
    // Files at the root, at a and at a/b each hold one anchored rule reaching through a/b/c; the
    // collector there must gather r0, r1 and r2 from all three, and the TreeSet ignores their
    // order.
    gitignore.append(IgnoreParser.addLines(new DirectoryNode(""), Arrays.asList("/a/b/c/r0/x"), IgnoreFormat.GIT_IGNORE));
    gitignore.append(IgnoreParser.addLines(new DirectoryNode("a"), Arrays.asList("/b/c/r1/x"), IgnoreFormat.GIT_IGNORE));
    gitignore.append(IgnoreParser.addLines(new DirectoryNode("a/b"), Arrays.asList("/c/r2/x"), IgnoreFormat.GIT_IGNORE));

    PathCollector collector = new PathCollector("a/b/c", false);
    gitignore.walk(collector);
    assertEquals("[r0, r1, r2]", new TreeSet<String>(collector.getMatched()).toString());
  }

  private static String attributesOf(IgnoreFile file, String path) {
    final Map<String, String> found = new TreeMap<String, String>();
    file.matchesAll(path, new EntryVisitor() {
      public boolean visit(Attribute entry) {
        found.put(entry.getKey(), entry.toString());
        return true;
      }
    }, null);
    return found.toString();
  }

  private static String walk(NestedIgnore node, String path) {
    final Map<String, String> found = new TreeMap<String, String>();
    node.walk(path, new EntryVisitor() {
      public boolean visit(Attribute entry) {
        found.put(entry.getKey(), entry.toString());
        return true;
      }
    });
    return found.toString();
  }
}
