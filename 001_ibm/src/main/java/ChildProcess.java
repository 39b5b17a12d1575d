import java.io.IOException;

/**
 * Provides for spawning another process, collecting and storing output/error
 * streams and the return code.
 */
public class ChildProcess
{
    private static final String COPYRIGHT =
	"(c) Copyright Sample Vendor "+
	"Inc. 1996,2005";
    private String          d_command;
    private StringBuffer    d_stdout;
    private StringBuffer    d_stderr;
    private String[]		d_env;

    /**
     * Set true while waiting for the child and false once it exits; the output threads read it
     * through isAlive.
     */
    private boolean         d_alive = false;

    public ChildProcess(String command)
    {
	d_command = command;
    }

    public void setEnvironment(String[] env)
    {
	d_env = env;
    }
    
    /**
     * Run the process and wait until it is finished.  All output and error
     * will be collected.
     * @return the value returned by running the process
     * @exception IOException is thrown if the process could not be executed.
     * @exception InterruptedException is thrown if waiting for the process is interrupted.
     */
    public int run()
    throws IOException, InterruptedException
    {
	// Create buffers to collect the results of (stdout, stderr, returncode)
	d_stdout = new StringBuffer();
	d_stderr = new StringBuffer();

	d_alive = true;

	Runtime     rt = Runtime.getRuntime();
	Process     process = null;
	// Without an environment the child inherits this process's environment.
	if (d_env == null)
	    process = rt.exec(d_command);
	else
	    process = rt.exec(d_command,d_env);
	
	// Start Output Retrieval Threads
	OutputThread t1 = new OutputThread(process.getInputStream(),d_stdout,this);
	OutputThread t2 = new OutputThread(process.getErrorStream(),d_stderr,this);
	t1.start();
	t2.start();

	// Busy-waits until both reader threads have started before blocking on the child.
	while (!t1.isAlive() || !t2.isAlive())
	    Thread.yield();

	// Both streams are drained concurrently, so the child cannot block on a full pipe while it is
	// being waited on.
	int returnCode = process.waitFor();
	// Cleared before joining the readers, so they can tell the child has finished.
	d_alive = false;

	// Wait for each of the output retrieval threads to finish
	while (t1.isAlive() || t2.isAlive())
	    Thread.yield();

	// Terminate the process
	process.destroy();

	// getStdOut and getStdErr are only valid after run has been called; before that the buffers
	// are null.
	return returnCode;
    }

    /**
     * @return the StdOut content from the Process
     */
    public String getStdOut()
    {
	return d_stdout.toString();
    }

    /**
     * @return the StdErr content from the Process
     */
    public String getStdErr()
    {
	return d_stderr.toString();
    }

    /**
     * @return a flag indicating if the Process is still executing
     */
    synchronized boolean isAlive()
    {
	return d_alive;
    }
}
