package com.ibm.etill.framework.log;

/**
 * The timers of one PerformanceController: each start takes the next counter (1, 2, ...),
 * under which its start, end and total times are kept for the summary.
 */
public class Monitor extends MonitorTimer
{
    /**
     * Starts a timer of the given measurement type; returns its counter.
     */
    public int startPerformanceTimer(int mType, int counter)
    {
        // The counter passed in is the last one issued. For example, 4 in gives 5, and 5 is the
        // value to pass to finishPerformanceTimer.
        int next = counter + 1;
        timerRun(mType, next);
        return next;
    }

    /**
     * Stops the timer of the given counter and records its total time.
     */
    public void finishPerformanceTimer(int mType, int counter)
    {
        timerStop(counter);
    }
}
