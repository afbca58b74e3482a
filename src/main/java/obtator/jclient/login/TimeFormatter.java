/*
 * Renders a Date as second-precision text in UTC followed by the literal UTC, through one
 * immutable formatter that can be shared across threads.
 */
package obtator.jclient.login;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public final class TimeFormatter {
   private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC);

   private TimeFormatter() {
   }

   public static String format(Date date) {
      return FORMAT.format(date.toInstant());
   }
}
