/*
 * A package-private class with no members; nothing in it runs.
 */
package app.soldevel;

class Placeholder {

}
