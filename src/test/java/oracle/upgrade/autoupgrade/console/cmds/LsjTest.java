/*
 * Fills the static AutoUpgMain.jobsTable with jobs in PRECHECKS and checks which rows the lsj
 * console command lists for -f, -r and -n, alone and combined in either order. rows pulls the
 * database column out of each table row and checks that the count line agrees. The table is
 * cleared after each test so other tests start empty.
 */
package oracle.upgrade.autoupgrade.console.cmds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import oracle.upgrade.autoupgrade.boot.AutoUpgMain;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.pojos.Job;
import oracle.upgrade.commons.pojos.tracing.Operation;
import oracle.upgrade.commons.pojos.tracing.Stage;
import oracle.upgrade.commons.pojos.tracing.Status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LsjTest {

    private final Language lang = Language.getInstance();

    private static void addJob(int id, String db, Status status) {
        Job job = new Job(id, db);
        job.setStage(Stage.PRECHECKS);
        job.setOperation(Operation.EXECUTING);
        job.setStatus(status);
        AutoUpgMain.jobsTable.put(id, job);
    }

    /** The databases of the rows listed, and checks the count line says as many. */
    private List<String> rows(String cmd) {
        String out = new Lsj(cmd).getLsjOutput();
        // Rows are lines starting with "| <digits> "; splitting on | gives an empty field, the id,
        // then the database.
        List<String> dbs = out.lines().filter(l -> l.matches("\\| \\d+ .*"))
                .map(l -> l.split("\\|")[2].trim()).collect(Collectors.toList());
        // The count line LSJ_3 must state the same number of rows that were parsed.
        assertTrue(out.contains(lang.txt("LSJ_3", dbs.size())), out);
        return dbs;
    }

    @AfterEach
    void clear() {
        AutoUpgMain.jobsTable.clear();
    }

    @Test
    void lsjListsTheJobsTableWithItsOptions() {
        AutoUpgMain.jobsTable.clear();
        // An empty table yields only the LSJ_1 message followed by a newline.
        assertEquals(lang.txt("LSJ_1") + Constants.NEW_LINE, new Lsj("lsj").getLsjOutput());

        addJob(101, "a", Status.RUNNING);
        addJob(102, "b", Status.FINISHED);
        addJob(103, "c", Status.RUNNING);
        // -f lists FINISHED jobs, -r RUNNING ones.
        assertEquals(List.of("b"), rows("lsj -f"));
        assertEquals(List.of("a", "c"), rows("lsj -r"));
        // -n with a number keeps the first rows in id order. Combined with -r, the limit applies
        // to the running jobs whichever option comes first.
        assertEquals(List.of("a", "b"), rows("lsj -n 2"));
        assertEquals(List.of("a"), rows("lsj -r -n 1"));
        assertEquals(List.of("a"), rows("lsj -n 1 -r"));
        // -n 0 lists without a limit.
        assertEquals(List.of("a", "c"), rows("lsj -r -n 0"));
        // -n with no number lists without a limit
        assertEquals(List.of("a", "c"), rows("lsj -n -r"));
        assertEquals(List.of("a", "b", "c"), rows("lsj -n"));
    }
}
