/*
 * Starts every configured upgrade job: it may first run pre-boot database health checks, then for
 * each config entry assigns a job number, records paths and job data, works out a start delay, and
 * schedules an AutoUpgDispatcher on the shared scheduler. The static AutoUpgMain.jobsDone latch is
 * replaced with count zero when health checks fail, so waiters proceed at once, and otherwise with
 * one count per entry. A start time is NOW, a relative expression read by
 * calculateStartTimeFromExpression and convert, or an absolute dd/MM/yyyy HH:mm:ss stamp. Each
 * dispatcher is also stored in the shared jobs map under its lower-cased SID.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.ConfigUtils;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.helpers.PreBootDBHealth;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * This class will execute the first part of the AutoUpg
 */

class FirstExecutionFlow extends AbstractFlow {

    private final Language lang = Language.getInstance();
    /**
     * Shared with the caller and filled here with one dispatcher per scheduled job, keyed by
     * lower-cased SID.
     */
    private final Map<String, AutoUpgDispatcher> jobs;
    private final ScheduledExecutorService scheduler;
    private final ManageStatus manageStatus;
    private final UpgLogger logger;

    FirstExecutionFlow(UpgLogger logger,
                       ScheduledExecutorService scheduler,
                       Map<String, AutoUpgDispatcher> jobs) {
        super(logger);
        this.logger = logger;
        this.scheduler = scheduler;
        this.jobs = jobs;
        manageStatus = ManageStatus.getInstance();
    }

    @Override
    void executeWorkFlow() {

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

        Pattern addTimePattern = ConfigUtils.startTimePattern();

        boolean exitFlag = false;

        /**
         * Perform initial health checks
         */
        boolean canWeQuery = !(AutoUpgMain.settings.getDepMode().equals(DeployMode.UPGRADE));
        // Health checks run in every deploy mode except UPGRADE. Every entry is checked before
        // exiting, so each invalid database set is reported, not just the first.
        if(canWeQuery) {
            for(UpgradeConfig uc: AutoUpgMain.settings.getUpgradeConfigEntries()) {
                logger.info(lang.entxt("JS_19", uc.getSID()));
                PreBootDBHealth dbHealth = new PreBootDBHealth(uc, logger
                                                                , AutoUpgMain.settings.getDepMode());
                if(!dbHealth.verifyDatabases()) {
                    exitFlag = true;
                    String data = String.join(",", dbHealth.getInvDatabases());
                    String msg1 = lang.entxt("JOBS_DBNOTMPTS", data);
                    String msg2 = lang.txt("JOBS_DBNOTMPTS", data);
                    System.err.println(msg2);
                    logger.error(msg1, msg2);
                }
            }
            if(exitFlag) {
                logger.warn(lang.entxt("JS_1"));
                // A zero-count latch lets anything awaiting jobsDone continue immediately, because
                // no job is scheduled to count it down.
                AutoUpgMain.jobsDone = new CountDownLatch(0);
                return;
            }
        }

        // Sized to the number of config entries, which is the number of jobs the loop below
        // schedules.
        AutoUpgMain.jobsDone = new CountDownLatch(AutoUpgMain.settings.getUpgradeConfigEntries().size());

        // This is the minimum spacing between consecutive NOW jobs: 4 seconds, or 80 seconds in
        // DEPLOY mode.
        long timeDistance = 4; // at least four seconds, each job
        if (AutoUpgMain.settings.getDepMode().equals(DeployMode.DEPLOY))
            timeDistance = 20 * timeDistance;

        try {

            // Starting one step below zero means the first NOW job brings the offset back to 0.
            // With seconds left at 1, the first NOW job waits 1 second, the second 5 (81 in
            // DEPLOY), the third 9, and so on.
            long globalDelay = -1 * timeDistance; //REF ENSURE THE FIRST JOB HAS THE SAME DELAY
            for (UpgradeConfig uc : AutoUpgMain.settings.getUpgradeConfigEntries()) {

                logger.info(lang.entxt("JS_20", uc.getSID()));

                int jobId = calculateJobId();
                manageStatus.setJobNo(uc.getSID(), jobId);
                addPaths(uc, jobId);
                manageStatus.getStatus().setLogDirectory(uc.getSID(), uc.path(Directories.JOB_DIRECTORY.name()));
                saveJobData(jobId, uc);

                createDirTree(uc);

                LocalDateTime nowTime = LocalDateTime.now();
                LocalDateTime jobStartTime = nowTime;
                // Stays 1 for NOW jobs and when the start time cannot be parsed, so those jobs
                // still get a one-second base delay.
                long seconds = 1; // 1 to the res calculation
                try {
                    //if a start time was provided for this Job
                    if (uc.getStartTime().equalsIgnoreCase("NOW")) {
                        // Only NOW jobs advance the shared offset, so timed jobs never push later
                        // NOW jobs back.
                        globalDelay += timeDistance;
                    } else {
                        Matcher addTimeExp = addTimePattern.matcher(uc.getStartTime());
                        LocalDateTime jobTime;
                        // Relative expressions are tried first. Text the start-time pattern does
                        // not find is parsed as an absolute dd/MM/yyyy HH:mm:ss value, which
                        // throws for anything else and lands in the catch.
                        if (addTimeExp.find()) {
                            jobTime = calculateStartTimeFromExpression(addTimeExp);
                        } else {
                            jobTime = LocalDateTime.parse(uc.getStartTime(), formatter);
                        }
                        // Negative when the given time has already passed. jobStartTime then stays
                        // at now, and the executor treats the negative delay passed to schedule as
                        // immediate execution.
                        seconds = ChronoUnit.SECONDS.between(nowTime, jobTime);

                        if (seconds > 0) { // if the user have set a start date in the future then the job will wait until that date
                            // otherwise see above
                            jobStartTime = jobTime;
                            logger.info(lang.entxt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getSID(), uc.getStartTime(), nowTime, seconds),
                                        lang.txt("JS_2", AutoUpgMain.settings.getDepMode().name(), uc.getSID(), uc.getStartTime(), nowTime, seconds));
                        }
                    }
                } catch (Exception e) {
                    // A bad start time does not stop the job. It falls through to the finally
                    // block and is scheduled with whatever seconds holds, usually 1.
                    logger.warn(lang.entxt("JS_3", jobId, uc.getSID(), uc.getStartTime(), nowTime),
                                lang.txt("JS_3", jobId, uc.getSID(), uc.getStartTime(), nowTime));
                } finally {
                    // The offset accumulated by earlier NOW jobs spaces the NOW jobs only; a job
                    // with a start time waits just until that time.
                    long delay = uc.getStartTime().equalsIgnoreCase("NOW") ? globalDelay + seconds : seconds;

                    // Scheduling sits in finally, so an entry is scheduled even when its start
                    // time cannot be read. A NOW job's delay is the accumulated offset plus
                    // seconds, and its recorded start is now plus that delay. A timed job's delay
                    // is the seconds until its time.
                    Job cJob = AutoUpgMain.jobsTable.get(jobId);
                    if (uc.getStartTime().equalsIgnoreCase("NOW")) {
                        jobStartTime = jobStartTime.plus(delay, ChronoUnit.SECONDS);
                    }
                    cJob.setStartTime(jobStartTime.atZone(ZoneId.systemDefault()).toLocalDateTime());
                    cJob.setDetails(lang.txt("JS_4", jobStartTime));
                    UpgLogger jobLogger = Utilities.createLogger(cJob, uc);
                    AutoUpgDispatcher dispatcher = new AutoUpgDispatcher(uc, jobId, jobLogger, AutoUpgMain.settings);
                    scheduler.schedule(dispatcher, delay, TimeUnit.SECONDS);
                    logger.info(lang.entxt("JS_24", uc.getSID(), jobId));
                    // The key is lower-cased, so lookups in this map must lower-case the SID too.
                    jobs.put(uc.getSID().toLowerCase(), dispatcher);
                }
                logger.info(lang.entxt("JOBMANAGER_JOB_LAUNCHED", uc.getSID(), jobId));
                saveJobId(jobId);
            }
            logger.info(lang.entxt("JS_5"));
            saveSettings();

        } catch (Exception e) {
            logger.error(lang.entxt("JS_6"), e);
            // Any failure while setting up a job ends the loop, so later entries are not
            // scheduled. The cause is logged, then reported as an IllegalStateException.
            throw new IllegalStateException(lang.txt("JS_32"));
        }
    }

    /**
     * Calculating job startime if expression is passed in configuration file
     * @param m Regex matcher
     * @return Time that the JOB should start
     */
    private LocalDateTime calculateStartTimeFromExpression(Matcher m) {
        logger.info(lang.entxt("START"));
        try {
            logger.info("m.group(0) "+m.group(0)+" m.groupCount() "+m.groupCount());

            // Works in minutes. Group 1, with every non-digit removed, is the first amount and
            // group 2 is its unit: "2" with "h" gives 120. Optional groups 3 and 4 add a second
            // amount, so 2 h plus 30 m gives a start 150 minutes after now.
            long minutes = 0;
            String regex = "[^\\d]";
            String part0 = m.group(1).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
            String part1 = m.group(2).toLowerCase(Locale.ENGLISH);
            logger.info("part0, part1) "+ part0+","+part1);
            long delta1 = convert(part0, part1);
            logger.info("convert(part0, part1) "+ delta1);
            minutes += delta1;
            // The second pair is added only when both of its groups took part in the match.
            if (m.group(3) != null && m.group(4) != null) {
                String part2 = m.group(3).toLowerCase(Locale.ENGLISH).replaceAll(regex, "");
                String part3 = m.group(4).toLowerCase(Locale.ENGLISH);
                logger.info("part3, part4 "+ part2+","+part3);
                long delta2 = convert(part2, part3);
                logger.info("convert(part3, part4) "+ delta2);
                minutes += delta2;
            }
            logger.info(lang.entxt("END"));
            return LocalDateTime.now().plus(minutes, ChronoUnit.MINUTES);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        // On any failure the warning is logged and the job starts at the current time rather than
        // failing.
        return LocalDateTime.now();
    }


    /**
     * Convert the time expression to minutes
     * @param number
     * @param unit  m or h
     * @return number of minutes
     */
    private long convert(String number, String unit) {
        try {
            // Empty or non-numeric text throws here, so that part contributes 0 minutes.
            long n = Long.parseLong(number);
            long count = n;
            // Only exactly "h" means hours and every other unit counts as minutes: ("3","h") gives
            // 180 and ("3","m") gives 3.
            if (unit.compareTo("h") == 0)
                count = 60 * n;
            return count;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        }
        return 0;
    }
}
