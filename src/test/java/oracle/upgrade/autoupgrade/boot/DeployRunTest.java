/*
 * Runs deploy mode end to end on seeded databases. It checks by SQL that each upgraded database is
 * open from the target home, and it checks the restore point, the after_action script, and the
 * handover of a RAC CDB back to the cluster. The last test builds the jobs and calls
 * ExecutionWrapper.executeGRP directly to check when the GRP stage creates a restore point.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.autoupgrade.dispatcher.facade.subsystems.ExecutionWrapper;
import oracle.upgrade.autoupgrade.jobManager.kickoff.JobsOfTheRun;
import oracle.upgrade.autoupgrade.utils.errors.AutoUpgException;
import oracle.upgrade.autoupgrade.utils.schema.Utilities;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -mode deploy on seeded stand-in databases, from the program's start.
 */
class DeployRunTest extends MainRun {

    private final Language lang = Language.getInstance();

    /** A config of one database with more lines for it. */
    private static Path config(Path dir, String sid, String... lines) throws Exception {
        Path cfg = StandIn.config(dir, sid);
        for (String line : lines) {
            // Each line is appended under prefix upg1., the prefix StandIn.config gives its single
            // entry.
            Files.writeString(cfg, "upg1." + line + "\n", StandardOpenOption.APPEND);
        }
        return cfg;
    }

    @Test
    void deployTakesANonCdbToTheTargetHomeAndKeepsItsRestorePoint(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "depdb", "--release", "12.2.0.1");
        Path after = dir.resolve("after.txt");
        // The script writes its ORACLE_HOME to after.txt, which shows which home it ran in.
        Path action = Files.write(dir.resolve("after.sh"), List.of("#!/bin/sh", "echo \"$ORACLE_HOME\" > " + after));
        assertTrue(action.toFile().setExecutable(true));
        Path cfg = config(dir, "depdb", "restoration=yes", "after_action=" + action);
        assertEquals(0, run("-config", cfg.toString(), "-mode", "deploy"), out + err);

        // The first job of a run has id 100.
        Job job = AutoUpgMain.jobsTable.get(100);
        assertEquals(Stage.POSTUPGRADE, job.getStage());
        assertEquals(Status.FINISHED, job.getStatus());
        // The restore point name is kept on the job, keyed by the SID.
        String grp = job.getGrpName("depdb");
        assertNotNull(grp);
        // open from the target home with the spfile made from the after-upgrade pfile
        assertEquals("OPEN 19.0.0.0.0\n1\n" + grp + " YES", StandIn.sql("depdb",
                "select status, version from v$instance;\n"
                        + "select count(*) from v$parameter where name = 'spfile' and value like '%spfiledepdb.ora';\n"
                        + "select name, guarantee_flashback_database from v$restore_point;\n"));
        // the after_action ran in POSTUPGRADE, in the target home
        assertEquals(StandIn.STUBS.resolve("home/target").toString(), Files.readString(after).trim());
    }

    @Test
    void deployOfARacCdbGivesItBackToTheClusterAndDropsItsRestorePoint(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "deprac", "--release", "12.2.0.1", "--cdb", "--pdbs", "PDB1,PDB2", "--rac");
        Path cfg = config(dir, "deprac", "restoration=yes", "drop_grp_after_upgrade=yes");
        assertEquals(0, run("-config", cfg.toString(), "-mode", "deploy"), out + err);

        Job job = AutoUpgMain.jobsTable.get(100);
        assertEquals(Status.FINISHED, job.getStatus());
        // The job context rac is Y for a database seeded with --rac.
        assertEquals("Y", job.getJobContext("rac").orElse(null));
        // With drop_grp_after_upgrade=yes, no restore point name remains for CDB$ROOT.
        assertNull(job.getGrpName("CDB$ROOT"));
        // The replace call removes the restore point count line, 0, so the string can match. The
        // last value, TRUE, is cluster_database switched back on.
        assertEquals("OPEN 19.0.0.0.0\nPDB$SEED READ ONLY\nPDB1 READ WRITE\nPDB2 READ WRITE\nTRUE", StandIn.sql("deprac",
                "select status, version from v$instance;\nselect name, open_mode from v$pdbs order by con_id;\n"
                        + "select count(*) from v$restore_point;\n"
                        + "select value from v$parameter where name = 'cluster_database';\n")
                        .replace("\n0\n", "\n"));
        // every container upgraded, not the root alone
        assertEquals("CDB$ROOT 19.0.0.0.0\nPDB$SEED 19.0.0.0.0\nPDB1 19.0.0.0.0\nPDB2 19.0.0.0.0", StandIn.sql("deprac",
                "select c.name, r.version from v$containers c, cdb_registry r"
                        + " where r.con_id = c.con_id and r.comp_id = 'CATPROC' order by c.con_id;\n"));
        // upgraded on one instance, then registered with the target home and started by the cluster
        String during = Files.readString(dir.resolve("logs/deprac/temp/during_upgrade_pfile_deprac.ora"));
        // The pfile kept in logs/deprac/temp sets cluster_database to FALSE for all instances
        // (*.).
        assertTrue(during.contains("*.cluster_database=FALSE"), during);
        // cluster.txt under STANDIN_DATA records the registration: enabled, the target home, and
        // services online.
        assertEquals(List.of("enabled=yes", "home=" + StandIn.STUBS.resolve("home/target"), "services=online"),
                Files.readAllLines(Path.of(System.getenv("STANDIN_DATA"), "deprac", "cluster.txt")));
    }

    @Test
    void theRestorePointIsTakenOnlyWhenAskedAndWithRoomForIt(@TempDir Path dir) throws Exception {
        // --fra-used is seeded with the value that later appears twice in the GRP_NO_SPACE
        // message.
        StandIn.seed("--sid", "depgrp", "--release", "12.2.0.1", "--fra-used", "10737418240");
        for (String restoration : new String[] {"no", "yes"}) {
            // a run of its own, logs and state apart
            Path cfg = config(Files.createDirectories(dir.resolve(restoration)), "depgrp", "restoration=" + restoration);
            JobsOfTheRun.create(cfg, "deploy");
            UpgradeConfig uc = AutoUpgMain.settings.getUpgradeConfigEntries().get(0);
            // The job is obtained for the GRP stage, and executeGRP is called on a wrapper built
            // from it, so only that stage runs.
            Job job = JobsOfTheRun.at(Stage.GRP, uc);
            ExecutionWrapper wrapper = new ExecutionWrapper(uc, job.getJobId(), Utilities.createLogger(job, uc));
            if (restoration.equals("no")) {
                // With restoration=no, executeGRP returns without throwing.
                wrapper.executeGRP();
            } else {
                // With restoration=yes, the space check fails, and the message carries the SID and
                // the seeded value twice.
                AutoUpgException e = assertThrows(AutoUpgException.class, wrapper::executeGRP);
                assertEquals(lang.txt("GRP_NO_SPACE", "depgrp", 10737418240L, 10737418240L), e.getMessage());
            }
            // In both cases no restore point name is recorded, and the database has none.
            assertNull(job.getGrpName("depgrp"));
            assertEquals("0", StandIn.sql("depgrp", "select count(*) from v$restore_point;\n"));
        }
    }
}
