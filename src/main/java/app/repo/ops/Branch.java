/*
 * Models a binding between a path and a ref pattern, written as "path:target", where either side
 * may use whole-segment '*' wildcards. Parsing splits at the first ':', and validate requires both
 * sides to carry the same number of '*' segments. The matching methods test a concrete path or ref
 * against one side, and the rewrite helpers copy the segments matched by each '*' into the other
 * side, turning a pattern into a concrete binding.
 */
package app.repo.ops;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.errors.ConfigException;
import app.soldevel.Check;
import app.soldevel.PathUtils;

public class Branch
{
  private String path;
  private String target;

  /**
   * Two bindings overlap when either their paths or their targets are equal segment by segment per
   * PathUtils.segmentsEqual; one shared side is enough.
   */
  public static boolean overlaps(Branch origin, Branch path)
  {
    if (PathUtils.segmentsEqual(origin.getPath(), path.getPath()))
    {
      return (true);
    } // if

    if (PathUtils.segmentsEqual(origin.getTarget(), path.getTarget()))
    {
      return (true);
    } // if

    return (false);
  } // method overlaps

  /**
   * A null string yields null rather than an error; any other string is split by the constructor
   * and then passed to validate, so a mismatched wildcard count surfaces as ConfigException.
   */
  public static Branch parse(String version) throws ConfigException
  {
    Branch origin;

    if (version == null)
    {
      return (null);
    } // if

    origin = new Branch(version);
    origin.validate();

    return (origin);
  } // method parse

  public Branch(String path)
  {
    int pos;

    // Only the first ':' splits, so any later ':' stays in the target; a string without ':' throws
    // IllegalArgumentException. For "/trunk/:refs/heads/master" the path becomes "trunk" and the
    // target "refs/heads/master", with the target's slashes kept as written.
    pos = path.indexOf(':');

    if (pos == -1)
    {
      throw (
        new IllegalArgumentException(
          "Bad format of branch binding " + path +
          ": it doesn't contain char ':'"));
    }

    this.path = trimSlashes(path.substring(0, pos));
    this.target = path.substring(pos + 1);
  } // method init

  public Branch(String path, String target)
  {
    this.path = path;
    this.target = target;
  } // method init

  @Override
  public String toString()
  {
    return (this.path + ":" + this.target);
  } // inherited

  @Override
  public boolean equals(Object path)
  {
    Branch obj;

    if (this == path)
    {
      return (true);
    } // if

    if ((path == null) || (getClass() != path.getClass()))
    {
      return (false);
    } // if

    obj = (Branch) path;

    if (!this.path.equals(obj.path))
    {
      return (false);
    } // if

    if (!this.target.equals(obj.target))
    {
      return (false);
    } // if

    return (true);
  } // method equals

  @Override
  public int hashCode()
  {
    // Hashing the target alone stays consistent with equals, because bindings that are equal under
    // equals always share a target.
    return (getTarget().hashCode());
  } // method hashCode

  public String getPath()
  {
    return (this.path);
  } // method getPath

  /**
   * An empty target cannot name a ref and is rejected with IllegalStateException before it reaches
   * BranchName.fromFullName.
   */
  public BranchName toRef()
  {
    if (this.target.length() == 0)
    {
      throw (
        new IllegalStateException(
          "Cannot get git reference of binding " + toString() +
          ": it is wildcard"));
    }

    return (BranchName.fromFullName(this.target));
  } // method toRef

  public boolean hasWildcard()
  {
    return (
      PathUtils.containsWildcard(this.path) ||
      PathUtils.containsWildcard(this.target));
  } // method hasWildcard

  public void validate()
    throws ConfigException
  {
    String path, target;

    path = getPath();
    target = getTarget();

    if (countWildcards(path) != countWildcards(target))
    {
      throw (
        new ConfigException(
          "The number of asterisks of parts of " + toString() +
          " is not equal"));
    }
  } // method validate

  public Branch withPath(String path)
  {
    return (rewriteTarget(path));
  } // method withPath

  public Branch rebasePath(BranchName pattern)
  {
    return (rewritePathWith(pattern.getName()));
  } // method rebasePath

  public boolean matchesPath(String pathToMatch)
  {
    String[] segments, matches;

    // An empty string maps to zero segments here because "".split("/") would give one empty
    // segment; as a result, an empty path matches only an empty argument.
    segments = (this.path.length() == 0) ? (new String[0]) : this.path.
      split("/");
    matches = (pathToMatch.length() == 0) ? (new String[0]) : pathToMatch.
      split("/");

    if (matches.length != segments.length)
    {
      return (false);
    } // if

    for (int i = 0; i < matches.length; i++)
    {
      if (!PathUtils.isWildcardOrEqual(segments[i], matches[i]))
      {
        return (false);
      } // if
    } // for

    return (true);
  } // method matchesPath

  public boolean matchesRef(BranchName pattern)
  {
    return (targetMatchesPath(pattern.getName()));
  } // method matchesRef

  public Branch withMatchingPath(String pathToMatch)
  {
    if (matchesPath(pathToMatch))
    {
      return (rewriteTarget(pathToMatch));
    } // if

    return (null);
  } // method withMatchingPath

  public Branch withRefIfMatches(BranchName ref)
  {
    return (rewriteRefIfMatches(ref.getName()));
  } // method withRefIfMatches

  public Branch stripPrefix(String prefix)
  {
    String next, prev;
    int to;

    if ((prefix.length() > 0) && (prefix.charAt(0) == '/'))
    {
      prefix = prefix.substring(1);
    } // if

    prev = getPath();

    // a wildcard binding is compared without its trailing two characters
    if (hasWildcard())
    {
      to = prev.length() - 2;
    }
    else
    {
      to = prev.length();
    }

    if (to == 0)
    {
      return (withPath(""));
    }

    if (prefix.length() < prev.length())
    {
      return (null);
    } // if

    if ((prefix.length() > to) && (prefix.charAt(to) != '/'))
    {
      return (null);
    } // if

    if (!prefix.regionMatches(0, prev, 0, to))
    {
      return (null);
    }

    if (hasWildcard())
    {
      // Searching from to + 1 skips the '/' at the boundary and keeps exactly one more segment,
      // the one the '*' stands for.
      to = prefix.indexOf('/', to + 1);

      if (to == -1)
      {
        return (withPath(prefix));
      }

      next = prefix.substring(0, to);

      return (withPath(next));
    } // if

    return (this);
  } // method stripPrefix

  public String relativePath(String path)
  {
    String result;

    Check.checkWithMessage(
      !path.startsWith("/"), "SVN path " + path + " starts with '/'");

    // The first getPath().length() characters are cut without comparing them, so the caller's path
    // is expected to begin with this binding's path; with path "trunk", "trunk/src/a" gives
    // "src/a" and "trunk" gives "".
    result = path.substring(getPath().length());

    if ((result.length() > 0) && (result.charAt(0) == '/'))
    {
      result = result.substring(1);
    }

    return (result);
  } // method relativePath

  public Branch fillWildcards(String branch)
  {
    String path, target;

    if (!hasWildcard())
    {
      return (identity());
    } // if

    path = getTarget();
    target = getPath();

    return (
      new Branch(
        replaceFirst(target, '*', branch), replaceFirst(path, '*', branch)));
  } // method fillWildcards

  /**
   * Matches the given path against this path from the end; on a match the captured segments fill
   * the wildcards of both sides, and otherwise the result is null.
   */
  public Branch bindWildcards(String path)
  {
    List<String> items;

    items = extractWildcards(path);

    if (items == null)
    {
      return (null);
    } // if

    return (
      new Branch(
        substituteWildcards(items, this.path),
        substituteWildcards(items, this.target)));
  } // method bindWildcards

  public String resolvePath(String path)
  {
    List<String> items;

    items = extractWildcards(path);

    if (items == null)
    {
      return (null);
    }

    return (joinPath(items));
  } // method resolvePath

  public Branch joinTarget(String subdir)
  {
    return (new Branch(this.path, PathUtils.joinPath(subdir, this.target)));
  } // method joinTarget

  public boolean targetMatches(Branch rename)
  {
    return (PathUtils.segmentsEqual(getTarget(), rename.getTarget()));
  } // method targetMatches

  public Branch replacePath(String target)
  {
    return (new Branch(target, this.target));
  } // method replacePath

  // Compares segments from the end and collects the values matched by '*'.
  private List<String> extractWildcards(String subdir)
  {
    String[] items, xml;
    List<String> asterisks;
    int i;

    items = this.path.split("/");
    xml = subdir.split("/");
    asterisks = new ArrayList<String>();

    if (subdir.length() == 0)
    {
      if (this.path.length() == 0)
      {
        return (asterisks);
      } // if

      return (null);
    } // if

    if (xml.length > items.length)
    {
      return (null);
    } // if

    for (i = 1; i <= items.length; i++)
    {
      if (i > xml.length)
      {
        if ("*".equals(items[items.length - i]))
        {
          return (null);
        } // if
      }
      else if ("*".equals(items[items.length - i]))
      {
        asterisks.add(xml[xml.length - i]);
      }
      else if (!xml[xml.length - i].equals(items[items.length - i]))
      {
        return (null);
      } // if
    } // for

    return (asterisks);
  } // method extractWildcards

  private boolean targetMatchesPath(String pathToMatch)
  {
    String[] segments, matches;

    // Unlike matchesPath, there is no empty-string case here, so an empty target compares as one
    // empty segment.
    segments = this.target.split("/");
    matches = pathToMatch.split("/");

    if (matches.length != segments.length)
    {
      return (false);
    } // if

    for (int i = 0; i < matches.length; i++)
    {
      if (!PathUtils.isWildcardOrEqual(segments[i], matches[i]))
      {
        return (false);
      } // if
    } // for

    return (true);
  } // method targetMatchesPath

  private Branch rewriteRefIfMatches(String pathToMatch)
  {
    if (targetMatchesPath(pathToMatch))
    {
      return (rewritePath(pathToMatch));
    } // if

    return (null);
  } // method rewriteRefIfMatches

  private Branch rewritePathWith(String pattern)
  {
    return (rewritePath(pattern));
  } // method rewritePathWith

  private String getTarget()
  {
    return (this.target);
  } // method getTarget

  private Branch identity()
  {
    return (this);
  } // method identity

  private int countWildcards(String pattern)
    throws ConfigException
  {
    String[] parts;
    int count;

    parts = pattern.split("/");
    count = 0;

    for (String part : parts)
    {
      if (part.equals("*"))
      {
        count++;
      }
      else if (part.contains("*"))
      {
        throw (
          new ConfigException(
            "The slice of " + pattern + " (" + part +
            ") contains '*' but doesn't equal to it"));
      }
    }

    return (count);
  } // method countWildcards

  /**
   * Null sides count as empty. The walk stops at the shorter segment list, and only '*' segments
   * of the path consume a '*' from the target.
   */
  private Branch rewriteTarget(String origin)
  {
    String path, target;
    Iterator<String> to, from;
    String xml1, xml2;

    path = this.path;
    target = this.target;

    if (path == null)
    {
      path = "";
    } // if

    if (target == null)
    {
      target = "";
    } // if

    to = PathUtils.segments(origin).iterator();
    from = PathUtils.segments(path).iterator();

    while (to.hasNext() && from.hasNext())
    {
      xml1 = to.next();
      xml2 = from.next();

      if (xml2.equals("*"))
      {
        target = replaceFirst(target, '*', xml1);
      }
    }

    return (new Branch(origin, target));
  } // method rewriteTarget

  /**
   * The mirror of rewriteTarget: the new ref's segments are walked against the target's, and each
   * '*' in the target fills the next '*' in the path.
   */
  private Branch rewritePath(String origin)
  {
    String path, target;
    Iterator<String> to, from;
    String xml1, xml2;

    path = this.path;
    target = this.target;

    if (path == null)
    {
      path = "";
    } // if

    if (target == null)
    {
      target = "";
    } // if

    to = PathUtils.segments(origin).iterator();
    from = PathUtils.segments(target).iterator();

    while (to.hasNext() && from.hasNext())
    {
      xml1 = to.next();
      xml2 = from.next();

      if (xml2.equals("*"))
      {
        path = replaceFirst(path, '*', xml1);
      }
    }

    return (new Branch(path, origin));
  } // method rewritePath

  /**
   * Removes at most one slash at each end: "/trunk/" becomes "trunk", "//a//" becomes "/a/", and
   * "/" becomes "".
   */
  private static String trimSlashes(String version)
  {
    if (version.startsWith("/"))
    {
      version = version.substring("/".length());
    } // if

    if (version.endsWith("/"))
    {
      version = version.substring(0, version.length() - "/".length());
    } // if

    return (version);
  } // method trimSlashes

  // Wildcards are filled from the end of the collected list.
  private static String substituteWildcards(List<String> items, String path)
  {
    String[] xml;
    StringBuilder builder;
    int size;
    int i, index;

    if (path.length() == 0)
    {
      return ("");
    } // if

    xml = path.split("/");
    size = items.size();
    i = 0;

    if (size == 0)
    {
      return (path);
    } // if

    for (int k = 0; k < xml.length; k++)
    {
      if ("*".equals(xml[k]))
      {
        {
        	index = size - ++i;
        }

        xml[k] = items.get(index);
      } // if
    } // for

    builder = new StringBuilder(xml[0]);

    for (int item = 1; item < xml.length; item++)
    {
      builder.append('/').append(xml[item]);
    } // for

    return (builder.toString());
  } // method substituteWildcards

  private static String replaceFirst(String to, char path, String xml)
  {
    StringBuilder builder;
    char p;

    builder = new StringBuilder();

    for (int i = 0; i < to.length(); i++)
    {
      p = to.charAt(i);

      if (p == path)
      {
        builder.append(xml);

        if (i + 1 < to.length())
        {
          builder.append(to.substring(i + 1));
        } // if

        return (builder.toString());
      } // if

      builder.append(p);
    } // for

    return (builder.toString());
  } // method replaceFirst

  private static String joinPath(List<String> branch)
  {
    StringBuilder builder;

    if (branch.size() == 0)
    {
      return ("");
    } // if

    builder = new StringBuilder();

    for (String item : branch)
    {
      builder.append(item);
      builder.append('/');
    } // for

    return (dropTrailingSlash(builder).toString());
  } // method joinPath

  private static StringBuilder dropTrailingSlash(StringBuilder path)
  {
    int last;

    last = path.length() - 1;

    {
    	Check.check(path.charAt(last) == '/');
    }

    path.deleteCharAt(last);

    return (path);
  } // method dropTrailingSlash
} // class Branch
