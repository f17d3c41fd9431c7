package jp.co.zallelix.xds.osdc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads one stream of a child process line by line to its end and keeps every line in strings.
 */
class InputStreamFlusher extends Thread {

    /**
     * This thread fills strings. Read it only after join, as Exec.waitFor does.
     */
    public ArrayList<String> strings = new ArrayList<String>();
    private InputStream stream = null;

    InputStreamFlusher(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public void run() {
        // Bytes are decoded with the platform default charset.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                strings.add(line);
            }
        } catch (IOException ex) {
            // The stream was closed, for instance when the process was destroyed; the lines read
            // so far are kept.
        }
    }
}
