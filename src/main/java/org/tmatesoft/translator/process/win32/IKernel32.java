/*
 * JNA bindings for the Win32 calls that create, open, stop and query processes and close their
 * handles. StartupInfo and ProcessInformation mirror the C structures CreateProcess reads and
 * fills. @FieldOrder makes JNA lay out the fields in the same order as the C layout.
 */
package org.tmatesoft.translator.process.win32;

import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

/**
 * JNA mapping of the Kernel32 process functions. KernelHolder loads it with the unicode options,
 * so CreateProcess resolves to CreateProcessW and strings are passed as wide strings.
 */
public interface IKernel32 extends StdCallLibrary {

    /**
     * The command line is a char array because CreateProcessW may write to that buffer. A null
     * Pointer argument is passed as NULL.
     */
    boolean CreateProcess(String lpApplicationName, char[] lpCommandLine,
                          Pointer lpProcessAttributes, Pointer lpThreadAttributes,
                          boolean bInheritHandles, int dwCreationFlags, Pointer lpEnvironment,
                          String lpCurrentDirectory, Pointer lpStartupInfo, Pointer lpProcessInformation);

    /**
     * Returns a handle, or null on failure. The handle must be released with CloseHandle.
     */
    Pointer OpenProcess(int dwDesiredAccess, boolean bInheritHandle, int dwProcessId);

    boolean TerminateProcess(Pointer hProcess, int uExitCode);

    /**
     * lpExitCode must point to memory for a 32-bit value, which the call fills.
     */
    boolean GetExitCodeProcess(Pointer hProcess, Pointer lpExitCode);

    boolean CloseHandle(Pointer hObject);

    /**
     * STARTUPINFO.
     */
    @Structure.FieldOrder({"cb", "lpReserved", "lpDesktop", "lpTitle", "dwX", "dwY", "dwXSize", "dwYSize",
            "dwXCountChars", "dwYCountChars", "dwFillAttribute", "dwFlags", "wShowWindow", "cbReserved2",
            "lpReserved2", "hStdInput", "hStdOutput", "hStdError"})
    class StartupInfo extends Structure {
        // Win32 requires cb to hold the byte size of this structure before CreateProcess reads it.
        public int cb;
        public String lpReserved;
        public String lpDesktop;
        public String lpTitle;
        public int dwX;
        public int dwY;
        public int dwXSize;
        public int dwYSize;
        public int dwXCountChars;
        public int dwYCountChars;
        public int dwFillAttribute;
        public int dwFlags;
        // WORD fields of the C structure map to Java short.
        public short wShowWindow;
        public short cbReserved2;
        public Pointer lpReserved2;
        // Under Win32 rules the three standard handles are used only when dwFlags includes
        // STARTF_USESTDHANDLES.
        public Pointer hStdInput;
        public Pointer hStdOutput;
        public Pointer hStdError;
    }

    /**
     * PROCESS_INFORMATION.
     */
    @Structure.FieldOrder({"hProcess", "hThread", "dwProcessId", "dwThreadId"})
    class ProcessInformation extends Structure {
        // CreateProcess fills these on success. Both handles then belong to the caller and must
        // each be closed.
        public Pointer hProcess;
        public Pointer hThread;
        public int dwProcessId;
        public int dwThreadId;
    }
}
