/*
 * Runs one setup command on its own thread by handing a CommandInput to a CommandResource. The
 * constructor numbers each thread from a shared static counter, and start() logs before the new
 * thread calls run(). In run(), the markers found in the command value decide between script
 * execution and plain command-line execution.
 */
package com.ibm.etill.dbsetup;

class CommandResourceThread extends Thread
{
    private static int threadCount;
    private int threadNumber;
    private CommandResource commandRes;
    private CommandInput commandInp;

    private boolean debug = true;

    private static String sClassName = "CommandResourceThread : ";

    public CommandResourceThread(CommandResource inpCommandRes, CommandInput inpCommandInp) {
	super("");
	String sFname = new String("constructor ");
	// When either argument is null the constructor returns before assigning anything, so the
	// counter does not advance and threadNumber stays 0.
	if ((inpCommandRes == null) || inpCommandInp == null) {
	    return;
	}

	commandRes = inpCommandRes;
	commandInp = inpCommandInp;
	// Pre-increment of the shared static counter, so the first thread created gets number 1, the
	// second gets 2, and so on.
	threadNumber = ++CommandResourceThread.threadCount;
	if (debug == true)
	    System.out.println(sClassName+sFname+" created thread number "+threadNumber);
    }

    public void run() {		// overriding the run method

	String sFname = new String("run() ");
	if (debug == true)
	    System.out.println(sClassName+sFname+" : thread number "+threadNumber);

	    // The DB2CMD test comes first, so a value containing both DB2CMD and SCRIPTRUN takes this
	    // branch.
	    if (commandInp.getCommandValue().indexOf( "DB2CMD") >= 0) {
		if (debug == true)
		    System.out.println(sClassName+sFname+" db2 for "+threadNumber);
		// On Windows the command runs as a script with "db2cmd" as the second argument. On other
		// systems it runs as a plain command line.
		if (MiscFuncs.WINDOW_OS == MiscFuncs.getOSType())
		    commandRes.runCommandAsScript( commandInp, "db2cmd");
		else
		    commandRes.runCommandLine( commandInp);
	    } else {
		// A value containing SCRIPTRUN or WAITSCRIPTRUN anywhere runs as a script with an empty
		// second argument. Any other value runs as a plain command line.
		if ((commandInp.getCommandValue().indexOf( "SCRIPTRUN") >= 0) ||
		    (commandInp.getCommandValue().indexOf( "WAITSCRIPTRUN") >= 0))
		    commandRes.runCommandAsScript( commandInp, "");
		else
		    commandRes.runCommandLine( commandInp);
	    }
    }

    public void start() {
	if (debug == true)
	    System.out.println(sClassName+"start() thread = "+threadNumber);
	// Delegating to Thread.start() is what makes run() execute on the new thread rather than the
	// caller's.
	super.start();
    }

    public int getThreadNumber() {
	return threadNumber;
    }

    protected void finalize() {
	// called by the garbage collector; calls are not guaranteed
	String sFname = new String("finalize() ");
	if (debug == true)
	    System.out.println( sClassName+sFname+"dead thread number "+threadNumber);
    }

    /**
     * Since debug starts as true, the constructor's message is always printed; this setter only
     * affects later output.
     */
    protected void setDebug(boolean yesOrNo) {
	debug = yesOrNo;
    }

    protected boolean getDebug() {
	return debug;
    }
}
