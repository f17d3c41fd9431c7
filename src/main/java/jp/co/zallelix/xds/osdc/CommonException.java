/*
 * Checked exception that carries only a message string.
 */
package jp.co.zallelix.xds.osdc;

public class CommonException extends Exception {

    public CommonException(String str) {
        super(str);
    }
}
