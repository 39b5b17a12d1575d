package com.ibm.etill.setcassette.facade;

import com.ibm.etill.setcassette.transaction.SETMessageRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Stands in for the native SET SDK behind SETFacade (the C library "facade", built from
 * stubs/src/main/c/facade.c, hands every native call on to this class). A "SET message" here is
 * a plain key=value text: the compose methods write one from their parameters, processMessage
 * reads one back into the message record and the process parameters. No cryptography, no
 * certificates (obtainCertificates reports none).
 */
public final class SETSDKStandIn
{
  // return code when the stand-in has no certificate store
  private static final int NO_CERTIFICATE_STORE = 1;

  public static int setinit(Object facade, Object io) { return 0; }
  public static int setcleanup(Object facade) { return 0; }
  public static int setTraceOn(Object facade, Object io) { return 0; }
  public static int setTraceOff(Object facade, Object io) { return 0; }
  public static int setTraceLevel1(Object facade) { return 0; }
  public static int setTraceLevel2(Object facade) { return 0; }
  public static int setTraceLevel3(Object facade) { return 0; }
  public static int flushCertCache(Object facade, Object parms) { return 0; }
  public static int pruneSETDatabase(Object facade, Object name) { return 0; }
  public static int obtainCertificates(Object facade, Object parms) { return NO_CERTIFICATE_STORE; }
  public static int composePCert(Object facade, Object parms) { return 0; }
  public static int verifyInquiry(Object facade, Object parms) { return 0; }
  public static int freePReqTrxParms(Object facade, Object parms) { return 0; }
  public static int verifyHOD(Object facade, Object parms, Object hod, short hodLength,
                              int amount, int currency, Object holderparms) { return 0; }

  public static int composePInitRes(Object facade, Object parms, Object record) { return compose(parms, record, 2); }
  public static int composePRes(Object facade, Object parms, Object record) { return compose(parms, record, 4); }
  public static int composeMOSETPReq(Object facade, Object parms, Object record) { return compose(parms, record, 3); }
  public static int composeAuthReq(Object facade, Object parms, Object record) { return compose(parms, record, 7); }
  public static int composeAuthRevReq(Object facade, Object parms, Object record) { return compose(parms, record, 9); }
  public static int composeCaptureReq(Object facade, Object parms, Object record) { return compose(parms, record, 11); }
  public static int composeCapRevReq(Object facade, Object parms, Object record) { return compose(parms, record, 13); }
  public static int composeCreditReq(Object facade, Object parms, Object record) { return compose(parms, record, 15); }
  public static int composeCreditRevReq(Object facade, Object parms, Object record) { return compose(parms, record, 17); }
  public static int composeBatchAdminReq(Object facade, Object parms, Object record) { return compose(parms, record, 21); }
  public static int composeSETErrorMsg(Object facade, Object parms, Object record) { return compose(parms, record, 33); }

  /** Builds a SETError message into the parameters' SETErrorPDU. */
  public static int sendSETError(Object facade, Object parms)
  {
    Properties p = new Properties();
    p.setProperty("MessageType", "33");
    Object code = get(parms, "errorCode");
    if (code != null)
      p.setProperty("ErrorCode", code.toString());
    set(parms, "SETErrorPDU", write(p));
    return 0;
  }

  /**
   * Reads a message: its type, LID-M, brand, amounts, codes and batch go to the record and the
   * process parameters.
   */
  public static int processMessage(Object facade, Object parmsObj, Object recordObj)
  {
    SETMessageRecord r = (SETMessageRecord) recordObj;
    byte[] pdu = (byte[]) get(parmsObj, "inboundPDU");
    if (pdu == null)
      return 2;
    Properties p = new Properties();
    try
      {
        p.load(new ByteArrayInputStream(pdu));
      }
    catch (Exception e)
      {
        return 2;
      }
    if (p.getProperty("MessageType") == null)
      return 2;
    r.setMessageType(Short.parseShort(p.getProperty("MessageType")));
    if (p.getProperty("LIDM") != null)
      set(parmsObj, "lidm", p.getProperty("LIDM").getBytes());
    if (p.getProperty("Brand") != null)
      {
        r.setBrandID(p.getProperty("Brand"));
        set(parmsObj, "brandID", p.getProperty("Brand"));
      }
    if (p.getProperty("BIN") != null)
      r.setBin(p.getProperty("BIN"));
    if (p.getProperty("RRPID") != null)
      r.setRrpid(p.getProperty("RRPID").getBytes());
    if (p.getProperty("XID") != null)
      r.setXid(p.getProperty("XID").getBytes());
    if (p.getProperty("Amount") != null)
      {
        r.setItemAmount(Integer.parseInt(p.getProperty("Amount")));
        r.setItemCurrency(Short.parseShort(p.getProperty("Currency", "0")));
        r.setItemAmountExp10(Integer.parseInt(p.getProperty("AmountExp10", "0")));
      }
    if (p.getProperty("BatchID") != null)
      {
        r.setBatchID(Integer.parseInt(p.getProperty("BatchID")));
        set(parmsObj, "batchID", Integer.valueOf(p.getProperty("BatchID")));
      }
    if (p.getProperty("AuthCode") != null)
      r.setAuthCode(Short.parseShort(p.getProperty("AuthCode")));
    if (p.getProperty("AuthRevCode") != null)
      r.setAuthRevCode(Short.parseShort(p.getProperty("AuthRevCode")));
    if (p.getProperty("CapCode") != null)
      r.setCapCode(Short.parseShort(p.getProperty("CapCode")));
    if (p.getProperty("CapRevOrCredCode") != null)
      r.setCapRevOrCredCode(Short.parseShort(p.getProperty("CapRevOrCredCode")));
    if ("1".equals(p.getProperty("CaptureNow")))
      r.setCaptureNow();
    if (p.getProperty("ApprovalCode") != null)
      r.setApprovalCode(p.getProperty("ApprovalCode"));
    if (p.getProperty("ErrorCode") != null)
      r.errorCode = Short.parseShort(p.getProperty("ErrorCode"));
    // batch administration answers
    if (p.getProperty("BAStatus") != null)
      {
        set(parmsObj, "baStatus", Short.valueOf(p.getProperty("BAStatus")));
        set(parmsObj, "batchStatus", Boolean.valueOf("1".equals(p.getProperty("BatchStatus"))));
        set(parmsObj, "trxCountCredit", Integer.valueOf(p.getProperty("TrxCountCredit", "0")));
        set(parmsObj, "trxTotalAmtCredit", Integer.valueOf(p.getProperty("TrxTotalAmtCredit", "0")));
        set(parmsObj, "trxTotalAmtCreditCurrency", Short.valueOf(p.getProperty("TrxTotalAmtCreditCurrency", "0")));
        set(parmsObj, "trxTotalAmtCreditAmtExp10", Integer.valueOf(p.getProperty("TrxTotalAmtCreditAmtExp10", "0")));
        set(parmsObj, "trxCountDebit", Integer.valueOf(p.getProperty("TrxCountDebit", "0")));
        set(parmsObj, "trxTotalAmtDebit", Integer.valueOf(p.getProperty("TrxTotalAmtDebit", "0")));
        set(parmsObj, "trxTotalAmtDebitCurrency", Short.valueOf(p.getProperty("TrxTotalAmtDebitCurrency", "0")));
        set(parmsObj, "trxTotalAmtDebitAmtExp10", Integer.valueOf(p.getProperty("TrxTotalAmtDebitAmtExp10", "0")));
      }
    return 0;
  }

  /**
   * Writes a message of the given type from the compose parameters: the order's LID-M, brand and
   * the amounts, capture flag and batch of the request.
   */
  private static int compose(Object parms, Object recordObj, int type)
  {
    Properties p = new Properties();
    p.setProperty("MessageType", Integer.toString(type));
    String merchant = (String) get(parms, "merchantName");
    String order = (String) get(parms, "orderNumber");
    Object item = get(parms, "batchItem");   // batch messages carry their item
    if (item != null)
      {
        if (merchant == null) merchant = (String) get(item, "merchantName");
        if (order == null) order = (String) get(item, "orderNumber");
      }
    if (get(parms, "lid_M") != null)
      p.setProperty("LIDM", new String((byte[]) get(parms, "lid_M")));
    else if (merchant != null && order != null)
      p.setProperty("LIDM", merchant + ":" + order);
    Object src = (item != null) ? item : parms;
    put(p, "Brand", get(parms, "brandID"));
    put(p, "BIN", get(parms, "BIN"));
    put(p, "Amount", first(get(src, "amount"), get(parms, "orderAmount")));
    put(p, "Currency", first(get(src, "currency"), get(parms, "orderCurrency")));
    put(p, "AmountExp10", first(get(src, "amtExp10"), get(parms, "orderAmtExp10")));
    put(p, "BatchID", get(src, "batchID"));
    if (Boolean.TRUE.equals(get(parms, "captureNow")))
      p.setProperty("CaptureNow", "1");
    if (type == 21)
      {
        put(p, "BatchOperation", get(parms, "batchOperation"));
        if (Boolean.TRUE.equals(get(parms, "returnBatchSummaryInd")))
          p.setProperty("ReturnBatchSummary", "1");
      }
    if (order != null)
      p.setProperty("RRPID", order + "." + type);
    set(parms, "composedPDU", write(p));
    return 0;
  }

  private static Object first(Object a, Object b)
  {
    return (a != null) ? a : b;
  }

  private static void put(Properties p, String key, Object value)
  {
    if (value != null && !(value instanceof Number && ((Number) value).intValue() == -1))
      p.setProperty(key, value.toString());
  }

  private static byte[] write(Properties p)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
      {
        p.store(out, null);
      }
    catch (java.io.IOException e)
      {
        return null;
      }
    return out.toByteArray();
  }

  private static Field field(Object o, String name)
  {
    for (Class c = o.getClass(); c != null; c = c.getSuperclass())
      {
        try
          {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
          }
        catch (NoSuchFieldException e)
          {
          }
      }
    return null;
  }

  static Object get(Object o, String name)
  {
    Field f = (o == null) ? null : field(o, name);
    try
      {
        return (f == null) ? null : f.get(o);
      }
    catch (IllegalAccessException e)
      {
        return null;
      }
  }

  static void set(Object o, String name, Object value)
  {
    Field f = field(o, name);
    try
      {
        if (f != null)
          f.set(o, value);
      }
    catch (IllegalAccessException e)
      {
      }
  }
}
