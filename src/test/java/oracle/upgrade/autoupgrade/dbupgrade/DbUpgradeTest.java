package oracle.upgrade.autoupgrade.dbupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsOfTheRun;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.sql.ExecuteSql;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DBUPGRADE stage of -mode upgrade on a stand-in non-CDB started for upgrade in the target
 * home: the job is made by the program's start, then the stage runs through its entry.
 */
class DbUpgradeTest {

  private UpgradeConfig uc;
  private UpgLogger logger;
  private Job job;

  /** Settings and job as the program's start makes them, the job at its DBUPGRADE stage. */
  private void jobAtDbUpgrade(Path dir, String sid) throws Exception {
    JobsOfTheRun.create(StandIn.config(dir, sid), "upgrade");
    uc = AutoUpgMain.settings.getUpgradeConfigEntries().get(0);
    job = JobsOfTheRun.at(Stage.DBUPGRADE, uc);
    logger = Utilities.createLogger(job, uc);
  }

  @Test
  void anErrorLineInTheUpgradeLogFailsTheStage(@TempDir Path dir) throws Exception {
    StandIn.seed("--sid", "upgdb2", "--release", "12.2.0.1", "--status", "upgrade",
        "--fault", "catupgrd=ORA-00600: the stand-in upgrade failed");
    jobAtDbUpgrade(dir, "upgdb2");

    AutoUpgException e = assertThrows(AutoUpgException.class,
        () -> new DbUpgrade(uc, logger, job.getJobId()).execute());

    assertTrue(e.getMessage().startsWith(Constants.ERROR1418 + "#"), e.getMessage());
    assertTrue(e.getMessage().matches(".*catupgrd\\d+upgdb20\\.log.*"), e.getMessage());
    assertEquals("12.2.0.1.0", ExecuteSql.execFromTarget(logger, uc).simpleQuery(
        "select version from v$instance;"));
  }
}
