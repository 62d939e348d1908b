/*
 * Keeps three parameter files per database in the job's temp directory, one each for before,
 * during and after the upgrade. createPFiles gets the before file from a replicator chosen by
 * deploy mode, then copies it into the during and after files when they are absent. updatePFiles
 * deletes and rebuilds all three together when any is missing, when a build or content hash in a
 * file's header comment disagrees with the current one, or when any file is at least 24 hours old.
 * Each rebuild also trims named fixups from the fixup log and may strip underscore parameters.
 * customPFiles applies configured delete and add lists to the during and after files.
 */
package oracle.upgrade.autoupgrade.dbchecks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Parameters;
import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.io.PFileManager;
import oracle.upgrade.commons.io.PFileReplicator;
import oracle.upgrade.commons.io.PFileScope;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.UpgradeConfig;

/**
 * <p> Takes care of PFile management: the before, during and after upgrade pfiles
 * kept in the temp directory.
 */
public class PFileActions {

    private final Language lang = Language.getInstance();
    private final UpgLogger logger;
    private final UpgradeConfig uc;

    /**
     * Full paths, fixed in the constructor as temp dir, separator, the scope's file-name prefix,
     * the SID and ".ora"; every method works from these three strings rather than from File
     * objects.
     */
    private final String duringUpgPFile;
    private final String afterUpgPFile;
    private final String beforeUpgPFile;

    /**
     * Assigned anew on every createPFiles call; updatePFiles reads spfile content and its summary
     * through it, so createPFiles must have run before those calls.
     */
    private PFileReplicator pFileReplicator;


    /**
     * @param uc     UpgradeConfig
     * @param logger UpgLogger
     */
    public PFileActions(UpgradeConfig uc, final UpgLogger logger) {
        this.uc = uc;
        this.logger = logger;

        //File before upgrade
        this.beforeUpgPFile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + PFileScope.BEFORE_UPGRADE.getFileNamePrefix() +
                uc.getSID() + ".ora";

        //File during upgrade
        this.duringUpgPFile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + PFileScope.DURING_UPGRADE.getFileNamePrefix() +
                uc.getSID() + ".ora";

        //File after upgrade
        this.afterUpgPFile = uc.path(Directories.TEMP_DIR.name()) + Constants.FILE_SEP + PFileScope.AFTER_UPGRADE.getFileNamePrefix()
                + uc.getSID() + ".ora";

    }

    /**
     * Creates the pfiles that are missing, using the replicator matching the DeployMode.
     *
     * @throws java.io.IOException
     */
    public void createPFiles() throws IOException {

        //Create before-upgrade file
        File beforeUpgradePFile;
        // UPGRADE deploy mode uses its own replicator factory and every other mode the general
        // one; the replicator is rebuilt on each call even when no file gets written.
        if ( AutoUpgMain.settings.getDepMode() == DeployMode.UPGRADE ) {
            pFileReplicator = PFileReplicator.newInstanceUpgMode(uc, logger, beforeUpgPFile);
        } else {
            pFileReplicator = PFileReplicator.newInstance(uc, logger, beforeUpgPFile);
        }

        // Only the before file comes from the replicator; createPFile returns the path it wrote,
        // and that file becomes the source of both copies below.
        if ( !Files.exists(Paths.get(beforeUpgPFile)) ) {
            beforeUpgradePFile = new File(pFileReplicator.createPFile());
        } else {
            beforeUpgradePFile = new File(beforeUpgPFile);
        }

        //Create during-upgrade file
        File duringUpgradePFile = new File(duringUpgPFile);

        if ( !duringUpgradePFile.exists() ) {
            // An existing during file is left as it is, even if it no longer matches the before
            // file; Files.copy without options would fail if the target appeared between the check
            // and the copy.
            Files.copy(beforeUpgradePFile.toPath(), duringUpgradePFile.toPath());
        }

        //Create after-upgrade file
        File afterUpgradePFile = new File(afterUpgPFile);

        if ( !afterUpgradePFile.exists() ) {
            Files.copy(beforeUpgradePFile.toPath(), afterUpgradePFile.toPath());
        }

    }

    /**
     * Update pFiles.
     * The 3 pfiles are recreated if any of these conditions is met:
     * <p>1. One of the pfiles is missing</p>
     * <p>2. The build hash has changed</p>
     * <p>3. The content hash has changed</p>
     * <p>4. One of the pfiles is at least a day old</p>
     *
     * @throws java.io.IOException
     */
    void updatePFiles() throws IOException {
        logger.info(lang.entxt("START"));

        File beforeUpgradePFile = new File(beforeUpgPFile);
        File duringUpgradePFile = new File(duringUpgPFile);
        File afterUpgradePFile = new File(afterUpgPFile);

        // The flags hold negated existence, so the logged values read true for a missing file.
        boolean beforePFileNotExists = !beforeUpgradePFile.exists();
        boolean duringPFileNotExists = !duringUpgradePFile.exists();
        boolean afterPFileNotExists = !afterUpgradePFile.exists();

        //Show some information about pfiles existence
        logger.info(lang.entxt("PFA_M9", beforePFileNotExists, duringPFileNotExists, afterPFileNotExists));

        //In case if not all pfiles exist recreate them
        if ( beforePFileNotExists || duringPFileNotExists || afterPFileNotExists ) {
            // A single missing file makes all three be deleted and rebuilt from one source; every
            // rebuild branch repeats the same order: delete, create, trim the fixup log, then drop
            // hidden parameters.
            logger.info(lang.entxt("PFA_M4", beforePFileNotExists, duringPFileNotExists, afterPFileNotExists));
            deletePFile(beforeUpgPFile);
            deletePFile(duringUpgPFile);
            deletePFile(afterUpgPFile);
            createPFiles();
            updateFxTxn();
            removeHiddenParameters();

        } else {
            /*
             * Scan all the pfiles to get build and content hash
             * If any of them are different then recreate pfiles
             */
            PFileData pFileDataBefore = scanPFile(beforeUpgradePFile);
            PFileData pFileDataDuring = scanPFile(duringUpgradePFile);
            PFileData pFileDataAfter = scanPFile(afterUpgradePFile);

            // A file whose header line was not found scans as N/A for both hashes, so it counts as
            // changed unless the bundle's build hash is that same text.
            boolean beforePFileHashNeq = isBuildHashDifferentToPFile(pFileDataBefore);
            boolean duringPFileHashNeq = isBuildHashDifferentToPFile(pFileDataDuring);
            boolean afterPFileHashNeq = isBuildHashDifferentToPFile(pFileDataAfter);

            //Show some information about hashes
            logger.info(lang.entxt("PFA_M12", beforePFileHashNeq, duringPFileHashNeq, afterPFileHashNeq));

            if ( beforePFileHashNeq || duringPFileHashNeq || afterPFileHashNeq ) {
                logger.info(lang.entxt("PFA_M5", beforePFileHashNeq, duringPFileHashNeq, afterPFileHashNeq));
                deletePFile(beforeUpgPFile);
                deletePFile(duringUpgPFile);
                deletePFile(afterUpgPFile);
                createPFiles();
                updateFxTxn();
                removeHiddenParameters();

            } else {
                //Read the current spfile content to get its content hash
                try {
                    // All three files are there: createPFiles writes none, it sets the replicator.
                    createPFiles();
                    // The live spfile is read into a multimap and condensed into one summary
                    // string, which is compared with the content value stored in each file's
                    // header.
                    Multimap<String, String> pFileAsMap = pFileReplicator.spfileContent();
                    String currentContentHash = pFileReplicator.summary(pFileAsMap);
                    /*
                     * Compare the current content hash with the one stored in each pfile's header;
                     * if any of them differs then recreate pfiles
                     */
                    boolean beforePFileContentHashNeq = isContentHashDifferentToPFile(pFileDataBefore, currentContentHash);
                    boolean duringPFileContentHashNeq = isContentHashDifferentToPFile(pFileDataDuring, currentContentHash);
                    boolean afterPFileContentHashNeq = isContentHashDifferentToPFile(pFileDataAfter, currentContentHash);

                    logger.info(lang.entxt("PFA_M10", beforePFileContentHashNeq, duringPFileContentHashNeq, afterPFileContentHashNeq));
                    if ( beforePFileContentHashNeq || duringPFileContentHashNeq || afterPFileContentHashNeq ) {
                        logger.info(lang.entxt("PFA_M7", beforePFileContentHashNeq, duringPFileContentHashNeq, afterPFileContentHashNeq));
                        deletePFile(beforeUpgPFile);
                        deletePFile(duringUpgPFile);
                        deletePFile(afterUpgPFile);
                        createPFiles();
                        updateFxTxn();
                        removeHiddenParameters();

                        // Returning here skips the age check, since the files were just recreated.
                        return;
                    }
                } catch ( SQLException e ) {
                    // A database error while reading the spfile becomes an unchecked
                    // IllegalStateException that keeps the cause, ending the update with the
                    // existing files still in place.
                    throw new IllegalStateException(e.getMessage(), e);
                }
                /*
                 * Recreate the 3 pfiles if any existing file is at least one day old
                 */
                LocalDateTime beforeLastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(beforeUpgradePFile.lastModified()),
                        ZoneId.systemDefault());

                // File.lastModified gives epoch milliseconds, read here as local date-time; it
                // returns 0 for a file removed in the meantime, which gives a huge age and so a
                // rebuild.
                LocalDateTime duringLastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(duringUpgradePFile.lastModified()),
                        ZoneId.systemDefault());

                LocalDateTime afterLastModified = LocalDateTime.ofInstant(Instant.ofEpochMilli(afterUpgradePFile.lastModified()),
                        ZoneId.systemDefault());

                LocalDateTime now = LocalDateTime.now();

                // until in HOURS truncates, so a file 23 h 59 min old gives 23 and is kept, while
                // one exactly 24 h old gives 24 and triggers a rebuild of all three.
                boolean beforeFileIsOlderThanADay = beforeLastModified.until(now, ChronoUnit.HOURS) >= 24;
                boolean duringFileIsOlderThanADay = duringLastModified.until(now, ChronoUnit.HOURS) >= 24;
                boolean afterFileIsOlderThanADay = afterLastModified.until(now, ChronoUnit.HOURS) >= 24;

                logger.info(lang.entxt("PFA_M11", beforeFileIsOlderThanADay, duringFileIsOlderThanADay, afterFileIsOlderThanADay));
                if ( beforeFileIsOlderThanADay || duringFileIsOlderThanADay || afterFileIsOlderThanADay ) {
                    logger.info(lang.entxt("PFA_M6", beforeFileIsOlderThanADay, duringFileIsOlderThanADay, afterFileIsOlderThanADay));
                    deletePFile(beforeUpgPFile);
                    deletePFile(duringUpgPFile);
                    deletePFile(afterUpgPFile);
                    createPFiles();
                    updateFxTxn();
                    removeHiddenParameters();
                }
            }
        }
    }

    /**
     * Fixup names matched as plain substrings of fixup-log lines when the pfiles are rebuilt;
     * adding a constant widens which log lines get dropped.
     */
    enum FxTxnFixUps {
        PARAMETER_OBSOLETE,
        MANDATORY_UPGRADE_CHANGES,
        PARAMETER_MIN_VAL,
        PGA_AGGREGATE_LIMIT,
        DEFAULT_RESOURCE_LIMIT,
        COMPATIBLE_NOT_SET,
        OPEN_CURSORS,
        MIN_RECOVERY_AREA_SIZE,
        COMPATIBLE_PARAMETER,
        RLP_PARAM,
        OLAP_PAGE_POOL_SIZE,
    }

    /**
     * Called after each rebuild; returns quietly when the fixup log is absent from the temp
     * directory.
     */
    private void updateFxTxn() throws IOException {
        String path = uc.path(Directories.TEMP_DIR.name()) + File.separator + Parameters.FX_TXN_LOG.val();
        if (!Files.exists(Paths.get(path)) ) {
            return;
        }
        List<FxTxnFixUps> fixups = Arrays.asList(FxTxnFixUps.values());

        List<String> fxtxnFile = Utilities.readFileToAry(path);
        // A line is kept only if no enum name occurs anywhere in it; for example a line containing
        // "OPEN_CURSORS" is dropped whatever else it holds.
        List<String> finalFile = fxtxnFile.stream()
                .filter(line -> fixups.stream().allMatch(fxtxnFix->!line.contains(fxtxnFix.name())))
                .collect(Collectors.toList());

        // Gathers, in enum order, each name found in at least one line, e.g. "OPEN_CURSORS,
        // RLP_PARAM"; an empty result means nothing would change, so the file is not rewritten.
        String fixupsRemoved = Stream.of(FxTxnFixUps.values())
                .map(Enum::name)
                .filter(obj -> !fxtxnFile.stream()
                        .allMatch(x->!x.contains(obj)))
                .collect(Collectors.joining(", "));
        if (!fixupsRemoved.isEmpty() ){
            logger.info(lang.entxt("PFA_M15", fixupsRemoved, path));

            // WRITE with TRUNCATE_EXISTING overwrites the file in place; without CREATE the write
            // fails if the file has vanished since the existence check.
            Files.write(Paths.get(path), finalFile, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        }

    }
    /**
     * @return true or false if target build hash differs to pfile's one
     */
    private boolean isBuildHashDifferentToPFile(PFileData data) {
        // The bundle is looked up on every call; ResourceBundle.getBundle throws
        // MissingResourceException when it cannot be found.
        ResourceBundle buildInfo = ResourceBundle.getBundle("resources.common.build_info");
        if ( !buildInfo.containsKey("build.hash") ) {
            logger.error(lang.entxt("PFA_ERROR_BUILD_HASH"), lang.txt("PFA_ERROR_BUILD_HASH"));
            // A bundle without the build.hash key is logged and stops the update with a
            // message-less IllegalStateException.
            throw new IllegalStateException();
        }

        return !data.buildHash.equals(buildInfo.getString("build.hash"));

    }

    /**
     * @return true or false if current content hash differs to pfile's one
     */
    private boolean isContentHashDifferentToPFile(PFileData pFileData, String currentContentHash) {
        // Plain string equality against the summary computed from the live spfile; an N/A header
        // value counts as different unless the summary is that same text.
        return !pFileData.contentHash.equals(currentContentHash);

    }

    @SuppressWarnings("ConstantConditions")
    private PFileData scanPFile(File pFile) throws IOException {
        String buildHash = "N/A";
        String contentHash = "N/A";
        // Matches one trimmed comment line mentioning DBUpgradeInspector, then hash[ X ] and later
        // content[ Y ], each value made of word characters; e.g. "# DBUpgradeInspector hash[abc12]
        // content[f00d]" yields abc12 and f00d, with case ignored.
        String regex = "^#.*DBUpgradeInspector.*hash\\s*\\[\\s*(\\w+)\\s*].*" +
                "content\\[\\s*(\\w+)\\s*]\\s*$";

        logger.info(lang.entxt("PFA_M13", pFile.getAbsolutePath()));
        try (BufferedReader input = new BufferedReader(new FileReader(pFile))) {
            String currentLinePFile;
            Pattern lineRegex = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

            // Only the first matching line counts, since the loop breaks there; with no match both
            // values stay N/A.
            while ( (currentLinePFile = input.readLine()) != null ) {
                Matcher matcher = lineRegex.matcher(currentLinePFile.trim());
                if ( matcher.matches() ) {
                    buildHash = matcher.group(1);
                    contentHash = matcher.group(2);
                    break;
                }
            }
        } catch ( FileNotFoundException e ) {
            // A file that disappeared after the existence check is only warned about, and the
            // result is N/A for both hashes rather than an exception.
            logger.warn(lang.entxt("PFM_FILENOTFOUNDEXCEPTION", pFile),
                    lang.txt("PFM_FILENOTFOUNDEXCEPTION", pFile));
        }


        logger.info(lang.entxt("PFA_M14", pFile.getAbsolutePath(), buildHash, contentHash));
        return new PFileData(buildHash, contentHash);
    }

    private void deletePFile(String pFile) {
        File file = new File(pFile);
        // A missing file is a no-op and a failed delete only warns; createPFiles then keeps the
        // leftover file, because it skips files that already exist.
        if ( file.exists() && !file.delete() ) {
            logger.warn(lang.entxt("ERROR_DELETING_FILE", file.getAbsoluteFile()),
                    lang.txt("ERROR_DELETING_FILE", file.getAbsoluteFile()));
        }
    }

    /** applies custom instructions for pfile changes */
    public void customPFiles() {
        // Global lists run before local ones, and for each target file deletions come before
        // additions, so a local add can restore what a global delete removed and a later add
        // replaces an earlier value.
        deleteParametersInPFile(uc.getGlobalDelDuringUpgradePFile(), duringUpgPFile);
        addParametersToPFile(uc.getGlobalAddDuringUpgradePFile(), duringUpgPFile);
        deleteParametersInPFile(uc.getGlobalDelAfterUpgradePFile(), afterUpgPFile);
        addParametersToPFile(uc.getGlobalAddAfterUpgradePFile(), afterUpgPFile);
        deleteParametersInPFile(uc.getLocalDelDuringUpgradePFile(), duringUpgPFile);
        addParametersToPFile(uc.getLocalAddDuringUpgradePFile(), duringUpgPFile);
        deleteParametersInPFile(uc.getLocalDelAfterUpgradePFile(), afterUpgPFile);
        addParametersToPFile(uc.getLocalAddAfterUpgradePFile(), afterUpgPFile);
    }


    /** removes from the target pfile the parameters listed in the given file */
    private void deleteParametersInPFile(String listOfParameters, String targetPfile){
        // The text N/A marks that no list is configured; otherwise the value is the path of a file
        // whose lines name the parameters to remove.
        if (listOfParameters.equals("N/A")) return;
        logger.info(lang.entxt("PFA_M1", listOfParameters, targetPfile));
        PFileManager manager = PFileManager.newInstance(new File(targetPfile), logger, uc.getInstanceName());
        Pattern keyValuePattern = manager.getParamRegex();
        // Matches an uncommented line with an optional "*." or "<instance>." prefix and captures
        // the bare name in group 2; e.g. with instance orcl1 the line "orcl1.processes # note"
        // yields processes.
        String keysRegex = "^(?!#)(\\*\\.|INSTANCENAME\\.)?([a-zA-Z0-9_]+)\\s*#*.*"
                .replace("INSTANCENAME", String.valueOf(uc.getInstanceName()));
        logger.debug("regex [" +keysRegex+"]"+" will be used for param deletion detection");
        Pattern keysPattern = Pattern.compile(keysRegex, Pattern.CASE_INSENSITIVE);
        try{
            List<String> filesContent = Files.readAllLines(Paths.get(listOfParameters));
            for (String line : filesContent){
                Matcher keyValueMatcher = keyValuePattern.matcher(line);
                Matcher keyMatcher = keysPattern.matcher(line);
                final boolean keyValueMatcherB = keyValueMatcher.matches();
                final boolean keyMatcherB = keyMatcher.matches();
                logger.debug("[" + line + "] keyValueMatcherB " + keyValueMatcherB+" keyMatcherB "+keyMatcherB);
                String paramName;
                // The manager's key=value pattern is tried first, with the name taken from its
                // group 2; a bare name falls back to keysPattern.
                if (keyValueMatcherB) //matches patterns like x.param=value
                    paramName = keyValueMatcher.group(2);
                else if (keyMatcherB) //matches patterns like x.param
                    paramName = keyMatcher.group(2);
                else { // line not contains supported parameter or contains comment for support param
                    // Blank lines and comment lines are skipped silently; any other unmatched line
                    // is warned about and ignored.
                    if (!(line.length() > 0 && !line.startsWith("#")))
                        continue;
                    logger.warn(lang.entxt("PFA_M2", line),lang.txt("PFA_M2",line));
                    continue;
                }
                manager.removeParameter(paramName);
            }
        }catch (IOException e){
            // An IOException is logged and stops the rest of the list, while removals already made
            // stay in the file.
            logger.error(e.getMessage(), e);
        }
    }
    /** adds to the target pfile the parameters of the given pfile, replacing existing ones */
    private void addParametersToPFile(String listOfParameters, String targetPfile){
        if (listOfParameters.equals("N/A")) return;
        logger.info(lang.entxt("PFA_M3", listOfParameters, targetPfile));
        // The source is itself a parameter file read through PFileManager, so every parameter it
        // holds is copied, not just a list of names.
        PFileManager source = PFileManager.newInstance(new File(listOfParameters), logger, uc.getInstanceName());
        PFileManager target = PFileManager.newInstance(new File(targetPfile), logger, uc.getInstanceName());
        for (String paramName : source.getAllParameters()) {
            try {
                // Removing before adding makes the source value replace any existing entry for
                // that name, and the added entry carries a note saying it was user-requested.
                target.removeParameter(paramName);
                target.addParameterToPFile(paramName,
                        source.readParamValFromPFile(paramName),"added as per user request");
            }catch (IOException e){
                // A failure on one parameter is logged and the loop goes on with the next, so part
                // of the list can be applied.
                logger.error(e.getMessage(), e);
            }
        }
    }

    public void removeHiddenParameters(){
        // Does nothing unless the config asks for underscore parameters to be removed; the before
        // file is never touched, only the during and after files.
        if (!uc.isRemoveUnderscoreParameters())
            return;

        List<String> pfiles = Arrays.asList(duringUpgPFile, afterUpgPFile);

        for (String pfile : pfiles) {
            PFileManager manager =
                    PFileManager.newInstance(new File(pfile), logger, uc.getInstanceName());
            manager.removeHiddenParameters();
        }
    }

    String getDuringUpgPFile() {
        return duringUpgPFile;
    }

    String getAfterUpgPFile() {
        return afterUpgPFile;
    }

    String getBeforeUpgPFile() {
        return beforeUpgPFile;
    }

    /**
     * Hash pair read from a pfile's header comment by scanPFile; both fields are N/A when no
     * header line matched or the file could not be opened.
     */
    private static class PFileData {
        private final String buildHash;
        private final String contentHash;

        PFileData(String buildHash, String contentHash) {
            this.buildHash = buildHash;
            this.contentHash = contentHash;
        }
    }
}
