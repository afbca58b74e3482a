package obtator.jauthentication;

import java.security.SecureRandom;
import java.util.Base64;

public final class AuthUtils {
   public static final SecureRandom RANDOM = new SecureRandom();

   private AuthUtils() {
   }

   public static byte[] decode(String base64) {
      return Base64.getDecoder().decode(base64);
   }

   // drops the leading zero byte that BigInteger.toByteArray() adds for the sign
   public static byte[] toUnsigned(byte[] bytes) {
      if (bytes.length > 1 && bytes[0] == 0) {
         byte[] unsigned = new byte[bytes.length - 1];
         System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
         return unsigned;
      }
      return bytes;
   }

   // exactly length bytes: leading zeros added, or the last (low-order) bytes kept
   public static byte[] fitToLength(byte[] bytes, int length) {
      byte[] fitted = new byte[length];
      int n = Math.min(bytes.length, length);
      System.arraycopy(bytes, bytes.length - n, fitted, length - n, n);
      return fitted;
   }
}
