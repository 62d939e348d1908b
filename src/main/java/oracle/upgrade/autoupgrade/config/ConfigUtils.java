/*
 * Static helpers the configuration links share: a pattern for relative start times, Java
 * serialization of the Settings into and out of the config_files directory so a later run can
 * reuse them, parsing of the internal settings file into SysParameter values, and writing of
 * sample config or settings files built from the declared parameters. Each failure is turned into
 * an unchecked ConfigurationError that carries a localized message.
 */
package oracle.upgrade.autoupgrade.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.upgrade.autoupgrade.utils.errors.ConfigurationError;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.autoupgrade.utils.pojos.SysParameter;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;

/**
 * Helpers of the configuration: the start_time expression, the saved Settings of a log tree, the
 * internal settings file and the sample files of -create_sample.
 */
public final class ConfigUtils {

    /** Name of the file, under config_files, that keeps the Settings of the run. */
    public static final String SETTINGS_FILE = "settings.dat";

    private static final Language lang = Language.getInstance();

    private ConfigUtils() {
    }

    /**
     * A start time given relative to now: "+" and an amount of hours (h) or minutes (m), optionally
     * followed by a second amount, e.g. "+1h30m". Groups 1 and 2 hold the first amount and unit,
     * groups 3 and 4 the second ones (null when absent).
     */
    public static Pattern startTimePattern() {
        // For "+1h30m" the groups are "+1", "h", "30", "m"; for " +2M " they are "+2", "M", null,
        // null, because spaces around the value are allowed and units match in either case. Group
        // 1 keeps the plus sign, and the pattern is compiled anew on each call.
        return Pattern.compile("^\\s*(\\+\\d+)([hm])(?:(\\d+)([hm]))?\\s*$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Writes the Settings into the config_files directory of its log tree.
     * @param settings settings of the run
     */
    public static void saveSettings(Settings settings) {
        // An existing file of the same name is overwritten.
        File file = new File(settings.getConfigFilesBase(), SETTINGS_FILE);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            // A field that cannot be serialized makes writeObject fail with an IOException, which
            // is reported below as a ConfigurationError.
            out.writeObject(settings);
        } catch (IOException e) {
            throw new ConfigurationError(lang.txt("UNEXPECTED_IOERR", file + ": " + e.getMessage()));
        }
    }

    /**
     * Reads the Settings saved in a config_files directory. Its logger and first execution flag are
     * not saved: the caller sets them again.
     * @param configFilesBase config_files directory
     * @return the saved settings
     */
    public static Settings loadSettings(String configFilesBase) {
        File file = new File(configFilesBase, SETTINGS_FILE);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            // A file that holds another type fails the cast and is reported in the same way as an
            // unreadable one.
            return (Settings) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new ConfigurationError(lang.txt("UNEXPECTED_IOERR", file + ": " + e.getMessage()));
        }
    }

    /**
     * Reads the system parameters of an internal settings file ("name=value" lines, "#"
     * comments). The file "default" stands for no file: every parameter keeps its built-in value.
     * @param internalConfigFile the -settings file, or "default"
     * @return the values given, by parameter
     */
    static Map<SysParameter, String> readSysParams(String internalConfigFile) {
        // Only the parameters the file names are put in the map, so absent ones keep their
        // built-in values; the EnumMap keeps them in declaration order.
        Map<SysParameter, String> sysParams = new EnumMap<>(SysParameter.class);
        // Compared exactly, so only the lower-case word "default" skips the file.
        if (internalConfigFile.equals("default")) {
            return sysParams;
        }
        File file = new File(internalConfigFile);
        if (!file.isFile() || !file.canRead()) {
            throw new ConfigurationError(lang.txt("OP_READ_FILE_ERROR", file.getAbsolutePath()));
        }
        for (String line : Utilities.readFileToAry(file.getAbsolutePath())) {
            int eq = line.indexOf('=');
            // Comment lines may be indented; lines with no '=' are skipped without an error.
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            // Only the first '=' splits the line, so a value may hold '='. The name is upper-cased
            // with the English locale, whatever the default locale, e.g. " foo = a=b " gives FOO
            // with value "a=b". Names that match no parameter are ignored, and a name given twice
            // keeps its last value.
            String name = line.substring(0, eq).trim().toUpperCase(Locale.ENGLISH);
            for (SysParameter parameter : SysParameter.values()) {
                if (parameter.name().equals(name)) {
                    sysParams.put(parameter, line.substring(eq + 1).trim());
                }
            }
        }
        return sysParams;
    }

    /**
     * Writes a sample file into the current directory: a config file naming every global and
     * per-database parameter, or a settings file naming every system parameter.
     * @param kind CliOption.CONFIG.val() or CliOption.SETTINGS.val()
     * @return the path of the file written
     */
    public static String createSample(String kind) {
        List<String> lines = new ArrayList<>();
        String path;
        // Any kind other than "settings", in any case, writes the config sample.
        if (kind.toLowerCase(Locale.ENGLISH).equals(CliOption.SETTINGS.val())) {
            path = Constants.USER_DIR + Constants.FILE_SEP + "sample_settings.cfg";
            lines.add(lang.txt("SAMPLE_SETTINGS_HEADER"));
            for (SysParameter parameter : SysParameter.values()) {
                // Each system parameter is written commented out, in lower case and with an empty
                // value.
                lines.add("#" + parameter.name().toLowerCase(Locale.ENGLISH) + "=");
            }
        } else {
            path = Constants.USER_DIR + Constants.FILE_SEP + "sample_config.cfg";
            lines.add(lang.txt("SAMPLE_CONFIG_HEADER"));
            lines.add(lang.txt("CONFIG_VALUES_DBENTRY", "global."));
            // Per-database lines are gathered apart and appended after all global lines, so the
            // file holds the global section and then the upg1 section.
            List<String> local = new ArrayList<>();
            local.add(lang.txt("CONFIG_VALUES_DBENTRY", "upg1."));
            for (ConfigParameter parameter : allParameters()) {
                // Only parameters that are global and not local go to the global section; every
                // other one, including those that are both, is written under upg1.
                if (parameter.isGlobal() && !parameter.isLocal()) {
                    lines.add(sampleLine(parameter, parameter.getGlobalKey(), parameter.isRequired(null, null)));
                } else {
                    local.add(sampleLine(parameter, parameter.getLocalKey("upg1"), parameter.isRequired(null, "upg1")));
                }
            }
            lines.addAll(local);
        }
        try {
            Utilities.writeAryToFile(lines, path);
        } catch (UpgException e) {
            throw new ConfigurationError(e.getMessage());
        }
        return path;
    }

    /**
     * A required parameter is written with its default value, or a placeholder to replace; an
     * optional one is written commented out, with its default value when it has one.
     */
    private static String sampleLine(ConfigParameter parameter, String key, boolean required) {
        // A default of "N/A" means the parameter has none. A required one with no default gives
        // key=<name>; an optional one with default d gives #key=d.
        String value = parameter.getDBValue(null);
        if (required) {
            return key + "=" + (value.equals("N/A") ? "<" + parameter.getName() + ">" : value);
        }
        return "#" + key + "=" + (value.equals("N/A") ? "" : value);
    }

    /**
     * @return every parameter of ConfigParameters, in the order they are declared
     */
    private static List<ConfigParameter> allParameters() {
        List<ConfigParameter> parameters = new ArrayList<>();
        for (Field field : ConfigParameters.class.getDeclaredFields()) {
            // Only static fields whose declared type is exactly ConfigParameter are taken; other
            // members of the class are skipped.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == ConfigParameter.class) {
                try {
                    parameters.add((ConfigParameter) field.get(null));
                } catch (IllegalAccessException e) {
                    // setAccessible is never called, so a field this class may not read, such as a
                    // private one, fails here.
                    throw new IllegalStateException(e);
                }
            }
        }
        return parameters;
    }
}
