/*
 * Turns a command-line argument array into an ArgumentDTO of four flags, using the OptionParser it
 * is given. It can also print that parser's help or join the raw arguments into one string for
 * logging.
 */
package pl.gov.lanvera.agent.args;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.gov.lanvera.agent.logger.LoggingOutputStream;
import pl.wavesoftware.eid.exceptions.EidRuntimeException;
import pl.wavesoftware.eid.utils.EidPreconditions;

/**
 * Serwis do przetwarzania argumentów przekazanych za pomocą wiersza poleceń.
 *
 */
public class ArgumentParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArgumentParser.class);

    /**
     * Help text is written into this stream, so printHelp produces log entries at INFO level
     * rather than console output.
     */
    private LoggingOutputStream loggingOutputStream = new LoggingOutputStream(LOGGER, LoggingOutputStream.LogLevel.INFO);

    private final OptionParser optionParser;

    public ArgumentParser(OptionParser optionParser) {
        this.optionParser = optionParser;
    }

    /**
     * Analiza argumentów przekazanych w wierszu poleceń.
     *
     * @param args argumenty przekazane w wierszu poleceń.
     * @return obiekt z argumentami.
     */
    public ArgumentDTO parseArguments(String[] args) {
        // A null or empty array is rejected with an Eid-tagged exception instead of being parsed.
        // An unknown switch makes parse throw OptionException, which main catches.
        EidPreconditions.checkNotNull(args, "20161224:135000", "Arguments array may not be null");
        EidPreconditions.checkArgument(args.length > 0, "20170105:182919", "Args length must be > 0");

        // Parsing works on a copy, leaving the caller's array untouched.
        String[] clonedArgs = args.clone();
        OptionSet options = optionParser.parse(clonedArgs);

        return ArgumentDTO.builder()
                .help(optionsHasAny(options, ArgumentConfiguration.OPTIONS_HELP))
                .install(optionsHasAny(options, ArgumentConfiguration.OPTIONS_INSTALL))
                .scheduleMonitor(optionsHasAny(options, ArgumentConfiguration.OPTIONS_MONITOR))
                .skipUpdate(optionsHasAny(options, ArgumentConfiguration.OPTIONS_SKIP_UPDATE))
                .build();
    }

    /**
     * Pobranie wybranych opcji.
     *
     * @param args argumenty przekazane w wierszu poleceń
     * @return łańcuch tekstowy zawierający podane opcje po uruchomieniu
     */
    public String getSelectedOpts(String[] args) {
        EidPreconditions.checkNotNull(args, "20161224:153116", "Arguments array may not be null");
        // Joins without quoting: {"-m", "--skip-update"} gives "-m --skip-update", and an empty
        // array gives an empty string.
        return Arrays.stream(args).collect(Collectors.joining(" "));
    }

    /**
     * Wydrukowanie pomocy ze wszystkimi obsługiwanymi przełącznikami wiersza poleceń.
     */
    public void printHelp() {
        try {
            optionParser.printHelpOn(loggingOutputStream);
        } catch (IOException ex) {
            // An IOException from the stream is rethrown unchecked.
            throw new EidRuntimeException("20161224:132541", ex);
        }
    }

    /**
     * Returns true as soon as any name in the list is present, so either "-i" or "--install" sets
     * install.
     */
    private static boolean optionsHasAny(OptionSet optionSet, List<String> optionsList) {
        for (String optionValue : optionsList) {
            if (optionSet.has(optionValue)) {
                return true;
            }
        }
        return false;
    }

}
