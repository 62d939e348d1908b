package oracle.upgrade.autoupgrade.dbchecks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.dbinspector.DBUpgradeInspector;
import oracle.upgrade.commons.dbinspector.FxEntry;
import oracle.upgrade.commons.dbinspector.FxRun;
import oracle.upgrade.commons.errors.JobAbortRequest;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.CheckResult;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs the checks of a stage through the inspector and writes their report, with the checklist
 * of the failed checks that have a fixup, which the fixups read.
 */
final class ChecksToolBox extends AbstractToolBox {

    private final Language lang = Language.getInstance();
    private String logsBase;
    private String msgLoc = null;
    private volatile Map<String, List<CheckResult>> results = null;

    ChecksToolBox(UpgLogger logger, UpgradeConfig uc, Stage stage, int jobId) {
        super(logger, uc, stage, jobId);
    }

    void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * The inspector of this toolbox, a new one when renew is true or there is none yet.
     */
    DBUpgradeInspector initializeDBUI(boolean renew) {
        if (renew || dbUpgradeInspector == null) {
            dbUpgradeInspector = new DBUpgradeInspector(uc, logger);
        }
        return dbUpgradeInspector;
    }

    /** The results of the last run of the checks, null before one completed. */
    Map<String, List<CheckResult>> getResults() {
        return results;
    }

    /** The message a failure of these checks reports. */
    void setMsgLoc(String msgLoc) {
        this.msgLoc = msgLoc;
    }

    /**
     * Runs the checks of the stage and writes report and checklist into logsBase.
     *
     * @throws JobAbortRequest when stopped meanwhile
     * @throws AutoUpgException when the checks could not be run or reported
     */
    void runChecks(String logsBase) throws AutoUpgException {
        this.logsBase = logsBase;
        initializeDBUI(true).setLogsBase(logsBase);
        results = null;
        startWork();
        if (interrupted) {
            throw new JobAbortRequest();
        }
        if (results == null) {
            throw new AutoUpgException(msgLoc != null ? msgLoc : lang.txt("CHK_NOT_COMPLETED", stage, sid));
        }
    }

    @Override
    Runnable getActionWorker() {
        return () -> {
            Map<String, List<CheckResult>> r = dbUpgradeInspector.executeChecks(stage);
            try {
                writeReport(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            results = r;
        };
    }

    static Path reportFile(String logsBase, String sid, Stage stage) {
        return Paths.get(logsBase, sid.toLowerCase() + "_" + stage.name().toLowerCase() + "_report.txt");
    }

    static Path checklistFile(String logsBase, String sid) {
        return Paths.get(logsBase, sid.toLowerCase() + "_checklist.cfg");
    }

    private void writeReport(Map<String, List<CheckResult>> checked) throws IOException {
        List<String> report = new ArrayList<>();
        List<String> checklist = new ArrayList<>();
        report.add(lang.txt("CHK_REPORT_TITLE", stage, sid, getJob().getJobId(), LocalDateTime.now().withNano(0)));
        checklist.add("# " + lang.txt("CHK_CHECKLIST_TITLE", stage, sid));
        int run = 0;
        int failed = 0;
        for (Map.Entry<String, List<CheckResult>> e : checked.entrySet()) {
            report.add(lang.txt("CHK_REPORT_CONTAINER", e.getKey()));
            for (CheckResult cr : e.getValue()) {
                run++;
                report.add(lang.txt("CHK_REPORT_CHECK", cr.getCheckName(), cr.getSeverity(),
                        lang.txt(cr.isPassed() ? "CHK_PASSED" : "CHK_FAILED"), lang.txt(cr.isFixable() ? "CHK_FIXUP_YES" : "CHK_FIXUP_NO")));
                if (!cr.isPassed()) {
                    failed++;
                    report.add("    " + cr.getMessage());
                    if (cr.isFixable()) {
                        checklist.add(new FxEntry(e.getKey(), cr.getCheckName(), cr.getStage(), cr.getSeverity(),
                                FxRun.YES).toString());
                    }
                }
            }
        }
        report.add(run == 0 ? lang.txt("CHK_REPORT_NONE", stage, sid) : lang.txt("CHK_REPORT_SUMMARY", run, failed));
        Path reportFile = reportFile(logsBase, sid, stage);
        Path checklistFile = checklistFile(logsBase, sid);
        Files.write(reportFile, report);
        Files.write(checklistFile, checklist);
        logger.info(lang.entxt("CHK_REPORT_WRITTEN", reportFile, checklistFile),
                lang.txt("CHK_REPORT_WRITTEN", reportFile, checklistFile));
    }
}
