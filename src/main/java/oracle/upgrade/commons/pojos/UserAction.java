/*
 * Describes one user script to run around the upgrade and runs it through run. NONE means there is
 * nothing to do. A SQL script runs through ExecuteSql against the chosen side's database, and
 * CheckForErrors scans its output. A SHELL script runs as a process in that side's environment,
 * and its error code decides the outcome. Any nonzero result is logged and thrown as
 * AutoUpgException; run does not consult the valid flag.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.util.Collections;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecuteProcess;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * A script the user asks to run before or after the upgrade (before_action, after_action).
 */
public final class UserAction implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How the script runs. */
    public enum Type {
        /** No action was asked for. */
        NONE,
        /** An operating system script. */
        SHELL,
        /** A SQL script, run in the database. */
        SQL
    }

    private final String script;
    private final Type actionType;
    private final boolean valid;

    public UserAction(String script, Type actionType, boolean valid) {
        this.script = script;
        this.actionType = actionType;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public String getScript() {
        return script;
    }

    public Type getActionType() {
        return actionType;
    }

    /**
     * Runs the script in the home of the side given: a SQL one in its database, any other one as a
     * program; nothing when no action was asked for. The start is logged with the message key (script,
     * SID); a script that fails stops the stage with the message of key_FAILED (script, SID, code).
     *
     * @param side  SOURCE or TARGET, the home and database the script runs in
     * @param stage the stage that runs it
     * @param key   message key of the action, e.g. PREUPG_BEFORE_ACTION
     */
    public void run(UpgradeConfig uc, UpgLogger logger, ExecutionEnv.SelectDB side, Stage stage, String key)
            throws AutoUpgException {
        // NONE returns before anything is logged, so an action that was never set leaves no trace
        // in the log.
        if (actionType == Type.NONE) {
            return;
        }
        Language lang = Language.getInstance();
        logger.info(lang.entxt(key, script, uc.getSID()), lang.txt(key, script, uc.getSID()));
        int code;
        if (actionType == Type.SQL) {
            // The script path is prefixed with @ and sent as the single command to the database of
            // the given side.
            String output = ExecuteSql.execFromSelectDB(logger, uc, side)
                    .doSqlCmds(Collections.singletonList("@" + script), null, null, false);
            // CheckForErrors is given the home of the same side the script ran in.
            String home = side == ExecutionEnv.SelectDB.SOURCE ? uc.getSourceHome() : uc.getTargetHome();
            // Null output counts as failure code 1. Otherwise the output buffer is scanned, and
            // the scan's result becomes the code.
            code = output == null ? 1 : new CheckForErrors(home, uc.getSID(), logger, uc.getDbName(),
                    ManageStatus.getInstance(), stage.name()).checkBuf(output);
        } else {
            // Any type other than NONE or SQL, which means SHELL, runs the script as one command
            // in the side's environment, and its error code is used directly.
            code = new ExecuteProcess(ExecutionEnv.getEnv(uc, side), logger)
                    .doCmds(Collections.singletonList(script), null, null).getErrorCode();
        }
        if (code != 0) {
            // The failure key is derived from the action key; for example, PREUPG_BEFORE_ACTION
            // becomes PREUPG_BEFORE_ACTION_FAILED, which takes the code as its third argument.
            String failed = key + "_FAILED";
            logger.error(lang.entxt(failed, script, uc.getSID(), code), lang.txt(failed, script, uc.getSID(), code));
            throw new AutoUpgException(lang.txt(failed, script, uc.getSID(), code));
        }
    }
}
