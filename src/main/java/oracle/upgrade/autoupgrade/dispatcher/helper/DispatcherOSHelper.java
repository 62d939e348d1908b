package oracle.upgrade.autoupgrade.dispatcher.helper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * Puts the during-upgrade pfile where the target home's instance finds it, and takes it away
 * again once the post-upgrade stages are done.
 */
final class DispatcherOSHelper {

    private static final Language lang = Language.getInstance();

    private DispatcherOSHelper() {
    }

    /**
     * Copies sourceDir/fileName into the targetPath directory.
     *
     * @return true if the file was copied, false when there was none to copy
     */
    static boolean copyPfile(String sourceDir, String targetPath, String fileName, UpgradeConfig uc,
            UpgLogger logger) throws AutoUpgException {
        Path source = Paths.get(sourceDir, fileName);
        if (!Files.exists(source)) {
            logger.warn(lang.entxt("FILENAME_NOT_FOUND") + " " + source);
            return false;
        }
        try {
            Files.copy(source, Paths.get(targetPath, fileName), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            throw new AutoUpgException(lang.entxt("ERROR_WRITING_FILE", Paths.get(targetPath, fileName), e.getMessage()));
        }
    }

    /**
     * Removes the copy made by copyPfile from the targetPath directory.
     */
    static void removePfileAfterDbUpgrade(String targetPath, UpgradeConfig uc, UpgLogger logger) throws AutoUpgException {
        Path copy = Paths.get(targetPath, PFileScope.DURING_UPGRADE.getFileNamePrefix() + "catctl.ora");
        try {
            Files.deleteIfExists(copy);
        } catch (IOException e) {
            throw new AutoUpgException(lang.entxt("ERROR_DELETING_FILE", copy));
        }
    }
}
