/*
 * Checks how getPhaseCount finds the number of phases in a phase.log written into the dbupgrade
 * folder beforehand. phaseCount writes the log, points the config's DBUPGRADE_DIR at the temp
 * folder, binds a CheckForErrors to the same folder and job status, and asks DbUpgUtils for the
 * count. The test expects the highest "[phase N]" tag plus one, and a default of 100 when no tag
 * is found or the log holds an error line.
 */
package oracle.upgrade.autoupgrade.dbupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.upgrade.autoupgrade.utils.errors.CheckForErrors;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.autoupgrade.utils.status.ManageStatus;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeConfigBuilder;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbUpgUtilsTest {

    @TempDir
    Path dir;

    /** The phase count read from a phase.log already in the dbupgrade folder. */
    private long phaseCount(String... phaseLog) throws Exception {
        // The target home names a folder that does not exist.
        UpgradeConfig uc = new UpgradeConfigBuilder("DB1", "db1", "12.2.0.1", "12.2.0")
                .targetHome(dir.resolve("no_home").toString()).build();
        // The DBUPGRADE path is set to the temp folder so that the phase.log written next is the
        // one read.
        uc.addPath(Directories.DBUPGRADE_DIR.name(), dir.toString());
        Files.write(dir.resolve("phase.log"), List.of(phaseLog));
        UpgLogger logger = new UpgLoggerBuilder(dir.toString()).newAppender("t.log").create();
        // The status log folder is set before CheckForErrors is built, as in CheckForErrorsTest,
        // so any error it records goes under the temp folder.
        ManageStatus.getInstance().getStatus().setLogDirectory("db1", dir.toString());
        CheckForErrors check = new CheckForErrors(uc.getTargetHome(), "db1", logger, "DB1",
                ManageStatus.getInstance(), "DBUPGRADE");
        return new DbUpgUtils(uc, logger).getPhaseCount(new Utilities(logger), check, null, null);
    }

    @Test
    void thePhaseCountIsTheLastPhaseTagPlusOne() throws Exception {
        // The highest tag is 107, so 107 + 1 = 108. The "Number of phases" line is not what
        // counts: the next case with [8] and no tag gives the default.
        assertEquals(108, phaseCount("Number of phases [108]", "[phase 0] type is 1 with 1 Files",
                "[phase 107] type is 1 with 1 Files", "done"));
        // no tag, or an error in the log: the default
        assertEquals(100, phaseCount("Number of phases [8]"));
        // A tag is present, but an ORA line in the log still gives the default of 100.
        assertEquals(100, phaseCount("[phase 5] x", "ORA-00942: table or view does not exist"));
        assertEquals(100, phaseCount("[phase 5] x", "ORA-00600: the stand-in failed"));
    }
}
