/*
 * Keeps the latest screen flag, ordered by screenStamp.
 */
package am.iri.next;

import org.json.JSONObject;

final class ScreenMode
{
   boolean enabled;
   double stamp;

   void reset()
   {
      this.enabled = false;
      this.stamp = 0;
   }

   void receive(final JSONObject signal)
   {
      // A signal is ignored unless screen is a Boolean and screenStamp is a number.
      if (
         !(signal.opt("screen") instanceof
            Boolean) ||
         !(signal.opt("screenStamp") instanceof
            Number)
      )
         return;
      final double value =
         signal.optDouble("screenStamp");
      if (
         Double.isFinite(value) &&
         !(value < this.stamp)
      )
      {
         this.stamp = value;
         this.enabled =
            signal.optBoolean("screen");
      }
   }
}
