package com.ibm.etill.framework.log;

/**
 * The performance totals of one API command (and cassette): sums, minimums and maximums in
 * milliseconds for each measured level, kept in MonitorTimer's pool.
 */
public class SummaryTotals
{
    /**
     * The strings start empty rather than null, so they can be printed without a null check.
     */
    public String APICommandName = "";
    public String APICommandTrace = "";
    public String CassetteType = "";
    public String StartDateTime = "";
    public String EndDateTime = "";

    /**
     * Sums in milliseconds; dividing one of these totals by count gives the average per command.
     */
    public long APITotal = 0;
    public long DBTotal = 0;
    public long CassetteTotal = 0;
    public long CommTotal = 0;
    public long SpecialCassetteTotal = 0;

    public long APIMinTotal = 0;
    public long APIMaxTotal = 0;
    public long subAPIMinDBTotal = 0;
    public long subAPIMaxDBTotal = 0;
    public long subAPIMinCassetteTotal = 0;
    public long subAPIMaxCassetteTotal = 0;
    public long subAPIMinCommTotal = 0;
    public long subAPIMaxCommTotal = 0;
    public long subAPIMinSpecialCassetteTotal = 0;
    public long subAPIMaxSpecialCassetteTotal = 0;

    public int count = 0;
    public int commCount = 0;
}
