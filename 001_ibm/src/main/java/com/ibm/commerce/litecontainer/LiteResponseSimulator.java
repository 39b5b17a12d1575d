/*
 * Declares one method that takes a JMS Message and returns a boolean.
 */
package com.ibm.commerce.litecontainer;

import javax.jms.Message;

public
interface LiteResponseSimulator
{
    static final String COPYRIGHT = "(c) Copyright Example Software Ltd. 1996,2005";
    
    boolean processMessage( Message message );
}
