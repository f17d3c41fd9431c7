/*
 * Thread that removes a directory tree in the background through OsdcCommon.deleteRecursive and
 * ignores any IOException; a null directory does nothing.
 */
package jp.co.zallelix.xds.osdc;

import java.io.File;
import java.io.IOException;

public class DeleteDirThread extends Thread {

    private File dir = null;

    DeleteDirThread(File deleteDir) {

        dir = deleteDir;
    }

    public void run() {

        if (dir != null) {

            try {
                OsdcCommon.deleteRecursive(dir);
            } catch (IOException e) {
            }
        }
    }
}
