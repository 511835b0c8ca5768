/*
 * Enumerates the two rule modes, INCLUDING and EXCLUDING.
 */
package app.repo.ops;

public enum RuleMode {
    INCLUDING,
    EXCLUDING
}
