/*
 * Lists three letter-case styles: all lower case, all upper case, or only the first letter upper
 * case.
 */
package org.tmatesoft.translator.sync;

enum CaseMode {

  LOWER_CASE,

  UPPER_CASE,

  FIRST_LETTER_UPPER_CASE;
}
