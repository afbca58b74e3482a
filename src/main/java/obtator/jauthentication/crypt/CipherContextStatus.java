/*
 * Outcomes of setting up a cipher context, where only SUCCESS passes isSuccess; fromValidity maps
 * certificate validity onto them, and a static Utils array is held with a getter and setter.
 */
package obtator.jauthentication.crypt;

import obtator.jconnection.ssl.SslCertificateValidity;
import obtator.jutils.Utils;

public enum CipherContextStatus {
   NOT_INITIALIZED,
   SUCCESS,
   FAILED,
   CERT_NOT_YET_VALID,
   CERT_EXPIRED;

   private static Utils[] instances;

   public boolean isSuccess() {
      return this == SUCCESS;
   }

   public static CipherContextStatus fromValidity(SslCertificateValidity validity) {
      // OK gives SUCCESS and NOT_YET_VALID gives CERT_NOT_YET_VALID; the remaining value, EXPIRED,
      // falls to CERT_EXPIRED, and a null argument throws NullPointerException.
      switch (validity) {
         case OK:
            return SUCCESS;
         case NOT_YET_VALID:
            return CERT_NOT_YET_VALID;
         default:
            return CERT_EXPIRED;
      }
   }

   public static Utils[] getInstances() {
      return instances;
   }

   public static void setInstances(Utils[] utils) {
      instances = utils;
   }
}
