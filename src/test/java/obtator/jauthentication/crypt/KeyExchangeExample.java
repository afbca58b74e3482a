/*
 * Runs in production mode unless the first argument is exactly --test; nonce and public value
 * print as unsigned hex with any sign byte dropped, and the key block prints only after a
 * successful init.
 */
package obtator.jauthentication.crypt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;

import jutils.crypt.HexCodec;
import obtator.jauthentication.AuthUtils;

// The client's side of one key exchange: prints what it sends, reads the server's reply line from standard input.
public final class KeyExchangeExample {
   private static String hex(BigInteger value) {
      return HexCodec.encode(AuthUtils.toUnsigned(value.toByteArray()));
   }

   public static void main(String[] args) throws Exception {
      KeyExchangeContext ctx = new KeyExchangeContext(128);
      ctx.setTestMode(args.length > 0 && args[0].equals("--test"));
      System.out.println("nonce " + hex(ctx.getNonce()));
      System.out.println("public " + hex(ctx.getPublicValue()));
      String reply = new BufferedReader(new InputStreamReader(System.in)).readLine();
      // Input that ends before any line gives null, passed on as an empty reply, which
      // refusesBadReplies expects to fail.
      CipherContextStatus status = ctx.init(reply == null ? "" : reply);
      System.out.println("status " + status + " initialized " + ctx.isInitialized());
      if (ctx.isInitialized()) {
         System.out.println("keyblock " + HexCodec.encode(ctx.getKeyBlock()));
      }
   }
}
