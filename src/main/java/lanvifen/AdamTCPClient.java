/*
 * Opens and closes the TCP socket that AdamModbus talks over, printing any exception and reporting
 * success as a boolean.
 */
package lanvifen;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AdamTCPClient {
  private Socket  _clientSocket;

  private int _timeout;

   //constructor
   public AdamTCPClient() {
     _clientSocket = null;
     _timeout = 2000;
   }

   public void SetTimeout(int i_iTimeout) {
     _timeout = i_iTimeout;
   }

   public boolean Connect(String i_szSvrName, int i_iPort) {
     Disconnect();
     try {
       _clientSocket = new Socket();
       _clientSocket.connect(new InetSocketAddress(InetAddress.getByName(i_szSvrName), i_iPort), _timeout);
       _clientSocket.setSoTimeout(_timeout);
     }
     catch(Exception exp) {
       _clientSocket = null;
       System.out.println(exp.toString());
       return( false );
     }

     return( true );
   }

   /**
    * With no socket open this returns true; if close throws, the socket is kept and false is
    * returned.
    */
   public boolean Disconnect() {
     if(_clientSocket != null) {
       try {
         _clientSocket.close();
       }
       catch(Exception exp) {
         System.out.println(exp.toString());
         return( false );
       }
       _clientSocket = null;
     }

     return( true );
   }

   /**
    * Null until Connect succeeds, after a failed Connect, and after Disconnect.
    */
   public Socket ClientSocket()
   {
     return( _clientSocket );
   }

}
