/*
 * Scans a line with a cursor, d_point, that each method reads from and advances. Callers chain
 * skipWhitespace, nextWord, skipOver and parseTo to pull fields out of fixed-format text.
 */
package com.ibm.etill.util;

public class StringParser
{
   private static final String   COPYRIGHT = "(c) Copyright Example Vendor Inc. "
         + "1996,2005";
   
   private String   d_line;
   private int      d_point;

   public StringParser(String line)
   {
      d_line = line;
      d_point=0;
   }

   /**
    * Returns the run of non-whitespace after any whitespace and leaves the cursor just past it. At
    * the end of the line it returns an empty string.
    */
   public String nextWord()
   {
      int mark;

      skipWhitespace();
      for (mark=d_point; mark < d_line.length() &&
               !Character.isWhitespace(d_line.charAt(mark));
         mark++);
      int oldPoint = d_point;
      d_point = mark;

      if (mark == d_line.length())
      {
         return d_line.substring(oldPoint);
      }
      else return d_line.substring(oldPoint, mark);
      
   }

   public void skipWhitespace()
   {
      while (d_point < d_line.length() &&
             Character.isWhitespace(d_line.charAt(d_point)))
         d_point++;
   }

   /**
    * Returns the text up to, but not including, symbol and leaves the cursor on symbol. If symbol
    * is absent, substring gets -1 and throws.
    */
   public String parseTo(String symbol)
   {
       String ret = d_line.substring(d_point, d_line.indexOf(symbol, d_point));
       d_point += ret.length();
       return ret;
   }
   
   public void skipTo(String symbol)
   {
       int mark = d_line.indexOf(symbol, d_point);
       if (mark == -1)
           throw new IndexOutOfBoundsException("-1");
       d_point = mark;
   }
   
   /**
    * Symbol must match at the cursor; reading past the line end throws from charAt.
    */
   public void skipOver(String symbol)
   {
       int ch=0;
       for (ch=0; ch < symbol.length() &&
             d_line.charAt(d_point + ch) == symbol.charAt(ch); ch++);
       
       if (ch < symbol.length())
           throw new RuntimeException("Not at location of " + symbol + 
                   " in string");
       
       d_point = d_point + symbol.length();
   }
   
   public void skipOver(char ch)
   {
       if (d_line.charAt(d_point) != ch)
           throw new RuntimeException("Not at location of " + ch + 
                   " in string");
       
       if (d_point < d_line.length())
           d_point++;
   }
   
   public String parseToEnd()
   {
       int oldPoint = d_point;
       d_point = d_line.length();
       return d_line.substring(oldPoint);
   }

   public char nextChar()
   {
      return d_line.charAt(d_point);
   }
   
   /**
    * The character just before the cursor, such as the last one skipOver passed.
    */
   public char lastChar()
   {
      return d_line.charAt(d_point - 1);
   }
}
