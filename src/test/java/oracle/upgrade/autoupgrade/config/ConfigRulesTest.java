/*
 * Exercises ConfigParameter's rules for resolving a database's value and for whether a value is
 * required, and UpgradeConfigValidator's accepted start_time forms.
 */
package oracle.upgrade.autoupgrade.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

import org.junit.jupiter.api.Test;

/**
 * How a database's value is resolved and which values are required; the start_time forms.
 */
class ConfigRulesTest {

    /**
     * Logger under the JVM temp folder, passed to the setters and to the validator.
     */
    private final UpgLogger logger = new UpgLoggerBuilder(System.getProperty("java.io.tmpdir")).create();

    @Test
    void aDatabaseValueFallsBackToTheGlobalOneOnlyWhenOverridableThenToTheDefault() {
        ConfigParameter overridable = ConfigParameter.newOptionalOverridableParameter("o", "NO");
        ConfigParameter nonInherited = ConfigParameter.newOptionalNonInheritedParameter("n");
        ConfigParameter local = ConfigParameter.newOptionalLocalParameter("l", "YES");
        for (ConfigParameter p : new ConfigParameter[] {overridable, nonInherited, local}) {
            p.setGlobalValue("G", logger);
            // N/A for database a counts as not set, so each kind of parameter falls back in its
            // own way.
            p.setDBValue("a", "N/A", logger);
            p.setDBValue("b", "B", logger);
        }
        // Overridable: a falls back to the global G, while b keeps its own B.
        assertEquals("G B", overridable.getDBValue("a") + " " + overridable.getDBValue("b"));
        // Non-inherited: a keeps N/A and ignores the global value.
        assertEquals("N/A B", nonInherited.getDBValue("a") + " " + nonInherited.getDBValue("b"));
        // Local: a gets the default YES and ignores the global value.
        assertEquals("YES B", local.getDBValue("a") + " " + local.getDBValue("b"));
        // With the global also N/A, the overridable parameter falls through to its default NO. A
        // value of N/A does not count as defined locally.
        overridable.setGlobalValue("N/A", logger);
        assertEquals("NO", overridable.getDBValue("a"));
        assertFalse(overridable.isDefinedLocally("a"));
        assertTrue(overridable.isDefinedLocally("b"));
    }

    @Test
    void requiredValuesAreAskedWhereTheyCanBeGiven() {
        // The required overridable parameter, built with true, is not required for database a when
        // the first argument is null.
        assertFalse(ConfigParameter.newRequiredOverridableParameter("target_version", true).isRequired(null, "a"));
        assertTrue(ConfigParameter.newRequiredGlobalParameter("autoupg_log_dir").isRequired(null, null));
    }

    @Test
    void startTimeIsNowADateOrAnAmountFromNow() {
        UpgradeConfigValidator ucv = new UpgradeConfigValidator(logger, null);
        // Accepted forms are now, day/month/year with hh:mm:ss, and +<n>H; 31/02/2030 10:00 and
        // +1d are rejected.
        assertTrue(ucv.validateStartTime("now"));
        assertTrue(ucv.validateStartTime("25/12/2030 10:00:00"));
        assertTrue(ucv.validateStartTime("+2H"));
        assertFalse(ucv.validateStartTime("31/02/2030 10:00"));
        assertFalse(ucv.validateStartTime("+1d"));
    }
}
