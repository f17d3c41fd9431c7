/*
 * Wraps either a TLS socket or a plain socket behind one interface, chosen by the ssl flag. Each
 * method dispatches on that flag to whichever socket matches. The one-argument constructor makes
 * an unconnected socket for connect. The three-argument one wraps a socket already accepted by
 * MServerSocket.
 */
package jp.co.zallelix.xds.osdc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MSocket {

    private SSLSocket sslSocket = null;
    private Socket socket = null;
    private boolean ssl = false;

    MSocket(boolean ssl) throws IOException {
        this.ssl = ssl;
        if (ssl) {
            SSLSocketFactory sslsocketfactory =
                (SSLSocketFactory) SSLSocketFactory.getDefault();
            // The TLS socket is created unconnected so its parameters can be set before connect.
            // Its handshake is not done by connect and starts on the first read or write.
            sslSocket = (SSLSocket) sslsocketfactory.createSocket();
            // the server's certificate must name the host connected to
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
        }
        else {
            this.socket = new Socket();
        }
    }

    /**
     * The socket matching ssl must be non-null; the other argument is never used.
     */
    MSocket(boolean ssl, SSLSocket sslSocket, Socket socket) {
        this.ssl = ssl;
        this.sslSocket = sslSocket;
        this.socket = socket;
    }

    public void close() throws IOException {
        if (ssl) {
            sslSocket.close();
        }
        else {
            socket.close();
        }
    }

    /**
     * timeout is in milliseconds, and 0 lets reads block without limit.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        if (ssl) {
            sslSocket.setSoTimeout(timeout);
        }
        else {
            socket.setSoTimeout(timeout);
        }
    }

    public InetSocketAddress getRemoteSocketAddress() {
        if (ssl) {
            return((InetSocketAddress)sslSocket.getRemoteSocketAddress());
        }
        else {
            return((InetSocketAddress)socket.getRemoteSocketAddress());
        }
    }

    public InputStream getInputStream() throws IOException {
        if (ssl) {
            return(sslSocket.getInputStream());
        }
        else {
            return(socket.getInputStream());
        }
    }

    public OutputStream getOutputStream() throws IOException {
        if (ssl) {
            return(sslSocket.getOutputStream());
        }
        else {
            return(socket.getOutputStream());
        }
    }

    /**
     * timeout is in milliseconds, and 0 means no limit, as in Socket.connect.
     */
    public void connect(InetSocketAddress addr, int timeout) throws UnknownHostException, IOException {
        
        if (ssl) {
            sslSocket.connect(addr, timeout);
        }
        else {
            socket.connect(addr, timeout);
        }
    }
}
