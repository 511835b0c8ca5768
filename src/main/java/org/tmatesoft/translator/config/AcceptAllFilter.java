/*
 * Setting filter that accepts every location, used when none is set.
 */
package org.tmatesoft.translator.config;

final class AcceptAllFilter implements SettingFilter {
    public boolean accept(ConfigLocation o) {
        return true;
    }
}
