/*
 * Sends messages to the java.util.logging logger named obtator, with error logged at SEVERE, the
 * level the tests' handler records.
 */
package obtator.jutils;

import java.util.logging.Logger;

public final class Log {
   private static final Logger LOGGER = Logger.getLogger("obtator");

   private Log() {
   }

   public static void info(String msg) {
      LOGGER.info(msg);
   }

   public static void warning(String msg) {
      LOGGER.warning(msg);
   }

   public static void error(String msg) {
      LOGGER.severe(msg);
   }
}
