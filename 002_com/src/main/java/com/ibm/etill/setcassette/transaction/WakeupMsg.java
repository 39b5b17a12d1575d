package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.config.ETillProfile;
import com.ibm.etill.payapi.Amount;
import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.SETCassette;
import com.ibm.etill.setcassette.SETMerchant;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.config.SETProfile;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

/**
 * The SET wake-up message returned to the merchant for RECEIVEPAYMENT: a MIME part (of the
 * configured wake-up type) that tells the buyer's wallet the order, its amount, the brands the
 * merchant accepts and where to send the purchase initiation (the cassette's payment port).
 */
public final class WakeupMsg
{
  private byte[] msgbuffer;

  public WakeupMsg(Order order, String mimeType, SETCassette cassette)
  {
    // Header lines end in CRLF, and an empty line separates the Content-Type and Content-Length
    // headers from the SET body.
    String nl = "\r\n";
    Amount a = order.getAmount();
    StringBuffer body = new StringBuffer();
    body.append("SET-Version: 1.0").append(nl);
    body.append("LID-M: ").append(new Lid_m(order.getMerchantName(), order.getOrderNumber()).getLID_M()).append(nl);
    body.append("Amount: ").append(a.getamount()).append(nl);
    body.append("Currency: ").append(a.getcurrency()).append(nl);
    body.append("AmountExp10: ").append(a.getamountExp10()).append(nl);
    StringBuffer brands = new StringBuffer();
    SETMerchant merchant = cassette.lookupMerchant(order.getMerchantName());
    for (Enumeration e = merchant.certifiedBrandList(); e.hasMoreElements(); )
      {
        // The comma goes only between brand IDs; a merchant with no certified brands gets an empty
        // "Brands: " line.
        if (brands.length() > 0)
          brands.append(", ");
        brands.append(((ConstBrandProfile) e.nextElement()).getBrandID());
      }
    body.append("Brands: ").append(brands).append(nl);
    body.append("PaymentURL: http://").append(ETillProfile.getConfigRecord().getETillHostname())
        .append(':').append(SETProfile.getConfigRecord().getPaymentPort())
        .append('/').append(order.getMerchantName()).append(nl);

    // Content-Length counts the body's characters; in ISO-8859-1 each character is one byte, so
    // the count matches the bytes sent.
    String msg = "Content-Type: " + mimeType + nl +
                 "Content-Length: " + body.length() + nl + nl + body;
    try
      {
        msgbuffer = msg.getBytes("8859_1");
      }
    catch (UnsupportedEncodingException e)
      {
        // Falls back to the platform default charset.
        msgbuffer = msg.getBytes();
      }
  }

  public byte[] getmsgbuffer()
  {
    return msgbuffer;
  }
}
