package oracle.upgrade.commons.io;

/**
 * The parameter files of a job, by the part of the upgrade they serve.
 */
public enum PFileScope {
    BEFORE_UPGRADE("before_upgrade_pfile_"),
    DURING_UPGRADE("during_upgrade_pfile_"),
    AFTER_UPGRADE("after_upgrade_pfile_");

    private final String fileNamePrefix;

    PFileScope(String fileNamePrefix) {
        this.fileNamePrefix = fileNamePrefix;
    }

    /** The start of the file's name, followed by the SID (or "catctl") and ".ora". */
    public String getFileNamePrefix() {
        return fileNamePrefix;
    }
}
