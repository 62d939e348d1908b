/*
 * Collects each container's progress and saves it as JSON in progress.json, one file per status
 * directory. Every update goes through the synchronized updateUpgradeStatus. It adds or replaces
 * one row in the in-memory document for that directory and then rewrites the whole file. Because
 * of the lock, concurrent container threads never change the document or write the file at the
 * same time.
 */
package oracle.upgrade.autoupgrade.utils.status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import oracle.upgrade.commons.errors.UpgException;

/**
 * Keeps the upgrade progress of every container of the jobs and writes it to progress.json in the
 * status directory. Container threads of the databases call it concurrently.
 */
public final class ManageProgress {

  public static final String PROGRESS_FILE = "progress.json";
  /**
   * serializeNulls keeps null fields in the file as JSON null instead of dropping them.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

  /** one document per status directory: one member per SID, in it one per container */
  private final Map<String, JsonObject> progress = new HashMap<>();

  /**
   * Records the progress of one container and rewrites the progress file.
   *
   * @param statusDir status directory of the job
   * @param sid database SID
   * @param containerName container, null for a non-CDB
   * @param operation operation running (upgrade, compile)
   * @param state state of the operation
   * @param percent percentage done
   * @param remaining percentage left, as shown
   * @param message text for the user
   * @throws UpgException when the file cannot be written
   */
  public synchronized void updateUpgradeStatus(String statusDir, String sid, String containerName,
      String operation, String state, int percent, String remaining, String message)
      throws UpgException {
    JsonObject doc = progress.computeIfAbsent(statusDir, k -> new JsonObject());
    // Example: the first update for SID orcl in a status directory makes {"orcl":{}}; later
    // updates add to that member.
    if (!doc.has(sid)) doc.add(sid, new JsonObject());
    JsonObject row = new JsonObject();
    row.addProperty("operation", operation);
    row.addProperty("state", state);
    row.addProperty("percent", percent);
    row.addProperty("remaining", remaining);
    row.addProperty("message", message);
    row.addProperty("updated", LocalDateTime.now().toString());
    // A new row replaces the container's previous one; for a non-CDB the row is keyed by the SID,
    // giving {"orcl":{"orcl":{...}}}.
    doc.getAsJsonObject(sid).add(containerName != null ? containerName : sid, row);
    try {
      // The whole document for this directory is rewritten each time, so the file always shows
      // every container's latest row.
      Files.writeString(Paths.get(statusDir, PROGRESS_FILE), GSON.toJson(doc), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Only the message is kept; the row stays in memory and is written again with the next
      // update.
      throw new UpgException(e.getMessage());
    }
  }
}
