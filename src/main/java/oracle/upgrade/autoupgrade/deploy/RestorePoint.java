/*
 * Creates and drops the job's guaranteed restore point through SQL scripts run by ExecuteSql.
 * create reads the recovery-area limit and usage from the source and refuses when no room is left.
 * It then builds a name from the job id and a timestamp, runs the create script, and stores the
 * name in the job under the container() key. drop looks the name up under the same key, so
 * container() must give the same answer in both stages. Every change to the job goes through
 * JobsMonitor.record.
 */
package oracle.upgrade.autoupgrade.deploy;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.upgrade.autoupgrade.jobManager.JobsMonitor;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.schema.BackBone;
import oracle.upgrade.commons.errors.UpgException;
import oracle.upgrade.commons.helpers.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.processes.ExecutionEnv;
import oracle.upgrade.commons.sql.ExecuteSql;

/**
 * The guaranteed restore point of a deployment: taken on the source database before anything
 * changes (GRP stage), its name kept in the job, dropped after the upgrade when the config asks.
 */
public final class RestorePoint extends BackBone {

    private final Language lang = Language.getInstance();
    private final UpgradeConfig uc;
    private final UpgLogger logger;

    public RestorePoint(UpgradeConfig uc, UpgLogger logger, int jobId) {
        // The job id is handed to BackBone through setJobId; getJob, which gives the job id for
        // the name and holds the record, comes from the same base class.
        this.setJobId(jobId);
        this.uc = uc;
        this.logger = logger;
    }

    /**
     * The container the restore point is taken in, and recorded under in the job: a non-CDB plugged
     * into its target CDB in DRAIN (isCdb true from then on) keeps its SID.
     */
    private String container() {
        // Example: a CDB with the normal option uses CDB$ROOT, while a non-CDB, or a CDB with any
        // other option, uses the SID.
        return uc.isCdb() && uc.getDeployOption() == DeployOption.normal ? "CDB$ROOT" : uc.getSID();
    }

    /** The line that gives the SQL client the restore point's name as the substitution variable grp. */
    private static String define(String name) {
        // For a name N the result is define grp = "N" followed by a newline, and the scripts below
        // then refer to the name as &grp.
        return "define grp = \"" + name + "\"\n";
    }

    /**
     * Creates the restore point when the config asks for restoration (which it allows only for
     * the editions that have it), after checking that the recovery area has room left.
     */
    public void create() throws AutoUpgException {
        String sid = uc.getSID();
        if (!uc.isRestoration()) {
            logger.info(lang.entxt("GRP_NOT_ASKED", sid));
            return;
        }
        long limit;
        long used;
        try {
            // limit#used, in bytes
            String[] space = Utilities.getFlashbackSpaceInfo(uc, logger, ExecutionEnv.SelectDB.SOURCE).split("#");
            // If the reply has no "#", space[1] is out of range. That RuntimeException is caught
            // below along with a NumberFormatException and reported as GRP_FAILED.
            limit = Long.parseLong(space[0].trim());
            used = Long.parseLong(space[1].trim());
        } catch (SQLException | UpgException | RuntimeException e) {
            logger.error(lang.entxt("GRP_FAILED", sid, e.getMessage()), e, lang.txt("GRP_FAILED", sid, e.getMessage()));
            throw new AutoUpgException(lang.txt("GRP_FAILED", sid, e.getMessage()));
        }
        logger.info(lang.entxt("GRP_SPACE", sid, limit, used));
        // A limit of zero or less means no recovery area is set, and used equal to the limit means
        // it is full. Example: limit 1000 with used 1000 fails, and used 999 passes.
        if (limit <= 0 || used >= limit) {
            logger.error(lang.entxt("GRP_NO_SPACE", sid, limit, used), lang.txt("GRP_NO_SPACE", sid, limit, used));
            throw new AutoUpgException(lang.txt("GRP_NO_SPACE", sid, limit, used));
        }
        // The name is the job id plus a twelve-digit timestamp, so two creates in the same job get
        // different names unless they fall in the same second.
        String name = "UPGRADE_" + getJob().getJobId() + "_" + new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        try {
            // The script runs in container() and takes the name from the define line instead of
            // having it written into the statement.
            ExecuteSql.execFromSource(logger, uc).quickSQL(container(), define(name)
                    + "create restore point &grp guarantee flashback database;");
        } catch (SQLException e) {
            logger.error(lang.entxt("GRP_FAILED", sid, e.getMessage()), e, lang.txt("GRP_FAILED", sid, e.getMessage()));
            throw new AutoUpgException(lang.txt("GRP_FAILED", sid, e.getMessage()));
        }
        // The name is recorded only after the SQL succeeded, so a failed create leaves no name for
        // drop to find.
        JobsMonitor.record(() -> getJob().addGrpName(container(), name));
        logger.info(lang.entxt("GRP_CREATED", name, sid));
    }

    /**
     * Drops the restore point this job took, through the target home (the source home for a
     * non-CDB plugged in during DRAIN), if it took one.
     */
    public void drop() throws AutoUpgException {
        // A null name, as when restoration was off or create failed, makes drop do nothing, so
        // callers can call it without checking first.
        String name = getJob().getGrpName(container());
        if (name == null) {
            return;
        }
        try {
            DeployOption option = uc.getDeployOption();
            // Uses the same option test as PostUpgrade: these two options still have their own
            // instance in the target home.
            if (option == DeployOption.normal || option == DeployOption.noncdb2pdb) {
                ExecuteSql.execFromTarget(logger, uc).quickSQL(container(), define(name) + "drop restore point &grp;");
            } else {
                // Plugged into the target CDB in DRAIN, the non-CDB is down: mounted in its own
                // home for the drop, its files now the PDB's.
                ExecuteSql.execFromSource(logger, uc).quickSQL(null,
                        "startup mount\n" + define(name) + "drop restore point &grp;\nshutdown immediate", false);
            }
        } catch (SQLException e) {
            // On failure the name stays in the job, so a later drop tries the same restore point
            // again.
            logger.error(lang.entxt("GRP_DROP_FAILED", name, uc.getSID(), e.getMessage()), e,
                    lang.txt("GRP_DROP_FAILED", name, uc.getSID(), e.getMessage()));
            throw new AutoUpgException(lang.txt("GRP_DROP_FAILED", name, uc.getSID(), e.getMessage()));
        }
        JobsMonitor.record(() -> getJob().rmGrpName(container()));
        logger.info(lang.entxt("GRP_DROPPED", name, uc.getSID()));
    }
}
