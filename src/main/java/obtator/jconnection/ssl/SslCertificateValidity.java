/*
 * Sorts a certificate into three outcomes by calling checkValidity and catching the two exceptions
 * it throws for a window not yet open or already closed; CipherContextStatus.fromValidity turns
 * these outcomes into statuses.
 */
package obtator.jconnection.ssl;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public enum SslCertificateValidity {
   OK,
   NOT_YET_VALID,
   EXPIRED;

   // the certificate's validity against the current time
   public static SslCertificateValidity evaluateValidity(X509Certificate cert) {
      try {
         cert.checkValidity();
         return OK;
      } catch (CertificateNotYetValidException e) {
         return NOT_YET_VALID;
      } catch (CertificateExpiredException e) {
         return EXPIRED;
      }
   }
}
