/*
 * Lists the states, inputs and actions of a generic SET transaction state machine, with name
 * tables indexed by state number and by action number. Several inputs reuse message codes from
 * SETConstants: PINITREQ, PREQ, INQREQ, AUTHRES and AUTHREVRES are the message types 1, 3, 5, 8
 * and 10. Likewise, CAPRESITEM through CREDREVRESITEM are the item codes 1405 to 1408.
 */
package com.ibm.etill.setcassette.transaction;

/**********************************************************************/
/*                                                                    */
/* generic states                                                     */
/*                                                                    */
/**********************************************************************/

public interface 
SETFSMConstants
{
    /**
     * States run 0 to 13 with no gaps, followed by NO_STATE_CHANGE 14 and INVALID_STATE 15. These
     * numbers differ from the credit machine's, where Credited is 2 and NO_STATE_CHANGE is 6, so
     * the two sets cannot be mixed.
     */
    public static final int RESET                 = 0;
    public static final int WAKEUPMSG_SENT        = 1;
    public static final int PINITRES_SENT         = 2;
    public static final int ORDERED               = 3;
    public static final int AUTHPENDING           = 4;
    public static final int AUTHORIZED            = 5;
    public static final int AUTHREVPENDING        = 6;
    public static final int CAPTURED              = 7;
    public static final int CREDITED              = 8;
    public static final int FAILED                = 9;
    public static final int CAPPENDING            = 10;
    public static final int CREDPENDING           = 11;
    public static final int CAPREVPENDING         = 12;
    public static final int CREDREVPENDING        = 13;
    public static final int NO_STATE_CHANGE       = 14;
    public static final int INVALID_STATE         = 15;


    /**
     * Holds one name per state in numeric order, 16 entries for 0 to 15, so
     * stateStrings[CAPPENDING] is "CAPPENDING". A new state needs its name inserted at the
     * matching position.
     */
    static String[] stateStrings = new String[] 
	{
		 "RESET",             
		 "WAKEUPMSG_SENT","PINITRES_SENT","ORDERED","AUTHPENDING","AUTHORIZED", 
		 "AUTHREVPENDING","CAPTURED","CREDITED","FAILED",
		 "CAPPENDING","CREDPENDING","CAPREVPENDING","CREDREVPENDING",
		 "NO_STATE_CHANGE",
		 "INVALID_STATE"
	};


    /**********************************************************************/
    /*                                                                    */
    /* inputs                                                             */
    /*                                                                    */
    /**********************************************************************/
    public static final int PINITREQ = 1;
    /**
     * Inputs are not listed in numeric order, since AUTHRES 8 comes before INQREQ 5. They come
     * from separate ranges: message types below 34, API calls 1200 to 1206, events 1211 to 1217,
     * RESET_FROM_PENDING 1300 and item responses 1405 to 1408.
     */
    public static final int PREQ = 3;
    public static final int AUTHRES = 8;
    public static final int INQREQ = 5;
    public static final int AUTHREVRES = 10;
    public static final int CAPRESITEM = 1405;
    public static final int CAPREVRESITEM =1406;
    /**
     * The API inputs are consecutive. REFUND_API 1203 and REFUND_REVERSAL_API 1206 are the same
     * values the credit machine uses for Refund and RefundReversal.
     */
    public static final int RECEIVE_PAYMENT_API               = 1200;
    public static final int APPROVE_API                       = 1201;
    public static final int DEPOSIT_API                       = 1202;
    public static final int REFUND_API                        = 1203;
    public static final int APPROVE_REVERSAL_API              = 1204;
    public static final int DEPOSIT_REVERSAL_API              = 1205;
    public static final int REFUND_REVERSAL_API               = 1206;
    public static final int PINITREQ_UE_DONE                  = 1211;
    public static final int PREQ_UE_DONE                      = 1212;
    /**
     * RESPONSEFAILED here is 1213, a different value from the 1417 that SETConstants and the
     * credit machine use for a failed response.
     */
    public static final int RESPONSEFAILED                    = 1213;
    public static final int CAPTURE_ITEM_BATCHED              = 1214;
    public static final int CRITICAL_EXTENSION_DETECTED       = 1215;
    public static final int TIMEOUT                           = 1216;
    public static final int DELAY_AUTHRES_UE_DONE             = 1217;
    public static final int CREDRESITEM                       = 1407;
    public static final int CREDREVRESITEM                    = 1408;

    public static final int RESET_FROM_PENDING                = 1300;

    /**
     * SETERROR equals the message type kERROR, 33. INVALID_INPUT -1 is the value the credit
     * machine's row lookup keeps for an unmatched input.
     */
    public static final int SETERROR                          = 33;
    public static final int INVALID_INPUT                     = -1;


    /**********************************************************************/
    /*                                                                    */
    /* actions                                                            */
    /*                                                                    */
    /**********************************************************************/
    public static final int               NULL_ACTION = 0;
    /**
     * Actions run 0 to 49 with no gaps, and UNREACHABLE_STATE_ACTION comes last at 49. Several
     * names combine steps, such as QUEUE_AUTHREQ_SEND_PRES 16 or AUTHUE_BATCHCAPITEM_SENDPRES 28.
     */
    public static final int	SEND_WAKEUPMSG = 1;
    public static final int	SEND_PINITRES = 2;
    public static final int	SEND_AUTHREQ = 3;
    public static final int	SEND_PRES = 4;
    public static final int	SEND_INQRES = 5;
    public static final int	SEND_AUTHREVREQ = 6;
    public static final int	BATCH_CAPITEM = 7;
    public static final int	BATCH_CREDITEM = 8;
    public static final int	BATCH_CAPREVITEM = 9;
    public static final int	BATCH_CREDREVITEM = 10;
    public static final int	PROCESS_PINITREQ_USEREXIT = 11;
    public static final int	PROCESS_PREQ_USEREXIT = 12;
    public static final int	PROCESS_AUTHREVRES_USEREXIT=13;
    public static final int	HANDLE_DUPLICATE_PREQ = 14;
    public static final int	QUEUE_AUTHREQ = 15;
    public static final int	QUEUE_AUTHREQ_SEND_PRES = 16;
    public static final int	QUEUE_AUTHREQ_AND_CAPREQ_SEND_PRES = 17;
    public static final int	QUEUE_AUTHREVREQ = 18;
    public static final int	BATCH_CAPITEM_SEND_PRES = 19;
    public static final int SEND_ERROR = 20;
    public static final int RESEND_MESSAGE = 21;
    public static final int QUEUE_MESSAGE = 22;    
    public static final int LOG_TIMEOUT = 23;    
    public static final int AUTH_CONFIRM = 24;
    public static final int TRANSACTION_COMPLETE = 25;
    public static final int AUTH_PENDING = 26;
    public static final int AUTHUE_AND_TXCOMPLETE = 27;
    public static final int AUTHUE_BATCHCAPITEM_SENDPRES = 28;
    public static final int AUTHUE_SENDPRES = 29;
    public static final int LOG_BATCHITEM = 30;

    public static final int AUTHREV_CONFIRM = 31;
    public static final int AUTHREV_PENDING = 32;

    /**
     * QUEUE_CAPITEM as an action has the same value, 33, as SETERROR as an input. An int must
     * therefore be read as an action or as an input according to where it came from.
     */
    public static final int QUEUE_CAPITEM = 33;
    public static final int QUEUE_CAPREVITEM = 34;

    public static final int QUEUE_CREDITEM = 35;
    public static final int QUEUE_CREDREVITEM = 36;

    public static final int LOGFAILURE_SENDPRES = 37;
    public static final int LOGFAILURE = 38;
    public static final int SENDPRES_TIMEOUT = 39;
    public static final int PROCESSPINITREQ_SENDERROR = 40;
	public static final int PROCESSPREQ_SENDERROR = 41;
	public static final int LOGSETERROR = 42;
	public static final int CALLAUTHRESUE_LOGERROR = 43;
	public static final int CALLAUTHREVRESUE_LOGERROR = 44;
	public static final int CALLCAPRESUE_LOGERROR = 45;
	public static final int CALLCAPREVRESUE_LOGERROR = 46;
	public static final int CALLCREDRESUE_LOGERROR = 47;
	public static final int CALLCREDREVRESUE_LOGERROR = 48;
	public static final int UNREACHABLE_STATE_ACTION = 49;

	/**
	 * Holds names in action order, 50 entries for 0 to 49, so actionStrings[action] gives the name
	 * of an action code. Any new action must keep this list and the numbering aligned.
	 */
	static String[] actionStrings = new String[] 
	{
		 "NULL_ACTION",             
		 "SEND_WAKEUPMSG",        
		 "SEND_PINITRES",         
		 "SEND_AUTHREQ",  
		 "SEND_PRES",   
		 "SEND_INQRES",  
		 "SEND_AUTHREVREQ",
		 "BATCH_CAPITEM",
		 "BATCH_CREDITEM",       
		 "BATCH_CAPREVITEM",  
		 "BATCH_CREDREVITEM",   
		 "PROCESS_PINITREQ_USEREXIT",  
		 "PROCESS_PREQ_USEREXIT",
		 "PROCESS_AUTHREVRES_USEREXIT",
		 "HANDLE_DUPLICATE_PREQ",
		 "QUEUE_AUTHREQ",
		 "QUEUE_AUTHREQ_SEND_PRES",
		 "QUEUE_AUTHREQ_AND_CAPREQ_SEND_PRES",
		 "QUEUE_AUTHREVREQ",
		 "BATCH_CAPITEM_SEND_PRES",
		 "SEND_ERROR",
		 "RESEND_MESSAGE",
		 "QUEUE_MESSAGE",
		 "LOG_TIMEOUT",
		 "AUTH_CONFIRM",
		 "TRANSACTION_COMPLETE",
		 "AUTH_PENDING",
		 "AUTHUE_AND_TXCOMPLETE",
		 "AUTHUE_BATCHCAPITEM_SENDPRES",
		 "AUTHUE_SENDPRES",
		 "LOG_BATCHITEM",
		 "AUTHREV_CONFIRM",
		 "AUTHREV_PENDING",
		 "QUEUE_CAPITEM",
		 "QUEUE_CAPREVITEM",
		 "QUEUE_CREDITEM",
		 "QUEUE_CREDREVITEM",
		 "LOGFAILURE_SENDPRES",
		 "LOGFAILURE",
		 "SENDPRES_TIMEOUT",
		 "PROCESSPINITREQ_SENDERROR",
		 "PROCESSPREQ_SENDERROR",
		 "LOGSETERROR",
		 "CALLAUTHRESUE_LOGERROR",
		 "CALLAUTHREVRESUE_LOGERROR",
		 "CALLCAPRESUE_LOGERROR",
		 "CALLCAPREVRESUE_LOGERROR",
		 "CALLCREDRESUE_LOGERROR",
		 "CALLCREDREVRESUE_LOGERROR",
		 "UNREACHABLE_STATE_ACTION"
		};
}
