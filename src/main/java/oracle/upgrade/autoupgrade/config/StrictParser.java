/*
 * Tightens command-line parsing: parse first lets DefaultParser build the CommandLine and then
 * applies a fixed series of combination rules. The first failing rule throws a ParseException or
 * an UnrecognizedOptionException, and the message text comes from Language keys. It rejects an
 * empty argument array, tokens left over when stopAtNonOption is set, repeated options, a lone
 * option outside an allowed set, and MODE, ZIP or CLEAR_RECOVERY_DATA without a config source. It
 * also rejects options that cannot be combined and bad MODE or CREATE_SAMPLE values. The
 * CommandLine is returned only after every rule passes.
 */
package oracle.upgrade.autoupgrade.config;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.DeployMode;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Specific options parser for the command line args.
 */
class StrictParser extends DefaultParser { //NOPMD
        
    /**
     * Each error message is looked up by key through this Language instance.
     */
    private final Language lang = Language.getInstance();
        
    
    /**
     * {@inheritDoc}
     * @throws ParseException 
     */
    @Override
    public CommandLine parse(Options options, String[] arguments, boolean stopAtNonOption)
            throws ParseException {

        /* No arguments */
        if ( arguments.length == 0 ) {
            // An empty array is rejected before DefaultParser runs, so super.parse never sees zero
            // arguments.
            throw new ParseException(lang.txt("SP_MSG_7"));
        }
        
        /* At least one option */
        CommandLine cli = super.parse(options, arguments, stopAtNonOption);
        // Joins the arg names of the parsed options, separated by spaces, for use in error
        // messages; options with arg names "config" and "mode" give "config mode".
        StringBuilder sb = new StringBuilder();
        for (Option option : cli.getOptions()) {
            sb.append(option.getArgName()).append(" ");
        }
        if (sb.length() > 0) {
            // Removes the trailing space left by the loop, and only when at least one name was
            // appended.
            sb.deleteCharAt(sb.length()-1);
        }
        
        /* No left over args */
        if ( stopAtNonOption && cli.getArgList().size() > 0 ) {
            // Reached only when stopAtNonOption is true and super.parse left unparsed tokens; the
            // message lists them.
            throw new UnrecognizedOptionException
            (
                    lang.txt("SP_ERR_1", cli.getArgList().toString())
            );
        }
        
        /* No doubles */
        Set<Option> uniques = new HashSet<>();
        // getOptions lists an option once for each time it appears, and Option equality in
        // commons-cli compares the short and long names, so a flag given twice fails add on its
        // second pass.
        for (Option option : cli.getOptions()) {
            if ( ! uniques.add(option) ) {
                throw new ParseException(lang.txt("SP_ERR_2", option.getArgName()));
            }
        }
        
        /* A single option is only allowed for HELP, VERSION, CREATE_SAMPLE and CONFIG_VALUES */
        if ( cli.getOptions().length == 1 ) {
            // A lone option passes only if it is HELP, VERSION, CREATE_SAMPLE or CONFIG_VALUES, so
            // a CONFIG option given alone fails here.
            if ( ! cli.hasOption(CliOption.HELP.val()) &&
                    ! cli.hasOption(CliOption.VERSION.val()) &&
                    ! cli.hasOption(CliOption.CREATE_SAMPLE.val()) &&
                    ! cli.hasOption(CliOption.CONFIG_VALUES.val()) ) {
                throw new ParseException(lang.txt("SP_MSG_9", CliOption.CONFIG.val()));
            }
        }
        
        /* --MODE needs --CONFIG */
        if ( cli.hasOption(CliOption.MODE.val()) ) {
            // Either CONFIG or CONFIG_VALUES counts as the config source for MODE, and the same
            // holds for the ZIP and SETTINGS checks.
            if ( ! cli.hasOption(CliOption.CONFIG.val()) &&
                    ! cli.hasOption(CliOption.CONFIG_VALUES.val()) ) {
                throw new ParseException(
                        lang.txt("SP_ERR_3",
                                sb.toString(),
                                CliOption.CONFIG.val()
                        )
                );
            }
        }
        
        /* -zip needs --CONFIG */
        if ( cli.hasOption(CliOption.ZIP.val()) ) {
            if ( ! cli.hasOption(CliOption.CONFIG.val()) &&
                    ! cli.hasOption(CliOption.CONFIG_VALUES.val())) {
                throw new ParseException(
                        lang.txt("SP_ERR_ZIP",
                                sb.toString(),
                                CliOption.CONFIG.val()
                        )
                );
            }
        }
        
        /* --CLEAR_RECOVERY_DATA needs --CONFIG or --ZIP */
        if ( cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()) ) {
            // CLEAR_RECOVERY_DATA also accepts ZIP in place of a config source.
            if ( ! cli.hasOption(CliOption.CONFIG.val()) &&
                    ! cli.hasOption(CliOption.ZIP.val()) &&
                    ! cli.hasOption(CliOption.CONFIG_VALUES.val())) {
                throw new ParseException(lang.txt("SP_ERR_8",
                        sb.toString(),
                        CliOption.CLEAR_RECOVERY_DATA.val(),
                        CliOption.CONFIG.val()
                ));
            }
        }
        
        /* A config alone is not enough: it needs --MODE, --CLEAR_RECOVERY_DATA or --ZIP */
        if ( ( ! cli.hasOption(CliOption.CONFIG.val()) && ! cli.hasOption(CliOption.CONFIG_VALUES.val()) )
                || cli.hasOption(CliOption.MODE.val())
                || cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val())
                || cli.hasOption(CliOption.ZIP.val()) ) {

            /* -zip not with --MODE or --CLEAR_RECOVERY_DATA */
            if ( cli.hasOption(CliOption.ZIP.val()) ) {
                // This block runs when no config source is present, or when MODE,
                // CLEAR_RECOVERY_DATA or ZIP is present; ZIP may not be combined with either of
                // the other two.
                if ( cli.hasOption(CliOption.MODE.val()) ||
                        cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()) ) {
                    throw new ParseException(
                            lang.txt("SP_ERR_ZIP",
                                    sb.toString(),
                                    CliOption.CONFIG.val()
                            )
                    );
                }
            }

            /* --SETTINGS needs --CONFIG */
            if ( cli.hasOption(CliOption.SETTINGS.val()) ) {
                if ( ! cli.hasOption(CliOption.CONFIG.val()) &&
                        ! cli.hasOption(CliOption.CONFIG_VALUES.val())) {
                    throw new ParseException(lang.txt("SP_ERR_4",
                            sb.toString(),
                            CliOption.SETTINGS.val(),
                            CliOption.CONFIG.val()
                    ));
                }
            }

            /* -create_sample valid value */
            if ( cli.hasOption(CliOption.CREATE_SAMPLE.val()) ) {
                String[] createSampleOptions = cli.getOptionValues(CliOption.CREATE_SAMPLE.val());
                // A CREATE_SAMPLE option with no value is rejected with SP_ERR_10 as the reported
                // value.
                if ( createSampleOptions == null || createSampleOptions.length == 0) {
                    throw new ParseException(lang.txt("SP_ERR_5",
                            CliOption.CREATE_SAMPLE.val(),
                            lang.txt("SP_ERR_10")));
                }
                // Only the first value is checked, lowercased with Locale.ENGLISH so the result
                // does not depend on the default locale, and it must equal the SETTINGS or CONFIG
                // option name.
                String subParam = createSampleOptions[0].toLowerCase(Locale.ENGLISH);
                if ( ! subParam.equals(CliOption.SETTINGS.val()) &&
                        ! subParam.equals(CliOption.CONFIG.val()) ) {
                    throw new ParseException(lang.txt("SP_ERR_5",
                            CliOption.CREATE_SAMPLE.val(),
                            subParam));
                }
            }

            /* -zip_destination not with --MODE or --CLEAR_RECOVERY_DATA */
            if ( cli.hasOption(CliOption.ZIP_DESTINATION.val()) ) {
                // ZIP_DESTINATION is refused with MODE or CLEAR_RECOVERY_DATA, and the message
                // uses the joined option names.
                if ( cli.hasOption(CliOption.MODE.val()) ||
                        cli.hasOption(CliOption.CLEAR_RECOVERY_DATA.val()) ) {
                    throw new ParseException(lang.txt("SP_ERR_6", sb.toString()));
                }
            }

            /* -mode valid value */
            if ( cli.hasOption(CliOption.MODE.val()) ) {
                // The MODE value is uppercased and must name a DeployMode constant; the
                // IllegalArgumentException from valueOf becomes a ParseException that shows the
                // uppercased value.
                String subParam = cli.getOptionValue(CliOption.MODE.val()).toUpperCase(Locale.ENGLISH);
                try {
                    DeployMode.valueOf(subParam);
                } catch (IllegalArgumentException iae) {
                    throw new ParseException(lang.txt("SP_ERR_5",
                            CliOption.MODE.val(),
                            subParam));
                }
            }

            /* No --create_sample, --help or --version with other options */
            if ( cli.hasOption(CliOption.CREATE_SAMPLE.val()) ||
                    cli.hasOption(CliOption.HELP.val()) ||
                    cli.hasOption(CliOption.VERSION.val()) ) {
                // CREATE_SAMPLE, HELP and VERSION must stand alone, so HELP together with VERSION
                // gives two options and fails.
                if ( cli.getOptions().length > 1 ) {
                    throw new ParseException(lang.txt("SP_ERR_6", sb.toString()));
                }
            }

            // Reached only after every rule in the block has passed.
            return cli;
        }

        // Reached when a config source is present without MODE, CLEAR_RECOVERY_DATA or ZIP, so the
        // config is accompanied only by other options.
        throw new ParseException(lang.txt("SP_ERR_7",
                sb.toString(),
                CliOption.MODE.val(),
                CliOption.CLEAR_RECOVERY_DATA.val(),
                CliOption.CONFIG.val()));
    }

}
