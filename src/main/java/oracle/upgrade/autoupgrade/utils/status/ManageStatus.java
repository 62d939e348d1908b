/*
 * Keeps one process-wide record of each job's number and job directory, by SID, and appends status
 * entries to that job's status.json. Callers first register a directory through
 * getStatus().setLogDirectory and may register a number through setJobNo. writeJsonStatus then
 * reads the job's file, updates it and writes it back whole. Both maps lower-case their keys
 * through key, so a SID registered as ORCL is found again as orcl.
 */
package oracle.upgrade.autoupgrade.utils.status;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

/**
 * Records the status of each job in its JSON status file, JOB_DIRECTORY/status.json. Jobs are
 * known by their SID, in any letter case.
 */
public final class ManageStatus {
	public static final String STATUS_FILE = "status.json";

	/**
	 * Created when the class loads; the private constructor means no other instance is made in
	 * this code.
	 */
	private static final ManageStatus INSTANCE = new ManageStatus();
	private static final Language lang = Language.getInstance();
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

	/**
	 * ConcurrentHashMap refuses null keys, so key maps a null SID to an empty key rather than
	 * failing.
	 */
	private final Map<String, Integer> jobNumbers = new ConcurrentHashMap<>();
	private final Status status = new Status();

	private ManageStatus() {
	}

	public static ManageStatus getInstance() {
		return INSTANCE;
	}

	public void setJobNo(String sid, int jobNo) {
		jobNumbers.put(key(sid), jobNo);
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Adds an entry to the status file of the job of dbName, keeping the entries already there.
	 * @throws UpgException when no job directory is known for dbName or the file cannot be written
	 */
	public synchronized void writeJsonStatus(String dbName, String stage, int status, String cause, String reason,
			String action, String detailInfo, boolean executionError, String errorMessage) throws UpgException {
		// The parameter status shadows the field, hence this.status. The directory must be set
		// before the first write, or the call fails here.
		final String logDir = this.status.logDirectories.get(key(dbName));
		if (logDir == null) {
			throw new UpgException(lang.entxt("MS_NO_JOB_DIR", dbName));
		}
		final File file = new File(logDir, STATUS_FILE);
		try {
			JsonObject root = null;
			if (file.isFile()) {
				try {
					root = JsonParser.parseString(Files.readString(file.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
				} catch (JsonParseException | IllegalStateException e) {
					root = null; // an unreadable file is started again
				}
			}
			// A file that parses but has no errors array is also replaced, dropping whatever it
			// held.
			if (root == null || !root.has("errors")) {
				root = new JsonObject();
				// sid is written only when the object is made, so it keeps the spelling of the
				// first call.
				root.addProperty("sid", dbName);
				root.add("errors", new JsonArray());
			}
			final Integer jobNo = jobNumbers.get(key(dbName));
			if (jobNo != null) {
				root.addProperty("jobNo", jobNo);
			}
			// The top-level stage and status always show the latest call, while the errors array
			// keeps every call: calls with status 1 then 2 leave status 2 at the top and two
			// entries below.
			root.addProperty("stage", stage);
			root.addProperty("status", status);
			final JsonObject entry = new JsonObject();
			entry.addProperty("time", Utilities.getUtcDate());
			entry.addProperty("stage", stage);
			entry.addProperty("status", status);
			entry.addProperty("cause", cause);
			entry.addProperty("reason", reason);
			entry.addProperty("action", action);
			entry.addProperty("detail", detailInfo);
			entry.addProperty("executionError", executionError);
			entry.addProperty("errorMessage", errorMessage);
			root.getAsJsonArray("errors").add(entry);
			// The whole file is rewritten each time. The method is synchronized so two threads
			// cannot both read the old file and lose one entry.
			Files.writeString(file.toPath(), GSON.toJson(root), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UpgException(lang.entxt("ERROR_WRITING_FILE", file.getAbsolutePath(), e.getMessage()));
		}
	}

	private static String key(String sid) {
		// Locale.ROOT gives the same lower-casing under every default locale.
		return sid == null ? "" : sid.toLowerCase(Locale.ROOT);
	}

	/**
	 * Where the status file of each job lives.
	 */
	public static final class Status {
		private final Map<String, String> logDirectories = new ConcurrentHashMap<>();

		private Status() {
		}

		public void setLogDirectory(String sid, String logDirectory) {
			logDirectories.put(key(sid), logDirectory);
		}
	}

	private final ManageProgress manageProgress = new ManageProgress();

	/** Progress of the upgrade of each container of the jobs. */
	public ManageProgress getManageProgress() {
		return manageProgress;
	}
}
