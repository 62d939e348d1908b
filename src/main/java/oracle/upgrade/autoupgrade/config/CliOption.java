/*
 * Declares every command-line option and whether it takes a value, builds the commons-cli Options
 * from them with localized descriptions, and parses the arguments against those options.
 */
package oracle.upgrade.autoupgrade.config;

import oracle.upgrade.commons.lang.Language;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The command-line options. Each is given with a single dash and its name, e.g. -config.
 */
public enum CliOption {
    CONFIG("config", Arg.ONE),
    CONFIG_VALUES("config_values", Arg.ONE),
    MODE("mode", Arg.ONE),
    SID("sid", Arg.ONE),
    SETTINGS("settings", Arg.ONE),
    ZIP("zip", Arg.NONE),
    ZIP_DESTINATION("zip_destination", Arg.ONE),
    CLEAR_RECOVERY_DATA("clear_recovery_data", Arg.NONE),
    CREATE_SAMPLE("create_sample", Arg.OPTIONAL),
    HELP("help", Arg.NONE),
    VERSION("version", Arg.NONE);

    /** Whether an option takes a value. */
    private enum Arg { NONE, ONE, OPTIONAL }

    private final String val;
    private final Arg arg;

    CliOption(String val, Arg arg) {
        this.val = val;
        this.arg = arg;
    }

    /** The option's name, as given on the command line after the dash. */
    public String val() {
        return val;
    }

    /**
     * The options of the command line. Each option's argName is its name, which the messages of
     * the parser show.
     */
    public static Options options() {
        Language lang = Language.getInstance();
        Options options = new Options();
        for (CliOption cliOption : values()) {
            // The description is looked up under CLI_OPT_ plus the constant's name, e.g.
            // CLI_OPT_ZIP for ZIP.
            Option.Builder builder = Option.builder(cliOption.val).argName(cliOption.val)
                    .desc(lang.txt("CLI_OPT_" + cliOption.name()));
            // Options with Arg.NONE get no hasArg, so a token after them is never taken as their
            // value.
            if (cliOption.arg != Arg.NONE) {
                // For Arg.OPTIONAL the option may stand alone or take one value, as -create_sample
                // does; for Arg.ONE the value is required.
                builder.hasArg().optionalArg(cliOption.arg == Arg.OPTIONAL);
            }
            options.addOption(builder.get());
        }
        return options;
    }

    /**
     * Parses the command line with every check of {@link StrictParser}.
     * @throws ParseException with the message for the user when the command line is refused
     */
    public static CommandLine parse(String[] args) throws ParseException {
        // The Options are built anew on each call; the third argument is the stopAtNonOption flag
        // of the commons-cli parse method.
        return new StrictParser().parse(options(), args, true);
    }
}
