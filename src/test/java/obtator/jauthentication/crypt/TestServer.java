/*
 * Three RSA key pairs are made once per class load, so certificates created in different tests
 * still link to each other. Each instance holds a random exponent y and 16 random bytes; reply
 * joins these bytes, the server's public value 2^y mod PRIME, a signature and a counted list of
 * certificates with the separator. cert lets a test choose the subject, the key, the issuer name
 * and the signing key independently, which is how the tests build expired, misnamed and wrongly
 * signed certificates.
 */
package obtator.jauthentication.crypt;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.StringJoiner;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import obtator.jauthentication.AuthConstants;
import obtator.jauthentication.AuthUtils;

// Plays the server's part for the tests and the example: certificate chains made at run time and the reply line.
final class TestServer {
   /**
    * The modulus for the server's public value, and the upper bound the tests place on the
    * client's.
    */
   static final BigInteger PRIME = new BigInteger("167609434410335061345139523764350090260135525329813904557420930309800865859473551531551523800013916573891864789934747039010546328480848979516637673776605610374669426214776197828492691384519453218253702788022233205683635831626913357154941914129985489522629902540768368409482248290641036967659389658897350067939");
   static final String ROOT = "CN=Example Root, O=Example, C=US";
   static final String PROD = "CN=prod.certs.example, O=Example, C=US";
   static final String TEST = "CN=test.certs.example, O=Example, C=US";
   static final KeyPair ROOT_KEY = rsa();
   static final KeyPair ISSUER_KEY = rsa();
   static final KeyPair SERVER_KEY = rsa();
   /**
    * A random exponent below 2^256, fresh per instance; the tests use it to recompute the shared
    * secret.
    */
   final BigInteger y = new BigInteger(256, AuthUtils.RANDOM);
   final byte[] clientRandom = new byte[16];

   TestServer() {
      AuthUtils.RANDOM.nextBytes(this.clientRandom);
   }

   /**
    * 2048-bit RSA; checked exceptions become IllegalStateException so the static key fields can
    * call it.
    */
   static KeyPair rsa() {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(2048);
         return generator.generateKeyPair();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   // a certificate valid from fromDays to toDays around now, a CA unless it holds the server's key
   static X509Certificate cert(String subject, KeyPair key, String issuer, PrivateKey signer, int fromDays, int toDays) throws Exception {
      // fromDays -1 and toDays 30 give a window from one day before now to thirty days after; the
      // serial number is the current millisecond.
      long day = 86_400_000L;
      long now = System.currentTimeMillis();
      // Basic constraints are marked critical, with CA set for every key but SERVER_KEY, compared
      // by reference.
      return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Principal(issuer),
            BigInteger.valueOf(now), new Date(now + fromDays * day), new Date(now + toDays * day), new X500Principal(subject), key.getPublic())
            .addExtension(Extension.basicConstraints, true, new BasicConstraints(key != SERVER_KEY)).build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
   }

   // the server's own certificate
   static X509Certificate server(String issuer, PrivateKey signer, int fromDays, int toDays) throws Exception {
      return cert("CN=server.example", SERVER_KEY, issuer, signer, fromDays, toDays);
   }

   // the server's certificate, its issuer and the root that signed it
   static X509Certificate[] chain(String issuer) throws Exception {
      // PROD and TEST chains share ISSUER_KEY and ROOT_KEY, so they differ only in names; the root
      // signs itself.
      return new X509Certificate[]{server(issuer, ISSUER_KEY.getPrivate(), -1, 30),
            cert(issuer, ISSUER_KEY, ROOT, ROOT_KEY.getPrivate(), -1, 30), cert(ROOT, ROOT_KEY, ROOT, ROOT_KEY.getPrivate(), -1, 30)};
   }

   static String base64(byte[] bytes) {
      return Base64.getEncoder().encodeToString(bytes);
   }

   String reply(byte[] signature, X509Certificate... certs) throws Exception {
      StringJoiner reply = new StringJoiner(AuthConstants.SEPARATOR);
      // Tokens in order: clientRandom, the public value in toByteArray form (possibly with a
      // leading zero byte), the signature, the certificate count, then each DER certificate; three
      // certificates give seven tokens.
      reply.add(base64(this.clientRandom)).add(base64(BigInteger.TWO.modPow(this.y, PRIME).toByteArray())).add(base64(signature)).add(Integer.toString(certs.length));
      for (X509Certificate cert : certs) {
         reply.add(base64(cert.getEncoded()));
      }
      return reply.toString();
   }

   String reply(X509Certificate... certs) throws Exception {
      // SHA1withRSA with SERVER_KEY, the key held by every certificate that server() makes.
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(SERVER_KEY.getPrivate());
      return this.reply(signer.sign(), certs);
   }

   public static void main(String[] args) throws Exception {
      // Prints one line in the form KeyExchangeExample reads; it depends on nothing the client
      // prints.
      System.out.println(new TestServer().reply(chain(args.length > 0 && args[0].equals("--test") ? TEST : PROD)));
   }
}
