package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The same command run again in the same log tree goes on from the saved state.
 */
class ResumeRunTest {

    private final Language lang = Language.getInstance();
    private String out;

    private int run(String... args) {
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(new byte[0]));
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(o, true));
        AutoUpgMain.jobsTable.clear();
        try {
            return AutoUpgMain.run(args);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = o.toString();
        }
    }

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
    void aFinishedJobIsLeftAloneUntilTheRecoveryDataIsCleared(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "rsmdb", "--release", "12.2.0.1");
        String cfg = StandIn.config(dir, "rsmdb").toString();
        assertEquals(0, run("-config", cfg, "-mode", "analyze"), out);
        Path job100 = dir.resolve("logs/rsmdb/100");
        String log = jobLog(job100);

        assertEquals(0, run("-config", cfg, "-mode", "analyze"), out);
        assertTrue(out.contains(lang.txt("JS_RESUME_DONE", 100, "rsmdb")), out);
        assertEquals(log, jobLog(job100));
        Job job = AutoUpgMain.jobsTable.get(100);
        assertTrue(JobsMonitor.checkForSuccessfulJob(job), job.toString());
        assertEquals(1, AutoUpgMain.jobsTable.size());

        // a first execution again, whose job gets the next id
        assertEquals(0, run("-config", cfg, "-clear_recovery_data"), out);
        assertEquals(0, run("-config", cfg, "-mode", "analyze"), out);
        assertTrue(out.contains(lang.txt("DISP_JOB_DONE", 101, "rsmdb", Stage.PRECHECKS)), out);
        assertEquals(log, jobLog(job100));
        assertEquals(1, AutoUpgMain.jobsTable.size());
    }

    @Test
    void aJobStoppedMidWayGoesOnFromItsStage(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "rsmfx", "--release", "12.2.0.1");
        String cfg = StandIn.config(dir, "rsmfx").toString();
        run("-config", cfg, "-mode", "fixups");
        // the state a run leaves when it is stopped in PREFIXUPS, the stages before it done
        Job job = AutoUpgMain.jobsTable.get(100);
        job.setStage(Stage.PREFIXUPS);
        job.setStatus(Status.RUNNING);
        job.setEndTime(null);
        JobsMonitor.saveJobsTable();
        Path job100 = dir.resolve("logs/rsmfx/100");
        int before = jobLog(job100).length();

        run("-config", cfg, "-mode", "fixups");
        String rerun = jobLog(job100).substring(before);
        assertTrue(rerun.contains(lang.entxt("RESTORING_JOB", "rsmfx", Stage.PREFIXUPS, Status.RUNNING, "EXECUTING")),
                rerun);
        assertTrue(rerun.contains(lang.entxt("JOB_Q", "[" + Stage.PREFIXUPS + "]")), rerun);
        assertTrue(rerun.contains(lang.entxt("EXECUTING_JOB", Stage.PREFIXUPS)), rerun);
        assertFalse(rerun.contains(lang.entxt("EXECUTING_JOB", Stage.PREUPGRADE)), rerun);
        assertFalse(rerun.contains(lang.entxt("EXECUTING_JOB", Stage.PRECHECKS)), rerun);
    }
}
