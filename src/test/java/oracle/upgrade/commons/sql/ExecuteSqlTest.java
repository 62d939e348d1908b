/*
 * Runs ExecuteSql against a sqlplus in stubs/home/source and a database XSQL that seed-db creates
 * once, before all tests. sql builds an ExecuteSql without an upgrade config from a basic
 * environment for a home and XSQL. The tests cover how quickSQL, simpleQuery and doSqlCmds return
 * output, turn ORA and SP2 error lines into SQLException, and act when the home has no sqlplus.
 */
package oracle.upgrade.commons.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;
import oracle.upgrade.commons.processes.ExecutionEnv;

/**
 * Runs against the stand-in home (stubs/), whose databases live in $STANDIN_DATA.
 */
class ExecuteSqlTest {
    private static final String NL = System.lineSeparator();
    /**
     * The path is resolved from the working directory, so the tests must run where stubs/ is.
     */
    private static final String HOME = Paths.get("stubs/home/source").toAbsolutePath().toString();

    @TempDir
    Path logs;

    @BeforeAll
    static void seed() throws Exception {
        // The seed runs once for the class, its output shown, and must exit 0 before any test uses
        // XSQL.
        Process seed = new ProcessBuilder("stubs/bin/seed-db", "--sid", "XSQL", "--status", "open")
                .inheritIO().start();
        assertEquals(0, seed.waitFor());
    }

    private ExecuteSql sql(String home) {
        UpgLogger logger = new UpgLoggerBuilder(logs.toString()).newAppender("sql.log").create();
        // The environment is built for the given home and the XSQL sid, with "N/A" for the last
        // two arguments.
        return ExecuteSql.execNoConfig(ExecutionEnv.getBasicEnvBuilder(home, "XSQL", "N/A", "N/A").build(), logger);
    }

    @Test
    void quickSqlKeepsTheRowsAfterTheMarkerAndRaisesErrorLines() throws Exception {
        ExecuteSql sql = sql(HOME);
        assertEquals("open", sql.simpleQuery("select 'open' from sys.dual;"));
        // Two statements give one list element per row, in order.
        assertEquals(List.of("open", "OPEN"), sql.quickSQL("select 'open' from sys.dual;\nselect status from sys.v$instance;"));

        // An error line becomes a SQLException whose state is the prefix, ORA or SP2, and whose
        // code is the number: 904 here, 310 for SP2-0310.
        SQLException ora = assertThrows(SQLException.class, () -> sql.quickSQL("select nosuch from sys.dual;"));
        assertEquals("ORA", ora.getSQLState());
        assertEquals(904, ora.getErrorCode());
        SQLException sp2 = assertThrows(SQLException.class, () -> sql.quickSQL("@" + logs.resolve("none.sql")));
        assertEquals("SP2", sp2.getSQLState());
        assertEquals(310, sp2.getErrorCode());
        // The NoError variant returns null where quickSQL would throw.
        assertNull(sql.simpleQueryNoError(null, "select nosuch from sys.dual;", false));
    }

    @Test
    void doSqlCmdsReturnsTheRawTextAfterTheMarker() throws Exception {
        ExecuteSql sql = sql(HOME);
        // doSqlCmds returns the text unsplit, with its trailing line separator.
        assertEquals("OPEN" + NL, sql.doSqlCmds(List.of("select status from sys.v$instance;"), null, null, true));
    }

    @Test
    void aHomeWithoutSqlplusIsAFailureNotAnEmptyResult() {
        // The temp folder has no sqlplus: quickSQL throws, while doSqlCmds returns null rather
        // than an empty result.
        ExecuteSql sql = sql(logs.toString());
        assertThrows(SQLException.class, () -> sql.quickSQL("select 'open' from sys.dual;"));
        assertNull(sql.doSqlCmds(List.of("select 'open' from sys.dual;"), null, null, true));
    }
}
