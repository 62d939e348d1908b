/*
 * Entry point of the program: it parses the command line, answers -help, -version and
 * -create_sample at once, and otherwise runs the configuration chain through loadSettings and
 * hands the run to JobManager. The chain's result is stored in the static settings field before
 * JobManager is built, because the rest of the program reads the settings, the jobs table and the
 * job latch from these static fields. Every path through run ends in an exit status, which main
 * passes to System.exit.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.PrintWriter;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;

import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.LoggerInitializer;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UpgradeConfigMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigFileParser;
import oracle.upgrade.autoupgrade.config.links.ZipMaker;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobManager;
import oracle.upgrade.autoupgrade.utils.errors.BootStopRequest;
import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

/**
 * Start of the program: checks the command line, then answers -help and -version or runs the
 * requested work.
 */
public class AutoUpgMain {

    /**
     * Command shown at the start of the usage line that printHelp writes.
     */
    private static final String COMMAND = "java -jar backend.jar";

    /** Settings of the run, read by every part of the program once the configuration is loaded. */
    public static Settings settings;

    /** The jobs of the run by job id, in id order; the dispatchers update them as they run. */
    public static Map<Integer, Job> jobsTable = new ConcurrentSkipListMap<>();

    /** Counts down once per job as it ends; the run ends when it reaches zero. */
    public static CountDownLatch jobsDone = new CountDownLatch(0);

    /**
     * System.exit ends the JVM with run's status even while other non-daemon threads are still
     * alive.
     */
    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the program for the command line given.
     * @return the exit status: 0 when all went well, 1 for a refused command line or when a job
     *         did not run to its end
     */
    static int run(String[] args) {
        // Assigned only inside the try, and the catch returns, so cli is always set when it is
        // used below.
        final CommandLine cli;
        try {
            cli = CliOption.parse(args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        // Help is checked before version, so a command line with both prints only the help, and
        // neither reads any configuration.
        if (cli.hasOption(CliOption.HELP.val())) {
            printHelp();
            return 0;
        }
        if (cli.hasOption(CliOption.VERSION.val())) {
            printVersion();
            return 0;
        }
        Language lang = Language.getInstance();
        try {
            if (cli.hasOption(CliOption.CREATE_SAMPLE.val())) {
                String sample = ConfigUtils.createSample(cli.getOptionValue(CliOption.CREATE_SAMPLE.val()));
                System.out.println(lang.txt("SAMPLE_CREATED", sample));
                return 0;
            }
            settings = loadSettings(cli);
        } catch (BootStopRequest e) {
            return 0;
        } catch (ConfigurationError e) {
            System.err.println(e.getMessage());
            return 1;
        }
        // Joins the SIDs with commas for the message, e.g. SIDs A and B give "A, B"; the separator
        // is added only once the builder already holds text.
        StringBuilder dbs = new StringBuilder();
        for (UpgradeConfig uc : settings.getUpgradeConfigEntries()) {
            dbs.append(dbs.length() > 0 ? ", " : "").append(uc.getSID());
        }
        System.out.println(lang.txt("CONFIG_LOADED", settings.getConfigFilePath(), dbs));
        try {
            // A start that returns false, meaning some job did not run to its end, gives status 1.
            return new JobManager(settings.getLogger()).start() ? 0 : 1;
        } catch (IllegalStateException e) {
            System.err.println(e.getMessage());
            return 1;
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // before returning.
            Thread.currentThread().interrupt();
            return 1;
        }
    }

    /**
     * Runs the chain of links that reads the configuration, checks it and each of its databases,
     * and builds (or, on a later run, reads back) the settings of the run.
     * @throws ConfigurationError with the message for the user when the configuration is refused
     * @throws BootStopRequest when the work asked for is done (-zip, -clear_recovery_data)
     */
    public static Settings loadSettings(CommandLine cli) {
        SettingsGear gear = new SettingsGear(cli);
        // The links run in this order, each filling the gear for those after it, so reordering
        // them can leave a later link without a value it reads.
        CLILink chain = new GlobalConstants();
        chain.setNext(new ZipMaker())
                .setNext(new LoggerInitializer())
                .setNext(new UserConfigFileParser())
                .setNext(new UpgradeConfigMaker())
                .setNext(new SettingsMaker());
        // Each link calls the next from inside its own process, so this single call runs the whole
        // chain, and an exception from any link stops it there and reaches run.
        chain.process(gear);
        return gear.getSettings();
    }

    private static void printHelp() {
        // A PrintWriter over System.out buffers its output without autoflush, so the flush below
        // is needed for the help to appear.
        PrintWriter out = new PrintWriter(System.out);
        HelpFormatter formatter = new HelpFormatter();
        // The autoUsage flag prints a usage line of COMMAND followed by every option; header and
        // footer are left out.
        formatter.printHelp(out, formatter.getWidth(), COMMAND, null, CliOption.options(),
                formatter.getLeftPadding(), formatter.getDescPadding(), null, true);
        out.flush();
    }

    /** Prints each key of the build information with its value, one per line. */
    private static void printVersion() {
        ResourceBundle build = ResourceBundle.getBundle("resources.common.build_info");
        // ResourceBundle gives its keys in no set order, so a TreeSet sorts them and the output is
        // the same on every run.
        for (String key : new TreeSet<>(build.keySet())) {
            System.out.println(key + " " + build.getString(key));
        }
    }
}
