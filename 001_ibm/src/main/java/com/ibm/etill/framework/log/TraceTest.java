/*
 * Times the Trace logging calls. The constructor applies trace settings for one component and can
 * first time System.currentTimeMillis on its own. It then runs doTests, which calls twenty-one
 * timing methods in a fixed order. Each of those loops nNumIterations times around one Trace
 * method and prints its elapsed milliseconds, making the call only when Trace.isAnyoneTracing() is
 * true, so with tracing off it times just that check. When bTestWithMultipleThreads is set,
 * nNumThreads threads each rerun doTests through ThreadedTests, and the constructor waits for
 * them. The test methods use only static fields, which apart from dummyAddress are constants.
 */
package com.ibm.etill.framework.log;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
*  Test harness for Trace functionality.
*
*  This class exercises all the trace methods along with System.currentTimeMillis()
*  and produces timing information.
*/
public class TraceTest
{
   private static final String COPYRIGHT = " Licensed Materials - Property of IBM (c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.   US Government Users Restricted Rights - Use, duplication or  disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

    // Number of iterations performed in each test.
    private static final int nNumIterations = 100;
    
    // Number of threads to use when doing multi-threaded tests.
    private static final int nNumThreads = 10;
    
    // Whether we yield the current thread's timeslice after each iteration
    // in the loops.
    private static final boolean bYieldInLoops = false;
    
    // Flag to control whether or not to test currentTimeMillis().
    private boolean bTestCurrentTimeMillis = true;
    
    // Flag to control whether multithreaded trace tests are performed.
    private boolean bTestWithMultipleThreads = false;
    
    // An invalid component ID
    private static final String strJunkCompID = "JUNKID";
    
    // A valid component ID
    private static final String strComponentID = "MPFUI";
    
    // General purpose objects for use in method parameters.
    private static InetAddress dummyAddress = null;
    /**
     * Used as both the local and the remote port in the TCP connection trace calls, alongside
     * dummyAddress for both hosts.
     */
    private static final int dummyPort = 69;
    /**
     * Each debug trace appends the loop index to this prefix, so iteration 7 sends "Debug Trace
     * Test -- Iteration #7".
     */
    private static final String strDebugMsg = "Debug Trace Test -- Iteration #";
    
    private static final String FRAMEWORK_PROPERTIES = "IBMPaymentServer";
    
  /**
   * Main
   */
  public static void main (String argv[]){
    // The object is discarded; all the work, including the optional threaded run, happens inside
    // the constructor before it returns.
    new TraceTest();
  }

  /**
   * Create a TraceTest object.
   *
   */
  public TraceTest(){
    // Setup our dummy InetAddress.
    try {
      // If the local host cannot be resolved the address stays null, and that null is what the TCP
      // trace calls then receive.
      dummyAddress = InetAddress.getLocalHost();
    }
    catch (UnknownHostException uhe) {
      // Continue without a local address.
    }
    
    // Trace settings are applied before any timing starts, so every loop below runs under them;
    // the literal is the same component ID that every trace call names through strComponentID.
    Trace.setTraceSettings("MPFUI"); 
    
    // Time the system currentTimeMillis function first.
    if (bTestCurrentTimeMillis) testCurrentTimeMillis();
    
    // ***
    // Single-threaded tests.
    // ***
    doTests();

    // ***
    // Do multi-threaded tests.
    // ***
    if (bTestWithMultipleThreads) {
      // Runs only after the single-threaded pass has finished and printed its totals, so the two
      // sets of timings do not mix.
      System.out.println("\n\n\n*** Multithreaded tests... ***\n\n\n");
      
      // Fire up multiple threads to do tests.
      Thread threads[] = new Thread[nNumThreads];
      
      // All threads are started before any join, so they run doTests at the same time: with 10
      // threads that is 10 × 21 × 100 = 21,000 loop iterations, and their console lines
      // interleave.
      for (int x = 0; x < nNumThreads; ++x) {
        // ThreadedTests is a non-static inner class, so it needs an enclosing TraceTest; here the
        // constructor's own instance supplies it.
        threads[x] = new Thread(new ThreadedTests());
        threads[x].start();
      }
      
      // Joins in start order; the constructor, and so main, returns only after this loop ends.
      for (int x = 0; x < nNumThreads; ++x) {
        // If a join is interrupted, the loop moves on to the next thread without waiting again for
        // this one.
        try { threads[x].join(); }
        catch (InterruptedException ie) {
          // Simply continue waiting for the remaining threads
        }
      }
    }

  } // End of constructor TraceTest()
  
  
  /*
   * This does the actual tests -- it is run by multiple threads.
   */
  public static void doTests() {
    // Save the current time to use globally in timing the total execution time.
    long lTimeStart = System.currentTimeMillis();
    
    // Test the subfunctions of Trace one by one.

    // traceTcpConnectionEstablished()
    testTraceTcpConnectionEstablished();
    
    // traceTcpConnectionDropped()
    testTraceTcpConnectionDropped();
    
    // traceTcpRead()
    testTraceTcpRead();
    
    // traceTcpWrite()
    testTraceTcpWrite();
    
    // traceFunctionEntry()
    testTraceFunctionEntry();
    
    // traceFunctionExit()
    testTraceFunctionExit();
    
    // traceApiCommand()
    testTraceApiCommand();
    
    // traceDatabaseRead()
    testTraceDatabaseRead();
    
    // traceDatabaseWrite()
    testTraceDatabaseWrite();
    
    // traceDatabaseCommit()
    testTraceDatabaseCommit();
    
    // traceDebug()
    testTraceDebug();

    // traceRealm()
    testTraceRealm();

    // tracePerformance()
    testTracePerformance();

    // traceObjectState()
    testTraceObjectState();

    // traceErrorOccurred()
    testTraceErrorOccurred();

    // traceStartWorkItem()
    testTraceStartWorkItem();
    
    // traceSystemInfo()
    testTraceSystemInfo();
    
    // traceCassetteMessage1()
    testTraceCassetteMessage1();
    
    // traceCassetteMessage2()
    testTraceCassetteMessage2();
    
    // traceCassetteMessage3()
    testTraceCassetteMessage3();
    
    // traceCassetteMessage4()
    testTraceCassetteMessage4();

    // Display the total elapsed time for the functions.
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    // The total covers every sub-test including its console output; in the threaded run each
    // thread prints its own total, measured while the other threads compete for the same processor
    // time.
    System.out.println ("\nTests are complete -- total elapsed time = " +
        lTimeElapsed + " ms.\n");

  } // End of doTests()
  
  
  /**
   * Gives a baseline for the clock call itself, which every trace timing below also pays once at
   * its start and once at its end; the returned times are thrown away.
   */
  public static void testCurrentTimeMillis() {
    System.out.println ("Testing System.currentTimeMillis()... " +
        " Iterations = " + nNumIterations + "...");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      System.currentTimeMillis();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    // The cast forces floating-point division: 5 ms over 100 calls gives 0.05 ms per call, where
    // integer division would give 0.
    double dTimePerCall = lTimeElapsed / (double)nNumIterations;
    System.out.println ("     Elapsed time:   " + lTimeElapsed + " ms.");
    System.out.println ("     Time per call:  " + dTimePerCall + " ms.");
  
  } // End of testCurrentTimeMillis()

  
  /**
   * Each test method below has the same shape: print a banner, loop nNumIterations times around
   * one guarded Trace call, optionally yield, then print the elapsed wall time in milliseconds.
   */
  public static void testTraceTcpConnectionEstablished() {
    System.out.println ("*** Testing traceTcpConnectionEstablished()...  ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      // The guard is evaluated on every iteration, so its cost is part of every measured time, and
      // when nobody is tracing it is the only cost measured.
      if (Trace.isAnyoneTracing()) {
        // The same address and port stand for both ends of the connection; the loop index x is the
        // last argument, so each of the 100 calls differs.
        Trace.traceTcpConnectionEstablished(
          strComponentID, dummyAddress, dummyPort, dummyAddress, dummyPort, x);
      }
      // bYieldInLoops is a compile-time false constant, so this yield does not run as the constant
      // stands; setting it true lets the threads of the multithreaded run interleave more often,
      // at the price of inflating every timing.
      if (bYieldInLoops) Thread.yield();
    }
    // currentTimeMillis counts whole milliseconds, and on some systems coarser steps, so a fast
    // loop of 100 calls can report 0 ms.
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceTcpConnectionEstablished()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceTcpConnectionEstablished()
  
  
  /**
   * Same arguments as the connection-established test, so the two timings differ only in the Trace
   * method called.
   */
  public static void testTraceTcpConnectionDropped() {
    System.out.println ("*** Testing traceTcpConnectionDropped()...      ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
    Trace.traceTcpConnectionDropped(
      strComponentID, dummyAddress, dummyPort, dummyAddress, dummyPort, x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceTcpConnectionDropped()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceTcpConnectionDropped()


  public static void testTraceTcpRead() {
    System.out.println ("*** Testing traceTcpRead()...  ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // The count 9 equals the length of "READ DATA"; the loop index x goes in the second
        // argument.
        Trace.traceTcpRead(strComponentID, x, 9, "READ DATA");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceTcpRead()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceTcpRead()


  public static void testTraceTcpWrite() {
    System.out.println ("*** Testing traceTcpWrite()...                  ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // As in the read test, but here 10 equals the length of "WRITE DATA".
        Trace.traceTcpWrite(strComponentID, x, 10, "WRITE DATA");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceTcpWrite()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceTcpWrite()


  public static void testTraceFunctionEntry() {
    System.out.println ("*** Testing traceFunctionEntry()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // The same fixed method name is sent every iteration, so no string is built inside this
        // loop.
        Trace.traceFunctionEntry(strComponentID,
            "TraceTest.testTraceFunctionEntry()");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceFunctionEntry()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceFunctionEntry()


  public static void testTraceFunctionExit() {
    System.out.println ("*** Testing traceFunctionExit()...              ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // Mirrors the entry test with the exit call, so the two timings can be set side by side.
        Trace.traceFunctionExit(strComponentID, 
            "TraceTest.testTraceFunctionExit()");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceFunctionExit()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceFunctionExit()


  public static void testTraceApiCommand() {
    System.out.println ("*** Testing traceApiCommand()...                ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // When tracing, the parameter string is rebuilt each pass and that concatenation is part
        // of the timing; for x = 3 it is "param1, 3, 100, param4".
        Trace.traceApiCommand(strComponentID, "testTraceApiCommand",
            "param1, " + x + ", " + nNumIterations + ", param4");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceApiCommand()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceApiCommand()


  public static void testTraceDatabaseRead() {
    System.out.println ("*** Testing traceDatabaseRead()...              ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // Uses the same query text as the database write test, so the two calls differ only in the
        // Trace method.
        Trace.traceDatabaseRead(strComponentID, "name like ('ps1.2%')");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceDatabaseRead()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceDatabaseRead()


  public static void testTraceDatabaseWrite() {
    System.out.println ("*** Testing traceDatabaseWrite()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceDatabaseWrite(strComponentID, "name like ('ps1.2%')");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceDatabaseWrite()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceDatabaseWrite()


  public static void testTraceDatabaseCommit() {
    System.out.println ("*** Testing traceDatabaseCommit()...            ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // The commit trace takes only the component ID, making this the call with the fewest
        // arguments.
        Trace.traceDatabaseCommit(strComponentID);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceDatabaseCommit()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceDatabaseCommit()


  public static void testTraceDebug() {
    System.out.println ("*** Testing traceDebug()...                     ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
    // The message is concatenated only inside the guard, so with tracing off no string is built
    // here.
    Trace.traceDebug(strComponentID, strDebugMsg + x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceDebug()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceDebug()

  public static void testTraceRealm() {
    System.out.println ("*** Testing traceRealm()...                     ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // For x = 12 the message is "testing realm #12".
        Trace.traceRealm(
          strComponentID, "testing realm #" + x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceRealm()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");

  } // End of testTraceRealm()

  public static void testTracePerformance() {
    System.out.println ("*** Testing tracePerformance()...                     ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // Built like the realm test, with "testing performance #" followed by the index.
        Trace.tracePerformance(
          strComponentID, "testing performance #" + x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed tracePerformance()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");

  } // End of testTracePerformance()

  public static void testTraceObjectState() {
    System.out.println ("*** Testing traceObjectState()...               ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // The index x fills both numeric arguments, with the constant state string "DEAD".
        Trace.traceObjectState(strComponentID, x, x, "DEAD");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceObjectState()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceObjectState()

  public static void testTraceErrorOccurred() {
    System.out.println ("*** Testing traceErrorOccurred()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // x + "" turns the index into a String, so iteration 42 sends "42".
        Trace.traceErrorOccurred(strComponentID, x + "");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceErrorOccurred()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceErrorOccurred()

  public static void testTraceStartWorkItem() {
    System.out.println ("*** Testing traceStartWorkItem()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // Same index-as-string argument as the error test.
        Trace.traceStartWorkItem(strComponentID, x + "");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceStartWorkItem()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceStartWorkItem()

  public static void testTraceSystemInfo() {
    System.out.println ("*** Testing traceSystemInfo()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // Again the index is passed as its decimal string.
        Trace.traceSystemInfo(strComponentID, x + "");
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceSystemInfo()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceSystemInfo()

  public static void testTraceCassetteMessage1() {
    System.out.println ("*** Testing traceCassetteMessage1()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // Messages run from "CassetteMessage1 #0" to "CassetteMessage1 #99"; the next three tests
        // differ only in the method and the digit.
        Trace.traceCassetteMessage1(
            strComponentID, "CassetteMessage1 #" + x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceCassetteMessage1()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceCassetteMessage1()

  public static void testTraceCassetteMessage2() {
    System.out.println ("*** Testing traceCassetteMessage2()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceCassetteMessage2(
            strComponentID, "CassetteMessage2 #" + x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceCassetteMessage2()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceCassetteMessage2()

  public static void testTraceCassetteMessage3() {
    System.out.println ("*** Testing traceCassetteMessage3()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        Trace.traceCassetteMessage3(
            strComponentID, "CassetteMessage3 #" + x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceCassetteMessage3()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceCassetteMessage3()

  public static void testTraceCassetteMessage4() {
    System.out.println ("*** Testing traceCassetteMessage4()...             ");
    long lTimeStart = System.currentTimeMillis();
    for (int x = 0; x < nNumIterations; ++x) {
      if (Trace.isAnyoneTracing()) {
        // Last of the four cassette message tests; doTests takes its total elapsed time right
        // after this method returns.
        Trace.traceCassetteMessage4(
            strComponentID, "CassetteMessage4 #" + x);
      }
      if (bYieldInLoops) Thread.yield();
    }
    long lTimeElapsed = System.currentTimeMillis() - lTimeStart;
    System.out.println ("*** Completed traceCassetteMessage4()...  " +
        "Elapsed time:  " + lTimeElapsed + " ms.");
  
  } // End of testTraceCassetteMessage4()

  /**
   * Each thread gets its own instance, but doTests is static and uses only static fields, so the
   * threads share dummyAddress and the constants and keep no per-thread state.
   */
  private class ThreadedTests implements Runnable {
    public void run() {
      doTests();
    } // End of run()
  } // End of inner class ThreadedTests.
  
} // End of class TraceTest.
