package com.ibm.commerce.litecontainer;

/**
 * A daemon thread which periodically cleans up dead threads.
 */
public class LiteContainerNannyThread extends Thread {
	
	private static final String COPYRIGHT = "(c) Copyright Example Vendor 1996,2005";

	public LiteContainerNannyThread() {
		super("LiteContainerNannyThread");
		// Daemon, so this endless loop does not keep the JVM alive.
		setDaemon( true );
	}
	
	public void run() 
	{
		while ( true )
		{
			// Wakes about every 10 seconds; an interrupt only shortens one wait and does not end
			// the loop.
			try { sleep( 10000 ); } catch ( Exception e ) {}
			LiteTransaction.cleanUpDeadThreads();
		}
	}

}
