package obtator.jauthentication;

public final class AuthConstants {
   // splits the server's reply into tokens; no Base64 token holds it
   public static final String SEPARATOR = ";";

   private AuthConstants() {
   }
}
