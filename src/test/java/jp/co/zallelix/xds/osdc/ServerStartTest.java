package jp.co.zallelix.xds.osdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {

    @TempDir
    Path tmp;

    @Test
    void argsFileNamedByServerConfigComesBeforeTheLicenceCheck() throws Exception {
        File argsFile = tmp.resolve("server-args.xml").toFile();
        Files.writeString(argsFile.toPath(), "<args><arg>-help</arg></args>");

        TestSupport.Result r = TestSupport.runJava(Map.of("XDS_OSDC_SERVER_CONFIG", argsFile.getPath()),
                null, "jp.co.zallelix.xds.osdc.OsdcXdsServer");

        assertEquals(0, r.exitCode, r.output);
        assertTrue(r.output.contains("usage: xds-server [options]"), r.output);
        assertFalse(r.output.contains("couldn't find license file"), r.output);
    }
}
