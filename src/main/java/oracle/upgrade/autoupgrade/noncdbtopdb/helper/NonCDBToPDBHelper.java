/*
 * Holds static helpers for the non-CDB to PDB conversion. createFileWithContent writes the
 * generated SQL scripts, reporting failure by its result rather than by an exception. getSteps
 * turns a job's deploy option and the current stage into the ordered list of DrainStep objects
 * that the stage runs. All the steps of one call share a single NonCDBToPDBProperties built for
 * the job.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb.helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.noncdbtopdb.NonCDBToPDBProperties;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.CreatePluggableDatabase;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.DescribeNonCDB;
import oracle.upgrade.autoupgrade.noncdbtopdb.converttopdb.OpenPluggableDatabase;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class NonCDBToPDBHelper {

    private NonCDBToPDBHelper() {
    }

    /**
     * Writes a file whole, making its folder when missing.
     *
     * @return false, with the error logged, when it could not be written
     */
    public static boolean createFileWithContent(Path file, String content, UpgLogger logger) {
        try {
            // The parent folders are created first, so a temp directory that does not exist yet is
            // not an error.
            Files.createDirectories(file.getParent());
            // Files.writeString uses UTF-8 and replaces a file that is already there.
            Files.writeString(file, content);
            return true;
        } catch (IOException e) {
            Language lang = Language.getInstance();
            logger.error(lang.entxt("ERROR_WRITING_FILE", file, e.getMessage()), e,
                    lang.txt("ERROR_WRITING_FILE", file, e.getMessage()));
            return false;
        }
    }

    /**
     * The steps that make the PDB of a job whose database goes into a target CDB, for the stage
     * that runs them, in order. The PDB is made (the non-CDB described and shut down, the PDB
     * created) in DRAIN when it is upgraded in the target CDB (noncdb20) or needs no upgrade
     * (sameverpdb), else in NONCDBTOPDB, after the upgrade of the non-CDB. It is opened read write
     * unless the upgrade comes next, and in NONCDBTOPDB always. No step for any other case.
     */
    public static List<DrainStep> getSteps(UpgradeConfig uc, UpgLogger logger, int jobId, Stage stage) {
        DeployOption option = uc.getDeployOption();
        // The properties are built before the deploy option is checked, so they are made even when
        // no step follows.
        NonCDBToPDBProperties properties = new NonCDBToPDBProperties(uc, logger, jobId);
        List<DrainStep> steps = new ArrayList<>();
        if (option == DeployOption.normal) {
            return steps;
        }
        // Worked cases: noncdb2pdb in NONCDBTOPDB gives describe, create, open; noncdb20 in DRAIN
        // gives describe, create; noncdb20 in NONCDBTOPDB gives open only; sameverpdb in DRAIN
        // gives all three.
        Stage createIn = (option == DeployOption.noncdb2pdb) ? Stage.NONCDBTOPDB : Stage.DRAIN;
        if (stage == createIn) {
            steps.add(new DescribeNonCDB(properties));
            steps.add(new CreatePluggableDatabase(properties));
        }
        // The open is added after the create, so in one stage the PDB always exists before it is
        // opened.
        if (stage == Stage.NONCDBTOPDB || (stage == createIn && option != DeployOption.noncdb20)) {
            steps.add(new OpenPluggableDatabase(properties));
        }
        return steps;
    }
}
