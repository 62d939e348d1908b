/*
 * Seeds a 12.2 non-CDB and a 19 CDB with one PDB, points the non-CDB's config at that CDB with a
 * target PDB name, and runs deploy mode. The result is then checked in two places: the CDB's own
 * views and the PDB creation script written to the SID's temp folder.
 */
package oracle.upgrade.autoupgrade.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import oracle.upgrade.autoupgrade.StandIn;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -mode deploy of a non-CDB into a PDB of a target CDB, from the program's start.
 */
class NonCDBToPDBRunTest extends MainRun {

    @Test
    void deployMakesTheUpgradedNonCdbAnOpenPdbOfTheTargetCdb(@TempDir Path dir) throws Exception {
        StandIn.seed("--sid", "ncdbrun", "--release", "12.2.0.1");
        StandIn.seed("--sid", "tcdbrun", "--release", "19.0.0.0", "--cdb", "--pdbs", "PDB1");
        Path cfg = StandIn.config(dir, "ncdbrun");
        // The PDB name is given in lower case, yet the query below looks for SALES, so the name
        // reaches the CDB upper-cased.
        Files.write(cfg, List.of("upg1.target_cdb=tcdbrun", "upg1.target_pdb_name=sales"), StandardOpenOption.APPEND);

        assertEquals(0, run("-config", cfg.toString(), "-mode", "deploy"), out + err);

        // Id 100 is the first job id in a fresh log tree, the same id ResumeRunTest relies on.
        Job job = AutoUpgMain.jobsTable.get(100);
        assertEquals(Stage.NONCDBTOPDB, job.getStage());
        assertEquals(Status.FINISHED, job.getStatus());
        // The query returns one row joining v$pdbs with cdb_registry: the PDB's name, its READ
        // WRITE open mode and its CATPROC version. That row shows the PDB is open and its
        // catalogue is at the target release.
        assertEquals("SALES READ WRITE 19.0.0.0.0", StandIn.sql("tcdbrun", "select p.name, p.open_mode, r.version"
                + " from v$pdbs p, cdb_registry r where r.con_id = p.con_id and r.comp_id = 'CATPROC' and p.name = 'SALES';\n"));
        // NOCOPY when no copy option is set
        String script = Files.readString(dir.resolve("logs/ncdbrun/temp/createpdb_ncdbrun.sql"));
        assertTrue(script.contains("define fileNameConvertOption = \"NOCOPY\"") && script.contains("define asClone = \"\""),
                script);
    }
}
