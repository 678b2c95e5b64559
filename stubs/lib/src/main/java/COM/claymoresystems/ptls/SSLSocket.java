/*
 * Stand-in for the outside TLS library's SSLSocket, which no package registry serves: a Socket
 * whose streams are those of a JDK TLS socket, connected and handshaken in the constructor.
 */
package COM.claymoresystems.ptls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSLSocket extends Socket {
  private javax.net.ssl.SSLSocket tls;

  public SSLSocket(SSLContext ctx, String host, int port) throws IOException {
    try{
      tls = (javax.net.ssl.SSLSocket)ctx.getSocketFactory().createSocket(host, port);
    }catch(IOException e){
      throw e;
    }catch(Exception e){
      throw new IOException(e.toString());
    }
    try{
      tls.startHandshake();
    }catch(IOException e){
      tls.close();
      throw e;
    }
  }

  public InputStream getInputStream() throws IOException {
    return tls.getInputStream();
  }

  public OutputStream getOutputStream() throws IOException {
    return tls.getOutputStream();
  }

  public synchronized void close() throws IOException {
    tls.close();
  }
}
