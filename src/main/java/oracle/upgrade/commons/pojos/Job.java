/*
 * Holds the mutable state of one job for one database: stage, operation, status, a short display
 * message, details, timestamps and a monitored flag. It also keeps per-container group names, a
 * string key/value context and per-stage timing marks. Hashing rests only on the job id and
 * database name fixed at construction. Callers advance the job by setting stage and status, call
 * pulse to refresh the last-update time, call initializeMarks on entering SETUP, and then call
 * setStartMark and setEndMark around each stage. The formatting helpers print times with fixed
 * patterns and show N/A for an unset start or end.
 */
package oracle.upgrade.commons.pojos;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

public final class Job implements Serializable {

	private static final long serialVersionUID = 7092553284846186997L;
	private final int jobid;
	private final String dbname;
	private Stage stage = null;
	private Operation operation = null;
	private Status status = null;
	private String details = null;
	private String errorDetails = null;
	private String message = null;
	private LocalDateTime startTime = null;
	private LocalDateTime endTime = null;
	/**
	 * Set when the job is created and refreshed by pulse, so it is never null.
	 */
	private LocalDateTime lastUpdate = LocalDateTime.now();
	private boolean monitor = false;
	/**
	 * One group name per container; adding for an existing container replaces the previous name.
	 */
	private final Map<String, String> grps = new HashMap<>();
	/**
	 * Read through getJobContext, which returns an empty Optional for an absent key.
	 */
	private final Map<String, String> jobContext = new HashMap<>();
	/**
	 * Holds at most one mark per stage as long as marks are added only through setStartMark, which
	 * reuses an existing entry.
	 */
	private final List<Mark> marks = new ArrayList<>();

	public static final String DATE_FORMAT = "yy/MM/dd HH:mm";
	private static final String PULSE_FORMAT = "HH:mm:ss";
	private static final String LOG_FORMAT = "yyyyMMdd";
	
	/**
	 * 
	 * @param jobid the job id , this is the internal id of the job
	 * @param dbname the name of the database this job is about
	 */
	public Job(int jobid, String dbname) {
		this.jobid = jobid;
		this.dbname = dbname;
	}

	public Operation getOperation() {
		return operation;
	}

	public String getOperationName() {
		// Requires an operation to have been set; with none, this throws NullPointerException. The
		// same holds for getStatusName and getStageName.
		return operation.toString();
	}

	public void setOperation(Operation operation) {
		this.operation = operation;
	}

	public Status getStatus() {
		return status;
	}

	public String getStatusName() {
		return status.toString();
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Stores the message on a single line, cut to at most 40 characters.
	 * A null message is ignored.
	 * @param message
	 */
	public void setMessage(String message) {
		final int max = 40;
		if (null == message) {
			return;
		}
		// Only the platform line separator is replaced. Example: a 50-character message keeps its
		// first 40 characters.
		message = message.replace(System.lineSeparator(), " ");
		if (message.length() > max) {
			message = message.substring(0, max);
		}
		this.message = message;
	}

	public LocalDateTime getLastUpdate() {
		return lastUpdate;
	}

	public String getFormattedLastUpdateTime() {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(PULSE_FORMAT);
		// Shows only the hours, minutes and seconds of the last update.
		return getLastUpdate().format(formatter);
	}

	public void pulse() {
		lastUpdate = LocalDateTime.now();
	}

	public String getFormattedStartTime() {
		// Returns N/A instead of null so toString and displays can print an unstarted job.
		if (null == getStartTime()) {
			return "N/A";
		}
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
		return getStartTime().format(formatter);
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public String getFormattedEndTime() {
		if (null == getEndTime()) {
			return "N/A";
		}
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DATE_FORMAT);
		return getEndTime().format(formatter);
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
	}

	public int getJobId() {
		return jobid;
	}

	public String getDbname() {
		return dbname;
	}

	@Override
	public String toString() {
		// Stage, operation and status not yet set read "null".
		return "jobid: " + jobid + " dbname: " + dbname + " stage: " + stage + " operation: " + operation + " status: "
				+ status + " message: " + message + " startTime: " + getFormattedStartTime() + " lastUpdate: "
				+ lastUpdate + " endTime: " + getFormattedEndTime() + " monitored: " + isMonitored();
	}

	public Stage getStage() {
		return stage;
	}

	public String getStageName() {
		return stage.toString();
	}

	public void setStage(Stage stage) {
		this.stage = stage;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getErrorDetails() {
		return errorDetails;
	}

	public void setErrorDetails(String errorDetails) {
		this.errorDetails = errorDetails;
	}

	public void addGrpName(String container, String grpName) {
		grps.put(container, grpName);
	}

	public void rmGrpName(String container) {
		grps.remove(container);
	}

	public String getGrpName(String container) {
		return grps.get(container);
	}

	public void setStartTime(LocalDateTime startTime) {
		this.startTime = startTime;
	}

	public boolean isMonitored() {
		return monitor;
	}

	public void setMonitored(boolean enable) {
		this.monitor = enable;
	}

	public Optional<String> getJobContext(String key) {
		return Optional.ofNullable(jobContext.get(key));
	}

	public void addJobContext(String key, String value) {
		jobContext.put(key, value);
	}

	public void removeJobContext(String key) {
		jobContext.remove(key);
	}

	public String getLogExtension() {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(LOG_FORMAT);
		// Needs the start time to be set; otherwise getStartTime returns null and format throws
		// NullPointerException. The result is eight digits: year, month, day.
		return getStartTime().format(formatter);
	}

	public boolean containsKey(String key) {
		return jobContext.containsKey(key);
	}

	/**
	 * Uses only the job id and the database name, which never change.
	 */
	@Override
	public int hashCode() {
		int result = Integer.hashCode(jobid);
		result = 31 * result + Objects.hashCode(dbname);
		return result;
	}

	/**
	 * Clears the marks and starts the SETUP mark, only while the job is in the SETUP stage.
	 */
	public void initializeMarks() {
		if (getStage() != Stage.SETUP) {
			return;
		}
		marks.clear();
		setStartMark(Stage.SETUP);
	}

	public void setStartMark(Stage stage) {
		// A stage that already has a mark gets its start overwritten instead of a second mark;
		// otherwise a new mark is appended.
		for (Mark mark : marks) {
			if (mark.getStage() == stage) {
				mark.setStart(LocalDateTime.now());
				return;
			}
		}
		Mark mark = new Mark(stage);
		marks.add(mark);
	}

	public Optional<LocalDateTime> getStartMark(Stage stage) {
		for (Mark mark : marks) {
			if (mark.getStage() == stage) {
				return mark.getStart();
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns false when the stage was never started, leaving the marks unchanged.
	 */
	public boolean setEndMark(Stage stage) {
		for (Mark mark : marks) {
			if (mark.getStage() == stage) {
				mark.setEnd(LocalDateTime.now());
				return true;
			}
		}
		return false;
	}

	/**
	 * Empty when the stage has no mark; otherwise returns whatever that mark reports.
	 */
	public Optional<LocalDateTime> getEndMark(Stage stage) {
		for (Mark mark : marks) {
			if (mark.getStage() == stage) {
				return mark.getEnd();
			}
		}
		return Optional.empty();
	}

	public List<Mark> getMarks() {
		// Returns the internal list itself, so changes made through it alter this job's marks.
		return marks;
	}

}
