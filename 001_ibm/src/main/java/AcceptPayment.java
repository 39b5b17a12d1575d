import com.ibm.etill.framework.clientapi.PaymentCommandConstants;
import com.ibm.etill.framework.clientapi.PaymentServerAuthorizationException;
import com.ibm.etill.framework.clientapi.PaymentServerClient;
import com.ibm.etill.framework.clientapi.PaymentServerClientException;
import com.ibm.etill.framework.clientapi.PaymentServerCommunicationException;
import com.ibm.etill.framework.clientapi.PaymentServerResponse;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Sample program to perform the ACCEPTPAYMENT command.
 * In order for this program to run successfully, the hard-coded data items
 * declared in the 'main' method must be modified as follows:
 * <ul>
 * <li> Modify the 'paymentServerHost', 'paymentServerPort' and 'dtdPath' data
 *      items to point at a valid Payment Server instance.
 * <li> Modify the 'userid' and 'password' data items to contain the userid and
 *      password under which the ACCEPTPAYMENT command will be given.
 * <li> Modify the 'paymentType', 'merchantNumber', 'orderNumber', 'amount',
 *      'currency' and 'orderURL' data items for the ACCEPTPAYMENT command.
 * <li> Modify the 'pan', 'brand' and 'expiry' data items for the ACCEPTPAYMENT
 *      command.
 * <li> Modify the 'street', 'city', 'state', 'zipcode' and 'country' data
 *      items for the ACCEPTPAYMENT command.
 * </ul>
 *
 * The program will print the primaryRC, secondaryRC, buyerMessage and
 * merchantMessage returned by the ACCEPTPAYMENT command.
 * <p>
*/

public class AcceptPayment implements PaymentCommandConstants
{
    private static final String COPYRIGHT =
        "(c) Copyright Sample Vendor "+
        "Inc. 1996,2005";

    public static void
    main (String[] args)
    {
	// Modify these parameters to point at a valid Payment Server:
	String paymentServerHost  = "localhost";
	int paymentServerPort = 80;
	// A null dtdPath is passed straight to the client constructor.
	String dtdPath			= null;
       
	// Modify these parameters with a valid userid and password:
	String userid            = "admin";
	String password          = "admin";

	// Modify this parameter to define the payment type:
	String paymentType         = "OfflineCard";


	// Modify these parameters with valid order data:
	String merchantNumber    = "123456789";
	String orderNumber       =
	    Integer.toString((int) (System.currentTimeMillis() & 0xfffffffL));
	// AMOUNT is an Integer, not a String, so the server receives a number; 500 with currency 840
	// is read in the currency's minor units.
	Integer amount           = new Integer(500);
	// A numeric currency code, passed as an Integer like AMOUNT.
	Integer currency         = new Integer(840);
	String orderURL          = "http://merchant.example/ordermanager";


	// Modify these parameters with valid card data:
	String pan               = "5015550000033019";
	String brand             = "Visa";
	// Expiry is a six-digit year-and-month value, in this case 2002 then month 12.
	String expiry            = "200212";


	// Modify these parameters with valid cardholder address:
	String street            = "123 Memory Lane";
	String city              = "Anywhere";
	String state             = "NC";
	String zipcode           = "12345";
	String country           = "USA";
    
	

	// Initialize variables:
	PaymentServerClient client                    = null;
	Hashtable input                               = null;
	PaymentServerResponse response                = null;

	try
	{           
	    // Instantiate the Payment Server client:
	    client = new PaymentServerClient(dtdPath,paymentServerHost,
						paymentServerPort);

	    // Construct parameter list:
	    input = new Hashtable();
	    input.put("PAYMENTTYPE", paymentType);
	    input.put("MERCHANTNUMBER", merchantNumber);
	    input.put("ORDERNUMBER", orderNumber);
	    input.put("AMOUNT", amount);
	    input.put("CURRENCY", currency);
	    input.put("ORDERURL",  orderURL);

	    // Keys with a leading '$' carry card data, kept apart from the plain order keys above.
	    input.put("$PAN", pan);
	    input.put("$BRAND", brand);
	    input.put("$EXPIRY", expiry);

	    // The $AVS.* keys carry the cardholder billing address sent with the card data.
	    input.put("$AVS.STREETADDRESS", street);
	    input.put("$AVS.CITY", city);
	    input.put("$AVS.STATEPROVINCE", state);
	    input.put("$AVS.POSTALCODE", zipcode);
	    input.put("$AVS.COUNTRYCODE", country);
		
	    // Perform ACCEPTPAYMENT command:
	    response = client.issueCommand("ACCEPTPAYMENT",
						input,userid,password);

	    // Print the response:
	    System.out.println("Primary RC  : "+response.getPrimaryRC());
	    System.out.println("Secondary RC: "+response.getSecondaryRC());
	    System.out.println("Buyer Message: "+response.getBuyerMessage());
	    System.out.println("Merchant Message: "+response.getMerchantMessage());
	    
	}
	catch(PaymentServerAuthorizationException authorizationException)
	{
	    // Exception if one of the helper applications on the Payment
	    // Server does not authorize command:
	    System.out.println(authorizationException.toString());
	    // Each handler only reports the failure; the finally block still closes the client.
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
	    // client stays null if the constructor threw, so close() is only attempted on a built
	    // client.
	    if (client != null)
	    {
		// A failure on close is ignored so it cannot hide the outcome already printed.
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
