/*
 * Accepts exactly the attribute names text, eol and svneol; the stored settings are never
 * consulted.
 */
package app.git.attributes;

class EolAttributeMatcher implements PathPredicate {
	final EolPropertyHandler settings;

	EolAttributeMatcher(EolPropertyHandler settings) {
		this.settings = settings;
	}

	public boolean matches(String attrName) {
		return attrName.equals("text") || attrName.equals("eol") || attrName.equals("svneol");
	}
}
