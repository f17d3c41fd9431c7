package jp.co.zallelix.xds.osdc;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * XDS server for the OSDC formatter. The client connects to the server with a
 * socket and the server returns the results of running the formatter. Input and
 * output files can be transferred between the client and server.
 */
public class OsdcXdsServer extends java.lang.Thread {

    // CONFIGURATION OPTIONS
    // The following are defaults for the server:

    /**
     * Port number to listen for client connections. Option: -port
     */
    public static int port = OsdcCommon.PORT;

    /**
     * Password that the client needs to send. Option: -password
     */
    public static String password = "";

    /**
     * Directory for the server to create temporary directories to stored
     * input and output files from the client and formatter. If the
     * directory is not specified as a command line argument the OS default
     * temporary directory is used (java.io.tmpdir, or \tmp on Windows).
     * Option: -tmp-dir
     */
    public static String rootTmpDir = null;
    /**
     * Specifies how many OSDC processes can be run simultaneously. Additional
     * requests are served sequentially when an OSDC process has finished. A
     * value of 0 removes the limit  Option: -mp
     */
    public static final int MAX_PROCESSES = 0;
    /**
     * 0 means no semaphore is created. A negative value is replaced with 2 at startup.
     */
    public static int maxProcesses = MAX_PROCESSES;
    /**
     * Semaphore for the number of OSDC formatter processes.  If maxProcesses
     * is zero, this is null.
     */
    private static java.util.concurrent.Semaphore formatterSemaphore = null;

    /**
     * Sets the maximum number of client connections, which is either the number
     * that are currently being processed, or that are waiting for input from
     * the client. If a client connects when this number is exceeded, the server
     * sends a 'max connections exceeded' response and disconnects.  Option: -mc
     */
    private static int maxConnections = 0;

    /**
     * Atomic integer of the current number of client connections to the server.
     */
    private static java.util.concurrent.atomic.AtomicInteger clientConnectionsAtomic
            = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * A CopyOnWriteArrayList of running OSDC processes.
     */
    public static java.util.concurrent.CopyOnWriteArrayList<java.lang.Process>
            formatterProcesses = new java.util.concurrent.CopyOnWriteArrayList<java.lang.Process> ();

    /**
     * system logger   for Log4j2
     */
    public static org.apache.logging.log4j.Logger log
        = org.apache.logging.log4j.LogManager.getLogger(OsdcXdsServer.class);

    /**
     * Class that processes a shutdown signal from Java and produces an
     * orderly shutdown.
     */
    public static OsdcShutdownServerThread shutdownThread  = null;

    /**
     * The socket read timeout if network problems occur during file transfer.
     * Can be 0 for infinite timeout. Option: -timeout
     */
    public static int timeout = 0;

    /**
     * Path to the OSDC executable.  Option: -osdc-exe
     */
    public static String osdccmd = "";

    /**
     * Our operating system.
     */
    public static String ourOS = System.getProperty("os.name").toLowerCase();

    /**
     * If true, use SSL connection.  Option -ssl.
     * If true, prior to running the server, the system property
     * javax.net.ssl.keyStore must be set to the path of the certificate.
     */
    public static boolean useSsl = false;

    /**
     * If status commands are allowed to be processed.  Option: -allow-status-command
     */
    public static boolean allowStatusCommand = false;

    /**
     * If status commands are allowed to be processed.  Option: -allow-status-command
     * 0: no status ability
     * 1: status requests are treated as other clients, they connect as normal and are rejected
     * if there are already a maximum number of concurrent connections.
     * 2: status requests are handled outside of maximum concurrent connection check
     */
    public static int allowStatusCommandValue = 0;

    /**
     * If status command processing should not perform a check for maximum
     * connections. This is set to true if allowStatusCommandValue is 2.
     */
    public static boolean statusCommandNoMaxConnectionCheck = false;

    /**
     * If client hostname name resolution should be performed. Note that if
     * reverse DNS is not set up on the client then hostname resolution hangs
     * for a long time.  Option: -resolve-client-hostname
     */
    public static boolean resolveClientHostname = false;

    /**
     * Time in milliseconds to wait between hearbeat packets coming from the
     * server. Option: -heart-beat-time
     */
    public static int heartBeatTime = 500;


    /**
     * If true reject connections from clients with different operating system
     * than ours.  This enforces homogeneous connections between same operating
     * systems (e.g., Windows to Windows, Unix to Unix).  Option:
     * -disallow-different-client-os
     */
    public static boolean disallowDifferentClientOs = false;


    /**
     * Default OSDC configuration file that is loaded prior to the configuration
     * supplied by the client.  If this is not set, the default configuration
     * file is not loaded.  Option: -default-osdc-config
     */
    public static String defaultOsdcConfig = null;

    /**
     * OSDC configuration file that is loaded after the configuration
     * supplied by the client.  If this is not set, 'override-config.xml'
     * is loaded.  Option: -override-osdc-config
     */
    public static String overrideOsdcConfig = null;


    /**
     * Date when the server started.
     */
    public static java.util.Date statusStartDate = new java.util.Date();
    /**
     * This is set when the class loads and is reported by handleStatus next to statusStartDate.
     */
    public static long statusStartMillis = System.currentTimeMillis();

    /**
     * Number of jobs that have been processed, uses atomic integer to increment
     * in a thread safe way.
     */
    public static java.util.concurrent.atomic.AtomicInteger statusNumberOfJobsProcessedAtomic
        = new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * Total number of client connections that the server has received.
     */
    public static long statusNumberOfClientsConnected = 0;

    /**
     * Directory where the jar file is installed.
     */
    private static java.io.File jarDir = null;

    /**
     * If true the server runs in evaluation mode.
     */
    private static boolean EvaluationMode = false;

    /**
     * License type read from the second byte of the license file.
     */
    private static byte LicenseType = 2;

    /**
     * If true print the version and license information and exit.  Option: -version
     */
    private static boolean PrintVersionAndLicense = false;

    /**
     * Name of the license file.
     */
    private static String LICENSE_FILE = "xds-osdc.lic";


    /**
     * Each OsdcXdsServer thread serves exactly one accepted socket, which mainServer sets before
     * start.
     */
    private MSocket clientSocket;

    /**
     * Client socket reading stream.
     */
    private java.io.InputStream inSocket = null;

    /**
     * Client socket writing stream.
     */
    private java.io.OutputStream outSocket = null;

    /**
     * A thread to send a heartbeat signal to the client whilst the formatter
     * is running.
     */
    private OutputHeartbeatThread waitForPdfHeartbeatThread = null;

    /**
     * Temporary file for the input from the client (non-decrypted).
     */
    private java.io.File inputFile = null;

    /**
     * Formatter output file (non-decrypted).
     */
    private java.io.File outputFile = null;

    /**
     * Output file name from the client arguments, before modification to be
     * compatible with this server operating system.
     */
    private String outputFileNameOrig;

    /**
     * Temporary directory that contains the input directories/files from the client.
     */
    private java.io.File tmpInputDir = null;

    /**
     * Temporary directory that contains the output directories/files from the client.
     */
    private java.io.File tmpOutputDir = null;

    /**
     * Temporary file for the formatter configuration xml.
     */
    private java.io.File formatterConfigFile = null;

    /**
     * Stream of the input or configuration file being received.
     */
    private java.io.FileOutputStream fout = null;

    /**
     * Client operating system name.
     */
    private String clientOSName = "";

    /**
     * Client protocol version.
     */
    private long clientProtocol = 0;

    /***
     * Thread that deletes temporary input directory if the server shuts down.
     */
    public DeleteDirThread deleteTmpInputDirThread = null;

    /***
     * Thread that deletes temporary output directory if the server shuts down.
     */
    public DeleteDirThread deleteTmpOutputDirThread = null;

    /**
     * The formatter arguments being sent from the client.
     */
    private ArrayList<String> formatterArgs = new ArrayList<>();

    /**
     * Defaults here are fixed text except for -mp, so changing a default field does not update
     * this output.
     */
    public static void usage() {
        System.out.println("xds version: 1.0MR2 (965:981M) 2021-12-21 17:53 JST");
        System.out.println(Version.getCopyright());
        System.out.println("");
        System.out.println("usage: xds-server [options]");
        System.out.println("");
        System.out.println(" [options]");
        System.out.println("    -mp <maximum number of OSDC processes running at once>");
        System.out.println("        default is " + MAX_PROCESSES + " (unlimited)");

        System.out.println("    -mc <number of clients allowed before connections are rejected>");
        System.out.println("        default is 0 (unlimited connections)");

        System.out.println("    -port <port number to listen to>");
        System.out.println("        default is 9999");

        System.out.println("    -password <password characters>");

        System.out.println("    -tmp-dir <location of temporary directory>");
        System.out.println("        default is \\tmp in Windows and /tmp for Unix");

        System.out.println("    -resolve-client-hostname");
        System.out.println("        resolve client hostname when logging connections");

        System.out.println("    -timeout <read timeout when clients are sending files, millisecond value>");
        System.out.println("        default is 0 (infinite timeout)");
	System.out.println("        used to detect network failure");

        System.out.println("    -heart-beat-time <time in milliseconds between server to client keep alive packets>");
        System.out.println("        default is 500");

        System.out.println("    -osdc-exe <OSDC executable>");
        System.out.println("        default is the first 'SBCCmd' found in the system binary path");

        System.out.println("    -allow-status-command <value>");
        System.out.println("        allows clients to request server status");
        System.out.println("");
        System.out.println("        0:  (Default) status requests are not allowed");
        System.out.println("        1:  status requests are treated as normal connections and will be rejected if there are already a maximum number of allowed connections");
        System.out.println("        2:  status requests are handled outside of the check for maximum connections (unlimited number of simultaneous requests)");

        System.out.println("    -ssl");
        System.out.println("        enable the use of SSL");

        System.out.println("    -disallow-different-client-os");
        System.out.println("        only allow 'Unix to Unix' or 'Windows to Windows' connections");

        System.out.println("    -default-osdc-config <location of configuration file>");
        System.out.println("        specify a OSDC configuration file that is loaded before the user specified ones");
        System.out.println("    -override-osdc-config <location of configuration file>");
        System.out.println("        specify a OSDC configuration file that is loaded after the user specified ones");
        System.out.println("");
        System.out.println("        If this is not specified the installation directory is checked for a file named 'override-config.xml'.  If that doesn't exist 'override-config.xml' is specified in the current working directory.  It is an error if no override configuration exists.");
        System.out.println("");

        System.out.println("    -java-prop <property> <value>");
        System.out.println("        set a Java system property");
               
        System.out.println("    -version");
        System.out.println("        print version and license information");
        System.out.println("    -help");
     
    } // usage()

    /**
     * Log the saved license information
     *
     * @param encp - encrypted props file.
     */
    static void logLicenseInfo(EncryptedProperties encp) {
        // Keys are sorted for a stable log order. The customer name and company are left out as
        // well as the serials.
        Set<String> pkeys = encp.stringPropertyNames();
        java.util.List<String> keys = new ArrayList<>();
        for (String p : pkeys) {
            keys.add(p);
        }

        Collections.sort(keys);
        for (String k : keys) {
            if (k.equals("customer-name")
                    || k.equals("customer-company") // don't print the customer serial or OSDC serial
                    || k.equals("customer-serial")
                    || k.equals("osdc-serial")) {
                continue;
            }

            log.info("license: " + k + " : " + encp.get(k));
        }
    }

    /**
     * Print the license info on the command line.
     *
     * @param encp - encrypted properties.
     */
    static void printLicenseInfo(EncryptedProperties encp) {
        // Unlike logLicenseInfo, this prints every key, including the serials. It is used only for
        // -version.
        Set<String> pkeys = encp.stringPropertyNames();
        java.util.List<String> keys = new ArrayList<>();
        for (String p : pkeys) {
            keys.add(p);
        }

        Collections.sort(keys);
        for (String k : keys) {
            System.out.println("license " + k + " : " + encp.get(k));
        }
    }

    /**
     * Checks the evaluation license date and writes any errors to the log.
     *
     * @param encp - encrypted Properties
     * @return true if the license date is ok.
     */
    static boolean checkEvalLicenseDate(EncryptedProperties encp) {
        // This requires end-date to be strictly after start-date. The current time passes when it
        // is neither before start-date nor after end-date, so both endpoints are accepted.
        try {
            // The locale and pattern must match what OsdcXdsLicenseTool.createLicense writes, or
            // stored dates fail to parse.
            java.util.Locale dateLocale = new java.util.Locale("en", "US", "POSIX");
            java.text.SimpleDateFormat dateFormat
                    = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", dateLocale);

            java.util.Date startDate = dateFormat.parse(encp.getProperty("start-date"));
            java.util.Date endDate = dateFormat.parse(encp.getProperty("end-date"));

            java.util.Date now = new java.util.Date();
            if (!endDate.after(startDate)) {
                log.error("evaluation license dates are invalid in the license file, end date is before start date");
                return false;
            }
            if (now.before(startDate)) {
                log.error("evaluation license date is not active yet.  Start date: " + startDate);

                return false;
            }
            // Expiry is not logged here. The caller logs the end-date when this returns false.
            if (now.after(endDate)) {
                return false;
            }

            return true;

        } catch (java.text.ParseException ex) {
            log.error("couldn't parse dates from evaluation license file");
            return false;
        }
    } // checkEvalLicenseDate

    /**
     * Checks the license date and writes any errors to the log.
     *
     * @param encp
     * @return true if the license date is ok.
     */
    static boolean checkFullVersionLicenseDate(EncryptedProperties encp) {
        // A full license is judged by comparing its end-date with a fixed build timestamp, not
        // with the current time. Once this build passes the check, it keeps passing however late
        // the clock runs. start-date only has to come before end-date.
        try {
            java.util.Locale dateLocale = new java.util.Locale("en", "US", "POSIX");
            java.text.SimpleDateFormat dateFormat
                    = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm", dateLocale);

            java.util.Date startDate = dateFormat.parse(encp.getProperty("start-date"));
            java.util.Date endDate = dateFormat.parse(encp.getProperty("end-date"));

            java.text.SimpleDateFormat nowFormat
                    = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm z", dateLocale);
            java.util.Date theDayOsdcXdsCompiled = null;
            try {
                theDayOsdcXdsCompiled = nowFormat.parse("2021-12-21 17:53 JST");
            } catch (java.text.ParseException ex) {
                log.error("couldn't parse build date");
                return false;
            }

            if (!endDate.after(startDate)) {
                log.error("license dates are invalid in the license file, end date is before start date");
                return false;
            }
            if (theDayOsdcXdsCompiled.after(endDate)) {
                return false;
            }

            return true;

        } catch (java.text.ParseException ex) {
            log.error("couldn't parse dates from license file");
            return false;
        }
    } // checkFullVersionLicenseDate()


    /**
     * Cross platform service start.
     * The start and stop methods must be static.
     * @param args comman line args
     */
    public static void serviceStart(String[] args) {
        System.out.println("service starting...");
        // mainServer runs on its own thread so serviceStart can return to its caller. The exit
        // code mainServer returns is discarded.
        class ServiceThread extends Thread {

            String[] args = null;

            ServiceThread(String[] args) {
                this.args = args;
            }

            @Override
            public void run() {
                mainServer(args);
            }
        }
        ServiceThread thread = new ServiceThread(args);
        thread.start();
    }

    /**
     * System.exit runs the registered shutdown hooks, including the per-connection directory
     * deletion hooks.
     */
    public static void serviceStop(String[] args) {
        System.out.println("service stopping...");
        System.exit(0);
    }

    /**
     * Main program. Processes command line options and starts the server.
     *
     * @param args command arguments
     */
    public static void main(String[] args) {
        // mainServer returns only for startup failures, -help, -version, or the certificate error
        // in the accept loop.
        System.exit(mainServer(args));
    }

    /**
     * Main server code.
     * @param args
     * @return exit code
     */
    public static int mainServer(String[] args) {
        MServerSocket serverSocket = null;

        CodeSource codeSource = OsdcXdsServer.class.getProtectionDomain().getCodeSource();
        java.io.File classFile = null;
        try {
            // URI.getPath decodes escapes, so an installation path with spaces gives a usable
            // directory.
            classFile = new java.io.File(codeSource.getLocation().toURI().getPath());
        } catch (java.net.URISyntaxException ex) {
            // this shouldn't happen
            System.err.println("couldn't get location of .jar file");
        }

        /**
         * the directory to where the jar is installed
         */
        if (classFile != null) {
            jarDir = classFile.getParentFile();
        }

        /**
         * The command line arguments from the XML file specified by
         * XDS_OSDC_SERVER_CONFIG environment variable.
         */
        ArgsXml argsXml = null;

        try {
            String argsFileName = System.getenv("XDS_OSDC_SERVER_CONFIG");
            if (argsFileName != null && !argsFileName.isEmpty()) {
                argsXml = new ArgsXml(new java.io.File(argsFileName));
            }
        } catch (org.xml.sax.SAXException ex) {
            System.out.println("argsXml exception: " + ex);
            return 1;
        } catch (javax.xml.parsers.ParserConfigurationException ex) {
            System.out.println("argsXml exception: " + ex);
            return 1;
        } catch (java.io.IOException ex) {
            System.out.println("argsXml exception: " + ex);
            return 1;
        } catch (CommonException ex) {
            System.out.println("argsXml exception: " + ex);
            return 1;
        }

        if (argsXml != null) {
            // XML arguments are placed first, so a command-line option processed later overwrites
            // the same option from the XML. For example, -port in both uses the command-line
            // value.
            args = OsdcCommon.joinStringArrays(argsXml.getArgsArray(), args);
        }

        java.util.Properties systemProperties = System.getProperties();

        int i = 0;
        // Options that take a value match only when a value follows. A trailing "-port" therefore
        // falls through to the unknown-option error. i stays in scope and is reused when argsXml
        // is logged.
        for (; i < args.length; i++) {
            String arg = args[i];
            String val = null, val2 = null;
            if (i < args.length - 1) {
                val = args[i + 1];
            }

            if (i < args.length - 2) {
                val2 = args[i + 2];
            }
            if (arg.equals("-mp") && val != null) {
                try {
                    maxProcesses = Integer.parseInt(val);
                    i++;
                } catch (NumberFormatException ex) {
                    System.out.println("error: couldn't parse maximum process number");
                    return 1;
                }
            } else if (arg.equals("-mc") && val != null) {
                try {
                    maxConnections = Integer.parseInt(val);
                    i++;
                } catch (NumberFormatException ex) {
                    System.out.println("error: couldn't parse maximum connection number");
                    return 1;
                }
            } else if (arg.equals("-help")) {
                usage();
                return 0;
            } else if (arg.equals("-version")) {
                // This flag is acted on only after the license header pass, and it returns 0
                // before the logger is checked or a socket is opened.
                PrintVersionAndLicense = true;
            } else if (arg.equals("-port") && val != null) {
                try {
                    port = Integer.parseInt(val);
                    i++;
                } catch (NumberFormatException ex) {
                    System.out.println("error: couldn't parse port number");
                    return 1;
                }
            } else if (arg.equals("-password") && val != null) {
                password = val;
                i++;
            } else if (arg.equals("-tmp-dir") && val != null) {
                rootTmpDir = val;
                java.io.File f = new java.io.File(rootTmpDir);
                if (!f.exists()) {
                    System.out.println("error: temporary directory doesn't exist");
                    return 1;
                }
                i++;
            } else if (arg.equals("-timeout") && val != null) {
                try {
                    timeout = Integer.parseInt(val);
                    i++;
                } catch (NumberFormatException ex) {
                    System.out.println("error: couldn't parse timeout");
                    return 1;
                }
            } else if (arg.equals("-heart-beat-time")) {
                try {
                    heartBeatTime = Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    System.out.println("error: couldn't parse heart beat time");
                    return 1;
                }
                if (heartBeatTime <= 0) {
                    System.out.println("invalid heart beat time: " + heartBeatTime);
                    return 1;
                }
                i++;
            } else if (arg.equals("-resolve-client-hostname")) {
                resolveClientHostname = true;
            } else if (arg.equals("-osdc-exe") && val != null) {
                osdccmd = val;
                i++;
            } else if (arg.equals("-allow-status-command") && val != null) {
                try {
                    allowStatusCommandValue = Integer.parseInt(val);
                } catch (NumberFormatException ex) {
                    System.out.println("error: couldn't parse allow status command value");
                    return 1;
                }

                // 0, 1 and 2 map onto the two flags. Any other value ends startup with status 1.
                if (allowStatusCommandValue == 0) {
                    allowStatusCommand = false;
                    statusCommandNoMaxConnectionCheck = false;
                } else if (allowStatusCommandValue == 1) {
                    allowStatusCommand = true;
                    statusCommandNoMaxConnectionCheck = false;
                } else if (allowStatusCommandValue == 2) {
                    allowStatusCommand = true;
                    statusCommandNoMaxConnectionCheck = true;
                } else {
                    System.out.println("error: invalid value for allow status command: " + allowStatusCommandValue);
                    return 1;
                }
                i++;
            } else if (arg.equals("-ssl")) {
                useSsl = true;
            } else if (arg.equals("-disallow-different-client-os")) {
                disallowDifferentClientOs = true;
            } else if (arg.equals("-default-osdc-config")) {
                defaultOsdcConfig = val;
                i++;
            } else if (arg.equals("-override-osdc-config")) {
                overrideOsdcConfig = val;
                i++;
            } else if (arg.equals("-java-prop")) {
                if (val == null || val2 == null) {
                    System.out.println("error: need to supply Java property and value");
                    return 1;
                }
                // The property is set at once, so the -ssl keystore check further down sees a
                // javax.net.ssl.keyStore given this way.
                systemProperties.setProperty(val, val2);
                i += 2;
            } else {
                System.out.println("error: unknown option '" + arg + "'");
                return 1;
            }
        } // option processing

        EncryptedProperties encp = null;
        // this is if we want to require a separate .lic file
        boolean checkAutoLicense = true;
        // This first pass reads only the header. For type 3 it runs autoGenKey on the same file
        // before the full load further down.
        if (checkAutoLicense) {
            BufferedInputStream privKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                    .getResourceAsStream("license-priv.gpg"));

            BufferedInputStream autoPrivKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                    .getResourceAsStream("wilpriv.gpg"));

            BufferedInputStream autoPubKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                    .getResourceAsStream("wilpub.gpg"));

            String encPass = "<license-key-passphrase>";

            /**
             * the license file name
             */
            java.io.File licenseFile = null;
            // The installation directory is tried first, then the current working directory.
            if (jarDir != null) {
                licenseFile = new java.io.File(jarDir, LICENSE_FILE);
            }
            if (!licenseFile.exists()) {
                licenseFile = new java.io.File(LICENSE_FILE);
            }
            if (!licenseFile.exists()) {
                System.out.println("error:  couldn't find license file");
                return 1;
            }
            
            java.io.BufferedInputStream bis = null;
            try {
                bis = new java.io.BufferedInputStream(new java.io.FileInputStream(licenseFile));
            } catch(java.io.FileNotFoundException ex) {
                System.out.println("error: couldn't check license: " + ex);
                return 1;
            }

            byte[] buffer = new byte[2];
            try {
                int len = bis.read(buffer);
                if (len != 2) {
                    System.out.println("error: license file invalid length");
                    return 1;
                }
            } catch(java.io.IOException ex) {
                System.out.println("error: couldn't read license: " + ex);
                return 1;
            }

            // 10 is the same 0x0A marker that the license tool writes and checks.
            if (buffer[0] != 10) {
                System.out.println("error: check license: invalid license file");
                return 1;
            }
            
            try {
                bis.close();
            } catch(java.io.IOException ex) {
                System.out.println("error: couldn't close license file: " + ex);
                return 1;
            }

            // This is kept for the evaluation decision made after the full load.
            LicenseType = buffer[1];
            // generate the license if it's automatic
            if (LicenseType == 3) {
                // The server passes no license public key. Only the license private key and the
                // auto key pair are given.
                encp = new EncryptedProperties(null, privKey, autoPubKey, autoPrivKey, encPass.toCharArray());
                try {
                    encp.autoGenKey(licenseFile);
                } catch (FileNotFoundException ex) {
                    System.out.println("error: couldn't generate license: " + ex);
                    return 1;
                } catch (IOException ex) {
                    System.out.println("error: couldn't write to license: " + ex);
                    return 1;
                }
            }
            // set evaluation if it's an evaluation or automatic
            if (buffer[1] != 1) {
                EvaluationMode = true;
            }
        
            try {
                privKey.close();
                autoPrivKey.close();
                autoPubKey.close();
            } catch(IOException ex) {
                System.out.println("error: couldn't close license resources: " + ex);
                return 1;
            }
        }

        // This runs after the header pass, so any autoGenKey step for a type 3 file has already
        // happened.
        if (PrintVersionAndLicense) {
            System.out.println("xds version: 1.0MR2 (965:981M) 2021-12-21 17:53 JST");
            System.out.println(Version.getCopyright());

            System.out.println("");

            BufferedInputStream privKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                    .getResourceAsStream("license-priv.gpg"));

            BufferedInputStream autoPrivKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                    .getResourceAsStream("wilpriv.gpg"));

            BufferedInputStream autoPubKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                    .getResourceAsStream("wilpub.gpg"));

            String encPass = "<license-key-passphrase>";

            /**
             * the license file name
             */
            java.io.File licenseFile = null;
            if (jarDir != null) {
                licenseFile = new java.io.File(jarDir, LICENSE_FILE);
            }
            if (!licenseFile.exists()) {
                licenseFile = new java.io.File(LICENSE_FILE);
            }

            java.io.BufferedInputStream licenseStream = null;
            try {
                licenseStream = new java.io.BufferedInputStream(new java.io.FileInputStream(licenseFile));
            } catch (java.io.FileNotFoundException ex) {
                System.out.println("error: couldn't find license file");
                return 1;
            }

            encp = new EncryptedProperties(null, privKey, autoPubKey, autoPrivKey, encPass.toCharArray());

            try {
                encp.load(licenseStream);
            } catch(Exception ex) {
                System.out.println("exception loading license file: " + ex);
                return 1;
            }

            printLicenseInfo(encp);

            try {
                privKey.close();
                autoPrivKey.close();
                autoPubKey.close();
            } catch(IOException ex) {
                System.out.println("error: couldn't close version license resources: " + ex);
                return 1;
            }

            return 0;
        }

        // The keystore may come from the JVM command line or from -java-prop.
        if (useSsl) {
            String val = systemProperties.getProperty("javax.net.ssl.keyStore");
            if (val == null || val.isEmpty()) {
                System.out.println("error: ssl option enabled but javax.net.ssl.keyStore is not set with location of certificate");
                return 1;
            }
        }

        // CHECK THE LOGGER
        org.apache.logging.log4j.core.LoggerContext lContext = org.apache.logging.log4j.core.LoggerContext.getContext();
        org.apache.logging.log4j.core.config.Configuration conf = lContext.getConfiguration();
        java.util.Map<String, org.apache.logging.log4j.core.Appender> mapAppender = conf.getAppenders();

        // check if we have a logger
        if (mapAppender.isEmpty()) {
            //no logger configuration
            System.err.println("error initializing logger, no appenders found, please check log4J2.xml");
            return 1;
        }

        // The shutdown hook is registered only after the options and license have passed.
        shutdownThread = new OsdcShutdownServerThread(log);
        Runtime.getRuntime().addShutdownHook(shutdownThread);

        log.info("---------------------");
        log.info("server started: " + statusStartDate);
        log.info("xds version: 1.0MR2 (965:981M) 2021-12-21 17:53 JST");
        log.info(Version.getCopyright());
        log.info("os: " + System.getProperty("os.name") + ", version: " + System.getProperty("os.version") + ", arch: " + System.getProperty("os.arch"));

        if (jarDir == null) {
            log.warn("couldn't get location of .jar file");
        } else {
            log.info("jar file directory: " + jarDir.getAbsolutePath());
        }

        BufferedInputStream privKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                .getResourceAsStream("license-priv.gpg"));

        BufferedInputStream autoPrivKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                .getResourceAsStream("wilpriv.gpg"));

        BufferedInputStream autoPubKey = new BufferedInputStream(OsdcXdsServer.class.getClassLoader()
                .getResourceAsStream("wilpub.gpg"));

        String encPass = "<license-key-passphrase>";

        /**
         * the license file name
         */
        java.io.File licenseFile = null;
        if (jarDir != null) {
            licenseFile = new java.io.File(jarDir, LICENSE_FILE); 
        }
        if (!licenseFile.exists()) {
            log.info("license file not in installation directory, trying current working directory");
            licenseFile = new java.io.File(LICENSE_FILE); 
        }

        java.io.BufferedInputStream licenseStream = null;
        try {
            licenseStream = new java.io.BufferedInputStream(new java.io.FileInputStream(licenseFile));
        } catch (java.io.FileNotFoundException ex) {
            log.error("couldn't find license file");
            return 1;
        }

        encp = new EncryptedProperties(null, privKey, autoPubKey, autoPrivKey, encPass.toCharArray());
        boolean DeveloperMode = false;
        String osdcSerial = "";
        try {
            encp.load(licenseStream);

            // A developer or perpetual value of exactly "true" skips all date checks and the
            // osdc-serial check decision below. logLicenseInfo is not called in this branch.
            if (!needCheckExpire(encp, "developer", "perpetual")) { // DEVELOPER MODE SETTINGS
                if (isModeTrue(encp, "developer")) {
                    DeveloperMode = true;
                    log.info("DEVELOPER MODE");
                } else if (isModeTrue(encp, "perpetual")) {
                    log.info("This license is Perpetual License.");
                }
            } else { // not DEVELOPER MODE
                logLicenseInfo(encp);
                // Evaluation rules apply when evaluation is "true" or when the header type is
                // anything other than 1. These licenses are checked against the current clock,
                // while full licenses are checked against the build time.
                if (isModeTrue(encp, "evaluation") || LicenseType != 1) {

                    boolean validDate = false;

                    EvaluationMode = true;
                    log.info("EVALUATION MODE");

                    validDate = checkEvalLicenseDate(encp);

                    if (!validDate) {
                        log.error("License has expired:");
                        String d = encp.getProperty("end-date");
                        log.error(d);
                        return 1;
                    }
                } else { // full version of XDS-OSDC, no evaluation tag in the license
                    boolean validDate = false;

                    validDate = checkFullVersionLicenseDate(encp);

                    if (!validDate) {
                        log.error("Full license has expired:");
                        String d = encp.getProperty("end-date");
                        log.error(d);
                        return 1;
                    }
                }
            }
        } catch (Exception ex) {
            log.error("exception parsing license file: " + ex);
            return 1;
        }

        try {
            privKey.close();
            autoPrivKey.close();
            autoPubKey.close();
        } catch(java.io.IOException ex) {
            System.out.println("error: couldn't close last license resources: " + ex);
            return 1;
        }

        if (argsXml != null) {
            for (i = 0; i < argsXml.args.size(); i++) {
                log.debug("argsXml: '" + argsXml.args.get(i) + "'");
            }
        }

        // A negative value becomes 2. A value of 0 means no semaphore and no limit on formatter
        // processes.
        if (maxProcesses < 0) {
            log.warn("invalid number of maximum OSDC processes (" + maxProcesses + ") setting to 2");
            maxProcesses = 2;
        }

        if (maxProcesses == 0) {
            formatterSemaphore = null;
        } else {
            formatterSemaphore = new java.util.concurrent.Semaphore(maxProcesses);
        }

        if (rootTmpDir == null) {
            // use the default temporary directory
            String osTmpDir = System.getProperty("java.io.tmpdir");
            // On Windows, "\\tmp" is used instead of java.io.tmpdir, which resolves against the
            // root of the current drive.
            if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                rootTmpDir = "\\tmp";
            } else {
                rootTmpDir = osTmpDir;
            }
        }

        // print current status of command line options:
        log.info("allow status command: " + allowStatusCommandValue);
        log.info("ssl: " + useSsl);
        if (disallowDifferentClientOs) {
            log.info("option: disallow clients with different OS");
        }

        String osdcCheckCmd = "";
        if (osdccmd != null && !osdccmd.isEmpty()) {
            osdcCheckCmd = osdccmd;
        } else {
            osdcCheckCmd = "SBCCmd";
        }

        try {
            // The checks below read OsdcFormatterCheck's static fields after this call.
            OsdcFormatterCheck.getVersion(osdcCheckCmd, log);
        } catch(CommonException ex) {
            log.error("error occured during license check");
            log.error(ex);
            return 1;
        }

        if (OsdcFormatterCheck.majorVersion < 0 || OsdcFormatterCheck.minorVersion < 0) {
            log.error("couldn't determine OSDC version");
            return 1;

        }

        log.info("OSDC version: " + OsdcFormatterCheck.majorVersion + "." + OsdcFormatterCheck.minorVersion +
                " " + OsdcFormatterCheck.revisionString);

        // minorVersion is already known to be non-negative here, so this rejects only major
        // versions below 6.
        if (OsdcFormatterCheck.majorVersion <= 6 && (OsdcFormatterCheck.majorVersion != 6 || OsdcFormatterCheck.minorVersion < 0)) {
            log.error("OSDC version 6.0 or greater needed");
            return 1;
        }
        
        // OSDC evaluation also forces evaluation mode here. That means one connection at a time,
        // -eval on every run, and no serial comparison.
        if (OsdcFormatterCheck.evaluation) {
            log.info("evaluation version of OSDC");
            EvaluationMode = true;
        }

        // Check a valid OSDC license with our XDS license
        osdcSerial = encp.getProperty("osdc-serial");
        // The serial has to equal the OSDC serial exactly, with case counted.
        if (!DeveloperMode && !EvaluationMode) {
            if (osdcSerial == null || osdcSerial.isEmpty()) {
                log.error("license file missing OSDC serial");
                return 1;
            }

            // check if the serials are the same
            if (!osdcSerial.equals(OsdcFormatterCheck.serial)) {
                log.error("license file doesn't correspond to OSDC license");
                return 1;
            }
        }

        try {
            serverSocket = new MServerSocket(port, useSsl);
        } catch(java.io.IOException ex) {
            log.error("couldn't create server socket: " + ex);
            return 1;
        }

        log.info("running on port: " + port);
        if (!password.equals("")) {
            log.info("server requires password from clients");
        }

        if (timeout < 0) {
            log.warn("timeout is less than 0, ignoring");
            timeout = 0;
        }

        log.info("timeout: " + timeout);

        log.info("waiting for connections...");

        while (true) {
            try {
                MSocket clientSocket = serverSocket.accept();

                // Only this accept loop writes this counter, and handleStatus reads it.
                statusNumberOfClientsConnected++;

                OsdcXdsServer thread = new OsdcXdsServer();
                thread.clientSocket = clientSocket;
                thread.start();

            } catch (java.io.IOException ex) {
                // a missing SSL certificate or key stops the server
                String noCertMsg = "javax.net.ssl.SSLException: No available certificate or key corresponds to the SSL cipher suites which are enabled.";
                // This matches the full exception text. Any other accept failure is logged and the
                // loop keeps accepting.
                if (ex.toString().equals(noCertMsg)) {
                    log.error(noCertMsg);
                    return 1;
                }
                log.info("couldn't accept client socket: " + ex);
            }
        }
    } // mainServer()

    @Override
    public void run() {
        try {
            // The count goes up before any handshake, so the limit check in
            // processClientConnection counts this connection too. The finally block below always
            // brings it back down.
            clientConnectionsAtomic.incrementAndGet();
            processClientConnection();
        } catch(Exception ex) {
            log.info("exception in client thread " + ex);

            String msg = ex.getMessage();
            String stackTrace = OsdcCommon.stackTraceToString(ex);
            log.info(stackTrace);
            try {
                // Socket timeouts send only the message to the client. Every other exception sends
                // the full stack trace.
                if (!(ex instanceof java.net.SocketTimeoutException)) {
                    msg = stackTrace;
                }

                if (outSocket != null) {
                    OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SERVER_EXCEPTION);
                    OsdcCommon.streamWriteString(outSocket, msg);
                    outSocket.close();
                }
            } catch (java.io.IOException ex2) {
                // don't display the error, since the socket has probably
                // just been closed
                log.debug("couldn't send client exception message, socket closed");
            }
        } finally {
            try {
                clientSocket.close();
            } catch(java.io.IOException ex) {
                log.info("exception closing client socket: " + clientSocket);
            }

            // The heartbeat thread is stopped before the temporary files are deleted.
            if (waitForPdfHeartbeatThread != null) {
                // stop thread sending
                waitForPdfHeartbeatThread.endThread = true;
                try {
                    waitForPdfHeartbeatThread.join();
                }  catch (InterruptedException ex2) {
                    log.warn("output heartbeat thread interrupted", ex2);
                }
            }

            // a file whose transfer failed is still open
            if (fout != null) {
                try {
                    fout.close();
                } catch(java.io.IOException ex) {
                    log.info("exception closing file stream: " + ex);
                }
            }

            // delete temp files
            if (inputFile != null) {
                // Only the last input file is named here. Earlier inputs and the config file live
                // under tmpInputDir and go with the recursive delete.
                inputFile.delete();
            }
            if (formatterConfigFile != null) {
                formatterConfigFile.delete();
            }

            if (tmpInputDir != null) {
                try {
                    OsdcCommon.deleteRecursive(tmpInputDir);
                    // remove the shutdown delete thread hook
                    Runtime.getRuntime().removeShutdownHook(deleteTmpInputDirThread);
                } catch(java.io.IOException ex) {
                    log.warn("failed to delete temporary directory: " + tmpInputDir);
                }
            }

            // delete output directory
           if (tmpOutputDir != null) {
                try {
                    OsdcCommon.deleteRecursive(tmpOutputDir);
                    // remove the shutdown delete thread hook
                    Runtime.getRuntime().removeShutdownHook(deleteTmpOutputDirThread);
                } catch(java.io.IOException ex) {
                    log.warn("failed to delete output directory: " + tmpOutputDir);
                }
            }


            log.debug("client done");

            clientConnectionsAtomic.decrementAndGet();
        }
    }

    /**
     * Handles a client status request.
     */
    void handleStatus() throws Exception {
        // handle a status command
        String cp = OsdcCommon.streamReadString(inSocket);
        // The status password is always read first, so the stream stays in step. A null or empty
        // server password accepts any string.
        if (password == null || password.equals("") || cp.equals(password)) {
            log.info("sending status to client");
            OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SENDING_STATUS); // write the status header
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version='1.0' encoding='utf-8'?>\n");
            sb.append("<xds-server-status>\n");

            sb.append("<start-time>" + statusStartDate + "</start-time>\n");
            sb.append("<start-time-milliseconds>" + statusStartMillis + "</start-time-milliseconds>\n");
            sb.append("<current-time>" + (new java.util.Date()) + "</current-time>\n");
            sb.append("<current-time-milliseconds>" + System.currentTimeMillis() + "</current-time-milliseconds>\n");
            sb.append("<total-jobs-processed>" + statusNumberOfJobsProcessedAtomic.get() + "</total-jobs-processed>\n");
            sb.append("<total-clients-connected>" + statusNumberOfClientsConnected + "</total-clients-connected>\n");
            sb.append("<current-connections>" + clientConnectionsAtomic.get() + "</current-connections>\n");

            sb.append("<current-OSDC-processes>" + formatterProcesses.size() + "</current-OSDC-processes>\n");

            sb.append("</xds-server-status>\n");

            OsdcCommon.streamWriteString(outSocket, sb.toString());

        } else {
            log.info("invalid password for status request");
            OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_INVALID_PASSWORD);
            return;
        }
    } // handleStatus()

    /**
     * Process a client connection, running a formatter based on the arguments,
     * sending output files, and disconnecting.
     */
    void processClientConnection() throws Exception {
        // Returning here still runs run's finally block, which closes the socket.
        InetSocketAddress addr = clientSocket.getRemoteSocketAddress();
        if (addr == null) {
            log.warn("invalid client remote socket address");
            return;
        }

        log.info("processing client connection from: " + addr.getAddress() + " " + addr.getPort());

        if (resolveClientHostname) {
            log.info("client hostname: " + addr.getHostName());
        }

        // The timeout applies to every read on this socket, including the wait between commands. 0
        // means no timeout.
        clientSocket.setSoTimeout(timeout);
        inSocket = clientSocket.getInputStream();
        outSocket = clientSocket.getOutputStream();
        // Handshake order: protocol long, greeting long, max-connections reply, then either the
        // status exchange or the server hello.
        clientProtocol = OsdcCommon.streamReadLong(inSocket);

        if (clientProtocol != OsdcCommon.PROTOCOL) {
            OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_INVALID_PROTOCOL); // server status: invalid client protocol
            log.info("invalid client protocol (" + clientProtocol + ") , rejecting");
            return;
        }

        OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_VALID_PROTOCOL); // server status: valid client protocol

        long chello = OsdcCommon.streamReadLong(inSocket);
        if (chello == OsdcCommon.CMD_CLIENT_WANT_STATUS) {
            if (!allowStatusCommand) {
                OsdcCommon.streamReadString(inSocket); // the status password; left unread, closing resets the connection
                OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SERVER_NOT_MAX_CONNECTIONS); // server status: valid client greeting
                OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_STATUS_COMMAND_NOT_ALLOWED); // server status: can't allow status request
                log.info("rejecting status command");
                return;
            }

            if (statusCommandNoMaxConnectionCheck) {
                // CMD_STATUS_COMMAND_ALLOWED says that we can do status calculations
                OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SERVER_NOT_MAX_CONNECTIONS); // server status: valid client greeting
                OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_STATUS_COMMAND_ALLOWED); // server status: can process status request

                // handle the status request here
                handleStatus();

                return;
            }
            // else we continue on with the processing (which could reject the status request because of
            // the number of allowed connections, or we can allow the status request
        } else if (chello != OsdcCommon.CMD_CLIENT_HELLO) {
            log.info("client didn't send correct greeting: (" + chello + "), rejecting");
            return;
        }

        // CHECK THE NUMBER OF CONNECTIONS

        log.info("connections: " + clientConnectionsAtomic.get());

        // Evaluation mode forces the limit to 1 and overrides -mc. The counter already includes
        // this connection, so a second concurrent client sees 2 > 1 and is rejected.
        int mc = maxConnections;
        if (EvaluationMode) {
            mc = 1;
        }

        if (mc != 0 && clientConnectionsAtomic.get() > mc) {
            log.info("rejecting client:  maximum allowed connections");
            OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SERVER_REJECT_MAX_CONNECTIONS); // server status: invalid client greeting -
                                                       // typically means maximum sequential
                                                       // connections
            clientSocket.close();
            return;
        } else {
            OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SERVER_NOT_MAX_CONNECTIONS); // server status: accepted connection
        }

        if (chello == OsdcCommon.CMD_CLIENT_WANT_STATUS) {
            OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_STATUS_COMMAND_ALLOWED); // server will process status request

            // sent status to the client
            handleStatus();

            return;
        }

        // GREET THE CLIENT
        log.debug("greeting client...");

        // The server hello is followed by the OS name, the protocol and a "true"/"false" password
        // flag. Then comes the client password if one is needed, and then the client OS name.
        OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SERVER_HELLO); // server status: trying to authenticate

        // send the server operating system name
        OsdcCommon.streamWriteString(outSocket, System.getProperty("os.name"));
        // send protocol
        OsdcCommon.streamWriteLong(outSocket, OsdcCommon.PROTOCOL);

        // tell client whether a password is needed or not
        OsdcCommon.streamWriteString(outSocket, !password.equals("") ? "true" : "false");

        if (!password.equals("")) {
            String p = "";
            try {
                p = OsdcCommon.streamReadString(inSocket);
            } catch(java.io.IOException ex) {
                log.info("client disconnected without sending a password");
                return;
             }
            if (!p.equals(password)) {

                OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_INVALID_PASSWORD);
                log.info("client used invalid password");
                return;
            }
            log.info("client sent valid password");
        }

        clientOSName = OsdcCommon.streamReadString(inSocket);
        log.debug("client os: " + clientOSName);
        log.debug("client protocol: " + clientProtocol);

        // check for client OS.  Are we checking only windows to windows or unix to unix?
        if (disallowDifferentClientOs
                && clientOSName.toLowerCase().contains("windows") != ourOS.contains("windows")) {
            OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_INVALID_OS); // this is an invalid client operating system
            log.info("invalid client operating system, rejecting");
            return;
        }

        OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_HANDSHAKE_OK); // valid client operating system

        String inputName = null;  // possibly relative path name, with '/' for a separator character

        // create a temporary directory for the input.  We set up the shutdown
        // handler so that the directory is deleted if the user quits the
        // program in the middle of a client connection.
        try {
            // Temporary directories are created only after the handshake passes. Each has its own
            // shutdown hook, removed in run's finally after deletion.
            tmpInputDir = OsdcCommon.createTempDir(rootTmpDir);
        } catch(java.io.IOException ex) {
            log.error("couldn't create temp input dir in " + rootTmpDir);
            throw ex;
        }
        deleteTmpInputDirThread = new DeleteDirThread(tmpInputDir);
        Runtime.getRuntime().addShutdownHook(deleteTmpInputDirThread);

        log.debug("temporary input directory: " + tmpInputDir.getAbsolutePath());

        // create the output directory.  We set up the shutdown
        // handler so that the directory is deleted if the user quits the
        // program in the middle of a client connection.
        try {
            tmpOutputDir = OsdcCommon.createTempDir(rootTmpDir);
        } catch(java.io.IOException ex) {
            log.error("couldn't create output dir in " + rootTmpDir);
            throw ex;
        }

        deleteTmpOutputDirThread = new DeleteDirThread(tmpOutputDir);
        Runtime.getRuntime().addShutdownHook(deleteTmpOutputDirThread);

        log.debug("output directory: " + tmpOutputDir.getAbsolutePath());


        long cmd, fileLength;
        int r;

        byte buffer[] = new byte[4192];
        log.debug("process client commands");

        // Arguments, input files and config files may arrive in any order and any number before
        // CMD_DONE. A command value that matches none of these is ignored, and the next long is
        // read.
        while (true) {
            cmd = OsdcCommon.streamReadLong(inSocket);
            if (cmd == OsdcCommon.CMD_DONE) { // OSDC xds run command


                // build the command
                java.util.ArrayList<String> cmdArrayList = new java.util.ArrayList<String>();

                if (osdccmd != null && !osdccmd.isEmpty()) {
                    cmdArrayList.add(osdccmd);
                } else {
                    cmdArrayList.add("SBCCmd");
                }

                String a;
                String outputFileName;

                // add in the server-configured OSDC config
                if (defaultOsdcConfig != null && !defaultOsdcConfig.isEmpty()) {
                    cmdArrayList.add("-i");
                    cmdArrayList.add(defaultOsdcConfig);
                }

                int cssCount = 0;

                for (int i = 0; i < formatterArgs.size(); i++) {
                    a = formatterArgs.get(i);
                    if (a.equals("-i")) {
                        cmdArrayList.add(a);

                        if (formatterConfigFile != null) { // config file
                            cmdArrayList.add(formatterConfigFile.getAbsolutePath());
                        }
                        continue;
                    }

                    if (a.equals("-d")) {
                        cmdArrayList.add(a);

                        if (inputFile != null) {
                            cmdArrayList.add(inputFile.getAbsolutePath());
                        }
                        continue;
                    }

                    if (a.equals("-o")) {
                        cmdArrayList.add(a);

                        // get the output file and convert it to the server
                        // temporary directory
                        outputFileName = formatterArgs.get(i + 1);
                        i++;

                        log.debug("output client file name: " + outputFileName);

                        outputFileName = OsdcCommon.convertDrivePrefix(outputFileName);
                        // if the server is a Unix machine and the client is a
                        // Windows machine, convert Windows paths
                        if (!ourOS.contains("window") && clientOSName.toLowerCase().contains("windows")) {
                            outputFileName = OsdcCommon.convertWindowsPathsToUnix(outputFileName);
                        }

                        // Only the file name part is kept below. For example, "out/dir/a.pdf" is
                        // written as tmpOutputDir/a.pdf.
                        outputFileNameOrig = outputFileName;

                        // get the name of the file without parent directories
                        outputFile = new java.io.File(tmpOutputDir, new java.io.File(outputFileName).getName());

                        log.debug("output file: " + outputFile.getAbsolutePath());

                        // A name such as ".." survives getName and points above tmpOutputDir, so
                        // it is rejected here.
                        if (!OsdcCommon.isBelowDirectory(outputFile, tmpOutputDir)) {
                            outputFile = null;
                            throw new ServerException("output file is outside of temporary output directory");
                        }

                        if (outputFile != null) {
                            cmdArrayList.add(outputFile.getAbsolutePath());
                        }

                        continue;
                    }

                    // for -svgicp we have to create the directory specified by the option
                    if (a.equals("-svgicp")) {
                        a = formatterArgs.get(i + 1);
                        i++;

                        log.debug("svg image directory: " + a);

                        // absolute paths could refer to any file on the server, so exclude it
                        if (clientOSName.toLowerCase().contains("windows")) {
                            // Windows absolute paths are found by a drive colon at index 1, as in
                            // "C:\x". Unix absolute paths are found by a leading '/'.
                            if (a.length() > 2 && a.charAt(1) == ':') {
                                throw new ServerException("-svgicp option can't be absolute path");
                            }
                        } else {
                            // unix
                            if (a.length() > 1 && a.charAt(0) == '/') {
                                throw new ServerException("-svgicp option can't be absolute path");
                            }
                        }

                        // if the server is a Unix machine and the client is a
                        // Windows machine, convert Windows paths
                        if (!ourOS.contains("windows") && clientOSName.toLowerCase().contains("windows")) {
                            a = OsdcCommon.convertWindowsPathsToUnix(a);
                        }

                        java.io.File imagesDir = new java.io.File(tmpOutputDir, a);
                        if (!OsdcCommon.isBelowDirectory(imagesDir, tmpOutputDir)) {
                            imagesDir = null;
                            throw new ServerException("-svgicp directory must be in a directory below the output files");
                        }

                        imagesDir.mkdirs();

                        cmdArrayList.add("-svgicp");
                        cmdArrayList.add(a);

                        continue;
                    }

                    // These client options are dropped from the formatter command.
                    if (a.equals("-stderr") || a.equals("-stdout")
                        || a.equals("-pgbar") || a.equals("-v")) {
                        continue;
                    }

                    cmdArrayList.add(a);
                }

                if (overrideOsdcConfig != null && !overrideOsdcConfig.isEmpty()) {
                    cmdArrayList.add("-i");
                    cmdArrayList.add(overrideOsdcConfig);
                } else {
                    // always add the override-config.xml file in case the
                    // user doesn't specify it
                    cmdArrayList.add("-i");

                    // When no -override-osdc-config is given, override-config.xml in the
                    // installation directory is used. Otherwise the bare name is passed.
                    if (jarDir != null) {
                        java.io.File f = new java.io.File(jarDir, "override-config.xml");
                        if (f.exists()) {
                           cmdArrayList.add(f.getAbsolutePath());
                        } else {
                            cmdArrayList.add("override-config.xml");
                        }
                    } else {
                        // we couldn't get the jar directory
                         cmdArrayList.add("override-config.xml");
                    }
                }

                // Set up the heartbeat thread and run the program in a separate thread.
                waitForPdfHeartbeatThread = new OutputHeartbeatThread(outSocket);
                // The heartbeat starts before the semaphore is acquired, so a client waiting for a
                // free formatter slot keeps receiving heartbeats.
                waitForPdfHeartbeatThread.start(); // has a while loop

                // block if we are limiting the number of formatter processes
                if (formatterSemaphore != null) {
                    // acquire is outside the try block, so the release in finally pairs only with
                    // a permit that was actually acquired.
                    formatterSemaphore.acquire();
                }
                Exec exec = null;
                Exception exception = null;
                try {
                    waitForPdfHeartbeatThread.runningFormatter = true;

                    String[] cmdArray = cmdArrayList.toArray(new String[cmdArrayList.size()]);

                    log.debug("exec: " + Arrays.toString(cmdArray));

                    // -eval is appended after the command was logged, so the log line does not
                    // show it. It comes last, after the override config.
                    if (EvaluationMode) {
                        //adding to the list, will get copied into array later
                        cmdArrayList.add("-eval");
                        cmdArray = cmdArrayList.toArray(new String[cmdArrayList.size()]);
                    }

                    exec = new Exec(cmdArray);
                    // add the process to the list so the status can display it
                    formatterProcesses.add(exec.process);
                    waitForPdfHeartbeatThread.exec = exec;

                    exec.waitFor();
                    log.debug("command return code: " + exec.returnValue);
                } catch (Exception ex) {
                    log.info("exception running formatter");
                    // hold onto the exception until the finally block has run
                    exception = ex;
                } finally {
                    if (formatterSemaphore != null) {
                        formatterSemaphore.release();
                    }

                    if (exec != null && exec.process != null) {
                        // remove the process so the status call shows only the running processes
                        formatterProcesses.remove(exec.process);
                    }

                    // The job count includes runs that threw an exception.
                    statusNumberOfJobsProcessedAtomic.incrementAndGet();
                }

                // rethrow the exception once the finally block has run
                if (exception != null) {
                    throw exception;
                }

                // stop sending heartbeat packets
                waitForPdfHeartbeatThread.endThread = true;

                waitForPdfHeartbeatThread.join();

                if (waitForPdfHeartbeatThread.exception != null) {
                    // throw the error that's stored in the heartbeat thread
                    throw waitForPdfHeartbeatThread.exception;
                }

                // Result order: CMD_EXIT_CODE, the return value, one CMD_ERROR_STRING packet per
                // formatter line, output files when the code is 0, and then CMD_DONE.
                OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_EXIT_CODE); // send client run command status

                OsdcCommon.streamWriteLong(outSocket, exec.returnValue);

                if (exec != null && exec.strings != null) {
                    for (String line : exec.strings) {
                        OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_ERROR_STRING); // formatter message
                        // The length sent is the UTF-8 byte count, not the character count. For
                        // example, "é" is sent as length 2.
                        byte bytes[] = line.getBytes("UTF-8");
                        OsdcCommon.streamWriteLong(outSocket, bytes.length);
                        outSocket.write(bytes);
                    }
                }


                // send the client the output if the return code is 0
                if (exec != null && exec.returnValue == 0) {
                    log.debug("sending client the output");
                    sendOutputFiles(tmpOutputDir, null);
                    log.debug("sent client the output");
                }

                // tell the client there's no more data
                log.info("output sent");
                OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_DONE); // end of data
                outSocket.flush();

                // disconnect after sending output
                clientSocket.close();

                return;
            }

            if (cmd == OsdcCommon.CMD_SEND_INPUT_FILE) {
                // file name relative to the formatter temporary input directory
                inputName = OsdcCommon.streamReadString(inSocket);

                log.debug("input name: " + inputName);

                // file size
                fileLength = OsdcCommon.streamReadLong(inSocket);

                // The drive prefix and separators are converted before the inside-directory check,
                // so the check sees the final path.
                inputName = OsdcCommon.convertDrivePrefix(inputName);
                // if the server is a Unix machine and the client is a Windows machine,
                // convert Windows paths
                if (!ourOS.contains("windows") && clientOSName.toLowerCase().contains("windows")) {
                    inputName = OsdcCommon.convertWindowsPathsToUnix(inputName);
                }

                inputFile = new java.io.File(tmpInputDir, inputName);

                log.debug("input file: " + inputFile.getAbsolutePath());

                if (!OsdcCommon.isBelowDirectory(inputFile, tmpInputDir)) {
                    inputFile = null; // we have to reset this so it isn't automatically deleted when the client is done
                    throw new ServerException("input file outside of tmp dir: " + inputName);
                }

                // Parent directories are created because the name may include subdirectories.
                inputFile.getParentFile().mkdirs();
                fout = new java.io.FileOutputStream(inputFile);

                log.debug("created input file stream");

                long count = 0;

                // Reads never go past fileLength, so the next command long stays aligned. A
                // 10000-byte file is read as 4192 + 4192 + 1616. A zero-length file asks for 0
                // bytes, gets 0, and stops at once.
                while (true) {
                    // read the file, ensuring that we aren't reading past the end of the file
                    int readLength = buffer.length;
                    long bytesLeft = fileLength - count;
                    if (bytesLeft < buffer.length) {
                        readLength = (int) bytesLeft; // safe to convert since bytesLeft < buffer.length
                    }
                    r = inSocket.read(buffer, 0, readLength);

                    // If the stream ends early, the partial file is kept and command processing
                    // goes on.
                    if (r == -1) {
                        log.info("stream closed early trying to get input file");
                        break;
                    }

                    count += r;
                    fout.write(buffer, 0, r);

                    if (count >= fileLength) {
                        log.debug("done reading input data");
                        break;
                    }
                }

                // fout stays set after close, and run's finally closes it again.
                fout.close();

                log.debug("got client input file");
                continue;
            }

            if (cmd == OsdcCommon.CMD_SEND_FORMATTER_CONFIG_FILE) {
                // file name relative to the formatter temporary input directory
                String fname = OsdcCommon.streamReadString(inSocket);

                fname = OsdcCommon.convertDrivePrefix(fname);
                // if the server is a Unix machine and the client is a
                // Windows machine, convert Windows paths
                if (!ourOS.contains("windows") && clientOSName.toLowerCase().contains("windows")) {
                    fname = OsdcCommon.convertWindowsPathsToUnix(fname);
                }

                // file size
                fileLength = OsdcCommon.streamReadLong(inSocket);

                // Config files are stored under tmpInputDir, under the same containment rule as
                // input files.
                formatterConfigFile = new java.io.File(tmpInputDir, fname);

                log.debug("OSDC config file: " + formatterConfigFile.getAbsolutePath());
                if (!OsdcCommon.isBelowDirectory(formatterConfigFile, tmpInputDir)) {
                    formatterConfigFile = null; // we have to reset this so it isn't automatically deleted when the client is done
                    throw new ServerException("OSDC configuration file outside of tmp dir: " + fname);
                }

                formatterConfigFile.getParentFile().mkdirs();
                fout = new java.io.FileOutputStream(formatterConfigFile);

                log.debug("created OSDC config file output stream");

                long count = 0;

                while (true) {
                    // read the file, ensuring that we aren't reading past the end of the file
                    int readLength = buffer.length;
                    long bytesLeft = fileLength - count;
                    if (bytesLeft < buffer.length) {
                        readLength = (int) bytesLeft; // safe to convert since bytesLeft < buffer.length
                    }
                    r = inSocket.read(buffer, 0, readLength);

                    if (r == -1) {
                        log.info("stream closed early trying to get OSDC config file");
                        break;
                    }

                    count += r;
                    fout.write(buffer, 0, r);

                    if (count >= fileLength) {
                        log.debug("done reading OSDC config data");
                        break;
                    }
                }

                fout.close();

                log.debug("got OSDC config file");
                continue;
            }

            // Arguments are only stored here. File paths in them are translated when CMD_DONE
            // arrives.
            if (cmd == OsdcCommon.CMD_ARG_LIST) { // formatter argument
                String arg = OsdcCommon.streamReadString(inSocket);

                // we save the arguments and put them in a command after we've
                // received all of them because we need to check files for
                // relative paths
                formatterArgs.add(arg);
                continue;
            }

        }
    } // processClientConnection()


    /**
     * Recursively send all of the output files from the formatter to the client.
     *
     * @param dir - starting directory (for the first call) or current directory
     * @param parentDir - path relative to dir that specifies the file or directory (to parent, doesn't include current directory)
     */
    void sendOutputFiles(java.io.File dir, String parentDir) throws Exception {
        // write out the files, starting from the server temporary output directory,
        // which is specified in tmpOutputDir.  We send the name without the
        // path to the temporary output directory so that the client doesn't have to process
        // it.  This way, if the -svgicp option is used the files will be in the path
        // that's specified after -svgicp
        byte[] buffer = new byte[4192];
        // Paths sent to the client always use '/' whatever the server OS, for example
        // "images/a.svg". The order of files follows listFiles, which has no defined order.
        java.io.File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isFile()) {
                log.debug("output file " + (i + 1)
                        + " : " + fileList[i].getAbsolutePath());
                java.io.FileInputStream fin = new java.io.FileInputStream(fileList[i]);
                try {
                    long fileLength = fileList[i].length();

                    // send the client the file
                    OsdcCommon.streamWriteLong(outSocket, OsdcCommon.CMD_SEND_OUTPUT_FILE);
                    // The length is sent before the content, so the client knows how many bytes
                    // belong to this file.
                    OsdcCommon.streamWriteLong(outSocket, fileLength);
                    if (parentDir == null) {
                        // there is no parent directory in the output file name received
                        // from the client, so just put the file name in the response
                        String fileName = fileList[i].getName();
                        OsdcCommon.streamWriteString(outSocket, fileName);
                    } else {
                        // we have a parent directory, so specify it with the file name
                        OsdcCommon.streamWriteString(outSocket, parentDir + "/" + fileList[i].getName());
                    }
                    int r;
                    while (true) {
                        r = fin.read(buffer);
                        if (r == -1) {
                            break;
                        }
                        outSocket.write(buffer, 0, r);
                    }
                    // we have to flush here since if we don't then the next packet
                    // header sometimes arrives before the last buffer is sent.
                    // flushing the buffer guarantees that the last buffer is the end
                    // of this packet
                    outSocket.flush();
                } finally {
                    fin.close();
                }
            } else {
                // a directory
                if (fileList[i].isDirectory()) {
                    // add to the client message the name of the current
                    // directory relative to the original temporary output directory
                    if (parentDir == null) {
                        sendOutputFiles(fileList[i], fileList[i].getName());
                    } else {
                        sendOutputFiles(fileList[i], parentDir + "/" + fileList[i].getName());
                    }
                }
            }
        }
    } // sendOutputFiles

    /**
     * Check if the license dates need to be checked for expiry
     * @param encp the license file
     * @param properties the checked values
     * @return false if any of the properties is "true", otherwise true
     */
    static boolean needCheckExpire(EncryptedProperties encp, String... properties) {
        // Returns false as soon as any named property is exactly "true". With no names given it
        // returns true.
        for (String checkingProperty : properties) {
            if (isModeTrue(encp, checkingProperty)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return true if the property is "true"
     * @param properties the license file
     * @param propertyToCheck the name of checked value
     * @return true if the property is "true"
     */
    static boolean isModeTrue(EncryptedProperties properties, String propertyToCheck) {
        String stateOfProperty = properties.getProperty(propertyToCheck);
        // The comparison is case-sensitive, so "TRUE" or " true" counts as false.
        if (stateOfProperty != null && stateOfProperty.equals("true")) {
            return true;
        }
        return false;
    }


} // class OsdcXdsServer
