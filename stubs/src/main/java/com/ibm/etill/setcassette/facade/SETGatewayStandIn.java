package com.ibm.etill.setcassette.facade;

import com.ibm.etill.io.HTTPInputStream;
import com.ibm.etill.io.HTTPOutputStream;
import com.ibm.etill.io.MimeInputStream;
import com.ibm.etill.io.MimeOutputStream;
import com.ibm.etill.io.TimeOutInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Stands in for an acquirer's SET payment gateway: an HTTP server that takes the SET cassette's
 * requests (in the message form of SETSDKStandIn) and answers each one: authorizations (and their
 * reversals) are approved, captures and credits are accepted into the batch they name, and batch
 * administration opens, totals and closes batches with the totals of what it accepted.
 * Usage: SETGatewayStandIn port
 */
public final class SETGatewayStandIn implements Runnable
{
  private final ServerSocket server;
  // batch ID -> totals {credit count, credit amount, debit count, debit amount, currency, exp10}
  private final Hashtable totals = new Hashtable();

  public SETGatewayStandIn(int port) throws IOException
  {
    server = new ServerSocket(port);
  }

  public int getPort()
  {
    return server.getLocalPort();
  }

  public void close() throws IOException
  {
    server.close();
  }

  public static void main(String[] args) throws Exception
  {
    SETGatewayStandIn gateway = new SETGatewayStandIn(Integer.parseInt(args[0]));
    System.out.println("SET gateway stand-in listening on port " + gateway.getPort());
    gateway.run();
  }

  public void run()
  {
    while (!server.isClosed())
      {
        try
          {
            Socket s = server.accept();
            try
              {
                serve(s);
              }
            finally
              {
                s.close();
              }
          }
        catch (IOException e)
          {
            // closed, or a broken request: go on with the next one
          }
      }
  }

  private void serve(Socket s) throws IOException
  {
    TimeOutInputStream in = new TimeOutInputStream(s.getInputStream(), 1124);
    new HTTPInputStream(in).readRequest();
    MimeInputStream min = new MimeInputStream(in);
    min.readMime();
    Properties req = new Properties();
    req.load(new ByteArrayInputStream(min.getMessage()));
    byte[] answer = answer(req);

    DataOutputStream out = new DataOutputStream(s.getOutputStream());
    new HTTPOutputStream(out).writeResponse(200);
    MimeOutputStream mout = new MimeOutputStream(out);
    mout.setContentType("application/set-payment");
    mout.setEncoding("binary");
    mout.setLength(answer.length);
    mout.setMessage(answer);
    mout.writeMime();
    out.flush();
  }

  synchronized byte[] answer(Properties req) throws IOException
  {
    int type = Integer.parseInt(req.getProperty("MessageType"));
    Properties res = new Properties();
    res.setProperty("MessageType", Integer.toString(type + 1));
    copy(req, res, "LIDM");
    copy(req, res, "Amount");
    copy(req, res, "Currency");
    copy(req, res, "AmountExp10");
    copy(req, res, "BatchID");
    switch (type)
      {
      case 7:   // AuthReq
        res.setProperty("AuthCode", "0");
        if ("1".equals(req.getProperty("CaptureNow")))
          {
            res.setProperty("CaptureNow", "1");
            res.setProperty("CapCode", "0");
            add(req, true);
          }
        break;
      case 9:   // AuthRevReq
        res.setProperty("AuthRevCode", "0");
        break;
      case 11:  // CapReq
        res.setProperty("CapCode", "0");
        add(req, true);
        break;
      case 13:  // CapRevReq
      case 17:  // CredRevReq
        res.setProperty("CapRevOrCredCode", "0");
        break;
      case 15:  // CredReq
        res.setProperty("CapRevOrCredCode", "0");
        add(req, false);
        break;
      case 21:  // BatchAdminReq
        res.setProperty("BAStatus", "0");
        String batch = req.getProperty("BatchID");
        String op = req.getProperty("BatchOperation");
        if ("0".equals(op))
          totals.put(batch, new int[6]);
        int[] t = (int[]) totals.get(batch);
        if (t == null)
          t = new int[6];
        if ("2".equals(op))
          res.setProperty("BatchStatus", "1");
        res.setProperty("TrxCountCredit", Integer.toString(t[0]));
        res.setProperty("TrxTotalAmtCredit", Integer.toString(t[1]));
        res.setProperty("TrxCountDebit", Integer.toString(t[2]));
        res.setProperty("TrxTotalAmtDebit", Integer.toString(t[3]));
        res.setProperty("TrxTotalAmtCreditCurrency", Integer.toString(t[4]));
        res.setProperty("TrxTotalAmtDebitCurrency", Integer.toString(t[4]));
        res.setProperty("TrxTotalAmtCreditAmtExp10", Integer.toString(t[5]));
        res.setProperty("TrxTotalAmtDebitAmtExp10", Integer.toString(t[5]));
        break;
      default:
        res.setProperty("MessageType", "33");
        res.setProperty("ErrorCode", "1");
        break;
      }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    res.store(out, null);
    return out.toByteArray();
  }

  // adds an accepted capture (credit to the merchant) or credit (debit) to its batch's totals
  private void add(Properties req, boolean capture)
  {
    String batch = req.getProperty("BatchID");
    if (batch == null)
      return;
    int[] t = (int[]) totals.get(batch);
    if (t == null)
      totals.put(batch, t = new int[6]);
    int amount = Integer.parseInt(req.getProperty("Amount", "0"));
    t[capture ? 0 : 2]++;
    t[capture ? 1 : 3] += amount;
    t[4] = Integer.parseInt(req.getProperty("Currency", "0"));
    t[5] = Integer.parseInt(req.getProperty("AmountExp10", "0"));
  }

  private static void copy(Properties from, Properties to, String key)
  {
    if (from.getProperty(key) != null)
      to.setProperty(key, from.getProperty(key));
  }
}
