/*
 * Answers questions about one running database by sending fixed SQL queries through a single
 * ExecuteSql built for its home, SID and admin directories. Every query goes through rows, which
 * turns a SQLException into a logged warning and a null, so each finder reports a database it
 * cannot query as an unknown value rather than failing. The finders split each returned row on
 * spaces to get fields, PDB names, patch records and parameter values.
 */
package oracle.upgrade.autoupgrade.config;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.collect.MultimapLinkedList;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.autoupgrade.utils.pojos.ConfigParameter;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Container;
import oracle.upgrade.commons.pojos.DbEdition;
import oracle.upgrade.commons.pojos.DeployMode;
import oracle.upgrade.commons.pojos.PatchRecord;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * Asks a running database, through SQL*Plus in its home, what the configuration needs to know of
 * it: whether it is up, its names, edition, compatible, CDB flag, containers, patches, parameters.
 * Each answer that cannot be read is null (or "N/A" where the caller expects it).
 */
public final class UpgradeConfigDBValidator {

    private static final String NA = "N/A";
    private final Language lang = Language.getInstance();
    private final String sid;
    private final UpgLogger logger;
    private final ExecuteSql sql;

    /**
     * @param oracleHome home the database runs in
     * @param sid SID of the database (the target CDB when isTargetCdb)
     * @param tnsAdminDir TNS admin directory or "N/A"
     * @param ldapAdminDir LDAP admin directory or "N/A"
     * @param gear values gathered so far
     * @param mode deploy mode
     * @param logger logger of the run
     * @param isTargetCdb true for the CDB that receives a non-CDB as a PDB
     */
    public UpgradeConfigDBValidator(String oracleHome, String sid, String tnsAdminDir, String ldapAdminDir,
                                    SettingsGear gear, DeployMode mode, UpgLogger logger, boolean isTargetCdb) {
        this.sid = sid;
        this.logger = logger;
        // Built once, so every query of this validator runs with the environment of this home and
        // SID.
        this.sql = ExecuteSql.execNoConfig(
                ExecutionEnv.getBasicEnvBuilder(oracleHome, sid, tnsAdminDir, ldapAdminDir).build(), logger);
        logger.debug(lang.entxt(isTargetCdb ? "UCDBV_VALIDATING_CDB" : "UCDBV_VALIDATING", sid, oracleHome));
    }

    /**
     * @return the rows of the query, or null when it failed
     */
    private List<String> rows(String query) {
        try {
            return sql.quickSQL(null, query, false);
        } catch (SQLException e) {
            // Logged as a warning rather than an error: each finder treats the null as an unknown
            // answer.
            logger.warn(lang.entxt("UCDBV_QUERY_FAILED", sid, query, e.getMessage()));
            return null;
        }
    }

    /**
     * @return the first row of the query, or null when it failed or returned nothing
     */
    private String first(String query) {
        List<String> rows = rows(query);
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * @return true when the instance is open
     */
    public boolean getDBUp() {
        String status = first("select status from sys.v$instance;");
        // Any status that starts with OPEN, in any case, counts, e.g. "OPEN" or "open x";
        // "MOUNTED", or no answer at all, gives false.
        return status != null && status.toUpperCase(Locale.ENGLISH).startsWith("OPEN");
    }

    public String getDbUniqueName() {
        String name = first("select db_unique_name from sys.v$database;");
        return name == null ? NA : name;
    }

    /**
     * @return the release of the database, or null
     */
    String findVersion() {
        // Package-private: OracleHomeValidator uses it and falls back to sqlplus -V when it
        // returns null.
        return first("select version from sys.v$instance;");
    }

    /**
     * @return the edition of the database, or null when it is unknown
     */
    public DbEdition getDbEdition(String version) {
        try {
            // The query does not use the configuration of the database.
            String code = Utilities.getDB_edition(null, logger, sql).trim();
            for (DbEdition edition : DbEdition.values()) {
                if (edition.name().equals(code)) {
                    return edition;
                }
            }
            // An unknown code, like a failed lookup, is only logged, and the edition stays null.
            logger.warn(lang.entxt("UCDBV_UNKNOWN_EDITION", sid, version, code));
        } catch (UpgException e) {
            logger.warn(lang.entxt("UCDBV_EDITION_FAILED", sid, version, e.getMessage()));
        }
        return null;
    }

    public String findDBCompatible() {
        // Null when compatible is unset, blank or cannot be read.
        return getParameterValue("compatible").orElse(null);
    }

    /**
     * @return "YES" or "NO"; releases before 12 have no CDBs
     */
    public String findCDBValue(String version) {
        // For a major release below 12 the answer is "NO" without a query.
        if (Utilities.getMajorVersion(version) < 12) {
            return "NO";
        }
        String cdb = first("select cdb from sys.v$database;");
        return cdb == null ? null : cdb.toUpperCase(Locale.ENGLISH);
    }

    public String findInstanceName() {
        return first("select instance_name from sys.v$instance;");
    }

    /**
     * The containers to work on. For a CDB: every PDB, those named by an inclusion list (or pdbs),
     * or all but those of an exclusion list. For a non-CDB: the PDB it becomes in a target CDB of
     * release 20 or later, else null (no containers).
     * @return the containers, or null when a PDB named is not in the database or the PDBs cannot be
     *         read
     */
    public List<Container> generateContainersList(String listValue, String isCDB, boolean isNCDBInPDB20,
                                                  String version, String targetPdbName, ConfigParameter whichList) {
        List<Container> containers = new ArrayList<>();
        // Any answer other than YES, in any case, is handled as a non-CDB.
        if (!isCDB.equalsIgnoreCase("YES")) {
            // targetPdbName must not be null here; "N/A" means that no name was given, which gives
            // null.
            if (isNCDBInPDB20 && !targetPdbName.equals(NA)) {
                containers.add(Container.newNonCDBInstance(targetPdbName));
                return containers;
            }
            return null;
        }
        // Rows come in con_id order, so the containers, and the PDB names that the lists are
        // checked against, keep that order.
        List<String> rows = rows("select con_id, name, application_root, application_root_clone,"
                + " application_root_con_id from sys.v$pdbs order by con_id;");
        if (rows == null) {
            return null;
        }
        // con_id name root(YES/NO) clone(YES/NO) [con_id of the application root]
        Map<String, String> namesById = new HashMap<>();
        for (String row : rows) {
            String[] fields = row.split(" ");
            namesById.put(fields[0], fields[1]);
        }
        List<String> pdbs = new ArrayList<>();
        Map<String, Container> byName = new HashMap<>();
        for (String row : rows) {
            String[] fields = row.split(" ");
            String name = fields[1];
            // Example: rows "3 R YES NO" and "5 P NO NO 3" make R an application root that is its
            // own root, and P a member of R; neither is a clone. A row "7 Q NO NO" has no root and
            // no clone flag, so Q is a plain PDB.
            boolean clone = fields.length > 3 && fields[3].equals("YES");
            String appRoot = fields.length > 2 && fields[2].equals("YES") ? name
                    : fields.length > 4 ? namesById.get(fields[4]) : null;
            pdbs.add(name);
            // Only a PDB with no application root that is not a clone is a plain container; all
            // others are application containers.
            byName.put(name, appRoot == null && !clone ? Container.newInstance(name)
                    : Container.newAppInstance(name, appRoot, clone));
        }
        List<String> named = new ArrayList<>();
        // "N/A", in any case, means that no list was given.
        if (!listValue.equalsIgnoreCase(NA)) {
            for (String name : listValue.split(",")) {
                // Names are trimmed and upper-cased, then compared with the names exactly as the
                // query returned them.
                String pdb = name.trim().toUpperCase(Locale.ENGLISH);
                if (!pdbs.contains(pdb)) {
                    // One unknown name rejects the whole list: the error is logged and no
                    // containers are returned.
                    logger.error(lang.entxt("INVALID_VALUE", whichList.getName(), name),
                            lang.txt("INVALID_VALUE", whichList.getName(), name));
                    return null;
                }
                named.add(pdb);
            }
        }
        boolean exclude = whichList == ConfigParameters.exclusion_list;
        // With PDBs A, B and C: no list gives A, B, C; the inclusion list "c, a" gives C, A in the
        // list's order; the exclusion list "b" gives A, C in con_id order.
        for (String pdb : named.isEmpty() || exclude ? pdbs : named) {
            if (!(exclude && named.contains(pdb))) {
                containers.add(byName.get(pdb));
            }
        }
        logger.info(lang.entxt("UCDBV_CONTAINERS", sid, version, containers));
        return containers;
    }

    /**
     * @return the SQL patches registered in the database (in its root for a CDB), keyed by the
     *         SID or CDB$ROOT; null when they cannot be read
     */
    public Multimap<String, PatchRecord> findPatchInfo(List<Container> pdbs, String isCDB, String version,
                                                       boolean isUpgrade) {
        Multimap<String, PatchRecord> patches = MultimapLinkedList.create();
        // Before release 12 the map is empty rather than null, so the caller sees no patches
        // instead of an unreadable registry.
        if (Utilities.getMajorVersion(version) < 12) {
            return patches;
        }
        List<String> rows = rows("select patch_id, description from sys.dba_registry_sqlpatch order by patch_id;");
        if (rows == null) {
            return null;
        }
        // Every patch goes under a single key: CDB$ROOT for a CDB, otherwise this SID.
        String key = isCDB.equalsIgnoreCase("YES") ? "CDB$ROOT" : sid;
        for (String row : rows) {
            // Splits at the first space only, so the description keeps its spaces: "123 a b" gives
            // id "123" and description "a b". A row with no space gets an empty description.
            String[] fields = row.split(" ", 2);
            patches.put(key, new PatchRecord(fields[0], fields.length > 1 ? fields[1] : ""));
        }
        return patches;
    }

    /**
     * @param paramName name of an initialization parameter, any case
     * @return its value, empty when it is not set or cannot be read
     */
    public Optional<String> getParameterValue(String paramName) {
        // Reads every parameter on each call and scans them for the name, so each lookup costs one
        // full query.
        List<String> rows = rows("select name, value from sys.v$parameter;");
        for (String row : rows == null ? Collections.<String>emptyList() : rows) {
            String[] fields = row.split(" ", 2);
            // Names match in any case, and a blank value counts as unset: the row "compatible
            // 1.2.0" gives "1.2.0" for "COMPATIBLE".
            if (fields[0].equalsIgnoreCase(paramName) && fields.length > 1 && !fields[1].trim().isEmpty()) {
                return Optional.of(fields[1].trim());
            }
        }
        return Optional.empty();
    }
}
