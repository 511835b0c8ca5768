/*
 * Holds a daemon's process id, port, address bytes and optional user, and stores them as
 * line-based text. write emits pid, port, the address as colon-separated decimal octets and, if
 * set, the user, one per line. read parses those lines back into this same instance and returns
 * it. The instance counts as valid only with a non-negative pid and port and an address of 4 or 16
 * bytes.
 */
package org.tmatesoft.translator.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class DaemonInfo {

    private int pid;
    private int port;
    private byte[] address;
    private String user;


    /**
     * A null address becomes an empty array, so getAddress never returns null. Such an instance
     * fails isValid, and write refuses it.
     */
    public DaemonInfo(int pid, int port, byte[] address, String user) {
        this.pid = pid;
        this.port = port;
        if (address == null) {
            address = new byte[0];
        }
        this.address = address;
        this.user = user;
    }


    /**
     * Overwrites this instance's fields and returns this. pid and port are assigned before the
     * address is checked, so a failure in the address line leaves those two already changed.
     */
    public DaemonInfo read(BufferedReader in) throws IOException {
        String pidString = in.readLine();
        String portString = in.readLine();
        String addressString = in.readLine();
        String userString = in.readLine();
        // Only the user line may be missing; in that case user becomes null, which matches what
        // write emits when user is null.
        if (addressString == null || pidString == null || portString == null) {
            throw new IOException(String.format("error parsing address daemon info (%s, %s, %s)", pidString, portString, addressString));
        }
        try {
            this.pid = Integer.parseInt(pidString);
            this.port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            throw new IOException(String.format("error parsing pid (%s), and port (%s)", pidString, portString));
        }
        List octets = new ArrayList();
        StringTokenizer t = new StringTokenizer(addressString, ":");
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            octets.add(token);
        }
        // Exactly 4 or 16 tokens are accepted. Each token is parsed as a decimal number and only
        // its low 8 bits are kept, so "300" becomes 44 and "-1" becomes 255 without an error.
        if (octets.size() == 4 || octets.size() == 16) {
            this.address = new byte[octets.size()];
            for (int i = 0; i < octets.size(); i++) {
                String octet = (String) octets.get(i);
                try {
                    int b = Integer.parseInt(octet);
                    this.address[i] = (byte) (b & 0xFF);
                } catch (NumberFormatException e) {
                    throw new IOException(String.format("error parsing address (%s)", addressString));
                }
            }
        } else {
            throw new IOException(String.format("error parsing address (%s)", addressString));
        }
        this.user = userString;
        return this;
    }

    /**
     * Throws before writing anything if the instance is invalid. No newline follows the last line,
     * and readLine still returns that final line.
     */
    public DaemonInfo write(Writer writer) throws IOException {
        if (!isValid()) {
            throw new IOException(String.format("error writing pid (%s), and port (%s)", getPid(), getPort()));
        }
        writer.append(Integer.toString(getPid()));
        writer.append('\n');
        writer.append(Integer.toString(getPort()));
        writer.append('\n');
        writer.append(formatAddress());
        if (user != null) {
            writer.append('\n');
            writer.append(user);
        }
        return this;
    }

    public int getPid() {
        return pid;
    }

    public int getPort() {
        return port;
    }

    public byte[] getAddress() {
        return address;
    }

    public String getUser() {
        return user;
    }

    public boolean isValid() {
        return getPort() >= 0 && getPid() >= 0 && (getAddress().length == 4 || getAddress().length == 16);
    }

    @Override
    public String toString() {
        return "pid=" + Integer.toString(getPid())
                + "; port=" + Integer.toString(getPort())
                + "; address=" + formatAddress()
                + "; user=" + user;

    }

    @Override
    public int hashCode() {
        // Adds pid, 17 times the port, 23 times each signed address byte, and 17 times the user's
        // hash. Fields that are equal under equals give the same sum.
        int hash = getPid() + 17 * getPort();
        for (int i = 0; i < getAddress().length; i++) {
            hash += (getAddress()[i] * 23);
        }
        if (user != null) {
            hash += 17 * user.hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact class, so an instance of a subclass never equals a DaemonInfo.
        if (o == null || o.getClass() != DaemonInfo.class) {
            return false;
        }
        DaemonInfo other = (DaemonInfo) o;
        if (other.pid != this.pid) {
            return false;
        }
        if (other.port != this.port) {
            return false;
        }
        if (!Arrays.equals(getAddress(), other.getAddress())) {
            return false;
        }
        if (this.user != null) {
            return this.user.equals(other.user);
        } else if (other.user != null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Each byte is masked to 0–255 before printing, so byte -64 prints as 192 and [127, 0, 0, 1]
     * gives "127:0:0:1".
     */
    private String formatAddress() {
        StringBuffer a = new StringBuffer();
        for (int i = 0; i < getAddress().length; i++) {
            if (i > 0) {
                a.append(":");
            }
            int octet = getAddress()[i] & 0xFF;
            a.append(Integer.toString(octet));
        }
        return a.toString();
    }

}
