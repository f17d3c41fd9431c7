/*
 * Watchdog thread that closes a socket once a time limit passes, unless another thread sets
 * endThread first. run checks the clock in a continuous loop. When the limit is exceeded it sets
 * timedOut, logs, and closes the socket so the thread using it stops waiting on it.
 */
package jp.co.zallelix.xds.osdc;

import java.io.IOException;

public class ClientWaitThread extends Thread {

    private long startTime = 0;
    private long timeOut = 0;
    private MSocket socket = null;
    private OsdcClientLog log = null;
    public volatile boolean endThread = false;
    public boolean timedOut = false;

    ClientWaitThread(MSocket socket, long timeOut, OsdcClientLog log) {
        this.socket = socket;
        this.timeOut = timeOut;
        this.log = log;
    }

    public void run() {
        // Timing starts when the thread runs, not when it is built. With timeOut 5000, the socket
        // is closed once more than 5000 ms have elapsed.
        startTime = System.currentTimeMillis();
        while (true) {
            if (endThread) {
                break;
            }
            long timeNow = System.currentTimeMillis();
            if ((timeNow - startTime) > timeOut) {
                this.timedOut = true;
                log.info("wait timeout hit");
                if (socket != null) {
                    log.debug("closing socket from wait timeout thread");
                    try {
                        socket.close();
                    } catch (IOException ex) {
                        log.debug("exception closing socket from wait timeout thread: " + ex);
                    }
                }
                break;
            }
        }
    }
}
