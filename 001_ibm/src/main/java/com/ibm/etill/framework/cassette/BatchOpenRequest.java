package com.ibm.etill.framework.cassette;

import com.ibm.etill.framework.io.ETillConnection;
import com.ibm.etill.framework.payapi.Batch;
import com.ibm.etill.framework.payapi.ETillAbortOperation;
import com.ibm.etill.framework.payapi.ParameterTable;

/**
 * This class is used to deliver a BATCHOPEN request for a new batch to the
 * cassette.  The batch has no orders yet; the account is locked for writing.
 */
public class BatchOpenRequest extends BatchRequest
{
   static final long serialVersionUID = -8120990406466371547L;

   public BatchOpenRequest(ETillConnection connection, Batch batch,
                           ParameterTable frameworkKeywords, ParameterTable protocolData)
                           throws ETillAbortOperation
   {
      // 1207 is the command code. The true argument is what locks the account for writing.
      super(1207, connection, batch, true, frameworkKeywords, protocolData);
   }
}
