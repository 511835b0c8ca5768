/*
 * Adds direct libc calls through JNA on top of the command-based manager: kill(pid, 0) checks
 * liveness, kill(pid, 9) terminates, and getpid reports the current pid. Each native path that
 * fails falls back to the superclass's command-based version.
 */
package org.tmatesoft.translator.process.platform;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.tmatesoft.translator.logging.ErrorLog;
import org.tmatesoft.translator.util.OperatingSystem;
import org.tmatesoft.translator.util.TranslatorException;

public class NativeProcessManager extends ExecProcessManager {
    public static CLibrary libc;

    static {
        // libc is loaded only on FreeBSD, Linux, OpenBSD and macOS. Any load failure leaves it
        // null, which makes every native call below return -1.
        try {
            if (Platform.isFreeBSD() || Platform.isLinux() || Platform.isOpenBSD() || Platform.isMac()) {
                libc = Native.load("c", CLibrary.class);
            }
        } catch (Throwable th) {
            libc = null;
        }
    }

    public NativeProcessManager(OperatingSystem platform) {
        super(platform);
    }

    @Override
    protected boolean terminateProcess(int pid) {
        if (pid <= 0) {
            return false;
        }
        // A zero return from kill means the signal was delivered. Otherwise the superclass's kill
        // -9 command is tried.
        if (sendSignal(pid, 9) == 0) {
            ErrorLog.getInstance().logFormatted("Platform JNA: process %s killed.", pid);
            return true;
        }
        ErrorLog.getInstance().logFormatted("Platform JNA: process was not %s killed.", pid);
        return super.terminateProcess(pid);
    }

    @Override
    protected boolean checkProcessRunning(int pid) throws TranslatorException {
        if (pid <= 0) {
            return false;
        }
        if (sendSignal(pid, 0) == 0) {
            ErrorLog.getInstance().logFormatted("Platform JNA: process %s is running.", pid);
            return true;
        }
        ErrorLog.getInstance().logFormatted("Platform JNA: process %s is not running.", pid);
        return super.checkProcessRunning(pid);
    }

    @Override
    public int getPid() {
        final int nativePid = getNativePid();
        if (nativePid > 0) {
            ErrorLog.getInstance().logFormatted("Platform JNA: current process pid is %s.", nativePid);
            return nativePid;
        }
        return super.getPid();
    }

    /**
     * Returns kill's result, or -1 when libc is unavailable or the call throws, so callers treat
     * both cases like a failed signal.
     */
    private int sendSignal(int pid, int signal) {
        if (libc != null) {
            try {
                return libc.kill(pid, signal);
            } catch (Throwable th) {
                ErrorLog.getInstance().logException(th);
                return -1;
            }
        }
        return -1;
    }

    private int getNativePid() {
        if (libc != null) {
            try {
        return libc.getpid();
      } catch (Throwable th) {
        ErrorLog.getInstance().logException(th);
        return -1;
      }
    }
    return -1;
  }
}
