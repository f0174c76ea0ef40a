/*
 * Launches the monitored jar with java.exe inside the active console user's session, using Win32
 * calls through JNA. runAsUser builds the command line and passes it to
 * runCmdAsUserWithSessionEnum. That method picks the session with getActiveSessionId, takes the
 * session's user token with WTSQueryUserToken, duplicates it as a primary token and calls
 * CreateProcessAsUser. After a successful start, the new PID and session id are written to the
 * InstallatorConfig singleton, where MonitorService reads them. runCmdAsUser is a variant that
 * takes the session from WTSGetActiveConsoleSessionId instead of enumerating sessions.
 */
package pl.gov.lanvera.agent.service;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Wtsapi32.WTS_CONNECTSTATE_CLASS;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.config.InstallatorConfig;
import pl.gov.lanvera.agent.service.natives.Kernel32;
import pl.gov.lanvera.agent.service.natives.Wtsapi32;
import pl.wavesoftware.eid.exceptions.Eid;
import pl.wavesoftware.eid.exceptions.EidIllegalStateException;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;

public class RunService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RunService.class);
    /**
     * Shared singleton that receives the PID and session id of each started process.
     */
    private static final InstallatorConfig INSTALLATOR_CONFIG = InstallatorConfig.getINSTANCE();


    /**
     * Unlike the enumerating variant, a failed token query here is only logged and execution
     * continues. The DuplicateTokenEx result is logged but not checked.
     */
    private static boolean runCmdAsUser(String dir, String cmd, String params) {
        Advapi32 advapi32 = Advapi32.INSTANCE;
        Kernel32 kernel32 = Kernel32.INSTANCE;
        Wtsapi32 wtsapi32 = Wtsapi32.INSTANCE;

        int activeConsoleSessionId = kernel32.WTSGetActiveConsoleSessionId();

        WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
        WinNT.HANDLEByReference duplicatedToken = new WinNT.HANDLEByReference();
        WinBase.PROCESS_INFORMATION processInformation = new WinBase.PROCESS_INFORMATION();
        WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();
        LOGGER.debug(new Eid("20160323:110024").makeLogMessage("ID aktywnej sesji konsoli: %s", activeConsoleSessionId));

        if (!wtsapi32.WTSQueryUserToken(activeConsoleSessionId, token)) {
            LOGGER.debug(new Eid("20160323:105535").makeLogMessage("Błąd podczas pobierania głównego token'a"));
            LOGGER.debug(new Eid("20160323:105535").makeLogMessage("Błąd podczas pobierania głównego token'a: %s", Native.getLastError()));
        }
        LOGGER.debug(new Eid("20160515:105535").makeLogMessage("Token queried succesfully"));

        // A desired access of 0 requests the same access rights as the source token; TokenPrimary
        // is the token type CreateProcessAsUser needs.
        boolean duplicateAnswer = advapi32.DuplicateTokenEx(token.getValue(), 0,
                null,
                WinNT.SECURITY_IMPERSONATION_LEVEL.SecurityIdentification,
                WinNT.TOKEN_TYPE.TokenPrimary,
                duplicatedToken);

        LOGGER.debug(new Eid("20160323:104847").makeLogMessage("DuplicateTokenEx: %s", duplicateAnswer));

        LOGGER.debug(new Eid("20160324:022824").makeLogMessage("Running cmd: %s \n with params: %s", cmd, params));

        boolean createProcessResult = advapi32.CreateProcessAsUser(duplicatedToken.getValue(),
                cmd,
                params,
                null,
                null,
                false,
                WinBase.DETACHED_PROCESS,
                null,
                dir,
                startupInfo,
                processInformation);

        kernel32.CloseHandle(token.getPointer());
        kernel32.CloseHandle(duplicatedToken.getPointer());

        if (!createProcessResult) {
            LOGGER.warn(new Eid("20160323:104848").makeLogMessage("CreateProcessAsUser: %s", Native.getLastError()));
            return false;
        }

        INSTALLATOR_CONFIG.setApplicationPid(processInformation.dwProcessId.intValue());
        INSTALLATOR_CONFIG.setSessionId(activeConsoleSessionId);
        LOGGER.info(new Eid("20160324:023605").makeLogMessage("Started: %s", processInformation.dwProcessId.toString()));

        return createProcessResult;
    }

    /**
     * Returns false when duplication or process creation fails, and throws EidRuntimeException
     * when no user token can be obtained for the chosen session.
     */
    private static boolean runCmdAsUserWithSessionEnum(String dir, String cmd, String params) {
        Advapi32 advapi32 = Advapi32.INSTANCE;
        Wtsapi32 wtsapi32 = Wtsapi32.INSTANCE;

        WinNT.HANDLEByReference token = new WinNT.HANDLEByReference();
        WinNT.HANDLEByReference duplicatedToken = new WinNT.HANDLEByReference();
        WinBase.PROCESS_INFORMATION processInformation = new WinBase.PROCESS_INFORMATION();
        WinBase.STARTUPINFO startupInfo = new WinBase.STARTUPINFO();

        int activeConsoleSessionId = getActiveSessionId();
        LOGGER.debug(new Eid("20160323:110024").makeLogMessage("ID aktywnej sesji konsoli: %s", activeConsoleSessionId));

        // WTSQueryUserToken succeeds only for a caller holding SeTcbPrivilege, such as a service
        // running as LocalSystem.
        if (!wtsapi32.WTSQueryUserToken(activeConsoleSessionId, token)) {
            throw new EidRuntimeException(new Eid("20160323:105535"), "Błąd podczas pobierania głównego token'a: %s", Native.getLastError());
        }
        LOGGER.debug(new Eid("20160509:112624").makeLogMessage("User token queried succesfully"));

        boolean duplicateAnswer = advapi32.DuplicateTokenEx(token.getValue(), WinNT.TOKEN_ALL_ACCESS,
                null,
                WinNT.SECURITY_IMPERSONATION_LEVEL.SecurityIdentification,
                WinNT.TOKEN_TYPE.TokenPrimary,
                duplicatedToken);

        if (!duplicateAnswer) {
            LOGGER.error(new Eid("20160323:104847").makeLogMessage("DuplicateTokenEx: %s", Native.getLastError()));
            return false;
        }

        LOGGER.debug(new Eid("20160324:022824").makeLogMessage("Running cmd: %s \n with params: %s", cmd, params));

        // cmd names the executable and params is the full command line, whose first token repeats
        // the quoted executable path as argv[0]. DETACHED_PROCESS starts the process without a
        // console, a null environment passes on this process's environment, and dir becomes the
        // working directory.
        boolean createProcessResult = advapi32.CreateProcessAsUser(duplicatedToken.getValue(),
                cmd,
                params,
                null,
                null,
                false,
                WinBase.DETACHED_PROCESS,
                null,
                dir,
                startupInfo,
                processInformation);

        if (!createProcessResult) {
            LOGGER.warn(new Eid("20160323:104848").makeLogMessage("CreateProcessAsUser: %s", Native.getLastError()));
            Kernel32Util.closeHandleRefs(token, duplicatedToken);
            return false;
        }

        INSTALLATOR_CONFIG.setApplicationPid(processInformation.dwProcessId.intValue());
        INSTALLATOR_CONFIG.setSessionId(activeConsoleSessionId);
        LOGGER.info(new Eid("20160324:023605").makeLogMessage("Started with pid: %s", processInformation.dwProcessId.intValue()));

        // Closing the token, process and thread handles does not stop the child; from here on it
        // is tracked only by the PID stored above.
        Kernel32Util.closeHandleRefs(token, duplicatedToken);
        Kernel32Util.closeHandles(processInformation.hProcess, processInformation.hThread);

        return createProcessResult;
    }

    /**
     * Enumerates sessions on the local server (null server handle, reserved 0, version 1) and
     * keeps active Console sessions. Session 1 wins if present, otherwise the lowest id: for ids
     * 3, 1, 2 the loop takes 3, replaces it with 1 and then keeps 1, and for ids 5, 2 it returns
     * 2. Throws EidIllegalStateException when enumeration fails or no session qualifies.
     */
    public static int getActiveSessionId() {
        Wtsapi32.WTS_SESSION_INFO activeSession = null;
        PointerByReference sessionInfoPtr = new PointerByReference();
        IntByReference sessionCount = new IntByReference();
        try {

            if (Wtsapi32.INSTANCE.WTSEnumerateSessions(Pointer.NULL, 0, 1, sessionInfoPtr, sessionCount)) {
                Pointer sessionInfo = sessionInfoPtr.getValue();

                int count = sessionCount.getValue();
                // The native buffer is read as count consecutive WTS_SESSION_INFO structures
                // starting at the returned pointer.
                Wtsapi32.WTS_SESSION_INFO arrRef = new Wtsapi32.WTS_SESSION_INFO(sessionInfo);
                Wtsapi32.WTS_SESSION_INFO[] sessions = (Wtsapi32.WTS_SESSION_INFO[]) arrRef.toArray(count);

                List<Wtsapi32.WTS_SESSION_INFO> sessionsInCorrectState = getSessionsInCorrectState(sessions);

                if(sessionsInCorrectState.isEmpty()){
                    throw new EidIllegalStateException(new Eid("20170707:124242"), "Wrong session state");
                }

                for (Wtsapi32.WTS_SESSION_INFO session : sessionsInCorrectState) {
                    LOGGER.debug(new Eid("20160509:023605").makeLogMessage("Session: %s,%s,%s ", session.pWinStationName, session.sessionId, session.state));
                    // Logs a warning for every qualifying session after the first, showing the
                    // session chosen so far.
                    if (activeSession != null) {
                        LOGGER.warn(new Eid("20160428:023605").makeLogMessage("Found more than one active session: %s, %s, %s", activeSession.pWinStationName, activeSession.sessionId, activeSession.state));

                        if (activeSession.sessionId == 1) {
                            continue;
                        } else if (activeSession.sessionId < session.sessionId) {
                            continue;
                        }
                    }
                    activeSession = session;
                }
                LOGGER.debug(new Eid("20160509:023123").makeLogMessage("Active session: %s, %s, %s", activeSession.pWinStationName, activeSession.sessionId, activeSession.state));
            } else {
                LOGGER.warn(new Eid("20160508:023716").makeLogMessage("Failed %s", Native.getLastError()));
                throw new EidIllegalStateException(new Eid("20261218:101500"), "WTSEnumerateSessions failed");
            }

            return activeSession.sessionId;
        } catch (LastErrorException ex) {
            // Rethrown as EidRuntimeException carrying the value of Native.getLastError().
            throw new EidRuntimeException(new Eid("20160509:123900"), "WTSEnumerateSessions failed with %s", Native.getLastError(), ex);
        } finally {
            // Runs on every path; the returned id has already been evaluated from the Java
            // structure before the buffer is freed.
            Wtsapi32.INSTANCE.WTSFreeMemory(sessionInfoPtr.getValue());
        }
    }

    /**
     * A session with a null station name fails the case-insensitive Console match and is dropped,
     * as is any session whose state is not WTSActive.
     */
    private static List<Wtsapi32.WTS_SESSION_INFO> getSessionsInCorrectState(Wtsapi32.WTS_SESSION_INFO[] sessions) {
        List<Wtsapi32.WTS_SESSION_INFO> wtsSessions = Arrays.asList(sessions);
        return wtsSessions.stream()
                .filter(session -> session.state == WTS_CONNECTSTATE_CLASS.WTSActive)
                .filter(session -> "Console".equalsIgnoreCase(session.pWinStationName))
                .collect(Collectors.toList());
    }

    /**
     * With a Java location of C:\jdk and a jar at C:\app\client.jar, cmd is C:\jdk\bin\java.exe
     * and params is "C:\jdk\bin\java.exe" -jar "C:\app\client.jar". The process starts in C:\app,
     * and the quotes keep paths with spaces as single arguments.
     */
    public boolean runAsUser(File application) throws IOException {

        String cmd = String.format("%s\\bin\\java.exe", INSTALLATOR_CONFIG.getJavaLocation());
        String params = String.format("\"%s\\bin\\java.exe\" -jar \"%s\"", INSTALLATOR_CONFIG.getJavaLocation(), application.getAbsolutePath());

        return runCmdAsUserWithSessionEnum(application.getParentFile().getAbsolutePath(), cmd, params);
    }
}
