/*
 * Checks how OsdcFolderMonitorCommandFile turns KEY=value lines into formatter arguments and
 * settings. It covers quoting and ARGS_REMOVE in ARGS, how the input file's DOCUMENT, OUTPUT and
 * OUTPUT_TYPE replace the default file's, and which lines are comments or set flags. Each test
 * writes its files into a fresh temporary folder.
 */
package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the folder monitor's command files.
 */
class CommandFileTest {

    @TempDir
    Path tmp;

    File write(String name, String... lines) throws Exception {
        File f = tmp.resolve(name).toFile();
        Files.write(f.toPath(), List.of(lines));
        return f;
    }

    /**
     * The first file is the default command file and the second the input one. Passing null as
     * input reads only the default.
     */
    OsdcFolderMonitorCommandFile load(File defaultFile, File inputFile) throws Exception {
        return new OsdcFolderMonitorCommandFile(defaultFile, inputFile, LogManager.getLogger(CommandFileTest.class));
    }

    @Test
    void argsQuotingAndArgsRemove() throws Exception {
        OsdcFolderMonitorCommandFile fc = load(write("cmd.txt",
                "ARGS=-x 4 -param e f -nff -xds-osdc-tag \"[osdc] says\" -fontalias a\\\"b\\\"",
                "ARGS= -p @PDF  -htmlcs \"\" -param c d",
                "ARGS=-base \"open end",
                "ARGS_REMOVE=-x 1, -nff, -param 2"), null);

        // ARGS_REMOVE drops -x with its 1 following value (4), the bare -nff, and -param with 2
        // values at both places it occurs (e f, then c d). Quotes keep "[osdc] says" whole, \"
        // yields a literal quote, "" adds nothing, and an unclosed quote runs to the line's end.
        assertEquals(List.of("-xds-osdc-tag", "[osdc] says", "-fontalias", "a\"b\"", "-p", "@PDF", "-htmlcs", "-base", "open end"), fc.args);
    }

    @Test
    void laterDocumentOutputAndOutputTypeReplaceEarlierOnes() throws Exception {
        File defaults = write("default.txt", "DOCUMENT=a.xml", "OUTPUT=a.pdf", "OUTPUT_TYPE=pdf");
        File command = write("command.txt", "DOCUMENT = \"b c.xml\"", "OUTPUT=b.svg", "OUTPUT_TYPE=svg");

        OsdcFolderMonitorCommandFile fc = load(defaults, command);

        // The command file's values replace the default ones. The quotes around "b c.xml" are
        // removed, spaces around = are ignored, and OUTPUT_TYPE svg becomes -p @SVG.
        assertEquals(List.of("-d", "b c.xml", "-o", "b.svg", "-p", "@SVG"), fc.args);
    }

    @Test
    void settingsFlagsAndComments() throws Exception {
        OsdcFolderMonitorCommandFile fc = load(write("cmd.txt",
                "# ARGS=-nff",
                "   #EXT_REPLACE=txt",
                "EXT_APPEND = out",
                "EXT_REPLACE=html",
                "EMAIL=a@example.com",
                "EMAIL_RESULT=TRUE",
                "SMTP_STARTTLS=true",
                "SMTP_SSL=yes"), null);

        // Lines starting with #, even after spaces, add nothing. EMAIL_RESULT=TRUE and
        // SMTP_SSL=yes both read as false, while SMTP_STARTTLS=true is set.
        assertTrue(fc.args.isEmpty());
        assertEquals("out", fc.ExtToAppend);
        assertEquals("html", fc.ExtToReplace);
        assertEquals("a@example.com", fc.emailAddress);
        assertFalse(fc.emailResult);
        assertTrue(fc.smtpStartTls);
        assertFalse(fc.smtpSsl);
    }
}
