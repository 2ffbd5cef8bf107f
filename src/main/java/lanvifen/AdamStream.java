/*
 * Wraps a connected socket's data streams and moves frames as arrays of byte values 0 to 255,
 * converting them to and from Java's signed bytes.
 */
package lanvifen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class AdamStream {
   private Socket _streamSocket;
   private DataOutputStream _outStream;
   private DataInputStream _inStream;

   //constructor
   public AdamStream(Socket streamSocket) {
     _streamSocket = streamSocket;
     _outStream = null;
     _inStream = null;
     // get I/O from socket, for reading/writing:
     try {
       _outStream = new DataOutputStream
      (_streamSocket.getOutputStream());
       _inStream = new DataInputStream
      (_streamSocket.getInputStream());
     }
     catch (IOException e) {
       // The failed streams stay null, so SendTCP and RecvTCP report the failure to the caller.
       System.err.println("Couldn't get I/O for the connection.");
     }
   }

   public AdamStream() {
     _streamSocket = null;
     _outStream = null;
     _inStream = null;
   }

   /**
    * Only the stored socket changes; the streams are left as they were.
    */
   public void SetSocket(Socket streamSocket) {
     _streamSocket = streamSocket;
   }

   public boolean SendTCP(int[]  i_szData, int i_iLen) {
     byte[]  szData = new byte[i_iLen];
     int    idx;

     if(_outStream == null) return( false );
     for(idx = 0; idx < i_iLen; idx++)
     {
       // 200 is sent as 200 - 256 = -56, which has the same bit pattern; values outside 0 to 255
       // become 0.
       if(i_szData[idx] >= 0 && i_szData[idx] < 128)
	 szData[idx] = (byte)i_szData[idx];
       else
       if(i_szData[idx] >= 128 && i_szData[idx] < 256)
	 szData[idx] = (byte)(i_szData[idx] - 256);
       else
	 szData[idx] = 0;
     }

     try {
       _outStream.write(szData, 0, i_iLen);
     }
     catch (IOException e) {
       return( false );
     }

     return( true );
   }

   /**
    * A single read returns whatever bytes have arrived, up to i_iMaxLen; the result is the byte
    * count, or -1 at end of stream, on IOException or without an input stream.
    */
   public int RecvTCP(int[]  o_szData, int  i_iMaxLen) {
     byte[]  szData = new byte[i_iMaxLen];
     int    idx;
     int    len;

     if(_inStream == null) return( -1 );
     // read from socket
     try {
       len = _inStream.read(szData, 0, i_iMaxLen);
       for(idx = 0; idx < len; idx++)
       {
	 // -56 maps back to -56 + 256 = 200.
	 if(szData[idx] >= 0)
	   o_szData[idx] = szData[idx];
	 else
	   o_szData[idx] = szData[idx] + 256;
       }
     }
     catch (IOException e) {
       return( -1 );
     }

     return( len );
   }

}
