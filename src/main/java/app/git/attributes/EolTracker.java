/*
 * Collects line-ending evidence byte by byte through an EolDetector and answers queries on it.
 * feed passes bytes through. The first query calls finish on the detector. Later queries see that
 * it is finished and do not call finish again.
 */
package app.git.attributes;

import app.soldevel.Check;
import eol.attributes.EolAttributeValue;

public class EolTracker {
    private final EolDetector state;

    public EolTracker() {
        this.state = new EolDetector();
    }

    /**
     * Checks whether given stream contains one or more newline sequences.
     */
    public boolean hasEol() {
        return hasCr() || isLf() || hasCrlf();
    }

    /**
     * Checks whether given parameter contains
     * different kinds of eols.
     */
    public boolean isMixed() {
        // True when at least two of the three flags hasCr, isLf and hasCrlf are set.
        return hasCr() && isLf() || hasCrlf() && isLf() || hasCrlf() && hasCr();
    }


    public EolAttributeValue getEolStyle() {
        // The preconditions require some line ending to have been seen, and not a mix. An input
        // with no line ending therefore fails the check instead of returning a value.
        Check.check(hasEol());
        Check.check(!isMixed());
        // With only isLf set the result is LF; with only hasCrlf set it is CRLF; with only hasCr
        // set it falls through to UNSET.
        if (isLf()) {
            return EolAttributeValue.LF;
        } else if (hasCrlf()) {
            return EolAttributeValue.CRLF;
        } else {
            return EolAttributeValue.UNSET;
        }
    }

    public boolean isLf() {
        ensureStateUpdated();
        return state.isLfSeen();
    }

    public boolean hasCr() {
        ensureStateUpdated();
        return state.isEolSeen();
    }

    public boolean hasCrlf() {
        ensureStateUpdated();
        return state.isCrSeen();
    }

    public void feed(byte[] b, int off, int len) {
        // Bytes from off up to off + len - 1 are fed one at a time, in order.
        for (int i = off; i < off + len; i++) {
            state.feed(b[i]);
        }
    }

    private void ensureStateUpdated() {
        if (!isStateUpdated()) {
            updateState();
        }
    }

    private boolean isStateUpdated() {
        return state.isFinished();
    }

    private void updateState() {
        state.finish();
    }
}
