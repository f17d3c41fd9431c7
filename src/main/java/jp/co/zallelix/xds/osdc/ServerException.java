/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package jp.co.zallelix.xds.osdc;

public class ServerException extends Exception {

    public ServerException(String str) {
        super(str);
    }

}
