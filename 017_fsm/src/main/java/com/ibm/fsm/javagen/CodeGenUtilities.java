/*
 * Helpers that write generated source through a given PrintStream, prefixing each line with the
 * current level of a shared Indent object.
 */
package com.ibm.fsm.javagen;

import java.io.PrintStream;

class CodeGenUtilities 
{
  PrintStream out;
  Indent      indent;

  public CodeGenUtilities(PrintStream output, Indent indent)
  {
    out = output;
    this.indent = indent;
  }

  public void println(String s)
  {
    out.println(indent.toString()+s);
  }

  public String formatComment(String description, String fileName)
  {
    String commentMarker="// ";
    String newLine = System.getProperty("line.separator");
    String hdr=null;

    if(description != null)
      hdr = description+newLine+fileName;
    else
      hdr = fileName;

    StringBuffer sb = new StringBuffer(commentMarker+hdr);
    String search = sb.toString();

    int pos=0; // position within search to continue search from.
    // After each platform line separator, the indent plus "// " is inserted. So description D and
    // file F give "// D", a line break, then the indent and "// F".
    while( (pos=search.indexOf(newLine, pos)) != -1)
    {
      sb.insert(pos+newLine.length(), indent.toString()+commentMarker);
      search = sb.toString();
      System.out.println(search);
      pos += newLine.length();
    }
    return search;
  }
  
}
