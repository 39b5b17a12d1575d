import java.io.IOException;
import java.io.InputStream;

/**
 * A simple Thread class that reads bytes from an InputStream and appends them
 * to a StringBuffer.
 */

class OutputThread extends Thread
{
private static final String COPYRIGHT =
  "(c) Copyright Example Software Inc. 1996,2005";
  
private InputStream d_iStream;
private StringBuffer d_sBuffer;
private ChildProcess d_parent;

public OutputThread(InputStream iStream, StringBuffer sBuffer,
                    ChildProcess parent)
{
d_iStream = iStream;
d_sBuffer = sBuffer;
d_parent = parent;
}

/**
 * Reads to end of stream, then keeps trying while the parent process is alive, so late output is
 * still collected.
 */
public void run()
{
byte[] b = new byte[1024];
int numRead = 0;
do
    {
    try
       {
        while ((numRead = d_iStream.read(b)) != -1)
            d_sBuffer.append(new String(b,0,numRead));
       }
    catch (IOException e)
       { // ignored; reading resumes while the parent is alive
       }
    yield();
   } while (d_parent.isAlive());
}
}
