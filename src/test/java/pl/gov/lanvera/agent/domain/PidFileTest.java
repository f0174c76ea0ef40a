/*
 * Checks PidFile and SidFile at the locations InstallatorConfig gives: reading a missing file
 * gives -1 and creates the file, and a written id reads back.
 */
package pl.gov.lanvera.agent.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.gov.lanvera.agent.Fixtures;

class PidFileTest {

    private final Path pidFile = Paths.get(Fixtures.CONFIG.getPidFileLocation());
    private final Path sidFile = Paths.get(Fixtures.CONFIG.getSidFileLocation());

    @BeforeEach
    void installationDirectory() throws Exception {
        // The files' shared directory must exist before a read can create a missing file there.
        Files.createDirectories(pidFile.getParent());
    }

    @Test
    void aMissingFileReadsMinusOneAndIsCreated() throws Exception {
        Files.deleteIfExists(pidFile);
        Files.deleteIfExists(sidFile);

        assertEquals(-1, PidFile.getPid());
        assertEquals(-1, SidFile.getSessionId());
        assertTrue(Files.exists(pidFile) && Files.exists(sidFile));
    }

    @Test
    void aWrittenIdIsReadBack() {
        // This test writes its own values, so it does not depend on the other test running first.
        PidFile.create(1234);
        SidFile.create(5);

        assertEquals(1234, PidFile.getPid());
        assertEquals(5, SidFile.getSessionId());
    }
}
