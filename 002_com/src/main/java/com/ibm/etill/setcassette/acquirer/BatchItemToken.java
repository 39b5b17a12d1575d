package com.ibm.etill.setcassette.acquirer;

import com.ibm.etill.payapi.Order;
import com.ibm.etill.setcassette.config.ConstAcquirerProfile;
import com.ibm.etill.setcassette.config.ConstBrandProfile;
import com.ibm.etill.setcassette.transaction.SETMessageRecord;

/**
 * This class is used to represent an item in the process of being batched.
 * It is necessary because items are multi-step processes. In order to ensure
 * that an item is still valid after we send off a message, or that the order
 * hasn't been removed, we must do some serious dancing around. 
 * This object will contain enough information that we can locate the item again.
 **/
 
final public class BatchItemToken {
    /**
     * The message record of the item
     **/
    SETMessageRecord itemMsgRecord;
    
    /**
     * Previous message record
     **/    
    SETMessageRecord previousMsgRecord;
    
    /**
     * The Brand Profile for the Batch this item
     * will be/has been added to
     **/
    ConstBrandProfile brandProfile;

    /**
     * The Acquirer Profile for the Account this item
     * will be/has been added to
     **/
    ConstAcquirerProfile acquirerProfile;
    
    /**
     * The Order this item is associated with
     **/
    Order order;
    
    private static String Copyright() {
        return " (c) Copyright Example Vendor 1997, 1998.";
    }       
    
    /**
     * Construct a BatchItemToken with some meaningful data
     * @param bp The brand profile of the batch being updated
     **/
    public BatchItemToken(ConstBrandProfile bp) {
        // Only the brand profile is set here; the message records, acquirer profile and order stay
        // null until their setters are called.
        brandProfile    = bp;
    }
    
    /**
     * getOrder - method to return a saved reference to the Order
     * that is part of this BatchItemToken.
     * @return the Order associated with the BatchItemToken.
     **/
    
    public Order getOrder() {
        // Null until setOrder has been called.
        return order;
    }
    
    /**
     * setOrder - method to set the reference to the Order
     * that is part of this BatchItemToken.
     * @param order - Order that will be set as part of this BatchItemToken
     **/
    
    public void setOrder(Order order) {
        this.order = order;
    }
    
    /**
     * getItemMsgRecord - method to return the itemMsgRecord
     * @return SETMessageRecord that is contained in the BatchItemToken
     **/    
    
    public SETMessageRecord getItemMsgRecord() {
        return itemMsgRecord;
    }
    
    /**
     * setItemMsgRecord - method to set the itemMsgRecord
     * @param msgRecord SETMessageRecord that is to be contained in the
     * BatchItemToken.
     **/    
    
    public void setItemMsgRecord(SETMessageRecord msgRecord) {
        itemMsgRecord = msgRecord;
    }
    
    /**
     * getPreviousMsgRecord - method to return the previousMsgRecord
     * @return SETMessageRecord that is contained in the BatchItemToken
     **/    
    
    public SETMessageRecord getPreviousMsgRecord() {
        // Null until setPreviousMsgRecord has been called.
        return previousMsgRecord;
    }    
    
    /**
     * setPreviousMsgRecord - method to set the previousMsgRecord
     * @param msgRecord SETMessageRecord that is to be contained in the
     * BatchItemToken.
     **/    
    
    public void setPreviousMsgRecord(SETMessageRecord msgRecord) {
        previousMsgRecord = msgRecord;
    }    
    
    /**
     * getItemType - method to return the item type.
     * @return short indicating the message type of the item
     * record in the BatchItemToken.
     **/    
    
    public short getItemType() {
        // Throws NullPointerException if called before setItemMsgRecord.
        return itemMsgRecord.getMessageType();
    }    
    
    /**
     * getBrandProfile - method to return the Brand Profile
     * that contains the batch to which the item will be added
     * @return ConstBrandProfile - const version of the BrandProfile.
     **/
    
    public ConstBrandProfile getBrandProfile() {
        return brandProfile;
    }
    
    /**
     * setBrandProfile - method to set the BrandProfile that contains
     * the batch to which the item will be added.
     * @param profile - ConstBrandProfile to update with the item token.
     **/
    
    public void setBrandProfile(ConstBrandProfile profile) {
        brandProfile = profile;
    }
    
    /**
     * getAcquirerProfile - method to return the AcquirerProfile
     * that contains the batch to which the item will be added.
     * @return ConstAcquirerProfile - const version of the AcquirerProfile.
     **/
    
    public ConstAcquirerProfile getAcquirerProfile() {
        // Null until setAcquirerProfile has been called.
        return acquirerProfile;
    }
    
    /**
     * setAcquirerProfile - method to set the AcquirerProfile that contains
     * the batch to which the item will be added.
     * @param profile - ConstAcquirerProfile to update with the item token.
     **/
    
    public void setAcquirerProfile(ConstAcquirerProfile profile) {
        acquirerProfile = profile;
    }
     
}
