/*
 * A strategy that checks whether it handles a ConfigEntry, and opens or saves one for a given
 * revision and commit.
 */
package app.soldevel;

import app.errors.RepoException;

public interface SettingsStorage {
    boolean accepts(ConfigEntry entry);

    ConfigEntry open(RepoContext repoContext, PropertyBag config, String revision, String commitId) throws RepoException;

    void save(RepoContext repoContext, PropertyBag config, String revision, String commitId, ConfigEntry configEntry);
}
