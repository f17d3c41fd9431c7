/*
 * Thread that writes one heartbeat code to the stream every heartBeatTime, choosing the code by
 * runningFormatter. It stops cleanly when endThread is set, though only after the current sleep
 * ends. A write failure or an interrupt instead records the exception. Then, if exec holds a
 * process, the thread destroys it, drops it from formatterProcesses and interrupts its two flush
 * threads.
 */
package jp.co.zallelix.xds.osdc;

import java.io.IOException;
import java.io.OutputStream;

public class OutputHeartbeatThread extends Thread {

    /**
     * Set from another thread to end the loop; volatile, so the loop sees the change.
     */
    volatile boolean endThread = false;
    OutputStream os = null;
    Exception exception = null;

    boolean runningFormatter = false;

    Exec exec = null;

    OutputHeartbeatThread(OutputStream stream) {
        os = stream;
    }

    @Override
    public void run() {
        try {
            while (!endThread) {
                // waiting for the output while the formatter runs, else for a formatter slot
                if (runningFormatter) {
                    OsdcCommon.streamWriteLong(os, OsdcCommon.CMD_HEARTBEAT_SERVER_WAIT_FOR_OUTPUT);
                } else {
                    OsdcCommon.streamWriteLong(os, OsdcCommon.CMD_HEARTBEAT_SERVER_WAIT_FOR_FORMATTER_SLOT);
                }
                sleep(OsdcXdsServer.heartBeatTime);
            }
        } catch (IOException ex) {
            exception = ex;
        } catch (InterruptedException ex) {
            exception = ex;

        }

        // An interrupt counts as a failure too, so stopping the thread by interrupt kills the
        // formatter; setting endThread ends the loop without that.
        if(exception != null) {
            OsdcXdsServer.log.debug("heart beat thread exception: " + exception);

            if(exec != null) {
                if(exec.process != null) {
                    OsdcXdsServer.log.debug("killing Formatter process: " + exec.process);
                    exec.process.destroy();

                    OsdcXdsServer.formatterProcesses.remove(exec.process);

                    exec.inputFlush.interrupt();
                    exec.errorFlush.interrupt();
                }
            }

        }
    }

}
