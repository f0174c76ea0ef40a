package pl.gov.lanvera.agent.args;

import com.google.common.primitives.Booleans;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
@Builder
public class ArgumentDTO {

    private final boolean install;
    private final boolean scheduleMonitor;
    private final boolean help;
    private final boolean skipUpdate;

    /**
     * Metoda sprawdza czy ustawiony jest którykolwiek z parametrów install, scheduleMonitor lub help.
     *
     * @return TRUE jeśli ustawiono którykolwiek z tych parametrów, w przeciwnym wypadku FALSE.
     */
    public boolean isAnyParameterSet() {
        // skipUpdate is not counted, so a DTO with only skipUpdate set returns false.
        return Booleans.countTrue(install, scheduleMonitor, help) > 0;
    }

}
