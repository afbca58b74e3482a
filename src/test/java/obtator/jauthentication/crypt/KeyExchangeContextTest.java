/*
 * Drives KeyExchangeContext with replies built by TestServer. One test recomputes the shared
 * secret from the server's side and derives the expected 104-byte key block with
 * pseudoRandomFunction; others pin fixed PRF outputs and the key block length. The refusal tests
 * feed broken replies, out-of-date certificates and mismatched issuers or signers, and check both
 * the returned status and the SEVERE message logged. setUp builds the production and test chains
 * once and adds a handler to the obtator logger, where Log.error writes, so lastError holds the
 * latest SEVERE message.
 */
package obtator.jauthentication.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import obtator.jauthentication.AuthUtils;

class KeyExchangeContextTest {
   /**
    * Chains built once in setUp with the PROD or TEST issuer name, indexed [0] server, [1] issuer,
    * [2] self-signed root.
    */
   private static X509Certificate[] prod;
   private static X509Certificate[] test;
   /**
    * Latest SEVERE message seen by the handler; refuses clears it before each init so a message
    * from an earlier call can't satisfy a check.
    */
   private static String lastError;

   @BeforeAll
   static void setUp() throws Exception {
      prod = TestServer.chain(TestServer.PROD);
      test = TestServer.chain(TestServer.TEST);
      Logger.getLogger("obtator").addHandler(new Handler() {
         @Override
         public void publish(LogRecord record) {
            // Only SEVERE records count, the level Log.error uses, so info and warning messages
            // never overwrite lastError.
            if (record.getLevel() == Level.SEVERE) {
               lastError = record.getMessage();
            }
         }

         @Override
         public void flush() {
         }

         @Override
         public void close() {
         }
      });
   }

   /**
    * Runs pseudoRandomFunction with fixed seeds of 32 bytes of 0x11 and 0x22, fails the test if it
    * returns false, and returns the array of the requested length after the call fills it.
    */
   private static byte[] prf(byte[] secret, String label, int length) {
      byte[] result = new byte[length];
      assertTrue(KeyExchangeContext.pseudoRandomFunction(secret, label.getBytes(), seed(0x11), seed(0x22), result));
      return result;
   }

   private static byte[] seed(int value) {
      byte[] seed = new byte[32];
      Arrays.fill(seed, (byte)value);
      return seed;
   }

   @Test
   void newContextSendsTimedNonceAndPublicValue() {
      // Seconds are read before construction and again after it, so the window covers the moment
      // the nonce is made.
      long before = System.currentTimeMillis() / 1000L;
      KeyExchangeContext ctx = new KeyExchangeContext(128);
      // Reads the nonce's first four big-endian bytes as a signed int, so the nonce must start
      // with the current Unix time in seconds.
      long seconds = ByteBuffer.wrap(ctx.getNonce().toByteArray()).getInt();
      assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000L);
      // The public value must lie strictly between 1 and PRIME, the modulus TestServer also uses.
      assertTrue(ctx.getPublicValue().compareTo(BigInteger.ONE) > 0 && ctx.getPublicValue().compareTo(TestServer.PRIME) < 0);
      assertFalse(ctx.isInitialized());
   }

   @Test
   void handshakeDerivesTheKeyBlockTwice() throws Exception {
      // Each round uses a new context and server, so the nonce, the client's public value, y and
      // server.clientRandom all change between rounds.
      for (int round = 0; round < 2; ++round) {
         KeyExchangeContext ctx = new KeyExchangeContext(128);
         TestServer server = new TestServer();
         assertEquals(CipherContextStatus.SUCCESS, ctx.init(server.reply(prod)));
         assertTrue(ctx.isInitialized());

         // The shared secret from the server's side, the client's public value raised to y modulo
         // PRIME; the key blocks match only if the context reaches the same value from the
         // server's 2^y mod PRIME in the reply.
         byte[] preMaster = ctx.getPublicValue().modPow(server.y, TestServer.PRIME).toByteArray();
         // toByteArray adds a zero byte when the top bit is set; dropping it leaves the unsigned
         // big-endian value, as AuthUtils.toUnsigned does.
         if (preMaster[0] == 0) {
            preMaster = Arrays.copyOfRange(preMaster, 1, preMaster.length);
         }
         // The nonce enters the PRF in its toByteArray form, sign byte included if there is one.
         byte[] nonce = ctx.getNonce().toByteArray();
         // The 16 bytes the server sent sit in the last 16 of 32 bytes with zeros in front, the
         // same result AuthUtils.fitToLength(clientRandom, 32) gives.
         byte[] random = new byte[32];
         System.arraycopy(server.clientRandom, 0, random, 16, 16);
         // Expected derivation: a 48-byte master secret from the shared secret, then a 104-byte
         // key block from the master secret, both seeded with the nonce and the padded random.
         byte[] master = new byte[48];
         KeyExchangeContext.pseudoRandomFunction(preMaster, "master secret".getBytes(), nonce, random, master);
         byte[] keyBlock = new byte[104];
         KeyExchangeContext.pseudoRandomFunction(master, "key expansion".getBytes(), nonce, random, keyBlock);
         assertArrayEquals(keyBlock, ctx.getKeyBlock());
      }

      // a chain of four: the path runs from the server's issuer up to the last certificate
      KeyPair middleKey = TestServer.rsa();
      String middle = "CN=Example Middle, O=Example, C=US";
      // This issuer keeps the PROD subject and ISSUER_KEY, so prod[0]'s signature still verifies
      // against it, but it is signed by middleKey rather than by the root.
      X509Certificate issuer = TestServer.cert(TestServer.PROD, TestServer.ISSUER_KEY, middle, middleKey.getPrivate(), -1, 30);
      // The middle CA holds middleKey and is signed by ROOT_KEY, linking the issuer to prod[2],
      // the self-signed root.
      X509Certificate ca = TestServer.cert(middle, middleKey, TestServer.ROOT, TestServer.ROOT_KEY.getPrivate(), -1, 30);
      assertEquals(CipherContextStatus.SUCCESS, new KeyExchangeContext(128).init(new TestServer().reply(prod[0], issuer, ca, prod[2])));
   }

   @Test
   void testModeExpectsTheTestIssuer() throws Exception {
      KeyExchangeContext ctx = new KeyExchangeContext(128);
      // Test mode is set before init, which checks the issuer name; with the mode off, the same
      // chain is refused as mixed in refusesWrongIssuersAndSigners.
      ctx.setTestMode(true);
      assertEquals(CipherContextStatus.SUCCESS, ctx.init(new TestServer().reply(test)));
      assertTrue(ctx.isInitialized());
   }

   @Test
   void pseudoRandomFunctionKnownAnswers() {
      // Secret bytes are 0, 1, up to 47; with prf's fixed seeds every input of these known answers
      // is reproducible.
      byte[] secret = new byte[48];
      for (int i = 0; i < secret.length; ++i) {
         secret[i] = (byte)i;
      }
      // Pins the 104-byte output, the key block size, for this input; any change to how the
      // secret, label and seeds are combined shows as a mismatch here.
      assertEquals("0396dc0e39b4c47c734e5c01f36993d50111870e7edbbddfdba8210b210667a2accdecd3397092e12adfa52cb58c3ae887afa955851a665c2e58a7af9528b1f10398b47f79bb1db59073cfe9ce16043deb1763eed547743e69d63f0edc73906567f65f7b666bbf0a",
            HexFormat.of().formatHex(prf(secret, "key expansion", 104)));
      // an odd length: both halves share the middle byte
      assertEquals("86c4a07fd93085339f8af3c2b0490f6d1a3cb6c37be8b212a26cd1c90af9c10db9f46afc5c9a6d8c2107349d33302931",
            HexFormat.of().formatHex(prf(Arrays.copyOf(secret, 47), "master secret", 48)));
   }

   @Test
   void setKeyBlockTakesExactly104Bytes() {
      KeyExchangeContext ctx = new KeyExchangeContext(128);
      // One byte short of 104 is ignored and the context stays uninitialized.
      ctx.setKeyBlock(new byte[103]);
      assertFalse(ctx.isInitialized());
      byte[] keyBlock = new byte[104];
      AuthUtils.RANDOM.nextBytes(keyBlock);
      // 104 random bytes are accepted and read back unchanged.
      ctx.setKeyBlock(keyBlock);
      assertTrue(ctx.isInitialized());
      assertArrayEquals(keyBlock, ctx.getKeyBlock());
   }

   /**
    * Expects init to return status and leave the context uninitialized; when why is given, a
    * SEVERE message must have been logged and begin with it, matching the logged text character
    * for character.
    */
   private static void refuses(CipherContextStatus status, String why, String reply, boolean testMode) {
      KeyExchangeContext ctx = new KeyExchangeContext(128);
      ctx.setTestMode(testMode);
      lastError = null;
      assertEquals(status, ctx.init(reply));
      assertFalse(ctx.isInitialized());
      if (why != null) {
         assertNotNull(lastError, why);
         assertTrue(lastError.startsWith(why), lastError);
      }
   }

   @Test
   void refusesBadReplies() throws Exception {
      TestServer server = new TestServer();
      String full = server.reply(prod);
      // An empty reply must fail, with no message check.
      refuses(CipherContextStatus.FAILED, null, "", false);
      // Cutting at the last separator drops the final certificate token while the count still says
      // three.
      refuses(CipherContextStatus.FAILED, null, full.substring(0, full.lastIndexOf(';')), false);
      // Two certificates, correctly counted, are too few.
      refuses(CipherContextStatus.FAILED, "Error: too short cert chain", server.reply(prod[0], prod[1]), false);
      // Ten zero bytes replace the server's signature while the chain stays valid, so only the
      // signature check can refuse it.
      refuses(CipherContextStatus.FAILED, "signature verification failed", server.reply(new byte[10], prod), false);
   }

   @Test
   void refusesCertificatesOutOfDate() throws Exception {
      TestServer server = new TestServer();
      // Valid from 30 days ago to one day ago, so already expired; early opens tomorrow, so it is
      // not yet valid.
      X509Certificate expired = TestServer.server(TestServer.PROD, TestServer.ISSUER_KEY.getPrivate(), -30, -1);
      X509Certificate early = TestServer.server(TestServer.PROD, TestServer.ISSUER_KEY.getPrivate(), 1, 30);
      // These are the statuses CipherContextStatus.fromValidity gives for EXPIRED and
      // NOT_YET_VALID.
      refuses(CipherContextStatus.CERT_EXPIRED, "Error: first cert is expired", server.reply(expired, prod[1], prod[2]), false);
      refuses(CipherContextStatus.CERT_NOT_YET_VALID, "Error: first cert is not yet valid", server.reply(early, prod[1], prod[2]), false);
   }

   @Test
   void refusesWrongIssuersAndSigners() throws Exception {
      TestServer server = new TestServer();
      // The test chain in production mode and the production chain in test mode are both refused
      // with the same message.
      refuses(CipherContextStatus.FAILED, "Error: the first cert is invalid, test and production mixed", server.reply(test), false);
      refuses(CipherContextStatus.FAILED, "Error: the first cert is invalid, test and production mixed", server.reply(prod), true);
      // Signed by the right key but naming CN=other.example as issuer, neither the production nor
      // the test name.
      X509Certificate otherIssuer = TestServer.server("CN=other.example", TestServer.ISSUER_KEY.getPrivate(), -1, 30);
      refuses(CipherContextStatus.FAILED, "Error: the first cert is invalid", server.reply(otherIssuer, prod[1], prod[2]), false);
      // Names PROD as issuer but is signed with the server's own key, so it doesn't verify against
      // prod[1]'s public key.
      X509Certificate bySelf = TestServer.server(TestServer.PROD, TestServer.SERVER_KEY.getPrivate(), -1, 30);
      refuses(CipherContextStatus.FAILED, "Error: first was not signed with second", server.reply(bySelf, prod[1], prod[2]), false);
      // prod[0] verifies against test[1] because both chains share ISSUER_KEY, so the refusal
      // comes from the second cert's TEST name.
      refuses(CipherContextStatus.FAILED, "Error: the second cert is invaid, test and production mixed", server.reply(prod[0], test[1], test[2]), false);
      // Holds ISSUER_KEY and the PROD name so the first link verifies, but claims ROOT as issuer
      // while being self-signed with ISSUER_KEY, so the link to the root fails.
      X509Certificate unanchored = TestServer.cert(TestServer.PROD, TestServer.ISSUER_KEY, TestServer.ROOT, TestServer.ISSUER_KEY.getPrivate(), -1, 30);
      refuses(CipherContextStatus.FAILED, "Error: chain verification failed", server.reply(prod[0], unanchored, prod[2]), false);
   }
}
