/*
 * Checks that FirstExecutionFlow schedules jobs given a start time to wait exactly until that
 * time. One database gets a relative "+1h30m" and the other an absolute date. The flow runs on a
 * one-thread scheduler that is read and then shut down, so the test inspects the delays of the
 * queued tasks without any job running.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirstExecutionFlowTest {

    @Test
    void jobsWithAStartTimeWaitExactlyUntilIt(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "stdb1");
        StandIn.seed("--sid", "stdb2");
        // Seconds are kept and nanoseconds dropped, because the date pattern writes whole seconds;
        // this lets the parsed start time be compared for equality.
        LocalDateTime in2h = LocalDateTime.now().plusHours(2).withNano(0);
        Path cfg = StandIn.config(dir, "stdb1 +1h30m",
                "stdb2 " + in2h.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
        UpgLogger logger = JobsOfTheRun.settings(cfg, "analyze");
        // One thread is enough; the tasks are only read from the queue, and shutdownNow below
        // stops them before they start.
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

        // The before and after times bracket the call, giving the lower and upper bounds for times
        // counted from "now".
        LocalDateTime before = LocalDateTime.now();
        new FirstExecutionFlow(logger, scheduler, new HashMap<>()).executeWorkFlow();
        LocalDateTime after = LocalDateTime.now();
        // The delays are sorted ascending, so index 0 is the 90-minute job and index 1 is the
        // two-hour one.
        List<Long> delays = scheduler.getQueue().stream()
                .map(r -> ((ScheduledFuture<?>) r).getDelay(TimeUnit.SECONDS)).sorted().collect(Collectors.toList());
        scheduler.shutdownNow();

        // One job per database, so the count of jobs to finish is 2.
        assertEquals(2, AutoUpgMain.jobsDone.getCount());
        // The test takes the first table value as stdb1's job and the second as stdb2's.
        List<Job> jobs = List.copyOf(AutoUpgMain.jobsTable.values());
        // "+1h30m" is 90 minutes from now, the date is taken as written
        assertTrue(!jobs.get(0).getStartTime().isBefore(before.plusMinutes(90))
                && !jobs.get(0).getStartTime().isAfter(after.plusMinutes(90)), jobs.get(0).getStartTime().toString());
        assertEquals(in2h, jobs.get(1).getStartTime());
        // each waits until its start time, not the spacing of NOW jobs less
        assertTrue(delays.get(0) >= 5398 && delays.get(0) <= 5400, delays.toString());
        // The delay to the absolute date lies between the seconds left from after the call, minus
        // one for truncation, and those left from before it.
        assertTrue(delays.get(1) >= ChronoUnit.SECONDS.between(after, in2h) - 1
                && delays.get(1) <= ChronoUnit.SECONDS.between(before, in2h), delays.toString());
    }
}
