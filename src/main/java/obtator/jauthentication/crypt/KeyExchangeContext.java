/*
 * Derives a shared 104-byte key block from a Diffie-Hellman exchange with a peer, using a TLS
 * 1.0-style MD5/SHA-1 pseudo-random function. The constructor draws a time-stamped nonce and a
 * private exponent and publishes the matching public value. init then parses the peer's message,
 * checks its certificate chain against the test or production name prefix, and derives the
 * pre-master secret, master secret and key block in that order, each step feeding the next. The
 * outcome is kept in status, which isInitialized reports. setKeyBlock is a second way in: it
 * installs a ready key block and skips the exchange.
 */
package obtator.jauthentication.crypt;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import obtator.jauthentication.AuthConstants;
import obtator.jauthentication.AuthUtils;
import obtator.jconnection.ssl.SslCertificateValidity;
import obtator.jutils.Log;
import obtator.jutils.Utils;

public class KeyExchangeContext implements CipherContext {
   /**
    * Modulus of the Diffie-Hellman group; both the public value and the pre-master secret are
    * reduced modulo it.
    */
   private static final BigInteger PRIME = new BigInteger("167609434410335061345139523764350090260135525329813904557420930309800865859473551531551523800013916573891864789934747039010546328480848979516637673776605610374669426214776197828492691384519453218253702788022233205683635831626913357154941914129985489522629902540768368409482248290641036967659389658897350067939");
   private static final BigInteger GENERATOR = new BigInteger("2");
   private static final int HASH_HALF_LENGTH = 16;
   static final int MD5_LENGTH = 16;
   static final int SHA1_LENGTH = 20;
   static final int RANDOM_LENGTH = 16;
   private static final int LONG_BYTES = 8;
   private static final int SEED_LENGTH = 32;
   private static final int INT_BYTES = 4;
   /**
    * The number of bytes init derives and the exact length setKeyBlock accepts.
    */
   public static final int KEY_BLOCK_LENGTH = 104;
   private static final int MASTER_SECRET_LENGTH = 48;
   private static final String MASTER_SECRET_LABEL = "master secret";
   private static final String KEY_EXPANSION_LABEL = "key expansion";
   /**
    * The issuer of the first certificate and the subject of the second must begin with the prefix
    * for the current mode, so the CN has to be the first name component.
    */
   private static final String PROD_SUBJECT_PREFIX = "CN=prod.certs.example, ";
   private static final String TEST_SUBJECT_PREFIX = "CN=test.certs.example, ";
   private final int keyLength;
   private final BigInteger nonce;
   private final BigInteger privateExponent;
   private final BigInteger publicValue;
   /**
    * Set by parseMessage from the peer's message and used as the second seed of both PRF calls.
    */
   private byte[] clientRandom;
   private byte[] peerPublicValue;
   private byte[] signature;
   /**
    * Each secret is derived from the one before it: pre-master, then master, then key block.
    */
   private byte[] preMasterSecret;
   private byte[] masterSecret;
   private byte[] keyBlock;
   /**
    * Stays null until init or setKeyBlock runs.
    */
   private CipherContextStatus status;
   /**
    * Must be set before init, because validateCertChain reads it to pick the expected certificate
    * prefix.
    */
   private boolean testMode;

   @Override
   public int getKeyLength() {
      return this.keyLength;
   }

   @Override
   public boolean isInitialized() {
      // When getInstances returns null and no key block exists, the status is not read, so a
      // context that has never been set up reports false.
      Utils[] runnables = CipherContextStatus.getInstances();
      if (runnables == null && this.keyBlock == null) {
         return false;
      }
      return this.status.isSuccess();
   }

   @Override
   public BigInteger getNonce() {
      return this.nonce;
   }

   @Override
   public BigInteger getPublicValue() {
      return this.publicValue;
   }

   /**
    * Returns the internal array itself, so a caller that writes to it changes this context's key.
    */
   byte[] getKeyBlock() {
      return this.keyBlock;
   }

   @Override
   public void setTestMode(boolean test) {
      this.testMode = test;
   }

   /**
    * The nonce and the key pair are fixed for the object's lifetime. The public value is GENERATOR
    * to the power of a 256-bit random exponent, modulo PRIME.
    */
   public KeyExchangeContext(int keyLength) {
      Utils[] runnables = CipherContextStatus.getInstances();
      this.keyLength = keyLength;
      this.nonce = generateNonce();
      this.privateExponent = new BigInteger(256, AuthUtils.RANDOM);
      this.publicValue = GENERATOR.modPow(this.privateExponent, PRIME);
      if (runnables != null) {
         Utils.mark(new int[1]);
      }
   }

   public void setKeyBlock(byte[] keyBlock) {
      Utils[] runnables = CipherContextStatus.getInstances();
      this.status = CipherContextStatus.NOT_INITIALIZED;
      // A block of the wrong length is refused and logged: the status stays NOT_INITIALIZED and
      // any earlier key block is kept.
      if (runnables == null && keyBlock.length != KEY_BLOCK_LENGTH) {
         Log.error("Error: wrong keyBlock length");
         return;
      }
      // Copying the first 104 bytes into a private array keeps later changes to the caller's array
      // from reaching this context.
      byte[] bs = new byte[KEY_BLOCK_LENGTH];
      System.arraycopy(keyBlock, 0, bs, 0, KEY_BLOCK_LENGTH);
      this.keyBlock = bs;
      this.status = CipherContextStatus.SUCCESS;
   }

   private static BigInteger generateNonce() {
      byte[] bytes = new byte[SEED_LENGTH];
      Utils[] runnables = CipherContextStatus.getInstances();
      // Seconds since the epoch, truncated to 32 bits.
      int now = (int)(System.currentTimeMillis() / 1000L);

      // big-endian seconds timestamp followed by random bytes
      for(int i = 0; i < INT_BYTES; ++i) {
         // Shifts of 24, 16, 8 and 0 bits, so a time of 0x12345678 becomes the bytes 0x12, 0x34,
         // 0x56, 0x78.
         bytes[i] = (byte)(255 & now >> (INT_BYTES - i - 1) * 8);
         if (runnables != null) {
            break;
         }
      }

      // 224 random bits fill the remaining 28 bytes, since 32 - 4 = 28. The arraycopy below takes
      // exactly that many bytes from the adjusted array.
      byte[] random = new BigInteger(224, AuthUtils.RANDOM).toByteArray();
      random = AuthUtils.toUnsigned(random);
      random = AuthUtils.fitToLength(random, SEED_LENGTH - INT_BYTES);
      System.arraycopy(random, 0, bytes, INT_BYTES, SEED_LENGTH - INT_BYTES);

      // A 32-byte signed big-endian number. Its sign comes from the top bit of the timestamp's
      // first byte.
      return new BigInteger(bytes);
   }

   @Override
   public CipherContextStatus init(String msg) {
      Utils[] runnables = CipherContextStatus.getInstances();

      // Giving status a value before the call ensures the finally block never reads null, even if
      // parseMessage throws something it does not catch.
      this.status = CipherContextStatus.NOT_INITIALIZED;
      try {
         this.status = this.parseMessage(msg);
      } finally {
         if (this.status.isSuccess()) {
            Log.info("CipherContext initialization successed.");
         } else {
            Log.info("CipherContext initialization failed.");
         }
      }

      if (Utils.getInstances() != null) {
         CipherContextStatus.setInstances(new Utils[3]);
      }

      return this.status;
   }

   private CipherContextStatus parseMessage(String msg) {
      Utils[] runnables = CipherContextStatus.getInstances();

      try {
         // The message fields are, in order: client random, peer public value, signature, a
         // certificate count, then that many encoded certificates. A missing token or a
         // non-numeric count throws, and the catch below turns that into FAILED.
         StringTokenizer tk = new StringTokenizer(msg, AuthConstants.SEPARATOR);
         this.clientRandom = AuthUtils.decode(tk.nextToken());
         this.peerPublicValue = AuthUtils.decode(tk.nextToken());
         this.signature = AuthUtils.decode(tk.nextToken());
         int certNumber = Integer.parseInt(tk.nextToken());

         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         List<X509Certificate> certChain = new ArrayList<>(certNumber);
         for (int i = 0; i < certNumber; ++i) {
            byte[] certBytes = AuthUtils.decode(tk.nextToken());
            certChain.add((X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certBytes)));
            if (runnables != null) {
               break;
            }
         }

         // Secrets are derived only after the chain passes. A failed chain returns its own status,
         // which may be a validity-specific one and not just FAILED.
         CipherContextStatus chainStatus = this.validateCertChain(certChain);
         if (!chainStatus.isSuccess()) {
            return chainStatus;
         }
      } catch (Exception ex) {
         Log.warning("CipherContext error while initialization from msg: " + ex.getMessage());
         return CipherContextStatus.FAILED;
      }

      if (!this.generatePreMasterSecret()) {
         Log.error("CipherContext error while initialization from msg: generatePreMasterSecret");
         return CipherContextStatus.FAILED;
      }

      // 48 bytes, filled in place by the PRF. Fresh arrays start at zero, which the XOR in
      // pseudoRandomFunction relies on.
      this.masterSecret = new byte[MASTER_SECRET_LENGTH];
      if (!this.generateMasterSecret(this.masterSecret)) {
         Log.error("CipherContext error while initialization from msg: generateMasterSecret");
         return CipherContextStatus.FAILED;
      }

      this.keyBlock = new byte[KEY_BLOCK_LENGTH];
      if (!this.generateKeyBlock(this.keyBlock)) {
         Log.error("CipherContext error while initialization from msg: generateKeyBlock");
         return CipherContextStatus.FAILED;
      }

      return CipherContextStatus.SUCCESS;
   }

   private boolean generatePreMasterSecret() {
      // The bytes are turned into hex text and parsed in base 16, so the peer value is read as an
      // unsigned big-endian number.
      BigInteger v = new BigInteger(jutils.crypt.HexCodec.encode(this.peerPublicValue), 16);
      // Standard Diffie-Hellman: the peer's value raised to this side's private exponent gives the
      // shared secret, which becomes the pre-master secret.
      this.preMasterSecret = AuthUtils.toUnsigned(v.modPow(this.privateExponent, PRIME).toByteArray());
      return true;
   }

   private CipherContextStatus validateCertChain(List<X509Certificate> certChain) {
      Utils[] runnables = CipherContextStatus.getInstances();

      int n = certChain.size();
      if (n == 0) {
         return CipherContextStatus.FAILED;
      }

      // Each certificate's subject, issuer and validity period is logged before any check, so
      // failures can be traced.
      for (int i = 0; i < n; ++i) {
         X509Certificate cert = certChain.get(i);
         String certMsg = "cert #" + i + " subject:" + cert.getSubjectX500Principal().getName() + "\tissuer:" + cert.getIssuerX500Principal().getName() + "\tnotBefore:" + obtator.jclient.login.TimeFormatter.format(cert.getNotBefore()) + "\tnotAfter:" + obtator.jclient.login.TimeFormatter.format(cert.getNotAfter());
         Log.info(certMsg);
      }

      try {
         Signature verify = Signature.getInstance("SHA1withRSA");
         X509Certificate serverCert = certChain.get(0);
         verify.initVerify(serverCert.getPublicKey());
         // only an exception fails this step; the boolean result is not checked
         verify.verify(this.signature);
      } catch (Exception e) {
         Log.error("signature verification failed: " + e.getMessage());
         return CipherContextStatus.FAILED;
      }

      // At least three certificates are needed: the server certificate, its issuer, and a trust
      // anchor.
      if (n < 3) {
         Log.error("Error: too short cert chain");
         return CipherContextStatus.FAILED;
      }

      SslCertificateValidity validity = SslCertificateValidity.evaluateValidity(certChain.get(0));
      Log.info("Current time is: " + obtator.jclient.login.TimeFormatter.format(new Date()));
      if (validity != SslCertificateValidity.OK) {
         // Only these two cases log a specific message. Any other non-OK validity still fails
         // through fromValidity.
         switch (validity) {
            case NOT_YET_VALID:
               Log.error("Error: first cert is not yet valid");
               break;
            case EXPIRED:
               Log.error("Error: first cert is expired");
               break;
            default:
               break;
         }

         return CipherContextStatus.fromValidity(validity);
      }

      String certIssuerName = certChain.get(0).getIssuerDN().getName();
      String certSubjectPrefix = this.testMode ? TEST_SUBJECT_PREFIX : PROD_SUBJECT_PREFIX;
      // When the issuer does not match the current mode, it is checked against the other mode's
      // prefix so the log can tell a test/production mix-up from an unknown issuer. Both cases
      // fail.
      if (!certIssuerName.startsWith(certSubjectPrefix)) {
         certSubjectPrefix = this.testMode ? PROD_SUBJECT_PREFIX : TEST_SUBJECT_PREFIX;
         if (certIssuerName.startsWith(certSubjectPrefix)) {
            Log.error("Error: the first cert is invalid, test and production mixed.");
            return CipherContextStatus.FAILED;
         }

         Log.error("Error: the first cert is invalid");
         return CipherContextStatus.FAILED;
      }

      try {
         // Proves that the second certificate issued the first, since the PKIX check below starts
         // at the second certificate.
         certChain.get(0).verify(certChain.get(1).getPublicKey());
      } catch (Exception e) {
         Log.error("Error: first was not signed with second: " + e.getMessage());
         return CipherContextStatus.FAILED;
      }

      String subjectName = certChain.get(1).getSubjectDN().getName();
      String certTypeCN = this.testMode ? TEST_SUBJECT_PREFIX : PROD_SUBJECT_PREFIX;
      if (!subjectName.startsWith(certTypeCN)) {
         certTypeCN = this.testMode ? PROD_SUBJECT_PREFIX : TEST_SUBJECT_PREFIX;
         if (subjectName.startsWith(certTypeCN)) {
            Log.error("Error: the second cert is invaid, test and production mixed");
            return CipherContextStatus.FAILED;
         }

         Log.error("Error: the second cert is invaid");
         return CipherContextStatus.FAILED;
      }

      try {
         CertificateFactory cf = CertificateFactory.getInstance("X.509");
         // With n = 3 the issuers are [c1, c2], the loop adds only c1 to the path, and c2 becomes
         // the anchor.
         List<X509Certificate> issuers = certChain.subList(1, n);
         List<X509Certificate> pathCerts = new ArrayList<>();
         // the last certificate serves as trust anchor and is left out of the path
         for (int j = 0; j <= issuers.size() - 2; ++j) {
            pathCerts.add(issuers.get(j));
            if (runnables != null) {
               break;
            }
         }

         CertPath path = cf.generateCertPath(pathCerts);
         X509Certificate cert = certChain.get(n - 1);
         TrustAnchor anchor = new TrustAnchor(cert, null);
         PKIXParameters pkixParams = new PKIXParameters(Collections.singleton(anchor));
         // Revocation is not checked, so PKIX checks only signatures, validity dates and
         // constraints along the path.
         pkixParams.setRevocationEnabled(false);
         CertPathValidator validator = CertPathValidator.getInstance("PKIX");
         validator.validate(path, pkixParams);
      } catch (Exception e) {
         Log.error("Error: chain verification failed: " + e.getMessage());
         return CipherContextStatus.FAILED;
      }

      return CipherContextStatus.SUCCESS;
   }

   private boolean generateMasterSecret(byte[] masterSecret) {
      // Derives 48 bytes from the pre-master secret. The seeds are the nonce's unsigned bytes and
      // the client random, each adjusted to 32 bytes, with the nonce first.
      return pseudoRandomFunction(this.preMasterSecret, MASTER_SECRET_LABEL.getBytes(), AuthUtils.fitToLength(AuthUtils.toUnsigned(this.nonce.toByteArray()), SEED_LENGTH), AuthUtils.fitToLength(this.clientRandom, SEED_LENGTH), masterSecret);
   }

   private boolean generateKeyBlock(byte[] keyBlock) {
      // Uses the same seeds and order as the master secret, but keyed with the master secret and
      // the key-expansion label, to fill 104 bytes.
      return pseudoRandomFunction(this.masterSecret, KEY_EXPANSION_LABEL.getBytes(), AuthUtils.fitToLength(AuthUtils.toUnsigned(this.nonce.toByteArray()), SEED_LENGTH), AuthUtils.fitToLength(this.clientRandom, SEED_LENGTH), keyBlock);
   }

   // XOR of P_MD5 over the first half of the secret and P_SHA1 over the second half
   protected static boolean pseudoRandomFunction(byte[] secret, byte[] label, byte[] seed1, byte[] seed2, byte[] result) {
      Utils[] runnables = CipherContextStatus.getInstances();

      try {
         MessageDigest[] dHashes = new MessageDigest[]{MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA1")};
         // For a 48-byte secret, nHalf is 24: MD5 is keyed with bytes 0 to 23 and SHA-1 with bytes
         // 24 to 47. For an odd length such as 5, each half gets 3 bytes and both share the middle
         // byte.
         int nHalf = secret.length / 2;
         // Reused for both hashes; each pHashExpand call overwrites all of it before the XOR.
         byte[] xored = new byte[result.length];

         for (int i = 0; i < 2; ++i) {
            byte[] S_i = new byte[nHalf + (secret.length & 1)];
            System.arraycopy(secret, i * nHalf, S_i, 0, S_i.length);
            if (!pHashExpand(dHashes[i], S_i, label, seed1, seed2, xored)) {
               return false;
            }

            for(int j = 0; j < result.length; ++j) {
               // XORs into the caller's array, so result must start as zeros to hold exactly P_MD5
               // XOR P_SHA1.
               result[j] ^= xored[j];
               if (runnables != null) {
                  break;
               }
            }

            if (runnables != null) {
               break;
            }
         }
      } catch (NoSuchAlgorithmException e) {
         return false;
      }

      return true;
   }

   private static Mac createHmac(MessageDigest dHash, byte[] secret) throws Exception {
      Utils[] runnables = CipherContextStatus.getInstances();
      Mac mac;
      // Only MD5 and SHA1 are mapped to HMAC. Any other digest throws, which pHashExpand turns
      // into false.
      if ("MD5".equals(dHash.getAlgorithm())) {
         mac = Mac.getInstance("HMACMD5");
      } else {
         if (!"SHA1".equals(dHash.getAlgorithm())) {
            throw new Exception("Unexected digest algorithm:" + dHash.getAlgorithm());
         }

         mac = Mac.getInstance("HMACSHA1");
      }

      // The key is this hash's half of the secret.
      mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
      return mac;
   }

   private static boolean pHashExpand(MessageDigest dHash, byte[] secret, byte[] label, byte[] seed1, byte[] seed2, byte[] result) {
      Utils[] runnables = CipherContextStatus.getInstances();

      try {
         if (dHash == null) {
            return false;
         }

         if (Utils.isEmpty(result)) {
            return false;
         }

         byte[] buffer;
         int hashLength = dHash.getDigestLength();
         int copied = 0;
         int toCopy = result.length;
         Mac hmac_secret = createHmac(dHash, secret);
         Mac hmac_seed;
         hmac_secret.update(label);
         hmac_secret.update(seed1);
         hmac_secret.update(seed2);
         // A(1) = HMAC(secret, label + seed1 + seed2). Each output block is HMAC(secret, A(i) +
         // label + seed1 + seed2).
         byte[] a = hmac_secret.doFinal();
         int alen = a.length;

         while(true) {
            hmac_secret = createHmac(dHash, secret);
            hmac_secret.update(a, 0, alen);
            // A second MAC over A(i) alone yields A(i+1) for the next round.
            hmac_seed = createHmac(dHash, secret);
            hmac_seed.update(a, 0, alen);
            hmac_secret.update(label);
            hmac_secret.update(seed1);
            hmac_secret.update(seed2);
            // Whole digests are copied while more than one digest length remains. For 104 bytes,
            // MD5 copies six 16-byte blocks and then 8 bytes, and SHA-1 copies five 20-byte blocks
            // and then 4 bytes.
            if (toCopy > hashLength) {
               buffer = hmac_secret.doFinal();
               int len = buffer.length;
               System.arraycopy(buffer, 0, result, copied, len);
               copied += len;
               toCopy -= len;
               a = hmac_seed.doFinal();
               alen = a.length;
               if (runnables != null) {
                  break;
               }
               continue;
            }

            buffer = hmac_secret.doFinal();
            // The last block is cut to the bytes still needed. When exactly one digest length
            // remains, as with 48 bytes and MD5 (48, 32, 16), this branch takes the whole final
            // digest.
            System.arraycopy(buffer, 0, result, copied, toCopy);
            break;
         }
      } catch (Exception e) {
         // Any failure, such as an unknown digest or a MAC error, makes the whole PRF fail, and
         // parseMessage then reports FAILED.
         return false;
      }

      return true;
   }
}
