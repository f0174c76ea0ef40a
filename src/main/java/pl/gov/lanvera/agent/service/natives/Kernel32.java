package pl.gov.lanvera.agent.service.natives;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32 extends StdCallLibrary {

    public static final Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);
    public static final Kernel32 SYNC_INSTANCE = (Kernel32) Native.synchronizedLibrary(INSTANCE);

    /**
     * Get the session Id of the active console session (i.e., desktop visible
     * to the user on the physical console).
     */
    int WTSGetActiveConsoleSessionId() throws LastErrorException;

    boolean CloseHandle(Pointer handle) throws LastErrorException;
}
