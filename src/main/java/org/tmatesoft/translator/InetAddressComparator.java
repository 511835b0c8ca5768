/*
 * Orders network addresses for choosing a local bind address: loopback before non-loopback, then
 * IPv4 before other families, then by the text of toString.
 */
package org.tmatesoft.translator;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Comparator;

class InetAddressComparator implements Comparator {

  public int compareAddresses(InetAddress one, InetAddress other) {
    if (one.isLoopbackAddress() != other.isLoopbackAddress()) {
      return one.isLoopbackAddress() ? -1 : 1;
    } else if ((one instanceof Inet4Address) != (other instanceof Inet4Address)) {
      return one instanceof Inet4Address ? -1 : 1;
    } else {
      // A TreeSet using this order treats two addresses with equal toString as one element.
      return one.toString().compareTo(other.toString());
    }
  }

  public int compare(Object one, Object other) {
    return compareAddresses((InetAddress) one, (InetAddress) other);
  }

}
