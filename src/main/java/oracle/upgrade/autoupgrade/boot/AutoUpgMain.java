package oracle.upgrade.autoupgrade.boot;

import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.TreeSet;

import oracle.upgrade.autoupgrade.config.CliOption;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.ParseException;

/**
 * Start of the program: checks the command line, then answers -help and -version or runs the
 * requested work.
 */
public class AutoUpgMain {

    private static final String COMMAND = "java -jar backend.jar";

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the program for the command line given.
     * @return the exit status: 0 when all went well, 1 for a refused command line
     */
    static int run(String[] args) {
        final CommandLine cli;
        try {
            cli = CliOption.parse(args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            return 1;
        }
        if (cli.hasOption(CliOption.HELP.val())) {
            printHelp();
            return 0;
        }
        if (cli.hasOption(CliOption.VERSION.val())) {
            printVersion();
            return 0;
        }
        // The configuration chain (config), then the jobs and the console (dispatch) start here.
        return 0;
    }

    private static void printHelp() {
        PrintWriter out = new PrintWriter(System.out);
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(out, formatter.getWidth(), COMMAND, null, CliOption.options(),
                formatter.getLeftPadding(), formatter.getDescPadding(), null, true);
        out.flush();
    }

    /** Prints each key of the build information with its value, one per line. */
    private static void printVersion() {
        ResourceBundle build = ResourceBundle.getBundle("resources.common.build_info");
        for (String key : new TreeSet<>(build.keySet())) {
            System.out.println(key + " " + build.getString(key));
        }
    }
}
