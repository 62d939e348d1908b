/*
 * Reads a whole config file as UTF-8 in one pass, keeping every trimmed line in order and a map
 * from each full "prefix.key" to its first value, which getPropertyValue looks up.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader of a user config file: "prefix.key=value" lines, "#" comments. The prefix "global" holds
 * the global values; each database has its own prefix.
 */
public final class FileParser {

    private final List<String> lines = new ArrayList<>();
    private final Map<String, String> properties = new HashMap<>();

    private FileParser(List<String> rawLines) {
        for (String raw : rawLines) {
            String line = raw.trim();
            // Comments and blank lines are kept too, so getLines returns the whole file, trimmed
            // line by line.
            lines.add(line);
            // Only the first '=' splits the line, so "upg1.x = a=b" maps "upg1.x" to "a=b".
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            // The first value given for a key is kept, so a value the user wrote comes before any
            // default appended after it.
            properties.putIfAbsent(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
    }

    /**
     * Reads the file.
     * @param path config file
     * @return the parser
     * @throws IOException when the file cannot be read
     */
    public static FileParser newInstance(String path) throws IOException {
        // A file that is not valid UTF-8 also fails with an IOException.
        return new FileParser(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8));
    }

    /**
     * @return every line of the file, trimmed
     */
    public List<String> getLines() {
        return lines;
    }

    /**
     * @param prefix "global" or a database prefix
     * @param key parameter name
     * @return the value of prefix.key, or null when the file does not give it
     */
    public String getPropertyValue(String prefix, String key) {
        // Keys match exactly, case included: prefix "upg1" and key "x" look up "upg1.x".
        return properties.get(prefix + "." + key);
    }
}
