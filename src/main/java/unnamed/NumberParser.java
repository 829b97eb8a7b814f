package unnamed;

public final class NumberParser {
   // parses decimal, or hexadecimal when the text contains an 'x' after the first character; returns the fallback on failure
   public static int parseInt(String text, int fallback) {
      try {
         int markerIndex;
         // The 'x' must come after index 0, so "0x1F" parses as hex 31 while "x1F" is tried as
         // decimal and returns the fallback; null text also returns the fallback.
         return (markerIndex = text.toLowerCase().indexOf('x')) > 0 ? Integer.parseInt(text.substring(markerIndex + 1), 16) : Integer.parseInt(text);
      } catch (Exception e) {
         return fallback;
      }
   }
}
