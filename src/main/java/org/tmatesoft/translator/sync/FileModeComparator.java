/*
 * Compares two encoded entry names through HistoryWalker2.compareEntries with regular-file mode
 * bits on both sides, so raw byte arrays sort as that comparison orders such entries.
 */
package org.tmatesoft.translator.sync;

import java.util.Comparator;

import org.eclipse.jgit.lib.FileMode;

final class FileModeComparator implements Comparator {

    public int compareBytes(final byte[] sameEncoded, final byte[] gitpEncoded) {
        return HistoryWalker2.compareEntries(sameEncoded, FileMode.REGULAR_FILE.getBits(), gitpEncoded, FileMode.REGULAR_FILE.getBits());
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareBytes((byte[]) o1, (byte[]) o2);
    }
}
