/*
 * Checks the program's command-line front end through MainRun. Help and version print their output
 * and exit 0; each refused command line exits 1 with exactly one parser message on stderr.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ResourceBundle;

import oracle.upgrade.commons.lang.Language;

import org.junit.jupiter.api.Test;

class AutoUpgMainTest extends MainRun {

    private final Language lang = Language.getInstance();

    @Test
    void helpPrintsTheUsageOfTheOptions() {
        assertEquals(0, run("-help"));
        assertTrue(out.contains("-config <config>"), out);
        assertTrue(out.contains("-mode <mode>"), out);
        assertTrue(out.contains("-version"), out);
    }

    @Test
    void versionPrintsTheBuildInformation() {
        // The expected values are read from the same build_info bundle, so the test holds for any
        // build.
        ResourceBundle build = ResourceBundle.getBundle("resources.common.build_info");
        assertEquals(0, run("-version"));
        assertTrue(out.contains("build.version " + build.getString("build.version")), out);
        assertTrue(out.contains("build.hash " + build.getString("build.hash")), out);
    }

    @Test
    void refusedCommandLinesPrintTheParserMessageAndFail() {
        assertEquals(1, run("-mode", "analyze"));
        // Without -config, analyze mode is refused with a message naming the missing option,
        // config.
        assertEquals(lang.txt("SP_MSG_9", "config"), err.trim());
        assertEquals(1, run("-foo"));
        assertEquals(lang.txt("SP_ERR_1", "[-foo]"), err.trim());
        assertEquals(1, run("-help", "-help"));
        assertEquals(lang.txt("SP_ERR_2", "help"), err.trim());
        assertEquals(1, run("-config", "a.cfg", "-mode", "bad"));
        // The bad mode value appears in the message in upper case, as BAD.
        assertEquals(lang.txt("SP_ERR_5", "mode", "BAD"), err.trim());
        assertEquals(1, run("-help", "-version"));
        // Both conflicting options are named in a single message.
        assertEquals(lang.txt("SP_ERR_6", "help version"), err.trim());
        assertEquals(1, run());
        assertEquals(lang.txt("SP_MSG_7"), err.trim());
    }
}
