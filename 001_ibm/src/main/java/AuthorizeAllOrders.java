import com.ibm.etill.framework.clientapi.PSOrder;
import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sample program to perform the QUERYORDERS command followed by an APPROVE
 * command for each returned order that has no payments yet.
 * In order for this program to run successfully, the hard-coded data items
 * declared in the 'main' method must be modified as follows:
 * <ul>
 * <li> Modify the 'paymentServerHost', 'paymentServerPort' and 'dtdPath' data
 *      items to point at a valid Payment Server instance.
 * <li> Modify the 'userid' and 'password' data items to contain the userid and
 *      password under which the QUERYORDERS and APPROVE commands will be given.
 * <li> Modify the 'merchantNumber' and 'acceptableStates' data items to
 *      specify query parameters for the QUERYORDERS command.
 * </ul>
 *
 * The program will print the primaryRC and secondaryRC returned by the 
 * QUERYORDERS command.
 * <p>
 * The program will print the primaryRC and secondaryRC returned by the
 * APPROVE command.
 * <p>
*/
public class AuthorizeAllOrders implements PaymentCommandConstants
{
    private static final String COPYRIGHT =
        "(c) Copyright Sample Vendor "+
        "Inc. 1996,2005";

    public static void
    main(String[] args)
    {
        // Modify these parameters to point at a valid Payment Server:
        String paymentServerHost = "localhost";
        int paymentServerPort = 80;
	String dtdPath			= null;
	
	// Modify these parameters with a valid userid and password:
        String userid            = "admin";
        String password          = "admin";


        // Modify these parameters with valid order data:
        String merchantNumber    = "123456789";
        // Orders in either listed state match; the Vector is passed whole as the STATE value.
        Vector acceptableStates  = new Vector();
        acceptableStates.addElement("order_ordered");
        acceptableStates.addElement("order_refundable");

        // Initialize variables:
        PaymentServerClient client                    = null;

        try
        {
            // Instantiate the Payment Server client:
            client = new PaymentServerClient(dtdPath,paymentServerHost,
                                                paymentServerPort);

            // Construct parameter list:
            Hashtable input = new Hashtable();
            input.put("MERCHANTNUMBER", merchantNumber);
            input.put("STATE", acceptableStates);
            // WITHPAYMENTS must be true so each returned order carries its payments; the filter
            // below relies on enumeratePayments reflecting them.
            input.put("WITHPAYMENTS", Boolean.TRUE);

            // Perform QUERYORDERS command:
            PaymentServerResponse response =
                client.issueCommand("QUERYORDERS",input,userid,password);

            // Output response information.
            System.out.println("QueryOrders");
            System.out.println("Primary RC  : "+
                                  response.getPrimaryRC());
            System.out.println("Secondary RC: "+
                                  response.getSecondaryRC());

            // Get an Enumeration of all PSOrder objects in the
            // PaymentServerResponse and capture the ones with zero
            // PSPayment objects.
            Vector unapprovedOrders = new Vector();

            // Every object in the QUERYORDERS response is cast to PSOrder, so the response must
            // hold only orders.
            for (Enumeration objects = response.getObjects();
                    objects.hasMoreElements();)
            {
                // Get the order and get any payments.
                PSOrder order = (PSOrder) objects.nextElement();
                // An order counts as unapproved only when it has no payments at all.
                Enumeration payments = order.enumeratePayments();

		// If there are no payments, add this order to 
		// the unapprovedOrders Vector.
                if (payments.hasMoreElements() == false)
                    unapprovedOrders.addElement(order);
            }

	    // For each order in unapprovedOrders, issue an APPROVE command.
	    for (Enumeration orders = unapprovedOrders.elements();
		    orders.hasMoreElements();)
            {
                // Orders are collected first and approved afterwards, so the APPROVE calls never
                // run while the query results are being walked.
                PSOrder order = (PSOrder) orders.nextElement();

                // Construct parameter list:
                input = new Hashtable();
                input.put("MERCHANTNUMBER", order.getMerchantNumber());
                input.put("ORDERNUMBER", order.getOrderNumber());
                // Payment number is always "1", the first payment of an order that has none.
                input.put("PAYMENTNUMBER", "1");
                // Amount, exponent and currency are copied from the order, so the approval matches
                // the full order total.
                input.put("AMOUNT", order.getAmount());
                input.put("AMOUNTEXP10", order.getAmountExp10());
                input.put("CURRENCY", order.getCurrency());
 
                // Perform APPROVE command:
                PaymentServerResponse approveResponse =
                    client.issueCommand("APPROVE",input,userid,password);
 
                // Output response information:
                System.out.println("Approve payment (" +
                                       order.getOrderNumber() + " , 1)");
                System.out.println("Primary RC  : "+
                                      approveResponse.getPrimaryRC());
                System.out.println("Secondary RC: "+
                                      approveResponse.getSecondaryRC());
            }
	}
        catch(PaymentServerAuthorizationException authorizationException)
        {
            // Exception if one of the helper applications on the Payment
            // Server does not authorize command:
            System.out.println(authorizationException.toString());
            // Any exception stops the loop; orders after the failing one are not approved.
            authorizationException.printStackTrace();
        }
        catch(PaymentServerCommunicationException communicationException)
        {
            // Exception if communications with the Payment Server fails:
            System.out.println(communicationException.toString());
            communicationException.printStackTrace();
        }
        catch(PaymentServerClientException clientException)
        {
            // Base exception for any Transport Client errors:
            System.out.println(clientException.toString());
            clientException.printStackTrace();
        }
        finally
        {
            // Skip close when the client was never created.
            if (client != null)
            {
                try
                {
                    // Close down the communications pipe:
                    client.close();
                }
                catch(IOException ex)
                {
                }
            }
        }
    }
}
