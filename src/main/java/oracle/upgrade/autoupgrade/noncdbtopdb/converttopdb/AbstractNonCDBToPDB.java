/*
 * A step subclass implements action and runs its scripts with execScript. That method picks the
 * non-CDB, chosen by the job's stage, or the target CDB root, runs the script into a log, and
 * scans the log for error lines. The job id taken from the properties ties the step to its job,
 * which updateMessageAndDetails and getNonCdbSide read through getJob. errorList is shared across
 * calls, and each execScript call clears it, so it holds only the lines of the latest script.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.errors.ErrConstants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * A step that turns the non-CDB of a job into a PDB of its target CDB. The step works through
 * SQL*Plus scripts, each with its own log.
 */
public abstract class AbstractNonCDBToPDB extends BackBone {

    protected final Language lang = Language.getInstance();
    protected final UpgradeConfig upgcfg;
    protected final UpgLogger upgLogger;
    /** The error lines of the last script run by execScript. */
    protected final List<String> errorList = new ArrayList<>();
    private final NonCDBToPDBProperties nonCDBToPDBProperties;

    protected AbstractNonCDBToPDB(NonCDBToPDBProperties nonCDBToPDBProperties) {
        this.nonCDBToPDBProperties = nonCDBToPDBProperties;
        this.upgcfg = nonCDBToPDBProperties.getUpgradeConfig();
        this.upgLogger = nonCDBToPDBProperties.getLogger();
        setJobId(nonCDBToPDBProperties.getJobId());
    }

    public abstract void action() throws AutoUpgException;

    public NonCDBToPDBProperties getNonCDBToPDBProperties() {
        return nonCDBToPDBProperties;
    }

    protected void updateMessageAndDetails(String message, String details) {
        Job job = getJob();
        job.setMessage(message);
        job.setDetails(details);
        pulse();
    }

    /**
     * Where the non-CDB runs: from the source home before its upgrade, from the target home after.
     */
    protected ExecutionEnv.SelectDB getNonCdbSide() {
        // Compares stage positions: every stage before DBUPGRADE runs against the source home, and
        // DBUPGRADE and every later stage run against the target home.
        return getJob().getStage().getVal() < Stage.DBUPGRADE.getVal()
                ? ExecutionEnv.SelectDB.SOURCE : ExecutionEnv.SelectDB.TARGET;
    }

    /**
     * Runs a script in SQL*Plus, its output written to the log. Every error line of the log that
     * ignoreErrors does not find goes to errorList.
     *
     * @param inTargetCdb true to run it in the root of the target CDB, false in the non-CDB
     * @throws AutoUpgException errorCode#message when the log holds an error line or cannot be read
     */
    protected void execScript(Path script, Path log, Pattern ignoreErrors, String errorCode, boolean inTargetCdb)
            throws AutoUpgException {
        // Cleared first, so error lines from an earlier script never show up for this one.
        errorList.clear();
        ExecuteSql executeSql = ExecuteSql.execFromSelectDB(upgLogger, upgcfg,
                inTargetCdb ? ExecutionEnv.SelectDB.TARGET_CDB : getNonCdbSide());
        upgLogger.info(lang.entxt("NCDB_RUN_SCRIPT", script, executeSql.getEnv().getOracleSid(), log));
        List<String> lines;
        try {
            // The log's folder is created before SQL*Plus writes to it. An IOException here, or
            // while reading the log back, fails the step with its message.
            Files.createDirectories(log.getParent());
            executeSql.doSqlCmds(Collections.singletonList("@" + script), null, log.toString(), true, false);
            lines = Files.readAllLines(log);
        } catch (IOException e) {
            throw scriptFailed(script, log, errorCode, e.getMessage());
        }
        for (String line : lines) {
            // A line counts when the SQL error pattern matches the whole line and ignoreErrors
            // finds nothing anywhere in it. An ignore pattern that finds something in every line
            // lets any script pass.
            if (ErrConstants.SQL_ERRORS.getRegex().matcher(line).matches() && !ignoreErrors.matcher(line).find()) {
                errorList.add(line);
            }
        }
        if (!errorList.isEmpty()) {
            // Every error line stays in errorList for the subclass, but only the first goes into
            // the exception.
            throw scriptFailed(script, log, errorCode, errorList.get(0));
        }
    }

    private AutoUpgException scriptFailed(Path script, Path log, String errorCode, String error) {
        upgLogger.error(lang.entxt("NCDB_SCRIPT_FAILED", script, log, error),
                lang.txt("NCDB_SCRIPT_FAILED", script, log, error));
        // Example: code X and text T give the message "X#T", with the error code before the first
        // '#' and the localized text after it.
        return new AutoUpgException(errorCode + "#" + lang.txt("NCDB_SCRIPT_FAILED", script, log, error));
    }
}
