package com.ibm.etill.framework.log;

import com.ibm.etill.framework.cassette.Cassette;
import com.ibm.etill.framework.supervisor.Supervisor;
import com.ibm.etill.framework.supervisor.TimeableTransaction;
import com.ibm.etill.framework.supervisor.WorkItem;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
The PerformanceController is the heart of the data gathering for measuring the
performance of the eTill API.  This class handles the startup and shutdown of the
timers for measuring these values.  It handles the calls to the Monitor to
calculate the totals and writes them to the log file.
**/
public class PerformanceController implements WorkItem
{
      // [Copyright]
      private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Systems " +
  		"(c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.  " +
  		" US Government Users Restricted Rights - Use, duplication or " +
  		" disclosure restricted by GSA ADP Schedule Contract with Northwind Systems";

      /**
       * Level of the first DoTrace call of a run; stopping that level ends the run and writes its
       * summary.
       */
      public int startType = 0;
      private boolean firstTimeThrough = false;
      private Monitor monitor = new Monitor();
      private String APICommand;
      public String CassetteType;
      public int counter = 0;
      private String finDT;
      private long Start;
      private long Stop;
      private String strDT;
      /**
       * Period between summary writes in milliseconds: 36,000,000 ms is 10 hours.
       */
      public long intervals = 36000000;
      public int mNewType;
      public int mStartStop;
      public int TypeCount = 0;
      public TimeableTransaction varTT = null;
 
      public static final int API_Measure = 1;
      public static final int DB_Measure = 2;
      public static final int Cassette_Measure = 3;
      public static final int Comm_Measure = 4;
      public static final int SubCassette_Measure = 5;
      public static final int Starting_Timer = 1;
      public static final int Stopping_Timer = 2;

      public PerformanceController()
      {
          firstTimeThrough = true;
          TypeCount = 0;
          // Each instance queues itself on the supervisor timer as soon as it is built, and
          // doYourWork queues it again, so it keeps running until the supervisor drops it.
          schedule();
      }

    /**  method:		setDateTime
      purpose:		To save the Start and Stop times and Dates of
                           the API command that is begin timed.
      arguments:	None	
      call-paths:	timingProcess, DoTrace
      returns via	none
    **/        
      public void setDateTime()
      {
        long timer1 = System.currentTimeMillis();
        Date today = new Date();
        Locale currentLocale = new Locale("en", "US");
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                 DateFormat.MEDIUM, currentLocale);
        long total1 = 0;

        // The first call of each run records a start; firstTimeThrough is set back to true once the
        // run's summary is written, so the other calls record only the finish time.
        if (firstTimeThrough)
        {
            strDT = formatter.format(today);
            Start = System.currentTimeMillis();

            if (Trace.isAnyoneTracing())
                  Trace.traceDebug("MPF", strDT);
        }
        else if (!firstTimeThrough)
        {
            finDT = formatter.format(today);
            Stop = System.currentTimeMillis();

            if (Trace.isAnyoneTracing())
                  Trace.traceDebug("MPF", finDT);
        }

        long timer2 = System.currentTimeMillis();

        total1 = timer2 - timer1;
      }

    /**  method:		timingProcess
      purpose:		To alert and process the timings to be taken	
                           depending on whether a timer is starting or
                           stopping at the particular time.
      arguments:	None	
      call-paths:	DoTrace
      returns via	none
    **/        
      public void timingProcess()
      {
            if (mStartStop == Starting_Timer)
            {
               // The monitor may hand back a different counter, which then becomes the key for
               // later calls.
               counter = monitor.startPerformanceTimer(mNewType, counter);
               TypeCount++;
            }

           if (mStartStop == Stopping_Timer)
           {
                monitor.finishPerformanceTimer(mNewType, counter);

                // Summary data is written only when the level that opened the run stops; TypeCount
                // is how many counters the summary reads, so it must match the starts made.
                if (mNewType == startType)
                {
                       setDateTime();
                       String APICommand = getAPICommand();
                       String CassetteName = getcassetteType();
                       monitor.calcSummaryData(APICommand, TypeCount, strDT, finDT, CassetteName);
                       TypeCount = 0;
                       firstTimeThrough = true;
               }
            }
      }

      public int cassettePerformanceTrace(int mtype, int status, int key, String CassetteName)
      {
          String x = "";

          CassetteType = CassetteName;

          key = DoTrace(mtype, status, key, x);

          return key;
      }

      public void cleanup()
      {
          // prepare the summary buffer for the next write

          int x = monitor.PerformanceSummary.length();

          if (x > 0)
          {
              // Deletion begins at index 1, so the first character of the buffer is kept.
              monitor.PerformanceSummary.delete(1, x);
          }
      }

    /**  method:		DoTrace
      purpose:		This is the call made to begin the trace which
                           directs the flow to the timingProcess, which
                           finds out which timer is starting or stopping.
      arguments:	(1) mType - the performance level measurement	
                          (2) mWorking - Starting_Timer or Stopping_Timer
                                                  for said measurement
                          (3) key - the counter of the timed entry
                          (4) APIname - the name of the API Command
      call-paths:	cassettePerformanceTrace
      returns via	counter
    **/        
      public int DoTrace(int mType, int mWorking, int key, String APIname)
      {
           // Command name, start type and start time are taken only from the first trace call
           // of each run.
           if (firstTimeThrough)
           {
               APICommand = APIname;
               startType = mType;

               // These getter calls have no effect because their results are thrown away.
               if (mType == Cassette_Measure)
                   getcassetteType();
               if (mType == API_Measure)
                   getAPICommand();

               setDateTime();

               firstTimeThrough = false;
           }

           mStartStop = mWorking;
           mNewType = mType;
           counter = key;

           timingProcess();

           return counter;
      }

      public void doYourWork()
      {
             // Called by the supervisor timer: it writes the tables, clears the buffer, then
             // schedules the next run.
             traceFormatPrint();
             schedule();
      }

     public String getAPICommand()
     {
             return APICommand;
     }

     public Cassette getCassette()
     {
         Cassette ivCassette = null;

         return ivCassette;
     }

     public String getcassetteType()
     {
         return CassetteType;
     }

     public void schedule()
     {
             long executeTime = intervals;
        	 varTT = new TimeableTransaction(this, executeTime);
        	 Supervisor.addItemToTimerQueue(varTT);
     }

      public void traceFormatPrint()
      {
            StringBuffer Tables;

            Tables = monitor.calculate();
            monitor.writeData(Tables);

            cleanup();
     }
}
