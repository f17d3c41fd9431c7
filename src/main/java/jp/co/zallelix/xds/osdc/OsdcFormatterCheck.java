package jp.co.zallelix.xds.osdc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Runs the formatter with -v and keeps what it says of its version, serial and evaluation state.
 */
public class OsdcFormatterCheck {

    /**
     * Shared static state that each getVersion call overwrites. -1 and null mean the output did
     * not show that item.
     */
    public static int majorVersion = -1;
    public static int minorVersion = -1;
    public static String revisionString = "";
    public static String serial = null;
    public static boolean evaluation = false;

    /**
     * The first "major.minor" number printed is the version and the rest of its line the revision;
     * a "serial" line gives the serial, and "evaluation" anywhere marks an evaluation copy.
     */
    static void getVersion(String cmd, Logger log) throws CommonException {
        // Reset first, so a failed run leaves the defaults rather than values from an earlier
        // call.
        majorVersion = -1;
        minorVersion = -1;
        revisionString = "";
        serial = null;
        evaluation = false;

        Exec exec = null;
        try {
            exec = new Exec(new String[] { cmd, "-v" });
            exec.waitFor();
        } catch (IOException ex) {
            throw new CommonException("couldn't run OSDC: " + cmd + ": " + ex);
        } catch (InterruptedException ex) {
            throw new CommonException("interrupted running OSDC: " + cmd);
        }

        // Standard output lines come before error lines, so a version printed on standard output
        // wins.
        ArrayList<String> lines = new ArrayList<>(exec.inputFlush.strings);
        lines.addAll(exec.errorFlush.strings);

        if (exec.returnValue != 0) {
            throw new CommonException("OSDC version check failed, exit code " + exec.returnValue + ": " + lines);
        }

        // find matches anywhere in a line, e.g. "OSDC 7.2 R3" gives major 7, minor 2 and revision
        // "R3". Only the first matching line counts.
        Pattern versionPattern = Pattern.compile("(\\d+)\\.(\\d+)(.*)");
        // Case-insensitive, e.g. "Serial No: AB-12" gives "AB-12".
        Pattern serialPattern = Pattern.compile("(?i)serial[^:]*:\\s*(\\S+)");
        for (String line : lines) {
            log.debug("OSDC -v: " + line);

            Matcher m = versionPattern.matcher(line);
            if (majorVersion < 0 && m.find()) {
                majorVersion = Integer.parseInt(m.group(1));
                minorVersion = Integer.parseInt(m.group(2));
                revisionString = m.group(3).trim();
            }

            m = serialPattern.matcher(line);
            if (serial == null && m.find()) {
                serial = m.group(1);
            }

            if (line.toLowerCase().contains("evaluation")) {
                evaluation = true;
            }
        }
    }
}
