/*
 * Runs folder monitor jobs against a server started by TestServer and checks the results. It looks
 * at the output folder, at the backup folder under the watched folder, and, for mail, at a local
 * GreenMail SMTP server. Most tests run the HandleFileThread body directly on the test thread, so
 * a job has finished when handle returns. One test starts the service itself and polls for files
 * instead. Static fields of OsdcXdsFolderMonitor and OsdcXdsServer are set inside tests and stay
 * set for later ones.
 */
package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The folder monitor's jobs, handed to a server behind the licence check through
 * "ARGS=-xds-port <port>" in the command files.
 */
class FolderMonitorTest {

    @TempDir
    Path tmp;

    /**
     * Port returned by TestServer.start, written into every command file of the test.
     */
    int port;
    File watch;
    File out;

    @BeforeEach
    void setUp() throws Exception {
        port = TestServer.start();
        watch = tmp.resolve("watch").toFile();
        // The output folder lies inside the watched folder, and mkdirs creates both.
        out = new File(watch, "out");
        out.mkdirs();
        // With createOSDCLog each job writes a <name>-log.txt into the output folder, which the
        // tests wait for or read.
        OsdcXdsFolderMonitor.createOSDCLog = true;
    }

    File write(File f, String... lines) throws Exception {
        Files.write(f.toPath(), List.of(lines));
        return f;
    }

    /**
     * entries alternates names and contents: even indexes are entry names, odd ones their UTF-8
     * text, so it needs an even count.
     */
    File zip(String name, String... entries) throws Exception {
        File z = new File(tmp.toFile(), name);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(z))) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return z;
    }

    /** Hands one file of the watched folder to the monitor's own handler, on this thread. */
    void handle(String fileName) {
        OsdcXdsFolderMonitor fm = new OsdcXdsFolderMonitor(watch.toPath(), out.toPath());
        // run is called directly rather than start, so the whole job runs on this thread. The lock
        // is new for each call, so nothing competes for it.
        fm.new HandleFileThread(watch, fileName, new ReentrantLock()).run();
    }

    List<String> backedUp() throws Exception {
        // Lists files under watch/backup as paths relative to the watched folder, such as
        // backup/<digits>/1/first.xml. Files.walk throws if the backup folder doesn't exist.
        try (Stream<Path> s = Files.walk(new File(watch, "backup").toPath())) {
            return s.filter(Files::isRegularFile).map(p -> watch.toPath().relativize(p).toString())
                    .collect(Collectors.toList());
        }
    }

    static boolean waitFor(File f) throws InterruptedException {
        // Polls every 100 ms, up to 300 times or about 30 seconds, then reports whether the file
        // appeared.
        for (int i = 0; i < 300 && !f.exists(); i++) {
            Thread.sleep(100);
        }
        return f.exists();
    }

    @Test
    void serviceStartConvertsFilesThereAtStartAndDroppedLater() throws Exception {
        File commandFile = write(tmp.resolve("default-command.txt").toFile(), "ARGS=-xds-port " + port);
        write(new File(watch, "first.xml"), "<first/>");

        // Options come first, then the watched and output folders. The call returns while
        // monitoring continues, so the checks below poll for results.
        OsdcXdsFolderMonitor.serviceStart(new String[] { "-default-command-file", commandFile.getPath(),
                watch.getPath(), out.getPath() });
        // first.xml was present before the start and second.xml is written after it, so their two
        // logs cover both moments.
        assertTrue(waitFor(new File(out, "first-log.txt")));

        write(new File(watch, "second.xml"), "<second/>");
        assertTrue(waitFor(new File(out, "second-log.txt")));

        // The PDF holds the input text as written, including the line end that Files.write added
        // after each line.
        assertEquals("<first/>\n", Files.readString(new File(out, "first.pdf").toPath()));
        assertEquals("<second/>\n", Files.readString(new File(out, "second.pdf").toPath()));
        assertTrue(Files.readString(new File(out, "second-log.txt").toPath()).contains("SBCCmd :INFO: formatted"));
        // Backups may appear after the logs, so this waits up to 50 times 100 ms, 5 seconds, for
        // both.
        for (int i = 0; i < 50 && backedUp().size() < 2; i++) {
            Thread.sleep(100);
        }
        List<String> backups = backedUp();
        assertEquals(2, backups.size(), backups.toString());
        assertTrue(backups.stream().anyMatch(b -> b.matches("backup/\\d{14}/1/first\\.xml")), backups.toString());
        // The handled input is moved into the backup folder, not copied, so it is gone from the
        // watched folder.
        assertFalse(new File(watch, "first.xml").exists());
    }

    @Test
    void zipWithCommandFileIsConvertedUnderTheNameItChose() throws Exception {
        // defaultCommandFile is static and other tests set it, so it is cleared here to leave only
        // the zip's command.txt in effect.
        OsdcXdsFolderMonitor.defaultCommandFile = null;
        // The command file passes the same value with -xds-password, and its quotes keep the space
        // inside one argument.
        OsdcXdsServer.password = "two words";
        File z = zip("job.zip",
                "other.xml", "<other/>",
                "main.xml", "<main/>",
                "command.txt", "DOCUMENT=main.xml\nOUTPUT=chosen.pdf\nOUTPUT_TYPE=pdf\n"
                        + "ARGS=-xds-port " + port + " -xds-password \"two words\"\n");
        Files.move(z.toPath(), new File(watch, "job.zip").toPath());

        handle("job.zip");

        // DOCUMENT picks main.xml out of the two XML entries. OUTPUT names the result chosen.pdf
        // and with it the log chosen-log.txt. The zip entry has no trailing line end, so neither
        // does the PDF.
        assertEquals("<main/>", Files.readString(new File(out, "chosen.pdf").toPath()));
        assertTrue(new File(out, "chosen-log.txt").exists());
        // Only the zip itself shows up in the backup, not its unpacked entries.
        assertEquals(1, backedUp().size());
    }

    @Test
    void zipWhoseEntryOrOutputLeavesItsFolderIsRefused() throws Exception {
        OsdcXdsFolderMonitor.defaultCommandFile = write(tmp.resolve("default-command.txt").toFile(),
                "ARGS=-xds-port " + port);
        // nanoTime makes the names differ between runs, so a file left by another run can't be
        // taken for one of these.
        String escaped = "escaped-" + System.nanoTime();
        File zipEntryEscape = zip("entry.zip", "doc.xml", "<doc/>", "../" + escaped + ".xml", "<evil/>");
        // From watch/out, ../../ climbs past watch to the test's temporary folder, which is where
        // the check on tmp looks.
        File zipOutputEscape = zip("output.zip", "doc.xml", "<doc/>", "command.txt", "OUTPUT=../../" + escaped + ".pdf\n");
        // inside the watched folder from the output folder, but above the temporary one
        File zipTmpEscape = zip("tmp.zip", "doc.xml", "<doc/>", "command.txt", "OUTPUT=../" + escaped + ".pdf\n");
        Files.move(zipEntryEscape.toPath(), new File(watch, "entry.zip").toPath());
        Files.move(zipOutputEscape.toPath(), new File(watch, "output.zip").toPath());
        Files.move(zipTmpEscape.toPath(), new File(watch, "tmp.zip").toPath());

        handle("entry.zip");
        handle("output.zip");
        handle("tmp.zip");

        // All three zips are refused with nothing in the output folder, and each is still moved to
        // the backup.
        assertEquals(0, out.list().length);
        assertFalse(new File(System.getProperty("java.io.tmpdir"), escaped + ".xml").exists());
        assertFalse(tmp.resolve(escaped + ".pdf").toFile().exists());
        assertFalse(new File(System.getProperty("java.io.tmpdir"), escaped + ".pdf").exists());
        assertEquals(3, backedUp().size());
    }

    @Test
    void resultMailCarriesTheOutputAndTheLog() throws Exception {
        // dynamicPort lets GreenMail choose a free port, which is read back below for SMTP_PORT.
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        try {
            OsdcXdsFolderMonitor.defaultCommandFile = write(tmp.resolve("default-command.txt").toFile(),
                    "ARGS=-xds-port " + port,
                    "EMAIL=user@example.com",
                    "EMAIL_RESULT=true",
                    "SMTP_HOST=localhost",
                    "SMTP_PORT=" + greenMail.getSmtp().getPort(),
                    "SMTP_FROM=monitor@example.com");
            write(new File(watch, "doc.xml"), "<doc/>");

            // The mail is sent inside the handler's run, so it has already arrived when handle
            // returns.
            handle("doc.xml");

            MimeMessage[] messages = greenMail.getReceivedMessages();
            assertEquals(1, messages.length);
            Multipart mp = (Multipart) messages[0].getContent();
            // Part 0 is the text body and every later part is an attachment, whose file names are
            // collected.
            assertTrue(((String) mp.getBodyPart(0).getContent()).contains("Document conversion succeeded."));
            List<String> attached = new ArrayList<>();
            for (int i = 1; i < mp.getCount(); i++) {
                BodyPart part = mp.getBodyPart(i);
                attached.add(part.getFileName());
            }
            assertTrue(attached.contains("doc.pdf"), attached.toString());
            assertTrue(attached.contains("doc-log.txt"), attached.toString());
        } finally {
            greenMail.stop();
        }
    }

    @Test
    void usageAndAnOutputFolderOutsideTheWatchedFolder() throws Exception {
        // The monitor's main runs in a separate JVM, whose exit code and combined output are
        // checked.
        TestSupport.Result usage = TestSupport.runJava(null, "jp.co.zallelix.xds.osdc.OsdcXdsFolderMonitor", "-help");
        assertEquals(0, usage.exitCode, usage.output);
        assertTrue(usage.output.contains("usage:  xds-folder-monitor [options]"), usage.output);

        TestSupport.Result r = TestSupport.runJava(null, "jp.co.zallelix.xds.osdc.OsdcXdsFolderMonitor",
                watch.getPath(), tmp.resolve("elsewhere").toString());

        // An output folder outside the watched folder makes main exit with code 1 and print this
        // message.
        assertEquals(1, r.exitCode, r.output);
        assertTrue(r.output.contains("output directory can't be the same or a parent of the watched directory"), r.output);
    }
}
