/*
 * Checks how PFileReplicator.processRows turns ":_:"-separated parameter rows into pfile keys and
 * values, using an instance from newMockInstance that needs only a logger. The expected values
 * show that a value in the second field is used as is, with the fifth field as an "instance." key
 * prefix. With NOSPF in the third field, the fourth field is taken and quoted.
 */
package oracle.upgrade.commons.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.upgrade.commons.collect.Multimap;
import oracle.upgrade.commons.logger.UpgLoggerBuilder;

class PFileReplicatorRowsTest {

    @TempDir
    Path logs;

    @Test
    void rowsBecomePfileValues() {
        PFileReplicator replicator = PFileReplicator.newMockInstance(
                new UpgLoggerBuilder(logs.toString()).newAppender("pfr.log").create());
        // processes gives orcl1.processes=300: 300 from the second field, not 320 from the fourth.
        Multimap<String, String> out = replicator.processRows(Arrays.asList(
                "processes:_:300:_:TRUE:_:320:_:orcl1:_:3:_:",
                "db_name:_::_:NOSPF:_:ORCL:_:NULL:_:2:_:",
                "control_files:_::_:NOSPF:_:/u01/c1.ctl, /u02/c2.ctl:_:NULL:_:2:_:",
                "event:_::_:NOSPF:_:10046 trace name context forever, level 12:_:NULL:_:2:_:",
                "spfile:_::_:NOSPF:_:/u01/spfileORCL.ora:_:NULL:_:2:_:",
                "db_domain:_::_:NOSPF:_::_:NULL:_:2:_:",
                "broken:_:row"));
        assertEquals(List.of("300"), values(out, "orcl1.processes"));
        assertEquals(List.of("'ORCL'"), values(out, "db_name"));
        // control_files is split at its commas, each part quoted, and the spaces dropped.
        assertEquals(List.of("'/u01/c1.ctl','/u02/c2.ctl'"), values(out, "control_files"));
        // The comma inside event is not a split point: the whole value is quoted as one item.
        assertEquals(List.of("'10046 trace name context forever, level 12'"), values(out, "event"));
        // spfile is left out, and so is db_domain with its empty value. The two-field "broken" row
        // adds nothing, leaving 4 keys.
        assertFalse(out.keySet().contains("spfile"));
        assertFalse(out.keySet().contains("db_domain"));
        assertEquals(4, out.keySet().size());
    }

    private static List<String> values(Multimap<String, String> map, String key) {
        List<String> list = new ArrayList<>();
        // values gives an Iterable, which is copied into a list for the equality checks.
        map.values(key).forEach(list::add);
        return list;
    }
}
