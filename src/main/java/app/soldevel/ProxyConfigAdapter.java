/*
 * Adapts ProxySettings to SVNKit's ISVNProxyManager for one repository URL; every getter passes
 * that URL to the settings.
 */
package app.soldevel;

import app.repo.ops.ProxySettings;
import app.repo.ops.SvnUrl;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.auth.ISVNProxyManager;

class ProxyConfigAdapter implements ISVNProxyManager {

  public ProxyConfigAdapter(ProxySettings settings, SvnUrl url) {
    proxySettings = settings;
    repoUrl = url;
  }

  public String getProxyHost() {
    return proxySettings.getHost(repoUrl);
  }

  public int getProxyPort() {
    return proxySettings.getPort(repoUrl);
  }

  public String getProxyUserName() {
    return proxySettings.getUserName(repoUrl);
  }

  public String getProxyPassword() {
    return proxySettings.getPassword(repoUrl);
  }

  /**
   * Passes null when the proxy was accepted or there is no error message, and the error text
   * otherwise.
   */
  public void acknowledgeProxyContext(boolean accepted, SVNErrorMessage errorMessage) {
    proxySettings.acknowledge(repoUrl, accepted || errorMessage == null ? null : errorMessage.getMessage());
  }

  private final ProxySettings proxySettings;
  private final SvnUrl repoUrl;
}
