package app.soldevel;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.tmatesoft.svn.core.internal.util.SVNSSLUtil;

import app.repo.ops.ProxySettings;
import app.repo.ops.SvnUrl;

/**
 * Server certificate trust is decided by ProxySettings for this repository root.
 */
class CertificateTrustManager implements X509TrustManager {

    private final SvnUrl reposRoot;
    private final ProxySettings trustDecider;

    public CertificateTrustManager(SvnUrl reposRoot, ProxySettings trustDecider) {
        this.reposRoot = reposRoot;
        this.trustDecider = trustDecider;
    }

    public void checkClientTrusted(X509Certificate[] x509Certificates, String s)  {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws SVNSSLUtil.CertificateNotTrustedException {
        // An empty chain is rejected before the decider is asked.
        if (chain.length == 0) {
            throw new SVNSSLUtil.CertificateNotTrustedException("Can't trust empty certificate list.");
        }
        final String url = "<" + reposRoot.getProtocol() + "://" + reposRoot.getHost() + ":" + reposRoot.getPort() + ">";

        if(!trustDecider.verifyCertificate(reposRoot, url, chain, authType)) {
            throw new SVNSSLUtil.CertificateNotTrustedException("Server is not trusted");
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
