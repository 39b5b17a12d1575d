package com.ibm.etill.customofflinecassette;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.etill.offlinecardcassette.OfflineCardCassetteTest.PaymentServer;

/**
 * The CustomOffline cassette's jobs: a merchant-defined payment method ($METHOD) through the
 * whole order life, as a merchant's program sends the commands to the payment server.
 */
public class CustomOfflineCassetteTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PaymentServer.start();
    }

    @Test
    public void explore() throws Exception {
        String m = "3001";
        String[][] steps = {
            {"OPERATION", "CREATEMERCHANT", "MERCHANTNUMBER", m, "MERCHANTTITLE", "Shop"},
            {"OPERATION", "CREATEPAYSYSTEM", "MERCHANTNUMBER", m, "CASSETTENAME", "CustomOffline"},
            {"OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", m, "CASSETTENAME", "CustomOffline", "ACCOUNTNUMBER", "1", "ACCOUNTTITLE", "COD", "$METHOD", "COD", "$BATCHCLOSETIME", "1380"},
            {"OPERATION", "CREATEACCOUNT", "MERCHANTNUMBER", m, "CASSETTENAME", "CustomOffline", "ACCOUNTNUMBER", "2", "ACCOUNTTITLE", "COD", "$METHOD", "COD"},
            {"OPERATION", "QUERYACCOUNTS", "MERCHANTNUMBER", m},
            {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "AMOUNT", "2500", "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "CustomOffline", "$METHOD", "COD", "$AUXILIARY1", "Paid at the door"},
            {"OPERATION", "QUERYORDERS", "MERCHANTNUMBER", m, "ORDERNUMBER", "1"},
            {"OPERATION", "APPROVE", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "3000"},
            {"OPERATION", "APPROVE", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500", "$AUTHCODE", "OK1"},
            {"OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", m, "ORDERNUMBER", "1"},
            {"OPERATION", "APPROVEREVERSAL", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "0"},
            {"OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", m, "ORDERNUMBER", "1"},
            {"OPERATION", "DEPOSIT", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"},
            {"OPERATION", "APPROVE", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500", "$AUTHCODE", "OK2"},
            {"OPERATION", "DEPOSIT", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"},
            {"OPERATION", "DEPOSITREVERSAL", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1"},
            {"OPERATION", "DEPOSIT", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "PAYMENTNUMBER", "1", "AMOUNT", "2500"},
            {"OPERATION", "QUERYPAYMENTS", "MERCHANTNUMBER", m, "ORDERNUMBER", "1"},
            {"OPERATION", "QUERYBATCHES", "MERCHANTNUMBER", m},
            {"OPERATION", "REFUND", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "CREDITNUMBER", "1", "AMOUNT", "1000", "$AUTHCODE", "R1"},
            {"OPERATION", "QUERYCREDITS", "MERCHANTNUMBER", m, "ORDERNUMBER", "1"},
            {"OPERATION", "REFUNDREVERSAL", "MERCHANTNUMBER", m, "ORDERNUMBER", "1", "CREDITNUMBER", "1"},
            {"OPERATION", "QUERYCREDITS", "MERCHANTNUMBER", m, "ORDERNUMBER", "1"},
            {"OPERATION", "BATCHOPEN", "MERCHANTNUMBER", m, "BATCHNUMBER", "70", "ACCOUNTNUMBER", "1", "PAYMENTTYPE", "CustomOffline"},
            {"OPERATION", "CLOSEORDER", "MERCHANTNUMBER", m, "ORDERNUMBER", "1"},
            {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", m, "ORDERNUMBER", "2", "AMOUNT", "2500", "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "CustomOffline", "$METHOD", "COD"},
            {"OPERATION", "CANCELORDER", "MERCHANTNUMBER", m, "ORDERNUMBER", "2"},
            {"OPERATION", "QUERYORDERS", "MERCHANTNUMBER", m, "ORDERNUMBER", "2"},
            {"OPERATION", "ACCEPTPAYMENT", "MERCHANTNUMBER", m, "ORDERNUMBER", "3", "AMOUNT", "2500", "CURRENCY", "840", "AMOUNTEXP10", "-2", "PAYMENTTYPE", "CustomOffline", "$METHOD", "CHEQUE"},
            {"OPERATION", "APPROVE", "MERCHANTNUMBER", m, "ORDERNUMBER", "99", "PAYMENTNUMBER", "1", "AMOUNT", "2500"},
        };
        for (String[] step : steps) {
            String xml = PaymentServer.post(step);
            System.out.println(step[1] + " -> " + PaymentServer.rc(xml) + "  " + (step[1].startsWith("QUERY") ? xml.substring(xml.indexOf("<PSApiResult")) : ""));
        }
    }
}
