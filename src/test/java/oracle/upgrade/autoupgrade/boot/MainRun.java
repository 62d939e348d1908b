/*
 * Runs AutoUpgMain.run inside the test's own JVM with System.in, out and err swapped for in-memory
 * streams and jobsTable cleared, then restores the real streams. The text each run wrote is left
 * in out and err for the subclasses to assert on.
 */
package oracle.upgrade.autoupgrade.boot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Base of the tests that run the program from its start: AutoUpgMain.run with the jobs table
 * emptied, stdin given and what it wrote to stdout and stderr kept in out and err.
 */
abstract class MainRun {

    /**
     * Holds the output of the latest run only; each call overwrites it.
     */
    String out;
    String err;

    /** Runs the program with an empty stdin; its exit code. */
    int run(String... args) {
        return runWith("", args);
    }

    /** Runs the program reading stdin from the text given; its exit code. */
    int runWith(String stdin, String... args) {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(stdin.getBytes()));
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        // jobsTable is static and shared between tests, so it is cleared before every run;
        // afterwards it holds only this run's jobs, which the tests count.
        AutoUpgMain.jobsTable.clear();
        try {
            return AutoUpgMain.run(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = o.toString();
            err = e.toString();
        }
    }
}
