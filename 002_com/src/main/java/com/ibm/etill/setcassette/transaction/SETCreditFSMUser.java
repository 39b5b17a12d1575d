/*
 * Callbacks the credit state machine relies on: performAction runs an action code taken from the
 * matrix, and the three checks choose which response row applies.
 */
package com.ibm.etill.setcassette.transaction;

import com.ibm.etill.payapi.ETillAbortOperation;

interface 
SETCreditFSMUser
{


    /*================================================================*/
    /* performAction   (int action)                                   */
    /*================================================================*/
    public Integer
    performAction(int action) throws ETillAbortOperation ;

    public boolean credFailure();
    public boolean credRevFailure();
    public boolean completeRefundReversal();

}
