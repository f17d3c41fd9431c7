package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the tests: programs that end through System.exit run in a child JVM.
 */
class TestSupport {

    static final File STUBS = new File("stubs").getAbsoluteFile();

    static class Result {
        int exitCode;
        String output;
    }

    /** Runs mainClass in a child JVM with the test classpath. */
    static Result runJava(Map<String, String> env, String mainClass, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        return run(env, cmd);
    }

    /** Runs a command to its end; stdout and stderr are merged. */
    static Result run(Map<String, String> env, List<String> cmd) throws IOException, InterruptedException {
        // Merging stderr leaves one pipe to drain, so an unread stderr cannot stall the child.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (env != null) {
            // Entries add to or override the inherited environment; null keeps it unchanged.
            pb.environment().putAll(env);
        }
        Process p = pb.start();
        Result r = new Result();
        // Drain output before waitFor: a child that fills the pipe buffer would block and waitFor
        // would never return.
        r.output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.exitCode = p.waitFor();
        return r;
    }
}
