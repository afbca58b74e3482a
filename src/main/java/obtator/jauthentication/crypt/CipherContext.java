/*
 * Declares a context's accessors, a test-mode flag, and an init step that takes a message and
 * reports a CipherContextStatus.
 */
package obtator.jauthentication.crypt;

import java.math.BigInteger;

public interface CipherContext {
   int getKeyLength();

   boolean isInitialized();

   BigInteger getNonce();

   BigInteger getPublicValue();

   void setTestMode(boolean test);

   CipherContextStatus init(String msg);
}
