package com.ibm.etill.framework.log;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/*****************************************************************************/
/*                                                                           */
/* Description                                                               */
/*   Collects and calculates the totals, minimums & maximums for each        */
/*   performance level of each API command.                                  */
/*                                                                           */
/*****************************************************************************/
public class MonitorTimer extends TableFormat
{
    // [Copyright]
    private static final String COPYRIGHT = " Licensed Materials - Property of Northwind Systems " +
    		"(c) Copyright Northwind Systems 1997, 2001.  All Rights Reserved.  " +
    		" US Government Users Restricted Rights - Use, duplication or " +
    		" disclosure restricted by GSA ADP Schedule Contract with Northwind Systems";

    /** contains processing end times */
    public SortedMap endTimes = Collections.synchronizedSortedMap(new TreeMap());
    /** tells what type of measured group */
    public SortedMap measuredTypes = Collections.synchronizedSortedMap(new TreeMap());
    /**
     * Elapsed time of the last measurement; reset only clears it, and nothing in this class reads
     * it.
     */
    private long measured_time = 0;
    /** contains processing start times */
    public SortedMap startTimes = Collections.synchronizedSortedMap(new TreeMap());
    /**
     * Also written by calcTotalTime with the start time read back from startTimes, so after a stop
     * it holds that key's start rather than the latest run's.
     */
    private long start_time = 0;
    private boolean started = false;
    private long stop_time  = 0;
    /** contains total time its taking to process different part of APIs */
    public SortedMap totalTimes = Collections.synchronizedSortedMap(new TreeMap());
    


    /**
     * Builds the summary pool before any timing call, because getNewSummaryTotals and
     * returnSummary index pool and inUse without null checks.
     */
    public MonitorTimer()
    {
          SummaryManager();
    }
    
    /**
     * Calculates the total time in milliseconds for a given level of processing
     * and stores it for the summary.
     *
     * @param		key		The counter of the timed entry
     * @return		mTime		the elapsed time in milliseconds.
     */

    public long calcTotalTime(int key)
    {
        // Both getters throw NumberFormatException if the key was never started or stopped, since
        // Long.valueOf is then handed null.
        start_time  = getStartTime(key);
        stop_time   = getEndTime(key);

        // Plain wall-clock difference in milliseconds, for example a start of 1000 and a stop of
        // 1250 give 250; a clock step backwards between the two calls can make it negative.
        long mTime = (stop_time - start_time);
      
        // Totals are stored as decimal strings keyed by the counter text; addSummaryData later
        // parses them with new Integer, so a total above Integer.MAX_VALUE milliseconds fails
        // there.
        totalTimes.put(String.valueOf(key).trim(), String.valueOf(mTime));

        return mTime;
    }

    /**
     * Retrieves the ending time of the processing at the current level
     *
     * @return		end		The ending time of processing.
     */
    public long getEndTime(int key)
    {
        // The key is not trimmed here, which matches the stored key only because String.valueOf of
        // an int never carries spaces.
        String s = (String)endTimes.get(String.valueOf(key));
        long end = Long.valueOf(s).longValue();
        
        return end;
    }

    /**
     * Retrieves the starting time of the processing at the current level
     *
     * @return		start		The starting time of processing.
     */
    public long getStartTime(int key)
    {
        String s = (String)startTimes.get(String.valueOf(key));
        long start = Long.valueOf(s).longValue();
        return start;
    }

    /**
     * Resets the monitor for next performance measurement.
     *
     * @param              mType
     * @param              counter
     */
    public void reset(int mType, int counter)
    {
          measured_time = 0;

          // When the timer is already running, the new start time is taken from the clock;
          // otherwise the previous start_time is stored again under the new counter.
          if (started)
              start_time = System.currentTimeMillis();
          
          startTimes.put(String.valueOf(counter).trim(), String.valueOf(start_time));
    }

    /**
     * Starts the timer run for performance timings.
     *                         
     * @param              mType
     * @param              counter
     */
    public void timerRun(int mType, int counter)
    {
          // Restarting a running timer records an extra start under the same counter, which the
          // start time written below then overwrites.
          if (started)
              reset(mType, counter);

          start_time = System.currentTimeMillis();
          started = true;

          startTimes.put(String.valueOf(counter).trim(), String.valueOf(start_time));
          // The measurement type is kept per counter so the summary code can tell which total each
          // counter contributes to.
          measuredTypes.put(String.valueOf(counter).trim(), String.valueOf(mType).trim());

          return;
    }

    /**
     * Stops the timing and calculates the total time for the performance level.
     *
     * @param              key
     */
    public void timerStop(int key)
    {
          // A stop before any start records nothing, so the key gets no end time and no total.
          if (!isStarted())
              return;

          stop_time  = System.currentTimeMillis();
          
          endTimes.put(String.valueOf(key).trim(), String.valueOf(stop_time));

          // Must come after the end time is stored, because calcTotalTime reads it back from
          // endTimes.
          calcTotalTime(key);

          return;
    }

    /**
    * Indicates whether the timer has been started or not
    *
    **/
    private boolean isStarted()
    {
          return started;
    }

    /**
     Creates the table of summary contents for the performance timings
     to be written to the log file
    **/

    public void addSummaryData(String APICommand, int key, String strDT, String finDT, String CassetteType)
    {
        int x = 0, i = 0;

        // Takes a pool entry that stays marked in use; nothing here returns it, so every call
        // consumes one entry.
        x = getNewSummaryTotals();
     
        // Entries may be reused, so every field is cleared before this run's values are written.
        initializeSummaryTotals(pool[x]);

        pool[x].APICommandTrace = APICommand;
        pool[x].StartDateTime = strDT;
        pool[x].EndDateTime = finDT;

        if (CassetteType != null)
        {
			pool[x].CassetteType = CassetteType;
            // The summary key is the command followed by the cassette type, e.g. "Pay" and "Card"
            // give "PayCard"; a null cassette type leaves the command alone.
            pool[x].APICommandName = new StringBuffer().append(APICommand).append(CassetteType).toString();
        }
        else
        {
            pool[x].CassetteType = "";
            pool[x].APICommandName = APICommand;
        }

        pool[x].count = 1;

        // Counters run from 1 to key with no gaps; a counter missing from measuredTypes makes new
        // Integer throw.
        for (i=1; i<=key; i++)
        {
            String sType = (String)measuredTypes.get(String.valueOf(i).trim());
            // Types outside 1 to 5 match no case and are skipped.
            int type = new Integer(sType).intValue();

            String sTotal = "";
            long total = 0;

            // On the first sample of a command its only value is the minimum, the maximum and the
            // total alike.
            switch (type)
            {
                case 1: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                        total = new Integer(sTotal).longValue();
                        pool[x].APITotal = total;
                        pool[x].APIMinTotal = total;
                        pool[x].APIMaxTotal = total;

                        break;
                case 2: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                        total = new Integer(sTotal).longValue();
                        pool[x].DBTotal = total;
                        pool[x].subAPIMinDBTotal = total;
                        pool[x].subAPIMaxDBTotal = total;

                        break;
                case 3: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                        total = new Integer(sTotal).longValue();
                        pool[x].CassetteTotal = total;
                        pool[x].subAPIMinCassetteTotal = total;
                        pool[x].subAPIMaxCassetteTotal = total;

                        break;
                case 4: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                        total = new Integer(sTotal).longValue();
                        pool[x].CommTotal = total;
                        pool[x].subAPIMinCommTotal = total;
                        pool[x].subAPIMaxCommTotal = total;
                        // Communication timings also count how many samples were added.
                        pool[x].commCount = pool[x].commCount + 1;

                        break;
                case 5: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                        total = new Integer(sTotal).longValue();
                        pool[x].SpecialCassetteTotal = total;
                        pool[x].subAPIMinSpecialCassetteTotal = total;
                        pool[x].subAPIMaxSpecialCassetteTotal = total;

                        break;
            }
        }

        summaryTotals.put(pool[x].APICommandName, pool[x]);

        SummaryTotals sum = null;

        // With a null cassette type this lookup uses the key "...null", not the key stored above,
        // so sum is null.
        sum = (SummaryTotals)summaryTotals.get(new StringBuffer().append(APICommand).append(CassetteType).toString());

        int s = summaryTotals.size();
    }

    /**
     Calculates the table of summary contents for the performance timings
     to be written to the log file
    **/

    public void calcSummaryData(String APICommand, int key, String strDT, String finDT, String CassetteType)
    {
        int i = 0;
        int s = summaryTotals.size();

        boolean Min = false;
        boolean Max = false;

        // An empty table creates the first entry; otherwise the run is folded into the table.
        if (s < 1)
            addSummaryData(APICommand, key, strDT, finDT, CassetteType);
        else
        {
            // The body runs once: it folds this run into the matching entry, or adds an entry
            // when none matches.
            for (int x=0; x<s; x++)
            {
                SummaryTotals summary = null;

                // A null type is looked up as an empty type, matching the key the entry was added
                // under.
                summary = (SummaryTotals)summaryTotals.get(new StringBuffer().append(APICommand).append(CassetteType == null ? "" : CassetteType).toString());

                if (summary != null)
                {
                    summary.StartDateTime = strDT;

                    for (i=1; i<=key; i++)
                    {
                        String sType = (String)measuredTypes.get(String.valueOf(i).trim());
                        int type = new Integer(sType).intValue();
            
                        String sTotal = "";
                        long total = 0;
            
                        switch (type)
                        {
                            case 1: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                                    total = new Integer(sTotal).longValue();
                                    summary.APITotal = summary.APITotal + total;

                                    if (total < summary.APIMinTotal)
                                    {
                                        summary.APIMinTotal = total;
                                        // Min and Max stay set for the rest of this run, so every
                                        // later sub-level records its time under the new API
                                        // minimum or maximum.
                                        Min = true;
                                    }
                                    if (total > summary.APIMaxTotal)
                                    {
                                        summary.APIMaxTotal = total;
                                        Max = true;
                                    }

                                    break;
                            case 2: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                                    total = new Integer(sTotal).longValue();
                                    summary.DBTotal = summary.DBTotal + total;

                                    // Sub-level minimum and maximum are not their own extremes but
                                    // the values seen in the run that set the API minimum or
                                    // maximum, which relies on type 1 being counted before the
                                    // other types.
                                    if (Min)
                                        summary.subAPIMinDBTotal = total;
                                    if (Max)
                                        summary.subAPIMaxDBTotal = total;

                                    break;
                            case 3: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                                    total = new Integer(sTotal).longValue();
                                    summary.CassetteTotal = summary.CassetteTotal + total;

                                    if (Min)
                                        summary.subAPIMinCassetteTotal = total;
                                    if (Max)
                                        summary.subAPIMaxCassetteTotal = total;

                                    break;
                            case 4: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                                    total = new Integer(sTotal).longValue();
                                    summary.CommTotal = summary.CommTotal + total;
                                    summary.commCount = summary.commCount + 1;

                                    if (Min)
                                        summary.subAPIMinCommTotal = total;
                                    if (Max)
                                        summary.subAPIMaxCommTotal = total;

                                    break;
                            case 5: sTotal = (String)totalTimes.get(String.valueOf(i).trim());
                                    total = new Integer(sTotal).longValue();
                                    summary.SpecialCassetteTotal = summary.SpecialCassetteTotal + total;

                                    if (Min)
                                        summary.subAPIMinSpecialCassetteTotal = total;
                                    if (Max)
                                        summary.subAPIMaxSpecialCassetteTotal = total;

                                    break;
                        }
                     
                    }
                 
                    summary.count = summary.count + 1;

                    summaryTotals.put(summary.APICommandName, summary);
                }
                else
                    addSummaryData(APICommand, key, strDT, finDT, CassetteType);
                break;
            }
        }

        // The per-run maps are emptied even when no summary was written, so counters start fresh
        // for the next command.
        endTimes.clear();
        startTimes.clear();
        totalTimes.clear();
        measuredTypes.clear();

    }

    /**
     Hands out a free entry of the summary pool, growing the pool
     when every entry is in use
    **/

    public synchronized int getNewSummaryTotals()
    {

        // Searching from the top returns the highest free index first.
        for (int i=inUse.length-1; i>=0; --i)
        {
            if (!inUse[i])
            {
                inUse[i] = true;
             
                return i;
            }
        }

        boolean old_inUse[] = inUse;
        // The pool grows by 10 entries whenever it is full, for example from 10 to 20, with inUse
        // kept the same length as pool.
        inUse = new boolean[inUse.length+ 10];
        System.arraycopy(old_inUse, 0, inUse, 0, old_inUse.length);

        SummaryTotals old_pool[] = pool;
        pool = new SummaryTotals[pool.length+ 10];
        System.arraycopy(old_pool, 0, pool, 0, old_pool.length);

        for (int i = old_pool.length; i < pool.length; ++i)
        {
             pool[i] = new SummaryTotals();
             inUse[i] = false;
        }

        // The last new slot is handed out at once, leaving the other nine new slots free.
        inUse[pool.length-1] = true;

        return pool.length-1;
    }

     /**
     Clears the values of a summary entry for the performance timings
    **/

    public void initializeSummaryTotals(SummaryTotals st)
    {

            st.APICommandName = "";
            st.StartDateTime = "";
            st.EndDateTime = "";
            st.APITotal = 0;
            st.CommTotal = 0;
            st.CassetteTotal = 0;
            st.SpecialCassetteTotal = 0;
            st.APIMinTotal = 0;
            st.APIMaxTotal = 0;
            st.subAPIMinDBTotal = 0;
            st.subAPIMinCassetteTotal = 0;
            st.subAPIMinCommTotal = 0;
            st.subAPIMinSpecialCassetteTotal = 0;
            st.subAPIMaxDBTotal = 0;
            st.subAPIMaxCassetteTotal = 0;
            st.subAPIMaxCommTotal = 0;
            st.subAPIMaxSpecialCassetteTotal = 0;
            st.count = 0;
            st.commCount = 0;
    }

    /**
     * Gives an entry back by identity; an object that is not in the pool throws instead of being
     * ignored.
     */
    public synchronized void returnSummary(SummaryTotals st)
    {
        for (int i=inUse.length-1; i>=0; --i)
        {
            if (pool[i] == st)
            {
                inUse[i] = false;

                // Start and end date-times are left as they were; initializeSummaryTotals clears
                // them when the entry is handed out again.
                st.APICommandName = "";
                st.APITotal = 0;
                st.CommTotal = 0;
                st.CassetteTotal = 0;
                st.SpecialCassetteTotal = 0;
                st.APIMinTotal = 0;
                st.APIMaxTotal = 0;
                st.subAPIMinDBTotal = 0;
                st.subAPIMinCassetteTotal = 0;
                st.subAPIMinCommTotal = 0;
                st.subAPIMinSpecialCassetteTotal = 0;
                st.subAPIMaxDBTotal = 0;
                st.subAPIMaxCassetteTotal = 0;
                st.subAPIMaxCommTotal = 0;
                st.subAPIMaxSpecialCassetteTotal = 0;
                st.count = 0;
                st.commCount = 0;

                return;
            }
        }
        throw new RuntimeException("SummaryTotals was not obtained from the pool: "+st);
    }

    /**
     Fills the initial summary pool with free entries
    **/
    public void SummaryManager()
    {
        // initialPoolSize, pool and inUse come from TableFormat.
        pool = new SummaryTotals[initialPoolSize];
        inUse = new boolean[initialPoolSize];

        for (int i = pool.length-1; i>=0; --i)
        {
            pool[i] = new SummaryTotals();
            inUse[i] = false;
        }
    }
}
