/*
 * Connects to a payment server, issues one QUERYORDERS command for a single merchant, and prints
 * the result to standard output. main builds the request table, sends it with the given user id
 * and password, prints the two return codes, then walks every returned order. For each order it
 * prints the order's fields, then its payments, its credits and its cassette objects through the
 * four print helpers, which only format and write lines. The client is created inside the try and
 * closed in the finally block, so a failed command still releases it.
 */
import com.ibm.etill.framework.clientapi.PSCassetteObject;
import com.ibm.etill.framework.clientapi.PSCredit;
import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PSPayment;
import com.ibm.etill.framework.clientapi.PSProperty;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements PaymentCommandConstants only to inherit its constants; all work happens in the static
 * main and its print helpers.
 */
public class QueryOrders implements PaymentCommandConstants
{
    private static final String COPYRIGHT = "(c) Copyright International Business Machines Corporation 1996,2005";

    public static void main(String[] args)
    {
        // Connection, login and merchant values are fixed here; changing the target server or
        // merchant means editing these locals.
        String host         = "localhost";
        int    port         = 80;

        // A null DTD file name is handed straight to the PaymentServerClient constructor.
        String dtdFile      = null;

        String userid       = "admin";
        String password     = "admin";

        String merchantNum  = "123456789";

        PaymentServerClient client = null;

        try
        {
            // The client is assigned before anything else can fail, so the finally block can close
            // it even when issueCommand throws.
            client = new PaymentServerClient(dtdFile, host, port);

            Hashtable requestParameters = new Hashtable();

            requestParameters.put( "MERCHANTNUMBER", merchantNum);

            // These two flags ask the server to include each order's payments and credits in the
            // response; the enumeratePayments and enumerateCredits loops below depend on them.
            requestParameters.put( "WITHPAYMENTS", Boolean.TRUE );
            requestParameters.put( "WITHCREDITS",  Boolean.TRUE );

            // The credentials go with this single command rather than with the client; an
            // authorization failure surfaces as PaymentServerAuthorizationException below.
            PaymentServerResponse response = client.issueCommand("QUERYORDERS",
                                                                 requestParameters,
                                                                 userid, password);

            System.out.println("Primary RC  : " + response.getPrimaryRC());
            System.out.println("Secondary RC: " + response.getSecondaryRC());

            // The response objects are cast to PSOrder without a check, which relies on
            // QUERYORDERS returning only orders.
            Enumeration ordersEnum = response.getObjects();
            while (ordersEnum.hasMoreElements())
            {
                // Each order's details are printed before its children, so the indented Payment,
                // Credit and Cassette Object blocks appear under their order header.
                PSOrder order = (PSOrder)ordersEnum.nextElement();

                                                // Print out the order attributes
                printOrder(order);

                                                // Print out the payments
                Enumeration paymentsEnum = order.enumeratePayments();
                while (paymentsEnum.hasMoreElements())
                {
                    PSPayment payment = (PSPayment)paymentsEnum.nextElement();

                    printPayment(payment);
                }

                                                // Print out the credits
                Enumeration creditsEnum = order.enumerateCredits();
                while (creditsEnum.hasMoreElements())
                {
                    PSCredit credit = (PSCredit)creditsEnum.nextElement();

                    printCredit(credit);
                }

                                                // Print out the cassetteobjects
                Enumeration cassetteObjectsEnum = order.getCassetteObjects();
                // Cassette objects are printed for every order, whatever flags were set in the
                // request.
                while (cassetteObjectsEnum.hasMoreElements())
                {
                    PSCassetteObject cassetteObject= (PSCassetteObject)cassetteObjectsEnum.nextElement();

                    printCassetteObject(cassetteObject);
                }


            }
        }
        catch (PaymentServerAuthorizationException paex)
        {
            System.out.println(paex.toString());
            paex.printStackTrace();
        }
        catch (PaymentServerCommunicationException pcex)
        {
           System.out.println(pcex.toString());
           pcex.printStackTrace();
        }
        catch (PaymentServerClientException pccex)
        {
            System.out.println(pccex.toString());
            pccex.printStackTrace();
        }
        finally
        {
            // Closing is skipped when the constructor itself failed; an IOException from close is
            // ignored so it cannot hide an earlier exception.
            if (client != null)
            {
                try {client.close();} catch (IOException ioex) {}
            }
        }
    }

    /**
     * Prints the order header and fields at two-space indent; payments, credits and cassette
     * objects use four spaces so they read as children.
     */
    private static void printOrder(PSOrder order)
    {
        System.out.println("Order");
        System.out.println("  MerchantNumber  : " + order.getMerchantNumber());
        System.out.println("  OrderNumber     : " + order.getOrderNumber());
        System.out.println("  TimeCreated     : " + order.getTimeCreated());
        System.out.println("  TimeModified    : " + order.getTimeModified());
        System.out.println("  State           : " + order.getState());
        System.out.println("  Cassette        : " + order.getPaymentType());
    }

    private static void printPayment(PSPayment payment)
    {
        System.out.println("  Payment");
        System.out.println("    MerchantNumber  : " + payment.getMerchantNumber());
        System.out.println("    OrderNumber     : " + payment.getOrderNumber());
        System.out.println("    PaymentNumber   : " + payment.getPaymentNumber());
        System.out.println("    TimeCreated     : " + payment.getTimeCreated());
        System.out.println("    TimeModified    : " + payment.getTimeModified());
        System.out.println("    State           : " + payment.getState());
        System.out.println("    Account         : " + payment.getMerchantAccount());
        System.out.println("    Cassette        : " + payment.getPaymentType());
    }

    private static void printCredit(PSCredit credit)
    {
        System.out.println("  Credit");
        System.out.println("    MerchantNumber  : " + credit.getMerchantNumber());
        System.out.println("    OrderNumber     : " + credit.getOrderNumber());
        System.out.println("    CreditNumber    : " + credit.getCreditNumber());
        System.out.println("    TimeCreated     : " + credit.getTimeCreated());
        System.out.println("    TimeModified    : " + credit.getTimeModified());
        System.out.println("    State           : " + credit.getState());
        System.out.println("    Account         : " + credit.getMerchantAccount());
        System.out.println("    Cassette        : " + credit.getPaymentType());
    }

    /**
     * Prints the object's name and key, then one line per property in the order the enumeration
     * yields them.
     */
    private static void printCassetteObject(PSCassetteObject cassetteObject)
    {
        System.out.println("  Cassette Object");
        System.out.println("    Object ID       : " + cassetteObject.getName());
        System.out.println("    Key             : " + cassetteObject.getKey());

        Enumeration propsEnum = cassetteObject.getProperties();

        while (propsEnum.hasMoreElements())
        {
            PSProperty property = (PSProperty)propsEnum.nextElement();

            // Print each property of the cassette object as "id : value"
            System.out.println("    " + property.getPropertyID() + " : " + property.getValue());
        }
    }
}
