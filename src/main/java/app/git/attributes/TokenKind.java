/*
 * Lists four token kinds: a symbol, a carriage return, a line feed and end of input.
 */
package app.git.attributes;

enum TokenKind {

  SYMBOL, CR, LF, EOF

}
