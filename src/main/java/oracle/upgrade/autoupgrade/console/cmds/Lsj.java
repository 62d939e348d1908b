/*
 * Produces the console listing of upgrade jobs held in AutoUpgMain.jobsTable: all of them, only
 * finished or running ones, or the first N. getLsjOutput reads the option flags from the command
 * string and sets the status filter and limit fields. It then calls one selection method, which
 * fills the jobs list and jobCounter. buildJobsTable defines the columns that render that list,
 * and the closing count line reports jobCounter; execute just prints the resulting text.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.console.Cmd;
import oracle.upgrade.autoupgrade.utils.ux.TableBuilder;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Status;

/**
 * Implements all Lsj command options.
 */
public final class Lsj extends Cmd {

    private final Language lang = Language.getInstance();
    /**
     * Filled by one selection method per getLsjOutput call and rendered as the table rows.
     */
    private final List<Job> jobs = new ArrayList<>();
    private final TableBuilder<Job> tableBuilder = new TableBuilder<>();
    private int jobLimit = 0;
    private int jobCounter = 0;
    /**
     * Stays empty unless -f or -r is given; it holds a Status name, so the selection step compares
     * by toString.
     */
    private String jobStatus = "";
    private final String cmd;
    private boolean truncateJobs = false;

    public Lsj(final String cmd) {
        super();
        this.cmd = cmd;
    }

    private void setJobStatus(final String status) {
        this.jobStatus = status;
    }

    private String getJobStatus() {
        return this.jobStatus;
    }

    /**
     * A limit above zero also turns on truncation, which the running and finished filters check
     * before capping their results.
     */
    private void setN(final int n) {
        this.truncateJobs = n > 0;
        this.jobLimit = n;
    }

    private int getN() {
        return this.jobLimit;
    }

    private int getJobCounter() {
        return this.jobCounter;
    }

    private void getAllJobs() {
        for (Map.Entry<Integer, Job> entry: AutoUpgMain.jobsTable.entrySet()) {
            this.jobs.add(entry.getValue());
            this.jobCounter++;
        }
    }

    /**
     * Copies jobs in the table's iteration order until jobCounter reaches jobLimit, so a limit of
     * 3 over 5 jobs adds the first 3; it is only called with a non-zero limit.
     */
    private void getNJobs() {
        for (Map.Entry<Integer, Job> entry: AutoUpgMain.jobsTable.entrySet()) {
            if (jobCounter == jobLimit)
                break;
            this.jobs.add(entry.getValue());
            this.jobCounter++;
        }
    }

    private void getRunningJobs() {
        for (Map.Entry<Integer, Job> entry: AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.RUNNING) continue;
            this.jobs.add(entry.getValue());
            this.jobCounter++;

            // With limit 2, the second running job makes the counter 2, which is greater than 1,
            // so the loop ends with two rows; without -n every running job is kept.
            if (truncateJobs && jobCounter > (jobLimit -1)) {
                jobCounter = jobLimit;
                break;
            }

        }
    }

    private void getFinishedJobs() {
        for (Map.Entry<Integer, Job> entry: AutoUpgMain.jobsTable.entrySet()) {
            if (entry.getValue().getStatus() != Status.FINISHED) continue;
            this.jobs.add(entry.getValue());
            this.jobCounter++;

            // Same cap as for running jobs: the loop ends as soon as the counter reaches jobLimit.
            if (truncateJobs && jobCounter > (jobLimit -1)) {
                jobCounter = jobLimit;
                break;
            }
        }
    }

    /**
     * Each column pairs a localized header with the Job getter that fills its cells, in this
     * left-to-right order.
     */
    private void buildJobsTable() {
        tableBuilder.addColumn(lang.txt("TB_JOBID"), Job::getJobId);
        tableBuilder.addColumn(lang.txt("TB_DBNAME"), Job::getDbname);
        tableBuilder.addColumn(lang.txt("TB_STAGE"), Job::getStageName);
        tableBuilder.addColumn(lang.txt("TB_OPERATION"), Job::getOperationName);
        tableBuilder.addColumn(lang.txt("TB_STATUS"), Job::getStatusName);
        tableBuilder.addColumn(lang.txt("TB_START_TIME"), Job::getFormattedStartTime);
        tableBuilder.addColumn(lang.txt("TB_UPDATED"), Job::getFormattedLastUpdateTime);
        tableBuilder.addColumn(lang.txt("TB_MESSAGE"), Job::getMessage);
    }

    /**
     * Prepares details about all jobs or a specific job and displays it.
     */
    @Override
    public void execute() {
        System.out.println(getLsjOutput());
    }

    /**
     * Prepares details about all jobs or a specific job and displays it.
     * @return details about all jobs or a specific job.
     */
    public String getLsjOutput() {
        StringBuilder sb = new StringBuilder();
        
        // With no jobs, the column setup and option parsing are skipped and only the LSJ_1 message
        // comes back.
        if (AutoUpgMain.jobsTable.size() == 0) {
            sb.append(lang.txt("LSJ_1")).append(Constants.NEW_LINE);
            return sb.toString();
        }

        buildJobsTable();
        
        // These are substring checks, and -f wins when both flags are present, so "lsj -r -f"
        // lists finished jobs.
        if (cmd.contains("-f"))
            this.setJobStatus(Status.FINISHED.toString());
        else if (cmd.contains("-r"))
            this.setJobStatus(Status.RUNNING.toString());

        // The limit is the token after -n, so "lsj -r -n 5" and "lsj -n 5 -r" give 5; with no
        // number after -n the listing has no limit.
        String[] tokens = cmd.split("\\s+");
        int limitAt = java.util.Arrays.asList(tokens).indexOf("-n") + 1;
        // Allowing at most nine digits keeps Integer.parseInt within int range; "-n 0" sets a zero
        // limit, which means no cap and no truncation.
        if (limitAt > 0 && limitAt < tokens.length && tokens[limitAt].matches("\\d{1,9}"))
            this.setN(Integer.parseInt(tokens[limitAt]));

        if (AutoUpgMain.jobsTable.size() == 0) {
            sb.append(lang.txt("LSJ_2")).append(Constants.NEW_LINE);
            return sb.toString();
        }
        // A status filter takes priority over -n; with a filter present, -n only caps the filtered
        // rows.
        if (this.getJobStatus().equals(Status.FINISHED.toString())) {
            this.getFinishedJobs();
        } else if (this.getJobStatus().equals(Status.RUNNING.toString())) {
            this.getRunningJobs();
        } else if (this.getN() != 0) {
            this.getNJobs();
        } else {
            this.getAllJobs();
        }

        sb.append((tableBuilder.createString(jobs)))
                .append(Constants.NEW_LINE);
        // jobCounter equals the number of rows added on every selection path, including the capped
        // ones.
        sb.append(lang.txt("LSJ_3", this.getJobCounter()))
                .append(Constants.NEW_LINE);
        
        return sb.toString();
    }
}
