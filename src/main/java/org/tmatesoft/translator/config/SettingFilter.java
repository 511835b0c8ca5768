/*
 * Predicate that decides whether a given ConfigLocation is accepted.
 */
package org.tmatesoft.translator.config;

interface SettingFilter {
  boolean accept(ConfigLocation location);
}
