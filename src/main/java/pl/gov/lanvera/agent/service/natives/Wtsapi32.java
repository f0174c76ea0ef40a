package pl.gov.lanvera.agent.service.natives;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

/**
 * JNA binding for the wtsapi32 library used (here) to enumerate Windows user sessions.
 */
public interface Wtsapi32 extends StdCallLibrary {

    public static final Wtsapi32 INSTANCE = Native.loadLibrary("Wtsapi32", Wtsapi32.class, W32APIOptions.DEFAULT_OPTIONS);


    /**
     * Retrieves a user access token representing the user currently logged on to the session specified by the SessionId parameter.
     */
    public boolean WTSQueryUserToken(int sessionId, WinNT.HANDLEByReference token);


    /**
     * The WTSEnumerateSessions function retrieves a list of sessions on a Remote Desktop Session Host (RD Session Host) server.
     */
    public boolean WTSEnumerateSessions(
      Pointer server, // handle to a server
      int reserved, // reserved; must be zero
      int version, // version of the enumeration request
      PointerByReference sessionInfo, // pointer to an array of enumeration result
      IntByReference count  // count of sessions
    );

    public void WTSFreeMemory(Pointer pointer);

    public static class WTS_SESSION_INFO extends Structure {

        public int sessionId;
        public String pWinStationName;
        public int state;

        public static class ByReference extends WTS_SESSION_INFO implements Structure.ByReference {
        }

        @Override
        protected List getFieldOrder() {
            return Arrays.asList("sessionId", "pWinStationName", "state");
        }

        public WTS_SESSION_INFO() {
            super();
        }

        public WTS_SESSION_INFO(Pointer pointer) {
            super(pointer);
        }
    }
}
