/*
 * Runs the program several times over one config and log tree and checks what the saved state
 * makes the next run do. A finished job is announced as done and its log left untouched. A
 * different mode is refused until -clear_recovery_data is run. A deploy that failed goes on from
 * its failing stage. The helpers join the job folder's dated autoupgrade logs, so the text a later
 * run adds can be cut off by offset and searched for restore and queue messages.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The same command run again in the same log tree goes on from the saved state.
 */
class ResumeRunTest extends MainRun {

    private final Language lang = Language.getInstance();

    /** The job logs of a job folder, all lines. */
    private static String jobLog(Path jobDir) throws Exception {
        try (Stream<Path> files = Files.list(jobDir)) {
            return files.filter(f -> f.getFileName().toString().matches("autoupgrade_\\d{8}\\.log"))
                    .map(f -> {
                        try {
                            return Files.readString(f);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).collect(Collectors.joining());
        }
    }

    @Test
    void aFinishedJobIsLeftAloneAndAnotherModeRefusedUntilTheRecoveryDataIsCleared(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "rsmdb", "--release", "12.2.0.1");
        String cfg = StandIn.config(dir, "rsmdb").toString();
        assertEquals(0, run("-config", cfg, "-mode", "analyze"), out + err);
        Path job100 = dir.resolve("logs/rsmdb/100");
        // Job 100's log text after the first run; later runs must not change it.
        String log = jobLog(job100);

        assertEquals(0, run("-config", cfg, "-mode", "analyze"), out + err);
        // The second analyze only announces that job 100 of rsmdb is already done, without running
        // it again.
        assertTrue(out.contains(lang.txt("JS_RESUME_DONE", 100, "rsmdb")), out + err);
        assertEquals(log, jobLog(job100));
        Job job = AutoUpgMain.jobsTable.get(100);
        assertTrue(JobsMonitor.checkForSuccessfulJob(job), job.toString());
        // Still one job: the rerun reuses job 100 rather than adding another.
        assertEquals(1, AutoUpgMain.jobsTable.size());

        // another mode is refused, the saved state untouched
        Path table = dir.resolve("logs/cfgtoollogs/upgrade/auto/config_files/jobs_table.dat");
        // The bytes of the saved jobs table, kept to prove the refused run leaves them as they
        // were.
        byte[] saved = Files.readAllBytes(table);
        assertEquals(1, run("-config", cfg, "-mode", "fixups"), out + err);
        // The error names ANALYZE, the mode of the saved run, and the config_files folder holding
        // that state.
        assertTrue(err.contains(lang.txt("SETTINGS_OF_OTHER_RUN", "ANALYZE", table.getParent())), out + err);
        assertArrayEquals(saved, Files.readAllBytes(table));

        // a first execution again, whose job gets the next id
        assertEquals(0, run("-config", cfg, "-clear_recovery_data"), out + err);
        assertEquals(0, run("-config", cfg, "-mode", "fixups"), out + err);
        // After clearing, fixups starts a new job numbered 101, one past the earlier job, while
        // job 100's log stays as it was.
        assertTrue(out.contains(lang.txt("DISP_JOB_DONE", 101, "rsmdb", Stage.PREFIXUPS)), out + err);
        assertEquals(log, jobLog(job100));
        // Only the new job is in the table, because runWith clears it before each run.
        assertEquals(1, AutoUpgMain.jobsTable.size());
    }

    /** The job log written since the given length, checked to resume at the stage with the stages before it done. */
    private String resumedAt(Path jobDir, int from, String sid, Stage stage, String toRun) throws Exception {
        // Keeps only the log text past the given offset, i.e. what the rerun wrote.
        String rerun = jobLog(jobDir).substring(from);
        // The rerun must restore the job at the given stage as RUNNING and EXECUTING, and queue
        // exactly the listed stages.
        assertTrue(rerun.contains(lang.entxt("RESTORING_JOB", sid, stage, Status.RUNNING, "EXECUTING")), rerun);
        assertTrue(rerun.contains(lang.entxt("JOB_Q", toRun)), rerun);
        // Every stage whose getVal is lower than the resume stage's counts as done and must have
        // no EXECUTING_JOB line in the rerun.
        for (Stage done : Stage.values()) {
            if (done.getVal() < stage.getVal()) {
                assertFalse(rerun.contains(lang.entxt("EXECUTING_JOB", done)), rerun);
            }
        }
        return rerun;
    }

    @Test
    void aDeployStoppedTwiceGoesOnEachTimeFromTheStageThatFailed(@TempDir Path dir) throws Exception {
        // The fault option makes catupgrd fail with the given error until the x_faults table is
        // emptied further down.
        StandIn.seed("--sid", "rsmdp", "--release", "12.2.0.1",
                "--fault", "catupgrd=ORA-00600: the stand-in upgrade failed");
        // The script exits 1 at first; it is rewritten below to exit 0 so the second run gets past
        // it.
        Path action = Files.writeString(dir.resolve("before.sh"), "#!/bin/sh\nexit 1\n");
        action.toFile().setExecutable(true);
        Path cfg = StandIn.config(dir, "rsmdp");
        Files.writeString(cfg, "upg1.before_action=" + action + "\n", StandardOpenOption.APPEND);
        Path job100 = dir.resolve("logs/rsmdp/100");

        // the before action fails in PREUPGRADE, after GRP
        assertEquals(1, run("-config", cfg.toString(), "-mode", "deploy"), out + err);
        assertEquals(Stage.PREUPGRADE, AutoUpgMain.jobsTable.get(100).getStage());
        // Log length so far; resumedAt then checks only what the second run adds.
        int before = jobLog(job100).length();
        Files.writeString(action, "#!/bin/sh\nexit 0\n");

        // then the upgrade script fails
        assertEquals(1, run("-config", cfg.toString(), "-mode", "deploy"), out + err);
        // The queue starts at PREUPGRADE, the stage that failed, and runs through the rest of
        // deploy, so GRP is not run again.
        resumedAt(job100, before, "rsmdp", Stage.PREUPGRADE,
                "[PREUPGRADE, PRECHECKS, PREFIXUPS, DRAIN, DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE]");
        assertEquals(Stage.DBUPGRADE, AutoUpgMain.jobsTable.get(100).getStage());
        // (?s) lets .* span lines, while [^\n]* keeps the catupgrd log name on the same line as
        // ERROR1418 and its #.
        assertTrue(out.matches("(?s).*" + Constants.ERROR1418 + "#[^\n]*catupgrd\\d+rsmdp0\\.log.*"), out);
        before = jobLog(job100).length();

        // the upgrade script mended
        StandIn.sql("rsmdp", "delete from x_faults;\ncommit;\n");

        assertEquals(0, run("-config", cfg.toString(), "-mode", "deploy"), out + err);
        // The third run resumes at DBUPGRADE and queues only the four stages left.
        resumedAt(job100, before, "rsmdp", Stage.DBUPGRADE, "[DBUPGRADE, POSTCHECKS, POSTFIXUPS, POSTUPGRADE]");
        assertTrue(JobsMonitor.checkForSuccessfulJob(AutoUpgMain.jobsTable.get(100)));
    }
}
