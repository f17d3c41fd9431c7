/*
 * Empty class with only a no-argument constructor and no state.
 */
package jp.co.zallelix.xds.osdc;

public class UnixProcess {

    public UnixProcess() {
    }

}
