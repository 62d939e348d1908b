/*
 * Runs the conversion of a non-CDB into a PDB of a target CDB on databases seeded with
 * StandIn.seed. jobAt rewrites config keys, runs the program's start in deploy mode and puts the
 * job at a stage. It then fills the uc, job and logger fields that every helper reads. A test
 * either runs one stage's entry point, or runs the DRAIN steps itself and hands the rest to
 * AutoUpgDispatcher through restOfTheJobFrom. Results are read from the target CDB with SQL, and
 * the target CDB's own name, spfile and PDB OWN must come through unchanged.
 */
package oracle.upgrade.autoupgrade.noncdbtopdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.dispatcher.AutoUpgDispatcher;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.drain.DrainStep;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsOfTheRun;
import oracle.upgrade.autoupgrade.noncdbtopdb.helper.NonCDBToPDBHelper;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.pojos.DeployOption;
import oracle.upgrade.autoupgrade.utils.pojos.Directories;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;
import oracle.upgrade.commons.sql.ExecuteSql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A non-CDB made a PDB of its target CDB on the stand-in: the job is made by the program's start,
 * then the steps of a stage run as the stage runs them.
 */
class NonCDBToPDBTest {

    private final Language lang = Language.getInstance();
    /**
     * uc, logger and job are set by jobAt and are null before it runs.
     */
    private UpgradeConfig uc;
    private UpgLogger logger;
    private Job job;

    /** Settings and job of a deploy run of one database, more config lines given, at a stage. */
    private void jobAt(Stage stage, Path dir, String sid, String... more) throws Exception {
        Path cfg = StandIn.config(dir, sid);
        List<String> lines = new ArrayList<>(Files.readAllLines(cfg));
        for (String l : more) {
            // The key is the text before the first '=', so for
            // "target_pdb_copy_option=file_name_convert=(...)" the key is target_pdb_copy_option
            // and any existing upg1 line for it is replaced.
            lines.removeIf(k -> k.startsWith("upg1." + l.split("=")[0] + "="));
            lines.add("upg1." + l);
        }
        Files.write(cfg, lines);
        JobsOfTheRun.create(cfg, "deploy");
        uc = AutoUpgMain.settings.getUpgradeConfigEntries().get(0);
        job = JobsOfTheRun.at(stage, uc);
        // The logger is made after the job is set to its stage.
        logger = Utilities.createLogger(job, uc);
    }

    private String inCdb(String con, String query) throws Exception {
        // The rows are joined with commas, so no rows gives "" and one row gives the row itself.
        return String.join(",", ExecuteSql.execFromTargetCDB(logger, uc).quickSQL(con, query));
    }

    /** The rest of the job, from the stage on, as the dispatcher runs it; it must end FINISHED. */
    private void restOfTheJobFrom(Stage stage) {
        // The stage is set first, so the dispatcher starts there and runs every later stage.
        job.setStage(stage);
        new AutoUpgDispatcher(uc, job.getJobId(), logger, AutoUpgMain.settings).run();
        // On failure the job's message is shown.
        assertEquals(Status.FINISHED, job.getStatus(), job.getMessage());
    }

    /** The target CDB's spfile and db_name its own, its own PDB OWN open. */
    private void assertTargetCdbKept(String dbName) throws Exception {
        // The spfile and in-memory db_name must both be the CDB's own name, and OWN must be READ
        // WRITE, all in one concatenated row.
        assertEquals(dbName + " " + dbName + " READ WRITE", inCdb(null, "select s.value || ' ' || p.value || ' ' ||"
                + " c.open_mode from v$spparameter s, v$parameter p, v$pdbs c where s.name = 'db_name'"
                + " and p.name = 'db_name' and c.name = 'OWN';"));
    }

    private Path script() {
        // The script path is TEMP_DIR/createpdb_<db name in lower case>.sql; for ncdb2 that is
        // createpdb_ncdb2.sql.
        return Paths.get(uc.path(Directories.TEMP_DIR.name()), "createpdb_" + uc.getDbName().toLowerCase() + ".sql");
    }

    @Test
    void aFileNameConvertThatNamesNoFileFailsWithItsMessageAndARerunTakesTheEditedScript(@TempDir Path dir)
            throws Exception {
        StandIn.seed("--sid", "ncdb2", "--release", "12.2.0.1");
        StandIn.seed("--sid", "tcdb2", "--release", "19.0.0.0", "--cdb");
        jobAt(Stage.NONCDBTOPDB, dir, "ncdb2", "target_cdb=tcdb2",
                "target_pdb_copy_option=file_name_convert=('/nowhere/','/x/')");
        StandIn.seed("--sid", "ncdb2", "--release", "19.0.0.0");

        // '/nowhere/' matches no file of the database, so the create fails.
        AutoUpgException e = assertThrows(AutoUpgException.class,
                () -> new ExecutionWrapper(uc, job.getJobId(), logger).executeNonCDBToPDB());

        // The message must begin with ERROR3004 followed by '#', and carry the ORA-65005 error.
        assertTrue(e.getMessage().startsWith(Constants.ERROR3004 + "#") && e.getMessage().contains("ORA-65005"),
                e.getMessage());
        Path log = Paths.get(uc.path(Directories.NONCDBTOPDB_DIR.name()), "createpdb_ncdb2.log");
        String failed = lang.txt("CREATE_PLUGGABLE_PDB_FAILED", "NCDB2", "tcdb2", log, script());
        // The walk goes one level down the job folder, and the stream is closed by
        // try-with-resources.
        try (var logs = Files.walk(Paths.get(uc.path(Directories.JOB_DIRECTORY.name())), 1)) {
            assertTrue(logs.filter(p -> p.getFileName().toString().startsWith("autoupgrade_"))
                    .anyMatch(p -> readString(p).contains(failed)), failed);
        }
        // The script is left in place after the failure, with the copy clause and "as clone" as
        // defines.
        String script = Files.readString(script());
        assertTrue(script.contains("define fileNameConvertOption = \"COPY file_name_convert=('/nowhere/','/x/')\"")
                && script.contains("define asClone = \"as clone\""), script);
        // The failed create leaves no PDB named NCDB2.
        assertEquals("", inCdb(null, "select name from v$pdbs where name = 'NCDB2';"));

        // the user mends the clause in the script and the job runs again
        Files.writeString(script(), script.replace("/nowhere/", "/ncdb2/"));
        new ExecutionWrapper(uc, job.getJobId(), logger).executeNonCDBToPDB();

        assertEquals("NCDB2 READ WRITE", inCdb(null, "select name || ' ' || open_mode from v$pdbs where name = 'NCDB2';"));
        assertTrue(Files.readString(script()).contains("COPY file_name_convert=('/ncdb2/','/x/')"));
        // the rest of the job sees the PDB
        assertTrue(uc.isCdb() && uc.getPdbNamesList().equals(List.of("NCDB2")), uc.getPdbNamesList().toString());
    }

    /**
     * The IOException is wrapped in an unchecked one so this can be called inside the stream
     * lambda above.
     */
    private static String readString(Path p) {
        try {
            return Files.readString(p);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * A target release of 20 or later: the PDB is made in DRAIN from the source non-CDB, left for
     * the upgrade, and opened in NONCDBTOPDB; the target CDB keeps its spfile and its own PDB.
     */
    @Test
    void forATargetOf20OrLaterThePdbIsMadeInDrain(@TempDir Path dir) throws Exception {
        // the stand-in home of release 21
        Path home = StandIn.STUBS.resolve("home/target21");
        StandIn.seed("--sid", "ncdb3", "--release", "12.2.0.1");
        StandIn.seed("--sid", "tcdb3", "--release", "21.0.0.0", "--cdb", "--pdbs", "OWN");
        // target_pdb_name=hr gives the PDB the name HR.
        jobAt(Stage.DRAIN, dir, "ncdb3", "target_home=" + home, "target_cdb=tcdb3", "target_pdb_name=hr");
        // This release pair and target CDB select the noncdb20 deploy option.
        assertEquals(DeployOption.noncdb20, uc.getDeployOption());

        // The DRAIN steps run in the order getSteps gives them.
        for (DrainStep step : NonCDBToPDBHelper.getSteps(uc, logger, job.getJobId(), Stage.DRAIN)) {
            step.executeStep();
        }

        // After DRAIN, HR exists but is only MOUNTED, with CATPROC still at the source release
        // 12.2.0.1.0.
        assertEquals("HR MOUNTED 12.2.0.1.0", inCdb(null, "select p.name || ' ' || p.open_mode || ' ' || r.version"
                + " from v$pdbs p, cdb_registry r where r.con_id = p.con_id and r.comp_id = 'CATPROC' and p.name = 'HR';"));
        // The test expects the query against the source to give null after DRAIN.
        assertEquals(null, ExecuteSql.execFromSource(logger, uc).simpleQueryNoError("select status from v$instance;"));

        // From DBUPGRADE on, the dispatcher must upgrade HR and open it.
        restOfTheJobFrom(Stage.DBUPGRADE);
        assertEquals("HR READ WRITE 21.0.0.0.0", inCdb(null, "select p.name || ' ' || p.open_mode || ' ' || r.version"
                + " from v$pdbs p, cdb_registry r where r.con_id = p.con_id and r.comp_id = 'CATPROC' and p.name = 'HR';"));
        // the newest time zone of the home
        assertEquals("35", inCdb("HR", "select version from v$timezone_file;"));
        assertTargetCdbKept("TCDB3");
    }

    /**
     * A non-CDB already at the target release: the PDB is made and opened in DRAIN, no upgrade after;
     * the target CDB keeps its spfile and its own PDB.
     */
    @Test
    void aNonCdbAtTheTargetReleaseBecomesAnOpenPdbInDrain(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "ncdb4", "--release", "19.0.0.0");
        StandIn.seed("--sid", "tcdb4", "--release", "19.0.0.0", "--cdb", "--pdbs", "OWN");
        // source_home points at home/target, the same release as the target CDB, which selects
        // sameverpdb.
        jobAt(Stage.DRAIN, dir, "ncdb4", "source_home=" + StandIn.STUBS.resolve("home/target"), "target_cdb=tcdb4");
        assertEquals(DeployOption.sameverpdb, uc.getDeployOption());

        for (DrainStep step : NonCDBToPDBHelper.getSteps(uc, logger, job.getJobId(), Stage.DRAIN)) {
            step.executeStep();
        }

        assertEquals("NCDB4 READ WRITE", inCdb(null, "select name || ' ' || open_mode from v$pdbs where name = 'NCDB4';"));

        // No upgrade is needed, so the job resumes at POSTCHECKS, and the PDB must stay open
        // through those stages.
        restOfTheJobFrom(Stage.POSTCHECKS);
        assertEquals("NCDB4 READ WRITE", inCdb(null, "select name || ' ' || open_mode from v$pdbs where name = 'NCDB4';"));
        assertTargetCdbKept("TCDB4");
    }
}
