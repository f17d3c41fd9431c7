/*
 * Runs the SBCCmd script from TestSupport.STUBS through Exec and OsdcFormatterCheck. It checks the
 * exit code and lines Exec keeps, the version fields read from -v, and the failures getVersion
 * reports.
 */
package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

class FormatterTest {

    static final String SBCCMD = new File(TestSupport.STUBS, "SBCCmd").getPath();

    @Test
    void execKeepsTheFormattersStderrAndExitCode() throws Exception {
        Exec exec = new Exec(new String[] { SBCCMD, "-d", "/no/such/input.xml", "-o", "/tmp/out.pdf" });
        exec.waitFor();

        // For a missing input file the script exits 2 and prints a single line, which exec.strings
        // holds.
        assertEquals(2, exec.returnValue);
        assertEquals(1, exec.strings.size());
        assertTrue(exec.strings.get(0).contains("input file not found: /no/such/input.xml"));
    }

    @Test
    void formatterCheckReadsTheVersionOfTheStandIn() throws Exception {
        OsdcFormatterCheck.getVersion(SBCCMD, LogManager.getLogger(FormatterTest.class));

        // Traced through getVersion: the first major.minor match gives 6 and 0 and the trimmed
        // rest R1. No serial line leaves serial null, and evaluation appears somewhere in the
        // output.
        assertEquals(6, OsdcFormatterCheck.majorVersion);
        assertEquals(0, OsdcFormatterCheck.minorVersion);
        assertEquals("R1", OsdcFormatterCheck.revisionString);
        assertNull(OsdcFormatterCheck.serial);
        assertTrue(OsdcFormatterCheck.evaluation);
    }

    @Test
    void formatterCheckRefusesACommandThatFailsOrCantRun() {
        // "false" runs and exits 1; the second can't be run at all
        assertThrows(CommonException.class,
                () -> OsdcFormatterCheck.getVersion("false", LogManager.getLogger(FormatterTest.class)));
        // getVersion turns the IOException from starting a missing program into CommonException,
        // just as it does a nonzero exit code.
        assertThrows(CommonException.class,
                () -> OsdcFormatterCheck.getVersion("/no/such/SBCCmd", LogManager.getLogger(FormatterTest.class)));
    }
}
