package oracle.upgrade.autoupgrade.utils.schema;

/**
 * Values of the environment used as defaults of a configuration, and the extensions of the files
 * the program writes.
 */
public final class Constants {

    /** ORACLE_HOME of the environment, or null. */
    public static final String ORACLE_HOME_ENV = System.getenv("ORACLE_HOME");
    /** ORACLE_SID of the environment, or null. */
    public static final String ORACLE_SID_ENV = System.getenv("ORACLE_SID");
    /** ORACLE_TARGET_HOME of the environment, or null. */
    public static final String ORACLE_TARGET_HOME_ENV = System.getenv("ORACLE_TARGET_HOME");
    /** ORACLE_TARGET_VERSION of the environment, or null. */
    public static final String ORACLE_TARGET_VERSION_ENV = System.getenv("ORACLE_TARGET_VERSION");

    /**
     * File types; the string form is the extension, dot included.
     */
    public enum FileType {
        SQL(".sql"),
        LOG(".log");

        private final String extension;

        FileType(String extension) {
            this.extension = extension;
        }

        /**
         * Returning the extension lets a name be built by concatenation: "openpdb_orcl" + SQL
         * gives "openpdb_orcl.sql".
         */
        @Override
        public String toString() {
            return extension;
        }
    }

    private Constants() {
    }
}
