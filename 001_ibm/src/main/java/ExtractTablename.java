import java.util.Vector;

/**
 * Extracts <strong><em>table</em></strong> names from "CREATE TABLE" and
 * "INSERT INTO" commands and creates two lists of tables to copy and skip.  A
 * created table is copied unless the commands also insert rows into it; such
 * a table appears only in the skip list.
 */
public class ExtractTablename
{
private static final String COPYRIGHT =
  "(c) Copyright Example Software Inc. 1996,2005";

private Vector tablesToCopy = new Vector();
private Vector tablesToSkip = new Vector();

ExtractTablename(Vector cmds)
{
// Only commands that start with either prefix count. Case is ignored, and each command adds one
// entry.
for (int i=0; i < cmds.size(); i++)
   {
    String cmd = (String)cmds.get(i);
    if (cmd.toUpperCase().startsWith("CREATE TABLE "))
       addTable(tablesToCopy, cmd, "CREATE TABLE ".length());
    else if (cmd.toUpperCase().startsWith("INSERT INTO "))
       addTable(tablesToSkip, cmd, "INSERT INTO ".length());
   }
// A table the commands also insert rows into is left out of the copy list, so its old rows are not
// copied over the rows the commands add.
tablesToCopy.removeAll(tablesToSkip);
}

public Vector tablesToCopy()
{return tablesToCopy;}

public Vector tablesToSkip()
{return tablesToSkip;}

/**
 * Skips spaces before the name, then keeps letters, digits and underscores up to the first other character.
 * "CREATE TABLE  ETX (A INT)" gives "ETX". If punctuation comes before any letter, an empty name
 * is added.
 */
private void addTable(Vector vec, String cmd, int skip)
{
StringBuffer tmp = new StringBuffer();
boolean inWord = false;
for (int j=skip; j < cmd.length(); j++)
   {
    char ch = cmd.charAt(j);
    if (Character.isLetterOrDigit(ch) || ch == '_')
       {
        inWord = true;
        tmp.append(ch);
       }
    else if (!Character.isWhitespace(ch) || inWord)
       break; // word has ended
   }
vec.add(new String(tmp));
}
}
