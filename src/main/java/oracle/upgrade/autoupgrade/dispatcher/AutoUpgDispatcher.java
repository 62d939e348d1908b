/*
 * Runs one job from start to finish on its own thread. run looks the job up in
 * AutoUpgMain.jobsTable and builds the stage queue for the configured mode with stagesOf. It hands
 * that queue, with a new ExecutionWrapper, to DeployExecuteHelper and calls the entry point that
 * matches the mode. The result, success or failure, is written into the job and printed. The
 * finally block then records a pulse through JobsMonitor and counts down AutoUpgMain.jobsDone.
 */
package oracle.upgrade.autoupgrade.dispatcher;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.dispatcher.helper.DeployExecuteHelper;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Runs one job when its start time comes: the stages of the run's mode, through the helper
 * entry of that mode. Counts the job done in AutoUpgMain.jobsDone however it ends.
 */
public class AutoUpgDispatcher implements Runnable {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final int jobId;
    private final UpgLogger logger;
    private final Settings settings;

    public AutoUpgDispatcher(UpgradeConfig uc, int jobId, UpgLogger logger, Settings settings) {
        this.uc = uc;
        this.jobId = jobId;
        this.logger = logger;
        this.settings = settings;
    }

    /**
     * The stages of a mode, in the order the helper runs them; SETUP, where every job starts,
     * comes first.
     */
    static Queue<String> stagesOf(DeployMode mode, UpgradeConfig uc) {
        // The list is built from Stage values and turned into names only at the end, so the remove
        // below can match an enum constant.
        List<Stage> stages = new ArrayList<>();
        stages.add(Stage.SETUP);
        switch (mode) {
            case ANALYZE:
                stages.add(Stage.PRECHECKS);
                break;
            case FIXUPS:
                stages.addAll(Arrays.asList(Stage.PREUPGRADE, Stage.PRECHECKS, Stage.PREFIXUPS));
                break;
            case DEPLOY:
                // DEPLOY example: the normal option gives SETUP, GRP, PREUPGRADE, PRECHECKS,
                // PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE. noncdb2pdb
                // adds NONCDBTOPDB after POSTUPGRADE, and sameverpdb adds it too and loses
                // DBUPGRADE.
                stages.addAll(Arrays.asList(Stage.GRP, Stage.PREUPGRADE, Stage.PRECHECKS, Stage.PREFIXUPS,
                        Stage.DRAIN, Stage.DBUPGRADE, Stage.POSTCHECKS, Stage.POSTFIXUPS, Stage.POSTUPGRADE));
                // only a database that becomes a PDB has the conversion stage
                if (uc.getDeployOption() != DeployOption.normal) {
                    stages.add(Stage.NONCDBTOPDB);
                }
                // a database at the target CDB's release is only plugged in, nothing to upgrade
                if (uc.getDeployOption() == DeployOption.sameverpdb) {
                    // List.remove(Object) takes out the first DBUPGRADE, which is the only one in
                    // the list.
                    stages.remove(Stage.DBUPGRADE);
                }
                break;
            // UPGRADE starts at DBUPGRADE and has none of the pre-upgrade stages or the deployment
            // stages.
            case UPGRADE:
                stages.addAll(Arrays.asList(Stage.DBUPGRADE, Stage.POSTCHECKS, Stage.POSTFIXUPS));
                break;
        }
        // The queue holds stage names, not Stage values, in the order of the list.
        Queue<String> queue = new ConcurrentLinkedQueue<>();
        stages.forEach(s -> queue.add(s.name()));
        return queue;
    }

    @Override
    public void run() {
        // The same job object is updated in place by both branches and by the pulse in the finally
        // block.
        Job job = AutoUpgMain.jobsTable.get(jobId);
        try {
            DeployMode mode = settings.getDepMode();
            // A new ExecutionWrapper and stage queue are built for every run.
            DeployExecuteHelper helper = new DeployExecuteHelper(uc, jobId, logger, stagesOf(mode, uc),
                    new ExecutionWrapper(uc, jobId, logger));
            switch (mode) {
                case ANALYZE:
                    helper.executeAnalyze();
                    break;
                case FIXUPS:
                    helper.executeFixups();
                    break;
                case DEPLOY:
                    helper.executeDeploy();
                    break;
                case UPGRADE:
                    helper.executeDeployUpgrade();
                    break;
            }
            // Only success sets the end time; the stage name that is logged is whichever stage the
            // helper left the job at.
            job.setEndTime(LocalDateTime.now());
            job.setMessage(lang.txt("FINISH_JOB", jobId));
            logger.info(lang.entxt("DISP_JOB_DONE", jobId, uc.getSID(), job.getStageName()));
            System.out.println(lang.txt("DISP_JOB_DONE", jobId, uc.getSID(), job.getStageName()));
        } catch (Exception e) {
            // the job stays at the stage that failed, as a resume finds it
            job.setMessage(e.getMessage());
            // The full stack trace is kept on the job next to the message.
            job.setErrorDetails(Utilities.formatTrace(e));
            logger.error(lang.entxt("DISP_JOB_FAILED", jobId, uc.getSID(), e.getMessage()), e,
                    lang.txt("DISP_JOB_FAILED", jobId, uc.getSID(), e.getMessage()));
            System.out.println(lang.txt("DISP_JOB_FAILED", jobId, uc.getSID(), e.getMessage()));
        } finally {
            // Only Exception is caught. An Error still passes through this finally block, so the
            // pulse and the count-down happen on every exit.
            try {
                // The try is nested so that jobsDone is counted down even if recording the pulse
                // throws.
                JobsMonitor.record(job::pulse);
            } finally {
                AutoUpgMain.jobsDone.countDown();
            }
        }
    }
}
