/*
 * Level-filtered logger writing to two print streams: messages at WARN or above go to err, lower
 * ones to out, each prefixed with "xds: " and a level tag. With fakeFormatterErrors set, WARN,
 * ERROR and FATAL messages are instead written to err as fixed multi-line blocks.
 */
package jp.co.zallelix.xds.osdc;

import java.io.PrintStream;

public class OsdcClientLog {
    
    public static final int TRACE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;
    public static final int FATAL = 6;
    /**
     * Messages below this level are dropped; the default INFO hides trace and debug.
     */
    public int logLevel = INFO;
    public boolean fakeFormatterErrors = false;
    public PrintStream out;
    public PrintStream err;

    public OsdcClientLog(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    private void print(int level, String msg) {

        String prefix = "xds: ";

        // These blocks return before the logLevel check, so they print even when logLevel is above
        // the message's level.
        if (fakeFormatterErrors && (level >= ERROR)) {
            err.println("SBCCmd :FATAL: Error Level : 4");
            err.println("SBCCmd :FATAL: Error Code  : 6000000 (5B8D80)");
            err.println("SBCCmd :FATAL: " + msg);
            err.println("");
            err.println("SBCCmd :Formatting stopped by error");
            return;
        }

        if (fakeFormatterErrors && (level == WARN)) {
            err.println("SBCCmd :INFO: Error Level : 1");
            err.println("SBCCmd :INFO: Error Code : 7000000 (6ACFC0)");
            err.println("SBCCmd :INFO: " + msg);
            err.println("");
            return;
        }

        // TRACE, DEBUG and INFO get no tag beyond "xds: ".
        switch(level) {
            case TRACE:
                break;
            case DEBUG:
                break;
            case INFO:
                break;
            case WARN:
                prefix += "*WARNING* ";
                break;
            case ERROR:
                prefix += "*ERROR* ";
                break;
            case FATAL:
                prefix += "*FATAL* ";
                break;
        }

        // Example: with logLevel INFO, warn("disk full") prints "xds: *WARNING* disk full" to err,
        // and debug("x") prints nothing.
        if (level >= logLevel) {

            if (level >= WARN) {
                err.println(prefix + msg);
            }
            else {
                out.println(prefix + msg);
            }
        }
    }
    
    public void trace(String msg) {
        print(TRACE, msg);
    }
    
    public void debug(String msg) {
        print(DEBUG, msg);
    }
    
    public void info(String msg) {
        print(INFO, msg);
    }
    
    public void warn(String msg) {
        print(WARN, msg);
    }
    
    public void error(String msg) {
        print(ERROR, msg);
    }
    
    public void fatal(String msg) {
        print(FATAL, msg);
    }
}
