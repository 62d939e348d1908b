/*
 * Reads the console stream line by line on its own daemon thread, turns each line into a Cmd
 * through parse and runs it right away. Unknown lines and failing commands only print a message,
 * so one bad line never ends the loop.
 */
package oracle.upgrade.autoupgrade.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import oracle.upgrade.autoupgrade.console.cmds.Lsj;
import oracle.upgrade.commons.lang.Language;

/**
 * Reads the commands typed while the jobs run, one a line, and runs them. The reader ends at the
 * end of its input and never holds up the end of the run.
 */
public final class Console implements Runnable {

    private final Language lang = Language.getInstance();
    private final BufferedReader in;

    private Console(InputStream in) {
        this.in = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /**
     * Starts reading commands from the stream on a daemon thread.
     */
    public static Thread start(InputStream in) {
        Thread reader = new Thread(new Console(in), "console");
        // As a daemon, the reader blocked in readLine does not keep the JVM alive once the other
        // threads end.
        reader.setDaemon(true);
        reader.start();
        return reader;
    }

    @Override
    public void run() {
        try {
            String line;
            // A null line means end of input and ends the thread.
            while ((line = in.readLine()) != null) {
                Cmd cmd = parse(line.trim());
                // The catch is per command, so a RuntimeException in one command leaves the loop
                // running.
                try {
                    if (cmd != null) {
                        cmd.execute();
                    }
                } catch (RuntimeException e) {
                    // a bad option ends the command, not the console
                    System.out.println(lang.txt("CONSOLE_CMD_FAILED", line.trim(), e));
                }
            }
        } catch (IOException e) {
            // the input is gone; the jobs go on without a console
        }
    }

    /**
     * The command for a line, or null for an empty line or one that names no known command.
     */
    Cmd parse(String line) {
        if (line.isEmpty()) {
            return null;
        }
        // The first whitespace-separated word must be exactly lsj; the whole line goes to Lsj, so
        // "lsj -a" reaches it with its option.
        if (line.split("\\s+")[0].equals("lsj")) {
            return new Lsj(line);
        }
        System.out.println(lang.txt("CONSOLE_UNKNOWN_CMD", line));
        return null;
    }
}
