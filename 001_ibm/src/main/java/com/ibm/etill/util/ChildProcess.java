package com.ibm.etill.util;

import java.io.IOException;

/**
 * Runs a child process while dumping stdout (sent to a feeder thread).
 *
 * The output of the child is read by separate threads until the child
 * has exited, so the caller does not block on the child's output streams.
 */
public class ChildProcess
{
   private static final String   COPYRIGHT = "(c) Copyright Example Vendor Inc. "
         + "1996,2005";   

   protected String        d_command;
   private StringBuffer    d_stdout;
   private StringBuffer    d_stderr;
   private String[]        d_env;
   private boolean         d_alive = false;

   public ChildProcess(String command)
   {
      d_command=command;
   }

   /**
    * Sets the child process' environment.
    */
   public void setEnvironment(String[] env)
   {
     d_env = env;
   }

   /**
    * Run a command capturing output in StringBuffers and return exit value
    *
    * @return the exit value of the process
    */
   public int run()
            throws java.io.IOException,
                   java.lang.InterruptedException
   {
      int returnCode;
      
      d_stdout=new StringBuffer();
      d_stderr=new StringBuffer();

      d_alive = true;
      Runtime rt = Runtime.getRuntime();
      Process process = null;

      if (d_env == null)
         process = rt.exec(d_command);
      else
         process = rt.exec(d_command,d_env);

      // Each stream gets its own reader thread so a child that fills one pipe while the other is
      // unread cannot stall waitFor().
      OutputThread t1 = new OutputThread(process.getInputStream(), d_stdout, this);
      OutputThread t2 = new OutputThread(process.getErrorStream(), d_stderr, this);
      t1.start();
      t2.start();

      // Spin until both readers report alive; checking isAlive() later in the loop below needs
      // them to have started first.
      while (!t1.isAlive() || !t2.isAlive())
         Thread.yield();   // ensure output threads have started

      returnCode=process.waitFor();

      // Cleared only after waitFor() so the readers keep looping until the child has exited.
      d_alive = false;

      // The buffers are complete only once both readers have finished; getStdOut() and getStdErr()
      // read them after run() returns.
      while (t1.isAlive() || t2.isAlive())
         Thread.yield();      // make sure output threads are done

      process.destroy();

      return returnCode;
   }

   public String getStdOut()
   {
      return d_stdout.toString();
   }

   public String getStdErr()
   {
      return d_stderr.toString();
   }

   /**
    * Polled by OutputThread to decide whether to keep reading after a stream ends.
    */
   synchronized boolean isAlive()
   {
      return d_alive;
   }
}
