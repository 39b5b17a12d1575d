/*
 * Assembles a complete Paymentech Gateway batch file from one merchant account, a list of batch
 * transactions and precomputed amount totals. The constructor calls buildRequest, which fills
 * every record held in the fields: a header, one detail record per transaction with optional
 * extended VBV and address records alongside it, batch totals, file totals, a trailer and an
 * end-of-file record. getLength adds up the lengths of all these records, and getBatchFile copies
 * their bytes in file order into one array of that size. The build methods must run before those
 * two accessors, and the constructor ensures they do. createResponseObject produces no response
 * for this request type.
 */
package com.ibm.etill.paymentechcassette.protocol;

import com.ibm.etill.framework.log.Trace;

/**
*
* Class corresponding to the batch request component in the
* Paymentech Gateway batch protocol.
*/

public class PaymentechBatchRequest extends PaymentechRequest
                                    implements PaymentechFormatConstants {
    // Fields

    protected PaymentechRecord headerRecord = new PaymentechRecord();

    /**
     * One detail record per transaction, indexed like the batchTrxs array passed to
     * buildDetailRecords. It stays null until that method runs.
     */
    protected PaymentechRecord[] detailRecords = null;

    /**
     * Runs parallel to detailRecords: entry i holds the address record for transaction i, or null
     * when that transaction's action code is R.
     */
    protected PaymentechRecord[] trxAddrRecords = null;

    /**
     * Runs parallel to detailRecords: entry i holds the extended VBV record for transaction i, or
     * null when its transaction type is not 5.
     */
    protected PaymentechRecord[] extVBVRecords = null;

    /**
     * This record and the ones below are created empty with the object. Their build methods add a
     * single group to these existing instances rather than assigning new records.
     */
    protected PaymentechRecord batchTotalsRecord =
                                            new PaymentechRecord();

    protected PaymentechRecord batchFileTotalsRecord =
                                            new PaymentechRecord();

    protected PaymentechRecord trailerRecord = new PaymentechRecord();

    protected PaymentechRecord eofRecord = new PaymentechRecord();

    // Constants

    private static final String METHOD_PAYMENTECHBATCHREQUEST_CTOR =
                    "PaymentechBatchRequest.PaymentechBatchRequest()";

    /**
     * Labels passed to the Trace entry and exit calls so that trace output names the build step
     * being run.
     */
    private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_HEADER =
                    "PaymentechBatchRequest.buildHeaderRecord";

    private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_DETAIL =
                    "PaymentechBatchRequest.buildDetailRecord";

    private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_TRAILER =
                    "PaymentechBatchRequest.buildTrailerRecord";

    private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_EOF =
                    "PaymentechBatchRequest.buildEOFRecord";

    private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_BATCHTOTALS =
                    "PaymentechBatchRequest.buildBatchTotalsRecord";

    private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_FILETOTALS =
                    "PaymentechBatchRequest.buildFileTotalsRecord";

    private static final String METHOD_PAYMENTECHBATCHREQUEST_CREATE_RSP =
                    "PaymentechBatchRequest.CreateResponseObject(byte [])";

    // Constructor

    /**
    * PaymentechBatchRequest constructor comment.
    *
    * @param batchTransmissionDate java.lang.String
    * @param batchAmountTotal long
    * @param batchAmountSales long
    * @param batchAmountRefunds long
    * @param merchantAccount PaymentechMerchantAccount
    * @param batchTrxs PaymentechBatchTransaction []
    *
    * @exception PaymentechFormatException Error formatting message for Paymentech Gateway
    */

   public PaymentechBatchRequest(String batchTransmissionDate,
                                 long batchAmountTotal,
                                 long batchAmountSales,
                                 long batchAmountRefunds,
                                 PaymentechMerchantAccount merchantAccount,
                                 PaymentechBatchTransaction[] batchTrxs)
                                 throws PaymentechFormatException{
       // Field initialisers run after super() returns, so the header, totals, trailer and EOF
       // records already exist when buildRequest adds groups to them.
       super();

       // The isAnyoneTracing guard skips the trace call entirely when no tracing is active.
       if (Trace.isAnyoneTracing())
           Trace.traceFunctionEntry(
               "Paymentech",
               METHOD_PAYMENTECHBATCHREQUEST_CTOR);

       // build PaymentechRequest
       buildRequest(batchTransmissionDate,batchAmountTotal,
                    batchAmountSales,batchAmountRefunds,
                    merchantAccount,batchTrxs);


       // A PaymentechFormatException from buildRequest propagates out of the constructor, so this
       // exit trace is written only when every record was built.
       if (Trace.isAnyoneTracing())
           Trace.traceFunctionExit("Paymentech",
                               METHOD_PAYMENTECHBATCHREQUEST_CTOR);
    }


    // Methods

    /**
    * Sets detail record attribute from batch transaction array.
    *
    * @param batchTrxs PaymentechBatchTransaction []
    * @exception PaymentechFormatException Error formatting message for Paymentech Gateway
    */

    protected void buildDetailRecords(PaymentechBatchTransaction[] batchTrxs)
                                      throws PaymentechFormatException {

        // These locals are reused across loop iterations, but each iteration assigns fresh group
        // and record instances, so no two records share a group.
        PaymentechRecord record = null;
        PaymentechGroup group = null;
        PaymentechGroup extGroup = null;
        PaymentechGroup addrGroup = null;

        // A null batchTrxs fails here with a NullPointerException. An empty array yields three
        // empty arrays and no loop iterations.
        int numOfTrxs = batchTrxs.length;

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_DETAIL);

        // All three arrays are sized to the transaction count so that index i refers to the same
        // transaction in each one; getLength and getBatchFile rely on that alignment.
        detailRecords = new PaymentechRecord [numOfTrxs];
        trxAddrRecords = new PaymentechRecord [numOfTrxs];
        extVBVRecords = new PaymentechRecord [numOfTrxs];

        for (int i =0; i < numOfTrxs; i++) {

             // Fields are appended in order, and that order is the byte layout of the record, so
             // reordering the addField calls changes the file format.
             group = new PaymentechGroup(0);

            // Add fields to group
            group.addField(FIELD_REC_TYPE.copy("S"));
            // After the fixed record type S, the values come from the transaction's getters, each
            // copied into its constant field format.
            group.addField(FIELD_DIVISION_NUM.copy(batchTrxs[i].getDivisionNumber()));
            group.addField(FIELD_MER_ORDERNUM.copy(batchTrxs[i].getOrderNumber()));
            group.addField(FIELD_BATCH_ACTION_CODE.copy(batchTrxs[i].getActionCode()));
            group.addField(FIELD_MOP.copy(batchTrxs[i].getMOP()));
            group.addField(FIELD_PAN.copy(batchTrxs[i].getPAN()));
            group.addField(FIELD_EXPIRY.copy(batchTrxs[i].getExpiryDate()));
            group.addField(FIELD_TRX_AMOUNT.copy(batchTrxs[i].getTrxAmount()));
            group.addField(FIELD_CURRENCY_CODE.copy(batchTrxs[i].getCurrencyCode()));
            group.addField(FIELD_RESPONSE_REASON_CODE.copy(batchTrxs[i].getResponseReasonCode()));
            group.addField(FIELD_TRX_TYPE.copy(batchTrxs[i].getTrxType()));
            // Field separators split the detail record into blocks: transaction data, response
            // data, fixed flags, and merchant space.
            group.addField(PaymentechRecord.FIELD_SEPARATOR);
            group.addField(FIELD_RESPONSE_DATE.copy(batchTrxs[i].getResponseDate()));
            group.addField(FIELD_AUTH_CODE.copy(batchTrxs[i].getAuthorizationCode()));
            group.addField(FIELD_AVS_RESPONSE_CODE.copy(batchTrxs[i].getAVSResultCode()));
            group.addField(PaymentechRecord.FIELD_SEPARATOR);
            // The fraud indicator, encryption flag and filler are sent as fixed blanks and are not
            // taken from the transaction.
            group.addField(FIELD_FRAUD_INDICATOR.copy(" "));
            group.addField(FIELD_ENCRYPT_FLAG.copy("   "));
            group.addField(FIELD_FILLER2.copy(" "));
            group.addField(PaymentechRecord.FIELD_SEPARATOR);
            group.addField(FIELD_MER_SPACE4.copy(""));
            group.addField(PaymentechRecord.RECORD_SEPARATOR);

            // Add group to detail record
            record = new PaymentechRecord();
            record.addGroup(group);
            detailRecords[i] = record;

            // create extVBVRecord for VISA VBV data
           if (batchTrxs[i].getTrxType().equalsIgnoreCase("5")) {
               // This is reached only when getTrxType() equals 5. getTrxType() must not return
               // null, because equalsIgnoreCase is called on it. The extension always carries the
               // payment method VI and the sequence 002.
               extGroup = new PaymentechGroup(0);

               extGroup.addField(FIELD_EXT_REC_TYPE.copy("E"));
               extGroup.addField(FIELD_EXT_MOP.copy("VI"));
               extGroup.addField(FIELD_EXT_SEQ.copy("002"));

               // pad XID with trailing spaces
               String tempStr = null;
               // Twelve spaces are appended to the XID and CAVV before copy, so a shorter value
               // ends in blanks. For example, a 10-character XID becomes a 22-character string
               // before it reaches copy.
               String paddingString = new String("            "); // 12 spaces
               tempStr = batchTrxs[i].getXID() + paddingString;
               extGroup.addField(FIELD_EXT_XID.copy(tempStr));

               // pad CAVV with trailing spaces
               tempStr = batchTrxs[i].getCAVV() + paddingString;
               extGroup.addField(FIELD_EXT_CAVV.copy(tempStr));
               // The CAVV result is a single blank and the filter block is nine blanks; neither
               // depends on the transaction.
               extGroup.addField(FIELD_EXT_CAVVRES.copy(" "));
               extGroup.addField(FIELD_EXT_FILTER.copy("         "));
               extGroup.addField(PaymentechRecord.RECORD_SEPARATOR);

               // Add group to extended VBV record
               record = new PaymentechRecord();
               record.addGroup(extGroup);
               extVBVRecords[i] = record;
           } else extVBVRecords[i] = null;

           //create trx address records except for action code R
            if (!batchTrxs[i].getActionCode().equalsIgnoreCase("R")) {
                // An address record is built for every action code except R, compared ignoring
                // case, so getActionCode() must not be null. Only the zip and country code come
                // from the transaction; the rest is blank filler.
                addrGroup = new PaymentechGroup(0);

                addrGroup.addField(FIELD_REC_TYPE.copy("A"));
                addrGroup.addField(FIELD_REC_TYPE.copy("B"));
                addrGroup.addField(FIELD_ZIP.copy(batchTrxs[i].getZipCode()));
                addrGroup.addField(FIELD_FILLER35.copy(" "));
                addrGroup.addField(FIELD_COUNTRY_CODE.copy(batchTrxs[i].getCountryCode()));
                addrGroup.addField(FIELD_FILLER47.copy(" "));
                addrGroup.addField(PaymentechRecord.RECORD_SEPARATOR);

                // Add group to trx address record
                record = new PaymentechRecord();
                record.addGroup(addrGroup);
                trxAddrRecords[i] = record;
            } else trxAddrRecords[i] = null;
        }

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_DETAIL);
    }

    /**
    * Sets EOF record attribute.
    *
    * @exception PaymentechFormatException Error formatting message for Paymentech Gateway
    */

    protected void buildEOFRecord()
                                           throws PaymentechFormatException {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_EOF);

        // The EOF record is a single group holding the EOF marker text followed by a record
        // separator.
        PaymentechGroup group = new PaymentechGroup(0);
                // EOF characters
        group.addField(FIELD_EOF_CHARS.copy("EOFEOFEOF"));
        group.addField(PaymentechRecord.RECORD_SEPARATOR);
        // Adds to the eofRecord instance created with the object, which getBatchFile writes last.
        eofRecord.addGroup(group);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_EOF);
    }

    /**
    * Sets batch totals record attribute.
    *
    * @param batchFileTotalRecordCount long
    * @param batchFileDetailRecordCount long
    * @param batchAmountTotal long
    * @param batchAmountSales long
    * @param batchAmountRefunds long
    *
    * @exception PaymentechFormatException Error formatting message for Paymentech Gateway
    */

    protected void buildFileBatchTotalsRecord(long batchFileTotalRecordCount,
                                          long batchFileDetailRecordCount,
                                          long batchAmountTotal,
                                          long batchAmountSales,
                                          long batchAmountRefunds)
                                          throws PaymentechFormatException {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_BATCHTOTALS);

        // Each total is written as a label field, then its value converted with Long.toString,
        // then a field separator. All three amounts use the batch amount total field format.
        PaymentechGroup group = new PaymentechGroup(0);

        group.addField(FIELD_CONSTANT_NAME.copy("B RECS="));
        // buildRequest derives the record count from the detail, address and VBV records. The
        // order count is the number of transactions.
        group.addField(FIELD_BATCH_REC_COUNT.copy(Long.toString(batchFileTotalRecordCount)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("ORDS="));
        group.addField(FIELD_BATCH_ORDER_COUNT.copy(Long.toString(batchFileDetailRecordCount)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("$TOT="));
        group.addField(FIELD_BATCH_AMOUNT_TOTAL.copy(Long.toString(batchAmountTotal)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("$SALE="));
        group.addField(FIELD_BATCH_AMOUNT_TOTAL.copy(Long.toString(batchAmountSales)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("$REFUND="));
        group.addField(FIELD_BATCH_AMOUNT_TOTAL.copy(Long.toString(batchAmountRefunds)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(PaymentechRecord.RECORD_SEPARATOR);

        // Adds to the batchTotalsRecord created with the object; getBatchFile writes it after all
        // per-transaction records.
        batchTotalsRecord.addGroup(group);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_BATCHTOTALS);
    }

    /**
    * Sets batch files totals record attribute.
    *
    * @param fileTotalRecordCount long
    * @param fileDetailRecordCount long
    * @param fileAmountTotal long
    * @param fileAmountSales long
    * @param fileAmountRefunds long
    *
    * @exception PaymentechFormatException Error formatting message for Paymentech Gateway
    */

    protected void buildFileTotalsRecord(long fileTotalRecordCount,
                                          long fileDetailRecordCount,
                                          long fileAmountTotal,
                                          long fileAmountSales,
                                          long fileAmountRefunds)
                                          throws PaymentechFormatException {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_FILETOTALS);

        // Uses the same layout as the batch totals record, except that the label begins with T and
        // buildRequest passes a record count one higher.
        PaymentechGroup group = new PaymentechGroup(0);

        group.addField(FIELD_CONSTANT_NAME.copy("T RECS="));
        group.addField(FIELD_BATCH_REC_COUNT.copy(Long.toString(fileTotalRecordCount)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("ORDS="));
        group.addField(FIELD_BATCH_ORDER_COUNT.copy(Long.toString(fileDetailRecordCount)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("$TOT="));
        group.addField(FIELD_BATCH_AMOUNT_TOTAL.copy(Long.toString(fileAmountTotal)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("$SALE="));
        group.addField(FIELD_BATCH_AMOUNT_TOTAL.copy(Long.toString(fileAmountSales)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("$REFUND="));
        group.addField(FIELD_BATCH_AMOUNT_TOTAL.copy(Long.toString(fileAmountRefunds)));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(PaymentechRecord.RECORD_SEPARATOR);

        batchFileTotalsRecord.addGroup(group);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_FILETOTALS);
    }

    /**
    * Builds the header record and adds it to the request field.
    *
    * @param batchTransmissionDate java.lang.String
    * @param merchantAccount PaymentechMerchantAccount
    * @exception PaymentechFormatException Error formatting message for Paymentech
    */

    protected void buildHeaderRecord(
                                   String batchTransmissionDate,
                                   PaymentechMerchantAccount merchantAccount)
                                   throws PaymentechFormatException {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_HEADER);

        PaymentechGroup group = new PaymentechGroup(0);

        // START
        group.addField(FIELD_CONSTANT_NAME.copy("PID="));
        // The presenter and submitter IDs each follow a label and are followed by their password
        // in the next field, all taken from merchantAccount. buildTrailerRecord writes the same
        // four values.
        group.addField(FIELD_PID.copy(merchantAccount.getPresentersID()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_PID_PWD.copy(merchantAccount.getPIDPassword()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("SID="));
        group.addField(FIELD_SID.copy(merchantAccount.getSubmittersID()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_SID_PWD.copy(merchantAccount.getSIDPassword()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        // START, the transmission date and a fixed revision number open the file; the trailer
        // repeats the same date after END.
        group.addField(FIELD_CONSTANT_NAME.copy("START"));
        group.addField(FIELD_FILLER2.copy(" "));
        group.addField(FIELD_DATE_CREATED.copy(batchTransmissionDate));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        // 01.7
        group.addField(FIELD_REVISION_NUM.copy("01.7"));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        // The submission number comes from the merchant account, and blank filler and merchant
        // space close the header.
        group.addField(FIELD_SUBMISSION_NUM.copy(merchantAccount.getSubmissionNumber()));
        group.addField(FIELD_FILLER18.copy(" "));
        group.addField(FIELD_MER_SPACE8.copy(" "));
        group.addField(PaymentechRecord.RECORD_SEPARATOR);

        headerRecord.addGroup(group);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_HEADER);
    }

    /**
    * Builds the entire request request field.
    *
    * @param batchTransmissionDate java.lang.String
    * @param batchAmountTotal long
    * @param batchAmountSales long
    * @param batchAmountRefunds long
    * @param merchantAccount PaymentechMerchantAccount
    * @param batchTrxs PaymentechBatchTransaction []
    * @exception PaymentechFormatException Error formatting message for Paymentech
    */

    private void buildRequest(String batchTransmissionDate,
                              long batchAmountTotal,
                              long batchAmountSales,
                              long batchAmountRefunds,
                              PaymentechMerchantAccount merchantAccount,
                              PaymentechBatchTransaction[] batchTrxs)
                              throws PaymentechFormatException {

        // These counts are long to match the parameters of the totals builders.
        long batchDetailRecordCount;
        long batchTotalRecordCount;
        long FileTotalRecordCount;
        // Counts both address and extended VBV records, despite its name. buildDetailRecords must
        // run before the loops below, because they read the arrays it allocates.
        long trxAddrRecordCounter = 0;

        // Build Header
        buildHeaderRecord(batchTransmissionDate,merchantAccount);

        // Build Detail
        buildDetailRecords(batchTrxs);

        // Get Detail record count
        batchDetailRecordCount = batchTrxs.length;

        // Get Address AVS and extended VBV record count
        for (int i=0; i<trxAddrRecords.length;i++)
            if (trxAddrRecords[i] != null)  trxAddrRecordCounter++;
        // VBV extensions go into the same counter, so it ends up as the number of non-null
        // per-transaction records other than detail records.
        for (int i=0; i<extVBVRecords.length;i++)
            if (extVBVRecords[i] != null)  trxAddrRecordCounter++;

        // Build Batch Total

        batchTotalRecordCount = batchDetailRecordCount + trxAddrRecordCounter + 1;

        // The batch record count is the detail records, plus the address and VBV records, plus
        // one. For example, take three transactions where one has action code R and one has
        // transaction type 5: the count is 3 + (2 + 1) + 1 = 7, and the file count passed below is
        // 8.
        buildFileBatchTotalsRecord(
                     batchTotalRecordCount,
                     batchDetailRecordCount,
                     batchAmountTotal,
                     batchAmountSales,
                     batchAmountRefunds);


        // Build File Total

        FileTotalRecordCount = batchTotalRecordCount + 1;

        // The file totals repeat the batch amounts and order count; only the record count is
        // raised by one.
        buildFileTotalsRecord(FileTotalRecordCount,
                     batchDetailRecordCount,
                     batchAmountTotal,
                     batchAmountSales,
                     batchAmountRefunds);


        // Build Trailer
        buildTrailerRecord(batchTransmissionDate,merchantAccount);


        // Build EOF Chars

        buildEOFRecord();

    }

    /**
    * Sets trailer record attribute.
    *
    * @param batchTransmissionDate java.lang.String
    * @param merchantAccount PaymentechMerchantAccount
    *
    * @exception PaymentechFormatException Error formatting message for Paymentech Gateway
    */

    protected void buildTrailerRecord(String batchTransmissionDate,
                                      PaymentechMerchantAccount merchantAccount)
                                      throws PaymentechFormatException {

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionEntry(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_TRAILER);

        PaymentechGroup group = new PaymentechGroup(0);

        // END
        group.addField(FIELD_CONSTANT_NAME.copy("PID="));
        group.addField(FIELD_PID.copy(merchantAccount.getPresentersID()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_PID_PWD.copy(merchantAccount.getPIDPassword()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("SID="));
        group.addField(FIELD_SID.copy(merchantAccount.getSubmittersID()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_SID_PWD.copy(merchantAccount.getSIDPassword()));
        group.addField(PaymentechRecord.FIELD_SEPARATOR);
        group.addField(FIELD_CONSTANT_NAME.copy("END"));
        group.addField(FIELD_FILLER2.copy(" "));
        group.addField(FIELD_DATE_CREATED.copy(batchTransmissionDate));
        group.addField(FIELD_FILLER45.copy(" "));
        group.addField(PaymentechRecord.RECORD_SEPARATOR);

        trailerRecord.addGroup(group);

        if (Trace.isAnyoneTracing())
            Trace.traceFunctionExit(
                "Paymentech",
                METHOD_PAYMENTECHBATCHREQUEST_CREATE_TRAILER);
    }

    private static String Copyright() {
        return " Licensed Materials - Property of IBM "+
               "(c) Copyright IBM Corporation 1997, 2001.  All Rights Reserved.  "+
               " US Government Users Restricted Rights - "+
               "Use, duplication or  disclosure restricted by GSA ADP Schedule "+
               "Contract with IBM Corp.";
    }

    /**
    * Always returns null; a batch request builds no response object.
    *
    * @param data byte[] The raw response byte array
    * @return PaymentechResponse null
    * @exception PaymentechFormatException Error parsing fields from response
    */

    public PaymentechResponse createResponseObject(byte[] data) throws PaymentechFormatException {
        // Callers that reach this method through the PaymentechRequest type receive null and must
        // not dereference the result.
        return null;
    }

    /**
    * Returns batch file byte array.
    *
    * @return byte []
    *
    */

    public final byte[] getBatchFile(){

        byte[] batchFile;
        int nBytesToCopy=0;
        int nPos=0;
        byte[] byteToInsert;

        // The array is sized by getLength, which must count exactly the records copied below. If
        // the two disagree, the copy loops either leave trailing zero bytes or throw
        // ArrayIndexOutOfBoundsException.
        batchFile = new byte[getLength()];
        byteToInsert = new byte[97];

        // get header bytes
        byteToInsert = headerRecord.getBytes();
        // nPos is the write offset into batchFile and advances by one for each copied byte, so
        // each record lands directly after the previous one.
        nBytesToCopy = headerRecord.getLength();
        for( int x=0; x < nBytesToCopy ; x++ ){
           batchFile[nPos] = byteToInsert[x];
           nPos++;
        }

        // get detail record bytes
        int numOfRecs = detailRecords.length;
        // For each transaction the detail record comes first, then its extended VBV record, then
        // its address record, skipping any that are null.
        for( int i=0; i < numOfRecs; i++ ) {

             // get record i
           byteToInsert = detailRecords[i].getBytes();
           nBytesToCopy = detailRecords[i].getLength();
           for( int x=0; x < nBytesToCopy; x++ ){
              batchFile[nPos] = byteToInsert[x];
              nPos++;
           }

             // check for extended VBV data
           if( extVBVRecords[i] != null ) {

                 // get record i
              byteToInsert = extVBVRecords[i].getBytes();
              nBytesToCopy = extVBVRecords[i].getLength();
              for( int x=0; x < nBytesToCopy; x++ ){
                 batchFile[nPos] = byteToInsert[x];
                 nPos++;
              }
           }
             // check for trx address data
           if( trxAddrRecords[i] != null ) {

                 // get record i
              byteToInsert = trxAddrRecords[i].getBytes();
              nBytesToCopy = trxAddrRecords[i].getLength();
              for( int x=0; x < nBytesToCopy; x++ ){
                 batchFile[nPos] = byteToInsert[x];
                 nPos++;
              }
           }
        }

        // get batchTotalsRecord
        byteToInsert= batchTotalsRecord.getBytes();
        // After all the transaction records come batch totals, file totals, trailer and EOF, in
        // the same order the records were built.
        nBytesToCopy= batchTotalsRecord.getLength();
        for( int x=0; x < nBytesToCopy; x++ ){
           batchFile[nPos] = byteToInsert[x];
           nPos++;
        }
        // get batchFileTotalsRecord
        byteToInsert= batchFileTotalsRecord.getBytes();
        nBytesToCopy= batchFileTotalsRecord.getLength();
        for( int x=0; x < nBytesToCopy; x++ ){
           batchFile[nPos] = byteToInsert[x];
           nPos++;
        }
        // get trailerRecord
        byteToInsert= trailerRecord.getBytes();
        nBytesToCopy= trailerRecord.getLength();
        for( int x=0; x < nBytesToCopy; x++ ){
           batchFile[nPos] = byteToInsert[x];
           nPos++;
        }
        // get eofRecord
        byteToInsert= eofRecord.getBytes();
        nBytesToCopy= eofRecord.getLength();
        for( int x=0; x < nBytesToCopy; x++ ){
           batchFile[nPos] = byteToInsert[x];
           nPos++;
        }

    // Each call builds a new array, so a caller may modify the returned bytes without changing the
    // held records.
    return batchFile;
    }

    /**
    * Returns batch files totals record object.
    * @return PaymentechRecord
    */

    public final PaymentechRecord getBatchFileTotalsRecord() {
        // Returns the held instance itself, so changes made through it alter what getLength and
        // getBatchFile later produce.
        return batchFileTotalsRecord;
    }

    /**
    * Returns batch totals record object.
    * @return PaymentechRecord
    */

    public final PaymentechRecord getBatchTotalsRecord() {
        return batchTotalsRecord;
    }

    /**
    * Returns detail record object.
    * @return PaymentechRecord []
    */

    public final PaymentechRecord[] getDetailRecords() {
        // Returns the internal array, not a copy, and its entries line up with the indexes of the
        // batchTrxs array used at construction.
        return detailRecords;
    }

    /**
    * Returns header record object.
    * @return PaymentechRecord
    */

    public final PaymentechRecord getHeaderRecord() {
        return headerRecord;
    }

    /**
    * Returns the length of the request represented by this object
    * @return int
    */

    public int getLength() {
           // Sums the header, totals, trailer and EOF records, then every detail record and each
           // non-null VBV and address record. This total must stay in step with what getBatchFile
           // copies.
           int size = headerRecord.getLength() + batchTotalsRecord.getLength() +
           batchFileTotalsRecord.getLength() + trailerRecord.getLength() +
            eofRecord.getLength();

           // add length of all detail records
           int numOfRecs = detailRecords.length;
           for( int i=0; i < numOfRecs; i++ ) {
              size += detailRecords[i].getLength();
           }

           // plus add sum of all extended VBV records
           numOfRecs = extVBVRecords.length;
           for( int i=0; i < numOfRecs; i++ ) {
              if( extVBVRecords[i] != null ) size += extVBVRecords[i].getLength();
           }

          // plus add sum of all trx address records
           numOfRecs = trxAddrRecords.length;
           for( int i=0; i < numOfRecs; i++ ) {
              if( trxAddrRecords[i] != null )  size += trxAddrRecords[i].getLength();
           }

           // For example, two transactions with no VBV data and one address record give the five
           // fixed record lengths, plus two detail lengths, plus one address length.
           return size;
    }

    /**
    * Returns trailer record object.
    * @return PaymentechRecord
    */

    public final PaymentechRecord getTrailerRecord() {
        return trailerRecord;
    }
}
