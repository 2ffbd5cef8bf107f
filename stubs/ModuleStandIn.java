/*
 * A plain stand-in for the I/O module, not the device itself: a small Modbus TCP server on port
 * 502 of the loopback address, for the applet and lanvifen to talk to. It holds 65536 registers
 * and 65536 coils, all connections share them, and it answers the ASCII commands that the applet
 * sends through ASCIITransaction. AI values, AI states and DI coils are only stored: a caller
 * writes them to stand for the signals wired to the module. Run it with
 * java stubs/ModuleStandIn.java; it runs until killed.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ModuleStandIn {
  // The applet's map: registers 0-5 AI raw values, 10-11 AO raw values, 20-25 AI state codes;
  // coils 0-1 DI:0 and DI:1, coils 16-17 DO:0 and DO:1.
  static int[] regs = new int[65536];
  static boolean[] coils = new boolean[65536];
  // The ASCII command and its reply pass through the registers from 9999.
  static final int ASCII_REG = 9999;
  static int[] aiRange = { 0x07, 0x08, 0x00, 0x00, 0x00, 0x00 };
  static int[] aoRange = { 0x00, 0x02 };
  static int[] aoInit = new int[2];
  static int aiMask = 0x3F;

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(502, 50, InetAddress.getLoopbackAddress());
    System.out.println("I/O module stand-in listening on 127.0.0.1:502");
    while( true ) {
      Socket socket = server.accept();
      new Thread(() -> serve(socket)).start();
    }
  }

  // Each request is a 7-byte header (transaction id, protocol id, length, unit id) and a PDU; the
  // reply keeps the transaction, protocol and unit id and carries its own length.
  static void serve(Socket socket) {
    try( socket ) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      while( true ) {
        byte[] head = new byte[7];
        in.readFully(head);
        byte[] pdu = new byte[word(head, 4) - 1];
        in.readFully(pdu);
        byte[] reply;
        synchronized( ModuleStandIn.class ) {
          reply = handle(pdu);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(head, 0, 4);
        frame.write((reply.length + 1) >> 8);
        frame.write(reply.length + 1);
        frame.write(head[6]);
        frame.write(reply, 0, reply.length);
        socket.getOutputStream().write(frame.toByteArray());
      }
    }
    catch(Exception e) {
      // The peer closed the connection or sent a broken frame: this connection ends.
    }
  }

  static int word(byte[] data, int at) {
    return (data[at] & 0xFF) << 8 | (data[at + 1] & 0xFF);
  }

  static byte[] handle(byte[] pdu) {
    int fun = pdu[0] & 0xFF;
    int start = word(pdu, 1);
    int count = word(pdu, 3);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    reply.write(fun);
    if( fun == 1 || fun == 2 ) {            // read coils, packed low bit first
      reply.write((count + 7) / 8);
      for( int idx = 0; idx < count; idx += 8 ) {
        int bits = 0;
        for( int bit = 0; bit < 8 && idx + bit < count; bit++ )
          if( coils[(start + idx + bit) & 0xFFFF] ) bits |= 1 << bit;
        reply.write(bits);
      }
      return reply.toByteArray();
    }
    if( fun == 3 || fun == 4 ) {            // read registers
      reply.write(count * 2);
      for( int idx = 0; idx < count; idx++ ) {
        int val = regs[(start + idx) & 0xFFFF];
        reply.write(val >> 8);
        reply.write(val);
      }
      return reply.toByteArray();
    }
    if( fun == 5 )                          // write one coil
      coils[start] = count == 0xFF00;
    else if( fun == 6 )                     // write one register
      regs[start] = count;
    else if( fun == 15 ) {                  // write coils
      for( int idx = 0; idx < count; idx++ )
        coils[(start + idx) & 0xFFFF] = (pdu[6 + idx / 8] >> (idx % 8) & 1) != 0;
    }
    else if( fun == 16 ) {                  // write registers
      for( int idx = 0; idx < count; idx++ )
        regs[(start + idx) & 0xFFFF] = word(pdu, 6 + 2 * idx);
      if( start == ASCII_REG )
        putText(answer(getText(count * 2)));
    }
    else
      return new byte[] { (byte)(fun | 0x80), 1 };
    // A write reply echoes the start and the value or count: 12 bytes with the header.
    reply.write(pdu, 1, 4);
    return reply.toByteArray();
  }

  // The characters stand two a register, high byte first, up to the carriage return.
  static String getText(int maxLen) {
    StringBuilder text = new StringBuilder();
    for( int idx = 0; idx < maxLen; idx++ ) {
      int ch = regs[ASCII_REG + idx / 2] >> (idx % 2 == 0 ? 8 : 0) & 0xFF;
      if( ch == 0x0D ) break;
      text.append((char)ch);
    }
    return text.toString();
  }

  static void putText(String text) {
    byte[] data = (text + "\r\0").getBytes();
    for( int idx = 0; idx + 1 < data.length; idx += 2 )
      regs[ASCII_REG + idx / 2] = (data[idx] & 0xFF) << 8 | (data[idx + 1] & 0xFF);
  }

  // Module address 01; c is the channel digit.
  static String answer(String cmd) {
    if( cmd.matches("\\$01B0[0-5]") )       // AI range code
      return String.format("!01%02X", aiRange[cmd.charAt(5) - '0']);
    if( cmd.matches("\\$01C0[01]") )        // AO range code
      return String.format("!01%02X", aoRange[cmd.charAt(5) - '0']);
    if( cmd.equals("$016") )                // AI enable mask
      return String.format("!01%02X", aiMask);
    if( cmd.matches("\\$015\\p{XDigit}{2}") ) {
      aiMask = Integer.parseInt(cmd.substring(4), 16);
      return "!01";
    }
    if( cmd.matches("#010[01]\\d+\\.\\d+") ) {   // set AO c to a value in its range's units
      int ch = cmd.charAt(4) - '0';
      double val = Double.parseDouble(cmd.substring(5));
      if( aoRange[ch] == 0 )       val = val / 20;        // 0~20 mA
      else if( aoRange[ch] == 1 )  val = (val - 4) / 16;  // 4~20 mA
      else                         val = val / 10;        // 0~10 V
      regs[10 + ch] = (int)Math.max(0, Math.min(4095, Math.round(val * 4095)));
      return ">";
    }
    if( cmd.matches("\\$01D0[01]") )        // AO start-up value
      return String.format("!01%03X", aoInit[cmd.charAt(5) - '0']);
    if( cmd.matches("\\$01D0[01]\\p{XDigit}{3}") ) {
      aoInit[cmd.charAt(5) - '0'] = Integer.parseInt(cmd.substring(6), 16);
      return "!01";
    }
    return "?01";
  }
}
