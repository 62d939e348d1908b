/*
 * Lists the file names of the program's own data; val gives the name that each constant stands
 * for.
 */
package oracle.upgrade.autoupgrade.utils.schema;

/**
 * Names of the files the program keeps its own data in.
 */
public enum Parameters {
    /** The jobs table (state file) under config_files. */
    JOBS_TABLE("jobs_table.dat"),
    /** The log of the fixups already run, one "container|fixup|STARTED/FINISHED" line each. */
    FX_TXN_LOG("fx_txn.log"),
    /** The last job id given in a log tree, under config_files; -clear_recovery_data keeps it. */
    LAST_JOB_ID("last_job_id.dat");

    private final String val;

    Parameters(String val) {
        this.val = val;
    }

    /** The file name. */
    public String val() {
        // Returns the bare file name; the folder it goes in is chosen by the caller.
        return val;
    }
}
