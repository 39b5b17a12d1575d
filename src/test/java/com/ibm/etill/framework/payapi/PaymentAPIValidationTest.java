/*
 * Each case builds the keyword table the way the servlet does and compares both return codes with
 * the expected pair; the secondary code names the keyword that failed.
 */
package com.ibm.etill.framework.payapi;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.Test;

/**
 * The keyword checks a Payment API command goes through before any order is looked up:
 * PaymentAPI.processServletCommand with the keywords as the servlet passes them (String[]).
 */
public class PaymentAPIValidationTest
{
    /**
     * Each {name, value} pair becomes name → {value}; a repeated name replaces the earlier entry.
     */
    private static ReturnCodeStructure run(String command, String[][] keywords)
    {
        Hashtable table = new Hashtable();
        for (int i = 0; i < keywords.length; i++)
            table.put(keywords[i][0], new String[] { keywords[i][1] });
        return new PaymentAPI().processServletCommand(command, table);
    }

    /**
     * Compares the numeric codes from getReturnCode, not the code objects.
     */
    private static void assertCodes(int primary, int secondary, ReturnCodeStructure rc)
    {
        assertEquals(primary, rc.getPrimaryRC().getReturnCode());
        assertEquals(secondary, rc.getSecondaryRC().getReturnCode());
    }

    @Test
    public void missingOrderNumberIsReported()
    {
        // A missing ORDERNUMBER gives primary 3 with secondary 111; the leading-zero case below
        // gives primary 6 with the same 111.
        assertCodes(3, 111, run("APPROVE", new String[][] {{"MERCHANTNUMBER", "1"}}));
    }

    @Test
    public void badNumericAmountIsReported()
    {
        // AMOUNT "12a" is not numeric: primary 6, with 117 for AMOUNT.
        assertCodes(6, 117, run("APPROVE", new String[][] {
            {"MERCHANTNUMBER", "1"}, {"ORDERNUMBER", "2"}, {"PAYMENTNUMBER", "1"}, {"AMOUNT", "12a"}}));
    }

    @Test
    public void leadingZeroOrderNumberIsReported()
    {
        assertCodes(6, 111, run("APPROVE", new String[][] {{"MERCHANTNUMBER", "1"}, {"ORDERNUMBER", "007"}}));
    }

    @Test
    public void tooLongUrlIsReported()
    {
        StringBuffer url = new StringBuffer("http://localhost/");
        // Pads the URL to exactly 255 characters, which the command rejects with 5 160.
        while (url.length() < 255)
            url.append('x');
        assertCodes(5, 160, run("ACCEPTPAYMENT", new String[][] {
            {"MERCHANTNUMBER", "1"}, {"ORDERNUMBER", "2"}, {"ORDERURL", url.toString()}}));
    }
}
