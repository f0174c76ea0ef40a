/*
 * Declares the command-line switches, each with a short and a long name, and builds a jopt-simple
 * OptionParser that accepts all of them.
 */
package pl.gov.lanvera.agent.args;

import java.util.Arrays;
import java.util.List;

import joptsimple.OptionParser;

public class ArgumentConfiguration {

    /**
     * The two names in each list are synonyms. ArgumentParser reads these same lists to decide
     * whether a switch was given, so a name added here is recognized both when parsing and when
     * reading the flags.
     */
    protected static final List<String> OPTIONS_HELP = Arrays.asList("h", "help");
    protected static final List<String> OPTIONS_FIRST_RUN = Arrays.asList("f", "first");
    protected static final List<String> OPTIONS_INSTALL = Arrays.asList("i", "install");
    protected static final List<String> OPTIONS_MONITOR = Arrays.asList("m", "monitor");
    protected static final List<String> OPTIONS_SKIP_UPDATE = Arrays.asList("su", "skip-update");

    /**
     * Konfiguracja przełączników wiersza poleceń.
     *
     * @return obiekt klasy OptionParser posiadający skonfigurowane przełączniki
     */
    public OptionParser configureOptionParser() {
        OptionParser optionParser = new OptionParser();
        // None of these switches takes a value, so each is a plain flag whose only information is
        // whether it is present.
        optionParser.acceptsAll(OPTIONS_HELP, "Wyświetlenie pomocy.").forHelp();
        optionParser.acceptsAll(OPTIONS_FIRST_RUN, "Pierwsze uruchomienie instalatora.");
        optionParser.acceptsAll(OPTIONS_INSTALL, "Jednorazowe uruchomienie instalacji");
        optionParser.acceptsAll(OPTIONS_MONITOR, "Uruchomienie w trybie monitorowania aplikacji websocket.");
        optionParser.acceptsAll(OPTIONS_SKIP_UPDATE, "Uruchomienie bez sprawdzania aktualizacji.");
        return optionParser;
    }

}
