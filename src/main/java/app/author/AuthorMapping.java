/*
 * Holds one mapping from a user name to a canonical name and email. AuthorMap uses the name as the
 * key for getIdent and the email as the key for getName.
 */
package app.author;

class AuthorMapping {
    private final String name;
    private final String canonicalName;
    private final String email;

    public AuthorMapping(String name, String canonicalName, String email) {
        this.name = name;
        this.canonicalName = canonicalName;
        this.email = email;
    }

    public boolean matchesName(String name) {
        // Exact, case-sensitive comparison. A null argument never matches.
        return this.name.equals(name);
    }

    public boolean matchesEmail(String email) {
        return this.email.equals(email);
    }

    public String getName() {
        return name;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getEmail() {
        return email;
    }
}
