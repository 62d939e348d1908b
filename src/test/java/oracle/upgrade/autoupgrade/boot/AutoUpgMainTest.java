package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ResourceBundle;

import oracle.upgrade.commons.lang.Language;

import org.junit.jupiter.api.Test;

class AutoUpgMainTest {

    private final Language lang = Language.getInstance();
    private String out;
    private String err;

    private int run(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            return AutoUpgMain.run(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            out = o.toString();
            err = e.toString().trim();
        }
    }

    @Test
    void helpPrintsTheUsageOfTheOptions() {
        assertEquals(0, run("-help"));
        assertTrue(out.contains("-config <config>"), out);
        assertTrue(out.contains("-mode <mode>"), out);
        assertTrue(out.contains("-version"), out);
    }

    @Test
    void versionPrintsTheBuildInformation() {
        ResourceBundle build = ResourceBundle.getBundle("resources.common.build_info");
        assertEquals(0, run("-version"));
        assertTrue(out.contains("build.version " + build.getString("build.version")), out);
        assertTrue(build.getString("build.hash").matches("\\w+"));
        assertTrue(out.contains("build.hash " + build.getString("build.hash")), out);
    }

    @Test
    void refusedCommandLinesPrintTheParserMessageAndFail() {
        assertEquals(1, run("-mode", "analyze"));
        assertEquals(lang.txt("SP_MSG_9", "config"), err);
        assertEquals(1, run("-foo"));
        assertEquals(lang.txt("SP_ERR_1", "[-foo]"), err);
        assertEquals(1, run("-help", "-help"));
        assertEquals(lang.txt("SP_ERR_2", "help"), err);
        assertEquals(1, run("-config", "a.cfg", "-mode", "bad"));
        assertEquals(lang.txt("SP_ERR_5", "mode", "BAD"), err);
        assertEquals(1, run("-help", "-version"));
        assertEquals(lang.txt("SP_ERR_6", "help version"), err);
        assertEquals(1, run());
        assertEquals(lang.txt("SP_MSG_7"), err);
    }
}
