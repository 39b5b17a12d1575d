//
// Reduces a version string: dots are removed, as are the characters
// after the last dot and everything up to and including the last '='.
//
class ShortVersionString
{

   private static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2005";

   private String verString =null;
   //
   // Strips version info and dots from version string
   //
   ShortVersionString(String version)
   {
      // Step 1. Create StringBuffer from version
      StringBuffer tmp = new StringBuffer(version);

      // Tracks whether the last '=' has been passed; once set, every remaining character is
      // deleted.
      boolean foundEquals =false;
      // Until the first dot from the end is seen, trailing characters are deleted, so "a=1.2.3"
      // becomes "12".
      boolean foundDot = false;
      // Step 2.  Scanning from the end, delete dots, the characters after the
      // last dot, and everything from the last '=' backwards.
      for (int i = tmp.length()-1; i >= 0; i--) {
         // Dots are always deleted, wherever they appear.
         if (tmp.charAt(i) == '.') {
            tmp.deleteCharAt(i);
            foundDot = true;
         }
         else if (tmp.charAt(i)!='=' && !foundEquals) {
           if (!foundDot)
             tmp.deleteCharAt(i);
         }
         else {
            // Reached for the last '=' and for every character before it, since foundEquals then
            // stays true.
            tmp.deleteCharAt(i);
            foundEquals = true;
         }
      }

      // Step 3.  Reconvert
      verString = new String(tmp);

   }

   //
   // returns Short Version String
   //
   public String toString(){
      return verString;
   }
}
