/*
 * Starts an external command from an argument array and hands its stdout and stderr to two
 * InputStreamFlusher threads. waitFor must follow the constructor: it stores the exit code, joins
 * both threads, and then takes the stderr flusher's strings.
 */
package jp.co.zallelix.xds.osdc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class Exec {

    public int returnValue = 0;
    public ArrayList<String> strings = null;
    public Process process = null;
    public InputStreamFlusher inputFlush = null;
    public InputStreamFlusher errorFlush = null;

    public Exec(String[] args) throws IOException, InterruptedException {

        ProcessBuilder builder = new ProcessBuilder(args);
        process = builder.start();

        InputStream is = process.getInputStream();
        InputStream es = process.getErrorStream();

        inputFlush = new InputStreamFlusher(is);
        errorFlush = new InputStreamFlusher(es);

        inputFlush.start();
        errorFlush.start();
    }

    public void waitFor() throws InterruptedException {

        returnValue = process.waitFor();
        // Both joins finish before errorFlush.strings is read, so the flusher threads are done
        // with it when it is handed over.
        inputFlush.join();
        errorFlush.join();
        strings = errorFlush.strings;
    }
}
