/*
 * Turns a byte array into lowercase hexadecimal text, two digits per byte.
 */
package jutils.crypt;

import java.util.HexFormat;

public final class HexCodec {
   private HexCodec() {
   }

   public static String encode(byte[] bytes) {
      return HexFormat.of().formatHex(bytes);
   }
}
