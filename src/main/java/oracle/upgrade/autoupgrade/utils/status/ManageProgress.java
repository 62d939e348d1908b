package oracle.upgrade.autoupgrade.utils.status;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;

/**
 * Keeps the upgrade progress of every container of a job and writes it to progress.json in the
 * job's status directory. Container threads of one database call it concurrently.
 */
public final class ManageProgress {

  public static final String PROGRESS_FILE = "progress.json";

  /** status directory, then container name, then the container's row as JSON text */
  private final Map<String, Map<String, String>> progress = new HashMap<>();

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
    String con = containerName != null ? containerName : sid;
    Map<String, String> rows = progress.computeIfAbsent(statusDir, k -> new LinkedHashMap<>());
    rows.put(con, "{\"container\":" + quote(con) + ",\"operation\":" + quote(operation)
        + ",\"state\":" + quote(state) + ",\"percent\":" + percent + ",\"remaining\":"
        + quote(remaining) + ",\"message\":" + quote(message) + ",\"updated\":"
        + quote(LocalDateTime.now().toString()) + "}");
    StringJoiner json = new StringJoiner("," + Constants.NEW_LINE + "  ",
        "{\"sid\":" + quote(sid) + ",\"containers\":[" + Constants.NEW_LINE + "  ",
        Constants.NEW_LINE + "]}" + Constants.NEW_LINE);
    rows.values().forEach(json::add);
    try {
      Files.write(Paths.get(statusDir, PROGRESS_FILE), json.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UpgException(e.getMessage());
    }
  }

  private static String quote(String s) {
    if (s == null) return "null";
    StringBuilder sb = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') sb.append('\\').append(c);
      else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
      else sb.append(c);
    }
    return sb.append('"').toString();
  }
}
