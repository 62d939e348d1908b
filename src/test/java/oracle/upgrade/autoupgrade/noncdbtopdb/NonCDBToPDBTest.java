package oracle.upgrade.autoupgrade.noncdbtopdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.config.CLILink;
import oracle.upgrade.autoupgrade.config.CliOption;
import oracle.upgrade.autoupgrade.config.SettingsGear;
import oracle.upgrade.autoupgrade.config.links.GlobalConstants;
import oracle.upgrade.autoupgrade.config.links.LoggerInitializer;
import oracle.upgrade.autoupgrade.config.links.SettingsMaker;
import oracle.upgrade.autoupgrade.config.links.UpgradeConfigMaker;
import oracle.upgrade.autoupgrade.config.links.UserConfigFileParser;
import oracle.upgrade.autoupgrade.config.links.ZipMaker;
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
import oracle.upgrade.commons.sql.ExecuteSql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A non-CDB made a PDB of its target CDB on the stand-in: the job is made by the program's start,
 * then the steps of a stage run as the stage runs them.
 */
class NonCDBToPDBTest {

    private final Language lang = Language.getInstance();
    private UpgradeConfig uc;
    private UpgLogger logger;
    private Job job;

    /** Settings and job of a deploy run of one database, more config lines given, at a stage. */
    private void jobAt(Stage stage, Path dir, String sid, String... more) throws Exception {
        Path cfg = StandIn.config(dir, sid);
        List<String> lines = new ArrayList<>();
        Arrays.stream(more).forEach(l -> lines.add("upg1." + l));
        Files.write(cfg, lines, StandardOpenOption.APPEND);
        SettingsGear gear = new SettingsGear(CliOption.parse(new String[] {"-config", cfg.toString(), "-mode", "deploy"}));
        CLILink chain = new GlobalConstants();
        chain.setNext(new ZipMaker()).setNext(new LoggerInitializer()).setNext(new UserConfigFileParser())
                .setNext(new UpgradeConfigMaker()).setNext(new SettingsMaker());
        chain.process(gear);
        AutoUpgMain.settings = gear.getSettings();
        AutoUpgMain.jobsTable.clear();
        JobsOfTheRun.create(gear.getLogger());
        uc = AutoUpgMain.settings.getUpgradeConfigEntries().get(0);
        job = AutoUpgMain.jobsTable.values().iterator().next();
        job.setStage(stage);
        logger = Utilities.createLogger(job, uc);
    }

    private String inCdb(String con, String query) throws Exception {
        return String.join(",", ExecuteSql.execFromTargetCDB(logger, uc).quickSQL(con, query));
    }

    private Path script() {
        return Paths.get(uc.path(Directories.TEMP_DIR.name()), "createpdb_" + uc.getDbName().toLowerCase() + ".sql");
    }

    @Test
    void theUpgradedNonCdbBecomesAnOpenPdbOfTheTargetCdb(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "ncdb1", "--release", "12.2.0.1");
        StandIn.seed("--sid", "tcdb1", "--release", "19.0.0.0", "--cdb", "--pdbs", "PDB1");
        jobAt(Stage.NONCDBTOPDB, dir, "ncdb1", "target_cdb=tcdb1", "target_pdb_name=sales");
        assertEquals(DeployOption.noncdb2pdb, uc.getDeployOption());
        // as the stages before leave it: upgraded, open from the target home
        StandIn.seed("--sid", "ncdb1", "--release", "19.0.0.0");

        new ExecutionWrapper(uc, job.getJobId(), logger).executeNonCDBToPDB();

        assertEquals("SALES READ WRITE", inCdb(null, "select name || ' ' || open_mode from v$pdbs where name = 'SALES';"));
        assertEquals("19.0.0.0.0", inCdb("SALES", "select version from dba_registry where comp_id = 'CATPROC';"));
        assertTrue(uc.isCdb() && uc.getPdbNamesList().equals(List.of("SALES")), uc.getPdbNamesList().toString());
        // the non-CDB is down, its description beside the script; NOCOPY when no copy option is set
        assertTrue(ExecuteSql.execFromTarget(logger, uc).simpleQueryNoError("select status from v$instance;") == null);
        assertTrue(Files.exists(Paths.get(new NonCDBToPDBProperties(uc, logger, job.getJobId()).getXmlDescFullPath())));
        String script = Files.readString(script());
        assertTrue(script.contains("define fileNameConvertOption = \"NOCOPY\"") && script.contains("define asClone = \"\""), script);
    }
}
