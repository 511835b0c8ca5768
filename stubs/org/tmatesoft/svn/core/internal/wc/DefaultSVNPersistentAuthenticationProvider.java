/*
 * Stand-in for an outside Subversion library, written from this project's callers.
 */
package org.tmatesoft.svn.core.internal.wc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSHAuthentication;
import org.tmatesoft.svn.core.auth.SVNSSLAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;

/**
 * Keeps credentials in files under a directory, one sub-directory per kind and one file per
 * realm, in the key/value format of the command-line client's own "auth" cache ("K n / key /
 * V n / value ... END"), so both can read each other's entries.
 */
public class DefaultSVNPersistentAuthenticationProvider implements ISVNAuthenticationProvider {

    private final File directory;
    private final String userName;
    private final ISVNAuthenticationStorageOptions storageOptions;
    private final DefaultSVNOptions options;
    private final ISVNHostOptionsProvider hostOptionsProvider;

    public DefaultSVNPersistentAuthenticationProvider(File directory, String userName,
                                                      ISVNAuthenticationStorageOptions storageOptions,
                                                      DefaultSVNOptions options,
                                                      ISVNHostOptionsProvider hostOptionsProvider) {
        this.directory = directory;
        this.userName = userName;
        this.storageOptions = storageOptions == null ? ISVNAuthenticationStorageOptions.DEFAULT : storageOptions;
        this.options = options;
        this.hostOptionsProvider = hostOptionsProvider;
    }

    /**
     * The file name for a realm: the MD5 of the realm in hexadecimal.
     */
    protected String getAuthFileName(String realm) {
        return SVNFileUtil.computeChecksum(realm);
    }

    /**
     * The realm as used for the file name; unchanged here.
     */
    protected String preprocessRealm(String realm) {
        return realm;
    }

    public DefaultSVNOptions getOptions() {
        return options;
    }

    public ISVNHostOptionsProvider getHostOptionsProvider() {
        return hostOptionsProvider;
    }

    public SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                         SVNAuthentication previousAuth, boolean authMayBeStored) throws SVNException {
        if (previousAuth != null || kind == null || realm == null) {
            return null;
        }
        File file = new File(new File(directory, kind), getAuthFileName(preprocessRealm(realm)));
        Map<String, String> values = file.isFile() ? readHash(file) : null;
        if (values == null) {
            if (ISVNAuthenticationManager.USERNAME.equals(kind) && userName != null) {
                return new SVNUserNameAuthentication(userName, authMayBeStored, url, false);
            }
            return null;
        }
        String storedUser = values.get("username");
        if (storedUser == null) {
            storedUser = userName;
        }
        if (ISVNAuthenticationManager.PASSWORD.equals(kind)) {
            String password = values.get("password");
            return password == null ? null : new SVNPasswordAuthentication(storedUser, password, authMayBeStored, url, false);
        } else if (ISVNAuthenticationManager.USERNAME.equals(kind)) {
            return storedUser == null ? null : new SVNUserNameAuthentication(storedUser, authMayBeStored, url, false);
        } else if (ISVNAuthenticationManager.SSH.equals(kind)) {
            String key = values.get("key");
            int port = parsePort(values.get("port"));
            if (key != null) {
                return new SVNSSHAuthentication(storedUser, new File(key), values.get("passphrase"), port, authMayBeStored, url, false);
            }
            return new SVNSSHAuthentication(storedUser, values.get("password"), port, authMayBeStored, url, false);
        } else if (ISVNAuthenticationManager.SSL.equals(kind)) {
            String certificate = values.get("ssl-client-cert-file");
            String passphrase = values.get("passphrase");
            return new SVNSSLAuthentication(certificate == null ? null : new File(certificate), passphrase, authMayBeStored, url, false);
        }
        return null;
    }

    /**
     * Writes the credentials for the realm. Passwords and passphrases are left out when the
     * store handler of the storage options does not allow keeping them as plain text.
     */
    public void saveAuthentication(SVNAuthentication auth, String kind, String realm) throws SVNException {
        if (auth == null || kind == null || realm == null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("svn:realmstring", realm);
        if (auth.getUserName() != null) {
            values.put("username", auth.getUserName());
        }
        ISVNAuthStoreHandler handler = storageOptions.getAuthStoreHandler();
        if (auth instanceof SVNPasswordAuthentication) {
            if (handler == null || handler.canStorePlainTextPasswords(realm, auth)) {
                // Only the pass type "simple" is ever written here, so a permitted password always
                // goes to disk as plain text, and reading ignores any stored pass type. The
                // library can also keep passwords through platform stores, such as "wincrypt" on
                // Windows; this stub neither writes nor reads those entries.
                values.put("passtype", "simple");
                values.put("password", ((SVNPasswordAuthentication) auth).getPassword());
            }
        } else if (auth instanceof SVNSSHAuthentication) {
            SVNSSHAuthentication ssh = (SVNSSHAuthentication) auth;
            if (ssh.getPrivateKeyFile() != null) {
                values.put("key", ssh.getPrivateKeyFile().getAbsolutePath());
                if (ssh.getPassphrase() != null && (handler == null || handler.canStorePlainTextPassphrases(realm, auth))) {
                    values.put("passphrase", ssh.getPassphrase());
                }
            } else if (ssh.getPassword() != null && (handler == null || handler.canStorePlainTextPasswords(realm, auth))) {
                values.put("password", ssh.getPassword());
            }
            if (ssh.getPortNumber() >= 0) {
                values.put("port", String.valueOf(ssh.getPortNumber()));
            }
        } else if (auth instanceof SVNSSLAuthentication) {
            SVNSSLAuthentication ssl = (SVNSSLAuthentication) auth;
            if (ssl.getCertificateFile() != null) {
                values.put("ssl-client-cert-file", ssl.getCertificateFile().getAbsolutePath());
            }
            if (ssl.getPassword() != null && (handler == null || handler.canStorePlainTextPassphrases(realm, auth))) {
                values.put("passphrase", ssl.getPassword());
            }
        }
        File kindDir = new File(directory, kind);
        SVNFileUtil.ensureDirectoryExists(kindDir);
        writeHash(new File(kindDir, getAuthFileName(preprocessRealm(realm))), values);
    }

    private static int parsePort(String text) {
        try {
            return text == null ? -1 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> readHash(File file) throws SVNException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        try (InputStream in = new FileInputStream(file)) {
            while (true) {
                String header = readLine(in);
                if (header == null || header.equals("END")) {
                    break;
                }
                if (!header.startsWith("K ")) {
                    throw malformed(file);
                }
                String key = readCounted(in, Integer.parseInt(header.substring(2).trim()));
                String valueHeader = readLine(in);
                if (valueHeader == null || !valueHeader.startsWith("V ")) {
                    throw malformed(file);
                }
                values.put(key, readCounted(in, Integer.parseInt(valueHeader.substring(2).trim())));
            }
        } catch (IOException | NumberFormatException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.MALFORMED_FILE, e));
        }
        return values;
    }

    private static void writeHash(File file, Map<String, String> values) throws SVNException {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                byte[] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
                byte[] value = entry.getValue().getBytes(StandardCharsets.UTF_8);
                out.write(("K " + key.length + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(key);
                out.write(("\nV " + value.length + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(value);
                out.write('\n');
            }
            out.write("END\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e));
        }
        SVNFileUtil.rename(tmp, file);
        file.setWritable(false, false);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            line.write(b);
        }
        if (b < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readCounted(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("Unexpected end of file");
            }
            read += n;
        }
        in.read();
        return new String(data, StandardCharsets.UTF_8);
    }

    private static SVNException malformed(File file) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.MALFORMED_FILE, "Malformed credentials file " + file));
    }
}
