/*
 * Builds the parser from the real option configuration. The tests check that short and long names
 * give equal ArgumentDTOs and that -f and skip-update alone count as no parameter. They also check
 * that joptsimple rejects an unknown option, and that empty input throws an eid exception with a
 * fixed id.
 */
package pl.gov.lanvera.agent.args;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import joptsimple.OptionException;

import org.junit.jupiter.api.Test;

import pl.wavesoftware.eid.exceptions.EidIllegalArgumentException;

class ArgumentParserTest {

    private final ArgumentParser parser = new ArgumentParser(new ArgumentConfiguration().configureOptionParser());

    @Test
    void shortAndLongNamesSetTheSameSwitches() {
        ArgumentDTO parsed = parser.parseArguments(new String[]{"-m", "-su"});

        // Equal DTOs show that both spellings set the same switches.
        assertEquals(parsed, parser.parseArguments(new String[]{"--monitor", "--skip-update"}));
        assertTrue(parsed.isScheduleMonitor() && parsed.isSkipUpdate() && !parsed.isInstall() && !parsed.isHelp());
        // Order on the command line does not matter; help and install can both be set.
        assertEquals(ArgumentDTO.builder().help(true).install(true).build(),
                parser.parseArguments(new String[]{"--install", "-h"}));
    }

    @Test
    void firstRunAndSkipUpdateSetNoParameter() {
        // Only -m here makes isAnyParameterSet true; -f and skip-update alone leave it false.
        assertFalse(parser.parseArguments(new String[]{"-f", "--skip-update"}).isAnyParameterSet());
        assertTrue(parser.parseArguments(new String[]{"-f", "-m"}).isAnyParameterSet());
    }

    @Test
    void unknownOrMissingArgumentsAreRejected() {
        // One unknown option fails the whole parse, even next to a known one.
        assertThrows(OptionException.class, () -> parser.parseArguments(new String[]{"-m", "-x"}));
        EidIllegalArgumentException empty =
                assertThrows(EidIllegalArgumentException.class, () -> parser.parseArguments(new String[0]));
        assertEquals("20170105:182919", empty.getEid().getId());
    }
}
