package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Does what OsdcXdsServer.mainServer's accept loop does once the licence check has passed: each
 * accepted MSocket goes to a new OsdcXdsServer thread. The settings that options would set are
 * put on the server's static fields.
 */
class TestServer {

    /**
     * Stays -1 until the first call to start has begun the accept loop.
     */
    static int port = -1;
    static File rootTmpDir;

    /** Starts the accept loop once for the whole test run and resets the settings. */
    static synchronized int start() throws Exception {
        // Only the first call opens a loop. Every call resets the settings, because tests
        // overwrite these static fields.
        if (port < 0) {
            rootTmpDir = Files.createTempDirectory("xds-test-server").toFile();
            port = acceptLoop(false);
        }

        OsdcXdsServer.osdccmd = new File(TestSupport.STUBS, "SBCCmd").getPath();
        OsdcXdsServer.rootTmpDir = rootTmpDir.getPath();
        OsdcXdsServer.password = "";
        OsdcXdsServer.allowStatusCommand = false;
        OsdcXdsServer.statusCommandNoMaxConnectionCheck = false;
        OsdcXdsServer.defaultOsdcConfig = null;
        return port;
    }

    /** An MServerSocket on a free port whose clients each get an OsdcXdsServer thread. */
    static int acceptLoop(boolean ssl) throws Exception {
        int freePort;
        // Port 0 makes the OS pick a free port, which is released before MServerSocket binds it.
        try (ServerSocket probe = new ServerSocket(0)) {
            freePort = probe.getLocalPort();
        }
        MServerSocket serverSocket = new MServerSocket(freePort, ssl);
        // clientSocket is set through reflection with access checks turned off.
        Field clientSocketField = OsdcXdsServer.class.getDeclaredField("clientSocket");
        clientSocketField.setAccessible(true);

        Thread loop = new Thread(() -> {
            while (true) {
                try {
                    MSocket clientSocket = serverSocket.accept();
                    OsdcXdsServer.statusNumberOfClientsConnected++;
                    OsdcXdsServer thread = new OsdcXdsServer();
                    clientSocketField.set(thread, clientSocket);
                    thread.start();
                } catch (IOException | IllegalAccessException ex) {
                    OsdcXdsServer.log.info("test accept loop: " + ex);
                }
            }
        });
        // As a daemon, the loop lets the JVM exit at the end of the run while it is still blocked
        // in accept.
        loop.setDaemon(true);
        loop.start();
        return freePort;
    }

    /** Waits until every temporary folder of the server is gone; true where they went. */
    static boolean tmpDirsGone() throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 s in all. A root folder that can't be listed counts
        // as empty.
        for (int i = 0; i < 100; i++) {
            String[] left = rootTmpDir.list();
            if (left == null || left.length == 0) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
