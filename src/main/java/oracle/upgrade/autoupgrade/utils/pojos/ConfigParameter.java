/*
 * Models one setting of the user config file and the values read for it. The static factories fix
 * the scope, whether the setting is required, and its default. Each new instance registers itself
 * in a static list, so clearValues can reset every parameter before a new run. The reader stores
 * values with setGlobalValue and setDBValue. getDBValue then resolves a prefix's value in this
 * order: its own value, then the global value when the parameter is overridable, then the default.
 * The marker N/A stands for "not set" in every stored field.
 */
package oracle.upgrade.autoupgrade.utils.pojos;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * One parameter of the user config file, with the global value and the value of each database
 * prefix read for it. "N/A" stands for a value that is not set.
 */
public final class ConfigParameter {

    private static final String NA = "N/A";
    private static final Language lang = Language.getInstance();
    /** Every parameter made, so that a run can start from no values. */
    private static final List<ConfigParameter> ALL = new ArrayList<>();

    /** Where a parameter may be given. */
    private enum Scope {
        /** Only as global.name. */
        GLOBAL,
        /** Only as prefix.name. */
        LOCAL,
        /** As global.name, which each prefix.name overrides. */
        OVERRIDABLE,
        /** As global.name and as prefix.name, each on its own. */
        NON_INHERITED
    }

    private final String name;
    private final Scope scope;
    private final boolean required;
    /** The value is derived later when it is not given, so it is never required in the file. */
    private final boolean derivable;
    private final String defaultValue;
    /**
     * Starts as N/A, so getDBValue falls through to the default until a global value is set.
     */
    private String globalValue = NA;
    /**
     * A LinkedHashMap keeps the prefixes in the order they were first set, which getPrefixSet and
     * toString rely on; setting a prefix again keeps its place.
     */
    private final Map<String, String> dbValues = new LinkedHashMap<>();

    private ConfigParameter(String name, Scope scope, boolean required, boolean derivable, String defaultValue) {
        this.name = name;
        this.scope = scope;
        this.required = required;
        this.derivable = derivable;
        this.defaultValue = defaultValue;
        // Registering inside the constructor means no parameter can escape clearValues, whichever
        // factory made it.
        ALL.add(this);
    }

    /**
     * Forgets the values every parameter holds, so that a run started again in the same process
     * reads only its own config file.
     */
    public static void clearValues() {
        for (ConfigParameter parameter : ALL) {
            // Resetting to N/A rather than to the default keeps the default in defaultValue, so
            // getDBValue still applies it later.
            parameter.globalValue = NA;
            parameter.dbValues.clear();
        }
    }

    public static ConfigParameter newRequiredGlobalParameter(String name) {
        return new ConfigParameter(name, Scope.GLOBAL, true, false, NA);
    }

    public static ConfigParameter newOptionalGlobalParameter(String name) {
        return new ConfigParameter(name, Scope.GLOBAL, false, false, NA);
    }

    /**
     * Local parameters take a default; the global and the required overridable factories use N/A
     * as the default instead.
     */
    public static ConfigParameter newRequiredLocalParameter(String name, String defaultValue) {
        return new ConfigParameter(name, Scope.LOCAL, true, false, defaultValue);
    }

    public static ConfigParameter newOptionalLocalParameter(String name, String defaultValue) {
        return new ConfigParameter(name, Scope.LOCAL, false, false, defaultValue);
    }

    public static ConfigParameter newRequiredOverridableParameter(String name) {
        return new ConfigParameter(name, Scope.OVERRIDABLE, true, false, NA);
    }

    /**
     * @param derivable true when the value is derived later if the file does not give it
     */
    public static ConfigParameter newRequiredOverridableParameter(String name, boolean derivable) {
        return new ConfigParameter(name, Scope.OVERRIDABLE, true, derivable, NA);
    }

    public static ConfigParameter newOptionalOverridableParameter(String name, String defaultValue) {
        return new ConfigParameter(name, Scope.OVERRIDABLE, false, false, defaultValue);
    }

    public static ConfigParameter newOptionalNonInheritedParameter(String name) {
        return new ConfigParameter(name, Scope.NON_INHERITED, false, false, NA);
    }

    public String getName() {
        return name;
    }

    public String getGlobalKey() {
        return "global." + name;
    }

    public String getLocalKey(String prefix) {
        return prefix + "." + name;
    }

    public String getGlobalValue() {
        return globalValue;
    }

    /**
     * The value of the prefix; when it is not set, the global value for an overridable
     * parameter, then the default.
     */
    public String getDBValue(String prefix) {
        if (scope == Scope.GLOBAL) {
            return globalValue;
        }
        // Example: with an overridable parameter whose global value is "x" and no value set for
        // db1, this returns "x". A NON_INHERITED or LOCAL parameter skips the global value and
        // returns its default, which may itself be N/A.
        String value = dbValues.getOrDefault(prefix, NA);
        if (value.equals(NA) && scope == Scope.OVERRIDABLE) {
            value = globalValue;
        }
        return value.equals(NA) ? defaultValue : value;
    }

    /**
     * @return the prefixes that have a value, in the order they were set
     */
    public Set<String> getPrefixSet() {
        // The set is a copy, so changing it does not change the stored values.
        return new LinkedHashSet<>(dbValues.keySet());
    }

    public boolean isDefinedLocally(String prefix) {
        return !dbValues.getOrDefault(prefix, NA).equals(NA);
    }

    public boolean isGlobal() {
        // OVERRIDABLE and NON_INHERITED count as both global and local; only GLOBAL and LOCAL are
        // one-sided.
        return scope != Scope.LOCAL;
    }

    public boolean isLocal() {
        return scope != Scope.GLOBAL;
    }

    public boolean isOverridable() {
        return scope == Scope.OVERRIDABLE;
    }

    /**
     * @param gear gathered values
     * @param prefix database prefix, or null for the global value
     * @return true when the value must be given: a required global one in the global section, a
     *         required local or overridable one for each database, unless it can be derived
     */
    public boolean isRequired(SettingsGear gear, String prefix) {
        // Example: a required overridable parameter gives false for a null prefix and true for
        // "db1"; a required global one gives true only for a null prefix. The gear argument is not
        // read.
        if (!required || derivable) {
            return false;
        }
        return prefix == null ? scope == Scope.GLOBAL : scope != Scope.GLOBAL;
    }

    public void setGlobalValue(String value, UpgLogger logger) {
        globalValue = value;
        logger.debug(lang.entxt("CFGP_SET", getGlobalKey(), value));
    }

    public void setDBValue(String prefix, String value, UpgLogger logger) {
        // A second value for the same prefix replaces the first one.
        dbValues.put(prefix, value);
        logger.debug(lang.entxt("CFGP_SET", getLocalKey(prefix), value));
    }

    /**
     * Logs the global value (null prefix) or the value of the prefix.
     */
    public void logParameter(String prefix, UpgLogger logger) {
        if (prefix == null) {
            logger.info(lang.entxt("CFGP_VALUE", getGlobalKey(), globalValue));
        } else {
            // The local line shows the resolved value, so an inherited global value or the default
            // appears in place of N/A.
            logger.info(lang.entxt("CFGP_VALUE", getLocalKey(prefix), getDBValue(prefix)));
        }
    }

    @Override
    public String toString() {
        // Example: "sid [LOCAL, required, default N/A] global=N/A db1.sid=ORCL".
        StringBuilder sb = new StringBuilder(name).append(" [").append(scope)
                .append(required ? ", required" : ", optional").append(", default ").append(defaultValue)
                .append("] global=").append(globalValue);
        for (String prefix : dbValues.keySet()) {
            sb.append(' ').append(getLocalKey(prefix)).append('=').append(getDBValue(prefix));
        }
        return sb.toString();
    }
}
