package lanvifen;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AdamModbusTest {
  // A loopback peer that answers every request with reply: null never answers, and an empty
  // reply closes the connection at once.
  static AdamModbus peer(byte[] reply, AdamTCPClient client) throws IOException {
    // Port 0 picks a free loopback port. The server closes once its single connection ends, and an
    // IOException just ends the thread.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try( server; Socket socket = server.accept() ) {
        byte[] request = new byte[2048];
        // Each read that brings bytes gets one copy of reply, however many requests it held.
        while( (reply == null || reply.length > 0) && socket.getInputStream().read(request) > 0 )
          if( reply != null ) socket.getOutputStream().write(reply);
      }
      catch(IOException e) {
      }
    }).start();
    assertTrue(client.Connect("127.0.0.1", server.getLocalPort()));
    return new AdamModbus(client.ClientSocket());
  }

  /**
   * Only the low byte of each int is kept, so 0x83 goes out as the byte 0x83.
   */
  static AdamModbus peer(int... reply) throws IOException {
    byte[] bytes = new byte[reply.length];
    for( int idx = 0; idx < reply.length; idx++ )
      bytes[idx] = (byte)reply[idx];
    return peer(bytes, new AdamTCPClient());
  }

  @Test
  void readsAndWritesEveryFunction() throws Exception {
    AdamModbus modbus = StandIn.connect();
    int[] data = new int[8];

    // Register 101 gets 0x1234 and register 102 gets 0xABCD; 0xBEEF then fills register 103, so
    // three registers read back as six bytes.
    assertTrue(modbus.SendPresetMultiRegs(1, 101, 2, 4, new int[] {0x12, 0x34, 0xAB, 0xCD}));
    assertTrue(modbus.RecvPresetMultiRegs());
    assertTrue(modbus.SendPresetSingleReg(1, 103, 0xBEEF));
    assertTrue(modbus.RecvPresetSingleReg());
    assertTrue(modbus.SendReadHoldingRegs(1, 101, 3));
    assertEquals(6, modbus.RecvReadHoldingRegs(data));
    assertArrayEquals(new int[] {0x12, 0x34, 0xAB, 0xCD, 0xBE, 0xEF}, Arrays.copyOf(data, 6));
    assertTrue(modbus.SendReadInputRegs(1, 102, 1));
    assertEquals(2, modbus.RecvReadInputRegs(data));
    assertEquals(0xAB, data[0]);

    // Ten coils take two bytes, and 0x05 sets the first and third coils. The nonzero single-coil
    // value then sets coil 202, the second, so the read gives 0x07.
    assertTrue(modbus.SendForceMultiCoils(1, 201, 10, 2, new int[] {0x05, 0x02}));
    assertTrue(modbus.RecvForceMultiCoils());
    assertTrue(modbus.SendReadCoilStatus(1, 201, 10));
    assertEquals(2, modbus.RecvReadCoilStatus(data));
    assertArrayEquals(new int[] {0x05, 0x02}, Arrays.copyOf(data, 2));
    assertTrue(modbus.SendForceSingleCoil(1, 202, 7));
    assertTrue(modbus.RecvForceSingleCoil());
    assertTrue(modbus.SendReadInputStatus(1, 201, 8));
    assertEquals(1, modbus.RecvReadInputStatus(data));
    assertEquals(0x07, data[0]);
  }

  @Test
  void asciiTransactionReturnsTheReplyUpToCarriageReturn() throws Exception {
    AdamModbus modbus = StandIn.connect();
    assertEquals("!0107", modbus.ASCIITransaction(1, 10, "$01B00"));
    assertEquals("?01", modbus.ASCIITransaction(1, 10, "$01Z"));
  }

  @Test
  void badRepliesAreRejected() throws Exception {
    int[] data = new int[8];
    // A function 4 reply to a function 3 request.
    AdamModbus modbus = peer(0, 0, 0, 0, 0, 5, 1, 4, 2, 0, 1);
    assertTrue(modbus.SendReadHoldingRegs(1, 1, 1));
    assertEquals(0, modbus.RecvReadHoldingRegs(data));
    // An exception reply is too short for a read.
    modbus = peer(0, 0, 0, 0, 0, 3, 1, 0x83, 2);
    assertTrue(modbus.SendReadHoldingRegs(1, 1, 1));
    assertEquals(0, modbus.RecvReadHoldingRegs(data));
    // A byte count past the bytes received.
    modbus = peer(0, 0, 0, 0, 0, 4, 1, 3, 4, 0);
    assertTrue(modbus.SendReadHoldingRegs(1, 1, 2));
    assertEquals(0, modbus.RecvReadHoldingRegs(data));
    // A write acknowledgement with another function code; an exception reply, too short for a
    // write acknowledgement, fails ASCIITransaction.
    modbus = peer(0, 0, 0, 0, 0, 6, 1, 5, 0, 0, 0, 0);
    assertTrue(modbus.SendPresetSingleReg(1, 1, 1));
    assertFalse(modbus.RecvPresetSingleReg());
    // 0x90 is function 16 with the exception bit set.
    modbus = peer(0, 0, 0, 0, 0, 3, 1, 0x90, 2);
    assertNull(modbus.ASCIITransaction(1, 10, "$016"));
  }

  @Test
  void endOfStreamAndRefusedConnectionFail() throws Exception {
    // The empty reply closes the peer at once, so RecvTCP sees end of stream as -1. The later send
    // still reports success, but no reply comes.
    AdamModbus modbus = peer(new byte[0], new AdamTCPClient());
    assertEquals(-1, modbus.RecvTCP(new int[8], 8));
    assertTrue(modbus.SendReadCoilStatus(1, 1, 8));
    assertEquals(0, modbus.RecvReadCoilStatus(new int[8]));

    int port;
    // A port bound and then closed has no listener, so the connect is refused.
    try( ServerSocket closed = new ServerSocket(0) ) {
      port = closed.getLocalPort();
    }
    AdamTCPClient client = new AdamTCPClient();
    assertFalse(client.Connect("127.0.0.1", port));
    assertNull(client.ClientSocket());

    // A closed socket has no streams: its frames fail, and the process goes on.
    Socket socket = new Socket();
    socket.close();
    modbus = new AdamModbus(socket);
    assertFalse(modbus.SendReadCoilStatus(1, 1, 8));
    assertEquals(-1, modbus.RecvTCP(new int[8], 8));
  }

  @Test
  void connectAndReadGiveUpAfterTheTimeout() throws Exception {
    AdamTCPClient client = new AdamTCPClient();
    client.SetTimeout(300);
    // The null peer never answers; with its 300 ms timeout, the read must return 0 within the 1500
    // ms bound.
    AdamModbus modbus = peer(null, client);
    assertTimeoutPreemptively(Duration.ofMillis(1500), () -> {
      assertTrue(modbus.SendReadHoldingRegs(1, 1, 1));
      assertEquals(0, modbus.RecvReadHoldingRegs(new int[8]));
    });

    // A server whose backlog of one is full answers no further connect.
    try( ServerSocket full = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket first = new Socket("127.0.0.1", full.getLocalPort());
         Socket second = new Socket("127.0.0.1", full.getLocalPort()) ) {
      // The first socket fills the backlog and nothing accepts, so this connect gets no answer and
      // must fail within the bound.
      assertTimeoutPreemptively(Duration.ofMillis(1500),
          () -> assertFalse(client.Connect("127.0.0.1", full.getLocalPort())));
    }
  }

  @Test
  void hexHelpers() throws Exception {
    AdamModbus modbus = StandIn.connect();
    // Up to eight hex digits are read as a 32-bit two's-complement value, so FFFFFFFF is -1; nine
    // digits give 0.
    assertEquals(2147483647, modbus.ToValInteger("7FFFFFFF"));
    assertEquals(-2147483648, modbus.ToValInteger("80000000"));
    assertEquals(-1, modbus.ToValInteger("FFFFFFFF"));
    assertEquals(0, modbus.ToValInteger("100000000"));
    // Zeros pad the value to the width, a longer value is not cut, and a negative value gives
    // zeros.
    assertEquals("000A", modbus.ToHexString(10, 4));
    assertEquals("12C", modbus.ToHexString(300, 2));
    assertEquals("00", modbus.ToHexString(-5, 2));
    int[] rtu = new int[3];
    // Each pair of hex digits fills one element, and the unreadable pair gives 0.
    modbus.HexToRTU("1FC8zz", rtu);
    assertArrayEquals(new int[] {0x1F, 0xC8, 0}, rtu);
    assertEquals("1FC800", modbus.RTUToHex(rtu, 3));
  }
}
