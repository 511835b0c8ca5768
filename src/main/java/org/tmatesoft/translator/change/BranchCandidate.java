/*
 * Pairs a repository ref with a Rating and turns free-form branch text into such pairs. create
 * cleans the text with normalize: it trims, drops ASCII control characters, turns whitespace into
 * underscores, caps the length and checks the allowed characters. It then asks the
 * RepositoryContext for a ref of the given type, and returns null when either step fails.
 * Candidates never change; scale yields a new one, ordering by compareTo and compareByRating looks
 * only at the rating value, and equals and hashCode use both ref and rating. createExtractor
 * builds a RegexExtractor that finds branch names in text by putting the same name pattern in
 * place of a {branch} placeholder.
 */
package org.tmatesoft.translator.change;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.translator.commitgraph.RefEntry;
import org.tmatesoft.translator.commitgraph.RefType;
import org.tmatesoft.translator.sync.RepositoryContext;

/**
 * кандидат ветки с рейтингом
 */
public class BranchCandidate implements Comparable {

    /**
     * One or more letters, digits, underscores or the listed punctuation marks; the pattern has no
     * capturing group of its own.
     */
    public static final String BRANCH_NAME_REGEX = "[\\w\\+\\-\\.\\?\\@\\%\\#\\*]+";
    public static final Pattern BRANCH_NAME_PATTERN = Pattern.compile(BRANCH_NAME_REGEX);
    /**
     * The limit is checked after whitespace has been replaced, so 'fix login bug' (13 characters)
     * passes and a 21-character name yields null.
     */
    public static final int MAX_NAME_LENGTH = 20;

    private static final String BRANCH_PLACEHOLDER = "\\{branch\\}";

    /**
     * @return Вернется парсер строки с информацией о ветке.
     * В шаблоне строки {branch} обозначает изменяемую часть,
     * на ее место подставляется регулярное выражение имени ветки
     */
    public static RegexExtractor createExtractor(String template, int group) {
        // Matches the literal text {branch} in the template, and every occurrence is replaced.
        String regex = BRANCH_PLACEHOLDER;
        String searchForBranchRegex = BRANCH_NAME_REGEX;
        // replaceAll treats backslashes in its replacement as escapes, so each one is doubled here
        // to keep the name pattern's own escapes intact in the result.
        searchForBranchRegex = searchForBranchRegex.replaceAll("\\\\", "\\\\\\\\");
        String pattern = template.replaceAll(regex, searchForBranchRegex);
        // The name pattern adds no group, so the template must supply its own parentheses: with
        // template 'from ({branch})' and group 1, extract on 'Merged FROM feature-x' returns
        // 'feature-x', case ignored.
        Pattern compiled = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        return new RegexExtractor(compiled, group);
    }

    /**
     * Создает кандидата ветки по имени
     */
    public static BranchCandidate create(String branch, RefType type, Rating rating, RepositoryContext repositoryContext) {
        // Null comes back for null, too-long or disallowed names, and then no ref lookup is made.
        String name = normalize(branch);
        if (name == null) {
            return null;
        }

        // Even a well-formed name yields null when the context has no ref of this type for it.
        RefEntry refSpec = repositoryContext.findRefSpec(name, type);
        if (refSpec == null) {
            return null;
        }

        return new BranchCandidate(refSpec, rating);
    }

    public static BranchCandidate create(RefEntry branch, Rating rating) {
        return new BranchCandidate(branch, rating);
    }

    private static String normalize(String name) {
        if (name == null) {
            return null;
        }

        // trim removes leading and trailing characters up to the space character, control
        // characters at the ends included.
        name = name.trim();
        if (name == null) {
            return null;
        }

        name = stripControlChars(name);
        name = replaceWhitespace(name);

        if (name.length() > MAX_NAME_LENGTH) {
            return null;
        }

        // matches requires the whole name to fit the pattern, so a single character outside the
        // class, such as '/' or ':', rejects it.
        Matcher matcher = BRANCH_NAME_PATTERN.matcher(name);

        if (!matcher.matches()) {
            return null;
        }

        return name;
    }

    private static String replaceWhitespace(String name) {
        // When there is no whitespace the input string itself is returned and no copy is built.
        if (containsWhitespace(name)) {
            return replaceWhitespaceWithUnderscores(name);
        }
        return name;
    }

    /**
     * замена пробелов подчеркиваниями
     */
    private static String replaceWhitespaceWithUnderscores(String name) {
        // Each whitespace character becomes '_' unless the character before it in the input is
        // already '_', and whitespace at index 0 is dropped. 'a b' gives 'a_b' and 'a_ b' gives
        // 'a_b', but 'a  b' gives 'a__b' because the check looks at the input, not the output.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
                continue;
            }

            int pos = i - 1;
            if (pos < 0) {
                continue;
            }
            if (name.charAt(pos) != '_') {
                sb.append('_');
            }
        }

        return sb.toString();
    }

    private static boolean containsWhitespace(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isWhitespace(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * удаление управ. сиволов
     */
    private static String stripControlChars(String name) {
        // Returns the input itself when no control character is present, and copies only when
        // something must be removed.
        if (!containsControlChars(name)) {
            return name;
        }
        return removeControlChars(name);
    }

    private static boolean containsControlChars(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (SVNEncodingUtil.isASCIIControlChar(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * удаление управ. символов
     */
    private static String removeControlChars(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (SVNEncodingUtil.isASCIIControlChar(c)) {
                continue;
            }
            sb.append(c);
        }

        return sb.toString();
    }

    private final RefEntry branch;
    private final Rating rating;

    private BranchCandidate(RefEntry branch, Rating rating) {
        this.branch = branch;
        this.rating = rating;
    }

    public RefEntry getBranch() {
        return branch;
    }

    public Rating getRating() {
        return rating;
    }

    /**
     * Кандидат с рейтингом, масштабированным на коэффициент
     *
     * @param factor
     *         - коэффициент
     */
    public BranchCandidate scale(float factor) {
        // The ref is shared and only the rating is replaced under Rating.scale rules, so a factor
        // of 1 keeps the same Rating object.
        return new BranchCandidate(branch, this.rating.scale(factor));
    }

    public int compareByRating(BranchCandidate other) {
        // A null other counts as lower, so any candidate ranks above it.
        if (other == null) {
            return 1;
        }
        // Only the integer values are compared, so two candidates on different refs with equal
        // values compare as 0 even though equals treats them as different.
        if (getRating().getValue() > other.getRating().getValue()) {
            return 1;
        }
        if (getRating().getValue() < other.getRating().getValue()) {
            return -1;
        }
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        BranchCandidate candidate = (BranchCandidate) obj;

        if (!branch.equals(candidate.branch)) {
            return false;
        }
        if (!rating.equals(candidate.rating)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        int result = rating.hashCode();
        result = 31 * result + branch.hashCode();
        return result;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BranchCandidate[");
        sb.append(branch);
        sb.append(' ');
        sb.append(rating);
        sb.append("]");
        return sb.toString();
    }

    public int compareTo(Object o) {
        // Orders ascending by rating value; an argument that is not a BranchCandidate fails the
        // cast with ClassCastException.
        return compareByRating((BranchCandidate) o);
    }
}
