/*
 * Builds a plain-text performance report from per-command SummaryTotals entries and appends it to
 * a log file. calculate walks summaryTotals and, for each entry, fills six row buffers with
 * average, minimum and maximum times and whole percentages. It then sets the start text, footer
 * text and column headings and asks getformatSummaryTable to join them into one table, which it
 * appends to PerformanceSummary. The row buffers and header strings are instance fields rewritten
 * for each entry, so a table must be assembled before the next entry is processed. writeData
 * appends any given buffer to the file named by path.
 */
package com.ibm.etill.framework.log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Create summary table and call for beginning and ending report formation
 */

public class TableFormat {

    /**
     * Row text for each table line. calculate clears and refills these buffers per summary, and
     * the getters hand out the same buffers, so a caller holding one sees it change when the next
     * summary is processed.
     */
    private StringBuffer TransactionTotals = new StringBuffer(100);
    private StringBuffer APITotals = new StringBuffer(100);
    private StringBuffer CassetteTotals = new StringBuffer(100);
    private StringBuffer CommTotals = new StringBuffer(100);
    private StringBuffer DBTotals = new StringBuffer(100);
    private StringBuffer SpecialCassetteTotals = new StringBuffer(100);
    public long fileLength = 0;
    public int initialPoolSize = 20;
    public boolean[] inUse;
    /**
     * Default report file: the drive root "C:" joined with the platform separator and
     * PerFile1.log. The constructor and writeData both build the File from it.
     */
    public String path = (new StringBuffer().append("C:").append(File.separator).append("PerFile1.log")).toString();
    public File PerformanceFile;
    private String formatStartDate;
    private String performanceFooter;
    private String performanceHeader0;
    private String performanceHeader1;
    private String performanceHeader2;
    private String performanceHeader3;
    private String performanceHeaderCas;
    private String performanceHeaderLine;
    /**
     * Collects every table built by calculate. Nothing in this class clears it, so a second call
     * to calculate returns the earlier tables followed by the new ones.
     */
    public StringBuffer PerformanceSummary = new StringBuffer(2000);
    public SummaryTotals[] pool;
    public RandomAccessFile raf;
    /**
     * Values must be SummaryTotals, since calculate casts each one. Keys serve only to look the
     * values up, and tables come out in HashMap iteration order.
     */
    public Map summaryTotals = Collections.synchronizedMap(new HashMap(100));

    // Set up the handle of the performance file
    public TableFormat() {

	if (Trace.isAnyoneTracing())
	    Trace.traceDebug("MPF", "We are in the PrintSchduler routine in printscheduler");

	// Only a File handle is made here; the file itself is opened, or created, later in writeData.
	PerformanceFile = new File(path);

    }

    public void formatDateTime(String strDT)

    {
	this.formatStartDate = strDT;
    }

    public void formatFooter(String finDT) {
	this.performanceFooter = finDT;

    }

    /**
     * @return RollUp totals of various quantities
     */
    public StringBuffer getAPITotals() {
	return APITotals;
    }

    public StringBuffer getCassetteTotals() {
	return CassetteTotals;
    }

    public StringBuffer getCommTotals() {
	return CommTotals;
    }

    public StringBuffer getDBTotals() {
	return DBTotals;
    }

    public StringBuffer getSpecialCassetteTotals() {
	return SpecialCassetteTotals;
    }

    public StringBuffer getTotalTransactionTime() {
	return TransactionTotals;
    }

    // Calculate individual averages for fields of members
    public StringBuffer calculate() {

	if (Trace.isAnyoneTracing())
	    Trace.traceDebug("MPF", "We are in the calculate routine in Tableformat");

	// The count is used only in the trace message below. An empty map leaves the loop unentered
	// and returns PerformanceSummary as it was.
	int count = summaryTotals.size();

	if (Trace.isAnyoneTracing())
	    Trace.traceDebug("MPF", (new StringBuffer()).append("summaryTotals size =").append(count).toString());

	String space = "    ";
	long APIAverage = 0;
	long TransAverage = 0;
	long dbAverage = 0;
	long cassetteAverage = 0;
	long commAverage = 0;
	long specCassetteAverage = 0;

	long MinAPIPercent = 0;
	long MindbPercent = 0;
	long MincassettePercent = 0;
	long MincommPercent = 0;
	long MinspecCassettePercent = 0;
	long MaxAPIPercent = 0;
	long MaxdbPercent = 0;
	long MaxcassettePercent = 0;
	long MaxcommPercent = 0;
	long MaxspecCassettePercent = 0;
	String sFormatMinPercent = "";
	String sFormatMaxPercent = "";
	long APIMin = 0;
	long APIMax = 0;

	long MinCalcNum = 0;
	long MaxCalcNum = 0;
	StringBuffer Average = new StringBuffer(25);
	StringBuffer MinPercent = new StringBuffer(25);
	StringBuffer MaxPercent = new StringBuffer(25);

	SummaryTotals summary;

	Set APINameKeys = summaryTotals.keySet();
	Iterator It = APINameKeys.iterator();

	while (It.hasNext()) {

	    summary = (SummaryTotals) summaryTotals.get(It.next());

	    MinCalcNum = 0;
	    MaxCalcNum = 0;
	    TransAverage = 0;
	    dbAverage = 0;
	    cassetteAverage = 0;
	    commAverage = 0;
	    specCassetteAverage = 0;
	    MinAPIPercent = 0;
	    MindbPercent = 0;
	    MincassettePercent = 0;
	    MincommPercent = 0;
	    MinspecCassettePercent = 0;
	    MaxAPIPercent = 0;
	    MaxdbPercent = 0;
	    MaxcassettePercent = 0;
	    MaxcommPercent = 0;
	    MaxspecCassettePercent = 0;
	    TransactionTotals.setLength(0);
	    APITotals.setLength(0);
	    CassetteTotals.setLength(0);
	    CommTotals.setLength(0);
	    DBTotals.setLength(0);
	    SpecialCassetteTotals.setLength(0);

	    // MinCalcNum and MaxCalcNum are one hundredth of the transaction totals, so dividing a
	    // part by them yields a whole percent. Example: APIMinTotal 2000 gives 20, and a DB part
	    // of 500 becomes 25%. They are set only when APIMinTotal is positive, otherwise they stay
	    // 0 and no percent is computed from them.
	    if (summary.APIMinTotal > 0) {
		MinCalcNum = summary.APIMinTotal / 100;
		MaxCalcNum = summary.APIMaxTotal / 100;
	    }

	    performanceHeader0 = summary.APICommandTrace;

	    // Averages divide by summary.count and are computed only when the matching total is
	    // positive; otherwise the variable stays 0, as it is reset for each summary.
	    if (summary.APITotal > 0)
		TransAverage = summary.APITotal / summary.count;

	    // Example: DBTotal 3000 over count 4 gives dbAverage 750. Integer division drops
	    // remainders, so 3001 over 4 is also 750.
	    if (summary.DBTotal > 0)
	    {
		dbAverage = summary.DBTotal / summary.count;
		if (summary.subAPIMinDBTotal > 0 && MinCalcNum > 0)
		    MindbPercent = summary.subAPIMinDBTotal / MinCalcNum;
		if (summary.subAPIMaxDBTotal > 0 && MaxCalcNum > 0)
		    MaxdbPercent = summary.subAPIMaxDBTotal / MaxCalcNum;
	    }

	    if (summary.CassetteTotal > 0) {
		cassetteAverage = summary.CassetteTotal / summary.count;
		if (summary.subAPIMinCassetteTotal > 0 && MinCalcNum > 0)
		    MincassettePercent = summary.subAPIMinCassetteTotal / MinCalcNum;
		if (summary.subAPIMaxCassetteTotal > 0 && MaxCalcNum > 0)
		    MaxcassettePercent = summary.subAPIMaxCassetteTotal / MaxCalcNum;
	    }

	    if (summary.CommTotal > 0) {
		commAverage = summary.CommTotal / summary.count;
		if (summary.subAPIMinCommTotal > 0 && MinCalcNum > 0)
		    MincommPercent = summary.subAPIMinCommTotal / MinCalcNum;
		if (summary.subAPIMaxCommTotal > 0 && MaxCalcNum > 0)
		    MaxcommPercent = summary.subAPIMaxCommTotal / MaxCalcNum;
	    }

	    if (summary.SpecialCassetteTotal > 0) {
		specCassetteAverage = summary.SpecialCassetteTotal / summary.count;
		if (summary.subAPIMinSpecialCassetteTotal > 0 && MinCalcNum > 0)
		    MinspecCassettePercent = summary.subAPIMinSpecialCassetteTotal / MinCalcNum;
		if (summary.subAPIMaxSpecialCassetteTotal > 0 && MaxCalcNum > 0)
		    MaxspecCassettePercent = summary.subAPIMaxSpecialCassetteTotal / MaxCalcNum;
	    }

	    // The framework's own share is what remains of the transaction figure after taking away
	    // the four measured parts. Example: TransAverage 1000 less 300, 200, 100 and 0 gives
	    // APIAverage 400.
	    APIAverage = TransAverage - dbAverage - cassetteAverage - commAverage - specCassetteAverage;
	    // Same subtraction for the minimum and maximum transactions: APIMinTotal 2000 with parts
	    // 500, 300, 200 and 0 gives APIMin 1000, and with MinCalcNum 20 that becomes MinAPIPercent
	    // 50.
	    APIMin = summary.APIMinTotal - summary.subAPIMinDBTotal - summary.subAPIMinCassetteTotal
		    - summary.subAPIMinCommTotal - summary.subAPIMinSpecialCassetteTotal;
	    APIMax = summary.APIMaxTotal - summary.subAPIMaxDBTotal - summary.subAPIMaxCassetteTotal
		    - summary.subAPIMaxCommTotal - summary.subAPIMaxSpecialCassetteTotal;

	    if (APIMin > 0 && MinCalcNum > 0)
		MinAPIPercent = APIMin / MinCalcNum;
	    if (APIMax > 0 && MaxCalcNum > 0)
		MaxAPIPercent = APIMax / MaxCalcNum;

	    Average = fieldConverter(TransAverage);
	    MinPercent = fieldConverter(summary.APIMinTotal);
	    MaxPercent = fieldConverter(summary.APIMaxTotal);

	    // The row buffers are fields and are cleared for each summary, so each table holds only
	    // the rows of its own summary.
	    TransactionTotals.append((new StringBuffer()).append(Average).append(space).append(MinPercent).append(space)
		    .append("100%  ").append(space).append(MaxPercent).append(space).append("100% ").append(space)
		    .append(String.valueOf(summary.count)).toString());

	    Average = fieldConverter(APIAverage);
	    MinPercent = fieldConverter(APIMin);
	    MaxPercent = fieldConverter(APIMax);

	    APITotals.append((new StringBuffer()).append(Average).append(space).append(MinPercent).append(space)
		    .append(MinAPIPercent).append("%   ").append(space).append(MaxPercent).append(space)
		    .append(MaxAPIPercent).append("%    ").toString());

	    Average = fieldConverter(cassetteAverage);
	    MinPercent = fieldConverter(summary.subAPIMinCassetteTotal);
	    MaxPercent = fieldConverter(summary.subAPIMaxCassetteTotal);

	    CassetteTotals.append((new StringBuffer()).append(Average).append(space).append(MinPercent).append(space)
		    .append(MincassettePercent).append("%    ").append(space).append(MaxPercent).append(space)
		    .append(MaxcassettePercent).append("%").toString());

	    Average = fieldConverter(commAverage);
	    MinPercent = fieldConverter(summary.subAPIMinCommTotal);
	    MaxPercent = fieldConverter(summary.subAPIMaxCommTotal);

	    CommTotals.append((new StringBuffer()).append(Average).append(space).append(MinPercent).append(space)
		    .append(MincommPercent).append("%    ").append(space).append(MaxPercent).append(space)
		    .append(MaxcommPercent).append("%   ").append(space).append(String.valueOf(summary.commCount))
		    .toString());

	    Average = fieldConverter(dbAverage);
	    MinPercent = fieldConverter(summary.subAPIMinDBTotal);
	    MaxPercent = fieldConverter(summary.subAPIMaxDBTotal);

	    DBTotals.append((new StringBuffer()).append(Average).append(space).append(MinPercent).append(space)
		    .append(MindbPercent).append("%   ").append(space).append(MaxPercent).append(space)
		    .append(MaxdbPercent).append("%").toString());

	    Average = fieldConverter(specCassetteAverage);
	    MinPercent = fieldConverter(summary.subAPIMinSpecialCassetteTotal);
	    MaxPercent = fieldConverter(summary.subAPIMaxSpecialCassetteTotal);

	    SpecialCassetteTotals.append((new StringBuffer()).append(Average).append(space).append(MinPercent)
		    .append(space).append(MinspecCassettePercent).append("%    ").append(space).append(MaxPercent)
		    .append(space).append(MaxspecCassettePercent).append("%").toString());

	    // Order matters here. The start, footer and heading fields must be set before
	    // getformatSummaryTable reads them, and the table must be built before the next pass
	    // clears the row buffers.
	    formatDateTime(summary.StartDateTime);
	    formatFooter(summary.EndDateTime);
	    formatHeader();
	    String PerformanceTrace = getformatSummaryTable();
	    PerformanceSummary.append(PerformanceTrace);

	}

	return PerformanceSummary;

    }

    /**
     * Left-aligns a number in a nine-character column by appending spaces after its digits.
     * Example: 1234 has 4 characters and gets 5 spaces; -5 gets 7. A value of nine or more
     * characters gets no padding, so the columns after it shift right.
     */
    public StringBuffer fieldConverter(long x) {

	StringBuffer value = new StringBuffer();
	String nv = String.valueOf(x).trim();
	value.append(nv);
	String space = "  ";
	int len = String.valueOf(x).length();

	if (len < 9) {
	    int newLen = 9 - len;
	    for (int i = 0; i < newLen; i++) {
		value.append(" ");
	    }
	}
	return value;
    }

    // Set the column headings and separator line of the summary table
    public void formatHeader()

    {
	// These fixed headings are aligned by hand with the row text built in calculate. Changing
	// fieldConverter's width or the four-space separators means re-aligning them here.
	performanceHeader1 = "Measuring Type:                Average      Minimum                Maximum              Count";

	performanceHeader2 = "                               Time         Time         %         Time         % ";

	performanceHeader3 = "                               -------      -------      ---       -------      ---     -----";

	performanceHeaderLine = "____________________________________________________________________________________________";
    }

    // Assemble the pieces of the complete report for output to trace file
    public String getformatSummaryTable() {

	String s = new String("Performance Data: ");

	// Set to "N/A" the first time a table is built without a cassette type. Being a field, it then
	// stays so for all later tables.
	if (performanceHeaderCas == null) {
	    performanceHeaderCas = "N/A";
	}

	// Lines are separated by "\n\r" pairs. Any header or date field still null, for example when
	// formatHeader was not called first, is printed as the text "null" by StringBuffer.append.
	s = (new StringBuffer()).append(performanceHeaderLine).append("\n\r\n\r").append("Start Performance trace: ")
		.append(formatStartDate).append("  for:  ").append(performanceHeader0).append("\n\r\n\r")
		.append("Cassette Type: ").append(performanceHeaderCas).append("\n\r\n\r").append(performanceHeader1)
		.append("\n\r\n\r").append(performanceHeader2).append("\n\r\n\r").append(performanceHeader3)
		.append("\n\r\n\r").append("Total Transaction Time-        ").append(getTotalTransactionTime())
		.append("\n\r\n\r").append("Framework Engine processing-   ").append(getAPITotals()).append("\n\r\n\r")
		.append("Database Access Time-          ").append(getDBTotals()).append("\n\r\n\r")
		.append("Time spent in Cassette-        ").append(getCassetteTotals()).append("\n\r\n\r")
		.append("Comm.with Financial Entity-    ").append(getCommTotals()).append("\n\r\n\r")
		.append("Special Cassette measurments-  ").append(getSpecialCassetteTotals()).append("\n\r\n\r")
		.append("Ending Performance Trace: ").append(performanceFooter).append("\n\r\n\r")
		.append(performanceHeaderLine).append("\n\r\n\r").toString();

	return s;

    }

    // Write report to trace file
    public synchronized void writeData(StringBuffer Tables) {

	long timer1 = System.currentTimeMillis();

	try {
	    if (!PerformanceFile.exists())
		PerformanceFile = new File(path);
	    // Mode "rw" creates the file when it does not exist yet.
	    raf = new RandomAccessFile(PerformanceFile, "rw");
	    // Seeking to the current length makes every write an append after the existing content.
	    fileLength = raf.length();
	    raf.seek(fileLength);

	    // writeBytes keeps only the low eight bits of each char, so characters outside that range
	    // are written altered.
	    raf.writeBytes("Performance Trace - Trace session starting.   \r\n\r\n");
	    raf.writeBytes((new StringBuffer()).append(Tables).append(" \r\n").toString());
	    // An IOException from opening, seeking or writing is caught and not reported, so the
	    // caller cannot tell whether the report reached the file.
	    raf.close();
	} catch (IOException ioexception) {
	}

	long timer2 = System.currentTimeMillis();
	long total = timer2 - timer1;

    }

}
