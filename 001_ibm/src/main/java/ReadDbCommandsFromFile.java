import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Vector;

// This class reads SQL commands for DB table creation
// from a specified file. INSERT INTO commands are skipped.

// It is the responsibility of the creator of the file
// to ensure that the commands specified in the
// file are valid for the particular datasource.

public class ReadDbCommandsFromFile
{

    private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";

    Vector commands = null;

    // Loads the resource "scripts/<serverBase>Tables.<dbType>.txt".
    ReadDbCommandsFromFile(String serverBase, String dbType)
    {
        // For example serverBase "Payment" and dbType "db2" give "scripts/PaymentTables.db2.txt".
        // The name is relative, so getResource resolves it against this class's package.
        String cmdFile = "scripts/" + serverBase + "Tables." + dbType + ".txt";
        URL    url     = null;

        commands = new Vector();

        try
        {
            // getResource returns null when the file is absent; url.getContent then throws, and
            // the message below shows "null" for the URL.
            url = this.getClass().getResource(cmdFile);

            InputStream    is  = (InputStream) url.getContent();
            // Decodes with the platform default charset.
            InputStreamReader isr = new InputStreamReader(is);

            char[] c = new char[1024];

            int numRead = 0;

            StringBuffer tmp 	    = new StringBuffer();
            boolean      inCommand  = false;
            boolean      prevWhite  = false;

            // Whitespace runs collapse to one space and leading whitespace is dropped, so
            // "INSERT\n  INTO t" still matches the skip test. Text after the last ';' is
            // discarded.
            while( (numRead = isr.read(c)) != -1 )
            {
                for(int i=0; i< numRead; ++i)
                {
                    if(c[i] == ';')
                    {
                        // the ';' only ends the command; JDBC does not take it in the SQL text
                        if(!tmp.toString().toUpperCase().startsWith("INSERT INTO"))
                            commands.add(new String(tmp));
                        tmp = new StringBuffer();
                        inCommand=false;
                        prevWhite=false;
                    }
                    else if(Character.isWhitespace(c[i]))
                    {
                        if(inCommand)
                        {
                            if(!prevWhite)
                                tmp.append(' ');
                            prevWhite = true;
                        }
                    }
                    else
                    {
                        inCommand=true;
                        prevWhite=false;
                        tmp.append(c[i]);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any read failure becomes an unchecked exception.
            throw new RuntimeException( "Can't read "+url+"("+cmdFile+"): "+e.getMessage());
        }
    }

    //
    // you must call this method to
    // get the collection of
    // table creation commands.
    //
    public Vector getCommands()
    {
        return commands;
    }

}
