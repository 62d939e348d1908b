/*
 * A console command; Console calls execute on its reader thread.
 */
package oracle.upgrade.autoupgrade.console;

/**
 * A command typed on the console.
 */
public abstract class Cmd {

    public abstract void execute();
}
