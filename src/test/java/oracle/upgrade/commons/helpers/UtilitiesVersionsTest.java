/*
 * Utilities.cmpVersions compares dotted versions field by field as numbers and returns -1, 0 or 1.
 * A missing field counts as 0, so "18" equals "18.0.0", and "12.10" is greater than "12.9" because
 * 10 > 9. A third argument of 1 compares only the first field, so "19.3.1" equals "19.3.2". A null
 * argument throws IllegalArgumentException, and a non-numeric field such as "12c" throws
 * NumberFormatException.
 */
package oracle.upgrade.commons.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import oracle.upgrade.commons.context.Version;

class UtilitiesVersionsTest {

    @Test
    void versionsCompareFieldByFieldAsNumbers() {
        assertEquals(0, Utilities.cmpVersions("18", "18.0.0"));
        assertEquals(1, Utilities.cmpVersions("12.10", "12.9"));
        assertEquals(-1, Utilities.cmpVersions("12.1.0.2", Version.V12201));
        assertEquals(0, Utilities.cmpVersions("19.3.1", "19.3.2", 1));
        assertThrows(IllegalArgumentException.class, () -> Utilities.cmpVersions((String) null, "19"));
        assertThrows(NumberFormatException.class, () -> Utilities.cmpVersions("12c", "12"));
    }
}
