/*
 * Checks byte arrays for null or zero length, and keeps a static Utils array that mark sizes to
 * its argument's length, every slot null.
 */
package obtator.jutils;

public final class Utils {
   private static Utils[] instances;

   private Utils() {
   }

   public static boolean isEmpty(byte[] bytes) {
      return bytes == null || bytes.length == 0;
   }

   public static Utils[] getInstances() {
      return instances;
   }

   public static void mark(int[] marks) {
      instances = new Utils[marks.length];
   }
}
