/*
 * Loads the Windows Kernel32 library through JNA once, during class initialization, and only when
 * running on Windows. getKernel32 returns null on other platforms or when loading threw an
 * Exception, so callers must handle null.
 */
package org.tmatesoft.translator.process;

import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

import org.tmatesoft.translator.process.win32.IKernel32;
import org.tmatesoft.translator.util.Environment;

public class KernelHolder {

  private static final IKernel32 KERNEL32 = Environment.IS_WINDOWS ? loadLibrarySafe() : null;
  
  private static IKernel32 loadLibrarySafe() {
    try {
      return Native.loadLibrary("Kernel32", IKernel32.class, W32APIOptions.UNICODE_OPTIONS);
    } catch (Exception ex) {
      return null;
    }
  }

  public static IKernel32 getKernel32() {
    return KERNEL32;
  }
  
}
