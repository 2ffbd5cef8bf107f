/*
 * Builds Modbus TCP request frames as uppercase hex strings, turns them into byte values and sends
 * them through the inherited SendTCP. It then reads replies with RecvTCP and checks each one
 * against the last request. Every Send method stores its frame in _szHexSend, so its matching Recv
 * method must be called next, before any other Send on the same object. Each frame starts with
 * five zero bytes, then one byte giving the length of the rest. ASCIITransaction chains a
 * multi-register write and polled register reads to pass a text command and collect a text reply.
 */
package lanvifen;

import java.net.Socket;

public class AdamModbus extends AdamStream {
  /**
   * Size of every send and receive buffer; a reply longer than this is not read in one RecvTCP
   * call.
   */
  static int ADAM_MAX_MSGLEN = 2048;
  /**
   * Hex of the last frame sent; receive methods compare its characters 14 and 15 (the byte at
   * offset 7, the function code) with the reply's.
   */
  String  _szHexSend;
  /**
   * Hex of the last reply, replaced on each receive that gets past the length check.
   */
  String  _szHexRecv;
  public static final String hexString = "0123456789ABCDEF";

  //constructor
  public AdamModbus(Socket adamSocket) {
    super(adamSocket);
    _szHexSend = new String();
    _szHexRecv = new String();
  }

  /**
   * Reads an unsigned 32-bit hex string as a signed int: 7FFFFFFF gives 2147483647, FFFFFFFF gives
   * FFFFFFFF - FFFFFFFF - 1 = -1, and values above FFFFFFFF or below zero give 0. Long.parseLong
   * throws NumberFormatException on text that is not hex.
   */
  public int ToValInteger(String data)
  {
    int ret;

    long tmp = Long.parseLong(data, 16);

    if( tmp >= 0x0L && tmp <  0x8000 * 65536L )
      ret = (int)tmp;
    else
    if( tmp >= 0x8000 * 65536L && tmp <= 0xFFFFFFFFL )
      ret = (int)(tmp - 0xFFFFFFFFL - 1);
    else
      ret = 0;

    return ret;
  }

  /**
   * Returns data in uppercase hex, zero-padded on the left to len characters, so ToHexString(10,
   * 4) gives 000A. Negative data is written as zeros. A value wider than len is not cut, so
   * ToHexString(300, 2) gives 12C.
   */
  public String ToHexString(int data, int len)
  {
    String  result = new String();
    String  raw = new String();
    int   zc;
    int   idx;

    if(data >= 0)
      raw = Integer.toHexString(data).toUpperCase();
    else
      raw = "0";

    zc = len - raw.length();

    for(idx = 0; idx < zc; idx++)
      result = result.concat("0");

    result = result.concat(raw);

    return result;
  }

  /**
   * Turns each pair of hex characters into one byte value, so 1F gives 1*16 + 15 = 31. Characters
   * outside 0-9 and uppercase A-F count as 0. An odd last character is dropped. o_szRTUCmd must
   * hold at least half the string's length.
   */
  public void HexToRTU(String i_szHexCmd, int[]  o_szRTUCmd)
  {
    int    iRTULen;
    int    idx;
    int    byte0;
    int    byte1;

    iRTULen = i_szHexCmd.length() / 2;

    for(idx = 0; idx < iRTULen; idx++)
    {
      byte0 = hexString.indexOf(i_szHexCmd.charAt(idx * 2)) * 16;
      byte1 = hexString.indexOf(i_szHexCmd.charAt(idx * 2 + 1));

      if(byte0 < 0) byte0 = 0;
      if(byte1 < 0) byte1 = 0;

      o_szRTUCmd[idx] = byte0 + byte1;
    }
  }

  /**
   * Reverses HexToRTU for the first i_RTULen entries, giving two characters per entry as long as
   * each entry lies in 0 to 255.
   */
  public String RTUToHex(int[]  i_szRTUCmd, int  i_RTULen)
  {
    String  szHexCmd = new String();
    int  idx;
    int  val;

    for(idx = 0; idx < i_RTULen; idx++)
    {
      val = i_szRTUCmd[idx];

      szHexCmd = szHexCmd.concat(ToHexString(val, 2));
    }

    return szHexCmd;
  }

  /**
   * Example: address 1, function 3, start 1, two points gives the body 010300000002 (6 bytes), so
   * the frame is 000000000006010300000002, 12 bytes.
   */
  protected boolean CommonSendRead(int   i_iAddr,
				   int   i_iFun,
				   int   i_iStartIndex,
				   int   i_iTotalPoint) {
    int[]  szRTUCmd = new int[ADAM_MAX_MSGLEN];
    String szModCmd = new String();
    int     iRTULen;

    szModCmd = ToHexString(i_iAddr, 2);
    szModCmd += ToHexString(i_iFun, 2);
    // Callers count from 1; the frame carries the index minus one, and an index of 0 becomes -1,
    // which is written as 0000.
    szModCmd += ToHexString(i_iStartIndex - 1, 4);
    szModCmd += ToHexString(i_iTotalPoint, 4);

    // Five zero bytes, then the length of the body as one byte.
    _szHexSend  = "0000000000";
    _szHexSend += ToHexString(szModCmd.length() / 2, 2);
    _szHexSend += szModCmd;

    HexToRTU(_szHexSend, szRTUCmd);
    iRTULen = _szHexSend.length() / 2;

    return( SendTCP(szRTUCmd, iRTULen) );
  }

  /**
   * Copies a reply's data bytes into o_szData and returns how many, or 0 on any failure; RecvTCP's
   * -1 on an I/O error also yields 0.
   */
  protected int CommonRecvRead(int[]  o_szData) {
    int[]  szRecv = new int[ADAM_MAX_MSGLEN];
    String szModReply = new String();
    int     iRTULen;
    int     iDatLen;
    int     idx;

    iRTULen = RecvTCP(szRecv, ADAM_MAX_MSGLEN);
    // A reply needs 7 header bytes, the function byte, the byte count and at least one data byte.
    if(iRTULen <= 9) return( 0 );

    _szHexRecv = RTUToHex(szRecv, iRTULen);
    // A reply whose function byte differs from the request's, such as an exception reply, is
    // rejected.
    if( (_szHexSend.charAt(14) != _szHexRecv.charAt(14)) ||
	(_szHexSend.charAt(15) != _szHexRecv.charAt(15)) )
      return( 0 );

    // Byte 8 is the data byte count; it may not exceed the bytes actually received after it or the
    // length of the caller's array.
    iDatLen = szRecv[8];
    if( (iDatLen > iRTULen - 9) || (iDatLen > o_szData.length) )
      return( 0 );
    for(idx = 0; idx < iDatLen; idx++)
      o_szData[idx] = szRecv[9 + idx];

    return( iDatLen );
  }

  /**
   * The four read pairs differ only in function code (1, 2, 3, 4); each Send must be followed by
   * its Recv, which returns the data byte count or 0.
   */
  public boolean SendReadCoilStatus(int   i_iAddr,
				    int   i_iStartIndex,
				    int   i_iTotalPoint) {
    return CommonSendRead(i_iAddr, 1, i_iStartIndex, i_iTotalPoint);
  }

  public int RecvReadCoilStatus(int[]  o_szData) {
    return CommonRecvRead(o_szData);
  }

  public boolean SendReadInputStatus(int   i_iAddr,
				    int   i_iStartIndex,
				    int   i_iTotalPoint) {
    return CommonSendRead(i_iAddr, 2, i_iStartIndex, i_iTotalPoint);
  }

  public int RecvReadInputStatus(int[]  o_szData) {
    return CommonRecvRead(o_szData);
  }

  public boolean SendReadHoldingRegs(int   i_iAddr,
				    int   i_iStartIndex,
				    int   i_iTotalPoint) {
    return CommonSendRead(i_iAddr, 3, i_iStartIndex, i_iTotalPoint);
  }

  public int RecvReadHoldingRegs(int[]  o_szData) {
    return CommonRecvRead(o_szData);
  }

  public boolean SendReadInputRegs(int   i_iAddr,
				    int   i_iStartIndex,
				    int   i_iTotalPoint) {
    return CommonSendRead(i_iAddr, 4, i_iStartIndex, i_iTotalPoint);
  }

  public int RecvReadInputRegs(int[]  o_szData) {
    return CommonRecvRead(o_szData);
  }

  /**
   * Any nonzero i_iData is sent as FF00, and zero as 0000.
   */
  public boolean SendForceSingleCoil(int   i_iAddr,
					   int   i_iCoilIndex,
					   int   i_iData) {
    int[]  szRTUCmd = new int[ADAM_MAX_MSGLEN];
    String szModCmd = new String();
    int     iRTULen;
    int     iCoilData;

    if(i_iData == 0) iCoilData = 0x0000;
    else		 iCoilData = 0xFF00;

    szModCmd = ToHexString(i_iAddr, 2);
    szModCmd += ToHexString(0x05, 2);
    szModCmd += ToHexString(i_iCoilIndex - 1, 4);
    szModCmd += ToHexString(iCoilData, 4);

    _szHexSend  = "0000000000";
    _szHexSend += ToHexString(szModCmd.length() / 2, 2);
    _szHexSend += szModCmd;

    HexToRTU(_szHexSend, szRTUCmd);
    iRTULen = _szHexSend.length() / 2;

    return( SendTCP(szRTUCmd, iRTULen) );
  }

  /**
   * A write acknowledgement must be at least 12 bytes (7 header, the function byte and four echoed
   * bytes) and carry the sent function code; the echoed index and value are not compared.
   */
  public boolean RecvForceSingleCoil() {
    int[]  szRecv = new int[ADAM_MAX_MSGLEN];
    int     iRTULen;

    iRTULen = RecvTCP(szRecv, ADAM_MAX_MSGLEN);
    if(iRTULen < 12) return( false );

    _szHexRecv = RTUToHex(szRecv, iRTULen);
    if( (_szHexSend.charAt(14) != _szHexRecv.charAt(14)) ||
	(_szHexSend.charAt(15) != _szHexRecv.charAt(15)) )
      return( false );

    return( true );
  }

  /**
   * Negative i_iData is written as 0000 by ToHexString.
   */
  public boolean SendPresetSingleReg(int   i_iAddr,
					   int   i_iRegIndex,
					   int   i_iData) {
    int[]  szRTUCmd = new int[ADAM_MAX_MSGLEN];
    String szModCmd = new String();
    int     iRTULen;

    szModCmd = ToHexString(i_iAddr, 2);
    szModCmd += ToHexString(0x06, 2);
    szModCmd += ToHexString(i_iRegIndex - 1, 4);
    szModCmd += ToHexString(i_iData, 4);

    _szHexSend  = "0000000000";
    _szHexSend += ToHexString(szModCmd.length() / 2, 2);
    _szHexSend += szModCmd;

    HexToRTU(_szHexSend, szRTUCmd);
    iRTULen = _szHexSend.length() / 2;

    return( SendTCP(szRTUCmd, iRTULen) );
  }

  public boolean RecvPresetSingleReg() {
    int[]  szRecv = new int[ADAM_MAX_MSGLEN];
    int     iRTULen;

    iRTULen = RecvTCP(szRecv, ADAM_MAX_MSGLEN);
    if(iRTULen < 12) return( false );

    _szHexRecv = RTUToHex(szRecv, iRTULen);
    if( (_szHexSend.charAt(14) != _szHexRecv.charAt(14)) ||
	(_szHexSend.charAt(15) != _szHexRecv.charAt(15)) )
      return( false );

    return( true );
  }

  /**
   * i_iTotalByte packed bytes are taken from i_szData, which must hold that many; the caller keeps
   * i_iTotalPoint and the byte count consistent.
   */
  public boolean SendForceMultiCoils(int   i_iAddr,
					   int   i_iCoilIndex,
					   int   i_iTotalPoint,
					   int   i_iTotalByte,
					   int[]  i_szData) {
    int[]  szRTUCmd = new int[ADAM_MAX_MSGLEN];
    String szModCmd = new String();
    int     iRTULen;
    int     idx;

    szModCmd = ToHexString(i_iAddr, 2);
    szModCmd += ToHexString(0x0F, 2);
    szModCmd += ToHexString(i_iCoilIndex - 1, 4);
    szModCmd += ToHexString(i_iTotalPoint, 4);
    szModCmd += ToHexString(i_iTotalByte, 2);
    for(idx = 0; idx < i_iTotalByte; idx++)
      szModCmd += ToHexString(i_szData[idx], 2);

    _szHexSend  = "0000000000";
    _szHexSend += ToHexString(szModCmd.length() / 2, 2);
    _szHexSend += szModCmd;

    HexToRTU(_szHexSend, szRTUCmd);
    iRTULen = _szHexSend.length() / 2;

    return( SendTCP(szRTUCmd, iRTULen) );
  }

  public boolean RecvForceMultiCoils() {
    int[]  szRecv = new int[ADAM_MAX_MSGLEN];
    int     iRTULen;

    iRTULen = RecvTCP(szRecv, ADAM_MAX_MSGLEN);
    if(iRTULen < 12) return( false );

    _szHexRecv = RTUToHex(szRecv, iRTULen);
    if( (_szHexSend.charAt(14) != _szHexRecv.charAt(14)) ||
	(_szHexSend.charAt(15) != _szHexRecv.charAt(15)) )
      return( false );

    return( true );
  }

  /**
   * Same layout as SendForceMultiCoils with function 10 hex; i_szData holds two bytes per
   * register, sent in array order.
   */
  public boolean SendPresetMultiRegs(int   i_iAddr,
					   int   i_iStartReg,
					   int   i_iTotalReg,
					   int   i_iTotalByte,
					   int[]  i_szData) {
    int[]  szRTUCmd = new int[ADAM_MAX_MSGLEN];
    String szModCmd = new String();
    int     iRTULen;
    int     idx;

    szModCmd = ToHexString(i_iAddr, 2);
    szModCmd += ToHexString(0x10, 2);
    szModCmd += ToHexString(i_iStartReg - 1, 4);
    szModCmd += ToHexString(i_iTotalReg, 4);
    szModCmd += ToHexString(i_iTotalByte, 2);
    for(idx = 0; idx < i_iTotalByte; idx++)
      szModCmd += ToHexString(i_szData[idx], 2);

    _szHexSend  = "0000000000";
    _szHexSend += ToHexString(szModCmd.length() / 2, 2);
    _szHexSend += szModCmd;

    HexToRTU(_szHexSend, szRTUCmd);
    iRTULen = _szHexSend.length() / 2;

    return( SendTCP(szRTUCmd, iRTULen) );
  }

  public boolean RecvPresetMultiRegs() {
    int[]  szRecv = new int[ADAM_MAX_MSGLEN];
    int     iRTULen;

    iRTULen = RecvTCP(szRecv, ADAM_MAX_MSGLEN);
    if(iRTULen < 12) return( false );

    _szHexRecv = RTUToHex(szRecv, iRTULen);
    if( (_szHexSend.charAt(14) != _szHexRecv.charAt(14)) ||
	(_szHexSend.charAt(15) != _szHexRecv.charAt(15)) )
      return( false );

    return( true );
  }

  /**
   * Sends text to a device and returns its text reply, or null on failure. The characters and a
   * carriage return are written as registers starting at index 10000. Then up to five reads of
   * i_iRegLen registers from the same index are tried, and the reply ends at its first carriage
   * return. Example: ABCD plus CR is 5 bytes, padded to 6, so 3 registers.
   */
  public String ASCIITransaction(int i_iAddr,
					   int i_iRegLen,
					   String i_szCmd) {
    int[]  szCmd = new int[ADAM_MAX_MSGLEN];
    int[]  szRecv = new int[ADAM_MAX_MSGLEN];
    String o_szRecv = new String();
    int     iLen;
    int     idx;
    int     count;
    int     iReg;
    int     iTotal = 0;
    char[] szTmp;

    iLen = i_szCmd.length();
    szTmp = i_szCmd.toCharArray();

    for(idx = 0; idx < iLen; idx++)
      szCmd[idx] = szTmp[idx];
    szCmd[iLen++] = 0x0D;
    // Pads to a whole register; the pad byte is 0 because szCmd is freshly allocated.
    if((iLen % 2) == 1) iLen++;
    iReg = iLen / 2;

    if(SendPresetMultiRegs(i_iAddr, 10000, iReg, iLen, szCmd) == false)
      return( null );
    if(RecvPresetMultiRegs() == false)
      return( null );

    count = 0;
    // continue jumps to the while test, so a failed send still uses one of the five tries; the
    // loop leaves early only when a reply carries data.
    do{
      if(SendReadHoldingRegs(i_iAddr, 10000, i_iRegLen) == false)
	      continue;

      iTotal = RecvReadHoldingRegs(szRecv);
      if(iTotal > 0) break;
    }while((++count) < 5);
    // count reaches 5 only when all tries failed, since a read with data breaks out first.
    if(count >= 5)
      return( null );

    for(idx = 0; idx < iTotal; idx++){
      if(szRecv[idx] == 0x0D) break;
      o_szRecv = o_szRecv.concat(String.valueOf((char)szRecv[idx]));
    }

    return(o_szRecv);
  }


}
