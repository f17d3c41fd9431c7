/*
 * Thread that deletes one file in the background; a null file does nothing, and the result of the
 * delete is not checked.
 */
package jp.co.zallelix.xds.osdc;

import java.io.File;

public class DeleteFileThread extends Thread {

    private File file = null;

    DeleteFileThread(File deleteFile) {

        file = deleteFile;
    }

    public void run() {

        if (file != null) {

            file.delete();
        }
    }
}
