/*
 * Splits a string on several multi-character delimiters, optionally keeping delimiters as tokens,
 * and hands tokens out in order. The constructor does all the work. It starts with the whole
 * string as one token and sorts the delimiters longest first. It then re-splits every
 * non-delimiter token on each delimiter in turn, so a longer delimiter is cut out before a shorter
 * one inside it can split it.
 */
package com.ibm.etill.util;

import java.util.Vector;

public class WordTokenizer
{
   private static final String   COPYRIGHT = "(c) Copyright Example Vendor Inc. "
         + "1996,2005";   

   private String d_str;
   private String[] d_delims;
   private boolean d_returnDelims;

   private int d_numTokens;
   private Vector d_tokens;
   private int d_returnIndex;

   public WordTokenizer(String str, String[] delims, boolean returnDelims)
   {
      d_str = str;
      d_delims = delims;
      d_returnDelims = returnDelims;
      d_tokens = new Vector();
      i_parse();
      d_numTokens = d_tokens.size();
      d_returnIndex = 0;
   }

   public int countTokens()
   {
      return d_numTokens;
   }

   public boolean hasMoreTokens()
   {
      if (d_returnIndex < d_tokens.size()) return true;
      else return false;
   }

   public String nextToken()
   {
      // Past the last token elementAt throws, so call hasMoreTokens first.
      Token retTok = (Token)d_tokens.elementAt(d_returnIndex++);
      return retTok.d_token;
   }

   private void i_parse()
   {
      if (d_str.length() == 0)      // trivial case
      {
         d_numTokens = 0;
         return;
      }
      
      d_tokens.addElement(new Token(d_str,false));   // first token is whole
                                                     // string
      i_sortDelims();

      for (int i = 0; i < d_delims.length; i++)
         i_tokenizeOn(d_delims[i]);
   }


   private void i_tokenizeOn(String delim)
   {
      for (int i = 0; i < d_tokens.size(); i++)
      {
         Token token = (Token)d_tokens.elementAt(i);

         // Delimiter tokens from earlier passes are never split again.
         if (token.d_isDelim) continue;

         Vector newTokens = i_processToken(token,delim);
         // A token that does not contain the delimiter stays in place.
         if (token.d_token.indexOf(delim) == -1) continue;

         // The pieces take the old token's index, keeping the overall order.
         d_tokens.removeElement(token);

         for (int j=0; j<newTokens.size(); j++)
            d_tokens.insertElementAt(newTokens.elementAt(j), i + j);

         // step to the last inserted token; the loop increment moves past it
         i += newTokens.size() - 1;
      }
   }

   private Vector i_processToken(Token token, String delim)
   {
      Vector newToks = new Vector();
      int pos=0;
      int mark = token.d_token.indexOf(delim);

      // A token consisting only of delimiters with returnDelims false yields an empty list and is
      // therefore removed.
      while (mark != -1)
      {
         // Text before each match becomes a token, and each match becomes a delimiter token when
         // returnDelims is set. For example, a,,b on "," gives a and b, or a , , b with
         // delimiters.
         if (pos == mark)   // delimiter at the current position
         {
            if (d_returnDelims) newToks.addElement(
               new Token(token.d_token.substring(mark, mark+delim.length()),true));
            pos = mark + delim.length();
            mark = token.d_token.indexOf(delim, pos);
            continue;
         }
         else
         {
            newToks.addElement(new Token(token.d_token.substring(pos, mark), 
                                         false));
            pos = mark;
         }
      }

      // pos stays 0 only when no delimiter occurred, and the caller keeps such tokens whole. A
      // trailing delimiter adds no empty tail.
      if ((pos != 0) && (pos < token.d_token.length()))
         newToks.addElement(new Token(token.d_token.substring(pos),false));

      return newToks;
   }

   /**
    * Insertion sort by length, longest first, done in place on the array the constructor received.
    * Equal lengths keep their order because swaps need a strictly longer string.
    */
   private void i_sortDelims()
   {
      for (int i = 0; i < d_delims.length; i++)
      {
         for (int pos = i; (pos > 0) &&
                 (d_delims[pos].length() > d_delims[pos-1].length()); pos--)
         {
            String temp = d_delims[pos-1];
            d_delims[pos-1] = d_delims[pos];
            d_delims[pos] = temp;
         }
      }
   }

   private class Token
   {
      String d_token;
      boolean d_isDelim;

      Token(String token, boolean isDelim)
      {
         d_token = token;
         d_isDelim = isDelim;
      }
   }
}
