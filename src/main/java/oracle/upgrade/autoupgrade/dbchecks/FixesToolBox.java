/*
 * Runs the fixups of one stage in three calls. executeFixups reads the checklist and, as the
 * toolbox's work, has the inspector run each fixup while logTxn appends STARTED and FINISHED to
 * the transaction log and collects the finished ones. evaluateNonFixables then gathers the checks
 * still failing, and setFixupStatus writes the report from the fixed list, the failure causes and
 * those checks. A pre instance runs after the prechecks and a post instance after the postchecks.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * The fixups engine: runs the fixup of each checklist entry marked to run, records each in the
 * fixups transaction log (container|fixup|STARTED, then FINISHED) so that a rerun skips the
 * fixups done, and writes the fixups report with the checks still failing after them.
 */
final class FixesToolBox extends AbstractToolBox {

    private final Language lang = Language.getInstance();
    private String fixupsDir;
    private String moduleLoc;
    private int execStatus = 0;
    private String msgLoc = null;
    private final List<FxEntry> fixed = new ArrayList<>();
    private final List<CheckResult> remaining = new ArrayList<>();
    /**
     * Maps each failed fixup to its cause; stays null until the worker completes.
     */
    private volatile Map<FxEntry, String> failed = null;

    private FixesToolBox(int jobId, UpgradeConfig uc, UpgLogger logger, Stage stage) {
        super(logger, uc, stage, jobId);
    }

    static FixesToolBox createPreInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.PREFIXUPS);
    }

    static FixesToolBox createPostInstance(int jobId, UpgradeConfig uc, UpgLogger logger) {
        return new FixesToolBox(jobId, uc, logger, Stage.POSTFIXUPS);
    }

    /**
     * Runs the fixups of the checklist that are marked to run and not done yet.
     *
     * @param fixupsDir the folder of the stage, for the fixups' files and the report
     * @throws JobAbortRequest when stopped meanwhile
     * @throws AutoUpgException when the checklist cannot be read or the fixups could not be run
     */
    void executeFixups(String fixupsDir, BlockingQueue<String> queue, String checklistLocation,
            ChecksToolBox checksToolBox) throws AutoUpgException {
        this.fixupsDir = fixupsDir;
        populateFixUpsList(checklistLocation);
        // Renew gives a new inspector that the checks toolbox also keeps, so the logs base set
        // next applies to it there as well.
        dbUpgradeInspector = checksToolBox.initializeDBUI(true);
        dbUpgradeInspector.setLogsBase(fixupsDir);
        startWork();
        if (interrupted) {
            throw new JobAbortRequest();
        }
        // Null means the worker never completed; the message is prefixed with ERROR1312 and "#".
        if (failed == null) {
            // one of the codes the fixups flows rethrow, so the stage fails
            throw new AutoUpgException(Constants.ERROR1312 + "#" + lang.txt("DBUI_ACTION_WORKER_FAILURE", stage));
        }
        // Failed fixups do not throw: e.g. two failures set status 1 and a message with the count
        // 2, and the stage goes on.
        if (!failed.isEmpty()) {
            execStatus = 1;
            msgLoc = lang.txt("FIX_SOME_FAILED", failed.size());
        }
    }

    @Override
    Runnable getActionWorker() {
        // The inspector gets the checks stage matching the fixups, PRECHECKS for PREFIXUPS, and
        // logTxn as its callback.
        return () -> failed = dbUpgradeInspector.executeFixups(fixupsList,
                stage.isPre() ? Stage.PRECHECKS : Stage.POSTCHECKS, this::logTxn);
    }

    /** Appends container|fixup|state to the transaction log in the temp folder. */
    private void logTxn(FxEntry fx, String state) {
        Path log = Paths.get(uc.path(Directories.TEMP_DIR.name()), Parameters.FX_TXN_LOG.val());
        // Each line reads container|check name|state, one line per call.
        String line = String.join("|", fx.getContainer(), fx.getCheckName(), state) + System.lineSeparator();
        try {
            // CREATE with APPEND keeps the lines of earlier runs, which a rerun relies on.
            Files.write(log, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A fixup that logged only STARTED never counts as fixed.
        if (state.equals("FINISHED")) {
            fixed.add(fx);
        }
    }

    void setModuleLoc(String moduleLoc) {
        this.moduleLoc = moduleLoc;
    }

    /**
     * Keeps for the report the checks left to the user: those still failing after their fixup
     * ran, and the others that failed in the checks and were not run again (no fixup, or its fixup
     * not run).
     */
    void evaluateNonFixables(Map<String, List<CheckResult>> results, ChecksToolBox checksToolBox) {
        // Cleared first, so repeated calls do not pile up entries.
        remaining.clear();
        results.values().forEach(l -> l.stream().filter(cr -> !cr.isPassed()).forEach(remaining::add));
        Map<String, List<CheckResult>> checked = checksToolBox.getResults();
        if (checked != null) {
            // A check that failed before the fixups and has no rerun with the same name in its
            // container is added; one rerun and passing is in neither list.
            checked.values().forEach(l -> l.stream().filter(cr -> !cr.isPassed() && results
                    .getOrDefault(cr.getContainer(), List.of()).stream()
                    .noneMatch(again -> again.getCheckName().equals(cr.getCheckName())))
                    .forEach(remaining::add));
        }
        for (CheckResult cr : remaining) {
            logger.warn(lang.entxt("FIX_STILL_FAILING", cr.getCheckName(), cr.getContainer(), cr.getMessage()));
        }
    }

    void setExecStatus(int execStatus) {
        this.execStatus = execStatus;
    }

    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    /** Writes the fixups report in the stage's folder and logs how the fixups ended. */
    void setFixupStatus() {
        String msg = msgLoc == null ? "" : msgLoc;
        logger.info(lang.entxt("FIXUPS_STATUS", stage, sid, execStatus, msg));
        // fixupsDir is set only by executeFixups, so without it only the status is logged.
        if (fixupsDir == null) {
            return;
        }
        List<String> report = new ArrayList<>();
        report.add(lang.txt("CHK_REPORT_TITLE", stage, sid, getJob().getJobId(), LocalDateTime.now().withNano(0)));
        if (moduleLoc != null) {
            report.add(moduleLoc);
        }
        // With no completed worker, no fixup shows a cause.
        Map<FxEntry, String> causes = failed == null ? new LinkedHashMap<>() : failed;
        int n = 0;
        for (Map.Entry<String, List<FxEntry>> e : fixupsList.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            report.add(lang.txt("CHK_REPORT_CONTAINER", e.getKey()));
            for (FxEntry fx : e.getValue()) {
                n++;
                // Fixed comes before failed, which comes before not run.
                String outcome = fixed.contains(fx) ? lang.txt("FIX_DONE")
                        : causes.containsKey(fx) ? lang.txt("FIX_FAILED", causes.get(fx)) : lang.txt("FIX_NOT_RUN");
                report.add(lang.txt("FIX_REPORT_FIXUP", fx.getCheckName(), outcome));
            }
        }
        if (n == 0) {
            report.add(lang.txt("FIX_REPORT_NONE", stage, sid));
        }
        report.add(lang.txt(remaining.isEmpty() ? "FIX_REPORT_NOTHING_LEFT" : "FIX_REPORT_LEFT"));
        for (CheckResult cr : remaining) {
            report.add(lang.txt("FIX_REPORT_LEFT_CHECK", cr.getCheckName(), cr.getContainer(), cr.getSeverity(),
                    cr.getMessage()));
        }
        report.add(lang.txt("FIXUPS_STATUS", stage, sid, execStatus, msg));
        // Named like the checks report, e.g. orcl_prefixups_report.txt, but in the stage's fixups
        // folder.
        Path file = Paths.get(fixupsDir, sid.toLowerCase() + "_" + stage.name().toLowerCase() + "_report.txt");
        try {
            Files.write(file, report);
            logger.info(lang.entxt("FIX_REPORT_WRITTEN", file), lang.txt("FIX_REPORT_WRITTEN", file));
        } catch (IOException e) {
            logger.error(lang.entxt("ERROR_WRITING_FILE", file, e.getMessage()), e);
        }
    }
}
