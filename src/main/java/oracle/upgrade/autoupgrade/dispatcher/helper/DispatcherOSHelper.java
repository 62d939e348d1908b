/*
 * copyPfile and removePfileAfterDbUpgrade work on the same path, which defaultPfile builds from
 * targetPath and the SID, so both must be given the same targetPath. copyPfile reports through its
 * boolean whether it placed a file there, and a file already at the path makes it copy nothing.
 */
package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Puts the during-upgrade pfile where the target home's instance finds it by default
 * (init<SID>.ora, for the restarts of the time-zone upgrade scripts), and takes it away again once
 * the post-upgrade stages are done. A parameter file of the user already there is left alone.
 */
final class DispatcherOSHelper {

    private static final Language lang = Language.getInstance();

    private DispatcherOSHelper() {
    }

    /**
     * Copies sourceDir/fileName into the targetPath directory as init<SID>.ora.
     *
     * @return true if the file was copied, false when there was none to copy or the target
     *         already had one
     */
    static boolean copyPfile(String sourceDir, String targetPath, String fileName, UpgradeConfig uc,
            UpgLogger logger) throws AutoUpgException {
        Path source = Paths.get(sourceDir, fileName);
        if (!Files.exists(source)) {
            logger.warn(lang.entxt("FILENAME_NOT_FOUND") + " " + source);
            return false;
        }
        // A file already at init<SID>.ora is kept and nothing is copied. The caller learns this
        // from the false result.
        Path copy = defaultPfile(targetPath, uc);
        if (Files.exists(copy)) {
            logger.warn(lang.entxt("PFILE_FOR_TZ_KEPT", copy));
            return false;
        }
        try {
            // The target folder is created if it is missing. Files.copy without REPLACE_EXISTING
            // throws if a file appears there after the check above, and that is reported like any
            // other write error.
            Files.createDirectories(copy.getParent());
            Files.copy(source, copy);
            logger.info(lang.entxt("PFILE_FOR_TZ_COPIED", source, copy));
            return true;
        } catch (IOException e) {
            throw new AutoUpgException(lang.entxt("ERROR_WRITING_FILE", copy, e.getMessage()));
        }
    }

    /**
     * Removes the copy made by copyPfile from the targetPath directory.
     */
    static void removePfileAfterDbUpgrade(String targetPath, UpgradeConfig uc, UpgLogger logger) throws AutoUpgException {
        Path copy = defaultPfile(targetPath, uc);
        try {
            // deleteIfExists treats a missing file as no error, so a second call, or a call after
            // the file is gone, passes quietly.
            Files.deleteIfExists(copy);
        } catch (IOException e) {
            throw new AutoUpgException(lang.entxt("ERROR_DELETING_FILE", copy));
        }
    }

    private static Path defaultPfile(String targetPath, UpgradeConfig uc) {
        // Example: targetPath /t and SID orcl give /t/initorcl.ora.
        return Paths.get(targetPath, "init" + uc.getSID() + ".ora");
    }
}
