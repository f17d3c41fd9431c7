/*
 * Listening socket that is either TLS, from the default SSLServerSocketFactory, or plain, chosen
 * once by the ssl flag. accept blocks until a connection arrives and wraps it in an MSocket with
 * the same flag.
 */
package jp.co.zallelix.xds.osdc;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

public class MServerSocket {

    private boolean ssl = false;
    public SSLServerSocket sslServerSocket = null;
    private ServerSocket serverSocket = null;

    /**
     * Only the socket matching ssl is created; the other field stays null for the object's life.
     */
    MServerSocket(int port, boolean ssl) throws IOException {

        this.ssl = ssl;
        if (ssl) {
            SSLServerSocketFactory sslserversocketfactory =
                (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
            sslServerSocket =
                (SSLServerSocket) sslserversocketfactory.createServerSocket(port);
        }
        else {
            serverSocket = new ServerSocket(port);
        }
    }

    public MSocket accept() throws IOException {

        SSLSocket sslSocket = null;
        Socket socket = null;

        if (this.ssl) {
            sslSocket = (SSLSocket) sslServerSocket.accept();
        }
        else {
            socket = serverSocket.accept();
        }

        // The unused side is passed as null, so the MSocket routes every call to the socket that
        // was accepted.
        MSocket m = new MSocket(this.ssl, sslSocket, socket);
        return(m);
    }
}
