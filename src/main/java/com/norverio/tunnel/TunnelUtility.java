package com.norverio.tunnel;

//
// Numbers travel as four bytes, high byte first. In a String every char
// holds one byte, as the threads send each char as one byte.
//
class TunnelUtility {

  /**
   * 258 becomes the chars 0, 0, 1, 2. A negative value keeps its two's complement bytes.
   */
  static String toNetworkInt(int value) {
    return "" + (char)((value >> 24) & 0xFF) + (char)((value >> 16) & 0xFF) +
                (char)((value >>  8) & 0xFF) + (char)(value & 0xFF);
  }

  /**
   * Masking with 0xFF undoes Java's sign extension of bytes. Needs four bytes from offset onward.
   */
  static int fromNetworkInt(byte[] data, int offset) {
    return ((data[offset]     & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) |
           ((data[offset + 2] & 0xFF) <<  8) |  (data[offset + 3] & 0xFF);
  }
}
